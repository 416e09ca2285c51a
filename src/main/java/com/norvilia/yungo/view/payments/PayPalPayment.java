/*
 * Starts a PayPal top-up by mapping the selected index to a dollar amount, asking the server to
 * create a payment, and opening PayPalActivity on the returned payment URL. Failures are only
 * printed, so nothing opens on error.
 */
package com.norvilia.yungo.view.payments;

import android.content.Context;
import android.content.Intent;

import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_requests.TopUpPayPalCreateRequest;
import com.norvilia.yungo.utils.EAuth;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PayPalPayment {

    public void init(int index, Context context){
        // Index 0 gives 5, index 1 gives 10, index 3 gives 20 dollars.
        int top_up = 5 + (index * 5);
        sendFinanceCheckoutRequest(top_up, context);
    }

    private void sendFinanceCheckoutRequest(int amount, Context context){
        TopUpPayPalCreateRequest payPalCreateRequest = new TopUpPayPalCreateRequest();
        // The amount travels as a string, e.g. "15".
        payPalCreateRequest.setAmount(String.valueOf(amount));

        YungoApi.Provider.getApi().topUpPayPalCreateRequest(EAuth.AUTHORIZE.get(), payPalCreateRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payPalCreateResponse -> {

                    // Runs on the main thread once the response arrives; the given context starts
                    // the activity.
                    Intent intent = new Intent(context, PayPalActivity.class);
                    intent.putExtra("url", payPalCreateResponse.getPaymentUrl());
                    context.startActivity(intent);

                }, Throwable::printStackTrace);

    }
}
