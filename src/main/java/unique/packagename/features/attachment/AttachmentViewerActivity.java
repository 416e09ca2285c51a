/*
 * Shows the image and video attachments of one chat conversation in a swipeable pager, opened at
 * the attachment passed in the launching intent. onCreate reads that extra and starts a cursor
 * loader keyed by its event type. onLoadFinished builds or refreshes the pager adapter, jumps to
 * the launched item, then refreshes the position text, the menu and the toolbar title. Menu
 * actions all act on the item at the pager's current index. Assigning a chat background chains two
 * activity results whose state (contact id, lookup key, crop output URI) is kept across
 * recreation. Progress events are received only between onStart and onStop.
 */
package unique.packagename.features.attachment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.CropImageActivity;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.attachement.Progress;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.IContactLoaderCallback;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * The activity is its own loader callback, so the loader id passed to initLoader doubles as the
 * event type that onCreateLoader switches on.
 */
public class AttachmentViewerActivity extends VippieActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = AttachmentViewerActivity.class.getSimpleName();
    /**
     * Key of the EventData for the attachment to open; onCreate, onCreateLoader and
     * moveCursorToDataPositionIfAny all read it back, and the first two dereference it without a
     * null check.
     */
    private static final String EXTRA_IMAGE_DATA = "extra_data";
    /**
     * Ids of the star menu items added at runtime in onCreateOptionsMenu; they are matched in
     * onOptionsItemSelected next to the resource ids, so they must not collide with those.
     */
    private static final int MENU_ITEM_STAR = 2;
    private static final int MENU_ITEM_UN_STAR = 3;
    /**
     * Request codes compared in onActivityResult: PICK_CONTACT starts the crop step and
     * CROP_FROM_IMAGE_VIEWER finishes the background assignment.
     */
    private static final int CROP_FROM_IMAGE_VIEWER = 5;
    private static final int PICK_CONTACT = 4;

    private ViewPager viewPager;
    private AttachmentViewerCursorAdapter mCursorPagerAdapter;
    private TextView positionText;
    /**
     * Set only in updateCurrentPosition; onProgressChanged uses it to ignore progress for items
     * that are not on screen.
     */
    private EventData mCurrentItem;

    protected IContactsDAO mContactDAO;
    /**
     * Filled from the contact-pick result and written to the saved state, so the crop result can
     * still find the contact if the activity was recreated while cropping.
     */
    private Long contactId;
    private String lookup;
    /**
     * Output file chosen before the crop activity starts; the crop result reads it back as the new
     * background image.
     */
    private Uri mUriToSave;
    private Toolbar toolbar;

    /**
     * The extra is typed here as ImageAttachmentEventData, but every reader treats it as plain
     * EventData, using only its type, number and id.
     */
    public static void addExtraDataToIntent(Intent intent, ImageAttachmentEventData imageData) {
        intent.putExtra(EXTRA_IMAGE_DATA, imageData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the background-assignment state first; it only matters if a crop result arrives
        // after recreation.
        if (savedInstanceState != null) {
            contactId = (Long) savedInstanceState.getSerializable("contact_id");
            lookup = savedInstanceState.getString("contact_lookup_key");
            mUriToSave = savedInstanceState.getParcelable("uri_to_save");
        }
        setContentView(R.layout.attachment_image_viewer);
        positionText = (TextView) findViewById(R.id.viewer_status_text);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        mContactDAO = ContactsDAOProvider.getProvider();
        setupToolbar();
        EventData extra = getIntent().getParcelableExtra(EXTRA_IMAGE_DATA);
        // The event type of the launched item picks the query; a type that is neither a one-to-one
        // message nor a group chat gets a null loader from onCreateLoader.
        getSupportLoaderManager().initLoader(extra.getType(), null, this);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        // findViewById returns null when the layout lacks the view, so each button is wired only
        // if it exists.
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page change listener below also refreshes the counter and title; calling
                    // invalidateOptionsMenu here redraws the star icon for the new item.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    invalidateOptionsMenu();
                }
            });
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    invalidateOptionsMenu();
                }
            });
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Each page change refreshes mCurrentItem, the counter text, the star and option
                // visibility, and the toolbar title.
                updateCurrentPosition();
                invalidateOptionsMenu();
                setTittle();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Shows a 1-based "current of total" index. With 5 items and pager index 2 the text reads 3 of
     * 5; the modulo would fold an index of 7 back to 3. The count is at least one here, because
     * onLoadFinished closes the screen on an empty cursor instead of keeping it.
     */
    private void updateCurrentPosition() {
        final int myCurrentPosition = viewPager.getCurrentItem()
                % mCursorPagerAdapter.getCursorCount() + 1;
        mCurrentItem = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
        positionText.setText(getString(R.string.image_viewer_position,
                String.valueOf(myCurrentPosition),
                String.valueOf(mCursorPagerAdapter.getCursorCount())));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before the first load completes there is no adapter, so only the inflated items are
        // shown; the star item and group visibility are added once data exists.
        getMenuInflater().inflate(R.menu.image_viewer_menu, menu);
        if (mCursorPagerAdapter != null) {
            EventData current = mCursorPagerAdapter.getDataFromPosition(viewPager
                    .getCurrentItem());
            if (current != null) {
                // Starred and unstarred items share one title but get different ids and icons, so
                // tapping the item toggles the state through addStar or unStar.
                if (current.isStar()) {
                    menu.add(0, MENU_ITEM_UN_STAR, 0, R.string.viewer_menu_starred);
                    final MenuItem starItem = menu.findItem(MENU_ITEM_UN_STAR).setIcon(
                            (R.drawable.ic_starred_message));
                    starItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    menu.add(0, MENU_ITEM_STAR, 0, R.string.viewer_menu_starred);
                    final MenuItem starItem = menu.findItem(MENU_ITEM_STAR).setIcon(
                            (R.drawable.ic_starred_message_off));
                    starItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                // image options are only shown for image attachments
                menu.setGroupVisible(R.id.image_options_group,
                        EventsContract.Image.CONTENT_ITEM_SUBTYPE == current.getSubtype());
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch acts on the item at the pager's current index. The menu is rebuilt
        // afterwards so the star icon follows the new state, and true is returned even for ids no
        // case matches.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.viewer_menu_forward:
                // Forwarding takes a list, so the single current attachment is wrapped in one.
                ArrayList<EventData> attachmentList = new ArrayList<EventData>();
                attachmentList.add(mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem()));
                startActivity(ForwardMessagesActivity.newInstance(getContext(), attachmentList));
                break;
            case R.id.viewer_menu_save:
                saveItemToPublicStorage();
                break;
            case R.id.viewer_menu_delete:
                deleteItem();
                break;
            case MENU_ITEM_STAR:
                addStar();
                break;
            case MENU_ITEM_UN_STAR:
                unStar();
                break;
            case R.id.viewer_menu_assign:
                handleAssignWallpaper();
                break;
            case R.id.viewer_menu_set_as_avatar:
                handleProfilePicture();
                break;
            case R.id.viewer_menu_share:
                handleShareAttachment();
                break;
        }
        invalidateOptionsMenu();
        return true;
    }

    private void handleShareAttachment() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        Uri attachUri = null;
        String attachType = "";
        EventData extra = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
        // A subtype other than image or video leaves the URI null, which leads to the failure
        // toast instead of the chooser.
        if (EventsContract.Image.CONTENT_ITEM_SUBTYPE == extra.getSubtype()) {
            attachUri = Uri.parse("file://" + getAttachmentPath(extra));
            attachType = "image/*";
        }
        if (EventsContract.Video.CONTENT_ITEM_SUBTYPE == extra.getSubtype()) {
            attachUri = Uri.parse("file://" + getAttachmentPath(extra));
            attachType = "video/mp4";
        }
        Log.d(TAG, "AttachmentViewerActivity shareAttachment() type: " + attachType);
        shareIntent.setType(attachType);
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, attachUri);
        if (attachUri == null) {
            Toast.makeText(getContext(), getString(R.string.share_document_failed),
                    Toast.LENGTH_SHORT).show();
        } else {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.messages_share_app_chooser_title)));
        }
    }

    private void handleProfilePicture() {
        EventData extra = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
        final Intent intent = MyProfileActivity.getSetAvatarIntent(this, "file://"+getAttachmentPath(extra));
        startActivity(intent);
    }

    /**
     * Wraps the row in a subtype-specific data class to read the full-size file location: images
     * use getOrigPath and videos use resolveOrigPath.
     */
    private String getAttachmentPath(EventData curItem) {
        String path = "";
        // An empty string is returned for subtypes other than image and video, and callers must handle it.
        if (EventsContract.Image.CONTENT_ITEM_SUBTYPE == curItem.getSubtype()) {
            ImageAttachmentEventData imageAttachmentEventData = new ImageAttachmentEventData(curItem);
            path = imageAttachmentEventData.getOrigPath();
        } else if (EventsContract.Video.CONTENT_ITEM_SUBTYPE == curItem.getSubtype()) {
            VideoAttachmentEventData videoAttachmentEventData = new VideoAttachmentEventData(curItem);
            path = videoAttachmentEventData.resolveOrigPath();
        }
        return path;
    }

    /**
     * Same subtype dispatch as getAttachmentPath but for the thumbnail file; deleteItem uses it to
     * remove the thumbnail too. Other subtypes also yield an empty string here.
     */
    private String getThumbAttachmentPath(EventData curItem) {
        String path = "";
        if (EventsContract.Image.CONTENT_ITEM_SUBTYPE == curItem.getSubtype()) {
            ImageAttachmentEventData imageAttachmentEventData = new ImageAttachmentEventData(curItem);
            path = imageAttachmentEventData.getThumpPath();
        } else if (EventsContract.Video.CONTENT_ITEM_SUBTYPE == curItem.getSubtype()) {
            VideoAttachmentEventData videoAttachmentEventData = new VideoAttachmentEventData(curItem);
            path = videoAttachmentEventData.resolveThumpPath();
        }
        return path;
    }

    /**
     * First step of the background flow: pick a buddy contact, whose result arrives in
     * onActivityResult under PICK_CONTACT.
     */
    private void handleAssignWallpaper() {
        Intent intent = ContactsFragmentActivity.newInstance(getContext(),
                ContactPickMode.PICK_CONTACT, ContactsFilter.BUDDY);
        startActivityForResult(intent, PICK_CONTACT);
    }

    private void saveItemToPublicStorage() {
        EventData extra = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
        // Items with FLAG_OPEN_STORAGE set are skipped without any message to the user.
        if (extra.hasFlag(EventsContract.DataColumns.Flags.FLAG_OPEN_STORAGE)) {
            return;
        }

        final String attachPath = getAttachmentPath(extra);
        // Subtypes other than image and video resolve to an empty path, so nothing is copied for them.
        if (TextUtils.isEmpty(attachPath)) {
            return;
        }

        // The copy keeps the source file name inside the public attachments folder, so
        // /a/b/photo.jpg becomes that folder's path followed by photo.jpg.
        final File source = new File(attachPath);
        final File destination = new File(StorageUtils.getFolder("attachments/",
                StorageUtils.StorageType.PUBLIC) + source.getName());
        // The toast and media store update happen only when the copy reports true.
        final boolean result = StorageUtils.copyFileIfNotExists(source, destination);
        if (result) {
            //show success message
            Toast.makeText(this, this.getString(R.string.viewer_save_confirmation), Toast.LENGTH_LONG).show();
            //add or update media store content
            IEventFactory factory = EventFactoryProvider.getFactoryByType(extra.getType(), extra.getSubtype());
            // No factory exists for some type and subtype pairs; in that case the file is copied
            // but the media store is not told about it.
            if (factory != null) {
                EventData d = factory.newData(extra);
                StorageUtils.updateMediaContentProvider(getContext(), d);
            }
        }
    }

    /**
     * Marks the event deleted and saves it before removing its files. Each cache entry is dropped
     * only when its file deletion reports success, and the path is resolved again for the cache
     * key.
     */
    private void deleteItem() {
        EventData extra = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
        extra.setDeleted(true);
        extra.saveAndFinishProcessing(getContext());

        if (StorageUtils.deleteFile(getAttachmentPath(extra))) {
            AppImageLoader.getInstance().removeFromCache(getAttachmentPath(extra));
        }

        if (StorageUtils.deleteFile(getThumbAttachmentPath(extra))) {
            AppImageLoader.getInstance().removeFromCache(getThumbAttachmentPath(extra));
        }
    }

    /**
     * Clears the star and persists it; the menu icon is redrawn by the invalidateOptionsMenu call
     * in onOptionsItemSelected.
     */
    private void unStar() {
        EventData item = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
        if (item != null) {
            item.setStar(false);
            item.saveAndFinishProcessing(getContext());
        }
    }

    /**
     * Sets the star and persists it; the caller redraws the menu afterwards.
     */
    private void addStar() {
        EventData item = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());
        if (item != null) {
            item.setStar(true);
            item.saveAndFinishProcessing(getContext());
        }
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * Enables the up arrow, which onOptionsItemSelected handles as android.R.id.home by finishing.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int type, Bundle arg1) {
        Loader<Cursor> l = null;
        switch (type) {
            case EventsContract.Message.CONTENT_ITEM_TYPE:
                l = new CursorLoader(this, EventsContract.Message.CONTENT_JOIN_URI,
                        EventsContract.Message.JOINED_PROJECTION,
                        "type=? AND number=? AND subtype in (2,3)",
                        new String[]{String.valueOf(EventsContract.Message.CONTENT_ITEM_TYPE),
                                ((EventData) getIntent().getParcelableExtra(EXTRA_IMAGE_DATA)).getNumber()},
                        "timestamp DESC");
                break;
            case EventsContract.GroupChat.CONTENT_ITEM_TYPE:
                l = new CursorLoader(this, EventsContract.GroupChat.CONTENT_JOIN_URI,
                        EventsContract.GroupChat.JOINED_PROJECTION,
                        "type=? AND number=? AND subtype in (2,3)",
                        new String[]{String.valueOf(EventsContract.GroupChat.CONTENT_ITEM_TYPE),
                                ((EventData) getIntent().getParcelableExtra(EXTRA_IMAGE_DATA)).getNumber()},
                        "timestamp DESC");
                break;
        }
        return l;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor.getCount() == 0) {
            viewPager.setAdapter(null);
            finish();
        } else {
            // Only the first load creates the adapter and jumps to the launched item. Later loads
            // swap the cursor and keep the pager's current index, so the user stays on the same
            // position after a refresh.
            if (mCursorPagerAdapter == null) {
                this.mCursorPagerAdapter = new AttachmentViewerCursorAdapter(this, cursor);
                viewPager.setAdapter(mCursorPagerAdapter);
                viewPager.setCurrentItem(moveCursorToDataPositionIfAny(cursor));
                updateAll();
            } else {
                mCursorPagerAdapter.swapCursor(cursor);
                viewPager.getAdapter().notifyDataSetChanged();
                updateAll();
            }
        }
    }

    /**
     * Shared refresh used after each load: counter and mCurrentItem, then menu, then title.
     * updateCurrentPosition must run first because the other two read the adapter at the current
     * index.
     */
    protected void updateAll() {
        updateCurrentPosition();
        invalidateOptionsMenu();
        setTittle();
    }

    /**
     * One-to-one messages take the thread name, and every other type goes through the group chat
     * path. The subtitle is the event timestamp, read as milliseconds and shown with
     * Date.toString.
     */
    private void setTittle() {
        final EventData current = mCursorPagerAdapter.getDataFromPosition(viewPager
                .getCurrentItem());
        if (current != null) {
            //set title
            if (current.getType() == EventsContract.Message.CONTENT_ITEM_TYPE) {
                setTitleForFreeChat(toolbar, current);
            } else
                setTitleForGroupChat(toolbar, current);
            //set subTitle
            final Date date = new Date(current.getTimestamp());
            toolbar.setSubtitle(String.valueOf(date));
        }
    }

    private void setTitleForGroupChat(Toolbar toolbar, EventData current) {
        // For incoming group messages the sender is looked up asynchronously, and ContactLoader
        // sets the title when the lookup returns. Until then, or if no contact is found, the
        // previous title stays. It is built from the field toolbar, which is the same object the
        // parameter receives.
        if (current.getDirection() == EventsContract.DataColumns.Direction.INCOMING) {
            ContactLoader mContactLoader = new ContactLoader(this.toolbar);
            mContactDAO.fetchByEvent(current, false, mContactLoader);
        } else {
            toolbar.setTitle(R.string.image_viewer_you);
        }
    }

    public void setTitleForFreeChat(Toolbar toolbar, EventData current) {
        if (current.getDirection() == EventsContract.DataColumns.Direction.INCOMING) {
            toolbar.setTitle(current.getThread().getName());
        } else {
            toolbar.setTitle(R.string.image_viewer_you);
        }
    }

    /**
     * Linear scan comparing column 0 of each row with the launched event's id. With ids [9, 7, 4]
     * and a launched id of 7 it returns 1. If no row matches, it falls back to 0, the newest
     * attachment.
     */
    private int moveCursorToDataPositionIfAny(Cursor cursor) {
        cursor.moveToFirst();
        final EventData d = getIntent().getParcelableExtra(EXTRA_IMAGE_DATA);
        if (d != null) {
            final long id = d.getId();
            while (!cursor.isAfterLast()) {
                if (cursor.getLong(0) == id) {
                    return cursor.getPosition();
                }
                cursor.moveToNext();
            }
        }
        return 0;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the adapter's cursor reference when the loader's data becomes invalid.
        if (mCursorPagerAdapter != null) {
            mCursorPagerAdapter.swapCursor(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChanged(Progress o) {
        if (mCurrentItem != null && mCurrentItem.getId() == o.getEventId()
                && mCursorPagerAdapter.onProgressChanged(o)) {
            mCursorPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so progress events are only
        // handled while the activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the background-assignment state restored at the top of onCreate.
        outState.putSerializable("contact_id", contactId);
        outState.putString("contact_lookup_key", lookup);
        outState.putParcelable("uri_to_save", mUriToSave);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results, such as a cancelled pick or crop, are ignored and leave the stored state
        // unchanged.
        if (resultCode == RESULT_OK) {
            Policy mPolicy;
            Contact mContact;
            switch (requestCode) {
                case PICK_CONTACT:
                    // A missing id extra gives -1, which getContact treats as no contact unless a
                    // lookup key is present.
                    contactId = data.getLongExtra("contact_id", -1L);
                    lookup = data.getStringExtra("contact_lookup_key");
                    startImageCropIntent();
                    break;
                case CROP_FROM_IMAGE_VIEWER:
                    // The background is applied only when the contact resolves and hasVippieId is
                    // true; otherwise the crop result is dropped without a message.
                    mContact = getContact();
                    if (mContact != null && mContact.hasVippieId()) {
                        mPolicy = getPolicy(mContact);
                        mPolicy.setBackgroundImage(mUriToSave.toString(), true);
                        mPolicy.save();
                        startActivity(ContactInfoActivity.newInstance(getContext(), mContact));
                    }
                    break;

            }
        }
    }

    /**
     * Prefers the lookup key and falls back to the numeric id. A negative id, such as the -1
     * default from the pick result, yields null.
     */
    private Contact getContact() {
        if (!TextUtils.isEmpty(lookup)){
            return ContactsDAOProvider.getProvider().fetchByLookupKey(lookup);
        }
        else {
            return contactId >= 0 ? ContactsDAOProvider.getProvider().fetchByContactId(contactId) : null;
        }
    }

    /**
     * Builds the policy query from the contact's first phone with a login and fetches the policy
     * through a new repository.
     */
    private Policy getPolicy(Contact mContact) {
        Policy.FetchValues fetchValues = getPolicyFetchValues(mContact);
        PoliciesRepository mPoliciesFactory;
        mPoliciesFactory = new PoliciesRepository();
        return mPoliciesFactory.fetch(fetchValues);
    }

    /**
     * Returns the first phone with a non-empty login. If no phone has one it returns null, which
     * getPolicy passes straight on to fetch.
     */
    public Policy.FetchValues getPolicyFetchValues(Contact contact) {
        for (Phone phone : contact.getPhones()) {
            if (!TextUtils.isEmpty(phone.getLogin())) {
                return new Policy.FetchValues(phone.getLogin(), 0);
            }
        }
        return null;
    }

    private void startImageCropIntent() {
        EventData extra = mCursorPagerAdapter.getDataFromPosition(viewPager.getCurrentItem());

        System.gc();
        Intent intent = new Intent(getContext(), CropImageActivity.class);
        intent.setDataAndType(Uri.parse("file://" + getAttachmentPath(extra)), "image/jpeg");
        setCropIntentDimensions(intent);
        // The output is a new file in the attachments folder, named by a generated local id plus
        // .jpg. It is stored in mUriToSave before the crop starts, so the result handler can find
        // it.
        mUriToSave = Uri.fromFile(new File(StorageUtils
                .getFolder("attachments/"), EventData
                .generateLocalAttId()
                + ".jpg"));
        intent.putExtra("output", mUriToSave);
        startActivityForResult(intent, CROP_FROM_IMAGE_VIEWER);
    }

    /**
     * Always requests a portrait-shaped output, whatever the orientation. A 1920x1080 landscape
     * display gives outputX 1080, and outputY 1920 minus the bar heights, for example 1920 minus
     * 312 gives 1608. The aspect extras equal the output size, so the crop box keeps that shape.
     */
    private void setCropIntentDimensions(Intent intent) {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        int outputX = size.x;
        int outputY = size.y;

        if (size.y < size.x) {
            outputX = size.y;
            outputY = size.x;
        }
        outputY = outputY - getHeightToSubtracting();

        Log.d(TAG, "setCropIntentProperties: " +
                "\noutputX: " + outputX +
                "\noutputY: " + outputY);

        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("aspectX", outputX);
        intent.putExtra("aspectY", outputY);
        intent.putExtra("scale", true);
    }

    /**
     * Sums the toolbar and bottom bar heights, each in pixels, as floats and truncates the result.
     * setCropIntentDimensions subtracts this from the long side of the display.
     */
    private int getHeightToSubtracting() {
        Resources resources = getResources();
        float toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height);
        float bottomBarHeight = resources.getDimensionPixelSize(R.dimen.bars_height);
        Log.d(TAG, "getHeightToSubtracting: " +
                "\ntoolbarHeight: " + toolbarHeight +
                "\nbottomBarHeight: " + bottomBarHeight);
        return (int) (toolbarHeight + bottomBarHeight);
    }

    /**
     * Static, so it keeps no implicit reference to the activity, only the toolbar it was given; a
     * null contact leaves the title as it was.
     */
    private static class ContactLoader implements IContactLoaderCallback {
        private Toolbar mToolbar;

        ContactLoader(Toolbar toolbar) {
            mToolbar = toolbar;
        }

        @Override
        public void onContactLoaded(Contact contact) {
            if (contact != null) {
                mToolbar.setTitle(contact.getDisplayName());
            }
        }
    }
}
