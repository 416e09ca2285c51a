/*
 * Renders one audio-attachment row in an event list and wires its play/stop button and seek bar to
 * a shared AudioEntryCache, which owns the single MediaPlayer. newView inflates the layout for the
 * message's direction and stores the widgets in the ViewHolder. bindView reads the duration from
 * the event data, restores the seek position and button icon from the cache, and attaches
 * listeners. A tap plays the file if it exists locally. Otherwise it requests a download and marks
 * the id in the cache, so a later bindView, through setupProcessingProgress, starts playback once
 * the file appears. Progress ticks come from the cache's timer and are posted to the UI thread.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.AudioPlayerUtils;

public class AudioAttachmentEventEntry extends EventEntry {

	/**
	 * Supplies the subclass holder so that the tag read back in newView and bindView can be cast
	 * to this ViewHolder.
	 */
	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
		return new ViewHolder(adapterScopeCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, 
	            IEntryTypeProvider.ViewMode viewMode, IEntryCache adapterScopeCache) {
		View v;
		// INCOMING in cursor column 12 selects the incoming layout; any other value selects
		// the outgoing one.
		if (cursor.getInt(12) == EventsContract.DataColumns.Direction.INCOMING) {
			v = inflateWrappedView(inflater, parent, cursor, R.layout.audio_attachement_incomming_item, viewMode, adapterScopeCache);
		}
		else{
			v = inflateWrappedView(inflater, parent, cursor, R.layout.audio_attachment_outgoing_item, viewMode, adapterScopeCache);
		}
		
		// Widget lookups happen once per inflated view; bindView only reads these fields on every
		// rebind.
		ViewHolder holder = (ViewHolder) v.getTag();
		holder.duration = (TextView) v.findViewById(R.id.messages_list_row_audio_player_duration);
		holder.audioStartStopBtn = (ImageView) v.findViewById(R.id.messages_list_row_image_audio_start_stop);
		holder.seekBar = (SeekBar) v.findViewById(R.id.messages_list_row_audio_player_seek_bar);
		holder.processingProgress = (ProgressBar) v.findViewById(R.id.processing_progress);
		holder.tinyComponent = (FrameLayout) v.findViewById(R.id.tiny_component);
		
		return v;
	}

	/**
	 * Per-row widget references, reused when the adapter rebinds the view to another event;
	 * tinyComponent and data come from the base holder.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {

		public ViewHolder(IEntryCache adapterScopeCache) {
			super(adapterScopeCache);
		}

		TextView duration;
		ImageView audioStartStopBtn;
		SeekBar seekBar;
		ProgressBar processingProgress;

	}

	/**
	 * bindView casts the cache it is given back to AudioEntryCache, so the adapter must pass the
	 * instance created here.
	 */
	@Override
	public IEntryCache initCache() {
		return new AudioEntryCache();
	}
	
	@Override
	public void bindView(final View view, final Context context, Cursor cursor, EventsSearchQuery searchQuery,
	            IEntryCache entryScopeCache) {

		super.bindView(view, context, cursor, searchQuery, entryScopeCache);
		
		final ViewHolder holder = (ViewHolder) view.getTag();
		final AudioAttachmentEventData data = (AudioAttachmentEventData) holder.data;

		// data4 holds the duration in milliseconds as text. For example, "65000" is shown as a 65
		// s timer and gives the seek listener 65000 for converting a percentage to ms. An empty
		// value leaves the timer blank and passes 0.
		String durationMilsStr = data.getData("data4");
		if (TextUtils.isEmpty(durationMilsStr)) {
			holder.duration.setText(null);
			holder.seekBar.setOnSeekBarChangeListener(seekBarChangeListener(context, holder, entryScopeCache, 0));
		} else {
			holder.duration.setText(AudioPlayerUtils.milliSecondsToTimer(Integer.parseInt(durationMilsStr)));
			holder.seekBar.setOnSeekBarChangeListener(seekBarChangeListener(context, holder, entryScopeCache, Integer.parseInt(durationMilsStr)));
		}
		holder.seekBar.setFocusable(false);

		//audio start button listener
		final AudioEntryCache entryCache = (AudioEntryCache) entryScopeCache;
		// The listener is rebuilt on every bind because the recycled holder may now show a
		// different event.
		holder.audioStartStopBtn.setOnClickListener(audioStartStopClickListener(context, holder, entryCache));

		// getProgress gives 0–100 from the saved pause position or the live player. Only the row
		// whose id is loaded can show stop, and it re-registers as the progress listener, which
		// takes updates over from the previously registered row.
		if (entryCache != null) {
			holder.seekBar.setProgress((int) entryCache.getProgress(data.getId()));
			if (entryCache.isCurrentlyPlayingId(data.getId()) && context instanceof Activity) {
				if (entryCache.getMediaPlayer().isPlaying()) {
					setStopPlayBtnState(false, holder);
				}
				else {
					setStopPlayBtnState(true, holder);
				}
				setAudioProgressListener((Activity) context, holder, entryCache);
			}
			else {
				setStopPlayBtnState(true, holder);
			}
		}

		// Runs after the icon is set because it may start playback of a just-downloaded file,
		// which flips the icon to stop.
		setupProcessingProgress(context, holder, data, entryCache);
		setupShare(holder, context);
		
		if (!holder.data.isIncoming()) {
			int white = context.getResources().getColor(R.color.white);
			holder.date.setTextColor(white);
			holder.duration.setTextColor(white);
		}
	}
	
	
	/**
	 * With a local file, the cache decides whether to pause, resume or switch tracks, and this row
	 * becomes the progress listener. Without one and no pending transfer, it asks for full
	 * content, remembers the id for auto-play and queues the event; a pending transfer only shows
	 * a toast. The context is cast to Activity.
	 */
	private View.OnClickListener audioStartStopClickListener(final Context context, final ViewHolder holder, final AudioEntryCache entryCache) {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final AudioAttachmentEventData data = (AudioAttachmentEventData) holder.data;

				String path = data.resolveOrigPath();
				if (new File(path).exists()) {
					entryCache.performAudioPlayerActions(data.getId(), Uri.parse(path), context, holder);
					setAudioProgressListener((Activity) context, holder, entryCache);
					entryCache.getMediaPlayer().isPlaying();
				} else {
					if (!holder.data.isPendingTransaction()){
						//-----------------------file download request------------------------------
						((AudioAttachmentEventData) holder.data).setDownloadFullContent(true);
						entryCache.playAfterProcessingFinished(data.getId());
						holder.data.saveForProcessing(context);
					} else {
						Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();
					}
				}
			}
		};
	}	
	
	/**
	 * Only the end of a drag acts, passing the bar's 0–100 value to moveToPosition. The bound
	 * duration serves as fallback; for example, a drop at 25 with 80000 gives 20000 ms. Nothing
	 * happens while the file is not local.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener(final Context context, final ViewHolder holder, final Object cache, final int duration) {
		return new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				AudioAttachmentEventData data = (AudioAttachmentEventData) holder.data;
				
				String path = data.resolveOrigPath();
				if (new File(path).exists()) {
					AudioEntryCache entryCache = (AudioEntryCache) cache;
					entryCache.moveToPosition(data.getId(), Uri.parse(path), context, seekBar.getProgress(), duration, holder);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		};
	}
	
	/**
	 * Makes this row the cache's only listener (the previous one gets onPause first) and schedules
	 * one tick. Ticks are skipped once the activity is finishing or another id is loaded.
	 * updateTimerView reschedules while playing, giving a loop of roughly 100 ms.
	 */
	private void setAudioProgressListener(final Activity activity, final ViewHolder holder, final AudioEntryCache entryCache) {
		entryCache.setAudioProgressListener(new AudioEntryCache.IAudioProgressListener() {
			@Override
			public void onProgressChanged(final MediaPlayer mediaPlayer) {
				if (activity != null && !activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (entryCache.isCurrentlyPlayingId(holder.data.getId())) {
								updateTimerView(holder, mediaPlayer, entryCache);
								}
							}
						});
					}
			}

			@Override
			public void onPause(MediaPlayer mediaPlayer) {
				setStopPlayBtnState(!mediaPlayer.isPlaying(), holder);
			}

			// Called on every tracking start, so this completion handler is reinstalled each tick
			// and replaces the one set by performAudioPlayerActions; at the end it rewinds to 0
			// and resets the bar and icon.
			@Override
			public void onCompleteListener(MediaPlayer mediaPlayer) {
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						mediaPlayer.seekTo(0);
						holder.seekBar.setProgress(0);
						setStopPlayBtnState(true, holder);
					}
				});
			}
		});
		entryCache.startAudioProgressTracking();
	}
	
	/**
	 * true shows the play icon (idle), false the stop icon (playing).
	 */
	private void setStopPlayBtnState(boolean play, ViewHolder holder) {
		if (play) {
			holder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_play_grey600_48dp);
		}
		else {
			holder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
		}
	}
	
	/**
	 * Percent equals position divided by duration times 100; for example, 30000 of 120000 ms gives
	 * 25, and a zero duration leaves 0. The bar and timer change only when the computed value is
	 * at least the bar's current value.
	 */
	private void updateTimerView(ViewHolder holder, MediaPlayer mediaPlayer, final AudioEntryCache entryCache) {
		if (mediaPlayer != null) {
			boolean ongoing = mediaPlayer.isPlaying();
			int currentPosition = mediaPlayer.getCurrentPosition();
			int duration = mediaPlayer.getDuration();
			float progress = 0;
			if (duration != 0) {
				progress = (float) currentPosition / duration * 100;
			}
			if (holder.seekBar.getProgress() <= progress) {
				holder.seekBar.setProgress((int) progress);
				holder.duration.setText(AudioPlayerUtils.milliSecondsToTimer(currentPosition));
			}
			
			// Keeps the one-shot tick chain alive only while playing; after a pause or completion
			// the ticks stop until the next tracking start.
			if (ongoing) {
				entryCache.startAudioProgressTracking();
			}
		}
	}
	
	/**
	 * Follows a download started by a tap. While the file is missing and the transfer is pending,
	 * the spinner shows. Once the file exists, playback starts here and the pending id is cleared;
	 * a missing file with no pending transfer also clears it, so it will not auto-play later.
	 */
	private void setupProcessingProgress(Context context, ViewHolder viewHolder, AudioAttachmentEventData data, AudioEntryCache entryCache) {
		// If actually processing the requested file
		if (entryCache.getPlayAfterProcessingFinishedId() == data.getId()) {
			File file = new File(data.resolveOrigPath());
			if (!file.exists() && data.isPendingTransaction()) {
				viewHolder.processingProgress.setVisibility(View.VISIBLE);
			} else {
				viewHolder.processingProgress.setVisibility(View.GONE);

				String path = data.resolveOrigPath();
				if (new File(path).exists()) {
					entryCache.performAudioPlayerActions(data.getId(), Uri.parse(path), context, viewHolder);
					setAudioProgressListener((Activity) context, viewHolder, entryCache);
				}
				entryCache.removePlayAfterProcessingFinishedId();
			}
		} else {
			viewHolder.processingProgress.setVisibility(View.GONE);
		}
	}
}
