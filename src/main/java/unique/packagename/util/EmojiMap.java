/*
 * Builds short preview strings for message attachments. A static table maps each content subtype
 * to a code point and a string resource. Both getContent overloads look the subtype up, turn the
 * code point into characters and join it with a space to a label: the first uses the localized
 * resource, the second uses text the caller supplies. A subtype missing from the table yields
 * null, so callers must handle that case.
 */
package unique.packagename.util;

import android.content.Context;

import java.util.LinkedHashMap;

import unique.packagename.R;
import unique.packagename.events.EventsContract;

public final class EmojiMap {
	private int unicode;
	private int textId;

	/**
	 * Insertion-ordered table filled once by the static block; putting a subtype twice would keep
	 * only the later entry.
	 */
	static final LinkedHashMap<Integer, EmojiMap> emojiMap = new LinkedHashMap<Integer, EmojiMap>();

	// keys are message content subtypes
	static {
		emojiMap.put(EventsContract.Location.CONTENT_ITEM_SUBTYPE, new EmojiMap(0x1F4CC, R.string.location_attachment));
		emojiMap.put(EventsContract.Image.CONTENT_ITEM_SUBTYPE, new EmojiMap(0x1F4F7, R.string.image_attachment));
		emojiMap.put(EventsContract.Audio.CONTENT_ITEM_SUBTYPE, new EmojiMap(0x1F3B5, R.string.audio_attachment));
		emojiMap.put(EventsContract.Video.CONTENT_ITEM_SUBTYPE, new EmojiMap(0x1F4F9, R.string.video_attachment));
		emojiMap.put(EventsContract.File.CONTENT_ITEM_SUBTYPE, new EmojiMap(0x1F4C4, R.string.notification_file_attachment));
		emojiMap.put(EventsContract.ContactVCard.CONTENT_ITEM_SUBTYPE, new EmojiMap(0x1F464, R.string.notification_vcard_attachment));
	}

	private EmojiMap(int unicode, int text) {
		this.unicode = unicode;
		this.textId = text;
	}

	private static LinkedHashMap<Integer, EmojiMap> getEmojiList() {
		return emojiMap;
	}

	public static String getContent(Context context, int subtype) {
		String result;

		if (getEmojiList().containsKey(subtype)) {
			EmojiMap emoji = getEmojiList().get(subtype);
			// Every code point in the table is above 0xFFFF, so toChars returns a surrogate pair;
			// e.g. 0x1F4F7 becomes two chars, then a space, then the localized image label.
			result = new String(Character.toChars(emoji.unicode)) + " "
					+ context.getString(emoji.textId);
		} else {
			result = null;
		}

		return result;
	}

	public static String getContent(int subtype, String text) {
		String result;

		if (getEmojiList().containsKey(subtype)) {
			EmojiMap emoji = getEmojiList().get(subtype);
			result = new String(Character.toChars(emoji.unicode)) + " " + text;
		} else {
			result = null;
		}

		return result;
	}

}
