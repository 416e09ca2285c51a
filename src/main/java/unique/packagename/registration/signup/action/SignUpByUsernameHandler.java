/*
 * Signs up and logs in a user-name account by posting form pairs to the register and authorize
 * paths on a fresh thread, then maps the server's reply onto callbacks of the state provider. Each
 * request calls onStart before posting and onEnd after handling the reply. A failed or empty post
 * is replaced by the text "001", which parses to 1 and is reported as a connection error. Register
 * replies are always read as numeric status codes. Login replies longer than three characters are
 * parsed as JSON holding SIP credentials, which are handed to a profile fetch whose listener
 * reports the account or an error.
 */
package unique.packagename.registration.signup.action;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.http.FastPostHttp;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.util.StringUtils;

public class SignUpByUsernameHandler {

	//error codes
	private static final int REGISTRATION_NOT_ACTIVATED = 445;
	/**
	 * Status codes arrive as the whole response body; the register handler matches 201, 409, 408
	 * and 410, and the login handler matches 400, 406, 451 and 445.
	 */
	private static final int REGISTRATION_WAITING_FOR_ACTIVATION = 201;
	private static final int REGISTRATION_EMAIL_USED = 409;
	private static final int REGISTRATION_BAD_DATA = 400;
	private static final int REGISTRATION_INVALID_LOGIN = 406;
	private static final int REGISTRATION_VIPPIE_ID_USED = 408;
	private static final int REGISTRATION_WRONG_EMAIL = 410;
	private static final int REGISTRATION_TOO_MANY_DEVICES = 451;
	//Login & register service path
	private String WS_REGISTER_VIPPIE_ID = "/register.ashx";
	/**
	 * Each path is turned into a full URI by createUri of the application's server provider right
	 * before each post.
	 */
	private String WS_LOGIN_VIPPIE_ID = "/authorize.ashx";
	/**
	 * Callbacks made inside the run methods below reach this provider on the worker thread, not on
	 * the thread that called register or login.
	 */
	private ISignUpByUsernameStateProvider stateProvider;
	private Context mContext;
	
	public SignUpByUsernameHandler(Context context, ISignUpByUsernameStateProvider stateProvider){
		mContext = context;
		this.stateProvider = stateProvider;
	}
	
	/**
	 * Registers a new VippieID account on a background thread.
	 *
	 */
	public void register(final RegistrationParameters registrationParameters, final RegistrationNumber registrationNumber) {
		
		// Each call starts its own thread, so the blocking post and the reply handling never run
		// on the caller's thread.
		Thread thread = new Thread(){
			@Override
			public void run(){
				// Only user, password and email are sent; passwordConf is not part of the request.
				List<NameValuePair> nameValuePairs = createRegistrationParameters(registrationParameters.user, registrationParameters.password, registrationParameters.email);

				Log.d("SignUpByNumberHandler: id registration");
				stateProvider.onStart();
				
				FastPostHttp httpPoster = new FastPostHttp();
				String response;
				try {
					response = httpPoster.request(nameValuePairs, 
							VippieApplication.getWAServersProvider().createUri(WS_REGISTER_VIPPIE_ID));
					// A null or empty body is handled like a failed post, so the code switch
					// always gets the parseable "001" instead.
					if (StringUtils.isNullOrEmpty(response)) {
						response = handleResponseAsError();
					}
				} catch (Exception e) {
					Log.e("Error sending registration by id request ", e);
					response = handleResponseAsError();
				}
				
				// Reached on every path, including the error substitutes, so each registration
				// ends in one outcome callback followed by onEnd.
				handleCreateResponseAsCode(response, registrationParameters, registrationNumber);
	}
		};
		thread.start();
	}
	
	
	/**
	 * Handle a server response when creating a new VippieID account.
	 * @param response
	 */
	protected void handleCreateResponseAsCode(String response, RegistrationParameters registrationParameters, RegistrationNumber registrationNumber) {
		// Stays 0 when the body is not an integer, for example "OK", which falls to the default
		// branch and onUnknownError.
		int response_code = 0;
		try{
			response_code = Integer.parseInt(response);
			Log.d("RegistrationActivityId: register response code " + response);
		} catch(Exception e){
			e.printStackTrace();
		}

		switch (response_code) {
		// Matches the "001" substitute for a failed or empty post, because Integer.parseInt("001")
		// returns 1.
		case 1:
			stateProvider.onConnectionError();
			break;
		
		case REGISTRATION_EMAIL_USED:
			stateProvider.onUsedEmail(registrationParameters.email);
			break;

		case REGISTRATION_VIPPIE_ID_USED:
			stateProvider.onUsedVippieId(registrationParameters.user);
			break;

		case REGISTRATION_WRONG_EMAIL:
			stateProvider.onWrongEmail(registrationParameters.email);
			break;
			
		// 201 hands both the parameters and the number on to the provider, while the other codes
		// pass only the field they concern.
		case REGISTRATION_WAITING_FOR_ACTIVATION:
			stateProvider.onWaitingForActivation(registrationParameters, registrationNumber);
			break;

		default:
			stateProvider.onUnknownError();
			break;
		}
		
		stateProvider.onEnd();
	}

	/**
	 * Its length of 3 keeps it out of the JSON branch of the login length check, so a failed login
	 * post is read as code 1.
	 */
	private String handleResponseAsError() {
		return "001";
	}
	
	/**
	 * The "code" pair reuses REGISTRATION_CREATE_EMAIL from SignUpByNumberHandler; "os" is fixed
	 * to "and".
	 */
	protected List<NameValuePair> createRegistrationParameters(String user, String pass, String email) {
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("os", "and"));
		nameValuePairs.add(new BasicNameValuePair("un", user));
		nameValuePairs.add(new BasicNameValuePair("up", pass));
		nameValuePairs.add(new BasicNameValuePair("em", email));
		nameValuePairs.add(new BasicNameValuePair("code", SignUpByNumberHandler.REGISTRATION_CREATE_EMAIL));
		return nameValuePairs;
	}
	
	/**
	 * Logs in with a VippieID on a background thread and then fetches the user's profile.
	 * @param context
	 * @param vippieId
	 * @param pass
	 * @param registrationNumber
	 */
	public void loginWithVippieIdFP(final Context context, final String vippieId, final String pass, final RegistrationNumber registrationNumber) {
		Thread thread = new Thread(){
			@Override
			public void run(){

		// Login sends only the "un" and "up" pairs, without the "os" and "code" pairs used by
		// registration.
		List<NameValuePair> nameValuePairs = createloginParameters(vippieId, pass);
		Log.d("SignUpByNumberHandler: id login");
		stateProvider.onStart();

		FastPostHttp httpPoster = new FastPostHttp();
		String response;
		try {
			response = httpPoster.request(nameValuePairs, 
					VippieApplication.getWAServersProvider().createUri(WS_LOGIN_VIPPIE_ID));
			if (StringUtils.isNullOrEmpty(response)) {
				response = handleResponseAsError();
			}
		} catch (Exception e) {
			Log.e("Error sending login by id request ", e);
			response = handleResponseAsError();
		}

		// longer responses carry JSON credentials, short ones are status codes
		if(response.length() > 3){
			handleLoginResponseAsJson(context, response, vippieId, pass, registrationNumber);
		} else {
			// For example "451" has length 3, lands here and reports too many devices; a numeric
			// body of four or more digits goes to the JSON branch instead, fails to parse and
			// reports onUnknownError.
			handleLoginResponseAsCode(response, vippieId, pass, registrationNumber);
		}
	}
		};
		
		thread.start();
	}
	
	/**
	 * Reads the SIP credentials from the login response and fetches the user's profile.
	 * @param context
	 * @param response
	 * @param vippieId
	 * @param pass
	 * @param registrationNumber
	 */
	protected void handleLoginResponseAsJson(Context context, String response, String vippieId, String pass, RegistrationNumber registrationNumber) {
		try {
			JSONObject jObj = new JSONObject(response);
			// getString throws JSONException when "l" or "p" is missing. That path logs and
			// reports onUnknownError before onEnd.
			String sipLogin = jObj.getString("l");
			String sipPassword = jObj.getString("p"); 
			// Both credentials must be non-empty; an empty string for either is reported as a
			// wrong user name or password rather than as a parse error.
			if (!"".equals(sipLogin) && !"".equals(sipPassword)) {
				// The account itself is reported later by MyProfileDownloadedListener; this method
				// still calls onEnd once fetchProfileIfNeeded returns.
				downloadProfile(context, sipLogin, sipPassword, registrationNumber);	
			} else {
				stateProvider.onWrongUserPass();
			}
		} catch(JSONException e) {
			Log.d("Registration Activity login id: error or not a JsonObject", e);
			stateProvider.onUnknownError();
		}
		
		stateProvider.onEnd();
	}
	

	/**
	* Handle a text response from the server.
	 * @param response
	 */
	protected void handleLoginResponseAsCode(String response, String vippieId, String pass, RegistrationNumber registrationNumber) {
		// As in the register handler, a non-numeric body leaves 0 here and ends in onUnknownError.
		int response_code = 0;
		try{
			response_code = Integer.parseInt(response);
			Log.d("RegistrationActivityId: register response code " + response);
		} catch(Exception e){
			e.printStackTrace();
		}

		switch (response_code) {
			case 1:
				stateProvider.onConnectionError();
				break;
	
			// 400 and 406 both report a wrong user name or password.
			case REGISTRATION_BAD_DATA:
				stateProvider.onWrongUserPass();
				break;
	
			case REGISTRATION_INVALID_LOGIN:
				stateProvider.onWrongUserPass();
				break;
	
			case REGISTRATION_TOO_MANY_DEVICES:
				stateProvider.onTooManyDevices();
				break;
				
			case REGISTRATION_NOT_ACTIVATED:
				stateProvider.onNotActivated();
				break;
				
			default:
				stateProvider.onUnknownError();
				break;
		}
		
		stateProvider.onEnd();
	}
	
	
	protected List<NameValuePair> createloginParameters(String vippieId, String pass) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("un", vippieId));
		nameValuePairs.add(new BasicNameValuePair("up", pass));
		return nameValuePairs;
	}

	
	/**
	 * Fetches the profile of a newly logged user if needed.
	 * @param context
	 * @param sipLogin
	 * @param sipPassword
	 * @param registrationNumber
	 */
	private void downloadProfile(Context context, String sipLogin, String sipPassword, RegistrationNumber registrationNumber) {
		// The credentials and registration number are stored in the listener so they can be passed
		// to onAccount together with the fetched profile's phone.
		MyProfileProvider.fetchProfileIfNeeded(context, sipLogin, sipPassword, new MyProfileDownloadedListener(sipLogin, sipPassword, registrationNumber), true);
	}
	
	/**
	 * Non-static, so its callbacks reach the enclosing handler's stateProvider.
	 */
	private class MyProfileDownloadedListener implements MyProfileProvider.OnProfileListener {
		
		private final String sipLogin, sipPassword;
		private RegistrationNumber registrationNumber;

		public MyProfileDownloadedListener(String sipLogin, String sipPassword, RegistrationNumber registrationNumber) {
			this.sipLogin = sipLogin;
			this.sipPassword = sipPassword;
			this.registrationNumber = registrationNumber; 
		}
		
		@Override
		public void onProfileDownloaded(IMyProfile profile) {
			// The phone comes from the fetched profile, while the SIP login and password are the
			// ones read from the login reply.
			stateProvider.onAccount(sipLogin, sipPassword, profile.getPhone(), registrationNumber);
		}

		@Override
		public void onProfileError() {
			// A profile failure is reported as an unknown error; this listener makes no onEnd
			// call.
			stateProvider.onUnknownError();
		}
	}
}
