/*
 * Lists the account's past plans, each with its name, dollar price and expiry date. onCreate sets
 * up the list and calls productsHistory once. That call requests owned products of types 2 and 3
 * and fills a single adapter with plan-history rows. A failure only prints a stack trace and
 * leaves the list empty.
 */
package com.norvilia.yungo.view.profile;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_responses.AccountProductsItem;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.view.rates.RatesPlanAdapter;
import com.norvilia.yungo.view.rates.RatesPlanCard;
import com.norvilia.yungo.view.rates.RatesPlanModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PlanHistoryActivity extends BaseActivity {

    private RecyclerView historyPlansRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_history);

        Toolbar toolbar = findViewById(R.id.toolbar_plan_history);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        historyPlansRecyclerView = findViewById(R.id.history_plans_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        historyPlansRecyclerView.setLayoutManager(linearLayoutManager);

        productsHistory();
    }

    /**
     * There is a single request, so the list shows exactly what one response for these arguments
     * holds.
     */
    private void productsHistory() {

        List<Integer> types = new ArrayList<>();
        types.add(2);
        types.add(3);

        YungoApi.Provider.getApi().getProductsOwned(EAuth.AUTHORIZE.get(), types, 100, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(productsOwnedResponse -> {

                    // Server times carry no zone suffix, so the parser reads them as UTC. A value
                    // in any other format makes parse fail.
                    SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    serverDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

                    List<RatesPlanModel> ratesPlanModelList = new ArrayList<>();

                    for (int i = 0; i < productsOwnedResponse.getAccountProducts().size(); i++) {

                        AccountProductsItem accountProductsItem = productsOwnedResponse.getAccountProducts().get(i);

                        RatesPlanCard ownedItem = new RatesPlanCard();
                        ownedItem.setHistoryPlanTitle(accountProductsItem.getName());
                        // The price is the dollar string resource followed by the raw price value,
                        // with no rounding or number formatting.
                        ownedItem.setHistoryPlanPrice(getResources().getString(R.string.dollar) + accountProductsItem.getPrice());

                        // The display format has no time zone set, so it uses the device zone. A
                        // UTC time late in the day can therefore show as the next day east of UTC,
                        // and the month name follows the device locale.
                        SimpleDateFormat sdfUsersDate = new SimpleDateFormat("dd MMM yy", Locale.getDefault());
                        String dateForTheView = sdfUsersDate.format(serverDateFormat.parse(accountProductsItem.getValidUntil()));

                        ownedItem.setHistoryPlanExpiration(getResources().getString(R.string.expired) + dateForTheView);

                        // 51 is the plan history view type
                        ratesPlanModelList.add(new RatesPlanModel(51, ownedItem));
                    }

                    RatesPlanAdapter ratesPlanAdapter = new RatesPlanAdapter(ratesPlanModelList, this);
                    historyPlansRecyclerView.setAdapter(ratesPlanAdapter);

                }, throwable -> {

                    throwable.printStackTrace();
                });
    }
}
