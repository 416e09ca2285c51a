/*
 * Sends delAdmin with GcDelMembersAction's parameters unchanged; only the method name differs.
 */
package unique.packagename.messages.groupchat.action;

import java.util.List;

public class GcDelAdminsAction extends GcDelMembersAction
{
    public GcDelAdminsAction(String gcId, String memberId, List<String> members)
    {
        super(gcId, members);
    }

    public String getMethod()
    {
        return "delAdmin";
    }
}
