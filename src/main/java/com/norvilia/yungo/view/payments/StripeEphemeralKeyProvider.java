package com.norvilia.yungo.view.payments;

import androidx.annotation.NonNull;

import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_requests.FinanceStripeCustomerKeyRequest;
import com.norvilia.yungo.utils.EAuth;
import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;

/**
 * Supplies Stripe with ephemeral keys by asking the Yungo backend for a customer key made for the
 * API version the SDK passes in.
 */
public class StripeEphemeralKeyProvider implements EphemeralKeyProvider {

    @Override
    public void createEphemeralKey(@NonNull String apiVersion,
                                   @NonNull final EphemeralKeyUpdateListener keyUpdateListener) {

        FinanceStripeCustomerKeyRequest financeStripeCustomerKeyRequest = new FinanceStripeCustomerKeyRequest();
        financeStripeCustomerKeyRequest.setApiVersion(apiVersion);

        // The request runs on the IO scheduler and the listener is called on the main thread. On a
        // failed request the stack trace is printed and the listener's failure callback is called.
        YungoApi.Provider.getApi().financeStripeCustomerKeyRequest(EAuth.AUTHORIZE.get(), financeStripeCustomerKeyRequest)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(key -> {
                    // Reading the body can throw IOException, and then the listener receives
                    // nothing.
                    try {
                        keyUpdateListener.onKeyUpdate(key.string());
                    } catch (IOException e) {
                        // NOP
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    keyUpdateListener.onKeyUpdateFailure(0, throwable.toString());
                });
    }
}
