/*
 * Lists the phone numbers the account rents and lets the user cancel renewal or change the caller
 * ID for one of them. initDidOwned fetches the owned numbers and rebuilds the list, or shows an
 * empty state with a rent button. Row actions arrive as OwnedNumberEventBus events, which onEvent
 * turns into the matching request. Each successful request calls initDidOwned again, so the list
 * always shows the server's new state.
 */
package com.norvilia.yungo.view.profile;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_responses.AccountDidsItem;
import com.norvilia.yungo.utils.DateParser;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.view.localNumbers.LocalNumberCard;
import com.norvilia.yungo.view.localNumbers.LocalNumberModel;
import com.norvilia.yungo.view.localNumbers.LocalNumberSuggestedActivity;
import com.norvilia.yungo.view.localNumbers.LocalSearchAdapter;
import com.norvilia.yungo.view.localNumbers.OwnedNumberEventBus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class LocalNumbersActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_numbers);

        Toolbar toolbar = findViewById(R.id.toolbar_local_numbers);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        initDidOwned();
    }

    /**
     * Can run many times. Each call refetches and sets a new adapter, so nothing from an earlier
     * list is kept.
     */
    private void initDidOwned() {

        YungoApi.Provider.getApi().getDidOwned(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(didOwnedResponse -> {

                    Log.w("GURU", didOwnedResponse.toString());

                    RecyclerView ownedNumbersRecyclerView = findViewById(R.id.owned_numbers_recycler_view);

                    // With no numbers, the empty layout shows and the list hides. The list still
                    // gets a layout manager and an empty adapter below.
                    if (didOwnedResponse.getAccountDids().size() == 0) {

                        ConstraintLayout noOwnedNumbersLayout = findViewById(R.id.no_owned_numbers_layout);
                        noOwnedNumbersLayout.setVisibility(View.VISIBLE);

                        ownedNumbersRecyclerView.setVisibility(View.GONE);

                        Button rentNumberButton = findViewById(R.id.rent_number_button);

                        // The rent button always opens the suggestions screen for the United
                        // States, passing fixed country code, name and id extras.
                        rentNumberButton.setOnClickListener(v -> {

                            Intent intent = new Intent(this, LocalNumberSuggestedActivity.class);
                            intent.putExtra("countryCode", "US");
                            intent.putExtra("countryName", "United States");
                            intent.putExtra("countryId", "3b11ad09-dc7e-451a-9d32-ae9c1604aaa8");

                            startActivity(intent);
                        });
                    } else {

                        // Both visibilities are set on every call, because a refetch can move the
                        // screen between the empty and non-empty states.
                        findViewById(R.id.no_owned_numbers_layout).setVisibility(View.GONE);
                        ownedNumbersRecyclerView.setVisibility(View.VISIBLE);
                    }

                    ownedNumbersRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

                    List<LocalNumberModel> ownedNumbersList = new ArrayList<>();

                    for (int i = 0; i < didOwnedResponse.getAccountDids().size(); i++) {

                        AccountDidsItem accountDidsItem = didOwnedResponse.getAccountDids().get(i);

                        LocalNumberCard localNumberCard = new LocalNumberCard();

                        localNumberCard.setOwnedNumberCountry(accountDidsItem.getAreaName());

                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        // Parses the number with the item's country code as the default region. It
                        // is then shown as "+", the country code, a space and the national
                        // significant number: a US number 2025550123 shows as "+1 2025550123".
                        Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(accountDidsItem.getPhoneNumber(), accountDidsItem.getCountryCode());

                        localNumberCard.setOwnedNumberDigits("+" + phoneNumber.getCountryCode() + " " + phoneUtil.getNationalSignificantNumber(phoneNumber));

                        // The text is the expiry prefix followed directly by whatever DateParser
                        // returns for validUntil, with no separator added.
                        localNumberCard.setOwnedNumberExpiration(getResources().getString(R.string.rent_will_expire_on) + new DateParser().getDaysFromDate(accountDidsItem.getValidUntil()));
                        // Auto-renew shows as on exactly when the rental is not cancelled.
                        localNumberCard.setOwnedAutoRenew(!accountDidsItem.isIsCancelled());
                        localNumberCard.setOwnedSetAsNumber(accountDidsItem.isIsCallerId());
                        localNumberCard.setOwnedNumberId(accountDidsItem.getId());

                        ownedNumbersList.add(new LocalNumberModel(LocalSearchAdapter.TYPE_DID_OWNED, localNumberCard));
                    }

                    LocalSearchAdapter localSearchAdapter = new LocalSearchAdapter(ownedNumbersList, this);
                    ownedNumbersRecyclerView.setAdapter(localSearchAdapter);

                }, throwable -> {
                    throwable.printStackTrace();
                });
    }

    /**
     * Received through the greenrobot EventBus. A cancel-renew event whose id equals
     * TYPE_DID_NOT_CANCEL only triggers a refresh. Any other cancel-renew id is the number to
     * cancel. Every event of another type toggles caller ID for its id.
     */
    @Subscribe
    public void onEvent(OwnedNumberEventBus ownedNumberEventBus) {

        if (ownedNumberEventBus.getType() == LocalSearchAdapter.TYPE_CANCEL_RENEW) {

            if (ownedNumberEventBus.getId() == LocalSearchAdapter.TYPE_DID_NOT_CANCEL) {

                initDidOwned();

            } else {

                didCancelRenew(ownedNumberEventBus.getId(), ownedNumberEventBus.getCountryName());
            }

        } else {

            didToggleCallerId(ownedNumberEventBus.getId());
        }
    }

    private void didCancelRenew(int id, String countryName) {

        YungoApi.Provider.getApi().didCancelRenew(EAuth.AUTHORIZE.get(), id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBodyResponse -> {

                    initDidOwned();

                    // After starting the refresh, logs an analytics event with the country and a
                    // user id. The id is parsed from the text before the first '$' in the stored
                    // user name, so "1234$x" gives 1234.
                    String userName = PreferenceManager.getDefaultSharedPreferences(this)
                            .getString("user name", "");

                    int userId = Integer.parseInt(userName.substring(0, userName.indexOf('$')));

                    Bundle bundle = new Bundle();
                    bundle.putString(getResources().getString(R.string.param_country), countryName);
                    bundle.putInt(getResources().getString(R.string.param_user_id), userId);

                    FirebaseAnalytics.getInstance(this).logEvent(getResources().getString(R.string.did_auto_renew_disable), bundle);

                    // string() reads the response body to its end, so the body can be read only
                    // once.
                    Log.w("GURU", responseBodyResponse.string());

                }, throwable -> {
                    throwable.printStackTrace();
                });
    }

    /**
     * Asks the server to toggle caller ID for this number. The list is refetched instead of being
     * changed locally, so the caller-ID mark always comes from the server.
     */
    private void didToggleCallerId(int id) {

        YungoApi.Provider.getApi().didToggleCallerId(EAuth.AUTHORIZE.get(), id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBodyResponse -> {

                    initDidOwned();

                    Log.w("GURU", responseBodyResponse.string());

                }, throwable -> {
                    throwable.printStackTrace();
                });
    }
}
