/*
 * Builds the drawer's "more" menu inside a TabsFragmentActivity, with the user's avatar, a
 * registration status icon, the phone number and one row for each MenuList entry. onCreateView
 * sets up the views, registers a SIP listener and a presence-text receiver, and fetches the
 * profile; onDestroyView undoes both registrations. onResume refreshes the avatar, the status and
 * the number. onStop closes the drawer while mHide is true.
 */
package unique.packagename.tabs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.dialer.StateIconHandler;
import unique.packagename.dialog.PhotoChangeDialogFragmentBottom;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.menu.IMenuFragment;
import unique.packagename.menu.IMenuList;
import unique.packagename.menu.MenuList;
import unique.packagename.util.imageloader.AppImageLoader;

public class MoreMenuFragment extends Fragment {
	/**
	 * Set in onAttach; used to close the drawer in onStop and after any entry click.
	 */
	private TabsFragmentActivity mTabsActivity;
	
	/**
	 * Starts true; setIsHidden changes whether onStop closes the drawer.
	 */
	private boolean mHide = true; 

	private ImageView mAvatar;
	
	private Boolean usernameChanged = false;
	/**
	 * Highlighted entry row; set to the contacts row when the menu is built, then changed only by
	 * clicks on the calls, messaging or contacts rows.
	 */
	private View currentSelected = null;
	
	public View getCurrentSelected() {
		return currentSelected;
	}
	public static final int REQUEST_CODE_PROFILE = 15;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A host of any other type fails at attach time with a message naming the required
			// class.
			mTabsActivity = (TabsFragmentActivity) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must be TabsFragmentActivity");
	    }
	}
	@Override
	public void onStop() {
		super.onStop();
		if (mHide) {
			mTabsActivity.setDrawerState(false);
		}
	}	
	
	@Override
	public void onResume() {		
		super.onResume();	
		
		// Only touches the avatar and status views while the fragment is attached.
		if (isAdded()) {
			setMoreMenuAvatar();
			mStateIconHandler.updateRegistrationStatus();
		}
		
		if (!usernameChanged) {
			usernameChanged = true;
		}
		// myProfile and mPhoneNumber are set in onCreateView, which runs before onResume.
		showPhoneNumber(myProfile.getUserName());
	}
	private StateIconHandler mStateIconHandler;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View mView = inflater.inflate(R.layout.more_fragment, container, false);
		
		mAvatar = (ImageView) mView.findViewById(R.id.avatar_image);
		mAvatar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The dialog is told whether an avatar already exists, judged by a non-null URI.
				PhotoChangeDialogFragmentBottom fragment = PhotoChangeDialogFragmentBottom.newInstance(AvatarManager.getInstance().getMyAvatarUri() != null);
				fragment.show(getActivity().getSupportFragmentManager(), "photoChange");				
			}
		});
		setMoreMenuAvatar();
		ImageView moreIcon =  (ImageView) mView.findViewById(R.id.avatar_status_icon);
		mStateIconHandler = new StateIconHandler(moreIcon);
		// Paired with unregisterSipListener in onDestroyView.
		mStateIconHandler.registerSipListener();
		
		inflateMenuEntries(inflater, mView);
		
		// MyProfileDownloadedListener shows the number once the download completes.
		myProfile = MyProfileProvider.fetchProfileIfNeeded(getActivity(), new MyProfileDownloadedListener(), false);
		
		mOnTextChanges = new OnMyTextChangesReceiver();
		// The filter comes from the profile's subscription; onDestroyView unregisters this
		// receiver.
		getActivity().registerReceiver(mOnTextChanges, myProfile.subscribe().onPresenceText());
		
		mPhoneNumber = (TextView) mView.findViewById(R.id.contacts_info_numbers_number);
		
		return mView;		
	}

	private IMyProfile myProfile;
	private OnMyTextChangesReceiver mOnTextChanges;
	private TextView mPhoneNumber;
	IMenuList mMenuList = new MenuList();
	/**
	 * A menu item with a null title becomes a divider line; any other becomes a row with an icon,
	 * a label and a click handler.
	 */
	private void inflateMenuEntries(final LayoutInflater inflater, View mView) {
		ViewGroup mainMenuContainer = (ViewGroup) mView.findViewById(R.id.main_menu);
		for(int i = 0; i < mMenuList.getMenuList().size(); i++) {
			final IMenuFragment menu = mMenuList.getMenuList().get(i);
			final String title = menu.getTitle(getResources());
			if(title == null) {
				View line = inflater.inflate(R.layout.menu_item_line, mainMenuContainer, false);
				mainMenuContainer.addView(line, line.getLayoutParams());
			} else {
				int iconId = menu.getIconId();
				View v = inflater.inflate(R.layout.main_menu_entry, mainMenuContainer, false);
				ViewGroup entry = (ViewGroup) v.findViewById(R.id.main_menu_entry);
				entry.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) { 

						// Compares localized titles, so only these three rows take the selection
						// highlight.
						if(title.equals(getString(R.string.more_calls))
								|| title.equals(getString(R.string.more_messaging))
								|| title.equals(getString(R.string.more_contacts))) {
							if(currentSelected != null){
								currentSelected.setSelected(false);
							}
							currentSelected = v;
							v.setSelected(true);
						}
						// Items without a fragment run their own action; in either case the drawer
						// then closes.
						if(menu.getFragment() == null){
							menu.performAction(getActivity());
						}
						
						mTabsActivity.closeDrawerMenu();
					}
				});
				ImageView icon = (ImageView) v.findViewById(R.id.main_menu_entry_icon);
				icon.setImageResource(iconId);
				TextView label = (TextView) v.findViewById(R.id.main_menu_entry_label);
				label.setText(title);
				// The contacts row is recorded as selected, but setSelected is not called on it
				// here.
				if(title.equals(getString(R.string.more_contacts))){
					currentSelected = v;
				}
				mainMenuContainer.addView(v, v.getLayoutParams());
			}
		}
	}
	@Override
	public void onDestroyView() {
		// Releases the listener and receiver registered in onCreateView.
		mStateIconHandler.unregisterSipListener();
		getActivity().unregisterReceiver(mOnTextChanges);
		super.onDestroyView();
	}	

	void setMoreMenuAvatar() {
		// Runs before the URI is read.
		AvatarManager.getInstance().check();

		String uri = AvatarManager.getInstance().getMyAvatarUri();
		AppImageLoader.getInstance().displayPhoto(uri, mAvatar, getString(R.string.message_me));
	}
	
	private class OnMyTextChangesReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("OnMyTextChangesReceiver onReceive");
		}
	}

	private class MyProfileDownloadedListener implements
			MyProfileProvider.OnProfileListener {
		@Override
		public void onProfileError() {
			
		}

		@Override
		public void onProfileDownloaded(IMyProfile profile) {
			// Reads the username from the myProfile field rather than the profile argument.
			showPhoneNumber(myProfile.getUserName());
		}
	}
	
	private void showPhoneNumber(String num) {
		// A null or blank value, such as "  " with a trimmed length of 0, leaves the view's text
		// and visibility unchanged.
		if ( num != null && num.trim().length() > 0) {
			mPhoneNumber.setVisibility(View.VISIBLE);
			mPhoneNumber.setText(num);
		}
	}
	
	public boolean isHiddenn() {
		return mHide;
	}
	public void setIsHidden(boolean isHidden) {
		this.mHide = isHidden;
	}	
}
