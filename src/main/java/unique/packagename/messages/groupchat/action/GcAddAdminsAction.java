/*
 * Sends addAdmin with GcDelMembersAction's parameters unchanged, so the members list fills gm;
 * only the method name differs.
 */
package unique.packagename.messages.groupchat.action;

import java.util.List;

public class GcAddAdminsAction extends GcDelMembersAction
{
    public GcAddAdminsAction(String gcId, String memberId, List<String> members)
    {
        super(gcId, members);
    }

    public String getMethod()
    {
        return "addAdmin";
    }
}
