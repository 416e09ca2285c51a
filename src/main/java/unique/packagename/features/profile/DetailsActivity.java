/*
 * Lets the user edit their profile details: first and last name, sex, birthday, country and city.
 * onCreate loads the profile from MyProfileProvider; if none is available it hides the country
 * spinner, shows a toast and attaches no listeners, and finish then reports RESULT_CANCELED. Sex
 * and birthday are written to the local profile straight away from a popup and a date dialog using
 * commit(). In finish, the text fields, sex label and selected country are compared with the
 * profile, only changed values go into one lazily created editor, and that editor is committed and
 * uploaded once. The date dialog's three buttons record their choice in mDatePickerAction before
 * onDateSet runs, so onDateSet knows whether to delete, save or ignore.
 */
package unique.packagename.features.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

public class DetailsActivity extends VippieActionBarActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Sentinel meaning no dialog button was pressed. It lies outside the DialogInterface button
     * constants, which are negative numbers.
     */
    private static final int NO_ACTION = 999;

    private EditText mFirstName;
    private EditText mLastName;
    private LinearLayout mSexSection;
    private TextView mSex;
    private TextView mBirthday;
    private Spinner mCountriesSpinner;
    private EditText mCity;
    private Context mContext;
    private IMyProfile mUserProfile;
    private CountryAdapter mCountriesAdapter;
    /**
     * Index of the selected spinner entry. getChosenCountryIso reads it in finish to work out the
     * country code to save.
     */
    private int mCurrentPosition = 0;
    private PopupWindow mDatePopup;
    private PopupWindow mSexPopup;
    /**
     * Reset to NO_ACTION each time the date dialog opens and set by a button handler just before
     * onDateSet runs.
     */
    private int mDatePickerAction = NO_ACTION;
    /**
     * Stays null until some field differs from the profile. Its being non-null is what triggers
     * the upload in updateUserProfileData.
     */
    private IMyProfileEditor mProfileEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.details_activity);

        mContext = this;
        initLayout();
        // The profile may be null, and every setup step below dereferences it, so they run only in
        // the non-null branch.
        mUserProfile = MyProfileProvider.getProfile();
        if (mUserProfile != null) {
            setupCountriesSpiner();
            setupLayoutData();
            setupLayoutListeners();
        } else {
            hideCountrySpiner();
            Toast t = Toast.makeText(mContext, getString(R.string.profile_problem_details), Toast.LENGTH_LONG);
            t.show();
        }

    }

    private void setupLayoutData() {
        // The literal string "NULL" marks an unset value, and such fields are left empty instead
        // of showing the word.
        if (!(mUserProfile.getFirstName().equals("NULL"))) {
            mFirstName.setText(mUserProfile.getFirstName());
        }
        if (!(mUserProfile.getLastName().equals("NULL"))) {
            mLastName.setText(mUserProfile.getLastName());
        }
        if (!(mUserProfile.getCity().equals("NULL"))) {
            mCity.setText(mUserProfile.getCity());
        }

        if (!(mUserProfile.getSex().equals("NULL"))) {
            setupSex();
        }

        setupBirthday();
    }

    private void setupLayoutListeners() {

        mSex.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                showSexChoosePopup(v);
            }
        });

        mBirthday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                showDatePickerDialog();
            }
        });
    }

    private void initLayout() {
        mFirstName = (EditText) findViewById(R.id.profile_first_name_val);
        mLastName = (EditText) findViewById(R.id.profile_last_name_val);
        mSexSection = (LinearLayout) findViewById(R.id.profile_sex_section);
        mSex = (TextView) findViewById(R.id.profile_sex_val);
        mBirthday = (TextView) findViewById(R.id.profile_birthday_val);
        mCountriesSpinner = (Spinner) findViewById(R.id.details_country_spiner);
        mCity = (EditText) findViewById(R.id.profile_city_val);

    }

    private void setupSex() {
        if (mUserProfile != null) {
            setupSex(mUserProfile.getSex());
        }
    }

    private void setupSex(String sex) {

        // Only the codes "f" and "m" change the label; any other code leaves the text from the
        // layout.
        if (sex.equals("f")) {
            mSex.setText(getString(R.string.profile_sex_female));
        } else if (sex.equals("m")) {
            mSex.setText(getString(R.string.profile_sex_male));
        }
    }

    /**
     * Shows the formatted birthday only when the profile date is non-null and not the "none" date.
     * Otherwise, or if formatting throws, it clears the field so a previously shown date does not
     * linger, for example after deleteBdDate.
     */
    private void setupBirthday() {
        boolean set = false;
        if (mUserProfile != null) {
            Date bDate = mUserProfile.getBirthday();
            if (bDate != null) {
                try {
                    if (!UserProfile.isDateNone(bDate)) {
                        String birthday = mUserProfile.getBirthdayString(mContext);
                        mBirthday.setText(birthday);
                        set = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!set) {
                mBirthday.setText("");
            }
        }
    }

    /**
     * Reverse of setupSex: it maps the shown label back to a code. Any other text, such as an
     * empty label, yields "". In updateUserProfileData that differs from a stored "NULL", so
     * setSex("") would be queued.
     */
    private String getSexCodeFromDescription(String sexDescription) {
        String result = "";

        if (sexDescription.equals(getString(R.string.profile_sex_female))) {
            result = "f";
        } else if (sexDescription.equals(getString(R.string.profile_sex_male))) {
            result = "m";
        }

        return result;
    }

    private void setupCountriesSpiner() {
        mCountriesAdapter = new CountryAdapter(this);
        mCountriesSpinner.setAdapter(mCountriesAdapter);

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryToLocate = mUserProfile.getCountryIso();

        Log.d("Recieved countryIso: "+countryToLocate);

        // fall back to the SIM country when the profile has none
        if ("".equals(countryToLocate)) {
            countryToLocate =telephony.getSimCountryIso().toUpperCase();
        }

        mCurrentPosition = findCountryPosByIso(countryToLocate);
        mCountriesSpinner.setSelection(mCurrentPosition);

        // The listener is attached after the initial selection has been set from the profile.
        setupCountryChooseListener();
    }

    private void setupCountryChooseListener() {
        mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                mCurrentPosition = position;

                hideKeyboard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                mCurrentPosition = 0;
            }
        });
    }

    private void hideCountrySpiner() {
        if (mCountriesSpinner != null) {
            mCountriesSpinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Scans entries in order and returns the first whose text contains "[" + iso + "]"; for
     * example "DE" matches an entry containing "[DE]". An empty or unmatched code gives 0, the
     * first entry.
     */
    private int findCountryPosByIso(String iso) {
        int pos = 0;

        if (!"".equals(iso)) {
            for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
                if (mCountriesAdapter.getItem(i).toString().contains("[" + iso + "]")) {
                    pos = i;
                    break;
                }
            }
        }
        return pos;
    }

    private String getChosenCountryIso() {
        String temp = mCountriesAdapter.getItem(mCurrentPosition).toString();

        // Takes the text between the first "[" and the first "]". Every entry must carry a
        // bracketed code, or substring throws.
        return temp.substring(temp.indexOf("[") + 1, temp.indexOf("]"));
    }

    @Override
    public void finish() {
        // Edits are saved and the result set before super.finish, so the calling activity gets
        // RESULT_OK only when a profile was loaded.
        if (mUserProfile != null) {
            updateUserProfileData();
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED, null);
        }

        // The sex popup is dismissed here so its window does not outlive the activity.
        if (mSexPopup != null) {
            mSexPopup.dismiss();
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A first back press closes a visible sex popup; only a press with no popup showing leaves
        // the screen.
        if (mSexPopup != null) {
            if (mSexPopup.isShowing()) {
                mSexPopup.dismiss();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * One editor is shared by all changed fields, so the single commitAndUpload in
     * updateUserProfileData covers every change at once.
     */
    private IMyProfileEditor getEditor() {
        if (mProfileEditor == null) {
            mProfileEditor = mUserProfile.edit();
        }
        return mProfileEditor;
    }

    private void updateUserProfileData() {
        String value = mFirstName.getText().toString();
        // Each value is compared with the stored one, and only differences touch the editor.
        if (!value.equals(mUserProfile.getFirstName())) {
            getEditor().setFirstName(value);
        }

        value = mLastName.getText().toString();
        if (!value.equals(mUserProfile.getLastName())) {
            getEditor().setLastName(value);
        }

        value = mLastName.getText().toString();
        if (!value.equals(mUserProfile.getLastName())) {
            getEditor().setLastName(value);
        }

        value = getSexCodeFromDescription(mSex.getText().toString());
        if (!value.equals(mUserProfile.getSex())) {
            getEditor().setSex(value);
        }

        // The country always comes from the current spinner position, whose default is 0 when
        // nothing was selected.
        value = getChosenCountryIso();
        if (!value.equals(mUserProfile.getCountryIso())) {
            getEditor().setCountryIso(value);
        }

        value = mCity.getText().toString();
        if (!value.equals(mUserProfile.getCity())) {
            getEditor().setCity(value);
        }

        // The editor exists only when at least one field changed, so leaving the screen unchanged
        // commits and uploads nothing.
        if (mProfileEditor != null) {
            mProfileEditor.commitAndUpload(this);
        }
    }

    private void showSexChoosePopup(View v) {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.sex_choose, null);
        // A full-screen, focusable popup. A background drawable is set because PopupWindow needs
        // one for outside touches and back to dismiss it.
        mSexPopup = new PopupWindow(layout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        mSexPopup.setTouchable(true);
        mSexPopup.setOutsideTouchable(true);
        mSexPopup.setFocusable(true);
        mSexPopup.setBackgroundDrawable(new BitmapDrawable());

        setSexChecked(layout);
        setupSexChoosePopupListeners(layout);

        mSexPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
    }

    private void setSexChecked(View layout) {
        ImageView radioM = (ImageView) layout.findViewById(R.id.profile_sex_m_radio);
        ImageView radioW = (ImageView) layout.findViewById(R.id.profile_sex_w_radio);

        String sex = mUserProfile.getSex();

        // The radio button for the stored code is checked. For any other value, neither is
        // checked.
        if (sex.equals("f")) {
            radioW.setImageResource(R.drawable.radiobutton_normal_checked);
        } else if (sex.equals("m")) {
            radioM.setImageResource(R.drawable.radiobutton_normal_checked);
        }
    }

    private void setupSexChoosePopupListeners(View layout) {
        LinearLayout womanPicker = (LinearLayout) layout.findViewById(R.id.profile_sex_w);
        LinearLayout manPicker = (LinearLayout) layout.findViewById(R.id.profile_sex_m);

        womanPicker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The choice is committed to the local profile immediately and the label refreshed
                // from it. finish later compares the label's code with this already committed
                // value.
                mUserProfile.edit().setSex("f").commit();
                setupSex();
                mSexPopup.dismiss();
            }
        });

        manPicker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mUserProfile.edit().setSex("m").commit();
                setupSex();
                mSexPopup.dismiss();
            }
        });
    }

    /**
     * The new calendar keeps the current time of day and replaces only the date. monthOfYear is
     * zero-based, as DatePicker supplies it.
     */
    public boolean isDateAfterNow(int year, int monthOfYear, int dayOfMonth) {
        GregorianCalendar calendar = new GregorianCalendar();

        Calendar newDate = Calendar.getInstance();
        newDate.set(year, monthOfYear, dayOfMonth);

        return newDate.after(calendar);

    }

    protected void saveBd(int day, int month, int year) {

        // No zero padding is added; for example day 5, month 3, year 1990 gives "1990-3-5".
        String dateString = String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day);
        saveBdToUserData(dateString);
    }

    public void showDatePickerDialog() {
        final DatePickerDialog pickerDialog;

        int year;
        int month;
        int day;

        Date bDate = mUserProfile.getBirthday();
        if ((bDate != null) && (!UserProfile.isDateNone(bDate))) {
            // The Date getters return years since 1900, hence the +1900, and a zero-based month
            // that matches DatePickerDialog.
            year = bDate.getYear() + 1900;
            month = bDate.getMonth();
            day = bDate.getDate();
        } else {
            // get the current date
            Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        // Resetting here means that closing the dialog without a button, or any stray onDateSet
        // call, does nothing.
        mDatePickerAction = NO_ACTION;
        pickerDialog = new DatePickerDialog(this, this, year, month, day);
        pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(R.string.date_delete),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDatePickerAction = DialogInterface.BUTTON_NEGATIVE;
                        // The zeros are never used, because the NEGATIVE action sends onDateSet
                        // straight to deleteBdDate.
                        onDateSet(pickerDialog.getDatePicker(), 0, 0, 0);
                    }
                });
        pickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(R.string.date_set),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDatePickerAction = DialogInterface.BUTTON_POSITIVE;

                        DatePicker picker = pickerDialog.getDatePicker();
                        if (picker != null) {
                            // The date is read directly from the picker widget, so the save uses
                            // whatever the user currently has selected.
                            onDateSet(pickerDialog.getDatePicker(), picker.getYear(), picker.getMonth(),
                                    picker.getDayOfMonth());
                        }
                    }

                });
        pickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getText(R.string.date_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only records the choice; onDateSet's default branch then ignores the
                        // call.
                        mDatePickerAction = DialogInterface.BUTTON_NEUTRAL;
                    }
                });
        pickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Both the button handlers and the dialog itself, which has this activity as its listener,
        // can call this method. The recorded action alone decides the outcome, so calls with
        // NO_ACTION or NEUTRAL change nothing.
        switch (mDatePickerAction) {
            case DialogInterface.BUTTON_NEGATIVE:
                deleteBdDate();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                setupAndSaveDate(year, monthOfYear, dayOfMonth);
                break;
            default:
                break;
        }
    }

    private void deleteBdDate() {
        // Deleting writes a fixed placeholder date instead of clearing the field, and
        // setupBirthday then redraws the view from the stored value.
        saveBdToUserData("1900-01-01");
        setupBirthday();
    }

    private void setupAndSaveDate(int year, int monthOfYear, int dayOfMonth) {
        // A future date is rejected with a toast. monthOfYear + 1 turns the zero-based picker
        // month into the calendar month used in the string.
        if (!isDateAfterNow(year, monthOfYear, dayOfMonth)) {
            saveBd(dayOfMonth, (monthOfYear + 1), year);
            setupBirthday();
        } else {
            Toast t = Toast.makeText(mContext, R.string.details_activity_birht_date_in_future_error,
                    Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * This method saves birth date to user data (not on server).
     * @param dateString string ("yyyy-MM-dd")
     */
    private void saveBdToUserData(String dateString) {
        try {
            // If parsing fails, the error is only printed and the stored birthday stays as it was.
            final Date birthday = UserProfile.parseBirthday(dateString);
            mUserProfile.edit().setBirthDay(birthday).commit();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }



    @Override
    public String getName() {
        return getString(R.string.more_my_profile_details);
    }

    /**
     * Container for DatePicker data.
     */
    private class DatePickerHolder {
        public final int year,month,day;

        public DatePickerHolder(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }

}
