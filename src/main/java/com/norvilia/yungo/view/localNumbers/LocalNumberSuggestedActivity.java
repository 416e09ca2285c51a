/*
 * Lets the user pick and rent one available local number for a country, optionally narrowed by
 * region and city. The country name, code and id come from the launching intent. onResume rebuilds
 * the labels and click handlers, fetches the list of numbers, checks whether region and city
 * filters exist, hides any open payment dialog and reloads the balance. Picker results arrive in
 * onActivityResult, which updates the location fields and clears the lower levels, so the next
 * onResume queries with the new filters. A rent button either reserves the shown number and opens
 * RentPaymentDialog, or starts the Stripe payment-method picker; results that are not from a
 * location pick go to SharedPreferencesHelper.updateStripeData.
 */
package com.norvilia.yungo.view.localNumbers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.norvilia.yungo.data.remote.RetrofitClient;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_requests.DidReserveRequest;
import com.norvilia.yungo.model.remote_responses.AvailableDidsItem;
import com.norvilia.yungo.model.remote_responses.PricesItem;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.view.dialogs.RentPaymentDialog;
import com.norvilia.yungo.view.shoppingCart.ShoppingItemCard;
import com.norvilia.yungo.view.webView.WebViewActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.stripe.android.view.PaymentMethodsActivityStarter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class LocalNumberSuggestedActivity extends AppCompatActivity {

    /**
     * initRefreshNumber sets rentId to the id of the number on screen, and every rent button
     * reserves that id.
     */
    private String countryName, countryCode, rentId, countryId;
    private Button rent1month, rent3month, rent6month;
    /**
     * An empty string means no filter here. It is sent as-is to the server, and onResume shows the
     * placeholder label when the string is empty.
     */
    private String regionName = "";
    private String regionId = "";
    private String cityName = "";
    private String cityId = "";
    private ProgressBar progressBar;
    /**
     * Rebuilt for every number shown.
     */
    private ShoppingItemCard shoppingItemCard;
    private ConstraintLayout regionSearch, citySearch;

    /**
     * Stays 0 until getCustomerBalance replies, so a rent tap before that compares the price
     * against 0.
     */
    private double customerBalance;

    /**
     * The country, region and city pickers all share this request code; the "type" extra in the
     * result tells them apart.
     */
    private int COUNTRY_SEARCH = 100;
    private int REQUEST_CODE_SELECT_SOURCE = 0;
    /**
     * A single dialog instance is reused across reservations and is hidden on every resume.
     */
    private RentPaymentDialog rentPaymentDialog = new RentPaymentDialog();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_number_suggested);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());


        TextView fairUsage = findViewById(R.id.fair_usage);
        SpannableStringBuilder fullText = new SpannableStringBuilder();
        // Joins the plain fair-usage text with the terms text, and only the terms part is styled.
        fullText.append(new SpannableString(getResources().getString(R.string.fair_usage)));
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.usage_terms));
        // Applied only to the appended terms text.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, spannableString.length(), 0);
        fullText.append(spannableString);
        fairUsage.setText(fullText, TextView.BufferType.SPANNABLE);
        // A tap anywhere on the text opens the usage terms in WebViewActivity.
        fairUsage.setOnClickListener(v -> {
            Intent intent1 = new Intent(this, WebViewActivity.class);
            intent1.putExtra("title", getResources().getString(R.string.usage_terms));
            intent1.putExtra("url", getResources().getString(R.string.usage_terms_url));
            startActivity(intent1);
        });

        progressBar = findViewById(R.id.progress_bar);

        // These extras are the starting location; onActivityResult may later replace all three.
        countryName = getIntent().getStringExtra("countryName");
        countryCode = getIntent().getStringExtra("countryCode");
        countryId = getIntent().getStringExtra("countryId");

        rent6month = findViewById(R.id.rent_6_months);
        rent3month = findViewById(R.id.rent_3_months);
        rent1month = findViewById(R.id.rent_1_month);

        TextView learnMore = findViewById(R.id.learn_more);
        learnMore.setOnClickListener(v -> {
            Intent intent1 = new Intent(this, WebViewActivity.class);
            intent1.putExtra("title", getResources().getString(R.string.local_number));
            intent1.putExtra("url", getResources().getString(R.string.local_number_url));
            startActivity(intent1);
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Labels and listeners are set here and not in onCreate because onActivityResult runs
        // before onResume, so values returned by a picker show up in the labels.
        ConstraintLayout countrySearch = findViewById(R.id.country_search);
        countrySearch.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), LocationSearchActivity.class);
            intent.putExtra("type", LocationSearchActivity.LOCATION_COUNTRY);
            startActivityForResult(intent, COUNTRY_SEARCH);
        });
        TextView countryLabel = countrySearch.findViewById(R.id.search_label);
        countryLabel.setText(countryName);

        regionSearch = findViewById(R.id.region_search);
        regionSearch.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), LocationSearchActivity.class);
            intent.putExtra("type", LocationSearchActivity.LOCATION_REGION);
            // Region and city pickers receive the current ids so their lists can be scoped to the
            // chosen location.
            intent.putExtra("countryId", countryId);
            startActivityForResult(intent, COUNTRY_SEARCH);
        });
        TextView regionLabel = regionSearch.findViewById(R.id.search_label);
        // An empty regionName means no region is chosen, so the "filter by region" hint is shown.
        if (regionName.equals("")) {
            regionLabel.setText(getResources().getString(R.string.filter_by_region));
        } else {
            regionLabel.setText(regionName);
        }

        citySearch = findViewById(R.id.city_search);
        citySearch.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), LocationSearchActivity.class);
            intent.putExtra("type", LocationSearchActivity.LOCATION_CITY);
            intent.putExtra("countryId", countryId);
            intent.putExtra("regionId", regionId);
            startActivityForResult(intent, COUNTRY_SEARCH);
        });
        TextView cityLabel = citySearch.findViewById(R.id.search_label);
        if (cityName.equals("")) {
            cityLabel.setText(getResources().getString(R.string.filter_by_city));
        } else {
            cityLabel.setText(cityName);
        }

        TextView countryTitle = findViewById(R.id.country_label);
        countryTitle.setText(countryName + " " + getResources().getString(R.string.local_number));

        // Every resume refetches numbers with the current filters, including a return from the web
        // view or the payment picker.
        getDidList();
        // These calls can only make the region and city rows visible. onActivityResult hides them
        // when a higher level changes, and they come back only if the new location has regions or
        // cities.
        regionSearch(countryId);
        citySearch(countryId, regionId);

        // Closes any payment dialog left open from an earlier reservation.
        hideDialog();

        customerBalance();
    }

    private void getDidList() {
        YungoApi.Provider.getApi().getDidList(EAuth.AUTHORIZE.get(), countryId, regionId, cityId, "", "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(didListResponse -> {
                    ConstraintLayout noNumberLayout = findViewById(R.id.no_local_numbers);
                    ConstraintLayout localNumberLayout = findViewById(R.id.local_number_refresh);
                    if (didListResponse.getAvailableDids().size() != 0) {
                        ImageView refreshNumberButton = findViewById(R.id.refresh_number_button);
                        List<AvailableDidsItem> availableDidsList = didListResponse.getAvailableDids();
                        // A one-element array lets the click lambda change the position, because
                        // captured locals must be effectively final.
                        final int[] index = {0};
                        refreshNumberButton.setOnClickListener(v -> {
                            try {
                                // Steps to the next number and stays on the last one. With 3
                                // numbers, taps show items 1 and 2, and every further tap shows
                                // item 2 again.
                                if (index[0] + 1 < availableDidsList.size()) {
                                    initRefreshNumber(availableDidsList.get(index[0] + 1));
                                    index[0]++;
                                } else {
                                    initRefreshNumber(availableDidsList.get(index[0]));
                                }
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        });
                        initRefreshNumber(availableDidsList.get(0));
                        localNumberLayout.setVisibility(View.VISIBLE);
                        noNumberLayout.setVisibility(View.GONE);
                    } else {
                        // An empty list hides the number panel and all three rent buttons, and
                        // shows the no-numbers layout.
                        localNumberLayout.setVisibility(View.GONE);
                        rent1month.setVisibility(View.GONE);
                        rent3month.setVisibility(View.GONE);
                        rent6month.setVisibility(View.GONE);
                        noNumberLayout.setVisibility(View.VISIBLE);
                    }
                }, Throwable::printStackTrace);
    }

    private void initRefreshNumber(AvailableDidsItem availableDidsItem) {

        TextView refreshNumberDigits = findViewById(R.id.refresh_number_digits);
        TextView refreshNumberSetup = findViewById(R.id.number_setup);
        TextView refreshNumberMonthly = findViewById(R.id.number_monthly);
        SimpleDraweeView flag = findViewById(R.id.number_country);

        // rentId is taken before parsing, so the rent buttons reserve this number even when
        // formatting fails.
        rentId = availableDidsItem.getId();

        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            // countryCode is the default region, so numbers without a leading "+" still parse; a
            // failure leaves phoneNumber null.
            phoneNumber = PhoneNumberUtil.getInstance().parse(availableDidsItem.getDidNumber(), countryCode);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        // Shows "+" and the country calling code, then a space and the national significant
        // number; for example, 44 and 2071234567 give "+44 2071234567". If parsing failed, the raw
        // string is shown.
        String did = phoneNumber != null
                ? "+" + phoneNumber.getCountryCode() + " " + PhoneNumberUtil.getInstance().getNationalSignificantNumber(phoneNumber)
                : availableDidsItem.getDidNumber();
        refreshNumberDigits.setText(did);
        // The setup fee and monthly text come from the first price tier, so the prices list must
        // not be empty here.
        double setupFee = availableDidsItem.getPrices().get(0).getSetupFee();
        refreshNumberSetup.setText(getResources().getString(R.string.setup) + setupFee);
        // A setup fee of exactly zero hides the setup line.
        if (setupFee == 0.0) {
            refreshNumberSetup.setVisibility(View.GONE);
        } else
            refreshNumberSetup.setVisibility(View.VISIBLE);
        refreshNumberMonthly.setText(getResources().getString(R.string.monthly) + availableDidsItem.getPrices().get(0).getPrice());
        // The monthly text is filled in but always hidden.
        refreshNumberMonthly.setVisibility(View.GONE);
        // The flag URL is the client base URL plus "api/country/image/" plus the country code plus
        // ".png".
        flag.setImageURI(Uri.parse(RetrofitClient.getClient().baseUrl() + "api/country/image/" + countryCode + ".png"));

        PricesItem prices1month = null;
        PricesItem prices3month = null;
        PricesItem prices6month = null;

        // Tiers are matched only by billing periods of 1, 3 and 6; other periods are ignored, and
        // if two tiers share a period the later one wins.
        for (int i = 0; i < availableDidsItem.getPrices().size(); i++) {
            if (availableDidsItem.getPrices().get(i).getBillingPeriod() == 1) {
                prices1month = availableDidsItem.getPrices().get(i);
            } else if (availableDidsItem.getPrices().get(i).getBillingPeriod() == 3) {
                prices3month = availableDidsItem.getPrices().get(i);
            } else if (availableDidsItem.getPrices().get(i).getBillingPeriod() == 6) {
                prices6month = availableDidsItem.getPrices().get(i);
            }
        }
        // A null price hides that button, so nothing set for an earlier number stays visible.
        initRentButton(prices1month, rent1month, R.string.for_1_month);
        initRentButton(prices3month, rent3month, R.string.for_3_month);
        initRentButton(prices6month, rent6month, R.string.for_6_month);

        shoppingItemCard = new ShoppingItemCard();
        shoppingItemCard.setShoppingCardRentId(availableDidsItem.getId());
        shoppingItemCard.setShoppingCardRentCountry(countryCode);
        shoppingItemCard.setShoppingCardRentTitle(countryName);
        shoppingItemCard.setShoppingCardRentNumber(did);
        // The progress bar is hidden once a number is displayed.
        progressBar.setVisibility(View.GONE);
    }

    private void initRentButton(PricesItem pricesItem, Button rentButton, int resId) {
        if (pricesItem != null) {
            rentButton.setVisibility(View.VISIBLE);
            // The label joins the "rent at" text, the price and the period string, such as the
            // 1-month text.
            rentButton.setText(getResources().getString(R.string.rent_at) + pricesItem.getPrice() + getResources().getString(resId));
            rentButton.setOnClickListener(v -> {

                // The reservation goes ahead if the balance covers the price or a Stripe source is
                // stored. Otherwise the payment-method picker opens, and its result reaches the
                // else branch of onActivityResult.
                if ((customerBalance >= pricesItem.getPrice()) || SharedPreferencesHelper.getStripeSource() != null) {
                    didReserve(rentId, pricesItem);
                    // didReserve hides this progress bar again on success and on failure.
                    progressBar.setVisibility(View.VISIBLE);
                } else
                    new PaymentMethodsActivityStarter(this).startForResult(new PaymentMethodsActivityStarter.Args.Builder().build());


                // firebase analytics
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // The stored name must contain '$' with an integer before it, such as "1234$x",
                // which gives 1234; otherwise substring or parseInt throws.
                String userName = preferences.getString("user name", "");
                int index = userName.indexOf('$');
                int yungoId = Integer.parseInt(userName.substring(0, index));

                Bundle bundle = new Bundle();
                bundle.putString(getResources().getString(R.string.param_country), countryName);
                bundle.putInt(getResources().getString(R.string.param_user_id), yungoId);
                // The rent-intention event is logged whichever branch ran above.
                FirebaseAnalytics.getInstance(this).logEvent(getResources().getString(R.string.did_rent_intention), bundle);

            });
        } else {
            rentButton.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a location pick with RESULT_OK changes the filters. Every other result, including a
        // cancelled pick, goes to the Stripe helper.
        if (requestCode == COUNTRY_SEARCH && resultCode == RESULT_OK) {
            // If the "type" extra is missing it reads as 0, which is treated as a city pick unless
            // it matches a constant.
            int type = data.getIntExtra("type", 0);
            if (type == LocationSearchActivity.LOCATION_COUNTRY) {
                countryName = data.getStringExtra("locationName");
                countryCode = data.getStringExtra("countryCode");
                countryId = data.getStringExtra("locationId");
                // A new country clears region and city, so stale ids are not sent with it, and
                // both rows stay hidden until the searches in onResume find entries.
                regionName = "";
                regionId = "";
                cityName = "";
                cityId = "";
                regionSearch.setVisibility(View.GONE);
                citySearch.setVisibility(View.GONE);
            } else if (type == LocationSearchActivity.LOCATION_REGION) {
                regionName = data.getStringExtra("locationName");
                regionId = data.getStringExtra("locationId");
                // A new region clears only the city.
                cityName = "";
                cityId = "";
                citySearch.setVisibility(View.GONE);
            } else {
                cityName = data.getStringExtra("locationName");
                cityId = data.getStringExtra("locationId");
            }
        } else {
            SharedPreferencesHelper.updateStripeData(requestCode, resultCode, data);
        }
    }

    /**
     * The empty last argument asks for all regions of the country, and the row is shown only when
     * at least one exists.
     */
    private void regionSearch(String countryId) {
        YungoApi.Provider.getApi().getDidRegions(EAuth.AUTHORIZE.get(), countryId, "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(didRegionsResponse -> {
                    if (didRegionsResponse.getDidRegions().size() != 0)
                        regionSearch.setVisibility(View.VISIBLE);
                }, Throwable::printStackTrace);
    }

    /**
     * Passing the current regionId ties the visibility of the city row to the chosen region.
     */
    private void citySearch(String countryId, String regionId) {
        YungoApi.Provider.getApi().getDidCities(EAuth.AUTHORIZE.get(), countryId, regionId, "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(didCitiesResponse -> {
                    if (didCitiesResponse.getCities().size() != 0)
                        citySearch.setVisibility(View.VISIBLE);
                }, Throwable::printStackTrace);
    }

    /**
     * Reserves the number at the chosen price tier, then opens the payment dialog with the
     * returned reservation id. The progress bar is hidden when the request finishes.
     */
    private void didReserve(String availableDidId, PricesItem pricesItem) {
        DidReserveRequest didReserveRequest = new DidReserveRequest();
        didReserveRequest.setAvailableDidId(availableDidId);
        // The price tier id tells the server which billing period was chosen.
        didReserveRequest.setPriceTierId(pricesItem.getPriceTierId());

        YungoApi.Provider.getApi().didReserve(EAuth.AUTHORIZE.get(), didReserveRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(didReserveResponse -> {
                    Log.w("GURU", didReserveResponse.toString());
                    // The dialog receives the reservation id from the server response together
                    // with the chosen tier.
                    rentPaymentDialog.showDialog(this, pricesItem, didReserveResponse.getReservationId(), countryName);
                    progressBar.setVisibility(View.GONE);
                }, throwable -> {
                    throwable.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                });
    }

    private void hideDialog() {
        rentPaymentDialog.hideDialog();
    }

    /**
     * The balance is updated in the background, so rent taps read whatever value arrived most
     * recently.
     */
    private void customerBalance() {
        YungoApi.Provider.getApi().getCustomerBalance(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(customerBalanceResponse -> customerBalance = customerBalanceResponse.getBalance(), Throwable::printStackTrace);
    }
}
