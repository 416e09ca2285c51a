package com.jalvatra.media.audio;

/**
 * Statistics of a call's audio stream, as reported by an audio media backend.
 */
public class AudioStreamStats {
}
