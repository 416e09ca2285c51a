/*
 * Builds one shared set of feature services and hands them out through the IFeaturesManager
 * getters. getInstance creates the single instance under a class lock, and its constructor picks
 * the balance, check-rate and callback implementations from constant switch values and makes a
 * GeolocationManager, each once. The payments provider is made later, on the first
 * getPaymentsProvider call, because creating it takes a Context.
 */
package unique.packagename.features;

import android.content.Context;

import unique.packagename.features.avatarshape.AvatarShape;
import unique.packagename.features.balance.HttpBalance;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.PortaBalance;
import unique.packagename.features.balance.ResellerHttpBalance;
import unique.packagename.features.balance.VippieBalance;
import unique.packagename.features.callback.ICallbackHandler;
import unique.packagename.features.callback.VPSCallback;
import unique.packagename.features.checkrate.CheckRateStub;
import unique.packagename.features.checkrate.HttpCheckRate;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.checkrate.ResellerHttpCheckRate;
import unique.packagename.features.checkrate.VippieHttpCheckRate;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.payment.PaymentsProvider;

public class FeaturesManager implements IFeaturesManager {

    /**
     * Holds the single instance and is written only inside the synchronized block in getInstance.
     */
    private static IFeaturesManager sInstance = null;

    private IBalanceHandler mBalanceHandler;
    private ICheckRateHandler mCheckRateHandler;

    private ICallbackHandler mCallbackHandler;

    private PaymentsProvider mPaymentsProvider;

    private AvatarShape mAvatarShape;

    private GeolocationManager mGeolocationManager;

    /**
     * Private, so instances come only from getInstance; the handlers built here last as long as
     * the singleton.
     */
    private FeaturesManager() {
        mBalanceHandler = createBalanceHandler();
        mCheckRateHandler = createCheckRateHandler();
        mCallbackHandler = createCallbackHandler();
        mGeolocationManager = new GeolocationManager();
    }

    public static IFeaturesManager getInstance() {
        // Taking the class lock on every call stops two threads that race on the first call from
        // both building an instance; later calls still take the lock but skip creation.
        synchronized (FeaturesManager.class) {
            if (sInstance == null) {
                sInstance = new FeaturesManager();
            }
        }

        return sInstance;
    }

    @Override
    public GeolocationManager getGeolocationManager() {
        return mGeolocationManager;
    }

    @Override
    public IBalanceHandler getBalanceHandler() {
        return mBalanceHandler;
    }

    @Override
    public ICheckRateHandler getCheckRateHandler() {
        return mCheckRateHandler;
    }

    @Override
    public ICallbackHandler getCallbackHandler() {
        return mCallbackHandler;
    }

    @Override
    public PaymentsProvider getPaymentsProvider(Context context) {
        // Created lazily because creation needs a Context; the first caller's Context goes to
        // createProvider, and a non-null result is reused by later calls.
        if (mPaymentsProvider == null) {
            mPaymentsProvider = createProvider(context);
        }
        return mPaymentsProvider;
    }


    // The switch value is the build-time selected balance implementation.
    private IBalanceHandler createBalanceHandler() {
        IBalanceHandler handler;
        // 5 matches no case label, so control jumps to default, which falls through into case 1
        // and picks VippieBalance; any other unlisted value ends the same way.
        switch (5) {
            default:
            case 1:
                handler = new VippieBalance();
                break;
            case 2:
                handler = new ResellerHttpBalance();
                break;
            case 3:
                handler = new HttpBalance();
                break;
            case 4:
                handler = new PortaBalance();
                break;
        }
        return handler;
    }

    // The switch value is the build-time selected check-rate implementation.
    private ICheckRateHandler createCheckRateHandler() {
        ICheckRateHandler handler;
        // 4 matches case 4 directly and gives VippieHttpCheckRate; a value outside 1 to 4 would go
        // to default, fall into case 1 and use CheckRateStub.
        switch (4) {
            default:
            case 1:
                handler = new CheckRateStub();
                break;
            case 2:
                handler = new ResellerHttpCheckRate();
                break;
            case 3:
                handler = new HttpCheckRate();
                break;
            case 4:
                handler = new VippieHttpCheckRate();
                break;
        }
        return handler;
    }

    // The switch value is the build-time selected callback implementation.
    private ICallbackHandler createCallbackHandler() {
        ICallbackHandler handler;
        // 0 matches case 0, so the handler is null and getCallbackHandler returns null, which
        // callers must check before use; only 1 gives VPSCallback.
        switch (0) {
            default:
            case 0:
                handler = null;
                break;
            case 1:
                handler = new VPSCallback();
                break;
        }
        return handler;
    }

    private static PaymentsProvider createProvider(Context context) {
        // Ignores the Context and returns null, so getPaymentsProvider yields null, and since null
        // is never cached it calls this again on each request.
        return null;
    }

}
