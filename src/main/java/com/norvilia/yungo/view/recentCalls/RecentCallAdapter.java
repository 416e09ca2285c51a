/*
 * Shows one row per recent call and turns taps into actions. onBindViewHolder fills each row from
 * a RecentCallCard. A tap on the row starts CallActivity with a rebuilt destination number. A tap
 * on the details icon starts ContactDetailsActivity. Both click handlers call contactExists to
 * look up the number in the device contacts, and that lookup leaves its result in the shared
 * contactId field, so each handler must run the lookup or reset contactId to 0 before it reads the
 * field.
 */
package com.norvilia.yungo.view.recentCalls;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.R;
import com.norvilia.yungo.custom_classes.RefreshRegistration;
import com.norvilia.yungo.utils.sip.CallManager;
import com.norvilia.yungo.view.call.CallActivity;
import com.norvilia.yungo.view.contacts.ContactDetailsActivity;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;

public class RecentCallAdapter extends RecyclerView.Adapter<RecentCallAdapter.MyViewHolder> {

    /**
     * Held by reference, so the owning fragment can clear or append to the same list and then call
     * notifyDataSetChanged.
     */
    private List<RecentCallCard> recentCallCardList;
    private Context context;
    /**
     * Shared scratch value between contactExists and the click handlers: contactExists writes the
     * matched contact _ID here, and the handlers reset it to 0 when there is no match, then send
     * it as an extra.
     */
    private int contactId;

    public RecentCallAdapter(List<RecentCallCard> recentCallCardList, Context context) {
        this.recentCallCardList = recentCallCardList;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recent_call_recycler_item, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Captured by both click lambdas below, so each handler acts on the card that was bound at
        // this position.
        RecentCallCard recentCallCard = recentCallCardList.get(position);
        holder.callerName.setText(recentCallCard.getCallerName());
        holder.callerPhoneNumber.setText(recentCallCard.getCallerPhoneNumber());
        holder.callDate.setText(recentCallCard.getCallDate());
        holder.callDirectionIcon.setImageResource(recentCallCard.getCallDirection());

        // Only the exact string "Internal" gets the onnet label and colour; any other call type,
        // including differently cased text, falls to offnet.
        if (recentCallCard.getCallType().equals("Internal")) {
            holder.callType.setText(context.getResources().getString(R.string.onnet));
            holder.callType.setTextColor(context.getResources().getColor(R.color.onnet_color));
        } else {
            holder.callType.setText(context.getResources().getString(R.string.offnet));
            holder.callType.setTextColor(context.getResources().getColor(R.color.offnet_color));
        }


        // Rebuilds the number from the card at click time rather than storing it in the holder,
        // because recycled holders are rebound to other cards.
        holder.itemView.setOnClickListener(view -> {
            String updatedNumber = "";
            // An empty phone number means the fragment found no saved contact and put the raw
            // number into callerName instead, so that field is used as the number.
            if (!recentCallCard.getCallerPhoneNumber().equals("")) {
                // Strips spaces and the plus sign, e.g. "+12 345 678" becomes "12345678", so a
                // prefix can be added below.
                updatedNumber = recentCallCard.getCallerPhoneNumber().replace(" ", "").replace("+", "");
                // On a match, contactExists has already stored the contact's _ID in contactId;
                // without this reset, an id left over from an earlier lookup would be sent with an
                // unknown number.
                if (!contactExists(context, updatedNumber))
                    contactId = 0;
            } else {
                updatedNumber = recentCallCard.getCallerName().replace(" ", "").replace("+", "");
                contactId = 0;
            }

            Intent intent = new Intent(context, CallActivity.class);
            // Continuing the example, an Internal call dials "0012345678" and any other type dials
            // "+12345678".
            if (recentCallCard.getCallType().equals("Internal"))
                intent.putExtra("extra_destination_number", "00" + updatedNumber);
            else
                intent.putExtra("extra_destination_number", "+" + updatedNumber);
            intent.putExtra("extra_destination_id", contactId);

            // If CallManager's regist flag is false, RefreshRegistration.init is called first; the
            // activity is still started in either case.
            if(!CallManager.Instance().regist)
                new RefreshRegistration().init(context);

            context.startActivity(intent);
        });

        // The details handler normalises the number with libphonenumber before the contact lookup,
        // so its lookup key can differ from the one the row click uses.
        holder.callDetailsButton.setOnClickListener(view -> {
            try {
                String numberRaw = "";
                String updatedNumber = "";

                if (!recentCallCard.getCallerPhoneNumber().equals(""))
                    numberRaw = recentCallCard.getCallerPhoneNumber();
                else {
                    numberRaw = recentCallCard.getCallerName();
                    contactId = 0;
                }

                // The plus sign is removed before parsing, so libphonenumber treats the digits as
                // a national number of the default region "AM". Input it cannot parse throws
                // NumberParseException, and then no activity is opened.
                Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(numberRaw.replace("+", "").replace(" ", ""), "AM");
                // Joins the country code digits with the national significant number, with no
                // separator and no plus sign.
                updatedNumber = ""+number.getCountryCode()+PhoneNumberUtil.getInstance().getNationalSignificantNumber(number);

                // Updates contactId when the number belongs to a saved contact
                if (!contactExists(context, updatedNumber))
                    contactId = 0;

                Intent intent = new Intent(context, ContactDetailsActivity.class);
                // This is 0 when no saved contact matched, and the _ID of the matched contact
                // otherwise; rawNumber keeps the unnormalised text.
                intent.putExtra("contactId", contactId);
                intent.putExtra("rawNumber", numberRaw);
                context.startActivity(intent);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Queries the contacts provider's PhoneLookup filter for the number. The boolean is returned,
     * and the first match's _ID is written into contactId as a side effect.
     */
    private boolean contactExists(Context context, String number) {
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = {
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.PHOTO_URI
        };
        Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            // Only the first row is used when several contacts share the number, and an empty
            // cursor returns false without touching contactId.
            if (cur.moveToFirst()) {
                contactId = cur.getInt(cur.getColumnIndex(ContactsContract.PhoneLookup._ID));
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }


    @Override
    public int getItemCount() {
        return recentCallCardList.size();
    }

    /**
     * Caches the six child views of recent_call_recycler_item once per inflated row, so binding
     * does no findViewById lookups.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView callerName;
        public TextView callType;
        public TextView callerPhoneNumber;
        public TextView callDate;
        public ImageView callDirectionIcon;
        public ImageView callDetailsButton;

        public MyViewHolder(View view) {
            super(view);
            callerName = (TextView) view.findViewById(R.id.caller_name);
            callType = (TextView) view.findViewById(R.id.call_type);
            callerPhoneNumber = (TextView) view.findViewById(R.id.caller_phone_number);
            callDate = (TextView) view.findViewById(R.id.call_date);
            callDirectionIcon = (ImageView) view.findViewById(R.id.call_direction_icon);
            callDetailsButton = (ImageView) view.findViewById(R.id.call_details_button);
        }
    }
}
