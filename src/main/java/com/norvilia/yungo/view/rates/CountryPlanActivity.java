/*
 * Shows plans and/or per-minute rates for one country, chosen by the intent extras countryCode,
 * countryName and type. Type 1 loads only rates. Any other type loads products first, and type 2
 * then starts the rates request inside the products callback, so the plans section always comes
 * before the rates section. Both callbacks append a section header and rows to one list shared
 * with the adapter, then call notifyDataSetChanged. The country image URL is built from the
 * Retrofit base URL.
 */
package com.norvilia.yungo.view.rates;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.remote.RetrofitClient;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_responses.ProductsItem;
import com.norvilia.yungo.model.remote_responses.RatesItem;
import com.norvilia.yungo.utils.EAuth;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryPlanActivity extends BaseActivity {

    /**
     * This one list is passed to the adapter and only ever appended to by the two request
     * callbacks.
     */
    private List<RatesPlanModel> ratesPlanList;
    private RatesPlanAdapter mAdapter;
    /**
     * Read once in onCreate; productsList checks it again to decide whether to chain the rates
     * request.
     */
    private int type;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_plan);

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> {
            finish();
        });

        SimpleDraweeView countryImage = findViewById(R.id.country_image);
        SimpleDraweeView countryCollapsedImage = findViewById(R.id.country_image_expanded);
        TextView countryName = findViewById(R.id.country_name);

        RecyclerView recyclerView = findViewById(R.id.country_plan_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        ratesPlanList = new ArrayList<>();
        mAdapter = new RatesPlanAdapter(ratesPlanList, this);
        recyclerView.setAdapter(mAdapter);

        String countryCode = this.getIntent().getStringExtra("countryCode");
        // Built as base URL + "api/country/image/" + code + ".png", and used for both the expanded
        // and the collapsed image.
        String url = RetrofitClient.getClient().baseUrl() + "api/country/image/" + countryCode + ".png";

        // Defaults to 0 when the extra is missing, which takes the products-only path.
        this.type = this.getIntent().getIntExtra("type", 0);
        if (this.type == 1) {
            ratesList(countryCode);
        } else {
            productsList(countryCode);
        }

        countryImage.setImageURI(Uri.parse(url));
        countryCollapsedImage.setImageURI(Uri.parse(url));
        countryName.setText(this.getIntent().getStringExtra("countryName"));

    }

    @Override
    protected void onDestroy() {
        // Disposes the pending requests before the activity is torn down, so their callbacks do
        // not add rows afterwards.
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Loads the country's products and appends a "plans" header, then one row per product, or a
     * single placeholder row when none come back.
     */
    private void productsList(String countryCode) {
        disposables.add(YungoApi.Provider.getApi().getProductsList(EAuth.AUTHORIZE.get(), countryCode, 100, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((productsListResponse) -> {
                    // The section header is added even when the product list is empty.
                    RatesPlanCard ratesPlanCard = new RatesPlanCard();
                    ratesPlanCard.setRatesSectionTitle(getResources().getString(R.string.plans));
                    ratesPlanList.add(new RatesPlanModel(RatesPlanAdapter.TYPE_SECTION_ID, ratesPlanCard));
                    List<ProductsItem> productsItem = productsListResponse.getProducts();

                    if (productsItem.size() != 0) {
                        for (int i = 0; i < productsItem.size(); i++) {
                            RatesPlanCard ratesPlanCardChild = new RatesPlanCard();
                            // Only the first listed country of each product is stored on the card.
                            ratesPlanCardChild.setRatesPlanDetailsCountryCode(productsItem.get(i).getCountries().get(0));
                            ratesPlanCardChild.setRatesPlanDetailsTitle(productsItem.get(i).getName());

                            String minute = String.valueOf(productsItem.get(i).getAirTime() / 60);
                            String dollar = String.valueOf(productsItem.get(i).getPrice());
                            // The price is divided by the airtime and multiplied by 60 to give the
                            // per-minute price. %.3f keeps three decimals, e.g. 0.0833 becomes
                            // "0.083", and the default locale may write it with a comma.
                            double minuteValue = (productsItem.get(i).getPrice() / productsItem.get(i).getAirTime()) * 60;
                            String perMin = String.format(
                                    Locale.getDefault(),
                                    "%.3f",
                                    minuteValue
                            );
                            // The same dollar and per-minute strings are reused in the
                            // description, the buy button and the raw price fields, so all of them
                            // show the same numbers.
                            ratesPlanCardChild.setRatesPlanDetailsDescription(minute + getResources().getString(R.string.minute_for) + getResources().getString(R.string.dollar) + dollar + " - " + getResources().getString(R.string.dollar) + perMin + getResources().getString(R.string.per_minute));
                            ratesPlanCardChild.setRatesPlanDetailsSaveMoney(getResources().getString(R.string.save) + " " + productsItem.get(i).getSavings() + getResources().getString(R.string.vs_pay_as_you_go));
                            ratesPlanCardChild.setRatesPlanDetailsBuyButton(getResources().getString(R.string.buy) + " " + getResources().getString(R.string.dollar) + dollar + " (" + getResources().getString(R.string.dollar) + perMin + getResources().getString(R.string.per_minute) + ")");
                            ratesPlanCardChild.setRatesPlanDetailsMinutePrice(perMin);
                            ratesPlanCardChild.setRatesPlanDetailsTotalPrice(dollar);
                            ratesPlanCardChild.setRatesPlanDetailsAirTime(minute);
                            ratesPlanCardChild.setRatesPlanDetailsId(productsItem.get(i).getId());
                            // 40 is the row type the adapter receives for each product card.
                            ratesPlanList.add(new RatesPlanModel(40, ratesPlanCardChild));
                        }
                    } else {
                        ratesPlanCard = new RatesPlanCard();
                        // 41 is the row type added, with an empty card, when the product list is
                        // empty.
                        ratesPlanList.add(new RatesPlanModel(41, ratesPlanCard));
                    }

                    mAdapter.notifyDataSetChanged();

                    // Chaining here, after notifyDataSetChanged, keeps the rates rows after the
                    // plans rows.
                    if (this.type == 2) {
                        ratesList(countryCode);
                    }

                }, Throwable::printStackTrace));
    }

    /**
     * Loads the country's rates and appends a "rates" header followed by one row per rate, in
     * reply order.
     */
    private void ratesList(String countryCode) {
        disposables.add(YungoApi.Provider.getApi().getRatesList(EAuth.AUTHORIZE.get(), countryCode, 100, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((ratesListResponse) -> {
                    RatesPlanCard ratesPlanCard = new RatesPlanCard();
                    ratesPlanCard.setRatesSectionTitle(getResources().getString(R.string.rates));
                    ratesPlanList.add(new RatesPlanModel(RatesPlanAdapter.TYPE_SECTION_ID, ratesPlanCard));
                    List<RatesItem> ratesItems = ratesListResponse.getRates();

                    for (int i = 0; i < ratesItems.size(); i++) {
                        RatesPlanCard ratesPlanCardChild = new RatesPlanCard();
                        ratesPlanCardChild.setBestRatesTitle(ratesItems.get(i).getDescription());
                        ratesPlanCardChild.setBestRatePrice(getResources().getString(R.string.dollar) + ratesItems.get(i).getPrice() + getResources().getString(R.string.per_minute));
                        // Shows how many whole minutes 10 buys at this rate, truncated by the int
                        // cast; e.g. a price of 0.03 gives 333.33, shown as "333". A price of 0
                        // gives infinity, which the cast turns into Integer.MAX_VALUE.
                        ratesPlanCardChild.setBestRateMinutes((int) (10.0 / ratesItems.get(i).getPrice()) + "");
                        ratesPlanCardChild.setBestRateId(ratesItems.get(i).getId());
                        // 11 is the row type the adapter receives for each rate card.
                        ratesPlanList.add(new RatesPlanModel(11, ratesPlanCardChild));
                    }

                    mAdapter.notifyDataSetChanged();
                }, Throwable::printStackTrace));
    }
}
