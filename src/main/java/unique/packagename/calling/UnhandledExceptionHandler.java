/*
 * Turns an uncaught exception into a modal error dialog on the given activity and ends the process
 * once the user taps Exit. The exception is not passed on to any previous handler, so nothing else
 * reports it. The process keeps running until the button is pressed.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import unique.packagename.util.StringUtils;


/**
 * Default handler for uncaught exceptions while a call screen is up: logs the exception and shows
 * its stack trace in a dialog on the activity; closing the dialog ends the process.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "AppRTCDemoActivity";

    private final Activity activity;

    public UnhandledExceptionHandler(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread unusedThread, final Throwable e) {
        // The crash can come from any thread, and views must be built on the main one.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = "Fatal error: " + getTopLevelCauseMessage(e);
                String msg = StringUtils.getStackTrace(e);
                TextView errorView = new TextView(activity);
                errorView.setText(msg);
                // Small 8 sp text; the ScrollView lets traces longer than the screen be scrolled.
                errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                ScrollView scrollingContainer = new ScrollView(activity);
                scrollingContainer.addView(errorView);
                Log.e(TAG, title + "\n\n" + msg);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Ends the whole process with a non-zero status after the dialog closes.
                        System.exit(1);
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title)
                        .setView(scrollingContainer)
                        .setPositiveButton("Exit", listener)
                        .show();
            }
        });
    }

    // Returns the Message attached to the original Cause of |t|.
    private static String getTopLevelCauseMessage(Throwable t) {
        // Follows getCause to the innermost throwable. For example, a RuntimeException wrapping
        // IOException("disk full") gives the title "Fatal error: disk full"; a null message shows
        // as "null".
        Throwable topLevelCause = t;
        while (topLevelCause.getCause() != null) {
            topLevelCause = topLevelCause.getCause();
        }
        return topLevelCause.getMessage();
    }
}
