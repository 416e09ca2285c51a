/*
 * Shows a file event as text that EmojiMap builds from the file subtype and the file name stored
 * in "data5"; the image stays hidden through the base class.
 */
package unique.packagename.events.tiny.entry;

import unique.packagename.events.EventsContract;
import unique.packagename.util.EmojiMap;

public class FileTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(ViewHolder viewHolder) {
		String filename = viewHolder.dataReplay.getData("data5");
		String body = EmojiMap.getContent(EventsContract.File.CONTENT_ITEM_SUBTYPE, filename);
		viewHolder.body.setText(body);
	}
	
}
