/*
 * Callbacks a login host receives for the first step, switching login type and hiding events.
 */
package unique.packagename.registration.fragment;

public interface IOnLoginBtnListener {

    enum Type {
        PROVISIONING, EMAIL
    }

    public void onLoginZeroStep(int loginType);

    public void onLoginTypeChangeClicked();

    public void onHiddenChanged(Type type);
}
