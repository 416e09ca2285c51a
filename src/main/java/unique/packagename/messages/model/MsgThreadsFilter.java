/*
 * Message thread list filters, selected by list position through get.
 */
package unique.packagename.messages.model;

public enum MsgThreadsFilter {
	ALL,
	FREE,
	PAY,
	MESSAGES_ALL,
	MESSAGES_FREE,
	MESSAGES_PAY,
	GROUP_CHAT,
	RECENT;

	/**
	 * The position indexes declaration order; values outside 0–7 throw.
	 */
	public static MsgThreadsFilter get(int position) {
		return values()[position];
	}
}
