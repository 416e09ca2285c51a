/*
 * Splits an SDP string into a session part and audio and video media sections. The session lines
 * are kept in order as parsed attributes, and the origin and connection fields are also read into
 * fields. getModifiedSdp rebuilds the text from those lines, regenerating the o= line from the
 * stored origin fields, then appends the audio section and then the video section. FilterBuilder
 * passes filter settings to the builder of each media section present and can also append session
 * lines.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import lombok.Getter;

public class SessionDescriptionParser {

    String description;
    long originVersion;
    String originId;
    String originUser;
    String originAddr;
    private MediaSdp audio;
    private MediaSdp video;
    @Getter
    String connection;

    private int callId;
    @Getter
    private SessionDescription.Type type;
    /**
     * Every session-level line, including the o= and c= lines, in input order; getModifiedSdp
     * rebuilds the text from this list.
     */
    private List<MediaSdpAttr> lines = new ArrayList<>();

    private SessionDescriptionParser() {

    }

    /**
     * Method to parse Sdp Object
     *
     * @param sdp SessionDescription
     * @return the parsed description
     */
    public static SessionDescriptionParser parseSdp(SessionDescription sdp) {
        // The SDP text carries neither the type nor the call id, so both are copied from the
        // SessionDescription.
        SessionDescriptionParser parser = parseSdp(sdp.description);
        parser.setType(sdp.type);
        parser.setCallId(sdp.callId);
        return parser;
    }

    /**
     * Method to parse Sdp String
     *
     * @param sdpStr Sdp string
     * @return the parsed description
     */
    public static SessionDescriptionParser parseSdp(String sdpStr) {
        SessionDescriptionParser sd = new SessionDescriptionParser();
        sd.description = sdpStr;
        Scanner sc = new Scanner(sdpStr);

        // Splitting on "m=" consumes that prefix, so each token after the first begins with its
        // media type, and the first token is the session part. Scanner.next on an empty string
        // throws NoSuchElementException.
        sc.useDelimiter("m=");

        parseBase(sc.next(), sd);

        /**
         * Parse medias
         */
        int mediaIndex = 0;
        // Only audio and video sections are kept and counted. Example: audio, application, video
        // gives indices 0 and 1, and the application section is dropped from any rebuilt SDP. A
        // second audio section replaces the first.
        while (sc.hasNext()) {
            String mediaStr = sc.next();
            if (mediaStr.startsWith("audio")) {
                sd.audio = sd.parseMedia(mediaStr, mediaIndex++);
            } else if (mediaStr.startsWith("video")) {
                sd.video = sd.parseMedia(mediaStr, mediaIndex++);
            }
        }

        sc.close();
        return sd;
    }

    private static void parseBase(String str, SessionDescriptionParser sd) {
        Scanner sc = new Scanner(str);
        // Lines are split on CRLF only, so input using bare LF arrives as a single line.
        sc.useDelimiter("\r\n");
        while (sc.hasNext()) {
            String line = sc.next();
            if (line.startsWith("o=")) {
                sd.parseOrigin(line.substring(2));
            } else if (line.startsWith("c=")) {
                sd.parseConnectionLine(line.substring(2));
            }

            // Each line is stored after any field extraction, so the o= and c= lines stay in place
            // for the rebuild.
            sd.lines.add(MediaSdpAttr.parseAttr(line));
        }

        sc.close();
    }

    /**
     * Expects space-separated user, id, version, network type, address type and address; the two
     * type tokens are skipped unchecked, and a non-numeric version makes nextLong throw
     * InputMismatchException.
     */
    private void parseOrigin(String line) {
        Scanner sc = new Scanner(line);

        sc.useDelimiter(" ");
        this.originUser = sc.next();
        this.originId = sc.next();
        this.originVersion = sc.nextLong();
        sc.next(); // IN
        sc.next(); // IP4
        this.originAddr = sc.next();

        sc.close();
    }

    /**
     * The address is taken as the third space-separated token.
     */
    private void parseConnectionLine(String line) {
        Scanner sc = new Scanner(line);
        sc.useDelimiter(" ");

        sc.next(); // IN
        sc.next(); // IP4
        this.connection = sc.next();

        sc.close();
    }

    private MediaSdp parseMedia(String mediaStr, int mediaIndex) {
        return new MediaSdp(mediaStr, mediaIndex);
    }

    public long getOriginVersion() {
        return this.originVersion;
    }

    public String getOriginAddress() {
        return this.originAddr;
    }

    public MediaSdp getAudioSdp() {
        return audio;
    }

    public MediaSdp getVideoSdp() {
        return video;
    }

    public void setType(SessionDescription.Type type) {
        this.type = type;
    }

    public SessionDescription getDescription() {
        return new SessionDescription(callId, type, description);
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public String getOriginId() {
        return originId;
    }

    public SessionDescription getModifiedDescription() {
        // Uses the rebuilt text, not the original description.
        return new SessionDescription(callId, type, getModifiedSdp());
    }


    /**
     * Rebuilds the SDP from the session lines and the media sections.
     *
     * @return the rebuilt SDP string
     */
    public String getModifiedSdp() {
        // The o= line is rebuilt from the stored fields with a fixed "IN IP4"; all other session
        // lines are written back verbatim, each ending in CRLF. The audio section is always
        // appended before the video section, whatever their input order.
        StringBuilder sb = new StringBuilder();
        for (MediaSdpAttr line :
                lines) {
            switch (line.getKey()) {
                case 'o':
                    sb.append("o=").append(originUser)
                            .append(" ").append(getOriginId())
                            .append(" ").append(getOriginVersion())
                            .append(" ").append("IN IP4 ").append(getOriginAddress())
                            .append("\r\n");
                    break;
                default:
                    sb.append(line.getFullLine()).append("\r\n");
            }
        }

        // Append media sections
        if (getAudioSdp() != null)
            sb.append(getAudioSdp().toString());

        if (getVideoSdp() != null)
            sb.append(getVideoSdp().toString());

        return sb.toString();
    }

    public List<MediaSdpAttr> getAttrs() {
        // Builds a new list on each call, so adding to or removing from it leaves the stored lines
        // untouched.
        List<MediaSdpAttr> attrs = new ArrayList<>();
        for (MediaSdpAttr attr : lines) {
            if (attr.getKey() == 'a')
                attrs.add(attr);
        }

        return attrs;
    }

    public FilterBuilder getFilterBuilder() {
        return new FilterBuilder();
    }

    /**
     * Builders exist only for media sections that were parsed, so getAudioFilter or getVideoFilter
     * returns null when that section is absent.
     */
    public class FilterBuilder {
        private MediaSdp.FilterBuilder audioFilterBuilder;
        private MediaSdp.FilterBuilder videoFilterBuilder;

        public FilterBuilder() {
            if (audio != null)
                audioFilterBuilder = audio.new FilterBuilder();

            if (video != null)
                videoFilterBuilder = video.new FilterBuilder();
        }

        public void addFilterOutAttr(String attrToFilterOut) {
            // Passes a null value regex on to each media builder.
            addFilterOutAttr(attrToFilterOut, null);
        }

        public void addFilterOutAttr(String attrToFilterOut, String valueRegex) {
            if (audioFilterBuilder != null)
                audioFilterBuilder.addFilterOutAttr(attrToFilterOut, valueRegex);

            if (videoFilterBuilder != null)
                videoFilterBuilder.addFilterOutAttr(attrToFilterOut, valueRegex);
        }

        public MediaSdp.FilterBuilder getAudioFilter() {
            return audioFilterBuilder;
        }

        public MediaSdp.FilterBuilder getVideoFilter() {
            return videoFilterBuilder;
        }

        /**
         * Delegates to the builder of each media section present.
         */
        public void build() {
            if (audioFilterBuilder != null)
                audioFilterBuilder.build();

            if (videoFilterBuilder != null)
                videoFilterBuilder.build();
        }

        public void append(String line) {
            // Appends to the end of the session lines, so the new line appears after them and
            // before the media sections in getModifiedSdp, without waiting for build.
            lines.add(MediaSdpAttr.parseAttr(line));
        }
    }
}
