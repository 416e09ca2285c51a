package unique.packagename.events.entry;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.VippieApplication;
import unique.packagename.events.entry.cache.IEntryCache;

/**
 * One shared MediaPlayer serves every voicemail row. currentlyPlayingId is the row loaded into the
 * player, and -1 means nothing has been loaded yet. pausedPositionsMap keeps a saved position per
 * row id.
 */
public class VoicemailEntryCache implements IEntryCache
{
    private static final String TAG = "VoicemailEntryCache";
    /**
     * Delay in milliseconds before the progress callback fires.
     */
    private static final int AUDIO_PROGRESS_REFRESH_PERIOD = 100;
    private MediaPlayer mediaPlayer;
    private LongSparseArray<Entry> pausedPositionsMap = new LongSparseArray<>();
    private long currentlyPlayingId = -1;
    private Timer scheduler;
    private IVoicemailProgressListener mProgressListener;

    VoicemailEntryCache()
    {
        this.mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Clears the listener first so no later callback reaches it. After this, mediaPlayer is null,
     * and any method that uses the player must not be called.
     */
    @Override
    public void destroy()
    {
        mProgressListener = null;
        if(scheduler != null)
        {
            scheduler.cancel();
            scheduler.purge();
            scheduler = null;
        }

        if(mediaPlayer != null)
        {
            mediaPlayer.pause();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    void setAudioProgressListener(IVoicemailProgressListener progressListener)
    {
        // Tells the outgoing listener that it is paused before it is replaced.
        if(mProgressListener != null)
        {
            mProgressListener.onPause(mediaPlayer);
        }
        mProgressListener = progressListener;
    }

    /**
     * Does nothing without a listener. Schedules a single onProgressChanged 100 ms later on the
     * Timer's background thread, not the UI thread. onCompleteListener runs at once on the
     * caller's thread.
     */
    void startAudioProgressTracking()
    {
        if(mProgressListener != null)
        {
            if(scheduler == null)
            {
                scheduler = new Timer();
            }

            scheduler.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    mProgressListener.onProgressChanged(mediaPlayer);
                }
            }, AUDIO_PROGRESS_REFRESH_PERIOD);

            mProgressListener.onCompleteListener(mediaPlayer);
        }
    }

    /**
     * Toggles playback for id. If id is playing, it is paused and its position saved. If another
     * row is playing, that row is paused and saved, and id is loaded and resumed from its saved
     * position if there is one. If the player is idle, id resumes, or is loaded on first use.
     */
    void performAudioPlayerActions(final long id, @NonNull Uri path, @NonNull Context context)
    {
        /*Currently, there is a music playing. Every other changes are related to id-particular voice mail*/
        if(mediaPlayer.isPlaying())
        {
            /*pause currently playing music*/
            mediaPlayer.pause();

            if(id == currentlyPlayingId)
            {
                /*the same voice mail is playing, its position is saved in pausedPositionList*/
                pausedPositionsMap.put(id, new Entry(path, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
            }
            else
            {
                /*id is different, in this case, last playing should be paused and saved in pausedPositionList
                and new voice mail should be started*/
                pausedPositionsMap.put(currentlyPlayingId, new Entry(path, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
                mediaPlayer.reset();
                if (changeMediaPlayerUri(mediaPlayer, context, id, path))
                {
                    mediaPlayer.prepareAsync();
                }

                if (pausedPositionsMap.get(id) != null)
                {
                    seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                }
                else
                {
                    startAfterPrepareMediaPlayer();
                }
            }
        }
        else
        {
            /*mediaPlayer is not playing at the moment*/
            if(currentlyPlayingId < 0)
            {
                /*first time play after voice mail play page is opened*/
                boolean sourceSet = changeMediaPlayerUri(mediaPlayer, context, id, path);
                // The prepared listener is registered before prepareAsync, so the start cannot be
                // missed.
                startAfterPrepareMediaPlayer();
                if (sourceSet)
                {
                    mediaPlayer.prepareAsync();
                }
            }
            else
            {
            /*mediaPlayer was already used, currentlyPlayingId != -1*/
                if (id == currentlyPlayingId)
                {
                    pausedPositionsMap.remove(id);
                    mediaPlayer.start();
                }
                else
                {
                    mediaPlayer.reset();
                    if (changeMediaPlayerUri(mediaPlayer, context, id, path))
                    {
                        mediaPlayer.prepareAsync();
                    }

                    if (pausedPositionsMap.get(id) != null)
                    {
                        seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                    }
                    else
                    {
                        startAfterPrepareMediaPlayer();
                    }
                }
            }
        }

        // Replaced on every call, because MediaPlayer holds one completion listener. Tracking
        // stops only when a saved entry exists for id.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                if (pausedPositionsMap.get(id) != null)
                {
                    pausedPositionsMap.remove(id);
                    if(scheduler != null)
                    {
                        scheduler.cancel();
                        scheduler.purge();
                        scheduler = null;
                    }

                    mProgressListener = null;
                }
            }
        });
    }

    /**
     * seekBarProgress is a percentage from 0 to 100. The player's own duration is used when id is
     * loaded and it is known; otherwise the duration passed in is used. For example, 90000 ms at 40 gives 36000 ms. The
     * product must fit in an int, so durations up to about 21.4 million ms.
     */
    void moveToPosition(final long id, @NonNull Uri path, @NonNull Context context, int seekBarProgress, int duration)
    {
        int calculatedNewMediaPlayerProgress;

        /*compute the new position from the seek bar progress*/
        if(id != currentlyPlayingId || mediaPlayer.getDuration() <= 0)
        {
            calculatedNewMediaPlayerProgress = (duration * seekBarProgress) / 100;
        }
        else
        {
            calculatedNewMediaPlayerProgress = (mediaPlayer.getDuration() * seekBarProgress) / 100;
        }

        if(id == currentlyPlayingId)
        {
            mediaPlayer.seekTo(calculatedNewMediaPlayerProgress);
        }

        /*Currently, there is a music playing. Every other changes are related to id-particular voice mail*/
        if(mediaPlayer.isPlaying())
        {
            if(id == currentlyPlayingId)
            {
                /*the playing voice mail is moved and its new position is saved in pausedPositionList*/
                pausedPositionsMap.put(id, new Entry(path, calculatedNewMediaPlayerProgress, mediaPlayer.getDuration()));
                seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
            }
            else
            {
            /*id is different, in this case, last playing should be paused and saved in pausedPositionList
            and new voice mail should be started*/
                pausedPositionsMap.put(currentlyPlayingId, new Entry(path, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
                pausedPositionsMap.put(id, new Entry(path, calculatedNewMediaPlayerProgress, duration));
                mediaPlayer.reset();
                if (changeMediaPlayerUri(mediaPlayer, context, id, path))
                {
                    mediaPlayer.prepareAsync();
                }

                if (pausedPositionsMap.get(id) != null)
                {
                    seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                }
                else
                {
                    startAfterPrepareMediaPlayer();
                }
            }
        }
        else
        {
          /*mp not playing at the moment*/
            if(id == currentlyPlayingId)
            {
            /*the paused voice mail is moved and its new position is saved in pausedPositionList*/
                pausedPositionsMap.put(id, new Entry(path, calculatedNewMediaPlayerProgress, mediaPlayer.getDuration()));
                seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
            }
            else
            {
            /*id is different, in this case, the new position is saved in pausedPositionList
            and the new voice mail is prepared and moved without starting*/
                pausedPositionsMap.put(id, new Entry(path, calculatedNewMediaPlayerProgress, duration));
                mediaPlayer.reset();
                if (changeMediaPlayerUri(mediaPlayer, context, id, path))
                {
                    mediaPlayer.prepareAsync();
                }

                if (pausedPositionsMap.get(id) != null)
                {
                    seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                }
            }
        }
    }

    boolean isCurrentlyPlayingId(long id)
    {
        return id == currentlyPlayingId;
    }

    /**
     * A saved entry takes precedence over the live position. For example, 30000 of 120000 ms gives
     * 25.0. A zero duration gives NaN or Infinity from float division rather than an exception.
     */
    float getProgress(long id)
    {
        Entry pausedEntry = pausedPositionsMap.get(id);

        if(pausedEntry != null)
        {
            return (pausedEntry.position / (float) pausedEntry.duration) * 100;
        }
        else if(id == currentlyPlayingId)
        {
            return ((mediaPlayer.getCurrentPosition() / (float) mediaPlayer.getDuration()) * 100);
        }
        else
        {
            return 0;
        }
    }

    /**
     * False when the source can't be set: the player then stays idle, must not be prepared, and
     * no id counts as loaded.
     */
    private boolean changeMediaPlayerUri(MediaPlayer mediaPlayer, Context context, long id, Uri uri)
    {
        currentlyPlayingId = id;
        try
        {
            mediaPlayer.setDataSource(context, uri, buildHttpRequestHeaders());
            return true;
        }
        catch(IOException e)
        {
            Log.e(TAG, e);
            currentlyPlayingId = -1;
            return false;
        }
    }

    private Map<String, String> buildHttpRequestHeaders()
    {
        Map<String, String> headers = new HashMap<>();
        Settings settings = VippieApplication.getSettings();
        String auth = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        // Sends the stored user name and password as HTTP Basic credentials. NO_WRAP keeps line
        // breaks out of the header value.
        headers.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
        return headers;
    }

    /**
     * These three helpers only register the action that runs when prepareAsync finishes. Each
     * replaces the previous prepared listener, and each needs mProgressListener to be non-null by
     * then.
     */
    private void startAfterPrepareMediaPlayer()
    {
        mediaPlayer.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        mp.start();
                        mProgressListener.onPrepared(mp);
                    }
        });
    }

    private void seekToAndStartAfterPrepareMediaPlayer(final int progress)
    {
        mediaPlayer.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.seekTo(progress);
                        mp.start();
                        mProgressListener.onPrepared(mp);
                    }
                });
    }

    private void seekToAfterPrepareMediaPlayer(final int progress)
    {
        mediaPlayer.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.seekTo(progress);
                        mProgressListener.onPrepared(mp);
                    }
                });
    }

    /**
     * Position and duration are in milliseconds, as reported by MediaPlayer.
     */
    public class Entry
    {
        Uri path;
        int position;
        int duration;

        Entry(Uri path, int position, int duration)
        {
            this.path = path;
            this.position = position;
            this.duration = duration;
        }
    }

    interface IVoicemailProgressListener
    {
        void onProgressChanged(MediaPlayer mediaPlayer);

        void onPrepared(MediaPlayer mediaPlayer);

        void onCompleteListener(MediaPlayer mediaPlayer);

        void onPause(MediaPlayer mediaPlayer);
    }
}
