package com.norvilia.yungo.data.requests;

import com.norvilia.yungo.data.local_sp.UserPreference;
import com.norvilia.yungo.data.local_sp.model.Device;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_requests.FinanceAutoRechargeRequest;
import com.norvilia.yungo.model.remote_responses.DeviceTokenRequest;
import com.norvilia.yungo.utils.EAuth;

import io.reactivex.schedulers.Schedulers;

/**
 * API calls whose answer nobody waits for: sent on the io scheduler, errors only printed.
 */
public class AppRequests {

    /** Auto-recharge tops the balance up by this many dollars ... */
    static final int RECHARGE_AMOUNT = 10;
    /** ... when it falls below this many dollars. */
    static final int RECHARGE_THRESHOLD = 1;

    /** Registers this device's Firebase messaging token for pushes. */
    public static void sendFirebaseToken(String token) {
        DeviceTokenRequest request = new DeviceTokenRequest();
        request.setToken(token);
        Device device = UserPreference.getUser().getDevice();
        if (device != null) {
            request.setDeviceId(device.getDeviceId());
        }
        YungoApi.Provider.getApi().sendFirebaseToken(EAuth.AUTHORIZE.get(), request)
                .subscribeOn(Schedulers.io())
                .subscribe(responseBody -> responseBody.close(), Throwable::printStackTrace);
    }

    /** Turns the balance auto-recharge (from the saved card) on or off. */
    public static void enableBalanceAutoRecharge(boolean enable) {
        FinanceAutoRechargeRequest request = new FinanceAutoRechargeRequest();
        request.setEnable(enable);
        request.setRechargeAmount(RECHARGE_AMOUNT);
        request.setThreshold(RECHARGE_THRESHOLD);
        YungoApi.Provider.getApi().financeAutoRechargeRequest(EAuth.AUTHORIZE.get(), request)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                }, Throwable::printStackTrace);
    }

    /** Stops the automatic renewal of an owned plan. */
    public static void cancelOwnedProduct(int ownedProductId) {
        YungoApi.Provider.getApi().cancelOwnedProduct(EAuth.AUTHORIZE.get(), ownedProductId)
                .subscribeOn(Schedulers.io())
                .subscribe(responseBody -> responseBody.close(), Throwable::printStackTrace);
    }
}
