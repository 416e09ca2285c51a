/*
 * Builds the rent confirmation from a layout, shows it, and fills in the balance and card split
 * and the billing period once the balance request returns. The Rent now button sends a checkout
 * request for the reservation. The dismiss listener set in showDialog sends the cancellation
 * request. A successful checkout removes that listener before opening the main screen and logging
 * an analytics event, so only abandoned or failed rentals cancel. showDialog must run first,
 * because the other methods and handlers use the dialog and progress bar it sets up.
 */
package com.norvilia.yungo.view.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvilia.yungo.MainActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.data.requests.FinanceCheckoutDidRequest;
import com.norvilia.yungo.model.remote_responses.PricesItem;
import com.norvilia.yungo.utils.EAuth;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

/**
 * Confirmation dialog for renting a number. It shows how the price is split between the account
 * balance and the card. Every dismissal before a successful checkout, from the close icon or
 * otherwise, asks the server to cancel the reservation.
 */
public class RentPaymentDialog {

    private AlertDialog dialog;
    private ProgressBar progressBar;
    private int reservationId;
    /**
     * Read only by the checkout success handler, where it becomes the country parameter of the
     * analytics event.
     */
    private String countryName;

    public RentPaymentDialog() {
    }

    public void showDialog(Context context, PricesItem price, int reservationId, String countryName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View view = inflater.inflate(R.layout.dialog_rent_payment, null);
        builder.setView(view);
        dialog = builder.create();
        this.reservationId = reservationId;
        ImageView closeIcon = view.findViewById(R.id.iv_close_confirmation_dialog);
        // Goes through dismissDialog, so the close icon also fires the dismiss listener and sends
        // the cancellation request.
        closeIcon.setOnClickListener(v ->
                dismissDialog()
        );
        // The lambda captures the method parameter, not the field, so the cancelled reservation is
        // the one passed to this call.
        dialog.setOnDismissListener(dialogInterface ->
                didCancelReservation(reservationId));
        view.findViewById(R.id.btn_rent_now).setOnClickListener(l -> {
            // A visible progress bar marks a checkout in flight, so repeated taps send only one
            // request until the error handler hides the bar again.
            if (progressBar.getVisibility() == View.VISIBLE) return;
            rentCheckoutRequest(reservationId, context);
            progressBar.setVisibility(View.VISIBLE);
        });
        dialog.show();
        // Runs asynchronously: the price fields stay at their layout defaults until the balance
        // response arrives on the main thread.
        customerBalance(view, price);
        // Assigned after the click listener is attached; the listener reads the field only when
        // tapped, by which time it is set.
        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        this.countryName = countryName;
    }


    /**
     * The null check lets callers invoke this before showDialog without a crash; a shown dialog is
     * dismissed through the listener path.
     */
    public void hideDialog() {
        if (dialog != null)
            dismissDialog();
    }

    /**
     * The dismiss listener cancels the reservation, once: a dialog already dismissed stays quiet.
     * Only the server request result is logged, and errors are only printed, so the caller never
     * learns whether the cancellation succeeded.
     */
    private void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * The payment source is always 1 here, and the payment method id is whatever
     * SharedPreferencesHelper has stored; the request runs on the io scheduler and both handlers
     * run on the main thread.
     */
    private void rentCheckoutRequest(int reservationId, Context context) {
        FinanceCheckoutDidRequest requestObject = new FinanceCheckoutDidRequest();
        requestObject.setPaymentSource(1);
        requestObject.setPaymentMethodId(SharedPreferencesHelper.getPaymentSourceId());
        requestObject.setReservationId(reservationId);
        YungoApi.Provider.getApi().financeCheckoutDidRequest(EAuth.AUTHORIZE.get(), requestObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            Log.w("GURU", response.toString());
                            // Clearing the listener first means any later dismissal of this dialog
                            // no longer cancels the reservation that was just paid for.
                            dialog.setOnDismissListener(null);
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("notificationType", "localNumber");
                            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity instance is
                            // brought forward and the activities above it are removed, rather than
                            // stacking a new copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(intent);
                            String userName = PreferenceManager.getDefaultSharedPreferences(context).
                                    getString("user name", "");
                            // The user id is the part of the stored value before the first '$';
                            // for example, "42$name" gives 42.
                            int dollarIndex = userName.indexOf('$');
                            int userId = Integer.parseInt(userName.substring(0, dollarIndex));

                            Bundle bundle = new Bundle();
                            bundle.putString(context.getString(R.string.param_country), countryName);
                            bundle.putInt(context.getString(R.string.param_user_id), userId);
                            FirebaseAnalytics.getInstance(context).logEvent(context.getString(R.string.did_rent_payment), bundle);
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            // Hiding the bar reopens the Rent now button guard, so the user can
                            // retry after the failure toast.
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(context, context.getString(R.string.payment_failure), Toast.LENGTH_SHORT).show();
                        });
    }

    /**
     * A failed balance request is only printed, which leaves the split and period fields unfilled.
     */
    private void customerBalance(View view, PricesItem rentPrice) {
        YungoApi.Provider.getApi().getCustomerBalance(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    TextView rentChargeBalanceTV = view.findViewById(R.id.rent_charge_from_balance_value);
                    TextView chargeFromCardTV = view.findViewById(R.id.charge_from_card_value);
                    double chargeFromBalance = response.getBalance();
                    double chargeFromCard;
                    // The balance covers at most the price. For a price of 10 and a balance of
                    // 12.5, it shows $10.00 from balance and $0 from card. For a balance of 4, it
                    // shows $4.00 and $6.00. An equal balance takes the else branch and shows
                    // $0.00 from card.
                    if (chargeFromBalance > rentPrice.getPrice()) {
                        chargeFromCard = 0;
                        chargeFromBalance = rentPrice.getPrice();
                        rentChargeBalanceTV.setText("$" + String.format(Locale.getDefault(), "%.2f", chargeFromBalance));
                        chargeFromCardTV.setText("$" + ((int) chargeFromCard));
                    } else {
                        chargeFromCard = rentPrice.getPrice() - response.getBalance();
                        rentChargeBalanceTV.setText("$" + String.format(Locale.getDefault(), "%.2f", chargeFromBalance));
                        chargeFromCardTV.setText("$" + String.format(Locale.getDefault(), "%.2f", chargeFromCard));
                    }

                    TextView rentPeriodValueTV = view.findViewById(R.id.rent_period_value);
                    // Periods above 1 use the plural string, so 3 becomes "3" followed by the
                    // months text, and 1 uses the singular.
                    rentPeriodValueTV.setText(rentPrice.getBillingPeriod() > 1 ? rentPrice.getBillingPeriod() + view.getResources().getString(R.string.months):
                            rentPrice.getBillingPeriod() + view.getResources().getString(R.string.month));

                }, Throwable::printStackTrace);
    }

    /**
     * Fire-and-forget: the result is only logged under the "GURU" tag and errors are printed.
     */
    private void didCancelReservation(int reservationId) {
        YungoApi.Provider.getApi().didCancelReservation(EAuth.AUTHORIZE.get(), reservationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> Log.w("GURU", response.toString()),
                        Throwable::printStackTrace);
    }
}
