/*
 * Shows another user's profile (names, gender, birthday, city, country code and flag) for a login
 * passed in the starting intent. Callers set the login with setExtraLogin; onCreate reads it,
 * binds the views, then asks MyProfileProvider for the profile, and the listener fills the views
 * when it arrives. The flag image is read from assets at flags/<lowercase country code>.png.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.MyProfileProvider;

public class PersonalDetailsActivity extends VippieActionBarActivity {

	private static final String TAG = PersonalDetailsActivity.class.getSimpleName();

	private TextView mFirstName;
	private TextView mSecondName;
	private TextView mGender;
	private TextView mBirthday;
	private TextView mCity;
	private TextView mCountry;
	private ImageView mFlag;
	/**
	 * Intent key written by setExtraLogin and read in onCreate.
	 */
	private static final String EXTRA_LOGIN = "extra_login";

	private String mLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null if the intent carries no login extra.
		mLogin = getIntent().getStringExtra(EXTRA_LOGIN);

		setContentView(R.layout.contact_info_personal_details);
		mFirstName = (TextView) findViewById(R.id.profile_first_name_val);
		mSecondName = (TextView) findViewById(R.id.profile_last_name_val);
		mGender = (TextView) findViewById(R.id.profile_sex_val);
		mBirthday = (TextView) findViewById(R.id.profile_birthday_val);
		mCity = (TextView) findViewById(R.id.profile_city_val);
		mCountry = (TextView) findViewById(R.id.contact_personal_details_country);
		mFlag = (ImageView) findViewById(R.id.contact_personal_details_flag);

		// The views are bound before the fetch starts, because the callback writes to them through
		// setValues.
		MyProfileProvider.fetchProfileIfNeeded(this, mLogin, null, new MyProfileDownloadedListener(), true);

	}

	@Override
	public String getName() {
		return getString(R.string.contact_info_personal_details);
	}

	private class MyProfileDownloadedListener implements MyProfileProvider.OnProfileListener {

		@Override
		public void onProfileDownloaded(IMyProfile profile) {
			setValues(profile);

		}

		@Override
		public void onProfileError() {
			// A failed fetch is only logged; the views keep their layout defaults.
			com.jalvatra.util.Log.d("error");
		}
	}

	private void setValues(IMyProfile mUserProfile) {
		mFirstName.setText(mUserProfile.getFirstName());
		mSecondName.setText(mUserProfile.getLastName());
		mGender.setText(mUserProfile.getSex());
		mBirthday.setText(mUserProfile.getBirthdayString(this));
		mCity.setText(mUserProfile.getCity());
		mCountry.setText(mUserProfile.getCountryIso());
		try {
			// For example, country code "PL" loads "flags/pl.png". Locale.US keeps lowercasing the
			// same on every device locale. A missing asset raises an IOException, which is logged,
			// and the flag stays unset.
			mFlag.setImageBitmap(getBitmapFromAsset(
					String.format("flags/%s.png", mUserProfile.getCountryIso().toLowerCase(Locale.US)), getContext()));
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}

	}

	/**
	 * Returns the decoded bitmap; BitmapFactory.decodeStream gives null for data it cannot decode.
	 */
	private Bitmap getBitmapFromAsset(String strName, Context context) throws IOException {
		AssetManager assetManager = context.getAssets();

		InputStream istr = null;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
		} finally {
			// Close errors are swallowed. If open threw, istr is still null, and the resulting
			// exception is swallowed too, so the original IOException reaches the caller.
			try {
				istr.close();
			} catch (Exception e) {
			}
		}

		return bitmap;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemClicked = false;
		switch (item.getItemId()) {
		// The action-bar home button closes the screen; any other item returns false so it can be
		// handled elsewhere.
		case android.R.id.home:
			finish();
			itemClicked = true;
			break;
		default:
			break;
		}

		return itemClicked;
	}

	/**
	 * Must be called on the intent before starting this activity, or mLogin is null.
	 */
	public static void setExtraLogin(Intent intent, String login) {
		intent.putExtra(EXTRA_LOGIN, login);
	}
}
