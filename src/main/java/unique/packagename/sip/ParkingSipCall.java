/*
 * Models an incoming parking call that starts in the EARLY state and ends itself through the
 * service executor if it is not accepted within 30 seconds. Accepting cancels that timer and dials
 * the same host with user "9999", passing the stored replaces header to makeCallToParking. When
 * the SIP service has no account yet, the dial waits for a SipManager listener whose onAccounts
 * places the call and then unregisters it; end removes both the listener and the timer. The
 * replaces header is parceled after the base class fields.
 */
package unique.packagename.sip;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.calling.SipCall;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.VippieApplication;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;

public class ParkingSipCall extends SipCall{
	/**
	 * Passed unchanged to makeCallToParking and carried through parceling.
	 */
	private String mReplacesHeader;
	private static final int ANSWER_TIMeOUT_VALUE = 30*1000; // 30 seconds
	/**
	 * Non-null only from scheduling until cancelAnswerTimeoutTimer, so a second cancel does
	 * nothing.
	 */
	private Timer mAnswerTimeoutTimer;
	/**
	 * Set only when the parking dial had to wait for accounts; end and the deferred dial both
	 * unregister it.
	 */
	private ISipManager.SipManagerListener mlistener;
	public ParkingSipCall(SipUri uri, Contact contact, int type, String replacesheader, boolean isVideoRequested) {
		super(uri, contact, type, isVideoRequested);
		this.mReplacesHeader = replacesheader;
		// The timer starts at construction, so an instance built here is ended after 30 seconds
		// unless accept or end cancels the timer first.
		setState(ISipCall.State.EARLY);
		scheduleAnswerTimeoutTimer();
	}

	@Override
	public int make(SipService service) throws ISipCall.SipCallException {
		// parking flow is incoming 
		return -1;
	}

	private void scheduleAnswerTimeoutTimer() {
		mAnswerTimeoutTimer = new Timer();
		mAnswerTimeoutTimer.schedule(new AnswerTimoutTimerTask(), ANSWER_TIMeOUT_VALUE);
	}
	
	private void cancelAnswerTimeoutTimer() {
		if(mAnswerTimeoutTimer != null){
			mAnswerTimeoutTimer.cancel();
			mAnswerTimeoutTimer = null;
		}
	}
	
	private class AnswerTimoutTimerTask extends TimerTask{

		@Override 
		public void run() {
			// The task runs on the Timer's own thread, so ending is posted to the service
			// executor, which provides the SipService that end needs.
			ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {
				
				@Override
				public void run(SipService service) {
					ParkingSipCall.this.end(service);
				}
			});
		}
	}
	
	@Override
	public void end(SipService service){
		// Removes a waiting onAccounts listener before the base teardown; cancelling the timer
		// last also covers end when it is reached from the timeout itself.
		unregisterListener();
		super.end(service);
		Log.d("ParkingSipCall end");
		cancelAnswerTimeoutTimer();
	}
	
	@Override
	public int accept(SipService service, boolean video) {
		// Cancelled first so the timeout cannot end a call that is being answered.
		cancelAnswerTimeoutTimer();
		Log.d("ParkingSipCall accept. Make parking call to:"+getUri().getFullUriString());
		SipUri uri = getUri();
		// Keeps the host, display name and params of the caller URI and replaces the user part
		// with "9999".
		SipUri newUri = new SipUri("9999", uri.getHost(), uri.getDisplayName(), uri.getParams());
		// Returns the new call id, or -1 when the dial is deferred.
		return callParking(service, video, newUri);
	}

	private int callParking(SipService service, final boolean video, final SipUri newUri) {
		int callId = -1;
		// A null service or an account id of -1 or less means the stack is not ready: -1 is
		// returned now, and the id is set later by callParkingAndSetId from onAccounts.
		if(service == null || !hasAccount(service)){
			Log.d("ParkingSipCall pjsip stack is not ready, registering callback");
			mlistener = getParkingFlowSipManagerListener(video, newUri);
			VippieApplication.getSipManager().registerListener(mlistener);
		}else{
			Log.d("ParkingSipCall pjsip stack is ready, calling parking now");
			callId = callParkingAndSetId(video, newUri, service);
		}
		return callId;
	}

	private ISipManager.SipManagerListener getParkingFlowSipManagerListener(final boolean video, final SipUri newUri) {
		return new ISipManager.SipManagerListener() {
			
			@Override
			public void onRegistrationStarted(ISipManager sipManagr) {
				// its ok to ignore
			}
			
			@Override
			public void onRegistrationResult(ISipManager sipManager, int code, int lastStatus, String reason) {
				// ignoring its ok
			}
			
			@Override
			public void onReady(ISipManager sipManger) {
				// ignore, accounts may not be configured yet
			}
			
			@Override
			public void onOpen(ISipManager sipManager) {
				// ignore
			}
			
			@Override
			public void onClose(ISipManager sipManager) {
				// ignore
			}
			
			@Override
			public void onAccounts(ISipManager sipManger) {
				Log.e("ParkingSipCall pjsip stack and accounts ready, make parking call");
				// Moves to the service executor to get a SipService, dials, and only then
				// unregisters the listener.
				ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {
					@Override
					public void run(SipService service) {
						ParkingSipCall.this.callParkingAndSetId(video, newUri, service);
						ParkingSipCall.this.unregisterListener();
					}
				});
			}
		};
	}

	private boolean hasAccount(SipService service) {
		return service.getAccountID() > -1;
	}
	private int callParkingAndSetId(boolean video, final SipUri newUri, SipService service) {
		int id = service.makeCallToParking(newUri, video,mReplacesHeader);
		// The id is stored on the call, so the deferred path, which discards the return value,
		// still records it.
		setId(id);
		return id;
	}

	private void unregisterListener() {
		if(mlistener != null){
			VippieApplication.getSipManager().unregisterListener(mlistener);
			Log.e("ParkingSipCall unregistering listener");
		}
	}
	
    @Override
    public String toString()
    {
        return "Parking" + super.toString();
    }

	/**
	 * Rebuilds calls through the protected Parcel constructor, which neither sets EARLY nor starts
	 * an answer timer.
	 */
	public static final Parcelable.Creator<ParkingSipCall> CREATOR = new Parcelable.Creator<ParkingSipCall>() {
		public ParkingSipCall createFromParcel(Parcel in) {
			return new ParkingSipCall(in);
		}

		public ParkingSipCall[] newArray(int size) {
			return new ParkingSipCall[size];
		}

	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no content flags.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base fields first and the header last; the Parcel constructor reads them back in the
		// same order.
		super.writeToParcel(dest, flags);
		dest.writeString(mReplacesHeader);
	}

	protected ParkingSipCall(Parcel in) {
		super(in);
		mReplacesHeader = in.readString();
	}
}
