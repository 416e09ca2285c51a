/*
 * Lets the user review a batch of media attachments before sending them to one chat peer or group.
 * A thumbnail grid and a swipeable pager both show the same shared list of attachment models.
 * Edits to that list (captions, crop, EXIF rotation, delete, and additions from the camera or
 * gallery) are pushed back to both adapters through swapList. On send, a background thread builds
 * and queues one outgoing event per item while the screen closes at once. Back press deletes the
 * listed files. The list and the pending camera targets are kept across recreation through the
 * saved instance state.
 */
package unique.packagename.features.attachment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.isseiaoki.simplecropview.CropImageView;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.ViewUtil;
import unique.packagename.util.imageloader.AppImageLoader;

public class MultiAttachmentsActivity extends VippieActionBarActivity {
    private static final String TAG = MultiAttachmentsActivity.class.getSimpleName();

    /**
     * Intent extra keys written by newInstance and read back in onCreate, so the two sides must
     * use the same constants.
     */
    private static final String EXTRA_LIST_ATTACHMENT_URIS = "EXTRA_LIST_ATTACHMENT_URIS";

    private static final String EXTRA_SIP_URI = "EXTRA_SIP_URI";

    private static final String EXTRA_REPLAY_MESSAGE = "replay_message";

    private static final String EXTRA_CONTACT = "contact";

    private static final String EXTRA_TYPE_TO_MULTI_ATTACHMENTS = "type";

    /**
     * Caps what the gallery picker is told it may return: this value minus the current pager
     * count, so with 4 items the picker is offered 5 more.
     */
    private static final int MAX_POSSIBILITY_ITEMS_TO_SEND = 9;

    /**
     * Used for the grid columns, for the thumbnail width and for the vertical margin in
     * MarginDecoration, so all three stay consistent.
     */
    private static final int THUMBNAIL_SPAN_COUNT = 4;

    /**
     * Saved-state keys for the list and the two pending camera output URIs.
     */
    private static final String SAVE_INSTANCE_LIST_ATTACHMENT_URIS = "SAVE_INSTANCE_LIST_ATTACHMENT_URIS";

    private static final String SAVE_INSTANCE_ATTACHMENT_URI = "SAVE_INSTANCE_ATTACHMENT_URI";

    private static final String SAVE_INSTANCE_VIDEO_ATTACHMENT_URI = "SAVE_INSTANCE_VIDEO_ATTACHMENT_URI";

    /**
     * The only media type for which getOutputMediaFile builds a file; any other value yields null.
     */
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Request codes matched in onActivityResult to decide which pending URI or result extra to
     * read.
     */
    public static final int PICK_IMAGE_FROM_CAMERA = 2;

    /**
     * Bundle key that tells MediaPickerActivity how many more items it may select.
     */
    public static final String MAX_ITEM_SELECTS = "max_items";

    public static final int PICK_FILE_FROM_GALLERY = 4;

    public static final int PICK_VIDEO_FROM_CAMERA = 5;

    private RelativeLayout mCropBar;

    private ViewPager viewPager;

    /**
     * Output target handed to the image capture intent and read back when its result arrives. It
     * is saved in the instance state because the activity may be recreated while the camera is in
     * front.
     */
    private Uri mAttachmentUri;

    /**
     * Same role as mAttachmentUri, but for the video capture intent.
     */
    private Uri mVideoAttachmentUri;

    private ImageRecyclerAdapter recyclerAdapter;

    private TextView mCaption;

    private ImagePagerAdapter pagerADapter;

    /**
     * Single list behind both adapters. An index in it equals a pager position, which is why the
     * current pager item is used to reach the selected model.
     */
    private ArrayList<MultiAttachmentModel> urisList = new ArrayList<>();

    /**
     * Optional event passed in the intent and attached to every outgoing event; it may be null.
     */
    private EventData replayEventData;

    /**
     * Content item type from the intent, defaulting to 0. It chooses the subtitle and is stamped
     * on every outgoing event.
     */
    private int type;

    private SipUri sipUri;

    private Contact mContact;

    /**
     * Packs everything onCreate reads. The URI list must not be null, because a first start
     * iterates it without a check.
     */
    public static Intent newInstance(FragmentActivity activity, ArrayList<Uri> uris, SipUri sipUri, int type, @Nullable
    EventData replayEventData, Contact contact) {
        Intent intent = new Intent(activity, MultiAttachmentsActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_LIST_ATTACHMENT_URIS, uris);
        intent.putExtra(EXTRA_SIP_URI, sipUri);
        intent.putExtra(EXTRA_TYPE_TO_MULTI_ATTACHMENTS, type);
        intent.putExtra(EXTRA_REPLAY_MESSAGE, replayEventData);
        intent.putExtra(EXTRA_CONTACT, contact);

        return intent;
    }

    @Override
    public String getName() {
        return getResources().getString(R.string.vippie_share);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_image_capture);

        mContact = (Contact) getIntent().getParcelableExtra(EXTRA_CONTACT);

        mCaption = (TextView) findViewById(R.id.caption);

        replayEventData = (EventData) getIntent().getParcelableExtra(EXTRA_REPLAY_MESSAGE);

        type = getIntent().getIntExtra(EXTRA_TYPE_TO_MULTI_ATTACHMENTS, 0);

        sipUri = getIntent().getParcelableExtra(EXTRA_SIP_URI);

        // A first start builds models from the intent URIs. A recreation restores the list and the
        // pending camera targets instead, so the intent URIs are not added twice.
        if (savedInstanceState == null) {
            ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra(EXTRA_LIST_ATTACHMENT_URIS);

            for (Uri uri : uris) {
                urisList.add(new MultiAttachmentModel(getContext(), uri));
            }

        } else {
            urisList = savedInstanceState.getParcelableArrayList(SAVE_INSTANCE_LIST_ATTACHMENT_URIS);
            mAttachmentUri = savedInstanceState.getParcelable(SAVE_INSTANCE_ATTACHMENT_URI);
            mVideoAttachmentUri = savedInstanceState.getParcelable(SAVE_INSTANCE_VIDEO_ATTACHMENT_URI);
        }

        String tittle = "";

        // A message type shows the peer's name as the subtitle. A group chat type shows the subject
        // of the group named by the SIP URI user part. Any other type shows an empty subtitle.
        if (EventsContract.Message.CONTENT_ITEM_TYPE == type) {
            tittle = getUserName();
        } else if (EventsContract.GroupChat.CONTENT_ITEM_TYPE == type) {
            tittle = GroupEntityImpl.getInstance().fetchGroup(getContext(), sipUri.getUser()).getSubject();
        }

        // The action bar may be absent, in which case the subtitle is simply skipped.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(tittle);
        }

        // The recycler and caption listeners reference viewPager only when they fire, so viewPager
        // is created afterwards but before any user interaction.
        setupRecyclerView();

        setupButtonListeners();

        setupViewPager();

        setupCropBar();
    }

    /**
     * Falls back in order: the stored contact's display name, then a non-empty display name
     * carried by the SIP URI, then its user part. For example, with no stored contact and an empty
     * URI display name, the user part is shown.
     */
    public String getUserName() {
        Contact contact = ContactsDAOProvider.getProvider().fetchBySipUri(sipUri.buildFormattedUri());
        return (contact != null) ? contact.getDisplayName() : (!TextUtils.isEmpty(sipUri.getDisplayName())) ? sipUri.getDisplayName() : sipUri.getUser();
    }

    /**
     * The crop buttons may be missing from the layout, so each listener is attached only when its
     * view exists.
     */
    private void setupCropBar() {
        mCropBar = (RelativeLayout) findViewById(R.id.crop_bar);
        Button mCropCancel = (Button) findViewById(R.id.crop_cancel);
        Button mCropSave = (Button) findViewById(R.id.save);

        if (mCropCancel != null) {
            mCropCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelCrop();
                }
            });
        }

        if (mCropSave != null) {
            mCropSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveCrop();
                }
            });
        }
    }

    /**
     * Pages are found by the tag ImagePagerAdapter.TAG plus the position. If the current page view
     * is not found, nothing changes and the bar stays as it was.
     */
    private void cancelCrop() {
        View view = viewPager.findViewWithTag(ImagePagerAdapter.TAG + viewPager.getCurrentItem());
        if (view != null) {
            CropImageView imageView = (CropImageView) view.findViewById(R.id.image);
            imageView.setCropEnabled(false);
            mCropBar.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the cropped result before leaving crop mode, then hides the bar.
     */
    private void saveCrop() {
        View view = viewPager.findViewWithTag(ImagePagerAdapter.TAG + viewPager.getCurrentItem());
        if (view != null) {
            CropImageView imageView = (CropImageView) view.findViewById(R.id.image);
            saveCropbitmap(imageView);
            imageView.setCropEnabled(false);
            mCropBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the cropped bitmap in place and overwrites the current item's full file, so the file
     * later sent matches what the user sees.
     */
    private void saveCropbitmap(CropImageView imageView) {
        Bitmap bitmap = imageView.getCroppedBitmap();
        imageView.setImageBitmap(bitmap);
        saveBitmapToUri(urisList.get(viewPager.getCurrentItem()).getFullPath(), bitmap);
    }

    /**
     * Overwrites the file at the URI path with JPEG at quality 100. A failure is only logged, so
     * the view can show the cropped image while the file keeps its old content.
     */
    private synchronized void saveBitmapToUri(Uri uri, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(uri.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "problem with saving bitmap", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "problem with saving bitmap", e);
            }
        }
    }

    /**
     * Wires the pager to the shared list and keeps the menu, the crop bar and the caption field in
     * step with the selected page.
     */
    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerADapter = new ImagePagerAdapter(getContext(), urisList);
        viewPager.setAdapter(pagerADapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Rebuilds the menu so that crop and rotate are hidden when the newly selected
                // item has type 3.
                invalidateOptionsMenu();

                // Only a type 2 page can keep the crop bar, and only while its view still has crop
                // enabled. If the page view is not found, the bar is left unchanged. Every other
                // type hides the bar.
                if (urisList.get(viewPager.getCurrentItem()).getType() == 2) {
                    View view = viewPager.findViewWithTag(ImagePagerAdapter.TAG + viewPager.getCurrentItem());
                    if (view != null) {
                        CropImageView imageView = (CropImageView) view.findViewById(R.id.image);
                        if (imageView.getCropEnabled()) {
                            mCropBar.setVisibility(View.VISIBLE);
                        } else {
                            mCropBar.setVisibility(View.GONE);
                        }
                    }
                } else {
                    mCropBar.setVisibility(View.GONE);
                }

                // Loads the selected model's caption. setText also fires the TextWatcher, which
                // stores the same text on the model at the current item.
                mCaption.setText(urisList.get(position).getCaption());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The send view may be missing from the layout. Caption edits are written straight into the
     * model of the current page.
     */
    private void setupButtonListeners() {
        ImageView mSend = (ImageView) findViewById(R.id.send);

        if (mSend != null) {
            mSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSendClick();
                }
            });
        }

        mCaption.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With no pager children there is no page to attach the caption to, so the edit is
                // not stored.
                if (viewPager.getChildCount() > 0) {
                    int page = viewPager.getCurrentItem();
                    urisList.get(page).setCaption(mCaption.getText().toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setupRecyclerView() {
        RecyclerView reyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        if (reyclerView != null) {
            // Thumbnail width is derived from the span count, so a change to THUMBNAIL_SPAN_COUNT
            // also resizes the items.
            float itemWidth = ViewUtil.getRecyclerViewItemWidth(this, THUMBNAIL_SPAN_COUNT);

            // Tapping a thumbnail moves the pager to the same index. The add entry opens the
            // source dialog.
            recyclerAdapter = new ImageRecyclerAdapter(urisList, itemWidth, new IOnOptionClicked() {
                @Override
                public void onItem(int position) {
                    viewPager.setCurrentItem(position);
                }

                @Override
                public void onAdd() {
                    showImageSrcDialog();
                }
            });

            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, THUMBNAIL_SPAN_COUNT);
            reyclerView.setHasFixedSize(true);
            reyclerView.setLayoutManager(mLayoutManager);
            reyclerView.setAdapter(recyclerAdapter);
            reyclerView.addItemDecoration(new MarginDecoration(this));
        }
    }

    /**
     * Reads the model at the current item, so the list must be non-empty whenever the menu is
     * built. Type 3 items get no crop or rotate entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_capture, menu);

        boolean isVideo = urisList.get(viewPager.getCurrentItem()).getType() == 3;
        if (isVideo) {
            MenuItem item = menu.findItem(R.id.image_crop);
            item.setVisible(false);
            menu.findItem(R.id.image_rotate).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown menu ids fall through to the base class, which decides whether they count as
        // handled.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.image_delete:
                delete();
                break;

            case R.id.image_rotate:
                rotate();
                break;

            case R.id.image_crop:
                crop();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Deletes the file at every model's full path, plus the thumbnail file for type 3 items, then
     * closes without setting a result.
     */
    @Override
    public void onBackPressed() {
        deleteAll();

        finish();
    }

    /**
     * Turns on the crop frame of the current page and shows the Cancel/Save bar that ends crop
     * mode.
     */
    private void crop() {
        View view = viewPager.findViewWithTag(ImagePagerAdapter.TAG + viewPager.getCurrentItem());
        if (view != null) {
            CropImageView imageView = (CropImageView) view.findViewById(R.id.image);
            imageView.setCropEnabled(true);
            mCropBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rotates by rewriting only the EXIF orientation tag of the current file; pixels are
     * untouched. The tag cycles a quarter turn clockwise: normal to 90, 90 to 180, 180 to 270, and
     * 270 back to normal. A missing or undefined tag goes to 90, and any flip or transpose value
     * is kept as is but still saved. Afterwards the current page is reloaded so the new tag is
     * applied.
     */
    private void rotate() {
        try {
            ExifInterface exif = new ExifInterface(urisList.get(viewPager.getCurrentItem()).getFullPath().getPath());

            // a missing orientation tag is treated as undefined
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_NORMAL:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                    break;

                case ExifInterface.ORIENTATION_UNDEFINED:
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                    break;

                default:
            }
            // Writes the changed tag back into the file. Without this, the reload would show the
            // old orientation.
            exif.saveAttributes();
            View view = viewPager.findViewWithTag(ImagePagerAdapter.TAG + viewPager.getCurrentItem());

            if (view != null) {
                pagerADapter.reloadCurrentItem(view, viewPager.getCurrentItem());
            }

        } catch (IOException e) {
            Log.e(TAG, "error with rotate image", e);
        }
    }

    /**
     * Deletes the current item's file, plus its thumbnail file when the type is 3. It then drops
     * the model and pushes the list to both adapters. An empty list returns at once.
     */
    private void delete() {
        if (urisList.isEmpty()) {
            return;
        }
        File mainFile = new File(urisList.get(viewPager.getCurrentItem()).getFullPath().getPath());
        mainFile.delete();

        if (urisList.get(viewPager.getCurrentItem()).getType() == 3) {
            File videoFile = new File(urisList.get(viewPager.getCurrentItem()).getThumbPath().getPath());
            boolean deleted = videoFile.delete();
            Log.d(TAG, "videoFile deleted " + deleted);
        }
        // Removes by index at the current pager position, which is the same index used for the
        // file deletion above.
        urisList.remove(viewPager.getCurrentItem());

        recyclerAdapter.swapList(urisList);
        pagerADapter.swapList(urisList);

        // When the list becomes empty, the menu and caption are not refreshed, because both read
        // the model at the current item.
        if (!urisList.isEmpty()) {
            invalidateOptionsMenu();
            mCropBar.setVisibility(View.GONE);
            mCaption.setText(urisList.get(viewPager.getCurrentItem()).getCaption());
        }
    }

    private void deleteAll() {
        for (MultiAttachmentModel model : urisList) {
            File mainFile = new File(model.getFullPath().getPath());
            mainFile.delete();

            if (model.getType() == 3) {
                File videoFile = new File(model.getThumbPath().getPath());
                videoFile.delete();
            }
        }
    }

    /**
     * A worker thread walks urisList and captures the activity fields, so it keeps working after
     * finish() returns. Type 3 items are sent as video events and all others as image events. Each
     * event gets its thumbnail file written first, the caption under the "data5" key, the screen
     * type and the reply event.
     */
    private void onSendClick() {
        new Thread(new Runnable() {
            public void run() {
                for (MultiAttachmentModel attachmentModel : urisList) {
                    EventData data;

                    if (attachmentModel.getType() == 3) {

                        createThumbForVideo(attachmentModel);

                        // The thumbnail must exist at getThumbPath before the event is built and
                        // queued, so thumbnail creation comes first.
                        data = VideoAttachmentEventData.newOutgoingAttachment(sipUri.buildFormattedUri(), attachmentModel.getFullPath().getPath());
                        data.setData("data5", attachmentModel.getCaption());
                    } else {

                        createThumbForImage(attachmentModel);

                        data = ImageAttachmentEventData.newOutgoingAttachment(sipUri.buildFormattedUri(), attachmentModel.getFullPath().getPath());
                        data.setData("data5", attachmentModel.getCaption());
                    }

                    data.setType(type);
                    data.setEventDataReplay(replayEventData);

                    // Marks the event as blocked when the first buddy phone of the contact
                    // reports that it blocked the user. It is still saved for processing.
                    if ((mContact != null && mContact.getFirstBuddyPhone() != null) && mContact.getFirstBuddyPhone().isContactBlockedYou()) {
                        // Only the state changes; the event is still queued below.
                        data.setState(EventsContract.Message.OutgoingStatus.BLOCKED);
                    }

                    data.saveForProcessing(getContext());
                }
            }
        }).start();
        // The result and finish happen right away, before the worker thread has queued anything.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Loads the video's image through the loader with no target size and writes it to the
     * thumbnail path.
     */
    private void createThumbForVideo(MultiAttachmentModel attachmentModel) {
        Bitmap thumb = AppImageLoader.getInstance().loadPhotoSync(attachmentModel.getFullPath().getPath(), null);
        if (thumb == null) {
            Log.e(TAG, "error when creating thumbnail for video");
            return;
        }
        File file = new File(attachmentModel.getThumbPath().getPath());
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Loaded with no target size and written at JPEG quality 90. A null bitmap is skipped
            // before the file is opened.
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "error when creating thumbnail for video", e);
        }
    }

    /**
     * Sizes the thumbnail to 30% of the display in each dimension, truncated to int, and writes it
     * as JPEG at quality 50. For example, a 1080 by 1920 display gives a 324 by 576 target.
     */
    private void createThumbForImage(MultiAttachmentModel attachmentModel) {
        File file = new File(attachmentModel.getThumbPath().getPath());
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        ImageSize imageSize = new ImageSize((int) ((float) size.x * 0.3f), (int) ((float) size.y * 0.3f));

        Bitmap thumb = AppImageLoader.getInstance().loadPhotoSync(attachmentModel.getFullPath().getPath(),
                imageSize, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT_THUMB);

        // If the loader returns null, compress throws inside the try, and the broad catch only
        // logs it.
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            thumb.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "error when creating thumbnail for image", e);
        } finally {
            // The stream was already closed in the try, so closing it again in finally has no
            // further effect on a FileOutputStream.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "error when creating thumbnail for image", e);
            }
        }
    }

    /**
     * The dialog item order maps to the indexes in the switch: 0 camera photo, 1 video recording,
     * 2 gallery picker.
     */
    private void showImageSrcDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.image_source_dialog))
                .setItems(
                        new CharSequence[]{getString(R.string.image_attachment), getString(R.string.video_attachment), getString(R.string.gallery_attachment)},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        startCameraCaptureIntent();
                                        break;

                                    case 1:
                                        startVideoRecordIntent();
                                        break;

                                    case 2:
                                        startImageGalleryChooseIntent();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }).show();
    }

    /**
     * Limits recording to 10 seconds. The output URI comes from getOutputMediaFile and is null
     * when the attachments folder cannot be created.
     */
    private void startVideoRecordIntent() {
        mVideoAttachmentUri = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoAttachmentUri);
        startActivityForResult(takeVideoIntent, PICK_VIDEO_FROM_CAMERA);
    }

    /**
     * The remaining slot count is passed only when the pager adapter exists. If the picker cannot
     * be started, only a stack trace is printed.
     */
    private void startImageGalleryChooseIntent() {
        try {
            Intent intent = new Intent(this, MediaPickerActivity.class);

            if (pagerADapter != null) {
                Bundle b = new Bundle();
                b.putInt(MAX_ITEM_SELECTS, MAX_POSSIBILITY_ITEMS_TO_SEND - pagerADapter.getCount());
                intent.putExtras(b);
            }

            startActivityForResult(intent, PICK_FILE_FROM_GALLERY);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an .mp4 path in the attachments folder, named VID_ followed by a yyyyMMdd_HHmmss
     * timestamp, and creates the folder if it is missing. Two calls within the same second produce
     * the same name.
     */
    public Uri getOutputMediaFile(int type) {
        Uri result = null;
        if (Environment.getExternalStorageState() != null) {
            File mediaStorageDir = new File(StorageUtils.getFolder("attachments/"));
            if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
                String fileName;
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                if (type == MEDIA_TYPE_VIDEO) {
                    fileName = "VID_" + timeStamp + ".mp4";
                    File mediaFile = new File(mediaStorageDir.getPath() + File.separator + fileName);
                    result = Uri.fromFile(mediaFile);
                }
            } else {
                Log.d("MessageAttachment", " failed to create directory");
            }
        }
        return result;
    }

    /**
     * Points the camera at a fixed file name in the external storage root and remembers that URI
     * for the result.
     */
    private void startCameraCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mAttachmentUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_sms_img.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mAttachmentUri);
        try {
            startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, " error with start camera intent", e);
        }
    }

    /**
     * Cancelled or failed results are ignored. After any OK result, the matching URIs are
     * appended, both adapters get the list, and the pager jumps to the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_IMAGE_FROM_CAMERA:
                    urisList.add(new MultiAttachmentModel(getContext(), mAttachmentUri));
                    break;

                case PICK_VIDEO_FROM_CAMERA:
                    urisList.add(new MultiAttachmentModel(getContext(), mVideoAttachmentUri));
                    break;

                case PICK_FILE_FROM_GALLERY:
                    if (intent != null) {
                        // The key under which the picker returns its selected URIs; a missing
                        // extra adds nothing.
                        ArrayList<Uri> uris = intent.getParcelableArrayListExtra("multi_uris");
                        if (uris != null) {
                            for (Uri uri : uris) {
                                urisList.add(new MultiAttachmentModel(getContext(), uri));
                            }
                        }
                    }
                    break;

                default:
                    break;
            }

            recyclerAdapter.swapList(urisList);
            pagerADapter.swapList(urisList);
            // The list size is one past the last index, and ViewPager clamps it to the last page.
            // For example, with 3 items, setCurrentItem(3) selects page 2.
            viewPager.setCurrentItem(urisList.size());
        }
    }

    /**
     * Copies the whole source into dst with a channel transfer starting at offset 0; dst is
     * created or truncated first. Exceptions propagate to the caller.
     */
    public void copy(String src, String dst) throws IOException {
        FileOutputStream outStream = new FileOutputStream(dst);
        FileInputStream inStream = new FileInputStream(src);

        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    public String getPath(Uri contentUri) {
        return StorageUtils.getPath(getContext(), contentUri);
    }

    /**
     * Saves the model list and both pending camera targets, so a capture result delivered after
     * recreation can still be matched.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(SAVE_INSTANCE_LIST_ATTACHMENT_URIS, urisList);
        outState.putParcelable(SAVE_INSTANCE_ATTACHMENT_URI, mAttachmentUri);
        outState.putParcelable(SAVE_INSTANCE_VIDEO_ATTACHMENT_URI, mVideoAttachmentUri);
    }

    /**
     * Callback from the thumbnail adapter: onItem passes the tapped position, and onAdd fires for
     * the add entry.
     */
    public interface IOnOptionClicked {
        void onItem(int position);

        void onAdd();
    }

    /**
     * Uses the recycler_margin dimension on the left and right. The top and bottom margin is
     * computed so the items sit centred in the fixed-height strip.
     */
    private class MarginDecoration extends RecyclerView.ItemDecoration {
        private int marginLeftRight;
        private int marginBottomTop;

        public MarginDecoration(Context context) {
            marginLeftRight = context.getResources().getDimensionPixelSize(R.dimen.recycler_margin);
            marginBottomTop = (int) getTopAndBottomMargin(context);
        }

        /**
         * Converts the strip height from pixels to dp, subtracts the item width, and halves the
         * rest. The result is converted back using xdpi over 160. For example, a 100 dp strip with
         * an item width of 80 gives 10, which at an xdpi of 320 becomes 20 pixels.
         */
        protected float getTopAndBottomMargin(Context context) {
            DisplayMetrics displayMetrics = MultiAttachmentsActivity.this.getContext().getResources().getDisplayMetrics();

            // recycler view height in dp
            float recyclerViewHeight = context.getResources().getDimension(R.dimen.recycler_height) / displayMetrics.density;

            // margin on top and bottom in dp
            float margin = (recyclerViewHeight - ViewUtil.getRecyclerViewItemWidth(MultiAttachmentsActivity.this, THUMBNAIL_SPAN_COUNT)) / 2f;

            // margin in pixels
            return Math.round((displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT) * margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Applies the same margins to every item.
            outRect.set(marginLeftRight, marginBottomTop, marginLeftRight, marginBottomTop);
        }
    }
}
