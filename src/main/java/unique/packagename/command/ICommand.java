/*
 * Contract for a text command: a match test and its processing.
 */
package unique.packagename.command;

import android.content.Context;

public interface ICommand {
    boolean matchTo(String cmd);
    void processCommand(Context context, String userInfo, String cmd);
}
