/*
 * Shows an audio event being replied to as the audio label from EmojiMap followed by its duration
 * in parentheses, and keeps the image hidden.
 */
package unique.packagename.events.tiny.entry;

import android.view.View;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;

public class AudioTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(TinyEventEntry.ViewHolder viewHolder) {
		String body = EmojiMap.getContent(viewHolder.body.getContext(), EventsContract.Audio.CONTENT_ITEM_SUBTYPE);
		// dataReplay must be an AudioAttachmentEventData, or the cast throws ClassCastException.
		body = body + getDurationString((AudioAttachmentEventData) viewHolder.dataReplay);
		viewHolder.body.setText(body);
	}
	
	/**
	 * Returns an empty string for a zero or negative duration so the label appears alone;
	 * otherwise it returns " (" + formatted duration + ")".
	 */
	private String getDurationString(AudioAttachmentEventData audioAttachmentEventData) {
		int durationInMilisecond = audioAttachmentEventData.getDuration();
		String duration = "";
		if(durationInMilisecond > 0) {
			duration = DateAndTimeFormater.formatDurationMilisec(durationInMilisecond);
			duration = " (" + duration + ")";
		}
		return duration;
	}

	@Override
	protected void setupImage(TinyEventEntry.ViewHolder viewHolder) {
		// Same result as the base class default.
		viewHolder.image.setVisibility(View.GONE);
	}
	
}
