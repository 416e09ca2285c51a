/*
 * Stand-in for org.webrtc.MediaCodecVideoEncoder of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): VP8 hardware encoder lookup in the platform codec list.
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class MediaCodecVideoEncoder {

    public static boolean isVp8HwSupported() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || info.getName().startsWith("OMX.google.") || info.getName().startsWith("c2.android.")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if ("video/x-vnd.on2.vp8".equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
