package unique.packagename.registration.fragment;

/**
 * Interface for controlling registration type on may screen in single activity
 * screen
 * 
 */
public interface IOnRegistrationBtnListener {

	/**
	 * In SingleActivityRegistration, registrationType is compared with REGISTRATION_NUMBER and
	 * REGISTRATION_EMAIL.
	 */
	public void onRegistrationZeroStep(int registrationType);

	public void onRegistrationTypeChangeClicked();

}
