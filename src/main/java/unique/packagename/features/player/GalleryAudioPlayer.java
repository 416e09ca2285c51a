/*
 * Wraps one MediaPlayer. A new source is prepared asynchronously and starts playing once ready,
 * and playback can be paused or resumed at a percentage of the track. Progress reaches a listener
 * through one-shot timer tasks that must be re-armed. finish cancels the timer and releases the
 * player, after which the object cannot be reused.
 */
package unique.packagename.features.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

class GalleryAudioPlayer
{
		private final static int AUDIO_PROGRESS_REFRESH_PERIOD = 100;
		private static final String TAG = GalleryAudioPlayer.class.getSimpleName();

		private MediaPlayer mPlayer = new MediaPlayer();
		private Timer timer;
		private IAudioProgressListener mProgressListener;

		public void pause() {
			mPlayer.pause();
		}

		public void start(int progress) {
			// Progress is a percentage of the duration; for example, 25 on a 200000 ms track seeks
			// to 50000 ms.
			int startFromInMs = (mPlayer.getDuration() * progress) / 100;
			mPlayer.seekTo(startFromInMs);
				mPlayer.start();
		}
			
		void startNextAudio(String nextAudioPath)
		{
			mPlayer.pause();
			// reset returns the player to the idle state, so a new data source may be set.
			mPlayer.reset();
			setDataSource(nextAudioPath);
		}

		public void finish()
		{
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			mPlayer.pause();
			mPlayer.release();
		}
		
		GalleryAudioPlayer()
		{
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}

		// interface for audio progress update listener 
		interface IAudioProgressListener {
			void onProgressChanged(MediaPlayer mp);
			void onCompleteListener(MediaPlayer mp);	
		}

		void setAudioProgressListener(IAudioProgressListener progressListener) {
			mProgressListener = progressListener;		
		}

		void startAudioProgressTrackingAndSetOnCompleteListener() {
			if (mProgressListener != null) {
				if (timer == null) timer = new Timer();
				// Runs once after 100 ms rather than repeating. Continuous updates depend on the
				// listener calling this method again.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						mProgressListener.onProgressChanged(mPlayer);
					}
				}, AUDIO_PROGRESS_REFRESH_PERIOD);

				mProgressListener.onCompleteListener(mPlayer);		
			}
		}
		
		void setDataSource(final String audioPath) {
			try {
				mPlayer.setDataSource(audioPath);
				mPlayer.prepareAsync();
				mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {		
					@Override
					public void onPrepared(MediaPlayer mp) {
						mPlayer.start();	
					}
				});
				
			} catch (IOException e) {
				Log.e(TAG,"",e);
			}
		}
}
