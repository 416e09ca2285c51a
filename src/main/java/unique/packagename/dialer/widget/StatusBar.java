/*
 * Shows registration text, account text and a presence icon in a bar inflated from
 * dialer_status_bar. Child views are looked up in onFinishInflate, so the setters need that
 * callback to have run first.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.features.profile.MyProfileProvider;

public class StatusBar extends LinearLayout {
	private TextView mStatusRegister;
	private TextView mStatusAccount;
	private ImageView mStatusIcon;

	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.dialer_status_bar, this);
	}

	@Override
	protected void onFinishInflate() {
		// The constructor has already inflated the children into this bar, so they can be found
		// here.
		mStatusRegister = (TextView) findViewById(R.id.status_register);
		mStatusAccount = (TextView) findViewById(R.id.status_account);
		mStatusIcon = (ImageView) findViewById(R.id.status_vippie_presence_icon);
	}

	public void setRegisterStateText(String message) {
		mStatusRegister.setText(message);
	}

	public void setRegisterStateText(int messageId) {
		mStatusRegister.setText(messageId);
	}

	/**
	 * stateId is a string resource id for the register state. An unknown id hides the icon, and
	 * a known id shows it again.
	 */
	public void setStatusIcon(int stateId) {
		mStatusIcon.setVisibility(View.VISIBLE);
		switch (stateId) {
		case R.string.account_not_registered:
			mStatusIcon.setImageResource(R.drawable.presence_offline);
			break;
		case R.string.account_registered:
			// The registered state follows the profile's current presence status instead of a
			// fixed drawable.
			mStatusIcon.setImageResource(MyProfileProvider.getPresenceIcon(
					MyProfileProvider.getProfile().getPresenceStatus()));
			break;
		// Trying to register shows the same offline icon as not registered.
		case R.string.account_trying_register:
			mStatusIcon.setImageResource(R.drawable.presence_offline);
			break;
		default:
			mStatusIcon.setVisibility(View.INVISIBLE);
			break;
		}
	}

	public void setAccountStateText(String message) {
		mStatusAccount.setText(message);
	}

	public void setAccountStateText(int messageId) {
		mStatusAccount.setText(messageId);
	}
}
