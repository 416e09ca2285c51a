/*
 * Bottom sheet that lets the user pick a chat wallpaper from a built-in gallery activity, the
 * camera or the device's image pickers, or reset it. Camera captures and picked images first go to
 * CropImageActivity, sized to the screen height minus the app bars. Gallery choices skip the crop.
 * The fields mPhotoImageUri and mUriToSave carry the image from the start of each activity to the
 * handling of its result. The final uri, or a reset, is reported through the target fragment's
 * onActivityResult, so a target fragment must be set before the sheet is shown.
 */
package unique.packagename.features.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.camera.CropImageActivity;
import com.jalvatra.util.Log;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.data.EventData;
import unique.packagename.features.policies.Policy;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.VersionManager;

public class WallpaperChooserBottomDialog extends BottomSheetDialogFragment {
	/**
	 * Extra key on the host activity's intent that holds the chosen image uri for the target
	 * fragment.
	 */
	public static final String RESULT_EXTRA_URI = "extra_uri";

	/**
	 * Result codes passed to the target fragment's onActivityResult.
	 */
	public static final int RESULT_URI_IMAGE = 0;
	public static final int RESULT_RESET = 1;

	/**
	 * Request codes for the activities started here, matched in onActivityResult.
	 */
	private static final int PICK_AVATAR_FROM_CAMERA = 11;
	private static final int CROP_AVATAR_FROM_CAMERA = 12;
	private static final int PICK_AVATAR_FROM_FILE = 13;
	private static final int PICK_FROM_WALLPAPER_GALERY_FILE = 100;
	/**
	 * File-name prefixes for the per-chat wallpaper path built in getUriWallpaperToSave.
	 */
	private static final String TYPE_LOGIN_CHAT = "login";
	private static final String TYPE_LOGIN_G_CHAT = "login_gc";
	public static final String TAG = "WallpaperChooserBottomDialog";
	private BottomSheetBehavior mBottomSheetBehavior;
	/**
	 * Image being captured or picked, carried from startImageCaptureIntent or the pick result into
	 * the crop request.
	 */
	private Uri mPhotoImageUri;
	/**
	 * Final image location: the crop output file, or the uri returned by the wallpaper gallery.
	 */
	private Uri mUriToSave;

	@Override
	public void setupDialog(Dialog dialog, int style) {
		super.setupDialog(dialog, style);

		mUriToSave = getUriWallpaperToSave(Policy.FetchValues.getPolicyFetchValues(getArguments()));
		
		View contentView = View.inflate(getContext(), R.layout.wallpaper_chooser_dialog, null);
		dialog.setContentView(contentView);
		contentView.findViewById(R.id.wallpaper_galery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WallpaperGalleryActivity.class);
                startActivityForResult(intent, PICK_FROM_WALLPAPER_GALERY_FILE);
			}
		});

		contentView.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                startImageCaptureIntent();
			}
		});

		contentView.findViewById(R.id.choose_galery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPickFromFileIntent();
			}
		});

		contentView.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onReset();
				dismiss();
			}
		});

		mBottomSheetBehavior = BottomSheetBehavior.from((View) contentView.getParent());
		// Expansion is posted so it runs after the sheet is laid out; isAdded skips it if the
		// fragment was removed in the meantime.
		contentView.post(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});
	}

	private void startPickFromFileIntent() {
		Intent photoPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			photoPickIntent.setType("image/*");
			// EXTRA_LOCAL_ONLY asks pickers to offer only on-device images, and it is set only
			// from Honeycomb on.
			if (VersionManager.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
				photoPickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			}
			startActivityForResult(Intent.createChooser(photoPickIntent, "Complete action using"), PICK_AVATAR_FROM_FILE);
		} catch (ActivityNotFoundException e) {
			// No activity found to handle the intent
			Log.w("cannot found", e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results skip every case, but super.onActivityResult is still called
		// for each result.
		if (resultCode == Activity.RESULT_OK) 
		{
			switch(requestCode)
			{
			case PICK_AVATAR_FROM_CAMERA:
				// getTempUri always builds the same path, so rebuilding it reaches the file the
				// camera wrote even if the field was reset.
				if (mPhotoImageUri == null) {
					mPhotoImageUri = getTempUri();
				}
				startImageCropIntent();
				break;
			case PICK_AVATAR_FROM_FILE:
				Uri originalUri;
				String filePath = data.getData().toString();
				// Document-provider and Google Photos content uris are kept as they are; any other
				// uri is resolved to a file path.
				if(filePath.startsWith("content://com.android.providers.media.documents")
						|| filePath.startsWith("content://com.google.android.apps.photos.content")){
					originalUri = Uri.parse(filePath);
				}else{
					filePath = StorageUtils.getPath(getContext(),data.getData());
					// When no file path can be resolved, a toast is shown and no crop starts.
					if (TextUtils.isEmpty(filePath)) 
					{
						showWrongProviderToast();
						break;
					}
					originalUri = Uri.parse(fixImagePath(filePath));
				}
				mPhotoImageUri = originalUri;
				// Falls back to the picker's own uri when the parsed one is empty.
				if (TextUtils.isEmpty(mPhotoImageUri.toString())) 
				{
					mPhotoImageUri = data.getData();
				}
				Log.d("Messages attachment path: " + mPhotoImageUri.getPath());
				startImageCropIntent();
				break;
			case CROP_AVATAR_FROM_CAMERA:
				// The crop wrote its output to mUriToSave, which was set when the crop was
				// started.
				onUriImage(mUriToSave);
				dismiss();
				break;
			case PICK_FROM_WALLPAPER_GALERY_FILE:
				// The gallery activity returns its choice under "key_result_uri", and that choice
				// replaces the crop target.
				Uri mUriImage = data.getParcelableExtra("key_result_uri");
				mUriToSave = mUriImage;
				onUriImage(mUriToSave);
				dismiss();
				break;
			default:
				break;
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String fixImagePath(String image) {
		if (!image.startsWith("file://"))
			image = "file://" + image;
		return image;
	}

	private void startImageCaptureIntent() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		mPhotoImageUri = getTempUri();
		// The camera writes the full image to this file instead of returning a thumbnail, and the
		// field keeps the uri for the crop step.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoImageUri);
		try {
			startActivityForResult(cameraIntent, PICK_AVATAR_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
			Log.w("cannot found", e);
		}
	}

	private Uri getTempUri() {
		return Uri.fromFile(new File(StorageUtils.getFolder("wallpaper/") + "temp.jpg"));
	}

	private void startImageCropIntent() {
		System.gc();
		Intent cropIntent = new Intent(getContext(), CropImageActivity.class);
		cropIntent.setDataAndType(mPhotoImageUri, "image/jpeg");

		setCropIntentDimensions(cropIntent);
		cropIntent.putExtra("scale", true);	
		// Each crop writes to a new file under attachments/ named by EventData.generateLocalAttId,
		// and onActivityResult later passes this uri on.
		mUriToSave = Uri.fromFile(new File(StorageUtils.getFolder("attachments/"), EventData.generateLocalAttId() + ".jpg"));
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUriToSave);

		startActivityForResult(cropIntent, CROP_AVATAR_FROM_CAMERA);
	}

	private void setCropIntentDimensions(Intent cropIntent){
		//Getting size of screen
		WindowManager wm = (WindowManager) getContext().getSystemService("window");
		Display display = wm.getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		int outputX = point.x;
		int outputY = point.y;
		// Swaps the values so outputX is the shorter side, which gives a portrait size even in
		// landscape: 1920x1080 becomes 1080x1920.
		if(point.y < point.x){
			outputX = point.y;
			outputY = point.x;
		}
		// Example: a 1080x1920 screen with bars totalling 200 px gives an "outputX" extra of 1080
		// and an "outputY" extra of 1720, aspect 1080:1720.
		outputY -= getHeightToSubtracting();
		Log.d("WallpaperChooserBottomDialog setCropIntentProperties: " +
				"\noutputX: " + outputX +
				"\noutputY: " + outputY);
		// The aspect extras reuse the output size, so the crop box has the same shape as the
		// output.
		cropIntent.putExtra("outputX", outputX);
		cropIntent.putExtra("outputY", outputY);
		// aspect
		cropIntent.putExtra("aspectX", outputX);
		cropIntent.putExtra("aspectY", outputY);
		// scale
		cropIntent.putExtra("scale", true);
	}

	private int getHeightToSubtracting(){
		Resources r = getContext().getResources();
		//Getting size of the toolbar
		float toolbarHeight = r.getDimensionPixelSize(R.dimen.toolbar_height);
		//Getting size of the bottom_bar
		float bottomBarHeight = r.getDimensionPixelSize(R.dimen.bars_height);
		Log.d("WallpaperChooserBottomDialog getheightToSubtracting: " +
				"\ntoolbarHeight: " + toolbarHeight +
				"\nbottomBarHeight: " + bottomBarHeight);
		// Sum of the two bar heights in pixels, used to shorten the crop height.
		return (int)(toolbarHeight + bottomBarHeight);
	}

	private void showWrongProviderToast() {
		Toast.makeText(getContext(), getString(R.string.wrong_image_provider), Toast.LENGTH_SHORT).show();
	}

	private Uri getUriWallpaperToSave (Policy.FetchValues policyFetchValues) {
		Uri uri = null;
		String fileName;
		switch (policyFetchValues.type){
		case Policy.TYPE_GROUP_ID:
			fileName = TYPE_LOGIN_G_CHAT;
			break;
		default:
			fileName = TYPE_LOGIN_CHAT;
			break;
		}
		// Example: TYPE_GROUP_ID with identifier 42 gives wallpaper/login_gc42.jpg. Any other type uses
		// the "login" prefix.
		uri = Uri.fromFile(new File(StorageUtils.getFolder("wallpaper/") + fileName + policyFetchValues.identifier + ".jpg"));
		return uri;
	}

	private void onUriImage(Uri uriImage) {
		// The uri is stored on the host activity's intent, which is then passed as data. The
		// target fragment must be set, or getTargetFragment returns null.
		getActivity().getIntent().putExtra(RESULT_EXTRA_URI, uriImage);
		getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_URI_IMAGE, getActivity().getIntent());

	}

	private void onReset() {
		// Reports a reset, passing the host activity's intent as data without adding a uri.
		getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_RESET, getActivity().getIntent());
	}
}
