/*
 * Keeps an ImageView in step with SIP registration state. The owner calls registerSipListener to
 * start listening and unregisterSipListener to stop, in pairs. Close, registration-start and
 * registration-result callbacks post work through a Handler to the thread that built this object.
 * There updateRegistrationStatus asks the SIP manager and picks the icon. A registered account
 * shows the current profile's presence icon. Registering or not registered shows the offline icon.
 */
package unique.packagename.dialer;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.jalvatra.sip.ISipManager;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.MyProfileProvider;

public class StateIconHandler {

    private ImageView 	mIcon;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's Looper; the
     * object must be built on a thread that has one, normally the UI thread.
     */
    private Handler                     mHandler = new Handler();
    private ISipManager					mSipManager;

    public StateIconHandler(ImageView icon) {
        mSipManager = VippieApplication.getSipManager();
        mIcon = icon;
    }

    /**
     * onReady, onAccounts and onOpen change nothing. The other callbacks skip the icon update when
     * mIcon is null.
     */
    ISipManager.SipManagerListener mSipManagerListener = new ISipManager.SipManagerListener() {
        @Override
        public void onReady(ISipManager manger) {
        }

        @Override
        public void onAccounts(ISipManager manger) {
        }

        @Override
        public void onOpen(ISipManager manager) {
        }

        @Override
        public void onClose(ISipManager manager) {
            if(mIcon != null) setUnregisteredByHandler();
        }

        @Override
        public void onRegistrationStarted(ISipManager manager) {
            if(mIcon != null) updateRegistrationStatusByHandler();
        }

        @Override
        public void onRegistrationResult(ISipManager manager, int code, int lastStatus, String reason) {
            if(mIcon != null) updateRegistrationStatusByHandler();
        }
    };

    public void registerSipListener() {
        mSipManager.registerListener(mSipManagerListener);
    }

    public void unregisterSipListener() {
        mSipManager.unregisterListener(mSipManagerListener);
    }

    /**
     * Posts a direct offline state without querying the manager, since onClose means the SIP
     * manager has closed.
     */
    private void setUnregisteredByHandler() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setStatusIcon(R.string.account_not_registered);
            }
        });
    }

    private void updateRegistrationStatusByHandler() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateRegistrationStatus();
            }
        });
    }

    /**
     * Checks registered before registering, so a manager that reports both shows as registered.
     */
    public void updateRegistrationStatus() {
        if (isRegistered()) {
            setStatusIcon(R.string.account_registered);
        } else if (isTryingToRegister()) {
            setStatusIcon(R.string.account_trying_register);
        } else {
            setStatusIcon(R.string.account_not_registered);
        }
    }

    public void setStatusIcon(int statusId) {
        mIcon.setVisibility(View.VISIBLE);
        // String resource IDs serve only as state keys here; any other ID just makes the icon
        // visible without changing its image.
        switch (statusId) {
            case R.string.account_registered:
                // Reads the presence status at call time, so the icon follows the profile's
                // current status whenever registration is refreshed.
                mIcon.setImageResource(MyProfileProvider.getPresenceIcon(MyProfileProvider.getProfile().getPresenceStatus()));
                break;

            case R.string.account_not_registered:
                mIcon.setImageResource(R.drawable.presence_offline);
                break;

            case R.string.account_trying_register:
                mIcon.setImageResource(R.drawable.presence_offline);
                break;
        }
    }

    protected final boolean isRegistered() {
        return mSipManager.isRegistered();
    }

    protected final boolean isTryingToRegister() {
        return mSipManager.isRegistering();
    }
}
