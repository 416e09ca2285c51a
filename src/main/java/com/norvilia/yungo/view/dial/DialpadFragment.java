/*
 * Builds a phone dialpad that keeps the typed characters in input, shows them in a DigitsEditText,
 * optionally formatted as you type for a region, and plays a DTMF tone per key. Each key press
 * goes through append, delete goes through poll or clear, and once more than four characters are
 * entered, the number is looked up in the phone's contacts and sent to the rate API, which fill
 * the contact and rate fields shown on the DialpadView. Rate replies for numbers no longer on
 * screen are dropped. The call button hands the number to an optional Callback and opens a
 * CallTypeDialog with the current contact and rate state. Options come from saved state or
 * arguments and are saved back in onSaveInstanceState.
 */
package com.norvilia.yungo.view.dial;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norvilia.yungo.R;
import com.norvilia.yungo.data.Permissions;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.dialer.dialpadview.DialpadView;
import com.norvilia.yungo.dialer.dialpadview.DigitsEditText;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.view.dialogs.CallTypeDialog;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

public class DialpadFragment extends Fragment {

    // fields (local state)
    private String input = "";
    /**
     * Formatting state lives inside this object, so it must be fed exactly the characters of input
     * in order; poll rebuilds it and clear resets it.
     */
    private AsYouTypeFormatter formatter;

    // for arguments
    public static final String EXTRA_REGION_CODE = "EXTRA_REGION_CODE";
    public static final String EXTRA_FORMAT_AS_YOU_TYPE = "EXTRA_FORMAT_AS_YOU_TYPE";
    public static final String EXTRA_ENABLE_STAR = "EXTRA_ENABLE_STAR";
    public static final String EXTRA_ENABLE_POUND = "EXTRA_ENABLE_POUND";
    public static final String EXTRA_ENABLE_PLUS = "EXTRA_ENABLE_PLUS";
    public static final String EXTRA_CURSOR_VISIBLE = "EXTRA_CURSOR_VISIBLE";


    /**
     * Used when neither saved state nor arguments give a region code.
     */
    private static final String DEFAULT_REGION_CODE = "US";

    // region code
    private String regionCode = DEFAULT_REGION_CODE;

    /**
     * Whether to format as you type or not. Default is true
     */
    private boolean formatAsYouType = true;

    // keypad key options
    private boolean enableStar = true;
    private boolean enablePound = true;
    private boolean enablePlus = true;
    private boolean cursorVisible = false;

    // views
    private DialpadView mDialpadView;
    private DigitsEditText digits;

    /**
     * Read from resources in onCreateView; append ignores keys once input reaches this length.
     */
    private int mMaxDigitsLength;
    private ToneGenerator mToneGenerator;

    //Call rate and contact information
    private String mContactCountry;
    private String mContactRate;
    private String mContactName = ""; //current contact name
    /**
     * Set from the rate reply, where an id of -1 marks the number as a Yungo number; clear and
     * errors for the current number reset it.
     */
    private boolean isYungoNumber = false; //flag for yungo number
    private int mContactId = 0; //current contact ID
    /**
     * Computed only when the call button is pressed: input without '+' or spaces and without a
     * leading "00".
     */
    private String mDestinationNumber = ""; //current number

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        if (savedInstanceState == null) {
            // With no saved state the fragment arguments are read instead, so saved state wins
            // after recreation.
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            regionCode = savedInstanceState.getString(EXTRA_REGION_CODE, DEFAULT_REGION_CODE);
            formatAsYouType = savedInstanceState.getBoolean(EXTRA_FORMAT_AS_YOU_TYPE, formatAsYouType);
            enableStar = savedInstanceState.getBoolean(EXTRA_ENABLE_STAR, enableStar);
            enablePound = savedInstanceState.getBoolean(EXTRA_ENABLE_POUND, enablePound);
            enablePlus = savedInstanceState.getBoolean(EXTRA_ENABLE_PLUS, enablePlus);
            cursorVisible = savedInstanceState.getBoolean(EXTRA_CURSOR_VISIBLE, cursorVisible);
        }

        // Read before the views are wired, since every append checks it.
        mMaxDigitsLength = getResources().getInteger(R.integer.digits_max_length);

        final View view = inflater.inflate(R.layout.dialpad_fragment, parent, false);
        mDialpadView = view.findViewById(R.id.dialpad_view);
        digits = (DigitsEditText) mDialpadView.getDigits();
        digits.setCursorVisible(cursorVisible);

        mDialpadView.findViewById(R.id.zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                append('0');
            }
        });
        if (enablePlus) {
            // The long-press for '+' is wired only when enablePlus is set; otherwise zero has only
            // its click.
            mDialpadView.findViewById(R.id.zero).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    append('+');
                    return true;
                }
            });
        }
        mDialpadView.findViewById(R.id.one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                append('1');
            }
        });
        mDialpadView.findViewById(R.id.two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                append('2');
            }
        });
        mDialpadView.findViewById(R.id.three).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                append('3');
            }
        });
        mDialpadView.findViewById(R.id.four).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                append('4');
            }
        });
        mDialpadView.findViewById(R.id.four).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                append('4');
            }
        });
        mDialpadView.findViewById(R.id.five).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                append('5');
            }
        });
        mDialpadView.findViewById(R.id.six).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                append('6');
            }
        });
        mDialpadView.findViewById(R.id.seven).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                append('7');
            }
        });
        mDialpadView.findViewById(R.id.eight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                append('8');
            }
        });
        mDialpadView.findViewById(R.id.nine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                append('9');
            }
        });

        if (enableStar) {
            mDialpadView.findViewById(R.id.star).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    append('*');
                }
            });
        } else {
            mDialpadView.findViewById(R.id.star).setVisibility(View.GONE);
        }

        if (enablePound) {
            mDialpadView.findViewById(R.id.pound).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    append('#');
                }
            });
        } else {
            mDialpadView.findViewById(R.id.pound).setVisibility(View.GONE);
        }

        // delete digit button listeners
        mDialpadView.getDeleteButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                poll();
            }
        });
        mDialpadView.getDeleteButton().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clear();
                return true;
            }

        });

        // An empty region code is passed when formatting is off, but append then shows raw input,
        // so this formatter's output is unused in that case.
        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(formatAsYouType ? regionCode : "");

        // Call fab
        view.findViewById(R.id.fab_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // The callback, if any, gets the formatted text and the raw input; the dialog
                    // below opens whether or not a callback exists.
                    callback.call(digits.getText().toString(), input);
                }
                // Strips '+' and spaces so the number starts with the country code; e.g. "+44207"
                // becomes "44207".
                mDestinationNumber = input.replaceAll("\\+| ", "");
                // A leading international "00" is dropped too, so "0044207" also becomes "44207";
                // the length check keeps substring(0,2) in range.
                if (mDestinationNumber.length() > 1 && mDestinationNumber.substring(0,2).equals("00")) {
                    mDestinationNumber = mDestinationNumber.substring(2);
                }
                // Fall back to the number itself when no contact name is known
                String contactName = mContactName;
                if (contactName.equals("")) {
                    contactName = "+" + mDestinationNumber;
                }

                //Open call type dialog
                new CallTypeDialog().showDialog(getContext(), isYungoNumber, mDestinationNumber, contactName, mContactId);
            }
        });

        digits.setOnTextContextMenuClickListener(new DigitsEditText.OnTextContextMenuClickListener() {
            @Override
            public void onTextContextMenuClickListener(int id) {
                // get contents
                String pasteData = digits.getText().toString();
                // Pasted text replaces the current input. Each dialable character goes back through
                // append, so the length limit, formatting and lookups all apply.
                clear();
                // Only digits, '*', '#' and '+' survive, so pasted separators such as spaces or
                // dashes are dropped.
                for (int i = 0; i < pasteData.length(); i++) {
                    char next = pasteData.charAt(i);
                    if (Character.isDigit(next) || next == '*' || next == '#' || next == '+') {
                        append(next);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same keys onCreateView reads, so the options survive recreation.
        outState.putString(EXTRA_REGION_CODE, regionCode);
        outState.putBoolean(EXTRA_FORMAT_AS_YOU_TYPE, formatAsYouType);
        outState.putBoolean(EXTRA_ENABLE_STAR, enableStar);
        outState.putBoolean(EXTRA_ENABLE_POUND, enablePound);
        outState.putBoolean(EXTRA_ENABLE_PLUS, enablePlus);
        outState.putBoolean(EXTRA_CURSOR_VISIBLE, cursorVisible);
    }

    /**
     * Remove the last digit.
     */
    private void poll() {
        // Nothing happens on an empty input, but the digits layout visibility is still refreshed.
        if (!input.isEmpty()) {

            // remove last inputted character
            input = input.substring(0, input.length() - 1); /* -1 b/c [0, length) */

            // reinstantiate formatter
            formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(regionCode);

            // format
            if (formatAsYouType) {
                // The formatter cannot remove a digit, so the shortened input is replayed into the
                // fresh one; each inputDigit returns the whole formatted string, and the last
                // result is what is shown.
                digits.setText("");
                for (char c : input.toCharArray()) {
                    digits.setText(formatter.inputDigit(c));
                }
            } else {
                digits.setText(input);
            }
            // Lookups run only past four characters; at four or fewer the contact and rate fields
            // and the shown rate are cleared.
            if (input.length() > 4) {
                if (Permissions.getContactPermission(getContext())) {
                    contactExists(getContext(), input.replace("+", ""));
                }
                ratesFor(input.replace("+", ""));
            } else {
                mContactRate = "";
                mContactCountry = "";
                mContactName = "";
                mContactId = 0;
                mDialpadView.setCallRateInformation("", "");
            }

        }
        //Update digits layout visibility
        mDialpadView.checkDigitsLayoutVisibility(digits.getText().toString());
    }

    /**
     * Clear the digits.
     */
    private void clear() {
        mContactRate = "";
        mContactCountry = "";
        isYungoNumber = false;
        mContactName = "";
        mContactId = 0;
        mDialpadView.setCallRateInformation("", "");
        // Resets the formatter so the next append starts a new number.
        formatter.clear();
        digits.setText("");
        input = "";
        //Update digits layout visibility
        mDialpadView.checkDigitsLayoutVisibility(digits.getText().toString());
    }

    public void append(char c) {

        // Extra keys are dropped silently once the limit is reached, which also caps pasted text.
        if (input.length() >= mMaxDigitsLength) {
            return;
        }

        // append to input
        input += c;

        // format
        if (formatAsYouType) {
            // inputDigit returns the formatted number so far, so the whole field is replaced each
            // time.
            digits.setText(formatter.inputDigit(c));
        } else {
            digits.setText(input);
        }

        // From the fifth character on, every key press repeats the contact lookup (when permission
        // is given) and a rate request with '+' removed.
        if (input.length() > 4) {
            if (Permissions.getContactPermission(getContext())) {
                contactExists(getContext(), input.replace("+", ""));
            }
            ratesFor(input.replace("+", ""));
        }

        // A new ToneGenerator is made on every key so its volume follows the current ringer
        // volume.
        initToneGenerator();
        /* only play a dial tone if the sound from keypad presses is turned on (i.e. nonzero) */
        boolean audioFeedback = Settings.System.getInt(getContext().getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) != 0;
        // The DTMF setting defaults to 1 when absent, so tones play unless it is set to 0.
        if (audioFeedback) {
            mToneGenerator.stopTone();
            if (c == '*' || c == '#' || c == '+') {
                // '*' and '#' have their own DTMF tones; '+' (a long press on zero) plays zero's.
                mToneGenerator.startTone(c == '*' ? ToneGenerator.TONE_DTMF_S
                        : c == '#' ? ToneGenerator.TONE_DTMF_P : ToneGenerator.TONE_DTMF_0, 100);
            } else {
                // For '0' to '9' the numeric value equals the matching ToneGenerator DTMF digit
                // constant, so the value is passed as the tone type; each tone lasts 100 ms.
                int val = Character.getNumericValue(c);
                mToneGenerator.startTone(val, 100);
            }
        }

        //Update digits layout visibility
        mDialpadView.checkDigitsLayoutVisibility(digits.getText().toString());
    }

    private void initToneGenerator() {
        if (mToneGenerator != null) {
            // The previous generator is released before being replaced so its audio resources are
            // freed.
            mToneGenerator.release();
        }

        AudioManager manager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int ringerVolume = manager.getStreamVolume(AudioManager.STREAM_RING);
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 14 * ringerVolume); // tone volume scaled from ringer volume
    }

    /*
     * Api call for call rate
     */
    private void ratesFor(String contactNumber) {
        // The API gets the number with a "00" prefix; e.g. "44207" becomes "0044207".
        String formattedNumber = "00" + contactNumber; //Zero symbol in front
        int charCount = 0;
        if (contactNumber.length() > 1) {
            // A number that already starts with "00" has it removed before re-adding, so "0044207"
            // stays "0044207" instead of "000044207".
            charCount = contactNumber.substring(0,2).equals("00") ? 2 : 0;
        }
        if (charCount != 0) {
            formattedNumber = "00" + contactNumber.substring(charCount);
        }
        // The request runs on the io scheduler and its result is handled on the main thread, where
        // views and fields are updated.
        YungoApi.Provider.getApi().getRatesFor(EAuth.AUTHORIZE.get(), formattedNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((rateResponse) -> {
                    // Replies for a number that no longer matches the current input are ignored,
                    // so a slow reply for an earlier prefix cannot overwrite a newer one.
                    if (!contactNumber.equals(input.replace("+", ""))) {
                        return;
                    }
                    // The price is shown with three decimals in the device locale, e.g. 0.0125
                    // becomes "$0.013/min" in locales using a decimal point.
                    String contactRateStr =  String.format(Locale.getDefault(),"%.3f", rateResponse.getPrice());
                    if (rateResponse.getId() == -1) {
                        isYungoNumber = true;
                    }
                    else {
                        isYungoNumber = false;
                    }
                    this.mContactRate = "$" + contactRateStr + "/min";
                    this.mContactCountry = rateResponse.getDescription();
                    mDialpadView.setCallRateInformation(mContactCountry, mContactRate);
                },throwable -> {
                    // On error for the current number the rate display is cleared.
                    throwable.printStackTrace();
                    if (contactNumber.equals(input.replace("+", ""))) {
                        mContactRate = "";
                        mContactCountry = "";
                        isYungoNumber = false;
                        mDialpadView.setCallRateInformation("", "");
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The balance is fetched on every resume, so it refreshes after returning from a call or
        // another screen.
        customerBalance();
    }

    /*
     * API call for customer balance
     */
    private void customerBalance() {
        YungoApi.Provider.getApi().getCustomerBalance(EAuth.AUTHORIZE.get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((customerResponse) -> {

                    // The balance is shown with two decimals in the device locale; errors only
                    // print the stack trace and leave the shown balance as it was.
                    String contactBalanceStr =  String.format(Locale.getDefault(),"%.2f", customerResponse.getBalance());
                    mDialpadView.setBalance(contactBalanceStr);
                },throwable -> {
                    throwable.printStackTrace();
                });
    }

    //Contact exists method
    private boolean contactExists(Context context, String number) {
        // PhoneLookup matches the number against the phone's contacts; the number is URI-encoded
        // because it becomes a path segment.
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = new String[] {
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME
        };
        Cursor cursor = context.getContentResolver().query(
                lookupUri,mPhoneNumberProjection, null, null, null);
        try {
            // Only the first matching row is used; its name and id feed the call dialog's contact
            // name and id.
            if (cursor != null && cursor.moveToFirst()) {
                mContactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                mContactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                return true;
            }
            else {
                // No match clears the name and id, so the call dialog falls back to "+" and the
                // number.
                mContactName = "";
                mContactId = 0;
            }
        }
        finally {
            // The cursor is closed in finally so it is released on the return path as well.
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Set by onAttach when the host activity implements Callback, or through setCallback; it may
     * stay null.
     */
    private Callback callback;

    /**
     * A callback interface for the container activity
     */
    public interface Callback {

        /**
         * When the call fab is pressed
         *
         * @param digitsText       currently in the digits edittext
         * @param removePunctuation without any formatting at all (ex "+18005551234")
         */
        void call(String digitsText, String removePunctuation);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Callback) {
            callback = (Callback) context;
        }
    }

    /**
     * Lets a caller set or replace the callback from outside, e.g. when the host activity does not
     * implement Callback.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

}
