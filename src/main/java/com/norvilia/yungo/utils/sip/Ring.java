/*
 * Process-wide singleton that holds at most one ringtone and one ring-back tone at a time; each
 * start does nothing while its sound is already held, and each stop drops it so the next start
 * makes a fresh one.
 */
package com.norvilia.yungo.utils.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;

/**
 * The call sounds: the phone's ringtone for an incoming call, and the ring-back tone heard while
 * the callee's phone rings.
 */
public class Ring {

    private static Ring mInstance;

    private final Context mContext;
    private Ringtone mRingtone;
    private ToneGenerator mRingBackTone;

    private Ring(Context context) {
        // The application context is kept so the singleton does not hold on to the activity that
        // first asked for it.
        mContext = context.getApplicationContext();
    }

    public static synchronized Ring getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Ring(context);
        }
        return mInstance;
    }

    /** Rings unless the ringer is silent or on vibrate, or no ringtone is set. */
    public synchronized void startRingTone() {
        if (mRingtone != null && mRingtone.isPlaying()) {
            return;
        }
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
        if (uri == null) {
            return;
        }
        mRingtone = RingtoneManager.getRingtone(mContext, uri);
        if (mRingtone != null) {
            mRingtone.play();
        }
    }

    public synchronized void stopRingTone() {
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
    }

    public synchronized void startRingBackTone() {
        if (mRingBackTone != null) {
            return;
        }
        // Volume 80 on ToneGenerator's 0 to 100 scale, on the voice call stream so it follows the
        // in-call volume.
        mRingBackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        mRingBackTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    public synchronized void stopRingBackTone() {
        if (mRingBackTone != null) {
            mRingBackTone.stopTone();
            // release frees the generator's native resources, after which it can't be reused,
            // hence the null.
            mRingBackTone.release();
            mRingBackTone = null;
        }
    }

    /**
     * Not synchronized itself, but each of the two calls is, so another thread may run between
     * them.
     */
    public void stop() {
        stopRingTone();
        stopRingBackTone();
    }
}
