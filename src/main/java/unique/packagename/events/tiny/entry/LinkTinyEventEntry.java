/*
 * Shows a link event as its message body, with the link's icon loaded into the preview image.
 */
package unique.packagename.events.tiny.entry;

import unique.packagename.events.data.LinkEventData;
import unique.packagename.util.imageloader.AppImageLoader;

public class LinkTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(ViewHolder viewHolder) {
		LinkEventData linkEventData = (LinkEventData) viewHolder.dataReplay;
		viewHolder.body.setText(linkEventData.getMessageBody());
	}
	
	@Override
	protected void setupImage(ViewHolder viewHolder) {
		LinkEventData linkEventData = (LinkEventData) viewHolder.dataReplay;
		// Uses the loader singleton directly; it is the same instance that newView stores in the
		// holder.
		AppImageLoader.getInstance().displayImage(linkEventData.getIconLink(), viewHolder.image, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT);
	}

}
