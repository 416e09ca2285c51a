/*
 * Shows the missed-call list, with the same flow as the all-calls tab but requesting history with
 * the "missed" flag set to true. Each resume rebuilds the list and loads from offset 0, and
 * scrolling appends further pages of 20 records. Each record is rewritten to a "+" number, matched
 * against device contacts, labelled with a relative date and a direction icon, and added to the
 * list shared with RecentCallAdapter.
 */
package com.norvilia.yungo.view.recentCalls;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.R;
import com.norvilia.yungo.custom_classes.CustomScrollListener;
import com.norvilia.yungo.data.Permissions;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.utils.EAuth;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RecentCallMissedFragment extends Fragment {

    /**
     * Shared with the adapter by reference, so it is cleared and refilled in place.
     */
    private List<RecentCallCard> recentCallList;
    private RecentCallAdapter mRecentCallAdapter;
    /**
     * Collects history requests so onPause can dispose of them together.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * Set by contactExists on a match and read straight after it; it always reflects the last
     * number looked up.
     */
    private String mContactName;

    public RecentCallMissedFragment() {
        recentCallList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent_call_missed, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume and reloading offset 0 means the list is refreshed whenever
        // the tab comes back into view.
        initRecyclerView();
        customerCallHistory(0);
    }

    @Override
    public void onPause() {
        // Stops pending responses from touching the list after the fragment leaves the foreground.
        mDisposables.clear();
        super.onPause();
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = getView().findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);

        CustomScrollListener customScrollListener = new CustomScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount, RecyclerView view) {
                // The count of loaded items serves as the offset, e.g. one page of 20 loaded means
                // the next call skips 20.
                customerCallHistory(totalItemsCount);
            }
        };

        recyclerView.setLayoutManager(linearLayoutManager);
        // Drops the listener from an earlier resume, so only one load-more listener is ever
        // attached.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(customScrollListener);

        // The activity is passed as the context here, where the all-calls tab passes getContext().
        mRecentCallAdapter = new RecentCallAdapter(recentCallList, getActivity());

        recyclerView.setAdapter(mRecentCallAdapter);
    }

    private void customerCallHistory(int skip) {
        // Fetches up to 20 records from skip with the flag true, which sets this tab apart from
        // the all-calls tab.
        mDisposables.add(YungoApi.Provider.getApi().getCustomerCallHistory(EAuth.AUTHORIZE.get(),
                new ArrayList<>(), true, 20, skip)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(customerCallHistoryResponse -> {

                    // Offset 0 replaces existing rows, and any other offset appends to them.
                    if (skip == 0)
                        recentCallList.clear();

                    for (int pos = 0; pos < customerCallHistoryResponse.getRecords().size(); ++pos) {
                        RecentCallCard recentCallCard = new RecentCallCard();

                        String outNumber = customerCallHistoryResponse.getRecords().get(pos).getPhoneNumber();
                        // Rewrites "00" at the start as "+", e.g. "0098765" becomes "+98765";
                        // strings of two characters or fewer are left as they are.
                        if (outNumber.length() > 2 && outNumber.substring(0, 2).equals("00"))
                            outNumber = "+" + outNumber.substring(2);

                        // contactExists is reached only when permission is granted, and it fills
                        // mContactName before that field is read on the next line.
                        if (Permissions.getContactPermission(getContext())
                                && contactExists(getContext(), outNumber)) {
                            recentCallCard.setCallerName(mContactName);
                            recentCallCard.setCallerPhoneNumber(outNumber);
                        } else {
                            // An unmatched number is shown as the name, with an empty phone field,
                            // which the adapter treats as "no saved contact".
                            recentCallCard.setCallerName(outNumber);
                            recentCallCard.setCallerPhoneNumber("");
                        }

                        String dateStr = customerCallHistoryResponse.getRecords().get(pos).getCallDate();
                        // Parses the server timestamp as UTC; on a parse failure the current time
                        // remains, so the row is labelled with today's time.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                        Date callDate = new Date();
                        try {
                            callDate = dateFormat.parse(dateStr);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Same-day calls show a time, a difference of exactly 1 shows the
                        // yesterday string, and larger differences show a short date.
                        int diffDays = daysBetween(callDate, Calendar.getInstance().getTime());
                        switch (diffDays) {
                            case 0:
                                dateFormat = new SimpleDateFormat("h:mm aa", Locale.getDefault());
                                recentCallCard.setCallDate(dateFormat.format(callDate));
                                break;
                            case 1:
                                recentCallCard.setCallDate(getResources().getString(R.string.yesterday));
                                break;
                            default:
                                dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
                                recentCallCard.setCallDate(dateFormat.format(callDate));
                                break;
                        }

                        String callDirection = customerCallHistoryResponse.getRecords().get(pos).getDirection();
                        String callResult = customerCallHistoryResponse.getRecords().get(pos).getResult();

                        // The missed result is checked first, so it wins over direction. Only
                        // inbound completed calls show as incoming, and the rest show as outgoing.
                        if (callResult.equals("Missed"))
                            recentCallCard.setCallDirection(R.drawable.call_missed_outline);
                        else if (callDirection.equals("Inbound") && callResult.equals("Completed"))
                            recentCallCard.setCallDirection(R.drawable.call_incoming_outline);
                        else
                            recentCallCard.setCallDirection(R.drawable.call_outgoing_outline);

                        recentCallCard.setCallType(customerCallHistoryResponse.getRecords().get(pos).getType());

                        if (Permissions.getContactPermission(getContext())) {
                            SharedPreferences sharedPreferences = getActivity()
                                    .getSharedPreferences("contactModel", Context.MODE_PRIVATE);
                            String yungoContactsString = sharedPreferences.getString("numbers-yungo", "");

                            // Removes brackets and spaces from a list-style string such as "[111,
                            // 222]" before splitting it on commas.
                            yungoContactsString = yungoContactsString.replaceAll("\\[| |\\]", "");
                            String[] yungoContactsArray = yungoContactsString.split(",");

                            boolean isYungoContact = false;

                            // The loop keeps scanning after a match; the flag only ever goes from
                            // false to true.
                            for (int pos1 = 0; pos1 < yungoContactsArray.length; pos1++)
                                if (outNumber.replaceAll(" ", "").equals(yungoContactsArray[pos1]))
                                    isYungoContact = true;

                            recentCallCard.setYungoContact(isYungoContact);
                        }

                        recentCallList.add(recentCallCard);
                    }

                    // The list is repainted after the whole page has been processed.
                    mRecentCallAdapter.notifyDataSetChanged();

                }, e -> e.printStackTrace()));
    }

    /**
     * Resets the time fields to zero in the default time zone, leaving only the calendar day.
     */
    private static Calendar getDatePart(Date date) {
        Calendar cal = Calendar.getInstance();      // get calendar instance
        cal.setTime(date);                          // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);           // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                // set minute in hour
        cal.set(Calendar.SECOND, 0);                // set second in minute
        cal.set(Calendar.MILLISECOND, 0);           // set millisecond in second
        return cal;
    }

    /**
     * Steps forward one day from d1's midnight until it reaches d2's midnight. A call from two
     * days back counts 2, and a call dated after d2 counts 0.
     */
    private static int daysBetween(Date d1, Date d2) {
        Calendar date1 = getDatePart(d1);
        Calendar date2 = getDatePart(d2);
        int daysBetween = 0;
        while (date1.before(date2)) {
            date1.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    /**
     * Returns whether PhoneLookup finds the number, and keeps the first matching contact's display
     * name in mContactName.
     */
    private boolean contactExists(Context context, String number) {
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = {
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME
        };
        Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {
                mContactName = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }
}
