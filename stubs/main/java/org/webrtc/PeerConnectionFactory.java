/*
 * Stand-in for org.webrtc.PeerConnectionFactory of the WebRTC Android library fork the older classes were built on
 * (native library, not served; Central's libjingle builds have another API): builds peer connections, streams, sources and tracks; no media engine.
 */
package org.webrtc;

import android.content.Context;
import android.opengl.EGLContext;

public class PeerConnectionFactory {

    public static class Options {
        static final int ADAPTER_TYPE_UNKNOWN = 0;
        static final int ADAPTER_TYPE_ETHERNET = 1;
        static final int ADAPTER_TYPE_WIFI = 2;
        static final int ADAPTER_TYPE_CELLULAR = 4;
        static final int ADAPTER_TYPE_VPN = 8;
        static final int ADAPTER_TYPE_LOOPBACK = 16;

        public int networkIgnoreMask;
        public boolean disableEncryption;
    }

    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
            boolean initializeVideo, boolean videoHwAcceleration) {
        // Always returns true and sets nothing up, unlike WebRTC, where this call initialises the
        // native audio and video globals.
        return true;
    }

    public static void initializeFieldTrials(String fieldTrialsInitString) {
    }

    public void setOptions(Options options) {
    }

    public void setVideoHwAccelerationOptions(EGLContext renderEGLContext) {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
            MediaConstraints constraints, PeerConnection.Observer observer, PeerConnection.CallState callState,
            SdpObserver sdpObserver) {
        // The configuration and constraints are ignored here, whereas WebRTC hands them to the
        // native connection.
        PeerConnection peerConnection = new PeerConnection(0, 0, callState, sdpObserver);
        observer.setPeerConnection(peerConnection);
        sdpObserver.setPeerConnection(peerConnection);
        return peerConnection;
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public void dispose() {
    }
}
