/*
 * Shows a voicemail as a call-log row and dials the mailbox when tapped. newView inflates the
 * wrapped call-log layout, fills name, date and description into the holder, and hides the details
 * button. bindView lets the base class bind the common fields, then writes the voicemail title
 * followed by the duration as hours, minutes and seconds. On click, a SIP URI is built from a
 * fixed prefix plus the voicemail id and an outgoing call is started with it.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;

import java.text.SimpleDateFormat;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.events.data.VoicemailEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;

public class VoicemailEventEntry extends EventEntry
{
    public static class ViewHolder extends EventEntry.ViewHolder
    {
        private TextView description;

        public ViewHolder(IEntryCache adapterScopeCache)
        {
            super(adapterScopeCache);
        }
    }

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache)
    {
        return new ViewHolder(adapterScopeCache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache adapterScopeCache)
    {
        View view = inflateWrappedView(inflater, parent, cursor, R.layout.callslog_list_row, viewMode, adapterScopeCache);
        VoicemailEventEntry.ViewHolder holder = (ViewHolder) view.getTag();

        holder.name = (TextView) view.findViewById(R.id.name);
        holder.date = (TextView) view.findViewById(R.id.date);
        holder.description = (TextView) view.findViewById(R.id.calllog_row_status);

        View details = view.findViewById(R.id.callslog_list_button_details);
        // INVISIBLE keeps the button's space in the layout, unlike GONE, so the row keeps the same
        // shape as other call-log rows.
        details.setVisibility(View.INVISIBLE);

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache entryScopeCache)
    {
        super.bindView(view, context, cursor, searchQuery, entryScopeCache);

        VoicemailEventEntry.ViewHolder holder = (ViewHolder) view.getTag();
        setDescription(holder, context);
    }

    @Override
    protected SimpleDateFormat getDateFormatter()
    {
        // A new formatter is created on each call: two-digit day and month, four-digit year,
        // separated by dots.
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    private void setDescription(ViewHolder holder, Context context)
    {
        VoicemailEventData voicemailEventData = (VoicemailEventData) holder.data;
        int callTotalSeconds = voicemailEventData.getCallDuration();

        // Worked example: 3725 s gives hours 1, minutes 125 / 60 = 2 and seconds 5, shown as
        // "(01:02:05)". Each part is padded to two digits only when it is below 10, so 100 hours
        // prints as 100.
        int hours = callTotalSeconds / 3600;
        int minutes = (callTotalSeconds % 3600) / 60;
        int seconds = callTotalSeconds % 60;

        String hourString = (hours < 10 ? "0" : "") + hours;
        String minString = (minutes < 10 ? "0" : "") + minutes;
        String secString = (seconds < 10 ? "0" : "") + seconds;

        holder.description.setText(context.getString(R.string.voicemail_notification_title) + String.format(" (%s:%s:%s)", hourString, minString, secString));
    }

    @Override
    public void onItemClick(View view, Activity activity, Object cache)
    {
        VoicemailEventEntry.ViewHolder holder = (VoicemailEventEntry.ViewHolder) view.getTag();
        VoicemailEventData data = (VoicemailEventData) holder.data;

        // The user part is the literal prefix joined with the voicemail id. The display name comes
        // from a string resource, and the resulting URI is dialled together with the row's
        // contact.
        SipUri suri = new SipUri("950msg" + data.getVoiceMailId(), activity.getString(R.string.call_voicemail_displayname));
        CallActivity.makeOutgoingCall(activity, suri.buildFormattedUri(), holder.contact, false);
    }
}
