/*
 * Declares the accessors that code uses to reach the shared feature services, and
 * FeaturesManager.getInstance returns an implementation. Only the payments provider takes a
 * Context, because that implementation creates it lazily.
 */
package unique.packagename.features;

import android.content.Context;

import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.callback.ICallbackHandler;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.payment.PaymentsProvider;

public interface IFeaturesManager {

    GeolocationManager getGeolocationManager();

    IBalanceHandler getBalanceHandler();

    ICheckRateHandler getCheckRateHandler();

    ICallbackHandler getCallbackHandler();

    PaymentsProvider getPaymentsProvider(Context context);

}
