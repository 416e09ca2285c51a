/*
 * Screen that asks the features manager's check-rate handler for the destination, rate and
 * duration of a dialling prefix, then shows the answer. When the launching intent carries
 * EXTRA_PREFIX, the query runs at once and the input field and check button are hidden; otherwise
 * the user types a prefix and presses check. Results arrive through a listener registered in
 * onCreate and removed in onDestroy. They pass through a Handler, which sets the text views.
 */
package unique.packagename.dialer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.widget.Button;

public class CheckrateActivity extends VippieActivity {

	public static final String EXTRA_PREFIX = "EXTRA_PREFIX";

	private static final int MSG_CHECK_RATE_INFO = 1;

	private ICheckRateHandler mCheckRateHandler;

	private String mPrefix;

	private EditText mPrefixEdit;
	private TextView mDestinationText;
	private TextView mDurationText;
	private TextView mRateText;
	private Button mButtonCheck;
	private Button mButtonCancel;
	private TextView mTitle;

	/**
	 * The rate info is wrapped in a MSG_CHECK_RATE_INFO message, so the views are set in mHandler
	 * rather than inside the callback.
	 */
	private ICheckRateHandler.ICheckRateListener mCheckRateListener = new ICheckRateHandler.ICheckRateListener() {

		@Override
		public void onCheckRate(ICheckRateHandler.RateInfo rateinfo) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_RATE_INFO,
					rateinfo));
		}

		@Override
		public void onError() {
			
		}
	};
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHECK_RATE_INFO:
				ICheckRateHandler.RateInfo rateinfo = (ICheckRateHandler.RateInfo) msg.obj;
				mDestinationText.setText(rateinfo.mDestination);
				mRateText.setText(rateinfo.mRate);
				mDurationText.setText(rateinfo.mDuration);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCheckRateHandler = VippieApplication.getFeaturesManager()
				.getCheckRateHandler();

		// Without a check-rate handler, the activity closes before any layout is set, and the null
		// check in onDestroy then skips unregistering.
		if (mCheckRateHandler == null) {
			finish();
			return;
		}

		setContentView(R.layout.checkrate);

		mPrefix = getIntent().getStringExtra(EXTRA_PREFIX);
		mTitle = (TextView) findViewById(R.id.checkrate_title);
		mTitle.setText(R.string.checkrate_title);	
		mPrefixEdit = (EditText) findViewById(R.id.checkrate_prefix);
		mDestinationText = (TextView) findViewById(R.id.checkrate_info_destination_value);
		mRateText = (TextView) findViewById(R.id.checkrate_info_rate_value);
		mDurationText = (TextView) findViewById(R.id.checkrate_info_duration_value);

		mButtonCheck = (Button) findViewById(R.id.checkrate_btn_checkrate);
		mButtonCancel = (Button) findViewById(R.id.checkrate_btn_cancel);

		mButtonCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed text replaces any prefix taken from the intent before each check.
				mPrefix = mPrefixEdit.getText().toString();
				checkRate();
			}
		});

		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mCheckRateHandler.registerListener(mCheckRateListener);
		// A preset prefix hides the manual controls and queries right away; an empty preset string
		// passes this check, but checkRate then returns without querying.
		if (mPrefix != null) {
			mPrefixEdit.setVisibility(View.GONE);
			mButtonCheck.setVisibility(View.GONE);
			checkRate();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCheckRateHandler != null) {
			mCheckRateHandler.unregisterListener(mCheckRateListener);
			mCheckRateHandler = null;
		}
	}

	protected final void checkRate() {
		// A null or empty prefix returns early and leaves earlier results on screen; otherwise the
		// old results are cleared so stale values don't remain while waiting.
		if (mPrefix == null || mPrefix.length() == 0) {
			return;
		}

		mDestinationText.setText(null);
		mRateText.setText(null);
		mDurationText.setText(null);
		
		try {
			final AndroidSettings s = VippieApplication.getSettings();
			// Sends the user name and password from the application settings along with the
			// prefix; any exception is logged, and the cleared fields stay empty.
			mCheckRateHandler.check(this, s.getUserName(), s.getPassword(),
					mPrefix);
		} catch (Exception e) {
			Log.e(e);
		}
	}

}
