package com.norvilia.yungo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norvilia.yungo.custom_classes.RefreshRegistration;
import com.norvilia.yungo.data.local_sp.UserPreference;
import com.norvilia.yungo.data.requests.AppRequests;
import com.norvilia.yungo.view.dialogs.RateAppDialog;
import com.norvilia.yungo.view.dialogs.SimpleDialog;
import com.norvilia.yungo.view.payments.InAppPaymentEventBus;
import com.norvilia.yungo.view.payments.InAppPurchase;
import com.norvilia.yungo.view.payments.PayPalResultEventBus;
import com.norvilia.yungo.view.payments.PaymentConfirmationActivity;
import com.norvilia.yungo.view.payments.StripePaymentEventBus;
import com.norvilia.yungo.view.profile.LocalNumbersActivity;
import com.norvilia.yungo.view.signup.SignupActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher. Shows the splash theme while it starts; without a stored token it opens sign-up,
 * otherwise the bottom navigation with the dial, contacts, recent calls, rates and profile tabs.
 */
public class MainActivity extends BaseActivity {

    public static final String NOTIFICATION_TYPE = "notificationType";

    private BottomNavigationView navigation;
    private final InAppPurchase inAppPurchase = new InAppPurchase();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(UserPreference.getToken())) {
            startActivity(new Intent(this, SignupActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        inAppPurchase.initBillingClient(this);
        navigation = findViewById(R.id.navigation);
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        NavigationUI.setupWithNavController(navigation, host.getNavController());
        // SIP: the service fetches the account (api/call/credentials) and registers.
        new RefreshRegistration().init(this);
        // Firebase hands out the token at the first start, before sign-up, when the API still refuses it.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(AppRequests::sendFirebaseToken);
        if (savedInstanceState == null) {
            handleNotification(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleNotification(intent);
    }

    /** Opens what a notification (or a finished payment) asks for through the notificationType extra. */
    private void handleNotification(Intent intent) {
        String type = intent.getStringExtra(NOTIFICATION_TYPE);
        if (type == null || navigation == null) return;
        switch (type) {
            case "dial":
                navigation.setSelectedItemId(R.id.navigation_dial);
                break;
            case "rates":
                navigation.setSelectedItemId(R.id.navigation_rates);
                break;
            case "profile":
                navigation.setSelectedItemId(R.id.navigation_profile);
                break;
            case "rateApp":
                new RateAppDialog().showRateDialog(this);
                break;
            case "localNumber":
                startActivity(new Intent(this, LocalNumbersActivity.class));
                break;
        }
    }

    /*
     * Top-ups chosen in the top-up dialogs of the rates and profile tabs (ConfirmationDialog), as
     * CallActivity does for its own; while a call screen covers this one, the call screen pays.
     */
    @Subscribe
    public void onEvent(InAppPaymentEventBus bus) {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            inAppPurchase.initProductAdapter(bus.getIndex());
        }
    }

    @Subscribe
    public void onEvent(StripePaymentEventBus bus) {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            startActivity(new Intent(this, PaymentConfirmationActivity.class).putExtra("type", "top_up"));
        }
    }

    /** The PayPal page's result (PayPalActivity posts it from the page's script thread). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PayPalResultEventBus bus) {
        new SimpleDialog().showDialog(this, bus.getMessage());
    }
}
