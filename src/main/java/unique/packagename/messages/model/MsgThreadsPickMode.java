/*
 * Three pick modes for message thread lists; no behavior here.
 */
package unique.packagename.messages.model;

public enum MsgThreadsPickMode {
	NORMAL,
	SINGLE,
	MULTIPLE
}
