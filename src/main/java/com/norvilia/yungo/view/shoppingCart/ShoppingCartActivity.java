/*
 * Shows the cart stored as JSON entries in the "shoppingCard" preferences and splits its total
 * between account balance and card. onCreate parses the entries into parallel lists (preference
 * keys, items, product ids, names) aligned by position, then requests the balance; each balance
 * reply and each swipe removal reruns initChargeValues, which redraws the price lines and rewires
 * the checkout button and auto-renew switch. With no card part the button charges the balance
 * directly; otherwise it opens a payment confirmation screen whose OK result closes the cart.
 * Auto-recharge is read from the server and saved back before that screen opens.
 */
package com.norvilia.yungo.view.shoppingCart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.data.requests.AppRequests;
import com.norvilia.yungo.model.remote_requests.FinanceCheckoutRequest;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.view.dialogs.EmailDialog;
import com.norvilia.yungo.view.dialogs.PaymentDialog;
import com.norvilia.yungo.view.payments.PaymentConfirmationActivity;
import com.norvilia.yungo.view.rates.RatesSeeAllActivity;
import com.google.gson.Gson;
import com.stripe.android.view.PaymentMethodsActivityStarter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShoppingCartActivity extends BaseActivity {
    private ShoppingCartAdapter mAdapter;
    private SharedPreferences shoppingCartPref;
    /**
     * Preference keys in the same order as the item list, productIds and productNames; a removal
     * drops the same position from all four, so they must stay aligned.
     */
    private ArrayList prefKeyArray = new ArrayList();
    private TextView shoppingPriceTotal, shoppingPriceBalance, shoppingPriceCard;
    /**
     * Sum of every item's price as parsed from its stored string; lowered on each removal.
     */
    private double totalPrice = 0;
    private double customerBalance;
    private double checkoutPrice = 0;
    private Button checkoutButton;
    private ConstraintLayout subscriptionRenewLayout;
    private Switch autoSubscriptionView, autoRecharge;
    /**
     * Auto-renew choice passed to the confirmation screen; set by initChargeValues and by the
     * auto-renew switch.
     */
    private boolean autoRenewBoolean;
    private boolean autoRechargeChecked;
    private int REQUEST_CODE_SELECT_BOOLEAN = 1;
    /**
     * The confirmation screen is started with this code, and its OK result finishes this screen
     * too.
     */
    private int REQUEST_CODE_CLOSE_ACTIVITY = 2;
    /**
     * Product ids sent in the balance checkout and names shown in its success dialog, in item-list
     * order.
     */
    private ArrayList<Integer> productIds = new ArrayList<>();
    private ArrayList<String> productNames = new ArrayList<>();
    private ConstraintLayout stripeAutoRecharge, progressBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);

        Toolbar toolbar = findViewById(R.id.shopping_cart_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Each entry is one cart item stored as JSON under its own key; the map's iteration order
        // is the order the cart shows, and all four lists are filled in that same pass.
        shoppingCartPref = getSharedPreferences("shoppingCard", Context.MODE_PRIVATE);
        Map<String, ?> allEntries = shoppingCartPref.getAll();

        List<ShoppingItemModel> shoppingItemCardArrayList = new ArrayList<>();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            prefKeyArray.add(entry.getKey());

            Gson gson = new Gson();
            String jsonToShoppingItemCard = entry.getValue().toString();
            // A value that is not valid JSON for ShoppingItemCard makes Gson throw here, and
            // onCreate fails.
            ShoppingItemCard shoppingItemCard = gson.fromJson(jsonToShoppingItemCard, ShoppingItemCard.class);
            productIds.add(shoppingItemCard.getShoppingCardId());
            productNames.add(shoppingItemCard.getShoppingCardTitle());
            // Prices are stored as strings: "4.99" and "10" sum to 14.99; a null or non-numeric
            // price throws here.
            totalPrice = totalPrice + Double.valueOf(shoppingItemCard.getShoppingCardTotalPrice());
            // Kept equal to the running sum so checkoutPrice starts as the full total.
            checkoutPrice = totalPrice;
            shoppingItemCardArrayList.add(new ShoppingItemModel(0, shoppingItemCard));
        }

        // The reply comes on the main thread after onCreate returns, so the views and adapter
        // assigned below exist when it calls initChargeValues.
        customerBalance();

        shoppingPriceTotal = findViewById(R.id.shopping_price_total);
        shoppingPriceBalance = findViewById(R.id.shopping_price_balance);
        shoppingPriceCard = findViewById(R.id.shopping_price_card);
        progressBarLayout = findViewById(R.id.progress_bar_layout);

        RecyclerView recyclerView = findViewById(R.id.shopping_card_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Nested scrolling is off so the list moves with the surrounding ScrollView instead of
        // scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);
        // The adapter shares this list, so removals here show once the adapter is notified.
        mAdapter = new ShoppingCartAdapter(shoppingItemCardArrayList, false);
        recyclerView.setAdapter(mAdapter);

        ConstraintLayout noCardLayout = findViewById(R.id.no_card_layout);
        Button discoverPrices = findViewById(R.id.discover_plans);

        checkoutButton = findViewById(R.id.checkout_button);
        subscriptionRenewLayout = findViewById(R.id.subscription_renew);
        ScrollView scrollView = findViewById(R.id.shopping_card_scroll_view);
        // Empty cart: show the prompt and a button leading to the plans list, and hide the price
        // summary.
        if (shoppingItemCardArrayList.size() == 0) {
            noCardLayout.setVisibility(View.VISIBLE);
            discoverPrices.setVisibility(View.VISIBLE);

            discoverPrices.setOnClickListener(v -> {
                Intent intent = new Intent(this, RatesSeeAllActivity.class);
                intent.putExtra("seeAllType", 2);
                intent.putExtra("seeAllTitle", getString(R.string.discover_plans));
                startActivity(intent);
            });

            ConstraintLayout priceLayout = findViewById(R.id.shopping_card_price_card);
            priceLayout.setVisibility(View.GONE);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            checkoutButton.setVisibility(View.VISIBLE);
            // Assigned only when the cart has items, so it stays null for an empty cart;
            // initChargeValues touches it only when the card part is not zero.
            stripeAutoRecharge = findViewById(R.id.stripe_payment_auto_recharge);
            stripeAutoRecharge.setVisibility(View.VISIBLE);
        }

        // onRightClicked removes the item at position from the cart; that position indexes the
        // item list, prefKeyArray, productIds and productNames alike.
        final SwipeController swipeController = new SwipeController(new SwipeControllerActions() {
            @Override
            public void onRightClicked(int position) {
                //Subtract the price of the removed card
                totalPrice = totalPrice - Double.valueOf(shoppingItemCardArrayList.get(position).getData().getShoppingCardTotalPrice());
                checkoutPrice = checkoutPrice - Double.valueOf(shoppingItemCardArrayList.get(position).getData().getShoppingCardTotalPrice());

                // The key is read before prefKeyArray shrinks, so it matches the removed item;
                // apply() writes the change in the background.
                shoppingCartPref.edit().remove(prefKeyArray.get(position).toString()).apply();
                shoppingItemCardArrayList.remove(position);

                mAdapter.notifyItemRemoved(position);
                // Rebinds the rows after the removed one, whose positions have each moved down by
                // one.
                mAdapter.notifyItemRangeChanged(position, shoppingItemCardArrayList.size());
                prefKeyArray.remove(position);
                // The checkout sends these, so the removed plan goes from them too
                productIds.remove(position);
                productNames.remove(position);
                // Recomputes the split for the smaller total: total 20.00 with balance 9.00, after
                // removing a 12.00 plan, becomes 8.00, all from balance.
                initChargeValues();
            }
        });

        // Swipe gestures on the list are handled by swipeController.
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(recyclerView);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Hands each draw pass of the list to the swipe controller, so what it paints is
                // redrawn with the list.
                swipeController.onDraw(c, getApplicationContext());
            }
        });
        initAutoRecharge();
    }

    private void modifyBalanceAutoRecharge() {
        // Hands the switch state to AppRequests and stores it through SharedPreferencesHelper as
        // "true" or "false"; once stored, getBalanceAutoRecharge shows the server value on later
        // visits.
        AppRequests.enableBalanceAutoRecharge(autoRecharge.isChecked());
        SharedPreferencesHelper.setAutoRecharge(String.valueOf(autoRecharge.isChecked()));
    }

    private void initAutoRecharge() {
        autoRecharge = findViewById(R.id.auto_recharge_view);
        // The switch is found before the request so that the reply can set it.
        getBalanceAutoRecharge();
    }

    private void getBalanceAutoRecharge() {
        YungoApi.Provider.getApi()
                .getFinanceAutoRecharge(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getFinanceAutoRechargeResponse -> {
                    autoRechargeChecked = getFinanceAutoRechargeResponse.isEnabled();
                    // The server value is shown only once a local auto-recharge value exists
                    // (modifyBalanceAutoRecharge writes one); until then the switch starts on.
                    if (SharedPreferencesHelper.getAutoRecharge() != null) {
                        autoRecharge.setChecked(autoRechargeChecked);
                    } else {
                        autoRecharge.setChecked(true);
                    }
                }, Throwable::printStackTrace);
    }

    private void customerBalance() {
        // Fetches the balance once; initChargeValues then runs on success or error, so the price
        // lines and checkout button are set up either way.
        YungoApi.Provider.getApi()
                .getCustomerBalance(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    customerBalance = response.getBalance();
                    initChargeValues();
                }, throwable -> {
                    throwable.printStackTrace();
                    // Without a balance the whole total goes to the card.
                    initChargeValues();
                });
    }

    /**
     * Splits the total between balance and card. Total 12.00, balance 9.00: the card part is 3.00,
     * below the 5.00 minimum, so the card shows 5.00 and checkoutPrice becomes 14.00. Total 20.00,
     * balance 9.00: card 11.00. If the total is at most the balance, the balance line shows the
     * total and the card part is 0. Until the balance response arrives, or when it fails,
     * customerBalance is 0.
     */
    private void initChargeValues() {
        double cardValue;

        // Prices are formatted with the device locale, so 14.99 may show as 14,99.
        shoppingPriceTotal.setText(getResources().getString(R.string.dollar) + String.format(Locale.getDefault(), "%.2f", totalPrice));
        // Strict comparison: a total equal to the balance, such as 9.00 and 9.00, takes the
        // balance-only path.
        if (totalPrice > customerBalance) {
            shoppingPriceBalance.setText(getResources().getString(R.string.dollar) + String.format(Locale.getDefault(), "%.2f", customerBalance));
            cardValue = totalPrice - customerBalance;
            if (cardValue < 5) {
                //The card is charged at least $5
                checkoutPrice = customerBalance + 5;
                cardValue = 5;
            }
            shoppingPriceCard.setText(getResources().getString(R.string.dollar) + String.format(Locale.getDefault(), "%.2f", cardValue));
        } else {
            cardValue = 0;
            shoppingPriceBalance.setText(getResources().getString(R.string.dollar) + String.format(Locale.getDefault(), "%.2f", totalPrice));
            shoppingPriceCard.setText(getResources().getString(R.string.dollar) + "0.00");
        }
        // Rebinds every row after the totals change.
        mAdapter.notifyDataSetChanged();

        // An exact 0 comes only from the balance-only branch, since the other branch leaves a card
        // part of at least 5.
        if (cardValue == 0) {
            // Balance only: the button pays at once, and auto-renew is hidden and off.
            initProcessingButton(true);
            initSubscribtionRenew(true);
            subscriptionRenewLayout.setVisibility(View.GONE);
            // Assigned after initSubscribtionRenew, whose setChecked can fire the switch's earlier
            // listener; the value set here is the one kept.
            autoRenewBoolean = false;
        } else {
            // Card path: checkout goes through the confirmation screen, with auto-renew shown and
            // on by default.
            initProcessingButton(false);
            initSubscribtionRenew(false);
            subscriptionRenewLayout.setVisibility(View.VISIBLE);
            autoRenewBoolean = true;
            stripeAutoRecharge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every initChargeValues call; each call replaces the button's text and click
     * listener.
     */
    private void initProcessingButton(boolean payFromCustomerBalance) {
        if (payFromCustomerBalance) {
            checkoutButton.setText(R.string.charge_from_balance);
            checkoutButton.setOnClickListener(v -> {
                financeCheckoutRequest();
                // The overlay stays up while the request runs and makes onBackPressed ignore back
                // presses.
                progressBarLayout.setVisibility(View.VISIBLE);
            });
        } else {
            checkoutButton.setText(R.string.checkout);
            checkoutButton.setOnClickListener(v -> {
                startConfirmationActivity();
            });
        }
    }

    /**
     * Re-finds the switch and replaces its listener on each call. With no saved Stripe source on
     * the balance path, turning it on opens Stripe's payment method picker, whose OK result
     * onActivityResult turns into the confirmation screen; otherwise the switch only sets
     * autoRenewBoolean.
     */
    private void initSubscribtionRenew(boolean payFromCustomerBalance) {
        autoSubscriptionView = findViewById(R.id.auto_subscription_view);
        if (SharedPreferencesHelper.getStripeSource() == null && payFromCustomerBalance) {
            autoSubscriptionView.setChecked(false);
            autoSubscriptionView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    new PaymentMethodsActivityStarter(this)
                            .startForResult(new PaymentMethodsActivityStarter.Args.Builder().build());
                }
            });
        } else {
            autoSubscriptionView.setChecked(true);
            autoSubscriptionView.setOnCheckedChangeListener((buttonView, isChecked) -> autoRenewBoolean = isChecked);
        }
    }

    private void financeCheckoutRequest() {
        FinanceCheckoutRequest financeCheckoutRequest = new FinanceCheckoutRequest();
        // On this path auto-renew is sent as false; the switch is hidden when the card part is 0.
        financeCheckoutRequest.setAutoRenew(false);
        financeCheckoutRequest.setPaymentSource(1);
        // productIds already reflects any swipe removals.
        financeCheckoutRequest.setProducts(productIds);
        financeCheckoutRequest.setPaymentMethodId(SharedPreferencesHelper.getPaymentSourceId());

        YungoApi.Provider.getApi()
                .financeCheckoutRequest(EAuth.AUTHORIZE.get(), financeCheckoutRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    // Joins the names for the message: the list prints as "[Plan A, Plan B]" and
                    // becomes "Plan A, Plan B"; brackets inside a name are stripped too.
                    String result = productNames.toString().replace("[", "").replace("]", "");

                    // On success the whole stored cart is emptied.
                    SharedPreferences.Editor shoppingCart = shoppingCartPref.edit();
                    shoppingCart.clear();
                    shoppingCart.apply();

                    // With a saved email the success dialog lists the plans; otherwise the email
                    // dialog is shown in its place.
                    if (SharedPreferencesHelper.getUserEmail() != null) {
                        PaymentDialog paymentDialog = new PaymentDialog();
                        paymentDialog.showDialog(this, getResources().getString(R.string.payment_success), getResources().getString(R.string.you_are_subscribed_to) + result + getResources().getString(R.string.calling_plans), false, true);
                    } else {
                        EmailDialog emailDialog = new EmailDialog();
                        emailDialog.showDialog(this);
                    }
                }, throwable -> {
                    // On failure the stored cart is left as it was.
                    PaymentDialog paymentDialog = new PaymentDialog();
                    paymentDialog.showDialog(this, getResources().getString(R.string.payment_failure), getResources().getString(R.string.account_not_charged), false, false);
                    throwable.printStackTrace();
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to SharedPreferencesHelper.updateStripeData first, before any branch
        // below.
        SharedPreferencesHelper.updateStripeData(requestCode, resultCode, data);
        // A payment method chosen in the picker that the auto-renew switch opened leads straight
        // to the confirmation screen.
        if (requestCode == PaymentMethodsActivityStarter.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            startConfirmationActivity();
        } else if (requestCode == REQUEST_CODE_SELECT_BOOLEAN && resultCode == Activity.RESULT_OK) {
            autoSubscriptionView.setChecked(true);
            autoRenewBoolean = true;
        } else if (requestCode == REQUEST_CODE_SELECT_BOOLEAN && resultCode == Activity.RESULT_CANCELED) {
            autoSubscriptionView.setChecked(false);
            autoRenewBoolean = false;
        } else if (requestCode == REQUEST_CODE_CLOSE_ACTIVITY && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    private void startConfirmationActivity() {
        // Auto-recharge is saved before the confirmation screen opens, so AppRequests already has
        // the switch state.
        modifyBalanceAutoRecharge();

        Intent startIntent = new Intent(getApplicationContext(), PaymentConfirmationActivity.class);
        // The payment type "stripe" and the auto-renew flag are the only extras this screen passes
        // on.
        startIntent.putExtra("type", "stripe");
        startIntent.putExtra("autoRenewBoolean", autoRenewBoolean);
        startActivityForResult(startIntent, REQUEST_CODE_CLOSE_ACTIVITY);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress overlay is up, which happens during a balance
        // checkout request.
        if (progressBarLayout.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        }
    }
}
