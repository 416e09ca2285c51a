/*
 * Keeps the current calls keyed by id and which one is active, and gives subclasses helpers to
 * draw them. Each IOnCallChanged event (added, relocated, removed, session changed) updates the
 * map or the active id and then calls the abstract onCallsMapChanged, where subclasses redraw.
 * Shared helpers fill a name view, an avatar and a Chronometer status from a call. updateAvatar
 * relies on the avatar retriever that onCreate creates and onDestroy releases.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactAvatarRetriever;
import unique.packagename.util.IImageRepository;
import unique.packagename.widget.CircleImageView;

public abstract class CallBaseFragment extends Fragment implements IOnCallChanged {

    //Variables
    
    private Map<Integer, ISipCall> mCallsMap = new HashMap<Integer, ISipCall>();
    private ContactAvatarRetriever mAvatarRetriever;
    
    /**
     * Stays -1 until a call becomes active; getActiveCall looks this id up in the map and returns
     * null when no call has it.
     */
    private int mActiveCallId = -1;
    private String mActiveDisplayName = null;
	/**
	 * Bound to the thread that creates the fragment and handed to the avatar retriever.
	 */
	private Handler mHandler = new Handler();

    
    //Getters
    
    protected ISipCall getActiveCall() {
        return mCallsMap.get(mActiveCallId);
    }

    protected int getActiveCallId() {
        return mActiveCallId;
    }

    protected String getActiveDisplayName() {
        return mActiveDisplayName;
    }

    /**
     * Returns the live map, not a copy, so subclass edits such as removing ended calls change this
     * state directly.
     */
    protected Map<Integer, ISipCall> getCallsMap() {
        return mCallsMap;
    }
    
    
    //Abstract Methods
    
    /**
     * Current call map changed
     */
    abstract void onCallsMapChanged();

    
    //Methods 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		this.mAvatarRetriever = new ContactAvatarRetriever();

    }

    @Override
    public void onDestroy() {
    	
        mAvatarRetriever.destroy();

        super.onDestroy();
    }
    

    @Override
    public void onCallAdded(ISipCall call) {
        // The first call, or any outgoing call, becomes active. An incoming call added while
        // others exist leaves the active id alone: with 5 active, adding incoming 7 keeps 5.
        if (mCallsMap.isEmpty() || call.isOutgoingCall()) {
            mActiveCallId = call.getId();
        }

        mCallsMap.put(call.getId(), call);

        onCallsMapChanged();
    }

    @Override
    public void onCallRelocated(int oldCallId, int newCallId) {
        
    	// Moves the call to its new key and keeps it active if it was active. An unknown old id
    	// changes nothing and skips the redraw.
    	ISipCall sipCall = mCallsMap.remove(oldCallId);
        if (sipCall != null) {
            mCallsMap.put(newCallId, sipCall);
            if (oldCallId == getActiveCallId()) {
                mActiveCallId = newCallId;
            }
            onCallsMapChanged();
        }
    }

    @Override
    public void onCallRemoved(ISipCall call) {
        // The active id is left as it is, even when it belonged to the removed call.
        mCallsMap.remove(call.getId());
        onCallsMapChanged();
    }

    @Override
    public void onCallsSessionChanged(boolean sessionActive, int callId, boolean hold) {
        // Only an active session on a different call changes the active id; the hold flag is not
        // used here.
        if (sessionActive && callId != getActiveCallId()) {
            mActiveCallId = callId;
            onCallsMapChanged();
        }
    }

    protected void updateDisplayName(ISipCall call, TextView textView, boolean isActive) {

        // The name is taken first from the contact, then from the URI display name, then from the
        // URI user. A number beginning "950msg" shows the voicemail title; any other number is
        // passed through VippieApplication.getDisplayName.
        String displayName;
        
        if (call.getContact() != null) {
            displayName = call.getContact().getDisplayName();
        } else {
        	
            String number = call.getUri().getDisplayName();
            
    		if (TextUtils.isEmpty(number)) {
                number = call.getUri().getUser();
            }
            
            if (number.startsWith("950msg")) {
                displayName = getString(R.string.voicemail_notification_title);
            } else {
                displayName = VippieApplication.getDisplayName(number);
            }
        }

        textView.setText(displayName);

        // Only the active call's name is kept for getActiveDisplayName.
        if (isActive) {
            mActiveDisplayName = displayName;
        }
    }

    protected void updateAvatar(ISipCall call, final ImageView avatar) {
        
    	
    	if (call.getContact() != null) {
        	
        	// The repository may return a bitmap at once or deliver it later through the callback.
        	// A late result is posted with runOnUiThread and dropped if the fragment is detached
        	// or the activity is finishing. The avatar view must be a CircleImageView for that
        	// cast.
        	Bitmap bitmap = VippieApplication.getContactsRepository().getContactPhoto(call.getContact(), new IImageRepository.IImageRepositoryCallback<Contact>() {
				@Override
				public void onImageReady(final Contact id, final Bitmap bitmap) {
					// The fragment may already be detached when the image arrives
					final Activity activity = getActivity();
					if(activity != null && !activity.isFinishing()){
						
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
						    	((CircleImageView) avatar).setBorderWidth(0);
								avatar.setImageBitmap(bitmap);
							}
						});	
					}	
				}
			});
			// The placeholder shows until the callback delivers the photo.
			if (bitmap != null){
				avatar.setImageBitmap(bitmap);
			} else {
				avatar.setImageDrawable(getResources().getDrawable(R.drawable.profile_avatar));
			}
		} else {
			// Without a contact, the avatar is looked up by the URI display name.
			String number = call.getUri().getDisplayName();
			mAvatarRetriever.loadAvatar(number, null, avatar, getActivity(), mHandler);
		}
	}

    protected void updateCallStatus(ISipCall call, Chronometer chronometer) {
        
    	// The timer is stopped first so a timer started in an earlier confirmed state cannot
    	// overwrite the status text set below. Only CONFIRMED on the active call restarts it.
    	chronometer.stop();
        
    	switch (call.getState()) {
       
    		case ISipCall.State.CALLING:
            
    			setText(chronometer, R.string.call_state_dialing);
            	break;
            
    		case ISipCall.State.INCOMING:

    			setText(chronometer, R.string.call_state_incoming);
                break;
            
    		case ISipCall.State.EARLY:

    			if (call.isIncomingCall()) {
                    setText(chronometer, R.string.call_state_incoming);
                } else {
                    // Outgoing call
                    setText(chronometer, R.string.call_state_outgoing);
                }
                break;
            
    		case ISipCall.State.CONNECTING:

    			setText(chronometer, R.string.call_state_connecting);
                break;
            
    		case ISipCall.State.CONFIRMED: {
    			
                // A connected call that is not active shows the switch-call text instead of a
                // running timer.
                if (call.getId() != getActiveCallId()) {
                    // Call-notification
                    setText(chronometer, R.string.switch_call);
                } else {

                    chronometer.setTextColor(getResources().getColor(R.color.white));

                    // Converts the wall-clock confirm time to the elapsedRealtime base the
                    // Chronometer uses. Example: wall clock 1,000,000 and elapsed 400,000 give
                    // diff 600,000; a confirm time of 940,000 gives base 340,000, so the timer
                    // reads 60 seconds.
                    long diff = Calendar.getInstance().getTimeInMillis() - SystemClock.elapsedRealtime();
                    long start = call.getConfirmTime() - diff;
                    chronometer.setBase(start);
                    chronometer.start();
                }
                break;
            }

    		case ISipCall.State.DISCONNECTED:
            
    			// A positive last error shows "failed"; zero or a negative value shows
    			// "disconnected".
    			if (call.getLastError() > 0) {
                    
    				// Show errors only if we are able to get details

                    setText(chronometer, R.string.call_state_failed);
                    
                } else {
                    setText(chronometer, R.string.call_state_disconnected);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each overload sets the text and a color; the two without a color argument use white.
     */
    private void setText(TextView tw, int textId, int colorId) {
        tw.setText(textId);
        tw.setTextColor(getResources().getColor(colorId));
    }

    private void setText(TextView tw, int textId) {
        tw.setText(textId);
        tw.setTextColor(getResources().getColor(R.color.white));
    }

    private void setText(TextView tw, String text) {
        tw.setText(text);
        tw.setTextColor(getResources().getColor(R.color.white));
    }

    public void onConferenceStatusChanged(ISipCall call) {
    }
}
