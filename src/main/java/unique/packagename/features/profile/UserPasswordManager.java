/*
 * Queries, sets and changes the account password through the "/scp.ashx" web endpoint and reports
 * the outcome to an IUserPasswordManager listener. Each public operation starts its own thread and
 * calls onRequestStart. It then posts name/value pairs through request and maps the returned
 * status string to one callback, finishing with onRequestEnd. Callbacks therefore run on that
 * worker thread, and an exception in the request or in a result callback is reported as
 * onCommunicationError.
 */
package unique.packagename.features.profile;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttpUserAuth;

public class UserPasswordManager {

  /**
   * Parameter names under which the old and new password are posted.
   */
  protected static final String OLD_PASSWORD = "op";
  protected static final String NEW_PASSWORD = "np";

  /**
   * Server status strings, compared to the whole response; anything else, including null, falls
   * through to onPasswordErrorUnknown.
   */
  private static final String PASSWORD_NOT_SET = "438";
  private static final String PASSWORD_EXIST = "437";

  private static final String RESPONSE_OK = "200";
  private static final String WRONG_OLD_PASSWORD = "440";
  private static final String NEW_PASS_IS_EQUAL_TO_OLD = "439";

  private static final String INTERNAL_SERVER_ERROR = "500";

  private static final String PASS_WA_LINK = "/scp.ashx";

  /**
   * Single listener for every callback; it is called from worker threads, so it must hand UI work
   * to its own thread.
   */
  private IUserPasswordManager passManager;

  // Constructors
  public UserPasswordManager(Context mContext, IUserPasswordManager passManager) {
    super();
    this.passManager = passManager;
  }

  // Methods
  public String request(ArrayList<NameValuePair> values) {
    FastPostHttpUserAuth fastPost = new FastPostHttpUserAuth();
    String response = fastPost.request(values, VippieApplication.getWAServersProvider().createUri(PASS_WA_LINK));

    Log.d("UsserPasswordManager response: " + response);
    return response;
  }

  public void checkForPasswordSet() {
    new Thread() {

      @Override
      public void run() {
        // start progress
        passManager.onRequestStart();

        ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(1);

        try {
          // Request with no parameters
          String response = request(null);
          // ANSWER:
          // 437 - set
          // 438 - not set

          if (PASSWORD_NOT_SET.equals(response)) {
            // Reports false for 438 and true for 437.
            passManager.onPasswordExistResult(false);
          } else if (PASSWORD_EXIST.equals(response)) {
            passManager.onPasswordExistResult(true);
          } else {
            passManager.onPasswordErrorUnknown();
          }

        } catch (Exception e) {
          Log.e("DidOfferProvider: error getting numbers array ", e);
          passManager.onCommunicationError();
        }
        // end progress
        passManager.onRequestEnd();
      }
    }.start();
  }

  /**
   * Both passwords travel in one request; each reply triggers exactly one result or error callback
   * before onRequestEnd.
   */
  public void changePassword(final String oldPass, final String newPass) {
    new Thread() {
      public void run() {
        // start progress
        passManager.onRequestStart();

        ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(2);

        try {
          values.add(new BasicNameValuePair(OLD_PASSWORD, oldPass));
          values.add(new BasicNameValuePair(NEW_PASSWORD, newPass));

          String response = request(values);
          // ANSWER:
          // 200 - ok
          // 440 - wrong op
          // 439 - np eq to op

          if (RESPONSE_OK.equals(response)) {
            passManager.onPasswordChangedResult();
          } else if (WRONG_OLD_PASSWORD.equals(response)) {
            passManager.onPasswordErrorWrongOldPassword();
          } else if (NEW_PASS_IS_EQUAL_TO_OLD.equals(response)) {
            passManager.onPasswordErrorNewPassEqualsOld();
          } else {
            passManager.onPasswordErrorUnknown();
          }
        } catch (Exception e) {
          Log.e("DidOfferProvider: error getting numbers array ", e);
          passManager.onCommunicationError();
        }
        // end progress
        passManager.onRequestEnd();
      }
    }.start();
  }

  /**
   * Only the new password is sent, and any reply other than 200 is reported as unknown.
   */
  public void setPassword(final String newPassword) {
    new Thread() {
      public void run() {
        // start progress
        passManager.onRequestStart();

        ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(1);

        try {
          values.add(new BasicNameValuePair(NEW_PASSWORD, newPassword));

          String response = request(values);
          // ANSWER:
          // 200 - ok

          if (RESPONSE_OK.equals(response)) {
            passManager.onPasswordSetResult();
          } else {
            passManager.onPasswordErrorUnknown();
          }

        } catch (Exception e) {
          Log.e("DidOfferProvider: error getting numbers array ", e);
          passManager.onCommunicationError();
        }
        // end progress
        passManager.onRequestEnd();
      }

    }.start();
  }

}
