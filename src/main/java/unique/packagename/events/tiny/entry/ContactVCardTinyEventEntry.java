/*
 * Shows a contact-card event as the vCard label from EmojiMap, then ": ", then the event's "data2"
 * value.
 */
package unique.packagename.events.tiny.entry;

import unique.packagename.events.EventsContract;
import unique.packagename.util.EmojiMap;

public class ContactVCardTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(TinyEventEntry.ViewHolder viewHolder) {
		String body = EmojiMap.getContent(viewHolder.body.getContext(), EventsContract.ContactVCard.CONTENT_ITEM_SUBTYPE);
		body = body + ": " + viewHolder.dataReplay.getData("data2");
		viewHolder.body.setText(body);
	}

}
