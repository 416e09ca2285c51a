/*
 * Abstract list fragment behind a chat screen: it loads the message thread through a cursor
 * loader, shows it in an EventsWithSectionAdapter, and runs the compose bar, hold-to-record voice
 * notes, attachment pickers, a reply preview and in-thread text search. Outgoing messages are
 * built as EventData objects, tagged with getMessagesType(), the quoted reply (eventDataReplay)
 * and a blocked state, then saved for processing. Multi-select on the list opens a contextual
 * action bar whose actions are chosen by intersecting per-message menu bitmasks. Activity results
 * from camera, gallery, maps, contacts and documents come back through onActivityResult and either
 * send directly or chain into another picker activity. Subclasses supply the layout data: receiver
 * details, the entry type provider, the background, the blocked check, typing notifications and
 * plain-text sending.
 */
package unique.packagename.messages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.CropImageActivity;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipMediaManager;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.VippieListFragment;
import unique.packagename.attachement.Progress;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.vcard.CreateVcardFromContactActivity;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.tiny.entry.ITinyEntryTypeProvider;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.events.view.EventsWithSectionAdapter;
import unique.packagename.features.attachment.MultiAttachmentsActivity;
import unique.packagename.features.attachment.Recorder;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.features.geolocation.VippieMark;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.messages.info.EventDetailsActivity;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.picker.MessageActionPickerFragment;
import unique.packagename.messages.picker.MessageActionPickerItem;
import unique.packagename.messages.picker.MessageActionPickerListener;
import unique.packagename.messages.picker.MessageActionPickerTypes;
import unique.packagename.messages.widget.EmotIconsPicker;
import unique.packagename.messages.widget.HorizontalEmotIconsPicker;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.KeyguardUtil;
import unique.packagename.util.ObjectUtil;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.DefocusableEditText;

@SuppressWarnings("deprecation")
public abstract class BaseMessagesFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, EmotIconsPicker.IEmotIconPickedListener, Recorder.OnStateChangedListener {

	/**
	 * Loader id of the full thread query started in onActivityCreated; the other loader ids used
	 * here are JUMP_TO_POSITION, FORWARD_SEARCH and BACKWARD_SEARCH.
	 */
	public static final int ALL_MESSAGES = 0;
	public static final String EXTRA_CHAT_TYPE = "EXTRA_CHAT_TYPE";
	public static final String EXTRA_CONTACT = "EXTRA_CONTACT";
	/**
	 * Request code for CropImageActivity; its result is sent as an attachment by
	 * handleCroppedImage.
	 */
	public static final int CROP_FROM_CAMERA = 6;
	public final static int PICK_LOCATION_FROM_MAPS = 8;
	/**
	 * Loader id started with a timestamp argument to move the list to a given message, both from a
	 * replay tap and from the EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP intent extra.
	 */
	public final static int JUMP_TO_POSITION = 1;
	protected final static String EXTRA_SEARCH_TIMESTAMP = "EXTRA_SEARCH_TIMESTAMP";
	public final static int PICK_CONTACT_FOR_SHARE = 31;
	public final static int PICK_DOCUMENT = 32;
	private static final int MEDIA_TYPE_VIDEO = 2;
	public final static String EXTRA_TEXT = "EXTRA_TEXT";
	public final static String EXTRA_ATTACHMENT = "EXTRA_ATTACHMENT";
	public final static String EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP = "EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP";
	protected static final String EXTRA_SEARCH_TEXT = "EXTRA_SEARCH_TEXT";
	public final static int GO_TO_POSITION = 2;
	public final static int FORWARD_SEARCH = 3;
	public final static int BACKWARD_SEARCH = 4;
	public final static int PICK_AUDIO_FROM_RECORD = 0;
	public final static int PICK_IMAGE_FROM_CAMERA = 2;
	public final static int PICK_IMAGE_VIDEO_FROM_MEDIA_GALLERY = 3;
	public final static int PICK_VIDEO_FROM_RECORD = 5;
	public final static int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 7;
	public final static int PICK_MULTI_ATTACHMENTS = 9;
	/**
	 * Recording limit in seconds; updateTimerView stops the recorder once the elapsed time reaches
	 * it and scales the progress bar against it.
	 */
	private static final int RECORD_MAX_TIME = 30;
	private static final String RECORD_TIME_FORMAT = "%s:%s";
	public final static int PICK_VCARD_CONTACT = 10;
	public final static String EXTRA_PLAIN_TEXT_ATTACHMENT = "EXTRA_PLAIN_TEXT_ATTACHMENT";
	/**
	 * Horizontal release threshold in pixels for the record button: releasing more than 500 px to
	 * the left of the press point discards the recording.
	 */
	private static final float SWIPE_DISCARD_REC_MIN_DISTANCE = -500;
	/**
	 * Selection with six placeholders, one per subtype clause, each matching a LIKE pattern
	 * against the data column that subtype stores its searchable text in.
	 */
	protected static final String SEARCH_SELECTION =
			"((data1 like ? AND subtype==0 ) OR (data5 like ? AND subtype==6 ) OR (data1 like ? AND subtype==7 ) "
					+ "OR (data5 like ? AND subtype==2 ) OR (data5 like ? AND subtype==3 ) OR (data2 like ? AND subtype==5 ))";
	public static final String GOOGLE_PHOTOS_PROVIDER = "content://com.google.android.apps.photos.content";
	public static final String MEDIA_PROVIDER = "content://com.android.providers.media.documents";
	private static final String SAVED_MSG = "saved_msg";
	private static final String BACK_STACK_EXTRA_FRAGMENT = "BACK_STACK_EXTRA_FRAGMENT";
	public final static String MULTI_CAPTURE_URIS = "multi_uris";
	// holds menu bitmask
	private static final int MENU_NO_ITEM = 0x0;
	/**
	 * All ten action bits together: 0x01|0x02|0x04|0x08|0x10|0x20|0x40|0x80|0x100|0x200 = 0x3FF;
	 * buildContextMenu starts from this and ANDs each message's bits into it.
	 */
	private static final int MENU_ALL_ITEMS = 0x3FF;
	private static final int MENU_ITEM_CALL = 0x01;
	private static final int MENU_ITEM_RESEND = 0x02;
	private static final int MENU_ITEM_DELETE = 0x04;
	private static final int MENU_ITEM_COPY = 0x08;
	private static final int MENU_ITEM_INFO = 0x80;
	private static final int MENU_ITEM_FORWARD = 0x100;
	private static final int MENU_ITEM_REPLAY = 0x200;
	private static final int MENU_ITEM_SHARE = 0x40;
	private static final int MENU_ITEM_STAR = 0x10;
	private static final int MENU_ITEM_UNSTAR = 0x20;
	/**
	 * Actions handled once for the whole selection rather than per message:
	 * 0x08|0x40|0x80|0x100|0x200 = 0x3C8.
	 */
	private static final int MENU_COLLECTION_HANDLE_ITEMS = MENU_ITEM_COPY | MENU_ITEM_SHARE | MENU_ITEM_INFO | MENU_ITEM_FORWARD | MENU_ITEM_REPLAY;
	private final static boolean SHOW_CALL_ACTION_IN_CAB = false;
	protected Handler mHandler = new Handler();
	private static final String TAG = BaseMessagesFragment.class.getSimpleName();
	/**
	 * Static, so the camera output target is shared across instances of this class; it is set
	 * before the camera or crop activity starts and read when the result comes back.
	 */
	protected static Uri mPhotoImageUri;
	/**
	 * Up to this many action items are forced onto the action bar; later ones are shown only if
	 * there is room.
	 */
	private static final int MAX_CAB_ACTION_ITEMS = 5;
	/**
	 * Anchor timestamp for search navigation; -1 means none, so the search falls back to a visible
	 * row.
	 */
	protected long search_timestamp = -1;
	private Recorder mRecorder = null;
	private TextView mRecTime;
	private ProgressBar mRecProgressBar;
	private LinearLayout mRecProgressContainer;
	protected ViewEnableController mViewEnableController;
	/**
	 * The message the user is replying to; every outgoing send attaches it and hideReplay clears
	 * it.
	 */
	protected EventData eventDataReplay;
	protected EventsWithSectionAdapter mAdapter;
	protected EditText mMessageEditText;
	private HorizontalEmotIconsPicker mEmotIconsPicker;
	protected ImageButton mMessageSendButton;
	private ImageButton mMessageAttachmentButton;
	private SipUri mReceiverUri;
	private EventsSearchQuery mQueryParams;
	protected boolean mIsTyping;
	private Uri mVideoFileUri;
	/**
	 * Timestamp to jump to once the thread has loaded, or -1 for none; onLoadFinished consumes it
	 * and resets it.
	 */
	private long mJumpToTimestamp = -1;
	protected PopupWindow mAttachmentsActionsPw;
	protected View mBottomMainPanel;
	/**
	 * True when the opening intent asked for the attachment picker to open straight away.
	 */
	private boolean mLockedAttachments;
	/**
	 * Tracks whether the PicoCandy panel is open; handlePicoClick toggles on it.
	 */
	private boolean candyBoxVisible;
	protected ImageButton mMessagePicoCandyButton;
	protected ImageButton mRecordVoiceButton;
	protected View activityRootView;
	protected ActionMode.Callback mActionModeSearchCallback = new SearchCallback();
	private MessageActionPickerFragment messageActionPickerFragment;
	private FrameLayout mReplayLayout;

	private View replayView;

	/**
	 * Set once by handleUri from the fragment arguments or the activity intent.
	 */
	protected SipUri getReceiverUri() {
		return mReceiverUri;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Enables the options menu callbacks for this fragment before the base class runs its own
		// setup.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The receiver must be resolved before initBasicWidgets, which reads
		// getReceiverUri().isExternal() to decide how the send button behaves.
		handleUri();

		// Created before any reply preview can be shown, since showReplay looks up its entry here.
		tinyEntryTypeProvider = new TinyEntryTypeProvider();
		View view = inflater.inflate(getLayout(), container, false);
		KeyguardUtil.addPermanentUnlockParams(getActivity());
		initVariables();
		initBasicWidgets(view);
		return view;
	}

	/**
	 * Fragment arguments take precedence over the hosting activity's intent; in each source the
	 * parcelable "EXTRA_URI" is tried first and the serialized "EXTRA_URI_STRING" is only
	 * deserialized through ObjectUtil when the parcelable is absent.
	 */
	private void handleUri() {
		if (getArguments() != null) {
			mReceiverUri = getArguments().getParcelable("EXTRA_URI");
			if (mReceiverUri == null) {
				String uriString = getArguments().getString("EXTRA_URI_STRING");
				mReceiverUri = (SipUri) ObjectUtil.stringToObject(uriString, SipUri.class);
			}
		} else {
			mReceiverUri = getActivity().getIntent().getParcelableExtra("EXTRA_URI");
			if (mReceiverUri == null) {
				String uriString = getActivity().getIntent().getStringExtra("EXTRA_URI_STRING");
				mReceiverUri = (SipUri) ObjectUtil.stringToObject(uriString, SipUri.class);
			}
		}
	}

	/**
	 * A null path resets to the default white background; a path whose file exists is decoded into
	 * a bitmap; a non-null path whose file is missing leaves the current background unchanged.
	 */
	protected void setupBackgroundImage() {
		Uri uriPath = getBackgroundUriPath();
		if (uriPath == null) {
			setBackgroundDefault();
		} else if (new File(uriPath.getPath()).exists()) {
			try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uriPath);
				BitmapDrawable background = new BitmapDrawable(bitmap);
				if (activityRootView != null) {
					activityRootView.setBackgroundDrawable(background);
				}
			} catch (IOException e) {
				// A decode failure falls back to the plain white background rather than leaving a
				// partly applied state.
				Log.e(TAG, "setupBackgBackground ", e);
				setBackgroundDefault();
			}
		}
	}

	private void setBackgroundDefault() {
		if (activityRootView != null) {
			activityRootView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		}
	}

	protected abstract Uri getBackgroundUriPath();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Draft text is restored first so the compose field, already created in onCreateView,
		// shows it before the list starts loading.
		handleSaveInstanceState(savedInstanceState);
		setupListView();
		super.onActivityCreated(savedInstanceState);
		// The loader result arrives in onLoadFinished, which swaps the adapter cursor.
		getLoaderManager().initLoader(ALL_MESSAGES, null, this);
		// Read here and consumed by onLoadFinished, which starts the JUMP_TO_POSITION loader once
		// with this value and then resets it to -1.
		mJumpToTimestamp = getActivity().getIntent().getLongExtra(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, -1);
	}

	protected void setupListView() {
		registerForContextMenu(getListView());
		// Touching the list drops the keyboard, panels and any extra fragment; see
		// getOnTouchListView.
		getListView().setOnTouchListener(getOnTouchListView());
		// Image loading pauses while the list scrolls and flings, and resumes when it stops.
		getListView().setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));
		// Long-press starts multi-select with a contextual action mode driven by the listener
		// below.
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setSelector(R.drawable.messages_row_bg_selector);
		getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
				return true;
			}

			@Override
			public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
				// The menu is rebuilt from scratch on every invalidate, so its items always match
				// the current selection.
				menu.clear();
				boolean result = false;
				List<EventData> events = getSelectedEvents();
				// With nothing selected the method returns false and no menu is shown.
				if (events.size() > 0) {
					actionMode.setTitle(String.valueOf(events.size()));
					buildContextMenu(menu, events);
					result = true;
				}
				return result;
			}

			@Override
			public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {
				// handleContextMenuWrapped always reports true, so the action mode closes after
				// any action item.
				boolean handled = handleContextMenuWrapped(menuItem, getSelectedEvents());
				if (handled) {
					actionMode.finish();
				}
				return handled;
			}

			@Override
			public void onDestroyActionMode(android.view.ActionMode actionMode) {
			}

			@Override
			public void onItemCheckedStateChanged(android.view.ActionMode actionMode, int i, long l,
					boolean b) {
				// Each check or uncheck invalidates the mode, which reruns onPrepareActionMode to
				// update the count title and the allowed actions.
				actionMode.invalidate();
			}
		});
	}

	/**
	 * Converts the checked list positions into EventData objects, one per checked row, in position
	 * order.
	 */
	@NonNull
	private ArrayList<EventData> getSelectedEvents() {
		ArrayList<EventData> data = new ArrayList<>();
		// Works on a clone so the list's own checked array is not read while it may change.
		SparseBooleanArray itemPoss = getListView().getCheckedItemPositions().clone();
		for (int i = 0; i < itemPoss.size(); i++) {
			if (itemPoss.valueAt(i)) {
				Cursor cursor = (Cursor) mAdapter.getItem(itemPoss.keyAt(i));
				// Cursor columns 6 and 7 select the event factory for the row.
				IEventFactory factory = EventFactoryProvider.getFactoryByType(
						cursor.getInt(6),
						cursor.getInt(7));
				// Rows with no factory for their column values are skipped, so the result can be
				// shorter than the number of checked rows.
				if (factory != null) {
					data.add(factory.newData(cursor));
				}

			}
		}
		return data;
	}

	/**
	 * Collection actions (copy, share, info, forward, replay) get the whole list in one call; the
	 * rest (call, resend, delete, star, unstar) run once per selected message.
	 */
	private boolean handleContextMenuWrapped(MenuItem menuItem, ArrayList<EventData> dataList) {
		if (isCollectionHandleMenuItem(menuItem)) {
			handleMessagesByMenuItemId(menuItem, dataList);
		} else {
			for (EventData data : dataList) {
				handleMsgByMenuItemId(menuItem, data);
			}
		}
		return true;
	}

	/**
	 * Example: forward 0x100 & 0x3C8 is non-zero, so it is a collection action; delete 0x04 &
	 * 0x3C8 is 0, so it runs per message.
	 */
	private boolean isCollectionHandleMenuItem(MenuItem item) {
		return (item.getItemId() & MENU_COLLECTION_HANDLE_ITEMS) != 0;
	}

	private boolean handleMessagesByMenuItemId(MenuItem item, ArrayList<EventData> data) {
		boolean result = false;
		switch (item.getItemId()) {
			case MENU_ITEM_CALL:
				Log.d(TAG, "ContextMenu: Call");
				makeCall();
				result = true;
				break;
			case MENU_ITEM_COPY:
				Log.d(TAG, "ContextMenu: Copy");
				copyMessageToClipboard(data);
				result = true;
				break;
			case MENU_ITEM_SHARE:
				Log.d(TAG, "ContextMenu: Share");
				// Share, info and replay act only on the first selected message; the menu logic
				// shows info and replay only for a single selection.
				shareAttachment(data.get(0));
				result = true;
				break;
			case MENU_ITEM_INFO:
				showMessageInfo(data.get(0));
				result = true;
				break;
			case MENU_ITEM_FORWARD:
				forwardAttachments(data);
				result = true;
				break;
			case MENU_ITEM_REPLAY:
				showReplay(data.get(0));
				result = true;
				break;
		}

		return result;
	}

	private void showMessageInfo(EventData data) {
		startActivity(EventDetailsActivity.newInstance(getActivity(), data));
	}

	/**
	 * Joins the "data1" value of each message with newlines and no trailing newline; three
	 * messages a, b, c give "a\nb\nc".
	 */
	@SuppressWarnings("deprecation")
	private void copyMessageToClipboard(List<EventData> data) {
		ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.size(); i++) {
			sb.append(data.get(i).getData("data1"));
			if (i < data.size() - 1) {
				sb.append("\n");
			}
		}
		clipboard.setText(sb.toString());
	}

	/**
	 * The count check includes the item just added, so in buildContextMenu's order the first five
	 * items added are shown always and the sixth onward only if room.
	 */
	private MenuItem setParamsForActionMenu(Menu menu, int itemId, int iconResurce) {
		// The item must already exist in the menu; each add*Action adds it immediately before
		// calling this.
		MenuItem menuItem =  menu.findItem(itemId).setIcon(iconResurce);
		if (menu.size() <= MAX_CAB_ACTION_ITEMS) {
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return menuItem;
	}

	/**
	 * Builds a new recorder for each created view, with an output path made from the attachments
	 * folder, the current time string and ".3gp".
	 */
	protected void initVariables() {
		mHandler = new Handler();

		final Calendar c = Calendar.getInstance();
		String path = Uri.fromFile(new File(StorageUtils.getFolder("attachments/") + c.getTime() + ".3gp"))
				.getPath();
		mRecorder = new Recorder(path);
		// This fragment receives the recorder's state changes and errors through onStateChanged
		// and onError.
		mRecorder.setOnStateChangedListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplied on every resume so a background changed elsewhere shows when the screen
		// returns.
		setupBackgroundImage();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Context item callbacks reach every fragment in the activity, so the visible-hint check
		// keeps hidden fragments from acting on them.
		if (contextInfo != null && getUserVisibleHint()) {
			switch (item.getItemId()) {
				case MENU_ITEM_CALL:
					Log.d(TAG, " ContextMenu: Call");
					return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	// builds the action menu from the bits shared by all selected events
	protected void buildContextMenu(Menu menu, List<EventData> events) {
		// Called with a null menu, each add*Action only reports the bit it would add; the loop
		// intersects those bits so an action appears only if every selected message allows it.
		boolean showReplay = showButtonReplay(events);
		int menuBytes = MENU_ALL_ITEMS;
		EventData firstMessage = events.get(0);
		for (EventData msg : events) {
			int tMenuBytes = 0;
			tMenuBytes = tMenuBytes + addCopyToClipboardAction(null, msg);
			tMenuBytes = tMenuBytes + addResendAction(null, msg);
			tMenuBytes = tMenuBytes + addShareAction(null, msg);
			tMenuBytes += addStarAction(null, msg);
			tMenuBytes += addDeleteAction(null, msg);
			tMenuBytes += addInfoAction(null, msg);
			tMenuBytes += addForwardAction(null, msg);
			if (showReplay) {
				tMenuBytes += addReplayAction(null, msg);
			}

			// Example: starred plus unstarred message gives UNSTAR 0x20 and STAR 0x10, whose AND
			// is 0, so the star item is dropped; a text message with subtype 0 plus a media
			// message drops both copy and share.
			menuBytes = menuBytes & tMenuBytes;
		}

		// The real items are added using the first message only; for star this decides whether the
		// item stars or unstars.
		if (showReplay && needAction(menuBytes, MENU_ITEM_REPLAY)) {
			addReplayAction(menu, firstMessage);
		}

		if (needAction(menuBytes, MENU_ITEM_SHARE)) {
			addShareAction(menu, firstMessage);
		}

		if (needAction(menuBytes, MENU_ITEM_STAR | MENU_ITEM_UNSTAR)) {
			addStarAction(menu, firstMessage);
		}

		if (needAction(menuBytes, MENU_ITEM_DELETE)) {
			addDeleteAction(menu, firstMessage);
		}

		if (needAction(menuBytes, MENU_ITEM_INFO)) {
			addInfoAction(menu, firstMessage);
		}

		if (needAction(menuBytes, MENU_ITEM_FORWARD)) {
			addForwardAction(menu, firstMessage);
		}

		if (needAction(menuBytes, MENU_ITEM_COPY)) {
			addCopyToClipboardAction(menu, firstMessage);
		}

		if (needAction(menuBytes, MENU_ITEM_RESEND)) {
			addResendAction(menu, firstMessage);
		}
	}

	/**
	 * Only a single selection can be replied to: an incoming message always qualifies, an outgoing
	 * one only when its state is 1, 2 or 3.
	 */
	private boolean showButtonReplay(List<EventData> events){
		boolean res = false;
		if (events.size()==1){
			EventData eventData = events.get(0);
			if (!eventData.isIncoming()) {
				res |= eventData.getState() == 1;
				res |= eventData.getState() == 2;
				res |= eventData.getState() == 3;
			} else {
				res = true;
			}
		}
		return res;
	}

	/**
	 * Passing several bits, as the star case does, returns true when any one of them survived the
	 * intersection.
	 */
	private boolean needAction(int menuBits, int actionBit) {
		return (menuBits & actionBit) != 0;
	}

	/**
	 * Every message allows delete, so this bit is always present in the intersection.
	 */
	protected int addDeleteAction(Menu menu, EventData holder) {
		int bitMenu = 0;
		if (menu != null) {
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
			setParamsForActionMenu(menu, MENU_ITEM_DELETE, R.drawable.ic_delete);
		}
		bitMenu += MENU_ITEM_DELETE;
		return bitMenu;
	}

	protected int addInfoAction(Menu menu, EventData holder) {
		int bitMenu = 0;
		// Info is only offered for outgoing messages while exactly one row is checked;
		// getSelectedEvents is re-read on each call.
		if (!holder.isIncoming() && getSelectedEvents().size() == 1) {
			if (menu != null) {
				menu.add(0, MENU_ITEM_INFO, 0, R.string.messages_menu_info_label);
				setParamsForActionMenu(menu, MENU_ITEM_INFO, R.drawable.ic_info);
			}
			bitMenu += MENU_ITEM_INFO;
		}
		return bitMenu;
	}

	protected int addForwardAction(Menu menu, EventData data) {
		int bitMenu = 0;

		if (menu != null) {
			menu.add(0, MENU_ITEM_FORWARD, 0, R.string.menu_forward);
			setParamsForActionMenu(menu, MENU_ITEM_FORWARD, R.drawable.ic_forward);
		}
		bitMenu += MENU_ITEM_FORWARD;

		return bitMenu;
	}

	protected int addCallAction(Menu menu, EventData holder) {
		int bitMenu = 0;
		// Allowed only for event types 3 and 4.
		if (holder.getType() == 3 || holder.getType() == 4) {
			if (menu != null) {
				menu.add(0, MENU_ITEM_CALL, 0, R.string.menu_call);
				setParamsForActionMenu(menu, MENU_ITEM_CALL, R.drawable.contact_info_free_call);
			}
			bitMenu += MENU_ITEM_CALL;
		}
		return bitMenu;
	}

	protected int addCopyToClipboardAction(Menu menu, EventData holder) {
		int bitMenu = 0;
		// Copy is offered only for subtype 0 messages; copyMessageToClipboard reads their "data1"
		// value.
		if (holder.getSubtype() == 0) {
			if (menu != null) {
				menu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copy_to_clipboard);
				setParamsForActionMenu(menu, MENU_ITEM_COPY, R.drawable.ic_copy);
			}
			bitMenu += MENU_ITEM_COPY;
		}
		return bitMenu;
	}

	protected int addResendAction(Menu menu, EventData holder) {
		int bitMenu = 0;
		// Resend is offered only for outgoing messages in error whose type is 3 or 4.
		if (holder.isError() && !holder.isIncoming()) {
			switch (holder.getType()) {
				case 3:
				case 4:
					if (menu != null) {
						menu.add(0, MENU_ITEM_RESEND, 0, R.string.menu_resend);
						setParamsForActionMenu(menu, MENU_ITEM_RESEND, R.drawable.ic_action_notification_sms_failed);
					}
					bitMenu += MENU_ITEM_RESEND;
					break;

				default:
					break;
			}
		}
		return bitMenu;
	}

	/**
	 * Reports the replay bit for every message; buildContextMenu only calls it when
	 * showButtonReplay allows a reply.
	 */
	protected int addReplayAction(Menu menu, EventData holder) {
		int bitMenu = 0;

		if (menu != null) {
			menu.add(0, MENU_ITEM_REPLAY, 0, R.string.menu_resend);
			setParamsForActionMenu(menu, MENU_ITEM_REPLAY, R.drawable.ic_replay);
		}
		bitMenu += MENU_ITEM_REPLAY;

		return bitMenu;
	}

	protected int addShareAction(Menu menu, EventData holder) {
		int bitMenu = 0;
		// Share is offered for any message whose subtype is not 0, the exact opposite of copy.
		if (holder.getSubtype() != 0) {
			if (menu != null) {
				menu.add(0, MENU_ITEM_SHARE, 0, getString(R.string.contact_info_share));
				setParamsForActionMenu(menu, MENU_ITEM_SHARE, R.drawable.ic_share);
			}
			bitMenu += MENU_ITEM_SHARE;
		}
		return bitMenu;
	}

	/**
	 * Returns exactly one of the two bits, UNSTAR for an already starred message and STAR
	 * otherwise, so mixed selections cancel out in the intersection.
	 */
	protected int addStarAction(Menu menu, EventData holder) {
		int bitMenu = 0;
		if (holder.isStar()) {
			if (menu != null) {
				menu.add(0, MENU_ITEM_UNSTAR, 0, R.string.button_start_gc);
				setParamsForActionMenu(menu, MENU_ITEM_UNSTAR, R.drawable.ic_starred_message_off);
			}
			bitMenu += MENU_ITEM_UNSTAR;
		} else {
			if (menu != null) {
				menu.add(0, MENU_ITEM_STAR, 0, R.string.button_start_gc);
				setParamsForActionMenu(menu, MENU_ITEM_STAR, R.drawable.ic_starred_message);
			}
			bitMenu += MENU_ITEM_STAR;
		}
		return bitMenu;
	}

	/**
	 * Maps message subtypes to the compact entries used for the reply preview; created in
	 * onCreateView.
	 */
	private TinyEntryTypeProvider tinyEntryTypeProvider;

	/**
	 * Replaces any earlier preview with a view for this message's subtype and remembers the
	 * message so the next send quotes it; the entry's cancel callback clears it again via
	 * hideReplay.
	 */
	protected void showReplay(EventData eventData) {
		TinyEventEntry tinyEventEntry = tinyEntryTypeProvider.getEntryByType(eventData.getSubtype());
		tinyEventEntry.setTinyEventEntryListener(new TinyEventEntry.TinyEventEntryListener() {
			@Override
			public void cancel() {
				hideReplay();
			}
		});
		if (replayView != null) {
			// Only one preview is kept in the layout at a time.
			mReplayLayout.removeAllViewsInLayout();
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		replayView = tinyEventEntry.newView(inflater, mReplayLayout);
		eventDataReplay = eventData;
		tinyEventEntry.bindView(replayView, eventData);
		mReplayLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears the quoted message so later sends carry no reply, and hides the preview area.
	 */
	protected void hideReplay() {
		eventDataReplay = null;
		mReplayLayout.setVisibility(View.GONE);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		mAdapter.onItemSelected(position, v, getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();

		// Ends any recording in progress when the fragment leaves the foreground.
		mRecorder.stop();
	}

	/**
	 * Per-message actions: star, unstar, delete and resend change the message and save it through
	 * EventData; unknown ids return false.
	 */
	private boolean handleMsgByMenuItemId(MenuItem itemMenu, EventData data) {
		boolean result = true;
		switch (itemMenu.getItemId()) {

			case MENU_ITEM_CALL:
				makeCall();
				break;
			case MENU_ITEM_RESEND:
				resendMessage(data);
				break;
			case MENU_ITEM_DELETE:
				addToDeleteMessage(data);
				break;
			case MENU_ITEM_COPY:
				copyMessageToClipboard(data);
				break;
			case MENU_ITEM_STAR:
				addStarToMessage(data);
				break;
			case MENU_ITEM_UNSTAR:
				removeStarFromMessage(data);
				break;
			case MENU_ITEM_SHARE:
				shareAttachment(data);
				break;
			default:
				result = false;
		}
		return result;
	}

	private void removeStarFromMessage(EventData data) {
		data.setStar(false);
		data.saveAndFinishProcessing(getContext());
	}

	private void addStarToMessage(EventData data) {
		data.setStar(true);
		data.saveAndFinishProcessing(getContext());

	}

	/**
	 * Deletion only flags the message and saves it; the row is not removed from the list here.
	 */
	private void addToDeleteMessage(EventData data) {
		data.setDeleted(true);
		data.saveAndFinishProcessing(getContext());

	}

	protected void shareAttachment(EventData data) {
		Intent intent;
		ImageAttachmentEventData mediaData = null;
		if (data instanceof ImageAttachmentEventData) {
			mediaData = (ImageAttachmentEventData)data;
		}
		if (mediaData != null) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mediaData.getOrigPath()));
			intent.setType(mediaData.getAttachmentContentType());
			startActivity(Intent.createChooser(intent, getResources().getText(R.string.menu_quit)));
		} else {
			Toast.makeText(getActivity(), getString(R.string.share_document_failed), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Hands the whole selection to the forward screen in one intent.
	 */
	protected void forwardAttachments(ArrayList<EventData> data) {
		startActivity(ForwardMessagesActivity.newInstance(getActivity(), data));
	}


	private void copyMessageToClipboard(EventData message) {
		copyMessageToClipboard(arrayFromMessage(message));
	}

	@NonNull
	protected List<EventData> arrayFromMessage(EventData msg) {
		List<EventData> messages = new ArrayList<>();
		messages.add(msg);
		return messages;
	}

	@Override
	public void onDestroyView() {
		// The scroll listener and adapter resources are released before the base class tears down
		// the view.
		getListView().setOnScrollListener(null);
		mAdapter.destroy();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	protected int getLayout() {
		return R.layout.messages;
	}

	/**
	 * Binds the compose bar, reply area, list adapter, record button and emoticon picker; it runs
	 * after handleUri and before onActivityCreated touches the list.
	 */
	protected void initBasicWidgets(View view) {
		activityRootView = view.findViewById(R.id.messages_layout);
		mBottomMainPanel  = view.findViewById(R.id.messages_bottom_bar);
		mMessageEditText = (DefocusableEditText) view.findViewById(R.id.edt_message_content);
		mReplayLayout = (FrameLayout) view.findViewById(R.id.replay_component);
		mReplayLayout.setVisibility(View.GONE);
		mMessageSendButton = (ImageButton) view.findViewById(R.id.btn_message_send);
		mMessageSendButton.setOnClickListener(this);
		mMessagePicoCandyButton = (ImageButton) view.findViewById(R.id.btn_messages_pico_candy);
		mMessagePicoCandyButton.setOnClickListener(this);
		mBottomMainPanel = view.findViewById(R.id.main_panel);
		// The controller watches the message field to enable or disable the send button.
		mViewEnableController = new ViewEnableController(mMessageSendButton);
		mViewEnableController.addMonitoredView(mMessageEditText);
		// Holds the search text the adapter highlights, in yellow; the search action mode updates
		// it.
		mQueryParams = new EventsSearchQuery(null, R.color.yellow);
		mAdapter = new EventsWithSectionAdapter(getActivity(),
				getEntryTypeProvider(),mQueryParams);
		// Tapping a quoted message restarts the jump loader with the quoted message's timestamp so
		// the list moves to that message.
		mAdapter.setOnClickReplayListener(new EventEntry.OnClickReplayListener() {
			@Override
			public void onClickReplay(EventData eventDataReplay) {
				Bundle args = new Bundle();
				args.putLong(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, eventDataReplay.getTimestamp());
				getLoaderManager().restartLoader(JUMP_TO_POSITION, args, BaseMessagesFragment.this);
			}
		});
		setListAdapter(mAdapter);
		mMessageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				handleEditTextFocus(hasFocus);
			}
		});
		mMessageEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closePicoCandyAndAttachmentPanel(false);
			}
		});
		// The keyboard's send or done key triggers the same path as tapping the send button.
		mMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
					mMessageSendButton.performClick();
					result = true;
				}
				return result;
			}
		});
		mRecordVoiceButton = (ImageButton) view.findViewById(R.id.btn_message_rec_voice);
		mRecordVoiceButton.setOnTouchListener(new View.OnTouchListener() {

			// X position at press time, compared on release to detect a swipe to discard.
			private float mLastTouchX = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean res = true;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mLastTouchX = event.getX();
						startRecording();
						break;
					case MotionEvent.ACTION_UP:
						// Example: press at x = 600 and release at x = 50 gives -550, below -500,
						// so the sample is discarded; releasing at 300 gives -300 and the sample
						// is sent.
						float deltaXLp = event.getX() - mLastTouchX;
						stopRecording();
						if (deltaXLp > SWIPE_DISCARD_REC_MIN_DISTANCE) {
							saveAndSendSample();
						}
						break;
					default:
						// Other touch actions are not consumed.
						res = false;
						break;
				}
				return res;
			}
		});
		// For an external receiver the send button stays visible; otherwise it follows whether the
		// field has text.
		if (getReceiverUri().isExternal()) {
			setSendButtonsVisibilityState(true);
		} else {
			setSendButtonsVisibilityState(false);
			mMessageEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					// Empty text hides the send button and, in free chats, brings back the record
					// button in its place.
					if (editable.length() == 0) {
						setSendButtonsVisibilityState(false);
					} else {
						setSendButtonsVisibilityState(true);
					}
				}
			});
		}
		mRecProgressContainer = (LinearLayout) view.findViewById(R.id.msg_compose_progress_container);
		mRecTime = (TextView) view.findViewById(R.id.msg_compose_rec_time);
		mRecProgressBar = (ProgressBar) view.findViewById(R.id.msg_compose_rec_progress_bar);
		// Initial progress shown before the first timer update replaces it.
		mRecProgressBar.setProgress(40);
		mEmotIconsPicker = (HorizontalEmotIconsPicker) view.findViewById(R.id.emot_icons_picker);
		mEmotIconsPicker.setEmotIconPickedListener(this);
	}

	protected abstract IEntryTypeProvider getEntryTypeProvider();

	/**
	 * Also hides the recording progress, whether stopped by release, the time limit or a button
	 * press.
	 */
	protected void stopRecording() {
		mRecorder.stop();
		mRecProgressContainer.setVisibility(View.GONE);
	}

	private void saveAndSendSample() {
		// A zero-length sample is not sent.
		if (mRecorder.sampleLength() > 0) {
			String uri = mRecorder.sampleFile().getAbsolutePath();
			// Recorded voice samples are sent with content type 4, the same value used for audio
			// returned by PICK_AUDIO_FROM_RECORD.
			sendAttachementTypedMessage(uri, 4);
		}
	}

	private void startRecording() {
		// Recording needs mounted external storage; otherwise a toast asks for a card and the
		// progress stays hidden.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mRecProgressContainer.setVisibility(View.VISIBLE);
			mRecorder.startRecording(MediaRecorder.OutputFormat.MPEG_4, ".3gp", getActivity());
			// Starts the once-per-second timer loop that updates the display and enforces the
			// limit.
			updateTimerView();
		} else {
			mRecProgressContainer.setVisibility(View.GONE);
			Toast.makeText(getActivity(), getResources().getString(R.string.insert_sd_card), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		// A body containing any web URL match is sent as a link message; otherwise the subclass
		// sends it as plain text.
		if (v.getId() == R.id.btn_message_send) {
			String body = getMessageEditTextMessage();
			if (hasLinkInside(body)) {
				sendLinkMessage(body);
			} else {
				sendSimpleMessage(body);
			}
			// After sending, the field is cleared, the sent tone is played if enabled, and the
			// list scrolls to the newest row.
			updateViewsAfterMessageSend();
			playMessageSent();
			scroolToBottom();
		} else if (v == mMessageAttachmentButton) {
			requestMessageActionPicker();
		} else if (v == mMessagePicoCandyButton) {
			handlePicoClick();
		}
	}

	private void handleEmotClick() {
		boolean emotIconsPickerVisible = isEmotIconsPickerVisible();
		setEmotIconsPickerVisible(!emotIconsPickerVisible, true);
		closePicoCandyAndAttachmentPanel(false);

	}

	private boolean isEmotIconsPickerVisible() {
		return mEmotIconsPicker.getVisibility() == View.VISIBLE;
	}

	/**
	 * Empty in this class; called when typing starts or stops and when the list is touched.
	 */
	public void setPagerKeyboardVisible(boolean visible) {

	}

	/**
	 * Showing the picker hides the keyboard and closes the panel; hiding it brings the keyboard
	 * back only when restoreKeyboard is true.
	 */
	private void setEmotIconsPickerVisible(boolean visible, boolean restoreKeyboard) {
		mEmotIconsPicker.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {
			hideKeyboard();
			closePicoCandyAndAttachmentPanel(false);
		} else if (restoreKeyboard) {
			showKeyboard();
			// Clears then requests focus so the message field holds focus for the shown keyboard.
			mMessageEditText.clearFocus();
			mMessageEditText.requestFocus();

		}
	}

	private boolean hasLinkInside(String input) {
		// Uses find, so a URL anywhere in the body counts, not only a body that is entirely a URL.
		Matcher m = MessageHtmlFormater.WEB_URL_PATTERN.matcher(input);
		return m.find();
	}

	private void playMessageSent() {
		ISipMediaManager amgr = VippieApplication.getSipManager().getMediaManager();
		// Plays only when a media manager exists and conversation tones are enabled in settings.
		if (amgr != null && VippieApplication.getSettings().enableConversationTones()) {
			amgr.playMessageSent();
		}
	}

	/**
	 * The record button is only swapped with the send button in free chats; in other chats only
	 * the send button's visibility changes.
	 */
	private void setSendButtonsVisibilityState(boolean isVisible) {
		boolean isFree = isFreeChat();
		if (isVisible) {
			mMessageSendButton.setVisibility(View.VISIBLE);
			if (isFree) {
				mRecordVoiceButton.setVisibility(View.GONE);
			}
		} else {
			mMessageSendButton.setVisibility(View.GONE);
			if (isFree) {
				mRecordVoiceButton.setVisibility(View.VISIBLE);
			}
		}
	}

	protected boolean isFreeChat() {
		// A missing chat type counts as MESSAGES_PAY, so the chat is not free unless the argument
		// says MESSAGES_FREE or FREE.
		int chatType = getArguments().getInt(EXTRA_CHAT_TYPE, MsgThreadsFilter.MESSAGES_PAY.ordinal());
		return chatType == MsgThreadsFilter.MESSAGES_FREE.ordinal() || chatType == MsgThreadsFilter.FREE.ordinal();
	}


	protected abstract void sendSimpleMessage(String body);

	private void updateViewsAfterMessageSend() {
		mMessageEditText.setText("");
	}



	/**
	 * Any press on the list while the message field has focus drops focus, keyboard and panels.
	 */
	protected View.OnTouchListener getOnTouchListView() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mMessageEditText.hasFocus() && event.getAction() == MotionEvent.ACTION_DOWN) {
					mMessageEditText.clearFocus();
					hideKeyboard();
					closePicoCandyAndAttachmentPanel(false);
					setEmotIconsPickerVisible(false, false);
					setPagerKeyboardVisible(false);
				}
				// Runs for every touch event, popping the top back stack entry while the fragment
				// is added.
				dismissLastExtraFragment();
				// Returning false lets the list still scroll and select rows.
				return false;
			}
		};
	}

	protected void handleShareIntent(Intent intent) {
		Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (imageUri != null) {
			String path = getPath(imageUri);
			mPhotoImageUri = Uri.parse(fixImagePath(path));
			if (TextUtils.isEmpty(mPhotoImageUri.toString())) {
				// Falls back to the intent's data URI when the resolved path string is empty.
				mPhotoImageUri = intent.getData();
			}
			Log.d(TAG, "Messages attachment path: " + mPhotoImageUri.getPath());
			startImageCropIntent();
		}
		String sharedText = intent.getStringExtra(EXTRA_PLAIN_TEXT_ATTACHMENT);
		if (sharedText != null) {
			mMessageEditText.setText(sharedText);
		}
	}

	/**
	 * Restores the draft stored under SAVED_MSG, skipping null or empty values so an existing
	 * field is not cleared.
	 */
	private void handleSaveInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String msg = savedInstanceState.getString(SAVED_MSG);
			if (!TextUtils.isEmpty(msg)) {
				mMessageEditText.setText(msg);
			}
		}
	}

	/**
	 * Toggles the attachment picker: a visible picker is dismissed, otherwise a new one is shown.
	 */
	protected void resolverShowDismissMessageActionPicker() {
		if (messageActionPickerFragment != null && messageActionPickerFragment.isVisible()) {
			dismissMessageActionPicker();
		} else {
			showMessageActionPicker();
		}
	}

	protected void showMessageActionPicker() {
		// Each show builds a new picker with the fixed six-item list and this fragment's listener.
		messageActionPickerFragment = MessageActionPickerFragment.newInstance(getMessageActionPickerItemList());
		messageActionPickerFragment.setMessageActionPickerListener(getMessageActionPickerListener());

		showExtraFragment(messageActionPickerFragment);
	}


	private void dismissMessageActionPicker() {
		dismissLastExtraFragment();
	}

	private ArrayList<MessageActionPickerItem> getMessageActionPickerItemList() {
		ArrayList<MessageActionPickerItem> menuList = new ArrayList<>();
		menuList.add(new MessageActionPickerItem(MessageActionPickerTypes.GALLERY));
		menuList.add(new MessageActionPickerItem(MessageActionPickerTypes.PHOTO));
		menuList.add(new MessageActionPickerItem(MessageActionPickerTypes.VIDEO));
		menuList.add(new MessageActionPickerItem(MessageActionPickerTypes.LOCATION));
		menuList.add(new MessageActionPickerItem(MessageActionPickerTypes.CONTACT));
		menuList.add(new MessageActionPickerItem(MessageActionPickerTypes.DOCUMENT));
		return menuList;
	}

	private MessageActionPickerListener getMessageActionPickerListener() {
		return new MessageActionPickerListener() {

			@Override
			public void onMessageActionPicker(MessageActionPickerItem messageActionPickerItem) {
				// Each choice starts its activity for a request code handled in onActivityResult;
				// the picker is dismissed after any choice.
				switch (messageActionPickerItem.getMessageActionPickerType()) {
					case GALLERY:
						startImageGalleryChooseIntent();
						break;
					case PHOTO:
						startImageCaptureIntent();
						break;
					case VIDEO:
						startVideoRecordIntent();
						break;
					case LOCATION:
						startLocationIntent();
						break;
					case CONTACT:
						// Contact sharing is two steps: this pick returns a contact id and lookup
						// key, then onActivityResult opens the vCard screen.
						Intent intent = ContactsFragmentActivity.newInstance(
								getContext(), ContactPickMode.PICK_CONTACT_ID, ContactsFilter.ALL);
						startActivityForResult(intent, PICK_CONTACT_FOR_SHARE);
						break;
					case DOCUMENT:
						openChooserFile();
						break;
				}

				dismissMessageActionPicker();
			}

			@Override
			public void onDismiss() {
				dismissMessageActionPicker();
			}
		};
	}

	/**
	 * Any earlier extra fragment is popped first, then the new one is placed in the extra
	 * container and pushed on the back stack so back or a list touch removes it.
	 */
	private void showExtraFragment(Fragment fragment) {
		dismissLastExtraFragment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.content_extra_fragment, fragment);
		ft.addToBackStack(BACK_STACK_EXTRA_FRAGMENT);
		ft.commit();
	}

	protected void dismissLastExtraFragment() {
		// Skipped when the fragment is detached, since it then has no fragment manager to pop
		// from.
		if (isAdded()) {
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.popBackStack();
		}
	}

	protected void handleAttachmentExtra(Intent intent) {
		if (intent != null) {
			// When the flag is set the attachment picker opens as soon as the view is ready.
			mLockedAttachments = intent.getBooleanExtra(EXTRA_ATTACHMENT, false);
			if (mLockedAttachments) {
				performClickOnAttachmentsBtn();
			}
		}
	}

	protected void handleTextExtra(Intent intent) {
		if (intent != null) {
			String extraText = intent.getStringExtra(EXTRA_TEXT);
			// Empty or missing text leaves the current draft untouched.
			if (!TextUtils.isEmpty(extraText)) {
				mMessageEditText.setText(extraText);
			}
		}
	}

	private void performClickOnAttachmentsBtn() {
		// Posted to the root view so it runs after the current layout pass instead of during
		// setup.
		activityRootView.post(new Runnable() {
			@Override
			public void run() {
				requestMessageActionPicker();
			}
		});
	}

	/**
	 * Empty in this class; the attachment button and the EXTRA_ATTACHMENT flag route here.
	 */
	protected void requestMessageActionPicker() {
	}

	protected void deleteMessages(){

	}

	/**
	 * Lets the user pick any file type; the result returns under PICK_DOCUMENT and is sent as a
	 * file message.
	 */
	protected void openChooserFile() {
		Intent intent = new Intent();
		try {
			intent.setType("*/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_DOCUMENT);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "", e);
		}

	}

	@Override
	public void onEmotIconPicked(EmotIcons.Entry emotIcon) {
		Log.v(TAG, "onEmotIconPicked: " + emotIcon);
		int start = mMessageEditText.getSelectionStart();
		int end = mMessageEditText.getSelectionEnd();
		String emotString = emotIcon.emotString() + ' ';
		// Min and max handle a selection made right to left; with no selection both are the
		// cursor, so the emoticon and a trailing space are inserted there.
		mMessageEditText.getText().replace(Math.min(start, end), Math.max(start, end), emotString, 0, emotString.length());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored entirely, and the base class is only called for
		// successful ones.
		if (resultCode == Activity.RESULT_OK) {
			ArrayList<Uri> uris = new ArrayList<>();
			switch (requestCode) {
				case PICK_AUDIO_FROM_RECORD:
					String audioPath = data.getStringExtra("path");
					Log.d(TAG, "Message activity result code: " + requestCode + " data: " + audioPath);
					sendAttachementTypedMessage(audioPath, 4);
					break;
				case PICK_IMAGE_FROM_CAMERA:
					Log.d(TAG, "picked image uri: " + mPhotoImageUri);
					// The image URI comes from the static field set before the camera was
					// launched, since the camera writes to that file.
					uris.add(mPhotoImageUri);
					// Camera, gallery and video results all go through the multi-attachment screen
					// with the receiver, message type, quoted message and contact; its return only
					// hides the reply.
					Intent intent =  MultiAttachmentsActivity.newInstance(getActivity(), uris, getReceiverUri(), getMessagesType(), eventDataReplay, getCurrentContact());
					startActivityForResult(intent, PICK_MULTI_ATTACHMENTS);
					break;
				case PICK_IMAGE_VIDEO_FROM_MEDIA_GALLERY:
					if (data != null) {
						// The media picker returns its chosen URIs as a list under
						// MULTI_CAPTURE_URIS.
						ArrayList<Uri> urisFromGallery = data.getParcelableArrayListExtra(MULTI_CAPTURE_URIS);
						intent =  MultiAttachmentsActivity.newInstance(getActivity(), urisFromGallery, getReceiverUri(), getMessagesType(), eventDataReplay, getCurrentContact());
						startActivityForResult(intent, PICK_MULTI_ATTACHMENTS);
					}
					break;
				case PICK_VIDEO_FROM_RECORD:
					// Uses the output URI stored when the video capture was started.
					uris.add(mVideoFileUri);
					intent =  MultiAttachmentsActivity.newInstance(getActivity(), uris, getReceiverUri(), getMessagesType(), eventDataReplay, getCurrentContact());
					startActivityForResult(intent, PICK_MULTI_ATTACHMENTS);
					break;
				case CROP_FROM_CAMERA:
					Uri selectedAttUri = data.getData();
					handleCroppedImage(selectedAttUri);
					break;
				case PICK_LOCATION_FROM_MAPS:
					Bundle bundle = data.getExtras();
					@SuppressWarnings("unchecked")
					List<VippieMark> markers = (List<VippieMark>) bundle.get("intent_markers");
					float zoom = bundle.getFloat("intent_zoom");
					String placeName = bundle.getString("intent_place_name");
					String placeUrl = bundle.getString("intent_place_url");
					String placeAddress = bundle.getString("intent_place_address");
					JSONArray jarray = GeolocationManager.createLocationInJsonFormat(markers,
							zoom, placeName, placeUrl, placeAddress);
					sendLocationMessage(jarray);
					break;
				case PICK_MULTI_ATTACHMENTS:
					hideReplay();
					break;
				case PICK_VCARD_CONTACT:
					// The vCard screen does the sending itself; here only the reply preview is
					// cleared.
					hideReplay();
					break;
				case PICK_CONTACT_FOR_SHARE:
					intent = CreateVcardFromContactActivity.newInstance(
							getActivity(),
							data.getLongExtra("contact_id", -1),
							data.getStringExtra("contact_lookup_key"),
							getReceiverUri(),
							getMessagesType(), eventDataReplay, getCurrentContact());
					startActivityForResult(intent, PICK_VCARD_CONTACT);
					break;
				case PICK_DOCUMENT:
					// Metadata is read from the picked URI and MIME type; null metadata shows a
					// failure toast instead of sending.
					StorageUtils.FileMetadata fileMetadata = StorageUtils.dumpImageMetaData(getActivity(), data.getData(), data.getType());
					if (fileMetadata != null) {
						sendDocumentMessage(fileMetadata);
					} else {
						Toast.makeText(getActivity(), R.string.share_document_failed, Toast.LENGTH_LONG).show();
					}
					break;

				default:
					break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	protected String fixImagePath(String path) {
		if (!path.startsWith("file://")) {
			path = "file://" + path;// prepend uri scheme
		}
		return path;
	}

	protected void handleCroppedImage(Uri selectedAttUri) {
		Log.d(TAG, " On crop from camera result");
		// Sends the cropped file's path with content type 2.
		sendAttachementTypedMessage(selectedAttUri.getPath(), 2);
	}
	protected abstract boolean checkIsBlocked();

	private void resendMessage(EventData data) {
		// Resets the failed message's processing state and saves it so it is sent again.
		data.resetProcessAndSave(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor returnCursor) {
		// Swaps the adapter to the new cursor, so any thread change shows up.
		mAdapter.changeCursor(returnCursor);
		// A pending jump from the opening intent starts the JUMP_TO_POSITION loader only once,
		// because the value is reset right after.
		if (mJumpToTimestamp > -1) {
			Bundle args = new Bundle();
			args.putLong(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, mJumpToTimestamp);
			getLoaderManager().initLoader(JUMP_TO_POSITION, args, this);
			mJumpToTimestamp = -1;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Drops the cursor so the adapter holds no reference to a closed one.
		mAdapter.changeCursor(null);
	}

	protected String getMessageEditTextMessage() {
		return mMessageEditText.getText().toString();
	}

	protected final void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	private void sendSticker(String text) {
	}

	/**
	 * Each outgoing builder below follows the same steps: build for the formatted receiver URI,
	 * set the message type, attach the quoted message, mark state -2 when blocked, save for
	 * processing, then clear the reply.
	 */
	private void sendLinkMessage(String body) {
		EventData eventData = LinkEventData.newOutgoingLink(getReceiverUri().buildFormattedUri(), body);
		eventData.setType(getMessagesType());
		eventData.setEventDataReplay(eventDataReplay);
		if (checkIsBlocked()) {
			eventData.setState(-2);
		}
		eventData.saveForProcessing(getActivity());
		hideReplay();
	}

	protected void sendDocumentMessage(StorageUtils.FileMetadata metadata) {
		EventData fileEventData = FileEventData.newOutgoingFile(getReceiverUri().buildFormattedUri(), metadata);
		fileEventData.setType(getMessagesType());
		fileEventData.setEventDataReplay(eventDataReplay);
		if (checkIsBlocked()) {
			fileEventData.setState(-2);
		}
		fileEventData.saveForProcessing(getContext());
		scroolToBottom();
		hideReplay();
	}

	/**
	 * Ignores contentType and builds an audio attachment for the given path; a subclass can
	 * override it to build other kinds.
	 */
	protected EventData newOutgoingData(String path, int contentType) {
		return AudioAttachmentEventData.newOutgoingAttachment(getReceiverUri().buildFormattedUri(), path);
	}

	private void sendAttachementTypedMessage(String path, int contentType) {
		EventData attEventData = newOutgoingData(path, contentType);

		// A null result is skipped without saving, but the list still scrolls.
		if (attEventData != null) {
			attEventData.setType(getMessagesType());
			attEventData.setEventDataReplay(eventDataReplay);
			attEventData.saveForProcessing(getActivity());
			hideReplay();
		}
		scroolToBottom();
	}
	protected abstract int getMessagesType();

	/**
	 * Waits 500 ms, then selects the position equal to the adapter count so the list ends at its
	 * newest row; isAdded skips it if the fragment was detached in the meantime.
	 */
	private void scroolToBottom() {

		getListView().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					getListView().setSelection(mAdapter.getCount());
				}
			}
		}, 500);
	}

	private void sendLocationMessage(JSONArray location) {
		String msgBody;
		try {
			// An encoding failure is logged and nothing is sent, but the list still scrolls.
			msgBody = GeolocationManager.buildLocationMessage(location);
			EventData locationEventData = LocationEventData.newOutgoingMessage(getReceiverUri().buildFormattedUri(),
					msgBody);
			locationEventData.setType(getMessagesType());
			locationEventData.setEventDataReplay(eventDataReplay);
			if (checkIsBlocked()){
				locationEventData.setState(-2);
			}
			locationEventData.saveForProcessing(getActivity());
			hideReplay();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "cannot encode JSON location to base64");
		}
		scroolToBottom();
	}

	protected abstract void sendTyping(boolean startTyping);

	/**
	 * mIsTyping makes typing start and stop notifications go out only on a change, so repeated
	 * focus gains do not resend a start.
	 */
	protected void handleEditTextFocus(boolean hasFocus) {
		if (!mIsTyping && hasFocus) {
			Log.d(TAG, "start typing");
			mIsTyping = true;
			sendTyping(true);
			closePicoCandyAndAttachmentPanel(false);
			setPagerKeyboardVisible(true);
		} else if (mIsTyping && !hasFocus) {
			Log.d(TAG, "stop typing");
			mIsTyping = false;
			sendTyping(false);
			setPagerKeyboardVisible(false);
		}
	}

	protected void makeCall() {
		// Passes true where the overload below passes its video flag.
		CallActivity.makeOutgoingCall(getActivity(), getReceiverUri().buildFormattedUri(), true);
	}

	protected void makeCall(boolean video) {
		CallActivity.makeOutgoingCall(getActivity(), getReceiverUri().buildFormattedUri(), video);
	}

	public String getPath(Uri uri) {
		return StorageUtils.getPathOld(getActivity(), uri);
	}

	protected void startImageCaptureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes to a fixed file in external storage root, which onActivityResult reads
		// back through the same static URI.
		mPhotoImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_sms_img.jpg"));
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoImageUri);
		try {
			// A device without a camera app only logs the failure.
			startActivityForResult(takePictureIntent, PICK_IMAGE_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void startVideoRecordIntent() {
		// The URI is stored on the fragment so the PICK_VIDEO_FROM_RECORD result can find the
		// file.
		Uri fileUri = getOutputMediaFile(MEDIA_TYPE_VIDEO);
		mVideoFileUri = fileUri;
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Video capture is limited to 10 seconds.
		takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
		takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoFileUri);
		startActivityForResult(takeVideoIntent, PICK_VIDEO_FROM_RECORD);
	}

	// Crops the shared image before sending it
	private void startImageCropIntent() {
		System.gc();
		// Crops mPhotoImageUri into a new JPEG in the attachments folder, named from a generated
		// local attachment id; the result returns under CROP_FROM_CAMERA.
		Intent cropIntent = new Intent(getActivity(), CropImageActivity.class);
		cropIntent.setDataAndType(mPhotoImageUri, "image/jpeg");
		setCropIntentDimensions(cropIntent);
		cropIntent.putExtra("scale", true);

		// start cropped image intent
		Uri mCropedImageUri = Uri.fromFile(new File(StorageUtils.getFolder("attachments/"),
				EventData.generateLocalAttId() + ".jpg"));
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCropedImageUri);
		startActivityForResult(cropIntent, CROP_FROM_CAMERA);
	}

	/**
	 * Asks for 1280 by 768 output at a 16 by 9 aspect; subclasses can override these extras.
	 */
	protected void setCropIntentDimensions(Intent cropIntent) {
		cropIntent.putExtra("outputX", 1280);
		cropIntent.putExtra("outputY", 768);
		cropIntent.putExtra("aspectX", 16);
		cropIntent.putExtra("aspectY", 9);
	}

	protected void startLocationIntent() {
		Intent intent = new Intent(getActivity(), MapActivity.class);
		// The markers extra is set before the map screen opens; its result returns under
		// PICK_LOCATION_FROM_MAPS.
		intent.putExtra("intent_markers", true);
		startActivityForResult(intent, PICK_LOCATION_FROM_MAPS);
	}

	protected void startImageGalleryChooseIntent() {
		Intent chooseIntent = new Intent();
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
				chooseIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			}
			chooseIntent.setType("image/*,video/*");
			chooseIntent.setAction(Intent.ACTION_GET_CONTENT);
			// The media picker activity is launched for the result, returning its URIs under
			// MULTI_CAPTURE_URIS.
			startActivityForResult(new Intent(getContext(),
					MediaPickerActivity.class), PICK_IMAGE_VIDEO_FROM_MEDIA_GALLERY);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a file URI named "VID_" plus a yyyyMMdd_HHmmss timestamp and ".mp4" in the
	 * attachments folder; any other type, or a folder that cannot be created, returns null.
	 */
	public Uri getOutputMediaFile(int type) {
		Uri uri = null;
		String state = Environment.getExternalStorageState();
		if (state != null) {
			File mediaStorageDir = new File(StorageUtils.getFolder("attachments/"));
			if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
				Log.d(TAG, "failed to create directory");
			} else {
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				File mediaFile;
				if (type == MEDIA_TYPE_VIDEO) {
					mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
					uri = Uri.fromFile(mediaFile);
				}
			}
		}
		return uri;
	}

	protected void showKeyboard() {
		try {
			InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// Forces the soft keyboard to toggle on; any failure is logged and the keyboard is
			// simply not shown.
			inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} catch (Exception e) {
			Log.e(TAG, "Problem showing keyboard, will not show", e);
		}
	}

	/**
	 * Warns with a toast on the UI thread when the SIP stack is not registered and the app was not
	 * started from a push notification.
	 */
	protected void checkSipAction() {
		boolean isRegistered = VippieApplication.getSipManager().isRegistered();
		boolean isStartedFromPushNotification = VippieApplication.getSipManager()
				.isStartedFromPushNotification();
		if (!isRegistered && !isStartedFromPushNotification) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(
							getActivity(),
							getActivity().getText(R.string.registration_problem_with_internet_connection),
							Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
	}

	protected abstract Contact getCurrentContact();

	@Override
	public String getName(Context context) {
		return "";
	}

	/**
	 * Example: 75 elapsed seconds show "1:15" with progress 15 * 100 / 30 = 50; 5 seconds show
	 * "0:05" with progress 500 / 30 = 16 by integer division.
	 */
	private void updateTimerView() {
		int state = mRecorder.state();
		// While recording or in state 2 the live progress is shown; otherwise the finished
		// sample's length.
		boolean ongoing = state == Recorder.RECORDING_STATE || state == 2;

		long time = ongoing ? mRecorder.progress() : mRecorder.sampleLength();
		// The cast applies before the modulo, so this is whole seconds within the current minute.
		int sec = (int) time % 60;
		String secc = sec < 10 ? "0" + sec : String.valueOf(sec);
		String timeStr = String.format(RECORD_TIME_FORMAT, time / 60, secc);

		int progress = sec * 100 / RECORD_MAX_TIME;
		mRecProgressBar.setProgress(progress);
		mRecTime.setText(timeStr);
		// Reschedules itself every second only while recording is ongoing, so the loop ends once
		// the recorder stops.
		if (ongoing) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateTimerView();
				}
			}, 1000);
		}

		// Reaching the 30-second limit stops the recording and hides the progress, but does not
		// send the sample.
		if (time >= RECORD_MAX_TIME) {
			stopRecording();
		}
	}

	@Override
	public void onError(int error) {
		Resources res = getResources();
		String message = null;
		// Any other error code is silently ignored.
		switch (error) {
			case Recorder.SDCARD_ACCESS_ERROR:
				message = res.getString(R.string.error_sdcard_access);
				break;
			case Recorder.INTERNAL_ERROR:
				message = res.getString(R.string.error_app_internal);
				break;
		}
		if (message != null) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onStateChanged(int state) {
		Log.d(TAG, "onStateChanged() state: " + state);

	}

	/**
	 * Opens the panel when closed; when open it closes the panel and brings the keyboard back.
	 */
	private void handlePicoClick() {
		if (!candyBoxVisible) {
			openPicoCandy();
		} else {
			closePicoCandyAndAttachmentPanel(true);
		}
	}

	@NonNull
	protected void openPicoCandy() {
		// Opening the panel hides the emoticon picker and the keyboard so only one input panel
		// shows.
		setEmotIconsPickerVisible(false, false);
		candyBoxVisible = true;
		hideKeyboard();
	}

	/**
	 * Only the flag changes here; restoreKeyboard also shows the keyboard and puts focus back in
	 * the message field.
	 */
	protected void closePicoCandyAndAttachmentPanel(boolean restoreKeyboard) {
		candyBoxVisible = false;
		if (restoreKeyboard) {
			showKeyboard();
			mMessageEditText.clearFocus();
			mMessageEditText.requestFocus();
		}
	}

	/**
	 * Searches from the saved anchor, or when none is set from the first visible row's column 8
	 * value, and restarts the FORWARD_SEARCH loader with that timestamp and the search text.
	 */
	protected void forwardSearch() {
		String text = mQueryParams.getTextSearchQuery();
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
		}
		Bundle args = new Bundle();
		if (search_timestamp > -1) {
			args.putLong(EXTRA_SEARCH_TIMESTAMP, search_timestamp);
		} else {
			int position = getListView().getFirstVisiblePosition();
			long timestamp = ((Cursor) getListAdapter().getItem(position)).getLong(8);
			args.putLong(EXTRA_SEARCH_TIMESTAMP, timestamp);
		}
		args.putString(EXTRA_SEARCH_TEXT, text);
		getLoaderManager().restartLoader(FORWARD_SEARCH, args, this);
	}

	/**
	 * Same as forwardSearch, but anchored on the last visible row and using the BACKWARD_SEARCH
	 * loader.
	 */
	protected void backwardSearch() {
		String text = mQueryParams.getTextSearchQuery();
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
		}
		Bundle args = new Bundle();
		if (search_timestamp > -1) {
			args.putLong(EXTRA_SEARCH_TIMESTAMP, search_timestamp);
		} else {
			int position = getListView().getLastVisiblePosition();
			long timestamp = ((Cursor) getListAdapter().getItem(position)).getLong(8);
			args.putLong(EXTRA_SEARCH_TIMESTAMP, timestamp);
		}
		args.putString(EXTRA_SEARCH_TEXT, text);
		getLoaderManager().restartLoader(BACKWARD_SEARCH, args, this);
	}


	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProgressChanged(Progress progress) {

		// The adapter reports whether the progress update touches a shown row; the list is only
		// redrawn then.
		if (mAdapter.onProgressChanged(progress)) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Progress events are received only between onStart and onStop, matching the unregister
		// below.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Action mode for in-thread search: the typed text sets the highlight query, and the previous
	 * and next buttons run backwardSearch and forwardSearch.
	 */
	private class SearchCallback implements ActionMode.Callback {
		public EditText mEditText;

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.messages_search_cab_layout, null);
			actionMode.setCustomView(view);
			mEditText = (EditText) view.findViewById(R.id.menu_search_item);
			mEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {


				}

				@Override
				public void afterTextChanged(Editable editable) {
					// New text resets the anchor, so the next navigation starts from the visible
					// rows again.
					search_timestamp = -1;
					mQueryParams.setTextSearchQuery(editable.toString());
					mAdapter.notifyDataSetChanged();
				}
			});
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleClickId(v.getId());
				}
			};
			view.findViewById(R.id.menu_search_prev).setOnClickListener(onClickListener);
			view.findViewById(R.id.menu_search_next).setOnClickListener(onClickListener);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			// Each prepare puts focus in the search field and opens the keyboard for it.
			mEditText.requestFocus();
			UIHelper.showKeyboardForView(mEditText);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
			int id = menuItem.getItemId();
			return handleClickId(id);
		}

		/**
		 * Shared by the custom view's buttons and menu items; unknown ids are reported as not
		 * handled.
		 */
		protected boolean handleClickId(int id) {
			boolean res = true;
			switch (id) {
				case R.id.menu_search_prev:
					backwardSearch();
					break;
				case R.id.menu_search_next:
					forwardSearch();
					break;
				default:
					res = false;
					break;
			}
			return res;

		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			// Closing search hides the keyboard and clears the highlight query so rows redraw
			// without highlights.
			mEditText.clearFocus();
			VippieActivity.hideKeyboard(getActivity());
			mQueryParams.setTextSearchQuery(null);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Built once when the class is first loaded from the message subtype factories, keeping their
	 * iteration order; every instance shares the same entries.
	 */
	private static class TinyEntryTypeProvider implements ITinyEntryTypeProvider{
		final static LinkedHashMap<Integer, TinyEventEntry> sTinyEventsMap = new LinkedHashMap<>();

		static {
			for (Map.Entry<Integer, IEventFactory> entry: EventFactoryProvider.getMessageSubEventTypeMap().entrySet()) {
				sTinyEventsMap.put(entry.getKey(), entry.getValue().getTinyEventEntry());
			}
		}

		@Override
		public TinyEventEntry getEntryByType(Integer subtype) {
			// Returns null for a subtype with no registered factory.
			return sTinyEventsMap.get(subtype);
		}

		@Override
		public int getViewTypeCount() {
			// One view type per registered subtype.
			return sTinyEventsMap.size();
		}
	}

}
