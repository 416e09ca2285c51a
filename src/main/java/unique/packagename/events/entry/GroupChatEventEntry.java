/*
 * A message entry for group chats that keeps every behaviour of MessageEventEntry.
 */
package unique.packagename.events.entry;

public class GroupChatEventEntry extends MessageEventEntry {
}
