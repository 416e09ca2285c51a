/*
 * Indexes an SDP media section's codec attribute lines two ways: by RTP payload type and by
 * lowercase codec name. Payload types must be registered with addPayload before addAttr, because
 * addAttr only stores a line whose payload already has a list. rtpmap lines also record which
 * payloads carry each codec name. Lookups by codec name go through the codec-to-payload map and
 * then gather the stored lines of each of those payloads.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class is holding the mapping between payloads and attributes for
 * an {@link MediaSdp} section.
 *
 */
public class CodecMap {
    private Map<String, List<MediaSdpAttr>> payloadToAttrMap = new HashMap<>();

    /**
     * Matches rtpmap values such as '111 opus/48000/2': group 1 is the payload '111' and group 2
     * is the codec name 'opus', cut at the first slash.
     */
    private static final Pattern PATTERN = Pattern.compile("([0-9]+) ([^/]+)/.*");

    private Map<String, List<String>> codecToPayloadMap = new HashMap<>();

    public void addPayload(String payload) {
        payloadToAttrMap.put(payload, new ArrayList<>());
    }

    public void addAttr(MediaSdpAttr attr) {
        String payload = "";
        if ("rtpmap".equals(attr.getName())) {
            Matcher matcher = PATTERN.matcher(attr.getValue());
            if (matcher.find()) {
                payload = matcher.group(1);
                String codec = matcher.group(2).toLowerCase();
                List<String> payloads = codecToPayloadMap.get(codec);
                if (payloads == null) {
                    payloads = new ArrayList<>();
                }
                payloads.add(payload);
                codecToPayloadMap.put(codec, payloads);
            }
        } else {
            String value = attr.getValue();
            // Other attributes must contain a space, and the payload is the text before the first
            // one, so '111 minptime=10' maps to '111'.
            payload = value.substring(0, value.indexOf(' '));

        }
        // Lines whose payload was never registered through addPayload are silently dropped here.
        List<MediaSdpAttr> foundAttrs = payloadToAttrMap.get(payload);
        if (foundAttrs != null) foundAttrs.add(attr);
    }

    public List<MediaSdpAttr> getAttrByPayload(String payload) {
        return payloadToAttrMap.get(payload);
    }

    public List<MediaSdpAttr> getAttrByCodecName(String codec) {
        List<MediaSdpAttr> list = null;
        // Codec keys are stored lowercase, so callers must pass lowercase names. An unknown codec
        // returns null; otherwise the result holds the lines of every matching payload, in the
        // order the payloads were mapped.
        List<String> payloads = codecToPayloadMap.get(codec);
        if (payloads != null) {
            list = new ArrayList<>();
            for (String payload : payloads) {
                list.addAll(payloadToAttrMap.get(payload));
            }
        }
        return list;
    }

    public List<String> getPayloadsByCodecName(String codec) {
        return codecToPayloadMap.get(codec);
    }


}
