/*
 * Buys a balance top-up through Google Play Billing and reports the receipt to the server.
 * initBillingClient must run first: it stores the context, connects the client and, once setup
 * finishes, queries details for four fixed products into skuDetailsList. initProductAdapter then
 * maps a button index to a dollar amount, keeps it in amount, picks the matching product and
 * launches the purchase flow. The billing library reports the outcome to onPurchasesUpdated. That
 * method acknowledges new purchases, encodes a receipt and posts it together with the stored
 * amount.
 */
package com.norvilia.yungo.view.payments;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_requests.FinanceTopUpRequest;
import com.norvilia.yungo.model.remote_requests.InAppPurchaseRequest;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.view.dialogs.SimpleDialog;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class InAppPurchase implements PurchasesUpdatedListener {

    private Context context;
    private BillingClient billingClient;
    /**
     * Dollar amount set by initProductAdapter and read later, when the purchase callback sends the
     * receipt; stays 0 until a flow has been launched.
     */
    private double amount = 0;
    /**
     * Null until the product query answers OK; initProductAdapter refuses to buy while it is null
     * or empty.
     */
    private List<SkuDetails> skuDetailsList;
    /**
     * Result of the connection setup, kept so its debug message can explain an empty product list.
     */
    private BillingResult setupResult;

    public void initBillingClient(Context context){
        this.context = context;
        setupBillingClient();
    }

    /**
     * Precondition: the stored context must be an Activity, because it is cast for
     * launchBillingFlow.
     */
    public void initProductAdapter(Integer index){
        // No products while billing is unavailable (no store to bind to): say so instead of buying
        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
            new SimpleDialog().showDialog(context, setupResult == null || setupResult.getDebugMessage().isEmpty()
                    ? context.getString(R.string.something_went_wrong) : setupResult.getDebugMessage());
            return;
        }
        // Fallback when no product title matches the amount: the first returned entry is bought.
        SkuDetails skuDetails = skuDetailsList.get(0);

        // Index to amount: index 0 gives 5, index 2 gives 5 + 10 = 15, so the loop looks for a
        // title containing "$15".
        int top_up = 5 + (index * 5);

        amount = top_up;

        // When several titles match, the last matching one wins.
        for (int i = 0; i < skuDetailsList.size(); i++){
            if (skuDetailsList.get(i).getTitle().contains("$" + top_up)){
                skuDetails = skuDetailsList.get(i);
            }
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // The outcome does not return here; it arrives later in onPurchasesUpdated.
        billingClient.launchBillingFlow((Activity) context, billingFlowParams);

    }

    private void setupBillingClient(){
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                setupResult = billingResult;
                // Products are queried whatever the setup result was; a non-OK query leaves the
                // list unset, and initProductAdapter then shows the setup message.
                addSkuList();
            }
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void addSkuList(){
        List<String> skuList = new ArrayList<>();
        skuList.add("com.norvilia.yungo.5");
        skuList.add("com.norvilia.yungo.10");
        skuList.add("com.norvilia.yungo.15");
        skuList.add("com.norvilia.yungo.20");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        // On a non-OK answer skuDetailsList keeps its previous value, which is null before any
        // successful query.
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                skuDetailsList = list;
            }
        });
    }

    /**
     * Receipt-based top-up with payment source 0, whereas the card flows send 1; the server answer
     * is ignored and errors are only printed.
     */
    private void sendFinanceTopUpRequest(String receipt){
        FinanceTopUpRequest financeTopUpRequest = new FinanceTopUpRequest();
        financeTopUpRequest.setAmount(amount);
        financeTopUpRequest.setPaymentSource(0);
        financeTopUpRequest.setReceipt(receipt);

        YungoApi.Provider.getApi().financeTopUpRequest(EAuth.AUTHORIZE.get(), financeTopUpRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                }, Throwable::printStackTrace);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // Only OK results are handled, and on OK the list must be non-null because requireNonNull
        // throws otherwise; cancelled or failed flows are dropped.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : Objects.requireNonNull(list)) {
                // Pending and other non-purchased states are skipped.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    // Acknowledgement is asynchronous and only logged. The receipt below is sent
                    // without waiting for it, and is also sent for purchases already acknowledged.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                Log.v("INAPP_Acknowledge", "response code: " + billingResult.getResponseCode());
                            }
                        });
                    }

                    InAppPurchaseRequest purchaseRequest = new InAppPurchaseRequest();
                    purchaseRequest.setPackageName(purchase.getPackageName());
                    // Only the first product id of the purchase goes into the receipt.
                    purchaseRequest.setProductId(purchase.getSkus().get(0));
                    purchaseRequest.setToken(purchase.getPurchaseToken());

                    Gson gson = new Gson();
                    String request = gson.toJson(purchaseRequest);
                    // The receipt is the Base64 text of the JSON request; Base64.DEFAULT wraps
                    // long output with newline characters.
                    String receipt = Base64.encodeToString(request.getBytes(), Base64.DEFAULT);

                    // Each purchased item sends its own request, all carrying the single shared
                    // amount.
                    sendFinanceTopUpRequest(receipt);
                }
            }
        }
    }
}
