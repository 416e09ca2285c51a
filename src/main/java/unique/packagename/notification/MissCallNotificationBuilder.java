/*
 * Builds the missed-call notification from the events held by the inherited builder state,
 * supplying the icon, title, list of caller names and the intent that runs when the notification
 * is tapped. notifyEvent is the entry point: it posts build() under the missed-call id while
 * count() is positive and cancels that same id otherwise. Events and mThreadsSet must already be
 * filled, because the title and text read them.
 */
package unique.packagename.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.callslog.CallsLogCursorFragment;
import unique.packagename.events.data.EventData;
import unique.packagename.tabs.TabsFragmentActivity;

public class MissCallNotificationBuilder extends EventNotificationBuilder {

    public MissCallNotificationBuilder(Context context, NotificationManager notificationManager) {
        super(context, notificationManager);
    }

    @Override
    int getSmallIcon() {
        return R.drawable.missed_call;
    }

    @Override
    String getContentTitle() {

        // A single event takes the singular string; any other size takes the plural string
        // formatted with count().
        return getEvents().size() == 1 ?
                mContext.getString(R.string.notification_missed_call) :
                mContext.getString(R.string.notification_many_missed_call, count());

    }

    @Override
    String getContentText() {

        String s;
        // With several threads, distinct display names are joined with ", " in event order, so
        // events from A, B, A give "A, B".
        if (mThreadsSet.size() > 1) {
            StringBuilder contentText = new StringBuilder();
            Set<String> nameSet = new HashSet<>();
            String name;
            for (EventData data : getEvents()) {
                name = getDisplayName(data);
                if (!nameSet.contains(name)) {
                    if (contentText.length() > 0) {
                        contentText.append(", ");
                    }
                    contentText.append(name);
                    nameSet.add(name);
                }
            }
            s = contentText.toString();
        } else {
            // With exactly one thread, the first event's name stands for all of them, so an event
            // must exist whenever the thread set has an entry; with no threads the text is empty.
            s = mThreadsSet.size() == 1 ?
                    getDisplayName(getEvents().get(0))
                    : "";
        }

        return s;
    }

    @Override
    NotificationCompat.Style getInboxStyle() {
        return null;
    }

    @Override
    List<NotificationCompat.Action> getActions() {
        return null;
    }

    private Spannable getCallDetail(EventData data) {

        // The name comes first in the string, so the bold span below runs from 0 to its length and
        // covers the name alone.
        final String from = getDisplayName(data);

        final Spannable sb = new SpannableString(from + " "
                + mContext.getString(R.string.missedcall_notification_ticked)
                + " (" + DF.format(new Date(data.getTimestamp())) + ")");
        // Make the "from" part of the string bold:
        sb.setSpan(new StyleSpan(Typeface.BOLD),
                0, from.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return sb;
    }

    @Override
    PendingIntent getContentIntent() {
        // Opens the tabs activity on the calls-log tab filtered to missed calls; CLEAR_TOP reuses
        // an existing instance instead of stacking a new one.
        Intent notificationIntent = TabsFragmentActivity.newIntent(mContext, TabsFragmentActivity.Tabs.TAB_CALLSLOG);
        notificationIntent = TabsFragmentActivity.addStartTabExtra(TabsFragmentActivity.Tabs.TAB_CALLSLOG,
                notificationIntent);
        notificationIntent = TabsFragmentActivity.addCallsLogExtra(CallsLogCursorFragment.EXTRA_SHOW_MISSED,
                notificationIntent);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent and replaces its extras
        // on each rebuild.
        return PendingIntent.getActivity(mContext, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    void notifyEvent() {
        if (count() > 0) {
            mNotificationManager.notify(NotificationService.MISS_CALL_ID_NOTIFICATION,
                    build());
        } else {
            mNotificationManager.cancel(NotificationService.MISS_CALL_ID_NOTIFICATION);
        }
    }

}
