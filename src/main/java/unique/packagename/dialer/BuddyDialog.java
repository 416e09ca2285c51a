/*
 * Dialog that tells the user whether a dialled number belongs to another app user and offers call
 * choices; it is driven by messages posted to its Handler. WAIT_FOR_SEARCH_RESULT shows the
 * searching section, FOUND_VIPPIE shows the found section, and NORMAL_NB closes the dialog and
 * starts a paid call directly. The invite, paid, free and video buttons report the chosen action
 * through the IBuddyDialog callback and then dismiss. Dismissing removes pending handler messages,
 * so results queued before the dismiss do not reopen the dialog.
 */
package unique.packagename.dialer;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;

public class BuddyDialog extends Dialog { 
	
	private IBuddyDialog callback;
	
	/**
	 * Created with the no-argument constructor, so messages are handled on the looper of the
	 * thread that built the dialog, where its views can be updated.
	 */
	private Handler mSearchHandler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	    	switch(msg.what){
	    	case FOUND_VIPPIE:
	    		Log.d("BuddyDialog: handling found Vippie");
	    		// The app name fills the format placeholder in both the title and the message.
	    		title.setText(String.format(mContext.getString(R.string.calling_found_vippie), mContext.getString(R.string.app_name)));
	    		setMessage(String.format(mContext.getString(R.string.dialer_msg_number_full), mContext.getString(R.string.app_name)));
	    		
	    		// In each handled state exactly one section is visible, and the non-user section
	    		// stays hidden in every case here.
	    		searchingMsgSection.setVisibility(View.GONE);
	    		foundVippieMsgSection.setVisibility(View.VISIBLE);
	    		nonVippieMsgSection.setVisibility(View.GONE);
	    		
	    		// Shows the dialog only if it is hidden, so a repeated message just refreshes the
	    		// text.
	    		if (!isShowing()) {
					show();
				}
	    		break;
	    	case NORMAL_NB:
	    		Log.d("BuddyDialog: handling normal number");
	    		// Dismissing before the callback also removes queued messages; for example, a
	    		// delayed FOUND_VIPPIE posted earlier no longer arrives after the paid call
	    		// starts.
	    		if (isShowing()) {
					dismiss();
				}
	    		callback.makePaidCall();
	    		break;
	    	case WAIT_FOR_SEARCH_RESULT:
	    		Log.d("BuddyDialog: handling wait for search result");
	    		title.setText(R.string.calling_searching);
	    		setMessage(R.string.dialer_msg_searching_number);
	    		
	    		searchingMsgSection.setVisibility(View.VISIBLE);
	    		foundVippieMsgSection.setVisibility(View.GONE);
	    		nonVippieMsgSection.setVisibility(View.GONE);
	    		
	    		if (!isShowing()) {
					show();
				}
	    		
	    		break;
	    	}	
	    	
	    }
	};
	
	public static final int WAIT_FOR_SEARCH_RESULT = 0;
	public static final int FOUND_VIPPIE = 1;
	public static final int NORMAL_NB =2;
	public static final long SEARCH_MESSAGE_MIN_SHOW_TIME = 2500;
	private View freeSpace;
	private TextView msgTV;
	private Context mContext;
	private TextView title;
	
	private LinearLayout searchingMsgSection;
	private LinearLayout foundVippieMsgSection;
	private LinearLayout nonVippieMsgSection;
	
	
	public BuddyDialog(Context context, IBuddyDialog callback) {
		// Uses a translucent theme without a title bar, and sets the layout before initDialog
		// looks up its views, because those lookups need the content in place.
		super(context,android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.searching_dialog);
		this.mContext = context;
		this.callback = callback;

		initDialog();
	}

	/**
	 * return the dialog handler
	 */
	public Handler getHandler() {
		return mSearchHandler;
	}

	private void initDialog() {
		Log.d("init dialog in handler");
		title = (TextView) this.findViewById(R.id.dialog_title_custom);
		msgTV = (TextView) findViewById(R.id.dialer_mgs_search_tv);
		title.setText(R.string.callmode_dialog_title);
		searchingMsgSection = (LinearLayout) findViewById(R.id.search_msg_section);
		foundVippieMsgSection = (LinearLayout) findViewById(R.id.found_vippie_msg_section);
		nonVippieMsgSection = (LinearLayout) findViewById(R.id.non_vippie_msg_section);
		freeSpace = findViewById(R.id.free_space);
		setDialogListeners();
		
		// A back press can cancel the dialog, and Dialog's cancel goes through dismiss, so handler
		// messages are cleared in that case too.
		this.setCancelable(true);
	}

	/**
	 * set message in dialer dialog
	 * @param text
	 */
	public void setMessage(String text){
		msgTV.setText(text);
	}
	
	/**
	 * set message in dialer dialog
	 * @param text
	 */
	public void setMessage(int text){
		msgTV.setText(text);
	}
	
	/**
	 * set listeners for all buttons present in dialog
	 */
	private void setDialogListeners() {

		
		ImageButton invite = (ImageButton) findViewById(R.id.invite_dialog);
		invite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callback.inviteBySMS();
				BuddyDialog.this.dismiss();
				
			}
		});
		
		
		// One listener is shared by three buttons, and each of them leads to makePaidCall.
		View.OnClickListener paidListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callback.makePaidCall();
				BuddyDialog.this.dismiss();
				
			}
		};
		ImageButton paidCall = (ImageButton) findViewById(R.id.paid_call);
		paidCall.setOnClickListener(paidListener);
		ImageButton paidCall1 = (ImageButton) findViewById(R.id.callmode_dialog_audio);
		paidCall1.setOnClickListener(paidListener);
		ImageButton paidCall2 = (ImageButton) findViewById(R.id.callmode_dialog_audio_vippie);
		paidCall2.setOnClickListener(paidListener);
		
		ImageButton freeCall = (ImageButton) findViewById(R.id.callmode_dialog_freeaudio);
		freeCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callback.makeFreeCall();
				BuddyDialog.this.dismiss();
				
			}
		});
		ImageButton buttonVideo = (ImageButton) findViewById(R.id.callmode_dialog_freevideo);
		buttonVideo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callback.makeFreeVideoCall();
				BuddyDialog.this.dismiss();
				
			}
		});
		// Tapping the free space only closes the dialog; no callback is invoked.
		freeSpace.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BuddyDialog.this.dismiss();
				
			}
		});
	}
	
	
	/**
	 * Callbacks for the actions chosen in the dialog
	 */
	public interface IBuddyDialog{
		public void makePaidCall();
		public void makeFreeCall();
		public void makeFreeVideoCall();
		public void inviteBySMS();
	}
	
	/**
	 * Clears all three message types after the base dismiss, so a search result queued with a
	 * delay is dropped instead of showing the dialog again.
	 */
	@Override
	public void dismiss() {
		
		super.dismiss();
		// let's clear all messages for the handler
		mSearchHandler.removeMessages(NORMAL_NB);
		mSearchHandler.removeMessages(FOUND_VIPPIE);
		mSearchHandler.removeMessages(WAIT_FOR_SEARCH_RESULT);
	}
}
