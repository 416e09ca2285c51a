/*
 * Reads a NotificationModel from the "notification_extra" extra and builds an alert dialog with
 * the app name, icon and message; with no model the activity finishes at once. A notification with
 * no action text gets a single OK button. One with action text gets a dismiss button plus a
 * positive button labelled with that text. Both action buttons cancel the notification by its id
 * and log an analytics event named after the URL and the button, and the positive one also opens a
 * known portal URL in SimpleWebView. Every button closes the activity.
 */
package unique.packagename;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import unique.packagename.dialer.SimpleWebView;
import unique.packagename.util.NotificationUtil;

/**
 * Activity showing a notification's message in an alert dialog, optionally redirecting to a web page.
 */

public class NotificationDialogActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_empty);

        NotificationUtil.NotificationModel pnm = getIntent().getParcelableExtra("notification_extra");
        // With no model there is nothing to show, so the activity closes without a dialog.
        if(pnm == null){
            finish();
        }else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name)).setMessage(pnm.getMessage()).setCancelable(true)
                    .setIcon(R.mipmap.ic_launcher);
            // Built before the buttons are chosen. It is null unless the URL is one of the listed
            // portal pages, and in that case the positive button only dismisses.
            Intent intent = makeRedirectionIntent(this, pnm);
            // A null or empty action means there is no follow-up, so only OK is shown.
            if(TextUtils.isEmpty(pnm.getAction())){
                setDefaultButton(alertDialogBuilder, R.string.button_ok);
            }else{
                setActionButtons(alertDialogBuilder, pnm, intent);
            }
            // The dialog ends up non-cancelable, because each button helper calls
            // setCancelable(false) after the builder's setCancelable(true); the user must press a
            // button to leave.
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private void setActionButtons(AlertDialog.Builder alertDialogBuilder, final NotificationUtil.NotificationModel pnm, final Intent intent){
        setNegativeButton(alertDialogBuilder, R.string.button_dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The manager is obtained for the default notification channel and may be null, in
                // which case the notification stays posted.
                NotificationManager nm = NotificationUtil.createNotificationManager(NotificationDialogActivity.this, getString(R.string.default_notification_channel_id));
                if(nm != null) {
                    nm.cancel(pnm.getId());
                }
                String text = makeEventText(pnm.getUrl(), false);
                // The event name comes from makeEventText and is empty when the URL is not one of
                // the listed pages.
                FirebaseAnalytics.getInstance(NotificationDialogActivity.this).logEvent(text, null);
                dialog.dismiss();
                finish();
            }
        });
        setPositiveButton(alertDialogBuilder, pnm.getAction(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                NotificationManager nm = NotificationUtil.createNotificationManager(NotificationDialogActivity.this, getString(R.string.default_notification_channel_id));
                if(nm != null) {
                    nm.cancel(pnm.getId());
                }
                String text = makeEventText(pnm.getUrl(), true);
                FirebaseAnalytics.getInstance(NotificationDialogActivity.this).logEvent(text, null);
                dialog.dismiss();
                // finish runs after the optional redirect, so the activity closes whether or not a
                // web view was started.
                if(intent != null){
                    startActivity(intent);
                }
                finish();
            }
        });
    }

    /**
     * Builds the analytics event name by matching the lowercased URL against seven portal pages
     * and filling the pressed or dismissed format string with that page's label. For example,
     * pressing the button for the credit page formats firebase_notification_dialog_pressed with
     * firebase_buy_credits_now. Any other URL, or an empty one, gives an empty string.
     */
    private String makeEventText(String url, boolean isPositiveBtn){
        String text = "";
        if(!TextUtils.isEmpty(url)){
            // Lowercasing makes the match ignore case, so a URL written with capitals still
            // matches its page.
            switch(url.toLowerCase()){
                case "https://mobile.portal.example/plan/userplans": {
                    if(isPositiveBtn){
                        text = String.format(getString(R.string.firebase_notification_dialog_pressed), getString(R.string.firebase_active_plans));
                    }else {
                        text = String.format(getString(R.string.firebase_notification_dialog_dismiss), getString(R.string.firebase_active_plans));
                    }
                    break;
                }
                case "https://mobile.portal.example/loyaltyprogram": {
                    if(isPositiveBtn){
                        text = String.format(getString(R.string.firebase_notification_dialog_pressed), getString(R.string.firebase_award_program));
                    }else {
                        text = String.format(getString(R.string.firebase_notification_dialog_dismiss), getString(R.string.firebase_award_program));
                    }
                    break;
                }
                case "https://mobile.portal.example/credit": {
                    if(isPositiveBtn){
                        text = String.format(getString(R.string.firebase_notification_dialog_pressed), getString(R.string.firebase_buy_credits_now));
                    }else {
                        text = String.format(getString(R.string.firebase_notification_dialog_dismiss), getString(R.string.firebase_buy_credits_now));
                    }
                    break;
                }
                case "https://mobile.portal.example/cart/summary": {
                    if(isPositiveBtn){
                        text = String.format(getString(R.string.firebase_notification_dialog_pressed), getString(R.string.firebase_my_cart));
                    }else {
                        text = String.format(getString(R.string.firebase_notification_dialog_dismiss), getString(R.string.firebase_my_cart));
                    }
                    break;
                }
                case "https://mobile.portal.example/plan/purchaseplans": {
                    if(isPositiveBtn){
                        text = String.format(getString(R.string.firebase_notification_dialog_pressed), getString(R.string.firebase_purchase_subscription_plan));
                    }else {
                        text = String.format(getString(R.string.firebase_notification_dialog_dismiss), getString(R.string.firebase_purchase_subscription_plan));
                    }
                    break;
                }
                case "https://mobile.portal.example/virtualnumbers": {
                    if(isPositiveBtn){
                        text = String.format(getString(R.string.firebase_notification_dialog_pressed), getString(R.string.firebase_purchase_virtual_number));
                    }else {
                        text = String.format(getString(R.string.firebase_notification_dialog_dismiss), getString(R.string.firebase_purchase_virtual_number));
                    }
                    break;
                }
                case "https://mobile.portal.example/rate": {
                    if(isPositiveBtn){
                        text = String.format(getString(R.string.firebase_notification_dialog_pressed), getString(R.string.firebase_rates));
                    }else {
                        text = String.format(getString(R.string.firebase_notification_dialog_dismiss), getString(R.string.firebase_rates));
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return text;
    }

    private void setNegativeButton(AlertDialog.Builder alertDialogBuilder, int textID, DialogInterface.OnClickListener clickListener){
        // A textID of 0 or less adds no button. Otherwise the dialog is made non-cancelable, so it
        // can only close through a button.
        if(textID > 0){
            alertDialogBuilder.setNegativeButton(textID, clickListener);
            alertDialogBuilder.setCancelable(false);
        }
    }

    private void setPositiveButton(AlertDialog.Builder alertDialogBuilder, int textID, DialogInterface.OnClickListener clickListener){
        if(textID > 0){
            alertDialogBuilder.setPositiveButton(textID, clickListener);
            alertDialogBuilder.setCancelable(false);
        }
    }

    /**
     * This string overload has no check; the model's action text is used as the label as it
     * stands.
     */
    private void setPositiveButton(AlertDialog.Builder alertDialogBuilder, String text, DialogInterface.OnClickListener clickListener){
        alertDialogBuilder.setPositiveButton(text, clickListener);
        alertDialogBuilder.setCancelable(false);
    }

    private void setDefaultButton(AlertDialog.Builder alertDialogBuilder, int textID){
        if(textID > 0){
            alertDialogBuilder.setPositiveButton(textID, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Closes the dialog and then the activity; this button does not cancel the
                    // notification.
                    dialog.dismiss();
                    finish();
                }
            });
            alertDialogBuilder.setCancelable(false);
        }
    }

    /**
     * Returns a SimpleWebView intent only for the same seven portal pages that makeEventText
     * knows, matched without regard to case, and passes the URL on with its casing unchanged. A
     * null model, an empty URL or any other page gives null.
     */
    private Intent makeRedirectionIntent(Context context, NotificationUtil.NotificationModel notificationModel) {
        Intent intent = null;
        if(notificationModel != null && !TextUtils.isEmpty(notificationModel.getUrl())){
            switch(notificationModel.getUrl().toLowerCase()){
                case "https://mobile.portal.example/plan/userplans":
                case "https://mobile.portal.example/loyaltyprogram":
                case "https://mobile.portal.example/credit":
                case "https://mobile.portal.example/cart/summary":
                case "https://mobile.portal.example/plan/purchaseplans":
                case "https://mobile.portal.example/virtualnumbers":
                case "https://mobile.portal.example/rate":{
                    intent = SimpleWebView.newFromIntentUrl(this, notificationModel.getUrl());
                    break;
                }
                default:{
                    break;
                }
            }
        }
        return intent;
    }
}
