/*
 * Shows one calling plan whose details arrive as intent extras: header images, a toolbar title, a
 * line of air time and prices, a savings text and a buy button, and below them a list of operators
 * loaded from a network request. The buy button stores the plan's cart string under a per-plan key
 * in the "shoppingCard" preferences and then opens the cart screen. The countryCode extra is kept
 * in a field because the request callback needs it to format each operator's dialing prefix. The
 * request's subscription is also kept, so onDestroy can cancel it.
 */
package com.norvilia.yungo.view.rates;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.view.shoppingCart.ShoppingCartActivity;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class PlanDetailsActivity extends BaseActivity {

    /**
     * Region code from the extras. The rates callback uses it to look up the region's calling code
     * and to parse each prefix against it.
     */
    private String countryCode;
    /**
     * Kept so onDestroy can cancel a request that has not answered yet.
     */
    private Disposable ratesDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        SimpleDraweeView countryImageView = findViewById(R.id.country_image);
        SimpleDraweeView countryImageViewExpanded = findViewById(R.id.country_image_expanded);
        TextView countryDetails = findViewById(R.id.country_details);
        Button countryButtonBuy = findViewById(R.id.country_button_buy);
        TextView countryDescription = findViewById(R.id.country_description);

        countryCode = getIntent().getStringExtra("countryCode");
        String planTitle = getIntent().getStringExtra("planTitle");
        String planSaveMoney = getIntent().getStringExtra("planSaveMoney");
        String planBuyButton = getIntent().getStringExtra("planBuyButton");
        String planIcon = getIntent().getStringExtra("planIcon");
        String planMinutePrice = getIntent().getStringExtra("minutePrice");
        String planTotalPrice = getIntent().getStringExtra("totalPrice");
        String planAirTime = getIntent().getStringExtra("airTime");
        // Defaults to 0 when the extra is missing, so the cart key becomes "product0" and the
        // rates request asks for id 0.
        int planId = getIntent().getIntExtra("planId", 0);
        String shoppingItemCard = getIntent().getStringExtra("shoppingItemCard");

        // Uri.parse throws NullPointerException when the planIcon extra is absent. Catching it
        // leaves both images empty and lets the rest of the screen set up.
        try {
            countryImageView.setImageURI(Uri.parse(planIcon));
            countryImageViewExpanded.setImageURI(Uri.parse(planIcon));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        countryButtonBuy.setText(planBuyButton);
        countryButtonBuy.setOnClickListener(v -> {
            SharedPreferences pref = getSharedPreferences("shoppingCard", MODE_PRIVATE);
            // A missing key reads as an empty string, so a plan not yet in the cart takes the else
            // branch. If shoppingItemCard is null the comparison fails, and putString with a null
            // value removes the key.
            if (pref.getString("product" + planId, "").equals(shoppingItemCard)) {
                startActivity(new Intent(this, ShoppingCartActivity.class));
            } else {
                // Overwrites any different string already stored for this plan id, so the file
                // holds one entry per plan id. apply updates memory at once and writes to disk in
                // the background.
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("product" + planId, shoppingItemCard);
                editor.apply();
                startActivity(new Intent(this, ShoppingCartActivity.class));
            }
        });

        toolbar.setTitle(planTitle);
        // Joins air time, per-minute price and total price with resource labels, then upper-cases
        // the whole line in the default locale. For example, airTime "50", minutePrice "0.100" and
        // totalPrice "5.0" appear in that order, each next to its label, with three spaces between
        // the groups.
        countryDetails.setText((planAirTime + getResources().getString(R.string.min) + "   " +
                getResources().getString(R.string.dollar) + planMinutePrice +
                getResources().getString(R.string.per_minute) +
                "   " + getResources().getString(R.string.dollar) + planTotalPrice +
                getResources().getString(R.string.total)).toUpperCase());
        countryDescription.setText(planSaveMoney);

        // Starts the operator request only after every extra is read, because its callback relies
        // on the countryCode field set above.
        productIdRates(planId);
    }


    private void productIdRates(int planId) {
        // The call runs on the io scheduler and its result arrives on the main thread, where the
        // callback can touch views. An error, including one thrown while the cards are built, goes
        // to printStackTrace, and the list then gets no adapter.
        ratesDisposable = YungoApi.Provider.getApi().getProductIdRates(EAuth.AUTHORIZE.get(), planId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    RecyclerView recyclerView = findViewById(R.id.country_rate_list_recycler_view);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    List<PlanDetailsCard> planDetailsCardList = new ArrayList<>();
                    for (int i = 0; i < response.getProductIdRates().size(); i++) {
                        PlanDetailsCard planDetailsCard = new PlanDetailsCard();
                        planDetailsCard.setOperatorName(response.getProductIdRates().get(i).getDescription());
                        // The region's calling code as a string, for example "44" for region "GB".
                        // An unknown region gives "0".
                        String userCountryPhoneNumberCode = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode));
                        // A prefix equal to the bare calling code is shown as "+code". Any other
                        // prefix is parsed against the region and split into a country code and
                        // the remaining digits.
                        if (!response.getProductIdRates().get(i).getNumberPrefix().equals(userCountryPhoneNumberCode)) {
                            Phonenumber.PhoneNumber prefixPhoneNumber = PhoneNumberUtil.getInstance().parse(response.getProductIdRates().get(i).getNumberPrefix(), countryCode);
                            int prefixPhoneNumberCodeLength = String.valueOf(prefixPhoneNumber.getCountryCode()).length();
                            // Drops as many leading digits of the national number as the country
                            // code has. For example, country code 44 with national number 447700
                            // leaves "7700" and shows "+44 7700". A national number shorter than
                            // that makes substring throw, which ends the whole list load through
                            // the error handler.
                            String prefixPhoneNumberPrefixWithoutCode = String.valueOf(prefixPhoneNumber.getNationalNumber()).substring(prefixPhoneNumberCodeLength);
                            planDetailsCard.setOperatorCode("+" + prefixPhoneNumber.getCountryCode() + " " + prefixPhoneNumberPrefixWithoutCode);
                            planDetailsCardList.add(planDetailsCard);
                        } else {
                            planDetailsCard.setOperatorCode("+" + userCountryPhoneNumberCode);
                            planDetailsCardList.add(planDetailsCard);
                        }
                    }
                    // The adapter is set only once every entry has become a card, so the list
                    // appears all at once.
                    PlanDetailsAdapter adapter = new PlanDetailsAdapter(planDetailsCardList);
                    recyclerView.setAdapter(adapter);
                }, Throwable::printStackTrace);
    }

    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy keeps a late response from touching this activity's
        // views after it is gone.
        if (ratesDisposable != null) {
            ratesDisposable.dispose();
        }
        super.onDestroy();
    }

}
