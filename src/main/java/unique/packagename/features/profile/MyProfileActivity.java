/*
 * Shows and edits the user's own profile: names, email, city, birthday, gender, status, avatar,
 * phone number, username and password. The profile object comes from MyProfileProvider at creation
 * and is replaced when its download listener fires. Edits go through one lazily created editor,
 * whose creation also reveals the Save menu item, and Save uploads the edits and closes the
 * screen. onResume refreshes the fields from the provider and wires avatar loading, while onPause
 * and onStop undo those listeners and the progress dialog. Username and password changes run
 * through dialogs and background work whose results are posted back to the UI thread, and
 * unregistration leads to removal of the app account through the handler.
 */
package unique.packagename.features.profile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.dialer.StateIconHandler;
import unique.packagename.dialog.PhotoChangeDialogFragmentBottom;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.avatar.IAvatarListener;
import unique.packagename.features.profile.dialog.SetEmailDialog;
import unique.packagename.features.profile.dialog.SetPasswordDialog;
import unique.packagename.features.profile.dialog.SetVippieIdDialog;
import unique.packagename.features.recharge.InAppPurchaseFragmentActivity;
import unique.packagename.registration.fragment.IOnRegistrationBtnListener;
import unique.packagename.registration.number.ChangeNumberFragment;
import unique.packagename.service.cloud.CloudMessagingRegistrationListener;
import unique.packagename.ui.StatusInputAlert;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Activity which displays details of my profile.
 */
public class MyProfileActivity extends VippieActionBarActivity implements IOnRegistrationBtnListener, ChangeNumberFragment.OnChangeNumberResult,
        PhotoChangeDialogFragmentBottom.OnMyProfilePhotoChanged, CloudMessagingRegistrationListener {

    /**
     * Action and extra that getSetAvatarIntent uses to hand an avatar URI to this screen.
     */
    public static final String ACTION_SET_AVATAR = "action_set_avatar";
    public static final String EXTRA_AVATAR_URI = "extra_avatar_uri";
    public static final String VIPPIE_AVATAR_TEMP = "VippieAvatarTemp.jpg";
    public static final String VIPPIE_CROP_TEMP = "VippieCropTemp.jpg";

    /**
     * Message codes handled by mHandler: -1, 409 and 410 show error toasts, and 1 starts account
     * deletion.
     */
    private static final int ERROR_SETTING_ID = -1;
    private static final int MESSAGE_CLEAR_DATA = 1;
    private static final int GET_PROFILE = 4;
    /**
     * Request code for the number screen, and for the details screen if
     * prepareProfileDetailsOnClickListener is used; onActivityResult treats it as needing no
     * further work.
     */
    public static final int SHOW_DETAILS = 6;
    private static final int ERROR_USED_EMAIL = 409;
    private static final int ERROR_WRONG_EMAIL = 410;

    /**
     * Current profile; MyProfileDownloadedListener replaces it with the downloaded copy.
     */
    private IMyProfile mUserProfile = null;
    /**
     * Pending changes: null means nothing has been edited yet. The first edit creates it and shows
     * Save, Save commits it, and the reset paths in onCreate, onResume and onProfileDownloaded set
     * it back to null.
     */
    private IMyProfileEditor mUserProfileEditor = null;
    private SetEmailDialog setEmailDialog;

    protected ImageView mAvatar;

    /**
     * Read by onPrepareOptionsMenu to show or hide Save. Change it only through saveVisibility so
     * that the menu is rebuilt.
     */
    private boolean saveVisibility = false;
    private EditText mFirstname;
    private EditText mLastName;
    private EditText mPhone;
    private EditText mEmail;
    private EditText mVippieID;
    private EditText mStatus;
    private EditText mGender;
    private TextView mPasswordTv;
    private EditText mBirthDay;
    private EditText mCity;
    private EditText mCountry;


    /**
     * Prepended by setPhoneNumber to every non-empty number it shows.
     */
    public static final String PLUS_SIGN = "+";

    private ProgressDialog mProgress;

    private ImageView mPresenceIcon;
    private StateIconHandler mStateIconHandler;

    /**
     * Set once the downloaded profile has a username.
     */
    private boolean isLoginStored = false;

    private UserPasswordManager passManager;
    private IAvatarListener mAvatarListener;

    public static final String DELETE_VALUE_JSON = "NULL";

    /**
     * Builds an intent that opens this activity with ACTION_SET_AVATAR and the image URI in
     * EXTRA_AVATAR_URI.
     */
    public static Intent getSetAvatarIntent(Context context, String uri) {
        Intent intent = new Intent(context, MyProfileActivity.class);
        intent.setAction(ACTION_SET_AVATAR);
        return intent.putExtra(EXTRA_AVATAR_URI, uri);
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity, normally the main thread. Its messages and posted runnables
     * therefore run where toasts and views may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_CLEAR_DATA:
                    // Reached from logout through postClearMessage.
                    deleteAppAccount();
                    break;
                case ERROR_USED_EMAIL:
                    showMessageInToast(R.string.profile_error_email_used);
                    break;
                case ERROR_WRONG_EMAIL:
                    showMessageInToast(R.string.profile_error_email_wrong);
                    break;
                case ERROR_SETTING_ID:
                    // The error text is a format string filled with the app name.
                    showMessageInToast(String.format(getString(R.string.profile_error_id_error), getString(R.string.app_name)));
                    break;
            }
        }
    };

    private void showMessageInToast(int messageId) {
        showMessageInToast(getString(messageId));
    }

    private void showMessageInToast(String message) {
        Toast tost = Toast.makeText(MyProfileActivity.this, message, Toast.LENGTH_LONG);
        tost.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_profile_activity);

        // Set up before the profile fetch because the download listener calls
        // passManager.checkForPasswordSet.
        setupPasswordManager();
        // The progress dialog stays up until onProfileError, a password-manager onRequestEnd, a
        // user cancel or onStop dismisses it.
        setupProgresDialog();
        // The returned profile is read right away below, so it must be non-null. The listener
        // later receives either the downloaded profile or an error.
        mUserProfile = MyProfileProvider.fetchProfileIfNeeded(this, new MyProfileDownloadedListener(), true);

        mFirstname = (EditText) findViewById(R.id.profile_first_name);
        mLastName = (EditText) findViewById(R.id.profile_last_name);
        mAvatar = (ImageView) findViewById(R.id.avatar_image);
        mPresenceIcon = (ImageView) findViewById(R.id.avatar_status_icon);

        mPhone = (EditText) findViewById(R.id.profile_your_number_val);
        setupPhoneSection();

        mEmail = (EditText) findViewById(R.id.profile_email_val);
        // Email and username are filled before setupListeners attaches the text watchers, so these
        // setText calls do not create an editor.
        mEmail.setText(mUserProfile.getEmail());

        mVippieID = (EditText) findViewById(R.id.profile_vippie_id_val);
        mVippieID.setText(mUserProfile.getUserName());
        // The hint is a format string filled with the app name.
        mVippieID.setHint(String.format(getString(R.string.profile_vippie_id), getString(R.string.app_name)));
        mStatus = (EditText) findViewById(R.id.profile_status);

        LinearLayout mNumberDetailsSection = (LinearLayout) findViewById(R.id.dids_details_section);
        LinearLayout mAccountDetailsSection = (LinearLayout) findViewById(R.id.account_details_section);
        mPasswordTv = (TextView) findViewById(R.id.profile_password_val);

        mStatus.setHint(getString(R.string.profile_my_status));
        mGender = (EditText) findViewById(R.id.profile_gender_val);
        mBirthDay = (EditText) findViewById(R.id.profile_birthday_val);
        mCity = (EditText) findViewById(R.id.profile_city_val);
        mCountry = (EditText) findViewById(R.id.profile_country);

        // The whole section layouts act as buttons for the number and account screens.
        mNumberDetailsSection.setOnClickListener(prepareNumberDetailsOnClickListener());
        mAccountDetailsSection.setOnClickListener(prepareAccountOnClickListener());

        setupStateIconHandler();
        setupAvatarListener();
        // Shows whatever avatar URI AvatarManager holds now; onResume may show it again or request
        // a download.
        setMyOwnAvatarImage();

        setupListeners();
        // Starts with no pending edits and Save hidden.
        mUserProfileEditor = null;
        saveVisibility(false);
    }


    /**
     * First name, last name, email and city record edits in afterTextChanged, while username,
     * avatar, status, gender, birthday and country open dialogs on click instead. The watchers
     * also fire on programmatic setText, so code that fills these fields from the profile must
     * reset the editor afterwards, as onResume and onProfileDownloaded do.
     */
    private void setupListeners() {
        mFirstname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // On the first edit the editor is created and Save is revealed; later edits reuse
                // it, so all changes are committed together.
                if (mUserProfileEditor == null) {
                    saveVisibility(true);
                    mUserProfileEditor = mUserProfile.edit();
                }
                // Stores the whole current text rather than the change, so the latest value is
                // what gets saved.
                mUserProfileEditor.setFirstName(mFirstname.getText().toString());
            }
        });
        mEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mUserProfileEditor == null) {
                    saveVisibility(true);
                    mUserProfileEditor = mUserProfile.edit();
                }
                mUserProfileEditor.setEmail(mEmail.getText().toString());
            }
        });

        mLastName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mUserProfileEditor == null) {
                    saveVisibility(true);
                    mUserProfileEditor = mUserProfile.edit();
                }
                mUserProfileEditor.setLastName(mLastName.getText().toString());
            }
        });

        mVippieID.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSetVippieIdDialog();
            }
        });

        mAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tells the dialog whether AvatarManager currently has an avatar URI; photoChanged
                // reloads the image after the dialog acts.
                PhotoChangeDialogFragmentBottom fragment = PhotoChangeDialogFragmentBottom.newInstance(
                        AvatarManager.getInstance().getMyAvatarUri() != null);
                fragment.show(getSupportFragmentManager(), "photoChange");
            }
        });

        mStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delegates to the static helper so the status alert edits both the status text
                // and the presence icon.
                provideStatusOnClickAction(mStatus, mPresenceIcon);
            }
        });

        mGender.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showGenderSelectDialog();
            }
        });

        mBirthDay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showBirthdaySelectDialog();
            }
        });

        mCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mUserProfileEditor == null) {
                    saveVisibility(true);
                    mUserProfileEditor = mUserProfile.edit();
                }
                mUserProfileEditor.setCity(mCity.getText().toString());
            }
        });

        mCountry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCountryPickDialog();
            }
        });
    }

    /**
     * invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, which applies the
     * new flag to the Save item.
     */
    @SuppressLint("RestrictedApi")
    private void saveVisibility(boolean visibilty) {
        saveVisibility = visibilty;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save hides itself first. When an editor exists its changes are committed and uploaded
        // and the screen finishes; with no editor the click only hides Save. Either way the event
        // still goes to super.
        if (item.getItemId() == R.id.save) {
            saveVisibility(false);
            if (mUserProfile != null) {
                if (mUserProfileEditor != null) {
                    mUserProfileEditor.commitAndUpload(this);
                    finish();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.findItem(R.id.save);
        saveItem.setVisible(saveVisibility);
        return true;
    }

    protected void showCountryPickDialog() {
    }

    /**
     * On OK the picked date is accepted only between a lower bound in 1900 and now: it is stored
     * in the editor and shown as dd/MM/yyyy. Any other date closes the dialog with a toast.
     */
    protected void showBirthdaySelectDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_pick_date);
        dialog.setTitle(R.string.profile_birthday);

        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        Button ok = (Button) dialog.findViewById(R.id.set_date);

        dialog.show();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captures the current instant before the same calendar is reused for the bounds.
                Calendar calendar = Calendar.getInstance();
                Date currentDate = calendar.getTime();

                calendar.set(1900, 1, 1);
                Date minimalDate = calendar.getTime();

                // set(year, month, day) keeps the hour, minute, second and millisecond taken from
                // getInstance. Picking today therefore gives the same instant as currentDate,
                // which is not after it and is accepted, while tomorrow is after it and is
                // rejected.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                Date birthday = calendar.getTime();
                if(birthday.after(currentDate) || birthday.before(minimalDate)) {
                    //wrong date entered
                    wrongDateEntered(dialog);

                } else {
                    if (mUserProfileEditor == null) {
                        saveVisibility(true);
                        mUserProfileEditor = mUserProfile.edit();
                    }

                    // Same dd/MM/yyyy pattern onResume uses, so the field looks the same after
                    // returning to the screen.
                    DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                    mUserProfileEditor.setBirthDay(birthday);
                    mBirthDay.setText(df.format(birthday));
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Closes the picker before the toast, so the user has to tap the field again to retry.
     */
    private void wrongDateEntered(Dialog dateSelectDialog) {
        dateSelectDialog.dismiss();
        Toast.makeText(this, R.string.profile_wrong_date, Toast.LENGTH_SHORT).show();
    }

    /**
     * Menu items map to the localized male and female strings, and the chosen one goes into both
     * the editor and the field. An unknown item returns false and leaves the field unchanged.
     */
    protected void showGenderSelectDialog () {
        final String[] types = new String[] { getString(R.string.profile_sex_male), getString(R.string.profile_sex_female) };

        PopupMenu popup = new PopupMenu(this, findViewById(R.id.gender_anchor));
        popup.getMenuInflater().inflate(R.menu.gender_popup, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String sex;
                if (mUserProfileEditor == null) {
                    saveVisibility(true);
                    mUserProfileEditor = mUserProfile.edit();
                }

                switch (item.getItemId()) {
                    case R.id.male:
                        sex = types[0];
                        break;
                    case R.id.female:
                        sex = types[1];
                        break;
                    default:
                        return false;
                }

                mUserProfileEditor.setSex(sex);
                mGender.setText(sex);
                return true;
            }
        });

        popup.show();
    }

    /**
     * Cancels contacts sync for the app account, exits the app and asks AccountManager to remove
     * the account. The removal callback clears app data and calls this method again, so the steps
     * repeat until Authenticator.getAccount returns null, when the method does nothing.
     */
    private void deleteAppAccount() {
        AccountManager am = AccountManager.get(this);
        Account acc = Authenticator.getAccount(this);

        if (acc != null) {
            ContentResolver.cancelSync(acc, "com.android.contacts");
            VippieApplication.exitApp();

            am.removeAccount(acc, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> booleanAccountManagerFuture) {
                    VippieApplication.clearData(MyProfileActivity.this);
                    deleteAppAccount();
                }
            }, null);
        }
    }

    /**
     * When ChangeNumberFragment is present, Back goes to it if it is added and visible, and is
     * otherwise swallowed. The activity handles Back normally only when that fragment is absent.
     */
    @Override
    public void onBackPressed() {
        ChangeNumberFragment numberChangeFragment = (ChangeNumberFragment) getSupportFragmentManager().findFragmentByTag(
                ChangeNumberFragment.class.getSimpleName());
        if (numberChangeFragment != null) {
            if (numberChangeFragment.isAdded() && numberChangeFragment.isVisible()) {
                numberChangeFragment.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each callback moves to the UI thread with runOnUiThread before touching views or dialogs, so
     * the manager may call them from any thread.
     */
    private void setupPasswordManager() {
        passManager = new UserPasswordManager(this, new IUserPasswordManager() {

            @Override
            public void onRequestStart() {
                MyProfileActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Re-shows progress only when a dialog object still exists and is hidden,
                        // and setupProgresDialog replaces it with a fresh one. After onStop
                        // mProgress is null and nothing is shown.
                        if (mProgress != null && !mProgress.isShowing()) {
                            setupProgresDialog();
                        }
                    }
                });
            }

            @Override
            public void onRequestEnd() {
                MyProfileActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mProgress != null && mProgress.isShowing() && !isFinishing()) {
                            mProgress.dismiss();
                        }
                    }
                });
            }


            @Override
            public void onPasswordSetResult() {
                MyProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.password_set_success));
                        // Masks the field and rebinds the click with true, so the next tap opens
                        // the dialog for changing an existing password.
                        mPasswordTv.setText("******");
                        mPasswordTv.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        mPasswordTv.setOnClickListener(onPasswordClicked(true));
                    }
                });

            }


            @Override
            public void onPasswordExistResult(final boolean passwordExist) {
                MyProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The click listener carries whether a password exists, and
                        // SetPasswordDialog receives that through showPasswordDialog.
                        mPasswordTv.setOnClickListener(onPasswordClicked(passwordExist));
                        if (passwordExist) {
                            mPasswordTv.setText("******");
                            mPasswordTv.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        } else {
                            mPasswordTv.setHint(R.string.set_password);
                        }
                    }
                });

            }

            @Override
            public void onPasswordErrorUnknown() {
                MyProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.password_unknown_error));
                    }
                });

            }

            @Override
            public void onPasswordErrorWrongOldPassword() {
                MyProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.password_wrong_old_pass));
                    }
                });

            }

            @Override
            public void onPasswordChangedResult() {
                MyProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.password_changed));
                    }
                });
            }

            @Override
            public void onCommunicationError() {
                MyProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.password_communication_error));
                    }
                });

            }

            @Override
            public void onPasswordErrorNewPassEqualsOld() {
                MyProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.new_password_equals_old_error));
                    }
                });
            }


        });
    }

    private void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces any existing progress dialog with a new one. Back cancels it, which shows a toast
     * and finishes the activity; touches outside do not cancel it.
     */
    private void setupProgresDialog() {
        if (mProgress != null) {
            mProgress.dismiss();
        }

        mProgress = ProgressDialog.show(this, getText(R.string.profile_progress_title),
                getText(R.string.profile_progress_message));
        mProgress.setCancelable(true);
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d("MyProfile: profile data obtaining canceled");
                Toast tost = Toast.makeText(MyProfileActivity.this, getString(R.string.profile_data_canceled),
                        Toast.LENGTH_LONG);
                tost.show();
                finish();
            }
        });
        mProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }

        });
    }

    /**
     * Receives the result of the fetch started in onCreate.
     */
    private class MyProfileDownloadedListener implements MyProfileProvider.OnProfileListener {

        @Override
        public void onProfileDownloaded(IMyProfile userProfile) {
            mUserProfile = userProfile;
            String userName = mUserProfile.getUserName();
            // Setting mEmail below triggers its text watcher, which creates an editor. Remembering
            // whether one existed before lets the code undo that side effect when the user had not
            // edited anything yet.
            boolean hadEditor = mUserProfileEditor != null;

            mVippieID.setText(userName);
            mEmail.setText(mUserProfile.getEmail());
            if (!hadEditor) {
                mUserProfileEditor = null;
                saveVisibility(false);
            }
            // A stored username is not editable here, so the field is locked once the server has
            // one.
            if (!TextUtils.isEmpty(userName)) {
                isLoginStored = true;
                disableVippieIdEditText();
            }
            String phoneNumber = mUserProfile.getPhone();
            if (!TextUtils.isEmpty(phoneNumber)) {
                setPhoneNumber(phoneNumber);
                // Also saved in settings, which onResume reads to fill the phone field.
                VippieApplication.getSettings().setRegistrationNumber(phoneNumber);
            }

            // Starts the password check; onPasswordExistResult then sets the password field text
            // and its click action.
            if (!isFinishing()) {
                passManager.checkForPasswordSet();
            }
        }

        @Override
        public void onProfileError() {
            // On failure the progress dialog is dismissed and email and username become read-only.
            if (mProgress != null)
                mProgress.dismiss();
            disableEditTexts();
        }
    }

    /**
     * Opens DetailsActivity with request code SHOW_DETAILS.
     */
    private View.OnClickListener prepareProfileDetailsOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, DetailsActivity.class);
                startActivityForResult(intent, SHOW_DETAILS);
            }
        };
    }

    private View.OnClickListener prepareNumberDetailsOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                startNumberDetailsActivity();
            }
        };
    }

    private View.OnClickListener prepareAccountOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                startAccountDetailsActivity();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the SIP listener behind the presence icon; onPause unregisters it.
        mStateIconHandler.registerSipListener();

        Settings settings = VippieApplication.getSettings();

        // Fields are refreshed from the provider on every resume, including after returning from
        // other screens; typed fields are kept while edits are pending.
        mStatus.setText(MyProfileProvider.getProfile().getPresenceText());
        String sex = MyProfileProvider.getProfile().getSex();
        // "M" shows as Male and "F" as Female; any other value clears the field.
        mGender.setText(sex.equals("M") ? "Male" : (sex.equals("F") ? "Female" : null));
        mBirthDay.setText(new SimpleDateFormat("dd/MM/yyyy").format(MyProfileProvider.getProfile().getBirthday()));

        // Names and city are refilled only when no edits are pending. Their watchers fire on these
        // setText calls and create an editor, so the editor is reset to null and Save hidden again
        // right after.
        if (mUserProfileEditor == null) {
            mFirstname.setText(MyProfileProvider.getProfile().getFirstName());
            mLastName.setText(MyProfileProvider.getProfile().getLastName());
            mCity.setText(MyProfileProvider.getProfile().getCity());
            mUserProfileEditor = null;
            saveVisibility(false);
        }
        mCountry.setText(MyProfileProvider.getProfile().getCountryIso());
        // The phone number comes from settings, which onProfileDownloaded updates. An empty value
        // leaves the field as it is.
        String number = settings.getRegistrationNumber();

        if (!TextUtils.isEmpty(number)) {
            setPhoneNumber(number);
        }
        // With a non-zero avatar timestamp the current avatar URI is shown directly. Otherwise the
        // listener is registered and the avatar is requested, and onMyProfileAvatarDownloaded
        // shows it later; onPause removes the listener.
        if(MyProfileProvider.getProfile().getAvatarTimestamp()!= 0) {
            setMyOwnAvatarImage();
        } else {
            VippieApplication.getSipManager().getAvatarsManager().addAvatarListener(mAvatarListener);
            VippieApplication.getSipManager().getAvatarsManager().getMyAvatar(this);
        }
    }

    /**
     * An empty number clears the field; otherwise a plus is prepended, so 12345 is shown as
     * +12345.
     */
    private void setPhoneNumber(String number) {
        if (number.length() == 0) {
            mPhone.setText("");
            setupPhoneSection();
        } else {
            mPhone.setText(PLUS_SIGN + number);
        }
    }

    private void setMyOwnAvatarImage() {
        String uri = AvatarManager.getInstance().getMyAvatarUri();
        AppImageLoader.getInstance().displayPhoto(uri, mAvatar, getString(R.string.message_me));
    }

    private void setupAvatarListener() {
        mAvatarListener = new IAvatarListener()
        {
            @Override
            public void onNewAvatarThumbnailDownloaded(String uri) {
            }

            @Override
            public void onMyProfileAvatarDownloaded() {
                // The update is posted to mHandler so it runs on the UI thread whichever thread
                // the avatar manager calls from.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setMyOwnAvatarImage();
                    }
                });
            }

            @Override
            public void onNewAvatarDownloaded(String uri) {
            }
        };
    }

    private void setupStateIconHandler() {
        // Binds the handler to the presence icon and shows the current registration state at once.
        mStateIconHandler = new StateIconHandler(mPresenceIcon);
        mStateIconHandler.updateRegistrationStatus();
    }

    private void disableEditTexts() {
        disableEmailEditText();
        disableVippieIdEditText();
    }

    /**
     * Removes the click that opens the username dialog and blocks focus, so the value cannot be
     * changed from this screen.
     */
    private void disableVippieIdEditText() {
        mVippieID.setOnClickListener(null);
        mVippieID.setFocusable(false);
    }

    private void disableEmailEditText() {
        mEmail.setOnClickListener(null);
        mEmail.setFocusable(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MyProfileActivity: onPause");

        VippieApplication.getSipManager().getAvatarsManager().removeAvatarListener(mAvatarListener);
        mStateIconHandler.unregisterSipListener();
    }

    /**
     * Dismissing and nulling the dialog here stops onRequestStart from showing it again while the
     * activity is stopped.
     */
    @Override
    protected void onStop() {
        if (mProgress != null) {
            mProgress.dismiss();
        }
        mProgress = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("MyProfileActivity: onDestroy");

        super.onDestroy();
    }

    public void provideStatusOnClickAction(TextView status, ImageView presenceIcon) {
        provideStatusOnClickAction(status, presenceIcon, this);
    }

    /**
     * Static and given the activity explicitly, so it can be called without an instance of this
     * class.
     */
    public static void provideStatusOnClickAction(TextView status, ImageView presenceIcon, Activity activity) {
        StatusInputAlert eia = new StatusInputAlert(activity);
        eia.showInputAlert(status, presenceIcon);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled: SHOW_DETAILS needs no further work and other request
        // codes go to super. Other result codes are dropped without reaching super.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SHOW_DETAILS:
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void startAccountDetailsActivity() {
        // The account section opens the in-app purchase screen.
        Intent intent = new Intent(MyProfileActivity.this, InAppPurchaseFragmentActivity.class);
        startActivity(intent);
    }

    private void startNumberDetailsActivity() {
        Intent intent = new Intent(MyProfileActivity.this, UserDidNumberActivity.class);
        // Uses SHOW_DETAILS, whose result onActivityResult absorbs.
        startActivityForResult(intent, SHOW_DETAILS);
    }

    /**
     * Asks for confirmation, then opens the same number screen as the section click.
     */
    public void showSureNumberDetailsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.profile_username_title);
        builder.setMessage(getString(R.string.profile_username_alert));

        builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startNumberDetailsActivity();
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs on the worker thread started by fireSetVippieID and returns the response string from
     * MyProfileManager.setUsername.
     */
    private String setVippieId(String userLogin) {
        Log.d("MyProfileActivity: setVippieId");

        MyProfileManager pmgr = new MyProfileManager();
        String response = pmgr.setUsername(userLogin);
        Log.d("response for login: " + userLogin + ": " + response);
        return response;
    }

    /**
     * Response codes compared as strings against the result of setVippieId.
     */
    private static final String RESPONSE_OK = "200";
    private static final String USERNAME_SERVER_ERROR = "405";
    private static final String USERNAME_ALREADY_EXISTS = "408";
    /**
     * The result is dropped when the username dialog is no longer showing or the activity is
     * finishing. A 408 keeps the dialog open with an in-use hint, and 405 or any other non-200
     * value, including null, shows a toast; each of these switches the progress back to the
     * button. A 200 puts the name in the field, locks it, records it in the editor (showing Save)
     * and closes the dialog.
     */
    private void handleResponseForVippieId(final String response, final String userLogin) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isDialogAvaiable()) {
                    return;
                }
                if(USERNAME_ALREADY_EXISTS.equals(response)){
                    setVippieIdDialog.setHintMsg(R.string.set_username_already_in_use_please_choose_another);
                    setVippieIdDialog.switchVisibilityOfBtnAndProgress();
                } else if(USERNAME_SERVER_ERROR.equals(response)) {
                    showMessageInToast(R.string.set_username_server_error_try_again_later);
                    setVippieIdDialog.switchVisibilityOfBtnAndProgress();
                } else if(!RESPONSE_OK.equals(response)){
                    showMessageInToast(R.string.set_username_unexpected_error_try_again_later);
                    setVippieIdDialog.switchVisibilityOfBtnAndProgress();
                } else {
                    mVippieID.setText(userLogin);
                    disableVippieIdEditText();
                    if (mUserProfileEditor == null) {
                        saveVisibility(true);
                        mUserProfileEditor = mUserProfile.edit();
                    }
                    mUserProfileEditor.setUserName(userLogin);
                    setVippieIdDialog.dismiss();
                }
            }
        });
    }

    /**
     * Latest dialog instances. showSetVippieIdDialog replaces the username dialog each time, and
     * the response handler reads whichever one is current.
     */
    private SetVippieIdDialog setVippieIdDialog;
    private SetPasswordDialog setPasswordDialog;

    @Override
    public void photoChanged() {

        // Runs on the UI thread, so the callback may arrive from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMyOwnAvatarImage();
            }

        });

    }

    /**
     * Posts a runnable that then sends MESSAGE_CLEAR_DATA, so account deletion runs only after two
     * passes through the handler's queue, behind work already queued.
     */
    private void postClearMessage() {

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(MESSAGE_CLEAR_DATA);
            }
        });
    }

    private void logout() {
        // Sets the restart-on-exit flag before the account deletion calls exitApp.
        VippieApplication.setRestartOnExit(true);
        postClearMessage();
    }


    @Override
    public void onRegistered() {
    }

    @Override
    public void onUnRegistered() {
        // Losing the cloud messaging registration logs the user out and deletes the app account.
        logout();
    }

    @Override
    public void onFailed() {
        // A failed registration change only shows the logout-aborted toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyProfileActivity.this, R.string.settings_logout_abort_msg, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * The flag is fixed when the listener is built, so the listener must be rebuilt when the
     * password state changes, as onPasswordSetResult does.
     */
    private View.OnClickListener onPasswordClicked(final boolean isPasswordSet) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPasswordDialog(isPasswordSet);
            }
        };
    }

    private void showSetVippieIdDialog() {
        Log.d("MyProfileActivity: showSetVippieIdDialog");
        // A new dialog is created each time and stored in the field that the response handler
        // reads.
        setVippieIdDialog = new SetVippieIdDialog(this);
        setVippieIdDialog.setOkBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String userName = setVippieIdDialog.getUserInputName();
                // Swaps the OK button for progress until handleResponseForVippieId switches it
                // back or closes the dialog.
                setVippieIdDialog.switchVisibilityOfBtnAndProgress();
                fireSetVippieID(userName);
            }
        });
        setVippieIdDialog.show();
    }

    protected void fireSetVippieID(final String userName) {
        // The request runs on a new thread, and handleResponseForVippieId moves back to the UI
        // thread for the result.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final String response = setVippieId(userName);
                handleResponseForVippieId(response, userName);
            }
        }).start();
    }

    private void showPasswordDialog(boolean isPasswordSet) {
        setPasswordDialog = new SetPasswordDialog(this, isPasswordSet, passManager);
        setPasswordDialog.show();
    }

    /**
     * True only while the username dialog exists and is showing and the activity is not finishing.
     */
    private boolean isDialogAvaiable() {
        return (setVippieIdDialog != null && (setVippieIdDialog.isShowing() && !isFinishing()));
    }

    private void setupPhoneSection() {
        Log.d("xxx mPhone.getText()" + mPhone.getText());
    }

	@Override
	public void onRegistrationTypeChangeClicked() {
	}

	@Override
	public void onChangeNumberSuccess(String phoneNumber) {
		// Shows the number reported by ChangeNumberFragment, with the plus prefix added by
		// setPhoneNumber.
		setPhoneNumber(phoneNumber);		
	}

    @Override
    public String getName() {
        // The screen name is the localized my-profile string.
        return getString(R.string.more_my_profile);
    }

	@Override
	public void onRegistrationZeroStep(int registrationType) {		
	}
}
