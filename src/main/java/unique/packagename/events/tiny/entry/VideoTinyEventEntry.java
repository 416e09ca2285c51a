/*
 * Shows a video event as the video label from EmojiMap followed by its duration in parentheses,
 * and loads the video thumbnail into the preview image.
 */
package unique.packagename.events.tiny.entry;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;
import unique.packagename.util.imageloader.AppImageLoader;

public class VideoTinyEventEntry extends TinyEventEntry {
	
	@Override
	protected void setupBody(ViewHolder viewHolder) {
		String body = EmojiMap.getContent(viewHolder.body.getContext(), EventsContract.Video.CONTENT_ITEM_SUBTYPE);
		// dataReplay must be a VideoAttachmentEventData, or the cast throws ClassCastException.
		body = body + getDurationString((VideoAttachmentEventData) viewHolder.dataReplay);
		viewHolder.body.setText(body);
	}
	
	/**
	 * Returns an empty string for a zero or negative duration so the label appears alone;
	 * otherwise it returns " (" + formatted duration + ")".
	 */
	private String getDurationString(VideoAttachmentEventData videoAttachmentEventData) {
		int durationInMilisecond = videoAttachmentEventData.getDuration();
		String duration = "";
		if(durationInMilisecond > 0) {
			duration = DateAndTimeFormater.formatDurationMilisec(durationInMilisecond);
			duration = " (" + duration + ")";
		}
		return duration;
	}
	
	@Override
	protected void setupImage(ViewHolder viewHolder) {
		VideoAttachmentEventData videoData = (VideoAttachmentEventData) viewHolder.dataReplay;
		// The thumbnail path is resolved from the event and loaded with the shared attachment
		// options.
		String imageFileUri = videoData.resolveThumpPath();
		viewHolder.imageLoader.displayImage(imageFileUri, viewHolder.image, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT);
	}

	
}
