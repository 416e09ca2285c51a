/*
 * Keeps the live calls keyed by id and forwards every change to the SignalingEvents given at
 * construction. State updates are applied to the call and announced. A DISCONNECTED update also
 * removes the call and writes a call-log entry, skipping voicemail users and one reserved user
 * prefix. endCalls logs whatever calls remain.
 */
package com.jalvatra.calling;

import android.content.Context;
import android.util.Log;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.HashMap;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.thread.ThreadData;

public class SipCallHolder {
	public enum MediaType{
		AUDIO,VIDEO_LOCAL,VIDEO_REMOTE
	};

	private HashMap<Integer, ISipCall> mCalls;
    private AppRTCClient.SignalingEvents mEvents;

	public SipCallHolder(AppRTCClient.SignalingEvents connection) {
		mCalls = new HashMap<Integer, ISipCall>();
        mEvents = connection;
	}

	/**
	 * A call whose id is already present replaces the old entry. The first state event uses -1 as
	 * the previous state.
	 */
	public void add(ISipCall call) {
		mCalls.put(call.getId(), call);
        mEvents.onCallAdded(call);
        mEvents.onCallStateChanged(call, -1, call.getState(), mCalls.size() > 1);
    }
	
	public ISipCall get(int callId){
		return mCalls.get(callId);
	}

	/**
	 * Linear scan that returns the first call with an equal URI, or null.
	 */
	public ISipCall get(SipUri sipUri) {
		for (ISipCall call : mCalls.values()) {
			if (call.getUri().equals(sipUri))
				return call;
		}
		return null;
	}

	/**
	 * Returns the live map, not a copy, so changes made through it bypass the events.
	 */
	public HashMap<Integer, ISipCall> getCallMap(){
		return mCalls;
	}

	/**
	 * Unknown ids are only logged. multipleCalls is computed while a disconnecting call is still
	 * in the map.
	 */
	public void updateState(int callId, int state, int status, Context context) {
        ISipCall call = mCalls.get(callId);
        if (call != null) {
            int lastState = call.getState();
            Log.v("SipRTCClient","Update state before call:" + call);
			call.setState(state);
			call.setLastStatus(status);
            Log.v("SipRTCClient", "Update state after call:" + call);
        	mEvents.onCallStateChanged(call, lastState, state, mCalls.size() > 1);
			// The call leaves the map before onCallRemoved fires and
			// before the log entry is written.
			if (ISipCall.State.DISCONNECTED == state) {
				mCalls.remove(callId);
				mEvents.onCallRemoved(call);
				Log.v("SipRTCClient","Call disconnected. Remove call:" + call);
				//don't log calls for voicemail
				if(!ifVoicemail(call.getUri().getUser()))
					this.saveToCallLog(call, this.getCallType(call), context);
			}
        } else {
        	Log.w("SipRTCClient","Call not found id:" +callId);
        }
	}

    /**
     * A URI with no matching call does nothing. AUDIO changes no flag but still fires
     * onCallMediaStateChanged.
     */
    public void updateMediaState(SipUri uri, MediaType type, boolean enable) {
        ISipCall call = this.get(uri);
        if (call != null) {
            switch (type) {
                case VIDEO_REMOTE:
                    call.setVideoRemoteEnable(enable);
                    break;
                case VIDEO_LOCAL:
                    call.setVideoLocalEnable(enable);
                    break;
                default:
                    break;
            }
            mEvents.onCallMediaStateChanged(call);
        }
    }

	/**
	 * The event fires only if a call was stored under oldCallId; any call already under newCallId
	 * is replaced.
	 */
	public void relocateCallId(int oldCallId, int newCallId) {
		ISipCall sipCall = mCalls.remove(oldCallId);
		if(sipCall != null){
			Log.d("SipRTCClient","relocateCallId old:" + oldCallId + " newCallId:" + newCallId);
			mCalls.put(newCallId, sipCall);
			SipCallHolder.this.mEvents.onCallRelocated(oldCallId, newCallId);
		}else{
			Log.w("SipRTCClient","relocateCallId failed! from old:" + oldCallId + " newCallId:" + newCallId);
		}
	}

	public boolean contains(int callId) {
		return mCalls.containsKey(callId);
	}
	
	private int getCallType(ISipCall call) {
		 // An incoming call that was never confirmed counts as missed, including one rejected
		 // here.
		 int callType = EventsContract.Call.Direction.OUTGOING;
		 if( call.isIncomingCall()){
			 if (call.hasBeenConfimed())
				 callType = EventsContract.Call.Direction.INCOMING;
			 else
				 callType =  EventsContract.Call.Direction.MISSED;
		 }
		 return callType;
	}
	
	
	private void saveToCallLog(ISipCall call, int calltype, Context context) {
		
		// Users whose name starts with this prefix are never written to the call log.
		if (!call.getUri().getUser().startsWith("88881")){
			
			CallEventData data;
			// Only missed calls are saved with the final flag set to true.
			if (calltype == EventsContract.Call.Direction.MISSED)
				data = new CallEventData(call.getUri(), calltype, call.getCallDuration(),true);
			else
				data = new CallEventData(call.getUri(), calltype, call.getCallDuration(),false);

			if (call.getContact()!=null)
				data.setThread(ThreadData.newInstanceFromContact(data, call.getContact()));
			else
				data.setThread(new ThreadData(data, data.getDisplayName()));

			// A URI marked external makes the entry a paid one.
			if (call.getUri().isExternal())
				data.setPay(true);

			// Total traffic is received plus sent, each already including the restarts banked by
			// the call.
			data.setTransferredBytes(call.getReceivedBytes()+call.getSentBytes());

			data.saveAndFinishProcessing(context);
		}		
	}

	private boolean ifVoicemail(String userName) {
		return userName.startsWith("950msg");
	}

	/**
	 * Logs every remaining call except voicemail, but leaves the map and call states unchanged, so
	 * calling it twice logs the same calls twice.
	 */
	public void endCalls(Context context) {
		for (ISipCall call : mCalls.values()) {
			if(!ifVoicemail(call.getUri().getUser()))
				this.saveToCallLog(call, this.getCallType(call), context);
		}		
	}
}
