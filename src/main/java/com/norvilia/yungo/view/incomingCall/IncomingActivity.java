/*
 * Full-screen incoming call screen for the SIP session whose id comes in the "incomingSession"
 * extra. It closes at once unless that session is still in the INCOMING state. It shows the caller
 * from the device contacts when contact permission allows, and otherwise shows the number.
 * Answering marks the session CONNECTED before telling the PortSip engine and opening
 * IncomingCallActivity. Hanging up, leaving the screen, or missing microphone permission rejects a
 * session that is still INCOMING with SIP status 486. Call state broadcasts and button clicks
 * either move the screen to another pending incoming call or finish it.
 */
package com.norvilia.yungo.view.incomingCall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.YungoApp;
import com.norvilia.yungo.data.Permissions;
import com.norvilia.yungo.receiver.PortMessageReceiver;
import com.norvilia.yungo.service.PortSipService;
import com.norvilia.yungo.utils.ExitActivity;
import com.norvilia.yungo.utils.sip.CallManager;
import com.norvilia.yungo.utils.sip.Ring;
import com.norvilia.yungo.utils.sip.Session;
import com.norvilia.yungo.view.call.CallStateCloseEventBus;
import com.norvilia.yungo.view.call.CallStateEventBus;
import com.norvilia.yungo.view.dialogs.MicrophonePermissionDialog;
import com.github.ivbaranov.mli.MaterialLetterIcon;

import org.greenrobot.eventbus.EventBus;

public class IncomingActivity extends BaseActivity implements PortMessageReceiver.BroadcastListener, View.OnClickListener {

    public PortMessageReceiver receiver = null;

    /**
     * The session the answer button acts on; it can move to another pending incoming call after
     * broadcasts or clicks.
     */
    long mSessionid;
    String mContactName;
    int mContactId = 0;
    YungoApp application;
    private Session currentLine;

    String imageUri;

    /**
     * Starts as a single space so the number view has text even if the remote address cannot be
     * parsed.
     */
    String mContactNumber = " ";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming);
        receiver = new PortMessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PortSip.AndroidSample.Test.RegisterStatusChagnge");
        intentFilter.addAction("PortSip.AndroidSample.Test.CallStatusChagnge");
        intentFilter.addAction("PortSip.AndroidSample.Test.PRESENCEStatusChagnge");// Presence
        // Registered here and unregistered in onDestroy, so broadcasts only reach the screen while
        // it exists.
        registerReceiver(receiver, intentFilter);
        // Broadcasts reach OnBroadcastReceiver only through the receiver's listener field.
        receiver.listener = this;

        //get the incoming id
        Intent intent = getIntent();
        // -1 marks a missing extra.
        mSessionid = intent.getLongExtra("incomingSession", -1L);
        Session tempSession = CallManager.Instance().findSessionBySessionID(mSessionid);

        // finish() only schedules closing, so the rest of onCreate still runs even when the
        // session is missing.
        if (mSessionid == -1L || tempSession == null ||
                tempSession.state != Session.CALL_STATE_FLAG.INCOMING) {
            this.finish();
        }
        application = (YungoApp) getApplication();
        try {
            // Strips the first four characters and everything from the last '@'; for
            // "sip:5551234@host" this gives "5551234". A null session is caught here and leaves
            // the default number.
            int pos = tempSession.Remote.lastIndexOf("@");
            mContactNumber = tempSession.Remote.substring(4, pos);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Without contact permission the fields are reset so modifyInterface shows the raw number.
        if (Permissions.getContactPermission(getBaseContext()))
            contactExists(getApplicationContext(), mContactNumber);
        else {
            mContactName = "";
            mContactId = 0;
            imageUri = "";
            modifyInterface();
        }

        setVideoAnswerVisibility(tempSession);

        findViewById(R.id.hangup_call).setOnClickListener(this);
        findViewById(R.id.answer_audio).setOnClickListener(this);


        // Lets the screen show over the lock screen, wake the display and stay on while ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Removing leftover sticky call state events keeps later subscribers from getting a
        // previous call's state.
        CallStateEventBus stickyEvent = EventBus.getDefault().getStickyEvent(CallStateEventBus.class);
        if (stickyEvent != null)
            EventBus.getDefault().removeStickyEvent(stickyEvent);

        CallStateCloseEventBus closeStickyEvent =
                EventBus.getDefault().getStickyEvent(CallStateCloseEventBus.class);
        if (closeStickyEvent != null)
            EventBus.getDefault().removeStickyEvent(closeStickyEvent);

        // Looked up here and again when answering. Other changes to mSessionid do not change which
        // session is rejected through currentLine.
        currentLine = CallManager.Instance().findSessionBySessionID(mSessionid);

    }

    private void setVideoAnswerVisibility(Session tempSession) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //get the incoming id

        long sessionId = intent.getLongExtra("incomingSession", -1L);

        Session tmpSession = CallManager.Instance().findSessionBySessionID(sessionId);
        // The current id must be valid and the new id must name a known session; otherwise the
        // intent is ignored.
        if (mSessionid != -1L && tmpSession != null) {
            mSessionid = sessionId;

            setVideoAnswerVisibility(tmpSession);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume. Without microphone permission the ring stops and a
        // still-incoming call is rejected with 486 and reset.
        if (!Permissions.getMicrophonePermission(this)) {
            new MicrophonePermissionDialog().showDialog(this);
            Ring.getInstance(this).stop();
            if (application.getPortSipEngine() != null) {
                if (currentLine.state == Session.CALL_STATE_FLAG.INCOMING) {
                    application.getPortSipEngine().rejectCall(currentLine.SessionID, 486);
                    currentLine.Reset();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The call is rejected only if it is still INCOMING; an answered call is CONNECTED by now
        // and is left alone.
        hangUp();
        unregisterReceiver(receiver);
    }

    @Override
    public void OnBroadcastReceiver(Intent intent) {

        // Only call status broadcasts are handled. When any session connects, fails or closes, the
        // screen switches to another pending incoming call or finishes.
        if ("PortSip.AndroidSample.Test.CallStatusChagnge".equals(intent.getAction())) {
            long sessionId = intent.getLongExtra(PortSipService.EXTRA_CALL_SEESIONID, Session.INVALID_SESSION_ID);
            intent.getStringExtra(PortSipService.EXTRA_CALL_DESCRIPTION);
            Session tempSession = CallManager.Instance().findSessionBySessionID(sessionId);
            if (tempSession != null) {
                switch (tempSession.state) {
                    case CONNECTED:
                    case FAILED:
                    case CLOSED:
                        tempSession = CallManager.Instance().findIncomingCall();
                        if (tempSession == null) {
                            this.finish();
                        } else {
                            setVideoAnswerVisibility(tempSession);
                            mSessionid = tempSession.SessionID;
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // With no engine the buttons do nothing, but the pending-call check below still runs.
        if (application.getPortSipEngine() != null) {
            switch (v.getId()) {
                //end call
                case R.id.hangup_call:
                    hangUp();
                    // As the only activity in its task, the screen closes through
                    // ExitActivity.exitApplication rather than a plain finish.
                    if (isTaskRoot())
                        ExitActivity.exitApplication(getBaseContext());
                    else
                        this.finish();
                    break;
                case R.id.answer_audio: {
                    // Answers the incoming call on this session without video.
                    Session answerLine = CallManager.Instance().findSessionBySessionID(mSessionid);
                    // The session may have changed state since the screen opened; only a
                    // still-INCOMING session is answered.
                    if (answerLine == null || answerLine.state != Session.CALL_STATE_FLAG.INCOMING)
                        return;
                    currentLine = answerLine;
                    Ring.getInstance(this).stopRingTone();
                    // Setting CONNECTED before answering makes hangUp in onDestroy skip the
                    // rejection once this screen closes.
                    currentLine.state = Session.CALL_STATE_FLAG.CONNECTED;
                    application.getPortSipEngine().answerCall(mSessionid, false);

                    // The call screen gets the parsed number, the contact id (0 when unknown) and
                    // the session id.
                    Intent callIntent = new Intent(this, IncomingCallActivity.class);
                    callIntent.putExtra("extra_destination_number", mContactNumber);
                    callIntent.putExtra("extra_destination_id", mContactId);
                    callIntent.putExtra("incomingSession", mSessionid);
                    startActivity(callIntent);
                }
                break;

                default:
                    break;
            }
        }

        // After any click, the answered or rejected session is no longer INCOMING, so this finds
        // another pending call or closes the screen.
        Session tempSession = CallManager.Instance().findIncomingCall();
        if (tempSession == null) {
            this.finish();
        } else {
            mSessionid = tempSession.SessionID;
            setVideoAnswerVisibility(tempSession);
        }
    }

    /**
     * Stops the ring first, then rejects with 486 and resets the line only while it is still
     * INCOMING, so repeated calls do nothing more.
     */
    private void hangUp() {
        Ring.getInstance(this).stop();
        if (currentLine != null) {
            if (currentLine.state == Session.CALL_STATE_FLAG.INCOMING) {
                application.getPortSipEngine().rejectCall(currentLine.SessionID, 486);
                currentLine.Reset();
            }
        }
    }

    /**
     * Looks the number up through PhoneLookup and fills the name, id and photo fields from the
     * first match, or resets them when there is none; either way the view is refreshed. Returns
     * true only on a match.
     */
    private boolean contactExists(Context context, String number) {
        // number is the phone number
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI};
        Cursor cursor = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                mContactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                mContactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                modifyInterface();
                return true;
            } else {
                mContactName = "";
                mContactId = 0;
                imageUri = "";
                modifyInterface();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }


    @SuppressLint("SetTextI18n")
    private void modifyInterface() {
        TextView contactName = findViewById(R.id.call_receiver);
        SimpleDraweeView userAvatar = findViewById(R.id.user_image);
        SimpleDraweeView bgAvatar = findViewById(R.id.expanded_image);
        MaterialLetterIcon contactInitials = findViewById(R.id.contact_initials);
        ImageView contactInitialsBg = findViewById(R.id.contact_initials_bg);
        // A non-zero contact id marks a found contact. A contact with a photo shows it in both
        // avatars, while one without a photo shows name initials and hides the background image.
        // An unknown caller shows the number with both avatars hidden.
        if (mContactId != 0) {
            contactName.setText(mContactName);
            if (imageUri != null) {
                userAvatar.setImageURI(Uri.parse(imageUri));
                bgAvatar.setImageURI(Uri.parse(imageUri));
            } else {
                contactInitials.setVisibility(View.VISIBLE);
                contactInitialsBg.setVisibility(View.VISIBLE);
                contactInitials.setLetter(mContactName);
                contactInitials.setShapeColor(Color.TRANSPARENT);
                bgAvatar.setVisibility(View.GONE);
            }
        } else {
            contactName.setText(mContactNumber);
            userAvatar.setVisibility(View.GONE);
            bgAvatar.setVisibility(View.GONE);
        }
    }
}
