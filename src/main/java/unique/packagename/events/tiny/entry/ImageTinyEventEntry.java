/*
 * Shows an image event as the image label from EmojiMap and loads its thumbnail into the preview
 * image view.
 */
package unique.packagename.events.tiny.entry;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.util.EmojiMap;
import unique.packagename.util.imageloader.AppImageLoader;

public class ImageTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(ViewHolder viewHolder) {
		viewHolder.body.setText(EmojiMap.getContent(viewHolder.body.getContext(), EventsContract.Image.CONTENT_ITEM_SUBTYPE));
	}
	
	@Override
	protected void setupImage(ViewHolder viewHolder) {
		// dataReplay must be an ImageAttachmentEventData; the thumbnail path it resolves is loaded
		// with the shared attachment options.
		ImageAttachmentEventData imageData = (ImageAttachmentEventData) viewHolder.dataReplay;
		String imageFileUri = imageData.resolveThumpPath();
		viewHolder.imageLoader.displayImage(imageFileUri, viewHolder.image, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT);
	}

}
