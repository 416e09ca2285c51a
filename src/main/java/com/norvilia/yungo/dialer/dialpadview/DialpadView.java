package com.norvilia.yungo.dialer.dialpadview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvilia.yungo.R;

/**
 * The dial pad: the balance line, the rate of the number being dialled, the digits with their
 * delete button, and the twelve keys (layout dialpad_view). The balance shows while no digit is
 * typed; the digits take its place once there are some.
 */
public class DialpadView extends LinearLayout {

    private static final int[] BUTTON_IDS = new int[]{R.id.zero, R.id.one, R.id.two, R.id.three,
            R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound};

    private static final int[] LETTER_IDS = new int[]{R.string.dialpad_0_letters, R.string.dialpad_1_letters,
            R.string.dialpad_2_letters, R.string.dialpad_3_letters, R.string.dialpad_4_letters,
            R.string.dialpad_5_letters, R.string.dialpad_6_letters, R.string.dialpad_7_letters,
            R.string.dialpad_8_letters, R.string.dialpad_9_letters, R.string.dialpad_star_letters,
            R.string.dialpad_pound_letters};

    private EditText mDigits;
    private View mDelete;
    private View mDigitsContainer;
    private View mRateContainer;
    private TextView mIldCountry;
    private TextView mIldRate;
    private TextView mBalance;

    public DialpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupKeypad();
        mDigits = findViewById(R.id.digits);
        mDelete = findViewById(R.id.deleteButton);
        mDigitsContainer = findViewById(R.id.digits_container);
        mRateContainer = findViewById(R.id.rate_container);
        mIldCountry = findViewById(R.id.ild_country);
        mIldRate = findViewById(R.id.ild_rate);
        mBalance = findViewById(R.id.balance_textview);
        setCallRateInformation("", "");
        checkDigitsLayoutVisibility("");
    }

    private void setupKeypad() {
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            View key = findViewById(BUTTON_IDS[i]);
            String number;
            if (BUTTON_IDS[i] == R.id.star) {
                number = getResources().getString(R.string.dialpad_star_number);
            } else if (BUTTON_IDS[i] == R.id.pound) {
                number = getResources().getString(R.string.dialpad_pound_number);
            } else {
                number = String.valueOf(i);
            }
            String letters = getResources().getString(LETTER_IDS[i]);
            ((TextView) key.findViewById(R.id.dialpad_key_number)).setText(number);
            ((TextView) key.findViewById(R.id.dialpad_key_letters)).setText(letters);
            key.setContentDescription(TextUtils.isEmpty(letters) ? number : number + " " + letters);
        }
    }

    public EditText getDigits() {
        return mDigits;
    }

    public View getDeleteButton() {
        return mDelete;
    }

    /** Shows the destination and its price per minute; empty texts hide the rate line. */
    public void setCallRateInformation(String countryName, String displayRate) {
        mIldCountry.setText(countryName);
        mIldRate.setText(displayRate);
        boolean empty = TextUtils.isEmpty(countryName) && TextUtils.isEmpty(displayRate);
        mRateContainer.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
    }

    /** The digits and the delete button while digits are typed, else the balance. */
    public void checkDigitsLayoutVisibility(String digits) {
        boolean empty = TextUtils.isEmpty(digits);
        mDigitsContainer.setVisibility(empty ? View.GONE : View.VISIBLE);
        mBalance.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /** balance: the amount in dollars, already formatted. */
    public void setBalance(String balance) {
        mBalance.setText(getResources().getString(R.string.your_balance, balance));
    }
}
