/*
 * Stand-in for org.webrtc.MediaStream of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): a local stream holding its audio and video tracks.
 */
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    private static long sNextHandle = 1;

    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
    public final long nativeStream;
    private final String label;

    MediaStream(String label) {
        synchronized (MediaStream.class) {
            // Handles count up from 1 across all streams in the process, whereas in WebRTC this
            // field holds the address of the native stream object.
            nativeStream = sNextHandle++;
        }
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    public AudioTrack getAudioTrack() {
        return audioTracks.isEmpty() ? null : audioTracks.getFirst();
    }

    public VideoTrack getVideoTrack() {
        return videoTracks.isEmpty() ? null : videoTracks.getFirst();
    }

    public boolean hasVideoTrack() {
        return !videoTracks.isEmpty();
    }

    public String label() {
        return label;
    }

    public void dispose() {
        for (AudioTrack track : audioTracks) {
            track.dispose();
        }
        for (VideoTrack track : videoTracks) {
            track.dispose();
        }
        audioTracks.clear();
        videoTracks.clear();
    }

    @Override
    public String toString() {
        return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
