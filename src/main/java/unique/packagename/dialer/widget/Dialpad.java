/*
 * Dialer keypad view that keeps the typed number in a text view, reformats it after each key
 * release, and shows under it either a free-call label or a rate. After a key release, a check is
 * queued on mHandler, either delayed 2000 ms or sent at once for the dialer action key. When that
 * check runs, the number is first searched for as a Vippie user, and only when none is found is
 * the rate handler asked. Search and rate replies are dropped unless they still match the number
 * on screen. Sounds, vibration, digits-only labels and rate registration are switched through
 * public setters.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.widget.buttons.BackspaceButton;
import unique.packagename.dialer.widget.buttons.DialpadButton;
import unique.packagename.features.balance.Money;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.search.CheckNumberForVippie;
import unique.packagename.features.search.FoundUser;
import unique.packagename.features.search.INumberSearch;
import unique.packagename.features.search.LastSearchUser;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.Button;
import unique.packagename.widget.ButtonGroupView;

/**
 * Receives rate replies through ICheckRateListener; it registers in init and registerRate and
 * unregisters in unRegisterRate.
 */
public class Dialpad extends ButtonGroupView implements ICheckRateHandler.ICheckRateListener
{
	/**
	 * Messages
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Built with the no-argument Handler constructor, so messages run on the thread that
			// created the view; only MSG_SCHEDULE_CHECK is handled, with the queued prefix carried
			// in obj.
			switch ( msg.what )
			{
			case MSG_SCHEDULE_CHECK:
				checkRate((String)msg.obj);
				break;
			}
		};
	};

	/**
	 * Lets startCheckRate remove a pending check before queueing a newer one, so only the latest
	 * number is checked.
	 */
	public static final int MSG_SCHEDULE_CHECK = 0x04;

	private LinearLayout mNumberLineView;
	protected LinearLayout mBottomButtonLine;
	protected View mHideDialpadButton;
	
	/**
	 * TextView for displaying number of dialpad
	 */
	private TextView mNumberView;
	/**
	 * Shows the free-call label or the rate text; its text is also read back by getCallMode and
	 * checkRate.
	 */
	private TextView mDialpadCheckrate;
	/**
	 * Relative sizes for the first character and for the rest of each key label;
	 * setUpCallingDialpad lowers them, which only affects labels built after that call.
	 */
	private float numberScale = 1.2f;
	private float lettersScale = 0.5f;

	/**
	 * Ids of buttons on dialpad
	 */
	private static final int[] mBbuttonId = {
            R.id.dialpad_btn_0, R.id.dialpad_btn_1, R.id.dialpad_btn_2,
            R.id.dialpad_btn_3, R.id.dialpad_btn_4, R.id.dialpad_btn_5,
            R.id.dialpad_btn_6, R.id.dialpad_btn_7, R.id.dialpad_btn_8,
            R.id.dialpad_btn_9, R.id.dialpad_btn_ast, R.id.dialpad_btn_hash,
            R.id.dialpad_btn_balance, R.id.dialpad_btn_dialer_action, R.id.dialpad_btn_bckspace
    };

	/**
	 * Row i gives the characters for the button at mBbuttonId[i], so both arrays must stay in the
	 * same order; the last three rows belong to balance, dialer action and backspace, and
	 * setCharacters never reads the backspace row.
	 */
	private static final String[][] CHARACTERS = {
		{ "0", "+", "-" },          { "1" },
		{ "2", "a", "b", "c" },     { "3", "d", "e", "f" }, 
		{ "4", "g", "h", "i" },     { "5", "j", "k", "l" }, 
		{ "6", "m", "n", "o" },     { "7", "p", "q", "r", "s" },
		{ "8", "t", "u", "v" },     { "9", "w", "x", "y", "z" },
		{ "*", "@" },               { "#", "_", ".", "," },
		{ "" },                     { "" },
		{ "" }
	};

	/**
	 * Digits-only counterpart of CHARACTERS with the same row order; only the 0 key keeps a second
	 * character, '+'.
	 */
	private static final String[][] DIGITS = {
		{ "0", "+" }, { "1" }, { "2" }, { "3" }, { "4" }, { "5" },
		{ "6" }, { "7" }, { "8" }, { "9" }, { "*" }, { "#" },
		{ "" }, { "" }, { "" }
	};

	private SoundPool mSoundPool;

	private static final int SOUND_STREAM = AudioManager.STREAM_RING;
	/**
	 * With a value of 1, any number that normalizes to at least one character allows a rate check.
	 */
	public static final int MIN_CHECKRATE_NUMBERS_COUNT = 1;
	private DialpadListener mListener;

	/**
	 * Set by setOnlyDigits; when true, a long press on 1 no longer opens voicemail.
	 */
	private boolean mOnlyDigits;
	/**
	 * Delay in milliseconds before a queued check runs, passed to sendMessageDelayed.
	 */
	public static final int CHECK_RATE_SCHEDULE_TIME = 2000;
	/**
	 * Joins the currency-formatted rate and the rate suffix string with a space.
	 */
	public static final String DIALPAD_RATE_FORMAT = "%s %s";

	private ICheckRateHandler mCheckRateHandler;

	
	/**
	 * Holds the result of the last Vippie search and whether a search is running; clearLastUser
	 * replaces it with a fresh instance and drops any cached result.
	 */
	private LastSearchUser mLastUser;
	private CheckNumberForVippie checkNumberForVippie;
	protected boolean mCheckRateEnabled = true;
	protected boolean mcheckForVippieEnabled = true;

	public Dialpad(Context context) {
		super(context);
		// In the layout editor init is skipped, so none of the fields it sets are assigned there.
		if (!isInEditMode()) {
			init();
		}
	}

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init();
		}
	}

	/**
	 * Returns whatever the last search holds for the number; isVippieNumber treats the strings
	 * 'sip_not_found' and 'non_vippie_user' as no match.
	 */
	public String getSipForNumber(String number){
		return mLastUser.getSipOnVippieNumber(number);
	}

	
	public boolean isSearchingInProgress(){
		return mLastUser.isSearchInProgress();
	}

	public void clearLastUser(){
		mLastUser = new LastSearchUser();
	}

	/**
	 * Returns the text shown under the number: the free-call label, a rate with its destination,
	 * or empty.
	 */
	public String getCallMode() {
		return mDialpadCheckrate.getText().toString();
	}

	/**
	 * init required parameters
	 */
	private void init() {
		// Created before the search callbacks below, because they use it.
		mLastUser = new LastSearchUser();
		mOnlyDigits = false;
		// The number view must be found before setCharacters and the backspace setup, since both
		// hand it to the buttons.
		mNumberView = (TextView) findViewById(R.id.dialpad_number);
		mDialpadCheckrate = (TextView)findViewById(R.id.dialpad_checkrate);

		// Get check rate handler from Features manager
		mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();

		if (mCheckRateHandler != null) {
			// Register as listener
			mCheckRateHandler.registerListener(this);
		} else {
			Log.e("Dialpad: problem obtaining checkrateHandler");
		}
		mNumberLineView = (LinearLayout) findViewById(R.id.dialpad_number_line_view);
		mBottomButtonLine = (LinearLayout) findViewById(R.id.dialpad_bottom_line_view);

		setCharacters(CHARACTERS);

		// Set backspace area
		((BackspaceButton) getButton(mBbuttonId[mBbuttonId.length - 1])).setTextView(mNumberView);

		// Callbacks that touch views post to mHandler so they run on its thread; onSearchEnd, and
		// setUser in onFoundVippieByNb, update mLastUser on the calling thread.
		checkNumberForVippie = new CheckNumberForVippie(new INumberSearch() {

			@Override
			public void onSearchStart() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						setTextToDialpad("");
					}
				});
			}

			@Override
			public void onSearchEnd() {
				mLastUser.setSearchInProgress(false);
			}

			@Override
			public void onNotFoundVippieByNb(final String number) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Drops a stale reply, comparing with digits and dots only, so '+48 123'
						// compares as '48123'; only a match records the number as non-Vippie and
						// asks for its rate.
						if(getPreparedDialpadNumber().equals(number.replaceAll("[^\\d.]",""))){
							setTextToDialpad("");
							mLastUser.setNonVippieUser(number);
							fireCheckRate(number);
						}else{
							Log.d("Dialpad: Old check vippie user, blocked");
						}
					}
				});

			}

			@Override
			public void onFoundVippieByNb(final FoundUser foundUser) {
				mLastUser.setUser(foundUser);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Same stale-reply check as onNotFoundVippieByNb; the user is stored
						// before it, so the result is cached even when the label is not shown.
						if(getPreparedDialpadNumber().equals(foundUser.getPhoneNumber().replaceAll("[^\\d.]",""))){
						    if(mListener != null){
						    	mListener.isVippieNumber(true);
						   	}
							setTextToDialpad(getResources().getString(R.string.phone_type_free));
						}else{
							Log.d("Dialpad: Old chec vippie user, blocked");
						}
					}
				});
			}
		});
	}

	/**
	 * Makes the rate view visible again in case startCheckRate or clearNumber hid it.
	 */
	private void setTextToDialpad(String text){
			mDialpadCheckrate.setVisibility(View.VISIBLE);
			mDialpadCheckrate.setText(text);
	}
	
	/**
	 * Set UI for call mode
	 */
	public void setUpCallingDialpad() {
		// The scales only affect labels built later by initSoundsAndText, so this must run before
		// sounds are first enabled for the calling sizes to apply.
		numberScale = 1.0f;
		lettersScale = 0.4f;
		mDialpadCheckrate.setVisibility(View.GONE);
		mBottomButtonLine.setVisibility(View.GONE);
		mNumberLineView.setVisibility(View.VISIBLE);
		// The close button is looked up here, not in init, so mHideDialpadButton stays null until
		// this runs.
		mHideDialpadButton = findViewById(R.id.left_icon);
		((ImageView)mHideDialpadButton).setImageResource(R.drawable.ic_close_grey_24);
		mHideDialpadButton.setVisibility(View.VISIBLE);
		mHideDialpadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onHideDialpad();
				}
			}
		});
	}

	/**
	 * Set table of characters which will displayed on buttons of dialpad
	 */
	private void setCharacters(String[][] table) {		
		// Stops one short of the end because the last id is the backspace button, which init sets
		// up separately.
		for (int i = 0; i < mBbuttonId.length - 1; i++) { // Not for backspace button
			DialpadButton btn = (DialpadButton) getButton(mBbuttonId[i]);
			btn.setTextView(mNumberView);
			btn.setCharacters(table[i]);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialer_dialpad;
	}

	@Override
	protected int[] getButtonsIds() {
		return mBbuttonId;
	}

	@Override
	protected void onButtonUp(Button btn) {
		super.onButtonUp(btn);

		boolean action = false;

		// Any key except dialer action and balance clears the shown rate and marks a Vippie search
		// as running.
		if(btn.getId() != R.id.dialpad_btn_dialer_action && btn.getId() != R.id.dialpad_btn_balance){
			mDialpadCheckrate.setText("");
			mLastUser.setSearchInProgress(true); //search for vippie user in progress
		}

		if (btn.getId() == R.id.dialpad_btn_bckspace) {
			action = true;
		} 

		// The listener gets the normalized number as read before the reformat below; only
		// backspace reports ACTION_REMOVE.
		if (mListener != null) {
			mListener.onNumberChanged(getNumber(), action ? DialpadListener.ACTION_REMOVE : DialpadListener.ACTION_INSERT);
		}

		// Start checkrate
		startCheckRate(btn);
		// The normalized number is reformatted for the user's country and written back, so after
		// each key the view shows the formatted form.
		String userCountryCode = VippieApplication.getSettings().getCoutryCode();
	    String number = getNumber();
	    number = PhoneNumberVippie.formatNumber(number, userCountryCode);
		mNumberView.setText(number);

		if (mListener != null) {
			mListener.onKeyPressed(btn.getId());
		}
	}

	private void startCheckRate(Button btn){
		// Any pending check is removed first, so fast typing leaves only the check for the latest
		// number.
		if (handleCheckRateAvailable()) {
			mHandler.removeMessages(MSG_SCHEDULE_CHECK);
			// A number already known as Vippie gets the free label without queueing a search.
			if (isVippieNumber(getNumber())) {
				setTextToDialpad(getResources().getString(R.string.phone_type_free));
			} else {
				// For example, a normalized number '48123' is queued as 'int48123'.
				String prefix = getNumber();
				prefix = PhoneNumberVippie.normalizeNumber(prefix);
				prefix = "int" + prefix;
				
				if (prefix.length() != 0) {
					Message msg = mHandler.obtainMessage(MSG_SCHEDULE_CHECK, prefix);
					// A null button comes from setNumber and waits the full delay; the dialer
					// action key sends the check at once.
					if(btn == null){
						mHandler.sendMessageDelayed(msg, CHECK_RATE_SCHEDULE_TIME);	
					}else{
						if(btn.getId() != R.id.dialpad_btn_dialer_action){
							mHandler.sendMessageDelayed(msg, CHECK_RATE_SCHEDULE_TIME);
						}else{
							mHandler.sendMessage(msg);
						}
						Log.d("Checkrate message sent to handler");
					}	
				}
			}
        } else {
			// When check rate is unavailable, for example for an empty number, the rate line is
			// hidden but keeps its space.
			mDialpadCheckrate.setVisibility(View.INVISIBLE);
		}
	}
	
	private boolean isVippieNumber(String number){
		// True unless the last search returned either of the two no-match strings for this number.
		return !mLastUser.getSipOnVippieNumber(number).equals("sip_not_found") && !mLastUser.getSipOnVippieNumber(number).equals("non_vippie_user");
	}

	private boolean handleCheckRateAvailable(){
		// Also false after unRegisterRate clears the handler, until registerRate restores it.
		return mCheckRateEnabled && mCheckRateHandler != null && PhoneNumberVippie.normalizeNumber(getNumber()).length() >= MIN_CHECKRATE_NUMBERS_COUNT;
	}

	@Override
	protected boolean onButtonLongClick(Button btn) {
		boolean result = super.onButtonLongClick(btn);
		// Long-pressing 1 opens voicemail only in full-character mode with a listener set;
		// otherwise the base result is returned.
		if (btn.getId() == R.id.dialpad_btn_1) {
			if (!mOnlyDigits && mListener != null) {
				mListener.onVoiceMail();
				result = true;
			}
		}
		return result;
	}

	/**
	 * Initialize pool of sounds
	 */
	private void initSoundsAndText() {
		if (mSoundPool == null) {
			Context context = getContext();
			// Allows up to 12 simultaneous streams on the ring stream, matching one sound per key
			// from 0 to # loaded below; the pool is built once and rebuilt only after
			// releaseSounds clears it.
			mSoundPool = new SoundPool(12, SOUND_STREAM, 0);

			// load sounds
            DialpadButton btn = (DialpadButton) getButton(R.id.dialpad_btn_0);
            // Each key gets its loaded sound id and a label styled by convertStringToSpanable, so
            // labels are rebuilt only when a new pool is made.
            btn.setSoundIndex(mSoundPool.load(context, R.raw.btn_0, 1));
            btn.setText(convertStringToSpanable(R.string.dialpad_btn_0));

            btn = (DialpadButton) getButton(R.id.dialpad_btn_1);
            btn.setSoundIndex(mSoundPool.load(context, R.raw.btn_1, 1));
            btn.setText(convertStringToSpanable(R.string.dialpad_btn_1));

            btn = (DialpadButton) getButton(R.id.dialpad_btn_2);
            btn.setSoundIndex(mSoundPool.load(context, R.raw.btn_2, 1));
            btn.setText(convertStringToSpanable(R.string.dialpad_btn_2));

            btn = (DialpadButton) getButton(R.id.dialpad_btn_3);
            btn.setSoundIndex(mSoundPool.load(context, R.raw.btn_3, 1));
            btn.setText(convertStringToSpanable(R.string.dialpad_btn_3));

            btn = (DialpadButton) getButton(R.id.dialpad_btn_4);
            btn.setSoundIndex(mSoundPool.load(context, R.raw.btn_4, 1));
            btn.setText(convertStringToSpanable(R.string.dialpad_btn_4));

            btn = (DialpadButton) getButton(R.id.dialpad_btn_5);
            btn.setSoundIndex(mSoundPool.load(context, R.raw.btn_5, 1));
            btn.setText(convertStringToSpanable(R.string.dialpad_btn_5));

            btn = (DialpadButton) getButton(R.id.dialpad_btn_6);
            btn.setSoundIndex(mSoundPool.load(context, R.raw.btn_6, 1));
            btn.setText(convertStringToSpanable(R.string.dialpad_btn_6));

            btn = (DialpadButton) getButton(R.id.dialpad_btn_7);
            btn.setSoundIndex(mSoundPool.load(context, R.raw.btn_7, 1));
            btn.setText(convertStringToSpanable(R.string.dialpad_btn_7));

            btn = (DialpadButton) getButton(R.id.dialpad_btn_8);
            btn.setSoundIndex(mSoundPool.load(context, R.raw.btn_8, 1));
            btn.setText(convertStringToSpanable(R.string.dialpad_btn_8));

            btn = (DialpadButton) getButton(R.id.dialpad_btn_9);
            btn.setSoundIndex(mSoundPool.load(context, R.raw.btn_9, 1));
            btn.setText(convertStringToSpanable(R.string.dialpad_btn_9));

            btn = (DialpadButton) getButton(R.id.dialpad_btn_ast);
            btn.setSoundIndex(mSoundPool.load(context, R.raw.btn_ast, 1));
            btn.setText(convertStringToSpanable(R.string.dialpad_btn_ast));

            btn = (DialpadButton) getButton(R.id.dialpad_btn_hash);
            btn.setSoundIndex(mSoundPool.load(context, R.raw.btn_hash, 1));
            btn.setText(convertStringToSpanable(R.string.dialpad_btn_hash));

			// Hands the pool to every key except backspace, including balance and dialer action,
			// which have no sound loaded here.
			setSoundPool();
		}
	}
	
	private SpannableString convertStringToSpanable(int resId){
		String s = getResources().getString(resId);
		SpannableString ss = new SpannableString(s);
		// For a label string like '2abc', '2' is drawn at numberScale (1.2 by default) in sky blue
		// and 'abc' at lettersScale (0.5) in grey.
		ss.setSpan(new RelativeSizeSpan(numberScale),0,1,0);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.yungo_sky_blue)),0,1,0);
		ss.setSpan(new RelativeSizeSpan(lettersScale),1,s.length(),0);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.yungo_dialpad_grey)),1,s.length(),0);
		return ss;
	}
	

	protected void setSoundPool() {
		for (int btnId : mBbuttonId) {
			if (btnId != R.id.dialpad_btn_bckspace) {
				((DialpadButton) getButton(btnId)).setSoundPool(mSoundPool);
			}
		}
	}

	protected void releaseSoundPool() {
		for (int btnId : mBbuttonId) {
			if (btnId != R.id.dialpad_btn_bckspace) {
				((DialpadButton) getButton(btnId)).setSoundPool(null);
			}
		}
	}

	/**
	 * Stop and release current pool of sound
	 */
	private void releaseSounds() {
		// Buttons drop their reference before the pool is released and nulled, so a later
		// setSounds(true) builds a new pool.
		if (mSoundPool != null) {
			releaseSoundPool();
			mSoundPool.release();
			mSoundPool = null;
		}
	}

	/**
	 * Enable only digits on dialpad
	 */
	public void setOnlyDigits(boolean enable) {
		mOnlyDigits = enable;
		// Swaps the label table without rebuilding sounds; the same mBbuttonId order applies to
		// both tables.
		setCharacters(enable ? DIGITS : CHARACTERS);
	}

	/**
	 * Enable vibration
	 */
	public void setVibration(boolean enable) {
		if (enable) {
			Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			// The vibrator goes through a static DialpadButton method rather than to each button,
			// so it is not held per dialpad.
			DialpadButton.setVibrator(vibrator);
		} else {
			DialpadButton.setVibrator(null);
		}
	}

	/**
	 * Enable sounds
	 */
	public void setSounds(boolean enable) {
		if (enable) {
			initSoundsAndText();
		} else {
			releaseSounds();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clearing the listener and unregistering stops callbacks from reaching a detached view;
		// registerRate must be called to get rates again.
		mListener = null;
		unRegisterRate();
	}

	/**
	 * Unregister from getting rates updates
	 */
	public void unRegisterRate() {
		if (mCheckRateHandler != null) {
			mCheckRateHandler.unregisterListener(this);
			mCheckRateHandler = null;
		}
	}

	/**
	 * Register to get rate updates
	 */
	public void registerRate() {
		// Fetches the handler again only when unRegisterRate, or a failed lookup in init, left it
		// null.
		if (mCheckRateHandler == null) {
			// Get check rate handler from Features manager
			mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
		}

		if (mCheckRateHandler != null) {
			// Register as listener
			mCheckRateHandler.registerListener(this);
		}
	}

	/**
	 * Set listener for dialpad view
	 */
	public void setListener(DialpadListener listener) {
		mListener = listener;
	}

	/**
	 * Set number which is displayed in dialpad view
	 */
	public void setNumber(String number) {
		String userCountryCode = VippieApplication.getSettings().getCoutryCode();
		String s = PhoneNumberVippie.formatNumber(number, userCountryCode);
		mNumberView.setText(s);
        // A null button makes startCheckRate use the delayed send.
        startCheckRate(null);

		if (mListener != null) {
			// Unlike onButtonUp, the listener gets the formatted text.
			mListener.onNumberChanged(s, DialpadListener.ACTION_NEW);
		}
	}

	/**
	 * Get current number from dialpad, number is normalized
	 */
	public String getNumber() {
		String number = mNumberView.getText().toString();
		// Returns the normalized form, which onButtonUp passes to formatNumber and to the
		// listener.
		return PhoneNumberVippie.normalize(number);
	}


	/**
	 * Get current number from dialpad, number is not normalized
	 */
	public String getNonFormattedNumber() {
		String number = mNumberView.getText().toString();
		return number;
	}

	/**
	 * Get current number from dialpad, which was prepared for vippie search
	 */
	public String getPreparedDialpadNumber() {
		// Compared with the digits of search and rate replies to reject stale ones.
		return PhoneNumberVippie.normalizeNumber(getNumber());
	}


	/**
	 * Clear number on dialpad
	 */
	public void clearNumber() {
		// Pending checks are dropped first; setNumber("") then finds check rate unavailable, and
		// the listener hears ACTION_NEW from setNumber before the ACTION_REMOVE below.
		mHandler.removeMessages(MSG_SCHEDULE_CHECK);
		setNumber("");
		mDialpadCheckrate.setVisibility(View.INVISIBLE);

		if (mListener != null) {
			mListener.onNumberChanged("", DialpadListener.ACTION_REMOVE);
		}
	}


	protected final void checkRate(String prefix) {
		// Skips the search when the prefix is empty, or when mLastUser already has a result for it
		// and a label or rate is still shown.
		if ((prefix == null) || (prefix.length() == 0) ||
				(mLastUser.alreadyHaveResultForNumber(prefix) && !StringUtils.isNullOrEmpty(mDialpadCheckrate.getText().toString())) 
				) {
			return;
		}

		// The rate itself is requested later, from onNotFoundVippieByNb through fireCheckRate.
		checkNumberForVippie.checkForVippie(prefix);
	}


	/**
	 * Call check rate method
	 */
	private void fireCheckRate(String prefix) {
		// Any exception from the settings or the rate handler is logged and swallowed, so a failed
		// request leaves the display unchanged.
		try {
			AndroidSettings s = VippieApplication.getSettings();
			if (mCheckRateHandler != null) {
				mCheckRateHandler.check(getContext(), s.getUserName(),
						s.getPassword(), prefix);
			}
			Log.d("Dialpad Checkrate message sent");
		} catch (Exception e) {
			Log.e(e);
		}
	}

	@Override
	public void onError() {}

	@Override
	public void onCheckRate(final ICheckRateHandler.RateInfo rateInfo) {
		// Replies for a number no longer on screen are logged and dropped; an empty rate still
		// reaches the listener but does not change the text.
		if(getPreparedDialpadNumber().equals(rateInfo.mPrefix.replaceAll("[^\\d.]",""))){
			if (!"".equals(rateInfo.mRate) && PhoneNumberVippie.normalizeNumber(getNumber()).length() >= MIN_CHECKRATE_NUMBERS_COUNT ) {
				
				// add currency sign
				String rate = String.format(DIALPAD_RATE_FORMAT,Money.getFormatedValueCurrency(rateInfo.mRate), getResources().getString(R.string.dialpad_rate_suffix));
				mDialpadCheckrate.setText(String.format("%s\n%s", rate, rateInfo.mDestination));
				mDialpadCheckrate.setVisibility(View.VISIBLE);
			}
			if (mListener != null){
				mListener.onRateResult(rateInfo);
			}
		}else{
			Log.d("Dialpad: Old checkrate, blocked");
		}
	}


	/**
	 * Interface for listener
	 */
	public static interface DialpadListener {
		/**
		 * ACTION_INSERT and ACTION_REMOVE come from key presses and clearNumber, and ACTION_NEW
		 * comes from setNumber.
		 */
		public static final int ACTION_INSERT = 0; // insert new numeric value
		public static final int ACTION_REMOVE = 1; // remove value
		public static final int ACTION_NEW = 2; // new value like paste
		public static final int ACTION_CALL = 3;

		/**
		 * Method is called each time when number on dialpad is changed
		 */
		void onNumberChanged(String number, int action);

		/**
		 * Number is changed and number's rate is received
		 */
		void onRateResult(ICheckRateHandler.RateInfo rateInfo);

		void onHideDialpad();

		void onVoiceMail();
		
		/**
		 * Called only with true, after a search finds the current number as a Vippie user.
		 */
		void isVippieNumber(boolean isVippieNumber);


		/**
		 * Called last in onButtonUp, after the number view has been reformatted.
		 */
		void onKeyPressed(int buttonId);
	}
}
