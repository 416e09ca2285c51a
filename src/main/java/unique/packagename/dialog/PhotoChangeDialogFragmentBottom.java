/*
 * Shows a full-screen, untitled dialog with tap targets for changing the user's profile photo:
 * camera, gallery, an optional delete, and an empty area that closes it. A camera or gallery
 * choice opens a square crop activity. Its result is passed as a file path to an
 * OnPhotoActionChosen callback, which is the host activity or, failing that, a built-in handler
 * that uploads the image. mPhotoImageUri links the capture or pick step to the crop step and is
 * kept across recreation through the saved-instance Bundle. The built-in handler runs server calls
 * on new threads and updates the local avatar file, image cache, profile timestamp and the user's
 * own contact.
 */
package unique.packagename.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.android.camera.CropImageActivity;
import com.jalvatra.settings.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.operations.MyContactChange;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.IMyProfileEditor;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.VersionManager;
import unique.packagename.util.imageloader.AppImageLoader;

public class PhotoChangeDialogFragmentBottom extends DialogFragment {

    /**
     * Implemented by a host to refresh after the built-in handler deletes or uploads; the upload
     * path calls it from a worker thread.
     */
    public interface OnMyProfilePhotoChanged {
        public void photoChanged();
    }

    /**
     * Receives the final action: a delete request, or the cropped image's file path.
     */
    public interface OnPhotoActionChosen {
        public void deletePhotoChosen();
        public void onCrop(String photo);
    }

    private static final String TAG = PhotoChangeDialogFragmentBottom.class.getSimpleName();
    /**
     * Request codes used to route results in onActivityResult.
     */
    private static final int PICK_AVATAR_FROM_CAMERA = 11;
    private static final int CROP_AVATAR_FROM_CAMERA = 12;
    private static final int PICK_AVATAR_FROM_FILE = 13;

    /**
     * Crop output edge in pixels; with aspect 1:1 the crop is 400 by 400.
     */
    private static final int AVATAR_SIZE = 400;
    /**
     * Holds the camera's output file before capture, or the resolved gallery image after a pick,
     * and is read when the crop starts.
     */
    private Uri mPhotoImageUri;
    private OnPhotoActionChosen mCallback;

    /**
     * When showDelOption is false, setupViews hides the delete row.
     */
    public static PhotoChangeDialogFragmentBottom newInstance(boolean showDelOption) {
        PhotoChangeDialogFragmentBottom frag = new PhotoChangeDialogFragmentBottom();
        Bundle args = new Bundle();
        args.putBoolean("showDelOption", showDelOption);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Prefers the host as callback; otherwise a default handler gets the activity through a
        // weak reference.
        if (activity instanceof OnPhotoActionChosen) {
            mCallback = (OnPhotoActionChosen) activity;
        } else {
            mCallback = new UpdateMyProfileAvatarCallback(getActivity());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Recovers the pending image URI so a result delivered after recreation can still be
            // cropped.
            mPhotoImageUri = savedInstanceState.getParcelable("photoImageUri");
        }

        // The style must be set here, before the dialog is built; no title plus the Holo light
        // theme gives the full-window layout.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoImageUri", mPhotoImageUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.photo_chooser_dialog_bottom, container, false);

        final boolean showDelOption = getArguments().getBoolean("showDelOption");

        setupViews(v, showDelOption);

        // The transparent background lets the layout's own empty area show, which setupViews makes
        // a tap-to-close target.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        getDialog().setTitle(R.string.profile_select_image);

        return v;
    }

    private void setupViews(View parent, boolean deleteEnabled) {
        // Taps on the free area outside the choices close the dialog.
        parent.findViewById(R.id.free_space).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // Camera and gallery taps leave the dialog open, because its onActivityResult drives the
        // crop.
        parent.findViewById(R.id.take_from_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImageCaptureIntent();
            }
        });
        parent.findViewById(R.id.avatar_select_from_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickFromFileIntent();
            }
        });
        // With delete enabled, the callback runs before dismiss; otherwise the whole delete row is
        // removed from the layout.
        if (deleteEnabled) {
            parent.findViewById(R.id.delete_avatar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.deletePhotoChosen();
                    dismiss();
                }
            });
        } else {
            parent.findViewById(R.id.avatar_delete_layout).setVisibility(View.GONE);
        }
    }

    private void startImageCaptureIntent() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture goes into a fixed temp file in the avatars folder, reused later for the
        // upload JPEG and deleted afterwards.
        mPhotoImageUri = Uri.fromFile(new File(StorageUtils.getFolder("avatars/") + "VippieAvatarTemp.jpg"));
        // Put the uri in the intent
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoImageUri);
        try {
            // A missing camera app is only logged; the dialog stays up.
            startActivityForResult(intent, PICK_AVATAR_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            android.util.Log.e(TAG, "startImageCaptureIntent ActivityNotFoundException", e);
        }
    }

    private void startPickFromFileIntent() {
        final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");

        // EXTRA_LOCAL_ONLY is only set from Honeycomb on and limits the pick to images stored on
        // the device.
        if (VersionManager.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        }
        try {
            // The chooser makes the user select the picking app.
            startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_AVATAR_FROM_FILE);
        } catch (ActivityNotFoundException e) {
            android.util.Log.e(TAG, "startImageCaptureIntent ActivityNotFoundException", e);
        }
    }

    private void startImageCropIntent() {
        // Requests a square crop at AVATAR_SIZE, saved to a separate temp file, with the result
        // routed back under CROP_AVATAR_FROM_CAMERA.
        final Intent intent = new Intent(getActivity(), CropImageActivity.class);
        intent.setDataAndType(mPhotoImageUri, "image/*");
        intent.putExtra("outputX", AVATAR_SIZE);
        intent.putExtra("outputY", AVATAR_SIZE);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        Uri croppedImageUri = Uri.fromFile(new File(StorageUtils.getFolder("avatars/") + "VippieCropTemp.jpg"));
        intent.putExtra("output", croppedImageUri);
        startActivityForResult(intent, CROP_AVATAR_FROM_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored and the dialog keeps showing.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                // The camera already wrote to mPhotoImageUri, so control goes straight on to
                // cropping.
                case PICK_AVATAR_FROM_CAMERA:
                    break;
                case PICK_AVATAR_FROM_FILE:
                    Uri imageUri = data.getData();
                    String path = imageUri.toString();

                    // URIs from these two providers are passed to the crop activity as content
                    // URIs, without a file path lookup.
                    if (path.startsWith("content://com.android.providers.media.documents") ||
                            path.startsWith("content://com.google.android.apps.photos.content")) {
                        // Document and Google Photos URIs are used as they are
                    } else {
                        path = StorageUtils.getPath(getActivity(), imageUri);

                        if (TextUtils.isEmpty(path)) {
                            showWrongProviderToast();
                            return;
                        }

                        path = fixImagePath(path);
                    }

                    mPhotoImageUri = Uri.parse(path);

                    // Uses the picker's URI unchanged if the parsed URI is empty.
                    if (TextUtils.isEmpty(mPhotoImageUri.toString())) {
                        mPhotoImageUri = data.getData();
                    }

                    break;
                case CROP_AVATAR_FROM_CAMERA:
                    // Hands the cropped file's path to the callback and closes; return keeps the
                    // crop from starting again.
                    Uri selectedCropUri = data.getData();
                    mCallback.onCrop(selectedCropUri.getPath());
                    dismiss();
                    return;
                default:
                    return;
            }
            // Only the camera and gallery cases get here.
            startImageCropIntent();
        }
    }

    private void showWrongProviderToast() {
        Toast.makeText(getActivity(), getString(R.string.wrong_image_provider), Toast.LENGTH_SHORT).show();
    }

    private String fixImagePath(String path){
        if (!path.startsWith("file://")) {
            path = "file://" + path;
        }
        return path;
    }

    /**
     * Fallback callback holding the activity weakly; each action does nothing once the activity is
     * gone.
     */
    private static class UpdateMyProfileAvatarCallback implements OnPhotoActionChosen {
        private final WeakReference<Activity> mActivity;

        UpdateMyProfileAvatarCallback(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void deletePhotoChosen() {
            final Activity activity = mActivity.get();
            if (activity != null) {
                final String myLogin = VippieApplication.getSettings().getUserName();
                // Removes the local avatar file and its cache entry right away on the calling
                // thread.
                AvatarManager.getInstance().deleteAvatar(myLogin);
                new File(StorageUtils.getFolder("avatars/") + myLogin + "av.jpg").delete();

                AppImageLoader.getInstance().removeFromCache(StorageUtils.getFolder("avatars/") + myLogin + "av.jpg");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Asks the server to delete on a worker thread; a non-empty reply is saved
                        // as the avatar timestamp and the own contact is updated without a bitmap.
                        String alc = AvatarManager.deleteMyAvatar();
                        if ((alc != null) && !alc.equals("")) {
                            final IMyProfile profile = MyProfileProvider.getProfile();

                            IMyProfileEditor profileEditor = profile.edit();
                            profileEditor.setAvatarTimestamp(alc)
                                    .commit();

                            MyContactChange myContactChange = new MyContactChange();
                            myContactChange.findAndUpdateMyContact(activity, null, profile.getAvatarTimestamp());
                        }
                    }
                }).start();
                // The host is told immediately, without waiting for the server.
                if (activity instanceof OnMyProfilePhotoChanged) {
                    ((OnMyProfilePhotoChanged) activity).photoChanged();
                }
            }
        }

        @Override
        public void onCrop(String photo) {

            final Activity activity = mActivity.get();
            if (activity != null) {

                if (photo == null) {
                    return;
                }

                // Decoded once on the calling thread; the worker writes, uploads and stores this
                // same bitmap.
                final Bitmap photoBitmap = BitmapFactory.decodeFile(photo);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // JPEG at quality 95 goes into the temp file, which is then uploaded.
                            final File outFile = new File(StorageUtils.getFolder("avatars/") + "VippieAvatarTemp.jpg");
                            final OutputStream fOut = new FileOutputStream(outFile);
                            try {
                                photoBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
                                fOut.flush();
                            } finally {
                                fOut.close();
                            }

                            final String response = AvatarManager.sendAvatar(outFile.getPath());
                            final Settings settings = VippieApplication.getSettings();

                            // Replies over three characters mean success and become the avatar
                            // timestamp; shorter replies leave files and profile untouched.
                            if (response.length() > 3) {
                                final IMyProfile profile = MyProfileProvider.getProfile();

                                IMyProfileEditor profileEditor = profile.edit();
                                profileEditor.setAvatarTimestamp(response)
                                        .commit();

                                // Stores the avatar as user name plus av.jpg, then evicts that
                                // path from the image cache so the new image is shown.
                                final File file = new File(StorageUtils.getFolder("avatars/") + settings.getUserName() + "av.jpg");
                                final OutputStream fOut2 = new FileOutputStream(file);
                                photoBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOut2);
                                fOut2.flush();
                                fOut2.close();

                                MyContactChange myContactChange = new MyContactChange();
                                myContactChange.findAndUpdateMyContact(activity, photoBitmap, profile.getAvatarTimestamp());

                                AppImageLoader.getInstance().removeFromCache(StorageUtils.getFolder("avatars/") + settings.getUserName() + "av.jpg");

                                // Called from the worker thread.
                                if (activity instanceof OnMyProfilePhotoChanged) {
                                    ((OnMyProfilePhotoChanged) activity).photoChanged();
                                }
                            }
                        } catch (Exception ex) {
                            // Logs any exception from encoding, upload or file writes; cleanup
                            // below still happens.
                            com.jalvatra.util.Log.e("MyProfileActivity: error sending avatar", ex);
                        } finally {
                            // Both temp files are deleted whether the upload succeeded or not.
                            File imgFile = new File(StorageUtils.getFolder("avatars/") + "VippieAvatarTemp.jpg");
                            if (imgFile.exists()) {
                                imgFile.delete();
                            }
                            imgFile = new File(StorageUtils.getFolder("avatars/") + "VippieCropTemp.jpg");
                            if (imgFile.exists()) {
                                imgFile.delete();
                            }
                        }
                    }
                }).start();
            }
        }
    }
}
