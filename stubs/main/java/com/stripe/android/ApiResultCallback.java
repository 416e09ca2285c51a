/*
 * Stand-in for com.stripe.android.ApiResultCallback of Stripe Android (its runtime dependencies
 * are not served): the answer of an asynchronous Stripe call.
 */
package com.stripe.android;

public interface ApiResultCallback<ResultType> {

    void onSuccess(ResultType result);

    void onError(Exception e);
}
