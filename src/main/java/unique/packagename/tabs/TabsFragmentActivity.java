/*
 * Hosts the app's main screen: one of three pager fragments (contacts, messages or calls log) in a
 * container, plus a left navigation drawer holding a more-menu fragment. On first creation it runs
 * a version "hello" check against a web service on a background thread. The result comes back
 * through a main-thread Handler as a forced or optional update dialog, or the check falls through
 * to registration. Start intents and later intents are each checked for share actions, call
 * intercepts and notification payloads. The drawer toggle and the current fragment share state:
 * opening the drawer hides the fragment's options menu and marks the menu fragment visible, and
 * closing it restores both.
 */
package unique.packagename.tabs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.IVippieFragment;
import unique.packagename.NotificationDialogActivity;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.callslog.CallsLogPagerFragment;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.view.ContactsPagerFragment;
import unique.packagename.dialog.PhotoChangeDialogFragmentBottom;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.http.FastPostHttp;
import unique.packagename.messages.MessagingPagerFragment;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.messages.share.ShareMessagesActivity;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.ui.TypefaceSpan;
import unique.packagename.util.NativeActionInterceptHelper;
import unique.packagename.util.NotificationUtil;
import unique.packagename.util.ShareActionHelper;

/**
 * Implements the profile-photo callback so the drawer menu avatar can be refreshed when the photo
 * dialog reports a change.
 */
public class TabsFragmentActivity extends VippieActionBarActivity implements PhotoChangeDialogFragmentBottom.OnMyProfilePhotoChanged {
    /**
     * The drawer child view passed to openDrawer and closeDrawer in setDrawerState.
     */
    private View mMenuFrame;

    /**
     * Relative path turned into a full server URI by createUri inside doHello.
     */
    private static final String WS_HELLO_LINK = "/hello.ashx";

    /**
     * Message codes for mHandler: obligatory means the app version is below the required one,
     * optional means it is below the suggested one.
     */
    private static final int MSG_HELLO_OBLIGATORY = 0;
    private static final int MSG_HELLO_OPTIONAL = 1;

    /**
     * Key for a Tabs enum stored as a Serializable; initFragment reads it to choose the first
     * fragment.
     */
    private static final String EXTRA_DEFAULT_TAB = "EXTRA_DEFAULT_TAB";

    /**
     * Key for a tab's int value, taken from Tabs.getValue rather than the enum itself.
     */
    private static final String START_TAB_EXTRA = "start_tab_extra";

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private MoreMenuFragment mMoreMenuFragment;
    /**
     * The fragment currently in R.id.container. replaceFragment compares against it, and the
     * drawer callbacks toggle its options menu.
     */
    private Fragment current;
    private ActionBar mActionBar;

    /**
     * Built on the thread that constructs the activity, which is the main thread, so handleMessage
     * runs on the UI thread. This lets the worker thread in handleHelloCheck show dialogs; msg.obj
     * carries the release-note string.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_HELLO_OBLIGATORY:
                String note = (String) msg.obj;
                showObligatoryHelloAlert(note);
                break;
            case MSG_HELLO_OPTIONAL:
                String opt_note = (String) msg.obj;
                showOptionalUpdateHelloAlert(opt_note);
                break;

            default:
                break;
            }
        }
    };

    /**
     * Tab identifiers with int values 0, 1 and 2, used for both the serializable extra and the int
     * extra.
     */
    public enum Tabs {
        TAB_CONTACTS(0), TAB_MESSAGES(1), TAB_CALLSLOG(2);

        private int value;

        private Tabs(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Builds an intent whose EXTRA_DEFAULT_TAB decides which fragment initFragment adds when no
     * fragment exists yet.
     */
    public static Intent newIntent(Context context, Tabs defaultTab) {
        Intent intent = new Intent(context, TabsFragmentActivity.class);
        intent.putExtra(EXTRA_DEFAULT_TAB, defaultTab);
        return intent;
    }

    public static Intent addStartTabExtra(Tabs tab, Intent intent) {
        return intent.putExtra(TabsFragmentActivity.START_TAB_EXTRA, tab.getValue());
    }

    /**
     * Stores a raw int under the "EXTRA_SHOW_TAB" key; the caller chooses the value.
     */
    public static Intent addCallsLogExtra(int value, Intent intent) {
        return intent.putExtra("EXTRA_SHOW_TAB", value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TabsActivity.OnCreate");

        // Until the hello check has been flagged as done, it runs instead of registration.
        // Otherwise registration starts here, unless the SIP manager reports that the launch came
        // from a push notification.
        if (!VippieApplication.wasHelloChecked()) {
            handleHelloCheck();
        } else {
            if (!VippieApplication.getSipManager().isStartedFromPushNotification()) {
                Log.d("DialerTabsFragmentActivity.onCreate register is triggered");
                VippieApplication.register();
            }
        }

        // Only whether a messaging token exists is logged; the token is not otherwise used here.
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.e("TOKENO available = " + (token != null));

        handleSharePicker(getIntent());

        handleActivityStartIntent(getIntent());

        handleFeedbackRequest();

        Log.d("DialerTabsFragmentActivity: OnCreate end");
        startEventsSyncIfNeeded();

        // Must come before setupToolbar, initFragment and setupDrawer, which all look up views or
        // the container from this layout.
        setContentView(R.layout.drawer_layout);

        setupToolbar();

        initFragment();

        // Runs after setupToolbar because getSupportActionBar returns the toolbar-backed bar only
        // once setSupportActionBar has been called.
        setupTabs();

        setupDrawer();

        checkHasNotifExtra(getIntent());
    }

    private void checkHasNotifExtra(Intent intent) {
        // A notification payload in the intent is forwarded unchanged to a separate dialog
        // activity.
        NotificationUtil.NotificationModel pnm = intent.getParcelableExtra("notification_extra");
        if (null != pnm) {
            Intent dialogIntent = new Intent(this, NotificationDialogActivity.class);
            dialogIntent.putExtra("notification_extra", pnm);
            startActivity(dialogIntent);
        }
    }

    private void initFragment() {
        final Tabs tab = (Tabs) getIntent().getSerializableExtra(EXTRA_DEFAULT_TAB);
        final FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager restores the previous fragment, so one is added
        // only when none is found; this keeps two fragments from stacking in the container. A
        // missing extra falls back to contacts.
        current = fm.findFragmentById(R.id.container);
        if (current == null) {
            if (tab == null) {
                current = ContactsPagerFragment.newInstance();
            } else {
                switch (tab) {
                case TAB_CALLSLOG:
                    current = CallsLogPagerFragment.newInstance();
                    break;
                case TAB_MESSAGES:
                    current = MessagingPagerFragment.newInstance();
                    break;
                default:
                    current = ContactsPagerFragment.newInstance();
                    break;
                }
            }
            fm.beginTransaction().add(R.id.container, current).commit();
        }
    }

    private boolean startEventsSyncIfNeeded() {
        boolean started = false;
        Account account = Authenticator.getAccount(TabsFragmentActivity.this);
        AccountManager am = AccountManager.get(TabsFragmentActivity.this);
        boolean isNotSynced = false;
        if (account != null) {
            // A missing or empty flag counts as not synced, so the sync service starts. With no
            // account, nothing starts and false is returned.
            String syncFinished = am.getUserData(account, "com.norvilia.yungo.EVENTS_SYNC_FINISHED");
            isNotSynced = TextUtils.isEmpty(syncFinished);
        }
        if (isNotSynced) {
            started = true;
            EventsSyncService.startService(TabsFragmentActivity.this);
        }
        return started;
    }

    /**
     * Each case returns early, with no transaction, when current is already an instance of the
     * checked class; otherwise it builds a new fragment and swaps it in.
     */
    private void replaceFragment(Tabs tab) {
        switch (tab) {
        case TAB_CALLSLOG:
            if (!(current instanceof CallsLogPagerFragment)) {
                current = CallsLogPagerFragment.newInstance();
            } else
                return;
            break;
        case TAB_MESSAGES:
            if (!(current instanceof MsgThreadsFragment)) {
                current = MessagingPagerFragment.newInstance();
            } else
                return;
            break;
        case TAB_CONTACTS:
            if (!(current instanceof ContactsPagerFragment)) {
                current = ContactsPagerFragment.newInstance();
            } else
                return;
            break;
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.container, current).commit();
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();
    }

    private void handleSharePicker(Intent startIntent) {
        // Share intents open a separate share activity that receives the extracted share data,
        // while this screen still finishes its own setup.
        if (ShareActionHelper.isActionShareForIntent(startIntent)) {
            showContactPickerForShare(startIntent);
        }
    }

    private void showContactPickerForShare(Intent startIntent) {
        Intent i = new Intent(TabsFragmentActivity.this, ShareMessagesActivity.class);
        ShareActionHelper.extractDataFromStartIntent(startIntent, i);
        startActivity(i);
    }

    /**
     * Checks the feedback-request conditions. It needs at least 5 launches and a current time at
     * or past the stored first-launch millis plus the offset. For example, a first launch at
     * 1,000,000,000,000 gives a threshold of 1,000,172,800,000. Once both hold, the shown flag is
     * stored and the block is skipped on later launches.
     */
    private void handleFeedbackRequest() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        boolean feedbackMsgShown = editor.get("feedback_request_shown").getValueBoolean();
        if (!feedbackMsgShown) {
            int lCounter = editor.get("launch_counter").getValueInt();
            String fLaunch = editor.get("key_first_launch_date").getValue();
            long firstLaunchDate = Long.parseLong(fLaunch);
            long launchAfterDay = 172800000; // 2 days
            long date = firstLaunchDate + launchAfterDay;
            Log.d(String.format("App launched: %s times, you need %d millis for feedback request", lCounter, date - System.currentTimeMillis()));
            if (lCounter >= 5 && System.currentTimeMillis() >= date) {
                editor.get("feedback_request_shown").setValue(true);
                editor.commit();
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("TabsActivity.onNewIntent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as in initFragment, see this intent instead
        // of the original start intent.
        setIntent(intent);
        handleActivityStartIntent(intent);
        handleSharePicker(intent);
        checkHasNotifExtra(intent);
        Log.d("TabsActivity.onNewIntent end");
    }

    /**
     * Public entry for the drawer menu and others to switch the container fragment.
     */
    public void replaceTab(Tabs tab) {
        replaceFragment(tab);
    }

    public void closeDrawerMenu() {
        // Closes only when the start-edge drawer is open, so the call is harmless when it is
        // already closed.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        }
    }

    private void handleActivityStartIntent(Intent intent) {
        if (intent != null) {
            // A fresh helper is made per intent; it acts only if the intent carries a call to
            // intercept.
            NativeActionInterceptHelper nativeActionInterceptHelper = new NativeActionInterceptHelper(this);
            nativeActionInterceptHelper.handleCallInterceptFromIntentIfProvided(intent);
        }
    }

    @Override
    public void onDestroy() {
        Log.d("TabsActivity.onDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.i("DialerTabsFragmentActivity: back pressed");
        // The hidden flag is kept by the drawer callbacks, so Back closes an open drawer before it
        // ever leaves the activity. Depends on setupDrawer having created mMoreMenuFragment.
        if (!mMoreMenuFragment.isHiddenn()) {
            setDrawerState(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This local variable shadows the current field. It re-applies the selected state to the
        // highlighted drawer menu row.
        View current = mMoreMenuFragment.getCurrentSelected();
        if (current != null) {
            current.setSelected(true);
        }
    }

    private void handleHelloCheck() {

        // The network call runs on a plain thread because it blocks. All UI work goes back through
        // mHandler.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String fullResponse = doHello();
                String version = VippieApplication.getAppVersion();

                Log.d("DialerTabsFragmentActivity: response from Hello: " + fullResponse + " version is: " + version);

                if (fullResponse != null) {
                    // Responses of three characters or fewer are treated as carrying no version
                    // data and go straight to registration.
                    if (fullResponse.length() > 3) {
                        try {

                            JSONObject versionData = new JSONObject(fullResponse);

                            // mv is compared for the forced update and cv for the optional one,
                            // while rn is the note shown in either dialog. getString throws if any
                            // key is missing, which lands in the catch.
                            String mv = versionData.getString("mv");
                            String cv = versionData.getString("cv");
                            String rm = versionData.getString("rn");

                            String[] versionTab = version.split("\\.");
                            String[] mvTab = mv.split("\\.");
                            String[] cvTab = cv.split("\\.");

                            // The check is flagged done before comparing, so a later onCreate
                            // registers directly. This success path does not call register itself.
                            VippieApplication.setHelloCheck(true);

                            // The obligatory comparison comes first, so a version below both
                            // thresholds gets only the forced dialog.
                            if (isMyVersionLower(versionTab, mvTab)) {
                                TabsFragmentActivity.this.mHandler.sendMessage(TabsFragmentActivity.this.mHandler.obtainMessage(MSG_HELLO_OBLIGATORY, rm));
                            } else if (isMyVersionLower(versionTab, cvTab)) {
                                TabsFragmentActivity.this.mHandler.sendMessage(TabsFragmentActivity.this.mHandler.obtainMessage(MSG_HELLO_OPTIONAL, rm));
                            }
                        } catch (Exception e) {
                            // Any parse failure, such as bad JSON, a missing key or a non-numeric
                            // version part, still marks the check done and registers.
                            Log.e("DialerActivity problem parsing version response, conditionaly register", e);
                            VippieApplication.setHelloCheck(true);
                            VippieApplication.register();
                        }
                    } else {
                        VippieApplication.register();
                    }
                } else {
                    Log.e("DialerTabsFragmentActivity: can't do hello check repsonse is " + fullResponse);
                    VippieApplication.register();
                }
            }
        };

        new Thread(runnable).start();

    }

    /**
     * Compares dot-split versions part by part, numerically, over the length of other, and stops
     * at the first differing part. Example: your 2.3.1 against other 2.4 returns true at the
     * second part (3 < 4). Your 2.5.0 against 2.4.9 returns false (5 > 4). Equal versions return
     * false.
     */
    private boolean isMyVersionLower(String[] your, String[] other) {
        boolean result = false;
        for (int i = 0; i < other.length; i++) {
            if (Integer.valueOf(your[i]) > Integer.valueOf(other[i])) {
                break;
            } else if (Integer.valueOf(your[i]) < Integer.valueOf(other[i])) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Posts os and dv (the app version) to the hello endpoint and returns the response body, or
     * null if the request throws.
     */
    private String doHello() {
        String response = null;
        String version = VippieApplication.getAppVersion();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("os", "and"));
        nameValuePairs.add(new BasicNameValuePair("dv", version));

        FastPostHttp httpPoster = new FastPostHttp();

        try {
            response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri(WS_HELLO_LINK));
        }

        catch (Exception e) {
            response = null;
            Log.e("Error setting voicemail attachmend send email ", e);
        }

        return response;
    }

    /**
     * The optional dialog can be dismissed: its negative button does nothing, and it stays
     * cancelable.
     */
    private void showOptionalUpdateHelloAlert(String note) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.hello_title_optional);
        builder.setMessage(getString(R.string.hello_message_optional) + "\n" + note);

        builder.setPositiveButton(getText(R.string.hello_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                updateApp();
            }
        });

        builder.setNegativeButton(getText(R.string.hello_do_not_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * The forced dialog cannot be cancelled by Back or by touching outside, so the user must
     * either update or exit.
     */
    private void showObligatoryHelloAlert(String note) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hello_title_obligatory);
        builder.setMessage(getString(R.string.hello_message_obligatory) + "\n" + note);

        builder.setPositiveButton(getText(R.string.hello_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // user wants to update
                updateApp();
            }
        });
        builder.setNegativeButton(getText(R.string.hello_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                exit();
            }
        });

        AlertDialog alert = builder.create();

        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);

        alert.show();
    }

    private void updateApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the app store page through an ACTION_VIEW intent.
        intent.setData(Uri.parse("market://details?id=com.yungo.fortis"));
        startActivity(intent);
    }

    protected void exit() {
        // Shuts down the app through VippieApplication, then closes this activity.
        VippieApplication.exitApp();
        finish();
    }

    private void setupDrawer() {
        mMenuFrame = findViewById(R.id.left_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Drawer callbacks keep the title, options menu and the menu fragment's hidden flag in
        // sync with the drawer position.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // current must implement IVippieFragment, or this cast throws; its name becomes
                // the toolbar title when the drawer closes.
                IVippieFragment fragment = (IVippieFragment) current;
                String name = fragment.getName(view.getContext());
                current.setHasOptionsMenu(true);
                getSupportActionBar().setTitle(name);
                supportInvalidateOptionsMenu();
                mMoreMenuFragment.setIsHidden(true);
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                current.setHasOptionsMenu(false);
                getSupportActionBar().setTitle(R.string.more_menu);
                supportInvalidateOptionsMenu();
                mMoreMenuFragment.setIsHidden(false);
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);

        // The toggle is also the drawer listener, so the open and close overrides above receive
        // the events.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mMoreMenuFragment = new MoreMenuFragment();

        // mMoreMenuFragment is created only here, so onBackPressed and onResume rely on onCreate
        // having reached setupDrawer.
        getSupportFragmentManager().beginTransaction().replace(R.id.left_drawer, mMoreMenuFragment).commit();
    }

    /**
     * true opens and false closes the drawer frame.
     */
    public void setDrawerState(boolean opended) {
        if (opended) {
            mDrawerLayout.openDrawer(mMenuFrame);
        } else {
            mDrawerLayout.closeDrawer(mMenuFrame);
        }
    }

    private void setupTabs() {
        mActionBar = getSupportActionBar();
    }

    /**
     * Needs mActionBar, which setupTabs sets, and applies TypefaceSpan over the whole app-name
     * title.
     */
    private void setupActionBarStyle() {
        SpannableString title = new SpannableString(getString(R.string.app_name));
        title.setSpan(new TypefaceSpan(), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mActionBar.setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle indicator with the drawer state after any restore in onCreate has
        // finished.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can re-read its configuration-dependent resources.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home or hamburger tap first; other items go to the default
        // handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Empty click handler with a View argument, so a layout can point its onClick at it.
     */
    public void nop(View v) {
    }

    /**
     * Always throws a RuntimeException when used as a view click handler.
     */
    public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }

    @Override
    public String getName() {
        // Supplies the contacts title string as this screen's name.
        return getString(R.string.contacts_title);
    }

    @Override
    public void photoChanged() {
        // The callback may arrive off the UI thread, so the avatar update is posted to it. The
        // null check covers calls made before setupDrawer has created the menu fragment.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMoreMenuFragment != null) {
                    mMoreMenuFragment.setMoreMenuAvatar();
                }
            }
        });
    }
}
