/*
 * Parses one SDP media description into its m-line fields, connection address, bandwidth lines and
 * an ordered list of attribute lines, and toString writes it back out. rtpmap, fmtp and rtcp-fb
 * lines go both into the attribute list and into a CodecMap, which is the source the inner
 * FilterBuilder uses to regenerate codec lines. FilterBuilder edits the enclosing instance
 * directly. Its filters and codec order are collected first; build then strips filtered and codec
 * lines from the attribute list and reinserts the codec block in the chosen order. Candidate lines
 * are also kept as IceCandidate objects.
 */
package org.webrtc;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Scanner;

/**
 * MediaSdp is an utility class for parsing the MediaDescription parts of a sdp and
 * modifying them.
 */
public class MediaSdp {

    /**
     * Enumeration of fields that can be updated.
     */
    public enum Field {
        RTPMAP, TRANSPORT, FMTP
    }

    public enum MediaState {
        SENDRECV, SENDONLY, RECVONLY, INACTIVE
    }

    private String fingerprint = "";
    private String conection;
    private List<IceCandidate> iceCandidates = new ArrayList<>();
    private int port;
    private String media;
    private String transport;
    private List<String> bandw = new ArrayList<>();
    private List<MediaSdpAttr> attributes = new ArrayList<>();
    private CodecMap codecMap = new CodecMap();
    /**
     * Stays null when the section has no direction attribute.
     */
    private MediaState mediaState;
    /**
     * Payload types from the m-line in their written order; build replaces this list when a codec
     * order is set.
     */
    private List<String> payloads = new ArrayList<>();

    /**
     * Constructor for parsing a media sdp section.
     *
     * @param description sdp section to be parsed.
     * @param mid         media index
     */
    public MediaSdp(String description, int mid) {
        parseMedia(description, mid);
    }

    public List<IceCandidate> getIceCandidates() {
        return iceCandidates;
    }

    public String getConnection() {
        return conection;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getMediaType() {
        return media;
    }

    public MediaState getMediaState() {
        return mediaState;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getTransport() {
        return transport;
    }

    private void parseMedia(String description, int mid) {

        // Lines are split on CRLF only. The first line is the m-line and is expected to start
        // directly with the media type, e.g. 'audio 9 UDP/TLS/RTP/SAVPF 111 0', since toString
        // adds 'm=' itself and setFilterCodecOrder compares the media type with 'video' and
        // 'audio'. Lines other than c=, b= and a= are discarded.
        Scanner sc = new Scanner(description);
        sc.useDelimiter("\r\n");
        String p = sc.next();
        parseMLine(p);
        while (sc.hasNext()) {
            p = sc.next();
            if (p.startsWith("c=")) {
                parseCLine(p);
            } else if (p.startsWith("b=")) {
                // Bandwidth lines are kept verbatim and written back unchanged.
                bandw.add(p);
            } else if (p.startsWith("a=")) {
                parseAttributes(mid, p);
            }
        }
        sc.close();
    }

    private void parseAttributes(int mid, String p) {
        // Every a= line is kept in order, whatever else the switch does with it.
        MediaSdpAttr attr = MediaSdpAttr.parseAttr(p);
        attributes.add(attr);

        switch (attr.getName()) {
            case "fingerprint":
                this.fingerprint = attr.getValue();
                break;
            case "sendrecv":
                this.mediaState = MediaState.SENDRECV;
                break;
            case "sendonly":
                this.mediaState = MediaState.SENDONLY;
                break;
            case "recvonly":
                this.mediaState = MediaState.RECVONLY;
                break;

            case "inactive":
                this.mediaState = MediaState.INACTIVE;
                break;
            case "candidate":
                // Strips the leading 'a=' so the candidate text starts at its name. The media type
                // is already set here because the m-line is always parsed first.
                iceCandidates.add(new IceCandidate(media, mid,
                        p.substring(2)));
                break;
            case "rtpmap":
            case "fmtp":
            case "rtcp-fb":
                // The same attribute object is shared with the CodecMap, so a value changed
                // through the map also shows in the attribute list.
                codecMap.addAttr(attr);
                break;
        }
    }


    public class FilterBuilder {

        /**
         * Codec names in priority order; null makes build keep the original payload order.
         */
        private List<String> filterCodecs;

        /**
         * Maps an attribute name to a value regex; a null regex removes every line with that name.
         */
        private Map<String, String> filterOutAttrSet;

        /**
         * Adds an attribute to be excluded from the sdp.
         *
         * @param attrToFilterOut the attribute name.
         */
        public void addFilterOutAttr(String attrToFilterOut) {
            if (filterOutAttrSet == null) filterOutAttrSet = new HashMap<>();
            filterOutAttrSet.put(attrToFilterOut, null);
        }

        /**
         * Adds an attribute to be excluded from the sdp based on a regex pattern.
         * Only the lines with that attribute whose value matches the pattern will be excluded.
         *
         * @param attrToFilterOut the attribute name.
         * @param valueRegex      regex.
         */
        public void addFilterOutAttr(String attrToFilterOut, String valueRegex) {
            if (filterOutAttrSet == null) filterOutAttrSet = new HashMap<>();
            filterOutAttrSet.put(attrToFilterOut, valueRegex);
        }

        /**
         * Sets the codec priority based on the list order. Codecs that are not
         * present on the list are removed; the default codecs for the media type
         * are appended to the list.
         *
         * @param codecs codecs priority list.
         */
        public void setFilterCodecOrder(List<String> codecs) {
            // Defaults are added to the caller's own list, so it must be mutable, and they rank
            // after the caller's codecs. Names should be lowercase to match the CodecMap keys.
            if ("video".equals(media)) {
                codecs.add("red");
                codecs.add("ulpfec");
                codecs.add("rtx");
            } else if ("audio".equals(media)) {
                codecs.add("cn");
                codecs.add("telephone-event");
            }
            this.filterCodecs = codecs;
        }

        /**
         * This method depending on the actions added to the FilterBuilder prepares the sdp.
         */
        public void build() {

            // These entries replace any regex given earlier for the three names, so every codec
            // line is removed and only the CodecMap copies are reinserted.
            addFilterOutAttr("rtpmap");
            addFilterOutAttr("fmtp");
            addFilterOutAttr("rtcp-fb");
            int i = 0;
            ListIterator<MediaSdpAttr> it =
                    attributes.listIterator();
            MediaSdpAttr sdpAttr;
            while (it.hasNext()) {
                sdpAttr = it.next();
                // Records where the latest rtpmap sits in the list as filtered so far; the codec
                // block is reinserted there, or at the start if there is no rtpmap. Example: [mid,
                // rtpmap 111, fmtp 111, rtpmap 0, sendrecv] leaves i at 1 and the list as [mid,
                // sendrecv], so the codec lines go between them.
                if ("rtpmap".equals(sdpAttr.getName())) i = it.nextIndex() - 1;
                if (filterOutAttrSet.containsKey(sdpAttr.getName())) {
                    // String.matches needs the regex to match the whole value, not just a part of
                    // it.
                    String regex = filterOutAttrSet.get(sdpAttr.getName());
                    if (regex == null) it.remove();
                    else if (sdpAttr.getValue().matches(regex)) it.remove();
                }
            }

            if (filterCodecs != null) {
                ArrayList<MediaSdpAttr> attrToAdd = new ArrayList<>();
                ArrayList<String> newPayloads = new ArrayList<>();
                // Codecs unknown to the CodecMap add nothing, so they drop out of both the
                // attribute list and the m-line payload list.
                for (String codec : filterCodecs) {
                    List<MediaSdpAttr> attrByCodecName = codecMap.getAttrByCodecName(codec);
                    if (attrByCodecName != null) attrToAdd.addAll(attrByCodecName);
                    List<String> payloadsByCodecName = codecMap.getPayloadsByCodecName(codec);
                    if (payloadsByCodecName != null) newPayloads.addAll(payloadsByCodecName);
                }
                attributes.addAll(i, attrToAdd);
                // The m-line format list is replaced, so payload types follow the given codec
                // order.
                payloads = newPayloads;
            } else {
                ArrayList<MediaSdpAttr> attrToAdd = new ArrayList<>();
                // Without a codec order, the codec lines come back grouped by payload, in m-line
                // order.
                for (String payload : payloads) {
                    List<MediaSdpAttr> attrByPayload = codecMap.getAttrByPayload(payload);
                    if (attrByPayload != null) attrToAdd.addAll(attrByPayload);
                }
                attributes.addAll(i, attrToAdd);
            }
        }

        /**
         * Method for replacing the value of a field.
         *
         * @param field the field that should be replaced
         * @param from  the current value that needs to be replaced.
         * @param to    the value that should replace it
         */
        public void replace(Field field, String from, String to) {
            // Only TRANSPORT is handled; any other field leaves the section unchanged. The
            // transport changes only when it exactly equals from.
            switch (field) {
                case TRANSPORT:
                    if (transport.equals(from))
                        transport = to;
                    break;
            }
        }

        /**
         * Append a resource to the sdp.
         *
         * @param resource the resource to be appended.
         */
        public void append(String resource) {
            // The line goes to the end of the list and not into the CodecMap, so an rtpmap, fmtp
            // or rtcp-fb line added here is removed by a later build.
            MediaSdpAttr attr = MediaSdpAttr.parseAttr(resource);
            attributes.add(attr);
        }

        // Switch fmtp or rtpmap params
        public void addOrModifyCodecParam(Field field, String codec, String value) {
            // Acts only when the codec name maps to exactly one payload type; unknown names and
            // codecs spread over several payloads are left alone.
            List<String> payloads = codecMap.getPayloadsByCodecName(codec);
            if (payloads != null && payloads.size() == 1) {
                List<MediaSdpAttr> attrList = codecMap.getAttrByPayload(payloads.get(0));
                if (attrList != null) {
                    boolean isFound = false;
                    for (int i = 0; i < attrList.size(); i++) {
                        switch (field) {
                            case FMTP:
                                if ("fmtp".equals(attrList.get(i).getName())) {
                                    // Extends an existing fmtp in place, so '111 minptime=10' with
                                    // value 'useinbandfec=1' becomes '111
                                    // minptime=10;useinbandfec=1'. Because the object is shared,
                                    // the change shows in the attribute list at once.
                                    attrList.get(i).setValue(attrList.get(i).getValue() + ';' + value);
                                    isFound = true;
                                }
                                break;
                            case RTPMAP:
                                if ("rtpmap".equals(attrList.get(i).getName())) {
                                    // The replacement exists only in the CodecMap list, so it
                                    // reaches the output only after build. The codec-name index is
                                    // not updated from the new value.
                                    MediaSdpAttr newAttr = new MediaSdpAttr();
                                    newAttr.setName("rtpmap");
                                    newAttr.setValue(payloads.get(0) + ' ' + value);
                                    attrList.set(i, newAttr);
                                    isFound = true;
                                }
                                break;
                        }
                    }
                    // A missing fmtp is added as '<payload> value'; a missing rtpmap is not
                    // created.
                    if (!isFound) {
                        switch (field) {
                            case FMTP:
                                MediaSdpAttr attr = new MediaSdpAttr();
                                attr.setName("fmtp");
                                attr.setValue(payloads.get(0) + ' ' + value);
                                attrList.add(attr);
                                break;
                        }
                    }
                }
            }
        }
    }

    private void parseCLine(String p) {
        Scanner sc = new Scanner(p);
        sc.useDelimiter(" ");
        // Skips the network and address type tokens, e.g. 'c=IN' and 'IP4'. toString writes 'IN
        // IP4' back regardless of what was parsed.
        sc.next();
        sc.next();
        conection = sc.next();
        sc.close();
    }


    private void parseMLine(String p) {
        Scanner sc = new Scanner(p);
        sc.useDelimiter(" ");
        // Tokens after the media type, port and transport are payload types. Each is registered in
        // the CodecMap before any attribute line arrives, as CodecMap requires.
        media = sc.next();
        port = sc.nextInt();
        transport = sc.next();
        while (sc.hasNext()) {
            String payload = sc.next();
            payloads.add(payload);
            codecMap.addPayload(payload);
        }
        sc.close();

    }

    public void addIceCandidate(IceCandidate iceCandidate) {
        iceCandidates.add(iceCandidate);
        // The candidate's sdp text gets an 'a=' prefix so it parses like a received candidate line
        // and is written out with the other attributes.
        MediaSdpAttr attr = MediaSdpAttr.parseAttr("a=" + iceCandidate.sdp);
        attributes.add(attr);
    }

    public List<String> getFmts() {
        // Returns the live list, so changes by callers alter the written m-line.
        return payloads;
    }

    public List<MediaSdpAttr> getAttributes() {
        return attributes;
    }

    public CodecMap getCodecMap() {
        return codecMap;
    }

    public String toString() {
        StringBuilder sdpMD = new StringBuilder();
        sdpMD.append("m=").append(media).append(" ").append(port).append(" ").
                append(transport).append(" ").append(TextUtils.join(" ", payloads)).append("\r\n");
        // The c= line is written only when a connection address was parsed.
        if (!TextUtils.isEmpty(conection))
            sdpMD.append("c=IN IP4 ").append(conection).append("\r\n");
        for (String bandwidth : bandw) {
            sdpMD.append(bandwidth).append("\r\n");
        }
        for (MediaSdpAttr attributes : attributes) {
            sdpMD.append(attributes.getFullLine()).append("\r\n");
        }
        return sdpMD.toString();
    }
}
