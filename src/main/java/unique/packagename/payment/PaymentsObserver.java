/*
 * Callbacks a payments provider uses to report whether payments are supported and how a purchase
 * ended.
 */
package unique.packagename.payment;

public interface PaymentsObserver {

    void onPaymentSupported(boolean supported);

    void onPurchaseResponse(ConstantsUtils.PurchaseState purchaseState);

}
