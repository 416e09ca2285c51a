/*
 * Shows one contact's numbers, their per-minute rates and call history, and starts free or paid
 * calls. onCreate finds the contact by the "contactId" extra in a JSON list cached in the
 * "contactModel" preferences, or falls back to the "rawNumber" extra, and fills phoneNumbers.
 * onResume rebuilds contactDetailsList from phoneNumbers on every resume: one number card per
 * number, then a section item, then call-history rows appended when the server answers. Rate and
 * history requests run on the io scheduler and update cards, yungoNumber and button visibility on
 * the main thread. All of these requests are tracked in one CompositeDisposable that is cleared in
 * onDestroy.
 */
package com.norvilia.yungo.view.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.custom_classes.RefreshRegistration;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.ContactModel;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.utils.sip.CallManager;
import com.norvilia.yungo.view.call.CallActivity;
import com.norvilia.yungo.view.dialogs.DeleteContactDialog;
import com.github.ivbaranov.mli.MaterialLetterIcon;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ContactDetailsActivity extends BaseActivity {

    private String contactName;
    /**
     * Number used for calls in preference to the first phone number. It is set when a number
     * appears in the cached Yungo list or when a rate reply carries id -1.
     */
    private String yungoNumber;

    ContactDetailsAdapter mAdapter;
    /**
     * Backs the adapter directly, so items appended after setAdapter appear on
     * notifyDataSetChanged. It is replaced with a new list on every onResume.
     */
    List<ContactDetailsModel> contactDetailsList = new ArrayList<>();
    /**
     * Last formatted rate text, overwritten by each rate reply.
     */
    private String contactRate = "";

    private final CompositeDisposable disposables = new CompositeDisposable();

    private Button buttonYungoFree, buttonYungoPaid;

    /**
     * Zero means the screen was opened for a raw number rather than a stored contact.
     */
    private int contactId;

    private List<ContactModel> contactModelList = new ArrayList<>();
    /**
     * Distinct numbers of the contact, or the single raw number. After onCreate it always holds at
     * least one entry.
     */
    private ArrayList phoneNumbers = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);

        buttonYungoFree = findViewById(R.id.button_yungo_free);
        buttonYungoPaid = findViewById(R.id.button_yungo_paid);

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());

        // The contact list is cached as JSON under "contacts". With nothing cached the list stays
        // empty and no contact can match.
        SharedPreferences sp = getSharedPreferences("contactModel", MODE_PRIVATE);
        String contacts = sp.getString("contacts", null);

        if (contacts != null) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // ContactModel objects rather than maps.
            Type type = new TypeToken<List<ContactModel>>() {
            }.getType();
            contactModelList = gson.fromJson(contacts, type);
        }

        String uri = null;

        contactId = getIntent().getIntExtra("contactId", 0);
        if (contactId != 0) {

            ContactModel contactModel = new ContactModel();
            // Linear search in which the last entry with this id wins. With no match, an empty
            // ContactModel is used.
            for (int i = 0; i < contactModelList.size(); i++) {
                if (contactModelList.get(i).getId() == contactId) {

                    contactModel = contactModelList.get(i);

                }
            }

            contactName = contactModel.getName();
            try {
                // Duplicates are skipped, so a contact storing the same number twice gets one
                // card. A null number list throws here, and the catch keeps whatever numbers were
                // collected, possibly none.
                for (int i = 0; i < contactModel.getMobileNumbers().size(); i++) {

                    if (!phoneNumbers.contains(contactModel.getMobileNumbers().get(i))) {
                        phoneNumbers.add(contactModel.getMobileNumbers().get(i));
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            uri = contactModel.getUri();
        }
        if (phoneNumbers.isEmpty()) {
            // Without a saved contact, or one not in the cached phone book, the raw number is both
            // the title and the only entry.
            contactName = getIntent().getStringExtra("rawNumber");
            phoneNumbers = new ArrayList();
            phoneNumbers.add(contactName);
            // Only the free button depends on this lookup's reply. The paid button stays hidden
            // until the lookup answers and is then shown on success and on failure.
            ratesForNumber(contactName);
            buttonYungoPaid.setVisibility(View.GONE);

        }

        SimpleDraweeView contactImage = findViewById(R.id.contact_image);
        SimpleDraweeView contactImageExpanded = findViewById(R.id.contact_image_expanded);
        MaterialLetterIcon contactInitials = findViewById(R.id.contact_initials);
        ImageView contactInitialsBg = findViewById(R.id.contact_initials_bg);
        TextView contactNickname = findViewById(R.id.contact_nickname);

        toolbar.setTitle(contactName);
        contactNickname.setText("");

        // A photo URI shows the picture in both image views. Otherwise the initials icon takes the
        // name's letter on a transparent shape over its background.
        if (uri != null) {
            contactImage.setImageURI(Uri.parse(uri));
            contactImageExpanded.setImageURI(Uri.parse(uri));
        } else {
            contactInitials.setVisibility(View.VISIBLE);
            contactInitialsBg.setVisibility(View.VISIBLE);
            contactInitials.setLetter(contactName);
            contactInitials.setShapeColor(Color.TRANSPARENT);
        }

        buttonYungoPaid.setOnClickListener(view -> { //start call activity

            paidCall();
        });
        buttonYungoFree.setOnClickListener(v -> { //start call activity

            freeCall();

        });
    }

    /**
     * Prefers yungoNumber over the first listed number and sends the number unchanged. With
     * neither available, nothing is launched.
     */
    private void paidCall() {

        Intent i = new Intent(ContactDetailsActivity.this, CallActivity.class);
        i.putExtra("extra_destination_id", contactId);

        // When the call manager singleton reports no registration, a registration refresh is
        // started before the call screen opens.
        if (!CallManager.Instance().regist) {
            RefreshRegistration refreshRegistration = new RefreshRegistration();
            refreshRegistration.init(this);
        }
        if (yungoNumber != null) {

            i.putExtra("extra_destination_number", yungoNumber);
            startActivity(i);
        } else if (phoneNumbers.size() > 0) {

            i.putExtra("extra_destination_number", "" + phoneNumbers.get(0));
            startActivity(i);
        }
    }

    /**
     * Unlike paidCall, this method rewrites the number with a 00 prefix, e.g. +1234 becomes
     * 001234, and always starts the call screen. phoneNumbers is non-empty after onCreate, so
     * get(0) has an element.
     */
    private void freeCall() {

        Intent i = new Intent(ContactDetailsActivity.this, CallActivity.class);

        if (yungoNumber != null) {
            i.putExtra("extra_destination_number", yungoNumber.replace("+", "00"));
        } else {
            i.putExtra("extra_destination_number", phoneNumbers.get(0).toString().replace("+", "00"));
        }
        i.putExtra("extra_destination_id", contactId);

        if (!CallManager.Instance().regist) {
            RefreshRegistration refreshRegistration = new RefreshRegistration();
            refreshRegistration.init(this);
        }

        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt from scratch on each resume so that returning to the screen does not duplicate
        // cards or history rows.
        contactDetailsList = new ArrayList<>();

        // Region used to parse numbers without a leading +, defaulting to US.
        String countryPrefCode = getSharedPreferences("country_code", Context.MODE_PRIVATE)
                .getString("code", "US").toUpperCase();

        SharedPreferences sp = getSharedPreferences("contactModel", MODE_PRIVATE);
        // The cached Yungo numbers are stored as a bracketed, comma-separated list. Stripping
        // brackets and spaces and then splitting turns "[a, b]" into {"a", "b"}.
        String yungoNumbers = sp.getString("numbers-yungo", "").replaceAll("\\[| |\\]", "");
        String[] yungoSplit = yungoNumbers.split(",");

        if (phoneNumbers != null) {
            for (int i = 0; i < phoneNumbers.size(); i++) {

                boolean isYungo = false;
                // An exact string match marks the number as Yungo, records it as yungoNumber and
                // reveals the free-call button. Later matches overwrite earlier ones.
                for (int j = 0; j < yungoSplit.length; j++) {
                    if (phoneNumbers.get(i).equals(yungoSplit[j])) {
                        yungoNumber = yungoSplit[j];
                        isYungo = true;

                        buttonYungoFree.setVisibility(View.VISIBLE);
                    }
                }

                // These defaults remain when parsing fails.
                String contactNumber, contactType = "mobile", contactCountry = "USA";

                //make phone number readable
                try {
                    // The preferred region is used only when the number lacks a + prefix; e.g.
                    // "5551234" with US gives country code 1 and is shown as "+1 5551234". The
                    // type enum becomes lower-case words, so FIXED_LINE_OR_MOBILE reads "fixed
                    // line or mobile", and the country name is given in the device locale.
                    Phonenumber.PhoneNumber mobilePhoneNumber = PhoneNumberUtil.getInstance().parse(phoneNumbers.get(i).toString(), countryPrefCode);
                    contactNumber = "+" + mobilePhoneNumber.getCountryCode() + " " + PhoneNumberUtil.getInstance().getNationalSignificantNumber(mobilePhoneNumber);
                    contactType = PhoneNumberUtil.getInstance().getNumberType(mobilePhoneNumber).toString().toLowerCase().replace("_", " ");

                    String isoCountryCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(mobilePhoneNumber.getCountryCode());
                    contactCountry = new Locale("", isoCountryCode).getDisplayCountry();
                } catch (NumberParseException e) {
                    e.printStackTrace();

                    // Unparseable numbers are shown unchanged, with the default type and country.
                    contactNumber = phoneNumbers.get(i).toString();
                }

                ContactDetailsCard availableNumber = new ContactDetailsCard();
                availableNumber.setCallPrice(getResources().getString(R.string.loading));
                availableNumber.setContactNumber(contactNumber);
                availableNumber.setContactType(contactType);
                availableNumber.setContactCountry(contactCountry);
                availableNumber.setContactId(contactId);
                availableNumber.setContactName(contactName);
                // Digits only, e.g. "+1 5551234" becomes "15551234", for the call dialog.
                availableNumber.setDestinationNumber(contactNumber.replaceAll("\\+| ", ""));
                availableNumber.setYungoNumber(isYungo);

                // Type 1 is rendered as a number card by ContactDetailsAdapter.
                contactDetailsList.add(new ContactDetailsModel(1, availableNumber));

                //RATES FOR - NUMBERS LIST
                ratesFor(contactNumber.replace(" ", ""), availableNumber);

            }
            RecyclerView mRecyclerView = findViewById(R.id.contact_details_recycler_view);
            mRecyclerView.setHasFixedSize(true);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mLayoutManager);

            // The section item follows all number cards, so history rows appended later appear
            // below it.
            contactDetailsList.add(new ContactDetailsModel(2, new ContactDetailsCard())); //section item

            mAdapter = new ContactDetailsAdapter(contactDetailsList, this);
            mRecyclerView.setAdapter(mAdapter);

        } else {
            new DeleteContactDialog().showDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.contact_deleted));
        }
        // History is requested for all numbers in one call, and its rows are appended
        // asynchronously.
        customerCallHistory(phoneNumbers);
    }


    /**
     * Fetches the rate for one number and writes it into the card, which starts with the loading
     * text.
     */
    private void ratesFor(String number, ContactDetailsCard numberCard) {
        disposables.add(YungoApi.Provider.getApi()
                .getRatesFor(

                        EAuth.AUTHORIZE.get(),
                        number

                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        callPrice -> {

                            // Three decimals in the device locale, so 0.05 becomes "0.050", or
                            // "0,050" where a comma is the decimal separator.
                            String callPriceFormatted = String.format(Locale.getDefault(),
                                    "%.3f", callPrice.getPrice());

                            contactRate = getResources().getString(R.string.dollar) + callPriceFormatted + getResources().getString(R.string.per_minute);
                            numberCard.setCallPrice(contactRate);

                            // An id of -1 marks a Yungo number: the card is flagged and the number
                            // becomes the call target. When several numbers reply, the last reply
                            // wins.
                            if (callPrice.getId() == -1) {

                                numberCard.setYungoNumber(true);

                                yungoNumber = number;

                                buttonYungoFree.setVisibility(View.VISIBLE);
                                buttonYungoPaid.setVisibility(View.VISIBLE);
                            } else {

                                buttonYungoPaid.setVisibility(View.VISIBLE);
                            }
                            // The card object is already in contactDetailsList, so refreshing the
                            // adapter is enough to show the new price.
                            mAdapter.notifyDataSetChanged();
                        },
                        t -> {
                            t.printStackTrace();
                            // On failure the card shows the error text in place of the loading
                            // text.
                            numberCard.setCallPrice(getResources().getString(R.string.error));
                            mAdapter.notifyDataSetChanged();
                        }
                ));
    }


    /**
     * Requests the call history for the given numbers and appends one type 0 row per returned
     * record.
     */
    private void customerCallHistory(List<String> numbers) {
        disposables.add(YungoApi.Provider.getApi()
                .getCustomerCallHistory(

                        EAuth.AUTHORIZE.get(),
                        numbers,
                        false,
                        100,
                        0

                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        callsResponse -> {

                            for (int i = 0; i < callsResponse.getRecords().size(); i++) {

                                //CUSTOMER CALL HISTORY - CALLS LIST
                                ContactDetailsCard customerCallHistory = new ContactDetailsCard();

                                String callDate = callsResponse.getRecords().get(i).getCallDate();
                                // Call dates arrive in this pattern in UTC and are re-rendered in
                                // the device's zone and locale as day, short month, year and
                                // 12-hour time. If parsing fails, the row has no call time.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                                sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

                                try {
                                    SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy, h:mm aa", Locale.getDefault());
                                    callDate = sdf2.format(sdf.parse(callDate));
                                    customerCallHistory.setCallTime(callDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                int duration = callsResponse.getRecords().get(i).getDuration();
                                // The duration is split into a quotient and remainder of 60: 135
                                // gives "2 hr 15 min", 45 gives "45 min" and 0 gives "0 min".
                                int hours = duration / 60;
                                int minutes = duration % 60;

                                if (minutes == 0 && hours == 0) {
                                    customerCallHistory.setCallDuration("0 " + getResources().getString(R.string.min));
                                } else if (hours == 0) {
                                    customerCallHistory.setCallDuration("" + minutes + " " + getResources().getString(R.string.min));
                                } else {
                                    customerCallHistory.setCallDuration("" + hours + " " + getResources().getString(R.string.hr) + " " + minutes + " " + getResources().getString(R.string.min));
                                }

                                contactDetailsList.add(new ContactDetailsModel(0, customerCallHistory));
                            }

                            mAdapter.notifyDataSetChanged();
                        },

                        t -> t.printStackTrace()
                ));
    }

    /**
     * Used only for a raw number. It converts the number to 00 form, e.g. both +1234 and 1234
     * become 001234, and uses the reply only to choose which call buttons to show.
     */
    private void ratesForNumber(String number) {

        //make number readable for api
        String convertedNumber = "00" + number.replace("+", "");

        disposables.add(YungoApi.Provider.getApi()
                .getRatesFor(

                        EAuth.AUTHORIZE.get(),
                        convertedNumber

                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        callPrice -> {

                            if (callPrice.getId() == -1) {

                                buttonYungoFree.setVisibility(View.VISIBLE);
                                buttonYungoPaid.setVisibility(View.VISIBLE);
                            } else {
                                buttonYungoFree.setVisibility(View.GONE);
                                buttonYungoPaid.setVisibility(View.VISIBLE);
                            }
                        },
                        t -> {
                            // On failure only the paid-call button is shown.
                            buttonYungoPaid.setVisibility(View.VISIBLE);
                            t.printStackTrace();
                        }
                ));


    }

    @Override
    protected void onDestroy() {
        // Disposing pending requests stops their callbacks from touching views and the adapter
        // after the activity is gone.
        disposables.clear();
        super.onDestroy();
    }

}
