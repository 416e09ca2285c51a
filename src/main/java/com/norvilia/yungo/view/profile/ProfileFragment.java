/*
 * Shows the signed-in customer's profile screen (balance, toolbar name and owned plans) and an
 * options menu that opens related screens. Each onResume starts three independent API requests
 * that run on the io scheduler and are observed on the main thread, with no order among them. All
 * three go into one CompositeDisposable that onPause clears, so replies that arrive after a pause
 * are dropped. The owned-plans reply switches the screen between a plans list and a
 * recommended-plans prompt. EventBus registration runs from onStart to onStop, so a top-up dismiss
 * event can close the dialog the top-up button opened.
 */
package com.norvilia.yungo.view.profile;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.R;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.norvilia.yungo.data.local_sp.UserPreference;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_responses.AccountProductsItem;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.view.dialogs.RateAppDialog;
import com.norvilia.yungo.view.dialogs.TopUpBalanceDialog;
import com.norvilia.yungo.view.payments.TopUpDismissEventBus;
import com.norvilia.yungo.view.rates.RatesPlanAdapter;
import com.norvilia.yungo.view.rates.RatesPlanCard;
import com.norvilia.yungo.view.rates.RatesPlanModel;
import com.norvilia.yungo.view.rates.RatesSeeAllActivity;
import com.stripe.android.view.BillingAddressFields;
import com.stripe.android.view.PaymentMethodsActivityStarter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProfileFragment extends Fragment {

    /**
     * Bound in onViewCreated and written by the customerBalance callback; onResume runs after
     * onViewCreated, so it is set before the first request is made.
     */
    private TextView profileBalanceValue;
    /**
     * Shared between onViewCreated, which gives it a layout manager, and the productsOwned
     * callback, which toggles its visibility and attaches a new adapter on each reply.
     */
    private RecyclerView mRecyclerView;

    /**
     * Stays null until the top-up button is tapped; onEvent depends on it being assigned by then.
     */
    private TopUpBalanceDialog topUpBalanceDialog;

    /**
     * Holds every in-flight request; clear() disposes them but keeps the container usable, so the
     * next onResume can add new subscriptions to it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private int REQUEST_CODE_SELECT_SOURCE = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needed for the fragment's onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);

        // Looked up through the activity's view hierarchy rather than through the fragment's own
        // view.
        mRecyclerView = requireActivity().findViewById(R.id.profile_current_plans_rv);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        Button topUp = view.findViewById(R.id.top_up_balance_button);
        // Each tap creates a new dialog and overwrites the field, so onEvent dismisses the dialog
        // opened most recently.
        topUp.setOnClickListener((View v) -> {
            topUpBalanceDialog = new TopUpBalanceDialog();
            topUpBalanceDialog.showDialog(v.getContext());
        });

        Button plansButton = view.findViewById(R.id.profile_plan_history);
        plansButton.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), PlanHistoryActivity.class);
            getActivity().startActivity(intent);
        });

        profileBalanceValue = view.findViewById(R.id.profile_balance_value);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The three calls only subscribe and return at once; their callbacks may run in any order.
        customerBalance();
        getCustomerProfile();
        productsOwned();
    }

    /**
     * Writes the balance with two decimals after the dollar string, e.g. a balance of 12.5 gives
     * "12.50" after it; because the default locale is used, the separator may be a comma, e.g.
     * "12,50".
     */
    private void customerBalance() {
        disposables.add(YungoApi.Provider.getApi().getCustomerBalance(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((customerBalanceResponse) -> {
                    profileBalanceValue.setText(
                            getResources().getString(R.string.dollar) + " " +
                                    String.format(
                                            Locale.getDefault(),
                                            "%.2f",
                                            customerBalanceResponse.getBalance())
                    );
                }, Throwable::printStackTrace));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Adds the menu items whose IDs onOptionsItemSelected switches on.
        inflater.inflate(R.menu.profile_options, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Each known ID starts its screen or action; any other ID does nothing here. Every path
        // returns super's result.
        switch (item.getItemId()) {
            case R.id.profile_options_edit: {
                Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                getActivity().startActivity(intent);
                break;
            }
            case R.id.profile_options_local_numbers: {
                Intent intent = new Intent(getActivity(), LocalNumbersActivity.class);
                getActivity().startActivity(intent);
                break;
            }
            case R.id.profile_options_manage_cards: {
                // Opens the Stripe payment-methods screen for a result with no billing address
                // fields; its result comes back through onActivityResult.
                new PaymentMethodsActivityStarter(this)
                        .startForResult(new PaymentMethodsActivityStarter.Args.Builder()
                                .setBillingAddressFields(BillingAddressFields.None)
                                .build());
                break;
            }
            case R.id.profile_options_faq: {
                Intent intent = new Intent(getActivity(), FAQActivity.class);
                getActivity().startActivity(intent);
                break;
            }
            case R.id.profile_options_help_desk: {
                Intent intent = new Intent(getActivity(), HelpDeskActivity.class);
                getActivity().startActivity(intent);
                break;
            }
            case R.id.profile_options_terms: {
                // Hands the terms page link to openUrl, which leaves the choice of viewing app to
                // the system.
                openUrl("https://company.example/terms.html");
                break;
            }
            case R.id.profile_options_privacy: {
                openUrl("https://company.example/privacy.html");
                break;
            }
            case R.id.profile_options_rate_app: {
                new RateAppDialog().showRateDialog(getContext());
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Wraps the string in an ACTION_VIEW intent, so the system picks whichever installed app
     * handles the link.
     */
    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void productsOwned() {

        // Status codes 1 and 4 are sent as the status filter, so only owned products with those
        // statuses come back.
        List<Integer> statusses = new ArrayList<>();
        statusses.add(1);
        statusses.add(4);

        disposables.add(YungoApi.Provider.getApi().getProductsOwned(EAuth.AUTHORIZE.get(), statusses, 100, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((productsOwnedResponse) -> {
                    // These views are looked up in the activity on every reply, not cached in
                    // fields.
                    ConstraintLayout currentPlansButton = getActivity().findViewById(R.id.profile_current_plans_button);
                    TextView recommendedPlansTitle = getActivity().findViewById(R.id.profile_recommended_plans_title);
                    Button recommendedPlansButton = getActivity().findViewById(R.id.profile_recommended_plans_button);
                    TextView currentPlansTitle = getActivity().findViewById(R.id.profile_current_plans_title);
                    // With no owned products, the list and the current-plans button are hidden,
                    // and the recommended-plans title and button are shown in their place.
                    if (productsOwnedResponse.getAccountProducts().size() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                        currentPlansButton.setVisibility(View.GONE);

                        recommendedPlansTitle.setVisibility(View.VISIBLE);
                        recommendedPlansButton.setVisibility(View.VISIBLE);

                        recommendedPlansButton.setOnClickListener((View view) -> {
                            showRecommendedPlans();
                        });

                        // The current-plans title is reused as the "no current plans" message, on
                        // a white background.
                        currentPlansTitle.setText(getResources().getString(R.string.no_current_plans));
                        currentPlansTitle.setBackgroundColor(getResources().getColor(R.color.white));

                    } else {
                        // This branch undoes the empty-state layout, because a previous reply may
                        // have applied it.
                        mRecyclerView.setVisibility(View.VISIBLE);
                        currentPlansButton.setVisibility(View.VISIBLE);
                        recommendedPlansTitle.setVisibility(View.GONE);
                        recommendedPlansButton.setVisibility(View.GONE);
                        currentPlansTitle.setText(getResources().getString(R.string.current_plans));
                        currentPlansTitle.setBackgroundColor(Color.TRANSPARENT);

                        // Parses validUntil as a "yyyy-MM-ddTHH:mm:ss" timestamp in UTC. sDF then
                        // prints it in the device's default time zone as hour:minute AM/PM - day
                        // month two-digit year.
                        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        simpleDate.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

                        // A fresh list and adapter replace the previous ones on each reply, so
                        // rows are not duplicated across resumes.
                        List<RatesPlanModel> ratesPlanList = new ArrayList<>();
                        RatesPlanAdapter mAdapter = new RatesPlanAdapter(ratesPlanList, getContext());
                        mRecyclerView.setAdapter(mAdapter);

                        for (int i = 0; i < productsOwnedResponse.getAccountProducts().size(); i++) {
                            AccountProductsItem accountProductsItem = productsOwnedResponse.getAccountProducts().get(i);
                            RatesPlanCard ratesPlanCard = new RatesPlanCard();
                            ratesPlanCard.setCurrentPlansTitle(accountProductsItem.getName());
                            ratesPlanCard.setCurrentPlansDescription(accountProductsItem.getDescription());
                            // Concatenating with "" turns the remaining minutes into text.
                            ratesPlanCard.setCurrentPlansRemaining(accountProductsItem.getBalanceMinutes() + "");


                            SimpleDateFormat sDF = new SimpleDateFormat("h:mm aa - dd MMM yy", Locale.getDefault());

                            // A validUntil that does not match the pattern throws ParseException
                            // out of this consumer; RxJava's lambda observer then passes it to the
                            // error consumer below, which shows the empty layout.
                            ratesPlanCard.setCurrentPlansExpiry(sDF.format(simpleDate.parse(accountProductsItem.getValidUntil())));
                            // The flag is true only when the status is exactly "Active" and the
                            // type is exactly "StripeRecurring". Both comparisons are
                            // case-sensitive, so "Active" with any other type gives false.
                            ratesPlanCard.setCurrentPlansStatus((accountProductsItem.getStatus().equals("Active") && accountProductsItem.getType().equals("StripeRecurring")));

                            ratesPlanCard.setCurrentPlanProductId(accountProductsItem.getOwnedProductId());
                            // Only the first listed country is kept for the card.
                            ratesPlanCard.setCurrentPlanCountry(accountProductsItem.getCountries().get(0));
                            // 50 is the row type the adapter receives for each owned-plan card.
                            ratesPlanList.add(new RatesPlanModel(50, ratesPlanCard));
                        }
                    }
                }, throwable -> {
                    // A failed request shows the same layout as an empty plan list.
                    throwable.printStackTrace();
                    // If the activity is gone or a view is missing, the NullPointerException is
                    // caught and printed, and the screen is left as it was.
                    try {
                        RecyclerView recyclerView = getActivity().findViewById(R.id.profile_current_plans_rv);
                        ConstraintLayout currentPlansButton = getActivity().findViewById(R.id.profile_current_plans_button);
                        TextView recommendedPlansTitle = getActivity().findViewById(R.id.profile_recommended_plans_title);
                        Button recommendedPlansButton = getActivity().findViewById(R.id.profile_recommended_plans_button);
                        TextView currentPlansTitle = getActivity().findViewById(R.id.profile_current_plans_title);

                        recyclerView.setVisibility(View.GONE);
                        currentPlansButton.setVisibility(View.GONE);

                        recommendedPlansTitle.setVisibility(View.VISIBLE);
                        recommendedPlansButton.setVisibility(View.VISIBLE);

                        recommendedPlansButton.setOnClickListener((View view) -> {
                            showRecommendedPlans();
                        });

                        currentPlansTitle.setText(getResources().getString(R.string.no_current_plans));
                        currentPlansTitle.setBackgroundColor(getResources().getColor(R.color.white));
                    } catch (NullPointerException ne) {
                        ne.printStackTrace();
                    }
                }));
    }

    /**
     * Opens the see-all rates screen with seeAllType 2 and the recommended-plans title as its
     * extras.
     */
    private void showRecommendedPlans() {
        Intent intent = new Intent(getContext(), RatesSeeAllActivity.class);
        intent.putExtra("seeAllType", 2);
        intent.putExtra("seeAllTitle", getResources().getString(R.string.recommended_plans));
        startActivity(intent);
    }

    /**
     * The name is built from first name, a space and last name. Both names empty gives " " and
     * both null gives "null null", and either case falls back to the stored phone. A mix such as a
     * null first name with an empty last name gives "null " and is shown as it stands.
     */
    private void getCustomerProfile() {
        disposables.add(YungoApi.Provider.getApi().getCustomerProfile(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((customerProfileResponse) -> {
                    Toolbar toolbar = getActivity().findViewById(R.id.profile_toolbar);
                    String name = customerProfileResponse.getFirstName() + " " + customerProfileResponse.getLastName();
                    if (name.equals(" ") || name.equals("null null")) {
                        toolbar.setTitle(UserPreference.getPhone());
                    } else {
                        toolbar.setTitle(name);
                    }
                    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
                }, Throwable::printStackTrace));
    }

    /**
     * Runs only while the fragment is registered, between onStart and onStop.
     */
    @Subscribe
    public void onEvent(TopUpDismissEventBus topUpDismiss) {
        topUpBalanceDialog.dismissDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events are only delivered while the fragment is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disposes pending requests on pause, so their callbacks cannot touch views after the
        // fragment leaves the foreground.
        disposables.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, whatever its request code, including the payment-methods
        // result; the helper decides what to store.
        SharedPreferencesHelper.updateStripeData(requestCode, resultCode, data);
    }
}
