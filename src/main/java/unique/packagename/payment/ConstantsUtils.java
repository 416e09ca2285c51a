package unique.packagename.payment;

/**
 * Constants of the in-app payments.
 */
public class ConstantsUtils {

    /**
     * State of a purchase as the store reports it (purchaseState 0, 1, 2).
     */
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED
    }
}
