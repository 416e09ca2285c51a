/*
 * Base for payment providers: subclasses report support, purchase and restore results through
 * mPaymentsObserver, which starts as a no-op stub so they can call it before anyone registers.
 * registerObserver replaces the stub, while unregisterObserver and close set the field to null
 * rather than back to the stub.
 */
package unique.packagename.payment;

import android.content.Context;

public abstract class PaymentsProvider {
    protected Context mContext;
    /**
     * Holds a single observer; registering a second one replaces the first.
     */
    protected PaymentsObserver mPaymentsObserver = new PaymentsObserverStub();

    public enum PaymentAction {
        RECHARGE
    }

    protected PaymentsProvider(Context context) {
        mContext = context;
    }

    public abstract boolean isPaymentsSupported();

    public abstract void setAction(PaymentAction action);

    public abstract void restoreTransaction();

    public abstract boolean requestPurchase(String productId);

    public void registerObserver(PaymentsObserver paymentsObserver) {
        mPaymentsObserver = paymentsObserver;
    }

    public void unregisterObserver() {
        // After this the field is null, not the stub, so the no-op default only covers the time
        // before the first unregister or close.
        mPaymentsObserver = null;
    }

    public void close() {
        unregisterObserver();
    }

    public static class PaymentsObserverStub implements PaymentsObserver {

        @Override
        public void onPaymentSupported(boolean supported) {
        }

        @Override
        public void onPurchaseResponse(ConstantsUtils.PurchaseState purchaseState) {
        }
    }
}
