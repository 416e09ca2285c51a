/*
 * Asks the user whether to accept video offered by the remote side of a call. The constructor
 * stores the call id and listener, then inflates the layout and wires the two buttons. Accept
 * passes the call id to the listener, if any, and dismisses the dialog. Reject only dismisses it.
 */
package unique.packagename.dialer;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.ui.CustomAlertDialog;

public class VideoOfferDialog extends CustomAlertDialog{

	Activity mActivity;
	int mCallId;
	private OnAcceptListener mListener;
	
	/**
	 * Receives the call id given to the constructor.
	 */
	public interface OnAcceptListener {
		void onAccept(int i);
	}
	
	public VideoOfferDialog(Activity app, int callId, OnAcceptListener listener){
		super(app);
		mActivity = app;
		mCallId = callId;
		mListener = listener;
		initView();
	}
	
	private void initView(){
		setCustomTitle(R.string.remote_video_offer_title_text);
		View layout = this.setView(R.layout.new_calling_video_offer_dialog);
		TextView acceptButton = (TextView) layout.findViewById(R.id.remote_video_offer_video_accept);
		acceptButton.setOnClickListener(acceptButtonListener());
		TextView rejectButton = (TextView) layout.findViewById(R.id.remote_video_offer_video_reject);
		rejectButton.setOnClickListener(rejectButtonListener());
		ImageView mCallAvatar = (ImageView) layout.findViewById(R.id.remote_video_offer_call_avatar);
	}
	
	private View.OnClickListener acceptButtonListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener may be null; the dialog is dismissed either way.
				if(mListener != null)
					mListener.onAccept(mCallId);
				selfDismiss();
			}
		};
	}

	private View.OnClickListener rejectButtonListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rejecting only closes the dialog; the listener is not told.
				selfDismiss();
			}
		};
	}	
}
