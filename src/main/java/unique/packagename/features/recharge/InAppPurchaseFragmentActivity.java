/*
 * Shows a recharge screen that lists top-up amounts fetched by a SOAP request and sells them
 * through the Google Play in-app billing service, which is bound over AIDL. Tapping a row first
 * gets a transaction id from the app's own server on a background task. It then asks the billing
 * service for a buy intent and launches it with request code 1001. onActivityResult finalizes the
 * purchase on the remote server in a background thread and consumes it, and purchases already
 * owned when the service connects go through the same finalize-and-consume path. Balance updates
 * reach the screen through a Handler on the main thread, and every dialog built by createDialog
 * closes the screen when confirmed.
 */
package unique.packagename.features.recharge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalvatra.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.FeaturesManager;
import unique.packagename.features.balance.Balance;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.features.balance.bonus.BonusGetActivity;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.http.GooglePaymentFinalize;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.SoapAction;
import unique.packagename.http.SoapActionResponse;
import unique.packagename.http.SoapRequestAsyncTask;
import unique.packagename.payment.ConstantsUtils;
import unique.packagename.payment.PaymentsObserver;
import unique.packagename.payment.PaymentsProvider;
import unique.packagename.widget.LinearListView;

public class InAppPurchaseFragmentActivity extends VippieActionBarActivity {

	/**
	 * Message codes for mHandler: MSG_SET_BALANCE carries the formatted balance string in obj, and
	 * MSG_GET_BALANCE asks the balance handler for a refresh.
	 */
	private static final int MSG_SET_BALANCE = 5;
	private static final int MSG_GET_BALANCE = 10;
	/**
	 * Ids passed to showDialog and turned into dialogs by onCreateDialog.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_SIP_NOT_REGISTERED = 3;
	

	/**
	 * The pattern "0" prints amounts with no decimals and rounds half-even, so 10.0 shows as "10"
	 * and 9.6 as "10".
	 */
	private static final DecimalFormat VALUE_WITH_CURR = new DecimalFormat("0");
	private static final DecimalFormat VALUE_TOP_BALANCE = new DecimalFormat("0.00");

	private LinearListView mRechargeList;

	private TextView mBalanceText;

	private IBalanceHandler mBalanceHandler;

	/**
	 * Owns the billing service connection; its mService stays null until onServiceConnected runs.
	 */
	private GooglePay mPay;
	/**
	 * Currently used payment provider
	 */
	private PaymentsProvider mPaymentProvider;

	/**
	 * Created with the activity, so setupInAppPayments and onStart register the same observer
	 * instance.
	 */
	private RechargePaymentsObserver mRechargePaymentsObserver = new RechargePaymentsObserver();

	private String mAccountType;

	private FirebaseAnalytics mFirebaseAnalytics;

	private Context mContext;

	/**
	 * Created on the main thread during activity construction, so its messages run on the main
	 * looper. Callbacks that may arrive on other threads post here before they touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_BALANCE:
				String balance = (String) msg.obj;
				SpannableString spannableBalance  =  prepareBalanceBtnText(balance);

				mBalanceText.setText(spannableBalance);
				break;
			case MSG_GET_BALANCE:
				// Fetched again from the features manager rather than read from mBalanceHandler,
				// which onDestroy sets to null.
				IBalanceHandler bh = VippieApplication.getFeaturesManager().getBalanceHandler();
				if (bh != null) {
					bh.check(getContext(), IBalanceHandler.OnAction.REFRESH);
				}
				break;
			}
		}

		// On screens of 120 dpi or less the balance is returned as plain text. Above that, a
		// RelativeSizeSpan enlarges the whole text 1.2 times, unless the density is exactly 160.
		private SpannableString prepareBalanceBtnText(String balance) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			SpannableString spannableBalance =  new SpannableString(balance);
			if(metrics.densityDpi>120){
				spannableBalance  =  new SpannableString(balance);
				if(metrics.densityDpi==160){
					spannableBalance.setSpan(new RelativeSizeSpan(0.7f), 0, 0, 0);
				}else {
					spannableBalance.setSpan(new RelativeSizeSpan(1.2f), 0, spannableBalance.length(), 0);
				}
			}

			return spannableBalance;
		}
	};
	private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener() {
		@Override
		public void onError() {

		};
		@Override 
		public void onBalance(Balance balance) {
			// The balance is routed through mHandler, so mBalanceText is updated on the main
			// thread.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balance.getFormatedBalance()));
		}
		@Override public void onBonus(CopyOnWriteArrayList<BonusItem> bonusList){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
 
				}
			});
		}

	};

	private void parseBalanceAndSet(String balance) {
		mBalanceText.setText(balance);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.recharge_list);
		mContext = this;
		// Binding finishes asynchronously, so mService is not yet available when the widgets are
		// set up or when queryForItems runs.
		initGooglePay();
		initLayoutWidgets();

		// The first check that returns true decides the payment mode. With the current fixed
		// return values, webPaymentsEnabled wins and setupWebPayments runs.
		if (inAppPaymentsEnabled()) {
			setupInAppPayments();
		} else if (webPaymentsEnabled()) {
			setupWebPayments();
		} else if (webPaymentsDisabled()) {
			disabledWebPayments();
		}

		// Requests the amount list whatever the payment mode; rows appear once the SOAP response
		// sets the adapter.
		mPay.queryForItems();
	}

	private void initGooglePay() {
		mPay = new GooglePay();
		// The explicit package is needed because newer Android versions reject bindService with an
		// implicit intent.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Bound through the application context, so unbind must use that same context. bindService
		// returns false if the billing service cannot be found.
		boolean bind = getApplicationContext().bindService(serviceIntent, mPay.mServiceConn, Context.BIND_AUTO_CREATE);
		Log.d("RechargeActivity google service bind result: " + bind);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setupWebPayments() {
	}

	private void disabledWebPayments() {
	}

	private boolean webPaymentsDisabled() {
		
		return false;
	}

	private void openWebPayments() {
		
		Intent intent = new Intent(this, TopUpPopUp.class);
		startActivity(intent);
	}

	private boolean webPaymentsEnabled() {
		
		return true;
	}

	private boolean inAppPaymentsEnabled() {
		
		return false;
	}

	private void setupInAppPayments() {
		// Without a registered SIP account, a dialog is shown whose OK button finishes the
		// activity.
		if (!VippieApplication.getSipManager().isRegistered()) {
			showDialog(DIALOG_SIP_NOT_REGISTERED);
		} else {
			// The registered observer later receives onPaymentSupported, which either loads the
			// amount list or shows the not-supported dialog.
			mPaymentProvider = FeaturesManager.getInstance().getPaymentsProvider(this);
			mPaymentProvider.registerObserver(mRechargePaymentsObserver);
			mPaymentProvider.setAction(PaymentsProvider.PaymentAction.RECHARGE);
			if (mPaymentProvider.isPaymentsSupported() == false) {
				showDialog(DIALOG_CANNOT_CONNECT_ID);
			}
		}
	}


	public static void openGetMoreWebsite(Context context){
		Intent intent = new Intent(context, BonusGetActivity.class);
		context.startActivity(intent);
	}
	/**
	 * Wires the list and balance views, shows any cached balance at once and then asks for a fresh
	 * one through mHandler.
	 */
	private void initLayoutWidgets() {
		mRechargeList = (LinearListView) findViewById(R.id.recharge_list);
		mRechargeList.setVisibility(View.VISIBLE);
		// payment account type: 1 - Google Play, 2 - Amazon
		switch(3){
		case 1:
			mAccountType = "Google Play";
			break;
		case 2:
			mAccountType = "Amazon";
			break;
		}
		mBalanceText = (TextView) findViewById(R.id.recharge_balance);

		// May be null; in that case no listener is registered and no cached balance is shown.
		mBalanceHandler  = VippieApplication.getFeaturesManager().getBalanceHandler();
		boolean balanceSet = false;
		String currentBalance = null;
		if (mBalanceHandler != null) {
			mBalanceHandler.registerListener(mBalanceListener);

			Balance balance = mBalanceHandler.getCurrentBalance();
			if (balance != null) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balance.getFormatedBalance()));
			}
		}
		// Sent even when no cached balance exists; the refreshed value comes back through
		// mBalanceListener.onBalance.
		mHandler.sendEmptyMessage(MSG_GET_BALANCE);
		if (balanceSet) {
			parseBalanceAndSet(currentBalance);
		}
	}

	/**
	 * Called from a row click with that row's position in the adapter set by
	 * GetRechargeAmountListSoapRequest.
	 */
	private void requestPurchaseOnItemClick(int position) {
		ChargeAmountsAdapter listAdapter = (ChargeAmountsAdapter) mRechargeList.getAdapter();
		if (listAdapter != null) {
			RechargeAmount item = listAdapter.getItem(position);
			if (item != null) {

				// The purchase starts only once a balance is known; with no current balance the
				// click is ignored.
				Balance balance = mBalanceHandler.getCurrentBalance();
				if (balance == null) {
					return;
				}
				// For an item with an amount, the id is the package name plus the integer amount,
				// so 10.0 gives "<package>.10". An item built from a description alone returns
				// that description.
				String id = item.getProductId();
				mFirebaseAnalytics.logEvent(getString(R.string.firebase_buy_in, item.getAmount().intValue()), null);
		 		Log.d("InAppPurchaseFragmentActivity Purchase id: " + id);
				// buyItem fetches a transaction id off the main thread before it launches the
				// billing flow.
				mPay.buyItem(id);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-registers the observer that onStop removed; mPaymentProvider is set only in
		// setupInAppPayments.
		if (mPaymentProvider !=  null) mPaymentProvider.registerObserver(mRechargePaymentsObserver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mPaymentProvider != null) {
			mPaymentProvider.unregisterObserver();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBalanceHandler != null) {
			mBalanceHandler.unregisterListener(mBalanceListener);
			mBalanceHandler = null;
		}

		if (mPaymentProvider != null) {
			mPaymentProvider.close();
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			dialog = createDialog(getString(R.string.billing_cannot_connect_title), getString(R.string.billing_cannot_connect_message, mAccountType));
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(getString(R.string.billing_not_supported_title), getString(R.string.billing_not_supported_message));
			break;
		case DIALOG_SIP_NOT_REGISTERED:
			dialog = createDialog(getString(R.string.billing_not_supported_title), getString(R.string.regstate_default_error));
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code BuyItemAsyncTask uses when it launches the Play purchase
		// intent.
		if (requestCode == 1001) {

			// The purchase JSON and its signature arrive as extras from the billing flow and are
			// sent unchanged to the server.
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// Only a RESULT_OK purchase is finalized and consumed; other result codes leave the
			// purchase untouched here.
			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					final String purchaseToken = jo.getString("purchaseToken");
					final String signedData = data.getStringExtra("INAPP_PURCHASE_DATA");

					// finalize on a background thread
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							finalizeTransactionOnRemoteServer(signedData, dataSignature);
						}

					});
					t.start();

					// Consumption starts on another thread at the same time as finalization. In
					// Play billing, a consumed item can be bought again.
					mPay.consumePurchase(purchaseToken);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 
	 * @param signedData
	 *            signed JSON string (signed, not encrypted)
	 * @param signature
	 *            string containing the signature of the purchase data that was signed with the private
	 *            key of the developer. The data signature uses the RSASSA-PKCS1-v1_5 scheme.
	 * @return notification ids of the successfully finalized products
	 */
	private List<String> finalizeTransactionOnRemoteServer(String signedData, String signature) {

		// Sends the signed purchase to the server synchronously, so both callers run this on a
		// background thread. Each result is a JSON object with status, notificationId and orderId;
		// status "0" adds the notificationId to the returned list. A JSON error stops the loop but
		// keeps the ids already collected.
		List<String> notifyList = new ArrayList<String>();
				
		FinalizeTransactionTask actionTask = new FinalizeTransactionTask(this);
		IHttpAction action = new GooglePaymentFinalize(signedData, signature);
		HttpActionResponse httpResponse = actionTask.runInSyncMode(action);

		if (HttpActionResponse.Status.OK.equals(httpResponse.getStatus())) {

			String[] jsonResults = httpResponse.getResults();

			if (jsonResults != null) {
				// The balance is refreshed whenever results come back, whatever each product's
				// status.
				mBalanceHandler.check(this, IBalanceHandler.OnAction.REFRESH);
				// Parse the results and collect the products to notify
				try {
					for (String prdStr : jsonResults) {
						JSONObject prd = new JSONObject(prdStr);
						String status = prd.getString("status");
						String notifyId = prd.getString("notificationId");
						String orderId = prd.getString("orderId");
						if ("0".equals(status)) {
							notifyList.add(notifyId);
							Log.d(String.format("BillingService.FinalizeTransaction OK, will send notification to Google Checkout for product orderId:%s, notificationId:%s", orderId, notifyId));
						} else {
							Log.d(String.format("BillingService.FinalizeTransaction FAIL, product will not notify orderId:%s, notificationId:%s status:%s reason:%s", orderId, notifyId, status, prd.getString("message")));
						}
					}
				} catch (JSONException e) {
					Log.e( "BillingService: problem with parsing response", e);
				}
			}

		} else {
			 // A failed request still refreshes the balance, so the screen reflects whatever the
			 // server recorded.
			 mBalanceHandler.check(this, IBalanceHandler.OnAction.REFRESH);
			Log.w( "BillingService.FinalizeTransaction FAILED");
		}
 		return notifyList;
	}

	@Override
	protected void onPause() {
		// Unbinds only when the activity is finishing, so a screen that is merely paused keeps its
		// billing connection.
		if ( isFinishing() ){

			if (mPay != null){
				//Releases resources.
				try {
					mPay.unbind();
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}


		super.onPause();
	}

	/**
	 * Creates alert dialog
	 * @param title - title of the dialog
	 * @param message - message of the dialog
	 * @return alert dialog instance
	 */
	private Dialog createDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title != null) {
			builder.setTitle(title);
		}
		// The dialog cannot be cancelled, so the user's only way out is OK, which finishes the
		// activity.
		builder.setIcon(android.R.drawable.stat_sys_warning).setMessage(message).setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		return builder.create();
	}

	@Override
	public String getName() {
		return getString(R.string.in_app_purchase_title);
	}

	/** Payments observer */
	private class RechargePaymentsObserver implements PaymentsObserver {

		@Override
		public void onPaymentSupported(boolean isSupported) {
			// When billing is supported, the amount list is loaded with no progress dialog.
			if (isSupported) {
				GetRechargeAmountListSoapRequest request = new GetRechargeAmountListSoapRequest(InAppPurchaseFragmentActivity.this, false);
				request.execute();
			} else {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		}

		@Override
		public void onPurchaseResponse(ConstantsUtils.PurchaseState responseState) {
			Log.d(String.format("RechargeActivity: Purchase finished with state: %s", responseState.name()));
		}
	}

	/**
	 * Used only through runInSyncMode, which hands the response straight back, so the async
	 * callback is left empty.
	 */
	private class FinalizeTransactionTask extends HttpRequestAsyncTask {
		private HttpAction mAction;
		public FinalizeTransactionTask(Context context) {
			super(context);

		}
		@Override
		public void onResponseResult(HttpActionResponse actionResponse) {

		}

	}

	/**
	 * This class extends AsyncTask which is responsible for making SOAP request to
	 * get charge amounts. After request is done, result
	 * is passed to {@link GetRechargeAmountListSoapRequest#onResponseResult(SoapActionResponse)}
	 * method.
	 */
	private class GetRechargeAmountListSoapRequest extends SoapRequestAsyncTask {

		/**
		 * Current action
		 */
		private SoapAction action = new SoapAction.ChargeAmountsSoapAction();

		/**
		 * {@link SoapRequestAsyncTask}
		 * @param context
		 * @param showProgressDialog
		 */
		public GetRechargeAmountListSoapRequest(Context context, boolean showProgressDialog) {
			super(context, showProgressDialog);
		}

		/**
		 * {@link SoapRequestAsyncTask}
		 */
		@Override
		public void onResponseResult(SoapActionResponse response) {
			// On success, the parsed RechargeAmount array replaces the list adapter; on failure,
			// the list keeps its previous contents.
			if(response.getStatus() == SoapActionResponse.RESPONSE_CODE_OK) {
				RechargeAmount[] result  = (RechargeAmount[]) action.parseResponse(response.getResponse());
				Log.d(String.format("GetRechargeAmountListSoapRequest: Response status: OK : %s", Arrays.toString(result)));

				mRechargeList.setAdapter(new ChargeAmountsAdapter(InAppPurchaseFragmentActivity.this, R.layout.recharge_list_row, result));
			} else {
				Log.d("GetRechargeAmountListSoapRequest: Response status: FAILED");
			}
		}

		/**
		 * {@link SoapRequestAsyncTask}
		 */
		@Override
		public SoapAction getRequest() {
			return action;
		}
	}// :: GetRechargeAmountListSoapRequest

	/**
	 * An {@link ArrayAdapter} subclass for showing data on recharge activity
	 */
	class ChargeAmountsAdapter extends ArrayAdapter<RechargeAmount> {

		/** Desired amount of background images */
		private static final int VALUE_BG_IMAGES_AMOUNT = 5;

		/** Array of {@link RechargeAmount} */
		private final RechargeAmount[] mAmountsArray;

		/**
		 * {@link ArrayAdapter}
		 * @param context
		 * @param viewId
		 * @param array
		 */
		public ChargeAmountsAdapter(Context context, int viewId, RechargeAmount[] array) {
			super(context, viewId, array);
			mAmountsArray = array;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row;
			// Reuses convertView when one is given and inflates a new row otherwise.
			if (convertView == null) {
				row = LayoutInflater.from(getContext()).
						inflate(R.layout.recharge_list_row, null);
			} else {
				row = convertView;
			}

			if (mAmountsArray != null) {
				//in order to allow view to manipulate with rounding corners
				if (position == (mAmountsArray.length - 1)) {
					row.setBackgroundResource(R.drawable.rectangle_bottom_cornenrs_radius);
					float scale = InAppPurchaseFragmentActivity.this.getResources().getDisplayMetrics().density;
					// 20dp sides and 8dp top and bottom, converted with +0.5 rounding: at density
					// 2.0, 20*2+0.5=40.5 gives 40 px and 8*2+0.5=16.5 gives 16 px.
					row.setPadding((int)((20 * scale) + 0.5f), (int)((8 * scale) + 0.5f), (int)((20 * scale) + 0.5f), (int)((8 * scale) + 0.5f));
				}

				RechargeAmount entity = mAmountsArray[position];
				if (entity != null) {
					TextView mDesc = (TextView) row.findViewById(R.id.recharge_row_desc);
					TextView mValue = (TextView) row.findViewById(R.id.recharge_row_value);

					// Rows with an amount show a fixed label and the formatted amount, and
					// description-only rows show the description with an empty value. Rows with
					// neither are blanked, so a recycled view shows no old text.
					if (entity.getAmount() != null) {
						mDesc.setText(getText(R.string.recharge_entry_text));
						mValue.setText(Money.getFormatedValueCurrency(VALUE_WITH_CURR.format(entity.getAmount())));

					} else if (entity.getDescription() != null) {

						mDesc.setText(entity.getDescription());
						mValue.setText("");

					} else {
						mDesc.setText("");
						mValue.setText("");
					}
				}

				// The listener captures the final position, so each row starts the purchase of its
				// own item.
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestPurchaseOnItemClick(position);
					}
				});
			}

			return row;
		}
	}

	public class GooglePay {

		public IInAppBillingService mService;
		ServiceConnection mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;

			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Owned purchases are checked as soon as the service connects, so items left
				// unconsumed earlier get finalized and consumed now.
				queryForPurchases();
			}
		};

		/**
		 * Does not use the billing service; it only fetches the amount list from the SOAP backend.
		 */
		public void queryForItems() {
			GetRechargeAmountListSoapRequest request = new GetRechargeAmountListSoapRequest(InAppPurchaseFragmentActivity.this, false);
			request.execute();
		}

		public void buyItem(String id) {
			new BuyItemAsyncTask().execute(id);
		}

		public void unbind() {
			//Releases resources
			if (mService != null) {
				// the service was bound through the application context
				getApplicationContext().unbindService(mServiceConn);
			}
		}

		public void queryForPurchases() {
			try {
				// API version 3, item type "inapp" and a null continuation token request the first
				// page of owned items.
				Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				// Response code 0 means OK in the billing API. The two lists are parallel, so
				// signature i belongs to purchase i.
				if (response == 0) {
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						final String signedData = purchaseDataList.get(i);
						final String dataSignature = signatureList.get(i);
						// Each purchase gets its own thread for server finalization, and
						// consumption starts right after on yet another thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								finalizeTransactionOnRemoteServer(signedData, dataSignature);
							}
						}).start();

						// A JSON error here jumps to the outer catch, which ends the loop and
						// skips the remaining purchases.
						JSONObject jo = new JSONObject(signedData);
						final String purchaseToken = jo.getString("purchaseToken");
						consumePurchase(purchaseToken);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void consumePurchase(final String token) {
			// The AIDL consume call can block, so it runs on a new thread.
			Thread mResponseThread = new Thread() {
				public void run() {
					try {
						mService.consumePurchase(3, getPackageName(), token);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			mResponseThread.start();
		}

		/**
		 * Blocks on an HTTP request and is called from BuyItemAsyncTask.doInBackground. A non-OK
		 * status, or anything other than exactly one result, is thrown as RemoteException. A
		 * result of {"12345"} returns 12345.
		 */
		protected long getTransactionIdFromOwnServer() throws RemoteException {

			GetTransactionIdTask task = new GetTransactionIdTask(InAppPurchaseFragmentActivity.this);
			HttpActionResponse httpResponse = task.runInSyncMode(HttpAction.GooglePaymentId);
			if (!HttpActionResponse.Status.OK.equals(httpResponse.getStatus())) {
				Log.w("BillingService.GetPurchaseInformation Cannot get TransactionId from remote server");
				throw new RemoteException();
			}

			String[] results = httpResponse.getResults();
			if ((results == null) || (results.length != 1)) {
				Log.w("BillingService.GetPurchaseInformation Empty transaction Id");
				throw new RemoteException();
			}

			long transactionId = Long.parseLong(results[0]);
			Log.d(String.format("BillingService.GetPurchaseInformation Received unique transactionId: %d from remote server", transactionId));
			return transactionId;
		}

		private class GetTransactionIdTask extends HttpRequestAsyncTask {

			public GetTransactionIdTask(Context context) {
				super(context);
			}

			/**
			 * Like FinalizeTransactionTask, this is used only through runInSyncMode, so the
			 * callback is empty.
			 */
			public void onResponseResult(HttpActionResponse actionResponse) {

			}
		}

	}

	/**
	 * doInBackground fetches the transaction id on a worker thread, then onPostExecute requests
	 * the buy intent and launches it from the main thread.
	 */
	protected class BuyItemAsyncTask extends AsyncTask<String, String, String> {
		/**
		 * Keeps -1 when the server call throws RemoteException, and that value is then sent as the
		 * payload.
		 */
		long safeCode = -1;
		@Override
		protected String doInBackground(String... params) {

			try {
				safeCode = mPay.getTransactionIdFromOwnServer();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			return params[0];

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// API version 3, the product id, type "inapp" and the transaction id as a decimal
				// payload, so 12345 is sent as "12345".
				Bundle buyIntentBundle = mPay.mService.getBuyIntent(3, getPackageName(), result, "inapp", safeCode + "");
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Request code 1001 routes the purchase result to onActivityResult.
				startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0,
						0, 0);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
}
