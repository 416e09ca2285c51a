/*
 * Confirms and pays, with a saved Stripe card, either a balance top-up or the contents of the
 * shopping cart; the "type" extra chooses which. onCreate builds the item list and totalPrice from
 * SharedPreferences, then either shows the saved card or opens Stripe's payment-method picker,
 * whose result returns through onActivityResult. Pay now shows a progress overlay, which also
 * blocks back, and sends the top-up or checkout request. If a top-up answer requires further
 * action, the stripe field is created and Stripe gets the client secret. From then on
 * onActivityResult routes results to Stripe, and a succeeded outcome is confirmed to the server by
 * payment intent id.
 */
package com.norvilia.yungo.view.payments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.data.requests.AppRequests;
import com.norvilia.yungo.model.remote_requests.ConfirmTopupRequest;
import com.norvilia.yungo.model.remote_requests.FinanceCheckoutRequest;
import com.norvilia.yungo.model.remote_requests.FinanceTopUpRequest;
import com.norvilia.yungo.model.remote_responses.Errors;
import com.norvilia.yungo.model.remote_responses.ErrorsResponse;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.view.dialogs.EmailDialog;
import com.norvilia.yungo.view.dialogs.PaymentDialog;
import com.norvilia.yungo.view.shoppingCart.ShoppingCartAdapter;
import com.norvilia.yungo.view.shoppingCart.ShoppingItemCard;
import com.norvilia.yungo.view.shoppingCart.ShoppingItemModel;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.view.BillingAddressFields;
import com.stripe.android.view.PaymentMethodsActivityStarter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaymentConfirmationActivity extends BaseActivity {

    /**
     * True only when the "type" extra equals "top_up"; the extra must be present, since a null
     * string would throw. It selects the data source, the auto-recharge row and the request sent.
     */
    private boolean isTopUp;
    /**
     * Read from the intent and sent only with the checkout request.
     */
    private boolean autoRenewBoolean;
    /**
     * Cart sum or top-up price; sent as the amount of the top-up and confirm requests and shown
     * truncated to whole dollars.
     */
    private double totalPrice = 0;
    /**
     * Assigned only in checkout mode, and emptied after a checkout answer arrives.
     */
    private SharedPreferences shoppingCartPref;
    /**
     * Filled in the same loop as productNames, so both hold one entry per cart item in matching
     * order.
     */
    private ArrayList<Integer> productIds = new ArrayList<>();
    private ArrayList<String> productNames = new ArrayList<>();
    /**
     * Shown when paying; while it is visible, onBackPressed ignores the back key.
     */
    private ConstraintLayout progressBarLayout;
    /**
     * Null until a top-up answer requires further action; once set, it decides the branch taken in
     * onActivityResult.
     */
    private Stripe stripe;
    /**
     * Exists only in top-up mode; its listener is attached only after the server value arrives.
     */
    private Switch autoRecharge;
    /**
     * Last enabled value reported by the server.
     */
    private boolean autoRechargeChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_confirmation);

        isTopUp = getIntent().getStringExtra("type").equals("top_up");
        autoRenewBoolean = getIntent().getBooleanExtra("autoRenewBoolean", false);

        initToolbar();
        initRecylerView();

        progressBarLayout = findViewById(R.id.progress_bar_layout);

        // With no saved card source the picker opens at once, and cancelling it finishes this
        // screen in onActivityResult.
        if (SharedPreferencesHelper.getStripeSource() == null) {
            startPaymentActivity();
        } else {
            setCardDetails();
        }

        if (isTopUp) {
            initAutoRecharge();
        } else {
            ConstraintLayout autoRechargeLayout = findViewById(R.id.stripe_payment_auto_recharge);
            autoRechargeLayout.setVisibility(View.GONE);
        }

        // Both requests read values prepared above: totalPrice or productIds, and the saved
        // payment source id.
        findViewById(R.id.stripe_payment_pay_now)
                .setOnClickListener(view -> {
                    progressBarLayout.setVisibility(View.VISIBLE);

                    if (isTopUp) {
                        sendFinanceTopUpRequest();
                    } else {
                        sendFinanceCheckoutRequest();
                    }
                });

        findViewById(R.id.payment_method_layout)
                .setOnClickListener(view -> startPaymentActivity());
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.stripe_payment_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());
    }

    private void initRecylerView() {
        List<ShoppingItemModel> modelArrayList = new ArrayList<>();
        if (!isTopUp) {
            // Each cart entry is a ShoppingItemCard stored as JSON text under its own key; getAll
            // gives no fixed order.
            shoppingCartPref = getSharedPreferences("shoppingCard", Context.MODE_PRIVATE);
            Map<String, ?> keys = shoppingCartPref.getAll();

            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                Gson gson = new Gson();
                ShoppingItemCard shoppingItemCard = gson.fromJson(entry.getValue().toString(), ShoppingItemCard.class);
                productNames.add(shoppingItemCard.getShoppingCardTitle());
                productIds.add(shoppingItemCard.getShoppingCardId());
                // Prices are strings summed as doubles, e.g. "9.99" and "4.50" give 14.49; a
                // non-numeric price throws NumberFormatException.
                totalPrice += Double.valueOf(shoppingItemCard.getShoppingCardTotalPrice());

                modelArrayList.add(new ShoppingItemModel(0, shoppingItemCard));
            }
        } else {
            SharedPreferences topUp = getSharedPreferences("topUp", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            // Precondition: the top-up card must already be saved under "top-up", since Gson
            // returns null for the empty default.
            String json = topUp.getString("top-up", "");
            ShoppingItemCard shoppingItemCard = gson.fromJson(json, ShoppingItemCard.class);
            totalPrice = Double.valueOf(shoppingItemCard.getShoppingCardTotalPrice());
            modelArrayList.add(new ShoppingItemModel(0, shoppingItemCard));
        }

        RecyclerView recyclerView = findViewById(R.id.stripe_payment_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ShoppingCartAdapter(modelArrayList, isTopUp));
    }

    private void initAutoRecharge() {
        autoRecharge = findViewById(R.id.auto_recharge_view);
        getBalanceAutoRecharge();
    }

    /**
     * Sends the switch state to the server and stores it locally as "true" or "false". Later
     * visits therefore find a local value and show the server state.
     */
    private void modifyBalanceAutoRecharge() {
        AppRequests.enableBalanceAutoRecharge(autoRecharge.isChecked());
        SharedPreferencesHelper.setAutoRecharge(String.valueOf(autoRecharge.isChecked()));
    }

    private void getBalanceAutoRecharge() {
        YungoApi.Provider.getApi().getFinanceAutoRecharge(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getFinanceAutoRechargeResponse -> {
                    autoRechargeChecked = getFinanceAutoRechargeResponse.isEnabled();
                    // The server state is applied only when a local value exists; with none
                    // stored, the switch starts on whatever the server says.
                    if (SharedPreferencesHelper.getAutoRecharge() != null) {
                        autoRecharge.setChecked(autoRechargeChecked);
                    } else {
                        autoRecharge.setChecked(true);
                    }
                    // Attached once the switch shows the stored state, so only the user's changes are sent
                    autoRecharge.setOnCheckedChangeListener((buttonView, isChecked) -> modifyBalanceAutoRecharge());
                }, Throwable::printStackTrace);
    }

    /**
     * Charges totalPrice to the saved card as a top-up, with payment source 1.
     */
    private void sendFinanceTopUpRequest() {
        FinanceTopUpRequest financeTopUpRequest = new FinanceTopUpRequest();
        financeTopUpRequest.setAmount(totalPrice);
        financeTopUpRequest.setPaymentSource(1);
        financeTopUpRequest.setPaymentSourceId(SharedPreferencesHelper.getPaymentSourceId());

        YungoApi.Provider.getApi().financeTopUpRequest(EAuth.AUTHORIZE.get(), financeTopUpRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // A 2xx answer counts as success; a user with no stored email gets the email
                    // dialog instead of the receipt dialog.
                    if (response.isSuccessful()) {
                        if (SharedPreferencesHelper.getUserEmail() != null) {
                            PaymentDialog dialog = new PaymentDialog();
                            // The (int) cast truncates, so a total of 14.49 is shown as 14.
                            dialog.showDialog(this,
                                    getResources().getString(R.string.payment_success),
                                    getResources().getString(R.string.dollar) + ((int) totalPrice) + getResources().getString(R.string.added_to_account),
                                    true, true);
                        } else {
                            EmailDialog dialog = new EmailDialog();
                            dialog.showDialog(this);
                        }
                    } else {
                        Log.e("Error", response.errorBody().toString());
                        TypeAdapter<ErrorsResponse> jsonAdapter = new Gson().getAdapter(ErrorsResponse.class);
                        try {
                            // The error body can be read only once, and it is parsed here as an
                            // ErrorsResponse.
                            ErrorsResponse errorsResponse = jsonAdapter.fromJson(response.errorBody().string());
                            Log.e("Error", errorsResponse.getErrors().getError());
                            Errors errors = errorsResponse.getErrors();
                            // When further action is required, Stripe gets the client secret from
                            // the custom data and its result comes back through onActivityResult;
                            // with no custom data nothing more happens.
                            if (errors.getRequiresAction()) {
                                Map<String, String> customData = errors.getCustomData();
                                if (customData != null) {
                                    String clientSecret = customData.get("clientSecret");
                                    // Creating stripe here switches later onActivityResult calls
                                    // to Stripe's handler.
                                    stripe = new Stripe(this, "YOUR_STRIPE_PUBLISHABLE_KEY");
                                    stripe.handleNextActionForPayment(this, clientSecret);
                                }
                            } else {
                                // Any other server error resets the stored Stripe data and shows
                                // the server's own error text.
                                SharedPreferencesHelper.resetStripeData();
                                PaymentDialog dialog = new PaymentDialog();
                                dialog.showDialog(this,
                                        getResources().getString(R.string.payment_failure),
                                        errors.getError(),
                                        true, false);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, throwable -> {
                    // Network or conversion errors also reset the Stripe data and show the
                    // account_not_charged message.
                    SharedPreferencesHelper.resetStripeData();
                    PaymentDialog dialog = new PaymentDialog();
                    dialog.showDialog(this,
                            getResources().getString(R.string.payment_failure),
                            getResources().getString(R.string.account_not_charged),
                            true, false);
                    throwable.printStackTrace();
                });
    }

    /**
     * Buys the cart's product ids with the saved card; autoRenewBoolean is forwarded as it is.
     */
    private void sendFinanceCheckoutRequest() {
        FinanceCheckoutRequest financeCheckoutRequest = new FinanceCheckoutRequest();
        financeCheckoutRequest.setAutoRenew(autoRenewBoolean);
        financeCheckoutRequest.setPaymentSource(1);
        financeCheckoutRequest.setProducts(productIds);
        financeCheckoutRequest.setPaymentMethodId(SharedPreferencesHelper.getPaymentSourceId());

        YungoApi.Provider.getApi().financeCheckoutRequest(EAuth.AUTHORIZE.get(), financeCheckoutRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(body -> {
                    // The list text "[A, B]" becomes "A, B" for the dialog.
                    String planName = productNames.toString()
                            .replace("[", "")
                            .replace("]", "");
                    // Any emitted body counts as success here and empties the cart; only an error
                    // signal leads to the failure dialog.
                    SharedPreferences.Editor editor = shoppingCartPref.edit();
                    editor.clear();
                    editor.apply();

                    if (SharedPreferencesHelper.getUserEmail() != null) {
                        PaymentDialog dialog = new PaymentDialog();
                        dialog.showDialog(this,
                                getResources().getString(R.string.payment_success),
                                getResources().getString(R.string.you_are_subscribed_to) + planName + getResources().getString(R.string.calling_plans),
                                false, true);

                    } else {
                        EmailDialog dialog = new EmailDialog();
                        dialog.showDialog(this);
                    }
                }, throwable -> {
                    SharedPreferencesHelper.resetStripeData();
                    PaymentDialog dialog = new PaymentDialog();
                    dialog.showDialog(this,
                            getResources().getString(R.string.payment_failure),
                            getResources().getString(R.string.account_not_charged),
                            false, false);
                    throwable.printStackTrace();
                });
    }

    /**
     * Called after Stripe reports a succeeded outcome; sends the payment intent id together with
     * the same totalPrice.
     */
    private void sendConfirmTopUpRequest(String paymentIntentId) {
        ConfirmTopupRequest confirmTopupRequest = new ConfirmTopupRequest();
        confirmTopupRequest.setAmount(totalPrice);
        confirmTopupRequest.setPaymentIntentId(paymentIntentId);

        YungoApi.Provider.getApi().confirmTopupRequest(EAuth.AUTHORIZE.get(), confirmTopupRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The success path matches the top-up request: a receipt dialog, or the email
                    // dialog when no email is stored.
                    if (response.isSuccessful()) {
                        if (SharedPreferencesHelper.getUserEmail() != null) {
                            PaymentDialog dialog = new PaymentDialog();
                            dialog.showDialog(this,
                                    getResources().getString(R.string.payment_success),
                                    getResources().getString(R.string.dollar) + ((int) totalPrice) + getResources().getString(R.string.added_to_account),
                                    true, true);
                        } else {
                            EmailDialog dialog = new EmailDialog();
                            dialog.showDialog(this);
                        }
                    } else {
                        Log.e("Error", response.errorBody().toString());
                        TypeAdapter<ErrorsResponse> jsonAdapter = new Gson().getAdapter(ErrorsResponse.class);
                        try {
                            // The error details are parsed but not shown; any error answer resets
                            // the Stripe data and shows the generic failure dialog.
                            ErrorsResponse errorsResponse = jsonAdapter.fromJson(response.errorBody().string());
                            errorsResponse.getErrors().getError();

                            SharedPreferencesHelper.resetStripeData();
                            showPaymentFailDialog();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, throwable -> {
                    SharedPreferencesHelper.resetStripeData();
                    PaymentDialog dialog = new PaymentDialog();
                    dialog.showDialog(this,
                            getResources().getString(R.string.payment_failure),
                            getResources().getString(R.string.account_not_charged),
                            true, false);
                    throwable.printStackTrace();
                });
    }

    /**
     * Generic failure dialog with the account_not_charged text, used for failed Stripe outcomes
     * and confirm errors.
     */
    private void showPaymentFailDialog() {
        PaymentDialog dialog = new PaymentDialog();
        dialog.showDialog(this,
                getResources().getString(R.string.payment_failure),
                getResources().getString(R.string.account_not_charged),
                false, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // stripe is set only after a top-up asked for further action, so this branch handles
        // Stripe's result; otherwise the result comes from the payment-method picker.
        if (stripe != null) {
            stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
                @Override
                public void onSuccess(PaymentIntentResult result) {
                    final PaymentIntent paymentIntent = result.getIntent();
                    final int outcome = result.getOutcome();

                    // 1 = succeeded; 2, 3 and 4 are failed outcomes
                    switch (outcome) {
                        case 1:
                            String paymentIntentId = paymentIntent.getId();
                            sendConfirmTopUpRequest(paymentIntentId);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            showPaymentFailDialog();
                            break;
                        // Any other outcome value is ignored, and the screen stays as it is.
                        default:
                            break;
                    }
                }

                @Override
                public void onError(@NonNull Exception e) {
                    showPaymentFailDialog();
                }
            });

        } else {
            // The helper gets every picker result before the branch below reads the saved source.
            SharedPreferencesHelper.updateStripeData(requestCode, resultCode, data);

            // Cancelling the picker, or any other non-OK result, closes this screen.
            if (requestCode == PaymentMethodsActivityStarter.REQUEST_CODE && resultCode == RESULT_OK) {
                setCardDetails();
            } else {
                finish();
            }
        }
    }

    /**
     * Opens Stripe's payment-method list without billing address fields; the choice returns
     * through onActivityResult with PaymentMethodsActivityStarter.REQUEST_CODE.
     */
    private void startPaymentActivity() {
        PaymentMethodsActivityStarter paymentMethodsActivityStarter = new PaymentMethodsActivityStarter(this);
        paymentMethodsActivityStarter.startForResult(
                new PaymentMethodsActivityStarter.Args.Builder()
                        .setBillingAddressFields(BillingAddressFields.None)
                        .build()
        );
    }

    private void setCardDetails() {
        // The saved source holds the last four digits followed by the brand, so "1234visa" gives
        // "1234" and "visa"; it must hold at least four characters.
        String payment = SharedPreferencesHelper.getStripeSource();
        String last4 = payment.substring(0, 4);
        String type = payment.substring(4);

        TextView textView = findViewById(R.id.stripe_payment_card_info);
        textView.setText(getResources().getString(R.string.card_ending) + last4);

        ImageView imageView = findViewById(R.id.stripe_payment_card_image);
        // The brand match is exact and case-sensitive; anything other than visa or mastercard gets
        // the generic card image.
        if (type.equals("visa")) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.card_visa, null));
        } else if (type.equals("mastercard")) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.card_mastercard, null));
        } else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.card_other, null));
        }

    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the overlay shows, so a payment in progress can't be left from
        // here.
        if (progressBarLayout.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        }
    }
}
