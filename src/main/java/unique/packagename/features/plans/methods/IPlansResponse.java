/*
 * Callback pair through which the plan tasks deliver a reply string or an error string on the main
 * thread.
 */
package unique.packagename.features.plans.methods;

public interface IPlansResponse {

    void onResponseReceived(String response);

    void onResponseError(String error);
}
