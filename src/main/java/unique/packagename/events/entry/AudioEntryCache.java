/*
 * Holds the one MediaPlayer shared by all audio rows of an adapter, plus the loaded track's id,
 * saved positions of tracks left part-way, and a single progress listener. Rows call
 * performAudioPlayerActions to toggle or switch tracks and moveToPosition to seek. When the id
 * changes, both reset the player, prepare it asynchronously and queue the start or seek in an
 * OnPreparedListener. Progress is polled by one-shot Timer tasks that the listener keeps
 * rescheduling. After destroy the player is null, so no other method may be called.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.R;
import unique.packagename.events.entry.cache.IEntryCache;

class AudioEntryCache implements IEntryCache {
	private final static String TAG = AudioEntryCache.class.getSimpleName();


	/**
	 * Created lazily; cancelled and nulled in destroy, or when a track with a saved position
	 * completes, so the next tracking start makes a new one.
	 */
	private Timer timer;	//tracks the progress of the playing audio

	private IAudioProgressListener mProgressListener;
	
	/**
	 * Delay in ms before each single, non-repeating progress tick.
	 */
	private final static int AUDIO_PROGRESS_REFRESH_PERIOD = 100;
	/**
	 * -1 means no tap is waiting for a download to finish.
	 */
	private long playAfterProcessingFinishedId = -1;	//id of file which is processed
	private MediaPlayer mediaPlayer;	//media player itself
	/**
	 * Keyed by event id; positions and durations are in ms.
	 */
	private LongSparseArray<Entry> pausedPositionsMap = new LongSparseArray<Entry>();	//Array which holds information about last time played files
	/**
	 * -1 means no source is loaded; written only by setDataSource and destroy.
	 */
	private long currentlyPlayingId = -1;	//Id of currently playing file
	
	AudioEntryCache() {
		super();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * The listener and timer go first so that no pending tick reaches the player after it is
	 * released.
	 */
	@Override
	public void destroy() {
		mProgressListener = null;
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		currentlyPlayingId = -1;
	}
	
	/**
	 * The outgoing listener gets onPause so its row can set its icon from the player state before
	 * this one takes over; null clears.
	 */
	void setAudioProgressListener( IAudioProgressListener progressListener) {
		if (mProgressListener != null) {
			mProgressListener.onPause(mediaPlayer);
		}
		this.mProgressListener = progressListener;
	}

	/**
	 * Schedules a single tick AUDIO_PROGRESS_REFRESH_PERIOD ms ahead, bound to the current
	 * listener, so a later swap does not redirect it. Nothing happens without a listener.
	 */
	void startAudioProgressTracking() {
		if (mProgressListener != null) {
			if (timer == null) {
				timer = new Timer();
			}
			final IAudioProgressListener listener = mProgressListener;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					listener.onProgressChanged(mediaPlayer);
				}
			}, AUDIO_PROGRESS_REFRESH_PERIOD);
			mProgressListener.onCompleteListener(mediaPlayer);
		}		
	}

	/**
	 * Playing with the same id pauses and saves the position. Playing another id saves the old
	 * position and loads the new track. Idle with nothing loaded loads and starts. Idle with the
	 * same id resumes and drops the saved entry. Idle with another id loads it. Loaded tracks
	 * start after prepare, at their saved position if one exists.
	 */
	void performAudioPlayerActions(final long id, @NonNull final Uri path,
								   @NonNull final Context context, final AudioAttachmentEventEntry.ViewHolder holder) {
		if(mediaPlayer.isPlaying()){	//pause file

			mediaPlayer.pause();
			if(id == currentlyPlayingId) { //currently playing file - pause
				pausedPositionsMap.put(id, new Entry(path, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
			} else { //there was played another track - save current
				pausedPositionsMap.put(currentlyPlayingId, new Entry(path, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
				mediaPlayer.reset();
				if (setDataSource(context, id, path)) {
					mediaPlayer.prepareAsync();
				}
				if(pausedPositionsMap.get(id) != null){	//played before - seek to position
					seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, holder);
				} else{	//wasn't played before - start from the beginning
					startAfterPrepareMediaPlayer(holder);
				}
			}
			// In the switch branch the prepared listener later flips this to stop once the new
			// track starts.
			holder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_play_grey600_48dp);
		} else {


				if(currentlyPlayingId < 0){	//no track played before - set data source
				boolean sourceSet = setDataSource(context, id, path);
				startAfterPrepareMediaPlayer(holder);
				if (sourceSet) {
					mediaPlayer.prepareAsync();
				}
			} else if(id == currentlyPlayingId) {
				pausedPositionsMap.remove(id);
				mediaPlayer.start();
				holder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
			} else{
				mediaPlayer.reset();
				if (setDataSource(context, id, path)) {
					mediaPlayer.prepareAsync();
				}
				if(pausedPositionsMap.get(id) != null){	//played before - seek to position
					seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, holder);
				} else{	//wasn't played before - start from the beginning
					startAfterPrepareMediaPlayer(holder);
				}
			}
		}

		// On completion, a track with a saved position loses it and tracking stops; tracks without
		// one keep their timer and listener.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(pausedPositionsMap.get(id) != null) {
					pausedPositionsMap.remove(id);
					if (timer != null) {
						timer.cancel();
						timer.purge();
						timer = null;
					}
					mProgressListener = null;
				}
			}
		});
	}

	/**
	 * The player's duration is used only when this id is loaded and it is positive; otherwise the
	 * passed one is used, so 50 of 90000 gives 45000 ms. A seek on an idle, newly loaded track
	 * prepares and positions it without starting.
	 */
	void moveToPosition(final long id, @NonNull final Uri path,
						@NonNull final Context context, int seekBarProgress, int duration, final AudioAttachmentEventEntry.ViewHolder holder) {
		int progress;
		if(mediaPlayer.getDuration() <= 0 || id != currentlyPlayingId){
			progress = (seekBarProgress * duration) /100;
		} else{
			progress = (seekBarProgress * mediaPlayer.getDuration()) /100;
		}
		if(id == currentlyPlayingId){
			mediaPlayer.seekTo(progress);
		}
		
		if(mediaPlayer.isPlaying()){
			if(id == currentlyPlayingId) { //currently playing file - save new position
				pausedPositionsMap.put(id, new Entry(path, progress, mediaPlayer.getDuration()));
				seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, holder);
			} else { //there was played another track - save current
				pausedPositionsMap.put(currentlyPlayingId, new Entry(path, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
				pausedPositionsMap.put(id, new Entry(path, progress, duration));
				mediaPlayer.reset();
				if (setDataSource(context, id, path)) {
					mediaPlayer.prepareAsync();
				}
				if(pausedPositionsMap.get(id) != null){	//played before - seek to position
					seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, holder);
				} else{	//wasn't played before - start from the beginning
					startAfterPrepareMediaPlayer(holder);
				}
			}
		}  else {

				if(id == currentlyPlayingId){	//currently playing track
				pausedPositionsMap.put(id, new Entry(path, progress, mediaPlayer.getDuration()));
				seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
			} else{	//another played before

				pausedPositionsMap.put(id, new Entry(path, progress, duration));
				mediaPlayer.reset();
				if (setDataSource(context, id, path)) {
					mediaPlayer.prepareAsync();
				}
				if(pausedPositionsMap.get(id) != null){	//played before - seek to position
					seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
				}
			}
		}
	}

	boolean isCurrentlyPlayingId(long id){
		return id == currentlyPlayingId;
	}
	
	/**
	 * Percent for the bar: a saved entry wins, then the live player if this id is loaded, else 0.
	 * For example, 15000 of 60000 gives 25.
	 */
	float getProgress(long id) {
		Entry entry = pausedPositionsMap.get(id);
		
		if (entry != null) {
			return (float) entry.position/entry.duration*100;
		} else if (id == currentlyPlayingId) {
			return ((float) mediaPlayer.getCurrentPosition())/mediaPlayer.getDuration()*100;
		}
		
		return 0;
	}

	/**
	 * Snapshot of a track left part-way.
	 */
	private class Entry {

		Entry(Uri path, int position, int duration){
			this.path = path;
			this.position = position;
			this.duration = duration;
		}

		Uri path;
		int position;
		int duration;
	}

	/**
	 * False when the source can't be set: the player then stays idle, must not be prepared, and
	 * no id counts as loaded.
	 */
	private boolean setDataSource(Context context, long id, Uri uri){

		this.currentlyPlayingId = id;
		try {
			this.mediaPlayer.setDataSource(context, uri);
			return true;
		} catch (IOException e) {
			Log.e(TAG, e);
			this.currentlyPlayingId = -1;
			return false;
		}
	}

	/**
	 * The player keeps one OnPreparedListener, so the last of these three helpers called decides
	 * what happens after prepare.
	 */
	private void startAfterPrepareMediaPlayer(final AudioAttachmentEventEntry.ViewHolder holder) {
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				holder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
			}
		});
	}

	private void seekToAndStartAfterPrepareMediaPlayer(final int progress, final AudioAttachmentEventEntry.ViewHolder holder) {
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.seekTo(progress);
				mp.start();
				holder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
			}
		});
	}

	/**
	 * Positions without starting, so the track stays paused at the dragged point.
	 */
	private void seekToAfterPrepareMediaPlayer(final int progress){
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.seekTo(progress);
			}
		});
	}

	/**
	 * onProgressChanged runs on the timer thread, onPause when the listener is replaced, and
	 * onCompleteListener on each tracking start.
	 */
	interface IAudioProgressListener {
		void onProgressChanged(MediaPlayer mediaPlayer);
		
		void onPause(MediaPlayer mediaPlayer);

		void onCompleteListener(MediaPlayer mediaPlayer);
	}

	MediaPlayer getMediaPlayer(){ return mediaPlayer; }

	/**
	 * One id at a time; a tap on another missing file overwrites it.
	 */
	public void playAfterProcessingFinished(long filetransfer_id) {
		this.playAfterProcessingFinishedId = filetransfer_id;
	}
	
	public long getPlayAfterProcessingFinishedId() {
		return this.playAfterProcessingFinishedId;
	}
	
	public void removePlayAfterProcessingFinishedId() {
		this.playAfterProcessingFinishedId = -1;
	}
}
