/*
 * Sends readMessage with the same params and the same "200" success check as GcConfMessageAction;
 * only the method name differs.
 */
package unique.packagename.messages.groupchat.action;

public class GcReadMessageAction extends GcConfMessageAction
{
    public GcReadMessageAction(String gcId, String owner, String messageId)
    {
        super(gcId, messageId);
    }

    public String getMethod()
    {
        return "readMessage";
    }
}
