/*
 * Shows and edits the settings of one conversation, using the contact, login, number and status
 * text passed in as fragment arguments. onCreate reads those arguments and fetches the
 * conversation's Policy once into mPolicy. onViewCreated binds the views, then fills the switches,
 * labels and wallpaper thumbnail and starts three cursor loaders whose counts land in labels
 * through onLoadFinished. User actions either save changes through a Policy (mute, wallpaper, save
 * media), update the messages provider (clear chat), call the server and then the contacts store
 * (block), or start other activities. getChatType is the one switch subclasses override to get the
 * group-chat layout, policy key and intent extras.
 */
package unique.packagename.widget;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.Calendar;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.contacts.PersonalDetailsActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.contacts.vcard.CreateVcardFromContactActivity;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.EventsContract;
import unique.packagename.features.gallery.GalleryActivity;
import unique.packagename.features.geolocation.MapActivityMultiMarkers;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.features.wallpaper.WallpaperChooserBottomDialog;
import unique.packagename.http.BlockHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.messages.EmailChatUtil;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Acts as the LoaderCallbacks for its own loader manager, so all three count queries return to
 * onLoadFinished and are told apart only by loader id.
 */
public class PolicyOptionsChatFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * A single aggregate column, so each count query yields one row whose column 0 is the count,
     * which onLoadFinished reads with getInt(0).
     */
    private static final String[] PROJECTION = new String[]{"count(events._id)"};
    /**
     * Counts rows for one number whose subtype is any of 2, 3, 6, 7 or 4; the ? is bound to
     * mNumber in onCreateLoader.
     */
    private static final String IMAGE_AND_DOCS_SELECTIONS = "number=? AND subtype in (2,3,6,7,4)";
    /**
     * Same shape as the media query but limited to subtype 1, feeding the recent locations label.
     */
    private static final String RECENT_LOCATIONS_SELECTION = "number=? AND subtype in (1)";
    /**
     * Counts starred rows of type 3 or 4 for the number bound to ?.
     */
    private static final String STARRED_MESSAGES_SELECTION = "number=? AND star=1 AND type in (3,4)";
    /**
     * Target-fragment request code for the wallpaper dialog; onActivityResult compares against it,
     * so it must differ from the share and vCard codes (31 and 10).
     */
    private final static int DIALOG_FRAGMENT_REQUEST_CODE = 0;
    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on, so they must stay distinct;
     * they are protected so subclasses can see them.
     */
    protected static final int MESSAGES_COUNT_LOADER = 1;
    protected static final int STARRED_MESSAGES_COUNT = 2;
    protected static final int RECENT_LOCATIONS_COUNT = 3;
    /**
     * Message type handed to both the email forward intent and the vCard activity.
     */
    private static final int EMAIL_MSG_TYPE = 3;
    private static final int SHARE_CONTACT_REQUEST_CODE = 31;
    private static final int VCARD_REQUEST_CODE = 10;

    /**
     * FREE_CHAT is what getChatType returns here; the value picks which rows are visible, the
     * policy key (0 or 1) and the "chattype" extra sent to other screens.
     */
    public enum ChatType {
        FREE_CHAT,
        GROUP_CHAT
    }

    /**
     * Argument keys written by newInstance and read back in onCreate and setupStatus; KEY_NUMBER
     * is also reused as the intent extra key for the starred messages screen.
     */
    private static final String KEY_CONTACT = "contact";
    protected static final String KEY_LOGIN = "login";
    protected static final String KEY_NUMBER = "number";
    private static final String KEY_STATUS_TEXT  = "status_text";

    /**
     * View fields are bound in onViewCreated and stay null until then, so every method that
     * touches them must run after view creation.
     */
    private RelativeLayout mCustomNotifications;
    private SwitchCompat mSwitchCompatMute;
    private TextView mMuteDate;
    private RelativeLayout mMediaLinkAndDocs;
    private RelativeLayout mPersonalDetails;
    private RelativeLayout mStarredMessages;
    private RelativeLayout mRecentLocations;
    private ImageView mBackgroundImage;
    private LinearLayout mBackgroundImageButton;
    private SwitchCompat mBlockContactSwitch;
    private SwitchCompat mSaveMedia;
    /**
     * May be null; setupBlockCheckedState checks for that before reading the buddy phone.
     */
    private Contact mContact;
    private Button mClerChat;
    private Button mEmailChat;
    private Button mShareContacts;

    private TextView mMediaLinksDocsNumber;
    private TextView mMStarredMessagesNumber;
    private TextView mRecentLocationsNumber;
    private LinearLayout mBlockContact;
    private View mPersonalInfoLayout;
    
    private static final String MUTE_DIALOG_TAG = "MUTE_DIALOG_TAG";

    /**
     * mLogin is the key for the policy lookup and the personal details screen, while mNumber binds
     * the count queries and the gallery, map and starred extras.
     */
    private String mLogin;
	protected String mNumber;

    /**
     * Fetched once in onCreate and mutated by the mute and wallpaper handlers; the save-media and
     * thumbnail code instead ask getPolicy for a new instance on each call.
     */
    private Policy mPolicy;
    private TextView mStatus;

    /**
     * All inputs go into the arguments Bundle so they are still there when the framework recreates
     * the fragment; the contact is stored with putParcelable, so Contact must be Parcelable.
     */
    public static PolicyOptionsChatFragment newInstance(Contact contact, String login,String number,String statusText) {
        PolicyOptionsChatFragment contactsFragment = new PolicyOptionsChatFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_CONTACT, contact);
        args.putString(KEY_LOGIN, login);
        args.putString(KEY_NUMBER, number);
        args.putString(KEY_STATUS_TEXT,statusText);
        contactsFragment.setArguments(args);
        return contactsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built by newInstance, since getArguments is used without a null
        // check.
        Bundle bundle = getArguments();
        mContact = bundle.getParcelable(KEY_CONTACT);
        mLogin = bundle.getString(KEY_LOGIN);
        mNumber = bundle.getString(KEY_NUMBER);
        // Must come after mLogin is assigned, because getPolicyFetchValues builds the lookup key
        // from mLogin.
        mPolicy = getPolicy();
    }
    
    /**
     * Hook for subclasses; returning GROUP_CHAT changes the layout in setupChatType, the policy
     * key in getPolicyFetchValues and the "chattype" extras.
     */
    protected ChatType getChatType() {
        return ChatType.FREE_CHAT;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching to the container; the fragment framework adds
        // it, and the views are bound later in onViewCreated.
        return inflater.inflate(R.layout.policy_linear_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Every view must be found before loadDataDependentComponents runs, because it reads and
        // sets nearly all of them.
        mMediaLinkAndDocs = (RelativeLayout) view.findViewById(R.id.contact_info_options_media_links_docs_button);
        mMediaLinksDocsNumber = (TextView) view.findViewById(R.id.contact_info_options_media_links_docs_number);
        mPersonalInfoLayout = view.findViewById(R.id.personal_info_layout);
        mPersonalDetails = (RelativeLayout) view.findViewById(R.id.contact_info_options_personal_details);
        mMStarredMessagesNumber = (TextView) view.findViewById(R.id.contact_info_options_starred_messages_number);
        mStarredMessages = (RelativeLayout) view.findViewById(R.id.contact_info_options_starred_messages);
        mCustomNotifications = (RelativeLayout) view.findViewById(R.id.contact_info_options_custom_notifacations);
        mSwitchCompatMute = (SwitchCompat) view.findViewById(R.id.contact_info_options_mute_switch);
        mMuteDate = (TextView) view.findViewById(R.id.contact_info_options_mute_date);
        mBackgroundImage = (ImageView) view.findViewById(R.id.contact_info_options_background_image_image);
        mBackgroundImageButton = (LinearLayout) view.findViewById(R.id.contact_info_options_background_image_button);
        mBlockContactSwitch = (SwitchCompat) view.findViewById(R.id.contact_info_block_contact_switch);
        mSaveMedia = (SwitchCompat) view.findViewById(R.id.contact_info_options_save_incoming_media_switch);
        mRecentLocations = (RelativeLayout) view.findViewById(R.id.contact_info_recent_location_button);
        mRecentLocationsNumber = (TextView) view.findViewById(R.id.contact_info_recent_location_count);
        mBlockContact = (LinearLayout) view.findViewById(R.id.contact_info_options_block_contact);
        mClerChat = (Button)view.findViewById(R.id.clear_chat);
        mEmailChat = (Button)view.findViewById(R.id.email_chat);
        mShareContacts = (Button)view.findViewById(R.id.share_contact);
        mStatus = (TextView) view.findViewById(R.id.status);
        loadDataDependentComponents();
    }

	/**
	 * Mute state is applied before the listeners are attached, so restoring a checked mute switch
	 * does not open the mute dialog. The save-media switch is set after, so any change there runs
	 * its listener, which saves the same value it was given.
	 */
	private void loadDataDependentComponents() {
		setupBlockCheckedState();
        invalidateMuteComponents();
        setupBackgroundImage();
        setupButtonListeners();
        setupChatType();
        setupSaveMediaSwitchState();
        setupStatus();
        // initLoader reuses a loader that already has the id, for example after a configuration
        // change, and only otherwise calls onCreateLoader.
        getLoaderManager().initLoader(MESSAGES_COUNT_LOADER, null, this);
        getLoaderManager().initLoader(STARRED_MESSAGES_COUNT, null, this);
        getLoaderManager().initLoader(RECENT_LOCATIONS_COUNT, null, this);
	}

    private void setupStatus() {
        mStatus.setText(getArguments().getString(KEY_STATUS_TEXT));
    }

	/**
	 * The switch is only ever set to checked here; when there is no contact, no buddy phone, or
	 * the phone is not blocked, it keeps the layout's default state.
	 */
	private void setupBlockCheckedState() {
        if (mContact != null) {
            Phone buddyPhone = mContact.getFirstBuddyPhone();
            if (buddyPhone != null) {
                if(buddyPhone.isBlocked())
                    mBlockContactSwitch.setChecked(true);
            }
        }
    }
	
	private void setupButtonListeners() {
        mMediaLinkAndDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	onClickMediaLinksDocs();
            }
        });
        mPersonalDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickPersonalDetails();
            }
        });
        mStarredMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	onClickStarredMessages();
            }
        });
        mCustomNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	onClickCustomNotifications();
            }
        });
        // Checking the switch only opens the dialog, and nothing is saved until the positive
        // button is pressed. Unchecking clears and saves the mute at once, then re-syncs the date
        // label and switch.
        mSwitchCompatMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    createMuteDialog();
                else {
                	mPolicy.resetMute();
                    mPolicy.save();
                    invalidateMuteComponents();
                }
            }
        });
        mBackgroundImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickBackgroundImage();
			}
		});
        // A click listener rather than a checked-change listener, so the setChecked call in
        // setupBlockCheckedState never sends a request; the switch already shows its new state
        // when the click arrives.
        mBlockContactSwitch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends the block state to the server, then stores it in the local contact
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Read on the worker thread, so the value sent is the switch state at the
						// moment the thread runs.
						Boolean isBlocked = mBlockContactSwitch.isChecked();
						HttpActionResponse response = HttpRequestTask.execute(getContext(),
								new BlockHttpAction(isBlocked ,
										mContact.getFirstBuddyPhone().getLogin()));
						// The contact row is only written after the server answers OK; for any
						// other status nothing is written and the switch keeps the state the user
						// set.
						if (response.getStatus() == HttpActionResponse.Status.OK) {
							// The batch collects the block update built by ContactOperations, and
							// execute applies it to the content resolver in one step.
							BatchOperation batchOperation = new BatchOperation(getContext(), getContext().getContentResolver());
			    		    ContactOperations contactOperation = ContactOperations.updateExistingContact(getContext(), mContact.getBuddyRawId(), batchOperation);
			    		    contactOperation.updateBlockPhone(mContact.getFirstBuddyPhone(), isBlocked, mContact);
			    		    batchOperation.execute();
						}
					}
				}).start();
			}
		});
        // Each toggle fetches a new Policy, sets the flag and saves it, without touching mPolicy.
        mSaveMedia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckedSaveIncomingMedia(isChecked);
			}
		});
        mRecentLocations.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickRecentLocations();
			}
		});
        mShareContacts.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareContact();
            }
        });
        mEmailChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startEmailChat();
            }
        });
        mClerChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMessages();
            }
        });
    }


    /**
     * Opens the contact picker in id-pick mode over all contacts; the picked id comes back in
     * onActivityResult under SHARE_CONTACT_REQUEST_CODE.
     */
    private void shareContact()
    {
        Intent pickerIntent = ContactsFragmentActivity.newInstance(getContext(), ContactPickMode.PICK_CONTACT_ID, ContactsFilter.ALL);

        startActivityForResult(pickerIntent, SHARE_CONTACT_REQUEST_CODE);
    }

    private void startEmailChat()
    {
        // Builds a forward-by-email intent for the URI of the contact's first phone, using
        // EMAIL_MSG_TYPE.
        Intent i = EmailChatUtil.getEmailForwardIntent(getActivity(), mContact.getFirstPhone().getUri(), EMAIL_MSG_TYPE, true);

        startActivity(i);
    }

    /**
     * Confirmation dialog; the negative button only dismisses it, so messages change only on the
     * positive button.
     */
    private void deleteMessages() {
        AlertDialog alertDialog = new AlertDialog.Builder(
                getContext()).setTitle("Warning")
                .setMessage("Are you sure you want delete all messages")
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton("Yes I am sure", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Messages are only flagged as deleted and marked for sync
                        ContentValues contentValues = new ContentValues();
                        // Rows are not removed: each matching message gets deleted=1 and sync=1 in
                        // one update.
                        contentValues.put("deleted", 1);
                        contentValues.put("sync", 1);

                        // Matches on the number of the contact's first phone, not on mNumber,
                        // which the count queries use.
                        getActivity().getContentResolver().update(EventsContract.Message.CONTENT_URI, contentValues, "number=?",
                                new String[]{mContact.getFirstPhone().getNumber()});
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * mute_date starts at the current time and is moved forward by the chosen period: 0 gives +8
     * hours, 1 gives +7 days, 2 gives +1 year, and any other value leaves it at now. For example,
     * choosing 1 at 10:00 on a Monday stores 10:00 the next Monday.
     */
    private void createMuteDialog() {
		final MuteDialogFragment mMuteDialog = new MuteDialogFragment();
		mMuteDialog.setOnMuteDialogClickListener(new MuteDialogFragment.OnMuteDialogClickListener() {
            @Override
            public void onButtonClick(int which) {
                Date mute_date = Calendar.getInstance().getTime();
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Nothing is saved. If mute was not already active, the switch is set back
                        // to unchecked, and that runs the switch listener's else branch, which
                        // resets and saves the mute.
                        invalidateMuteComponents();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        switch (mMuteDialog.getSelectedPeriod()) {
                            case 0:
                                mute_date = DateAndTimeFormater.appendDateHours(mute_date, 8);
                                break;
                            case 1:
                                mute_date = DateAndTimeFormater.appendDateDays(mute_date, 7);
                                break;
                            case 2:
                                mute_date = DateAndTimeFormater.appendDateYears(mute_date, 1);
                                break;
                            default:
                                break;
                        }
                        // The period id is stored with the computed end date and the notification
                        // choice, and all three are written by a single save.
                        mPolicy.setMutePeriodId(mMuteDialog.getSelectedPeriod());
                        mPolicy.setMuteDate(mute_date);
                        mPolicy.setShowNotifications(mMuteDialog.isShowNotifications());
                        mPolicy.save();
                        invalidateMuteComponents();
                        break;
                    default:
                        break;
                }
            }
        });
		// Shown with the child fragment manager, so the dialog belongs to this fragment rather
		// than to the activity.
		mMuteDialog.show(getChildFragmentManager(), MUTE_DIALOG_TAG);
	}
	
	/**
	 * The dialog is shown on the activity's support fragment manager with this fragment as its
	 * target, so the chosen image returns through onActivityResult with
	 * DIALOG_FRAGMENT_REQUEST_CODE.
	 */
	private void onClickBackgroundImage() {
		final WallpaperChooserBottomDialog mWallpaperChooserBottomDialog = new WallpaperChooserBottomDialog();
		mWallpaperChooserBottomDialog.setArguments(getWallpaperChooserBundle());
		mWallpaperChooserBottomDialog.setTargetFragment(this, DIALOG_FRAGMENT_REQUEST_CODE);
		mWallpaperChooserBottomDialog.show(getActivity().getSupportFragmentManager(),	"WallpaperChooserBottomDialog");
	}
	
	/**
	 * After recreation, a wallpaper dialog that is still showing would still point at the old
	 * fragment instance, so it is found by the same tag used in onClickBackgroundImage and
	 * re-targeted here.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		final WallpaperChooserBottomDialog mWallpaperChooserBottomDialog = (WallpaperChooserBottomDialog) getFragmentManager().findFragmentByTag("WallpaperChooserBottomDialog");
		if(mWallpaperChooserBottomDialog != null)
			mWallpaperChooserBottomDialog.setTargetFragment(this, DIALOG_FRAGMENT_REQUEST_CODE);
	}
	
	/**
	 * Passes the policy key so the dialog addresses the same policy as this screen.
	 */
	private Bundle getWallpaperChooserBundle() {
		Bundle args = new Bundle();
        Policy.FetchValues.addPolicyFetchValues(args, getPolicyFetchValues());
		return args;
	}
	
	/**
	 * The label shows the formatted end date only while isMuteEnabledAndValidate is true;
	 * otherwise it is hidden and the switch is unchecked.
	 */
	private void invalidateMuteComponents() {
        if (mPolicy.isMuteEnabledAndValidate()) {
            String dateMute = DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(getActivity(), mPolicy.getMuteDate());
            mMuteDate.setText(dateMute);
            mMuteDate.setVisibility(View.VISIBLE);
            setMuteSwitchChecked(true);
        } else {
            mMuteDate.setVisibility(View.GONE);
            setMuteSwitchChecked(false);
        }
    }
	
    private void setupSaveMediaSwitchState() {
        Policy policy = getPolicy();
        mSaveMedia.setChecked(policy.enableSaveIncomingMedia());
    }

    private void setMuteSwitchChecked(boolean checked) {
        mSwitchCompatMute.setChecked(checked);
    }

    /**
     * A new repository and a new fetch on every call, keyed by login and chat type.
     */
    private Policy getPolicy() {
        Policy.FetchValues fV = getPolicyFetchValues();
        PoliciesRepository policiesRepository = new PoliciesRepository();
        return policiesRepository.fetch(fV);
    }
    
    private void onClickCustomNotifications() {
    	Intent intent = new Intent(getActivity(),CustomNotificationsActivity.class);
    	Policy.FetchValues.addPolicyFetchValues(intent, getPolicyFetchValues());
    	getActivity().startActivity(intent);
    }
    
	/**
	 * The number goes in under the "number" key here, while the gallery and map screens read it
	 * from "contactnumber".
	 */
	private void onClickStarredMessages() {
		Intent intent = new Intent(getActivity(),StarredMessagesActivity.class);
    	intent.putExtra(KEY_NUMBER, mNumber);
    	intent.putExtra("chattype", getChatType() );
    	getActivity().startActivity(intent);	
	}
	
	private void onClickMediaLinksDocs() {
    	Intent intent = new Intent(getActivity(),GalleryActivity.class);
    	intent.putExtra("contactnumber", mNumber);
    	intent.putExtra("chattype", getChatType() );
    	getActivity().startActivity(intent);
    }
	
	private void onClickRecentLocations() {
    	Intent intent = new Intent(getActivity(),MapActivityMultiMarkers.class);
    	intent.putExtra("contactnumber", mNumber);
    	intent.putExtra("chattype", getChatType() );
    	getActivity().startActivity(intent);
	}

    private void onCheckedSaveIncomingMedia(boolean isChecked) {
        Policy policy = getPolicy();
        policy.setSaveIncomingMedia(isChecked);
        policy.save();
    }

    /**
     * A count of zero shows the "none" string resource instead of the digit 0.
     */
    protected void setMediaLinksAndDocsCount(int mMediaLinksAndDocsCount) {
        if(mMediaLinksAndDocsCount == 0) {
            mMediaLinksDocsNumber.setText(R.string.contact_info_none);
        } else {
            mMediaLinksDocsNumber.setText(String.valueOf(mMediaLinksAndDocsCount));
        }
    }

    protected void setStarredMessagesCount(int mStarredMessagesCount) {
        if(mStarredMessagesCount == 0) {
            mMStarredMessagesNumber.setText(R.string.contact_info_none);
        } else {
            mMStarredMessagesNumber.setText(String.valueOf(mStarredMessagesCount));
        }
    }

    protected void setRecentLocationsCount(int mRecentLocationsCount) {
        if(mRecentLocationsCount == 0) {
            mRecentLocationsNumber.setText(R.string.contact_info_none);
        } else {
            mRecentLocationsNumber.setText(String.valueOf(mRecentLocationsCount));
        }
    }
    
    private void onClickPersonalDetails() {
    	Intent intent = new Intent(getActivity(),PersonalDetailsActivity.class);
    	PersonalDetailsActivity.setExtraLogin(intent, mLogin);
    	getActivity().startActivity(intent);
    }

    /**
     * Group chats show recent locations and hide personal info, share, block and email; free chats
     * do the reverse.
     */
    private void setupChatType() {
        if(getChatType() == ChatType.GROUP_CHAT) {
            mPersonalInfoLayout.setVisibility(View.GONE);
            mRecentLocations.setVisibility(View.VISIBLE);
            mShareContacts.setVisibility(View.GONE);
            mBlockContact.setVisibility(View.GONE);
            mEmailChat.setVisibility(View.GONE);
        } else {
            mPersonalInfoLayout.setVisibility(View.VISIBLE);
            mRecentLocations.setVisibility(View.GONE);
            mShareContacts.setVisibility(View.VISIBLE);
            mBlockContact.setVisibility(View.VISIBLE);
            mEmailChat.setVisibility(View.VISIBLE);
        }
    }
    
    private Policy.FetchValues getPolicyFetchValues() {
        // The second value is 0 for a free chat and 1 for a group chat, so the same login can have
        // one policy of each kind.
        return (getChatType() == ChatType.FREE_CHAT) ? new Policy.FetchValues(mLogin, 0) : new Policy.FetchValues(mLogin, 1);
    }
    
    /**
     * Reads the path from a freshly fetched policy, so the thumbnail reflects what was just saved
     * in onActivityResult.
     */
    private void setupBackgroundImage() {
    	Policy policy = getPolicy();
		String uriPath = policy.getBackgroundImage() ;
		AppImageLoader.getInstance().displayImage(uriPath, mBackgroundImage, AppImageLoader.OPTIONS_POLICY_THUMB_WALLPAPER);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The wallpaper dialog reports either a chosen image URI in "extra_uri" or a reset. Both
		// change mPolicy, save it and reload the thumbnail; a reset stores an empty path.
		if(requestCode == DIALOG_FRAGMENT_REQUEST_CODE) {
			switch (resultCode) {
			case WallpaperChooserBottomDialog.RESULT_URI_IMAGE:
				Uri uri = data.getParcelableExtra("extra_uri");
				mPolicy.setBackgroundImage(uri.toString(), true);
				mPolicy.save();
				setupBackgroundImage();
				break;
			case WallpaperChooserBottomDialog.RESULT_RESET:
				mPolicy.setBackgroundImage("", true);
				mPolicy.save();
				setupBackgroundImage();
				break;
			default:
				break;
			}
		}
		else if(requestCode == SHARE_CONTACT_REQUEST_CODE)
        {
            if(resultCode == Activity.RESULT_OK)
            {

                // Falls back to -1 when the picker sends no "contact_id" extra.
                long contactID = data.getLongExtra("contact_id", -1);

                String lookUpId = data.getStringExtra("contact_lookup_key");

                // Builds a vCard from the picked contact and sends it to this chat's first phone
                // URI with EMAIL_MSG_TYPE, handing mContact on as well.
                Intent i =  CreateVcardFromContactActivity.newInstance(getActivity(), contactID,
                        lookUpId, mContact.getFirstPhone().getUri(), EMAIL_MSG_TYPE,
                        null, mContact);

                startActivityForResult(i, VCARD_REQUEST_CODE);
            }
        }

        // Called after local handling, so every request code, including VCARD_REQUEST_CODE, still
        // reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        CursorLoader cursorLoader = null;
        switch (i) {
            case MESSAGES_COUNT_LOADER:
                cursorLoader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI,
                		PROJECTION,
                		IMAGE_AND_DOCS_SELECTIONS,
                        new String[]{mNumber}, null);
                break;
            case STARRED_MESSAGES_COUNT:
                cursorLoader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI,
                        PROJECTION,
                        STARRED_MESSAGES_SELECTION,
                        new String[]{mNumber}, null);
                break;
            case RECENT_LOCATIONS_COUNT:
                 cursorLoader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI,
                        PROJECTION,
                        RECENT_LOCATIONS_SELECTION,
                        new String[]{mNumber}, null);
                break;
            default:
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case MESSAGES_COUNT_LOADER:
                // moveToFirst is false on an empty cursor, in which case the label keeps its
                // current text.
                if(cursor.moveToFirst()) {
                    setMediaLinksAndDocsCount(cursor.getInt(0));
                }
                break;
            case STARRED_MESSAGES_COUNT:
            	if(cursor.moveToFirst()) {
                    setStarredMessagesCount(cursor.getInt(0));
                }
                break;
            case RECENT_LOCATIONS_COUNT:
            	if(cursor.moveToFirst()) {
                    setRecentLocationsCount(cursor.getInt(0));
                }
                break;
            default:
                break;
        }
    }

    /**
     * No cursor is kept in a field, so there is nothing to release when a loader is reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        
    }
}
