/*
 * Shows a dialog fragment with a contact's big photo or profile video, the display name, and a row
 * of chat and call shortcuts. The arguments hold only the SIP URI and, when a contact was given,
 * its lookup key; onCreate reloads the contact from ContactsDAO with that key. The base class
 * inflates and binds the views, then onCreateView here fills them. After that, the base
 * onViewCreated asks getActions for the buttons. When the contact has a profile video and no local
 * file exists, a worker thread downloads it. The mDownloadInProgress flag tells
 * openProfileVideoFullscreen whether to play the local file or stream from the server until the
 * worker resets the flag on the UI thread.
 */
package unique.packagename.contacts.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAO;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.views.ImageViewer;
import unique.packagename.features.views.VideoViewer;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Dialog fragment showing a contact's photo or profile video together with quick actions
 * */
public class ContactBadgeFragment extends DetailsDialogFragment {

	private static final String TAG = ContactBadgeFragment.class.getSimpleName();

	private static final String EXTRA_URI = "EXTRA_URI";
	private static final String EXTRA_CONTACT_LOOKUP_KEY = "EXTRA_CONTACT_LOOKUP_KEY";

	/**
	 * Null when no lookup key was passed or the lookup found nothing; every display and action
	 * path checks for this.
	 */
	private Contact contact;
	/**
	 * Always read from the arguments in onCreate; used for the name when there is no contact and
	 * to choose between the external and internal action sets.
	 */
	private SipFormattedUri uri;
	private AppImageLoader appImageLoader = AppImageLoader.getInstance();

    /**
     * Only the contact's lookup key goes into the arguments, not the contact itself, so onCreate
     * fetches a fresh copy from the contacts store.
     */
    public static ContactBadgeFragment newInstance(SipFormattedUri sipUri, @Nullable Contact contact) {
        ContactBadgeFragment f = new ContactBadgeFragment();

        Bundle args = new Bundle();
        if (contact != null) {
            args.putString(EXTRA_CONTACT_LOOKUP_KEY, contact.getLookupKey());
        }
		args.putParcelable(EXTRA_URI, sipUri);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or empty key leaves contact null, and the badge then falls back to the URI's
        // display name and a photo view.
        String lookupKey = getArguments().getString(EXTRA_CONTACT_LOOKUP_KEY);
        if (!TextUtils.isEmpty(lookupKey)) {
            ContactsDAO contactsDAO = new ContactsDAO(getContext());
            contact = contactsDAO.fetchByLookupKey(lookupKey);
        }
		// Must be set here, before onCreateView and the base onViewCreated, because both read uri.
		uri = getArguments().getParcelable(EXTRA_URI);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

		// The video layout is chosen only for a known contact with a video, for example a contact
		// with hasVideo() true. A null contact or a contact without video gets the photo layout.
		String name = contact == null ? uri.getDisplayName() : contact.getDisplayName();
        if (contact == null) {
            displayPhoto();
        }
        else if (contact.hasVideo()) {
            displayVideo();
        }
        else {
            displayPhoto();
        }
        mName.setText(name);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Swaps the photo for the video section, starts or stops the unseen-video blink, shows a
     * thumbnail, and starts a download if the file is not on disk yet.
     */
    private void displayVideo() {
        setVideoState(true);
        if (contact.hasVideo()) {
            mVideoIndicator.setImageResource(R.drawable.play_arrow_white);
            setBlinkingVideoView(contact);
            setVideoThumb();
            downloadVideoIfNeeded(contact);
            mVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openProfileVideoFullscreen();
                }
            });
        }
    }

    public void openProfileVideoFullscreen() {
        Uri profileVideoUri;
        File profileVideo = new File(contact.getVideoUri());
        //if download is already finished
        if (!mDownloadInProgress && profileVideo.exists()) {
            profileVideoUri = Uri.fromFile(profileVideo);
        } else { //download is in progress, stream the video
            // The URL is the server URI built for "avatar/video", then a slash and the contact's
            // video file id; for example, id 42 makes the URL end in "/42".
            StringBuilder avatarVideoUrl = new StringBuilder(VippieApplication.getWAServersProvider().createUri("avatar/video"));
            avatarVideoUrl.append("/");
            avatarVideoUrl.append(contact.getVideoFileId());
            profileVideoUri = Uri.parse(avatarVideoUrl.toString());
        }
        // Marks the video as seen and stops the blinking indicator before the viewer opens.
        setVideoAsSeen(contact);
        startActivity(VideoViewer.newInstance(getContext(), profileVideoUri));
    }

    private void setVideoAsSeen(Contact contact) {
        contact.setVideoSeen(true);
        setBlinkingVideoView(contact);
    }

    private void downloadVideoIfNeeded(Contact contact) {
        // The flag is set before the thread starts, so a tap during the download streams the video
        // rather than reading a file that is only partly written.
        if (!new File(contact.getVideoUri()).exists()) {
            mDownloadInProgress = true;
            downloadVideo();
        }
    }

    private void downloadVideo() {
        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs on the worker thread. The contact's first phone login tells the avatar
                // manager which video to fetch.
                int result = AvatarManager.getInstance().downloadVideoAvatar(contact.getFirstPhone().getLogin());
                if (result != AvatarManager.DOWNLOAD_OK) {
                    // After a failed download, any file at the video path is deleted so that later
                    // exists() checks do not treat it as a finished video.
                    File profileVideo = new File(contact.getVideoUri());
                    if(profileVideo.exists()) {
                        profileVideo.delete();
                    }
                }
                // Runs whether or not the download succeeded, so the in-progress flag is always
                // cleared.
                notifyVideoAvatarDownloaded(ContactBadgeFragment.this);
            }

            private void notifyVideoAvatarDownloaded(final ContactBadgeFragment fragment) {
                // getActivity() is null once the fragment is detached, so it is read once and
                // checked before posting. isAdded() is checked again on the UI thread because the
                // fragment can detach before the posted runnable runs.
                final Activity activity = fragment.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDownloadInProgress = false;
                            if (fragment.isAdded()) {
                                setVideoThumb();
                            }
                        }
                    });
                }
            }
        });
        th.start();
    }

    /**
     * True shows only the video section and false shows only the photo; the two are never visible
     * together.
     */
    private void setVideoState(boolean state) {
        if (state) {
            mVideoSection.setVisibility(View.VISIBLE);
            mPhoto.setVisibility(View.GONE);
        } else {
            mVideoSection.setVisibility(View.GONE);
            mPhoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An unseen video reloads and starts the indicator animation; a seen one cancels it, but only
     * if an animation was created before.
     */
    private void setBlinkingVideoView(Contact contact) {
        if (!contact.isVideoSeen()) {
            mVideoIndicator.clearAnimation();
            animationVideoIndicator = AnimationUtils.loadAnimation(getContext(),
                    R.anim.profile_video_play);
            mVideoIndicator.startAnimation(animationVideoIndicator);
        }
        else if (animationVideoIndicator != null) {
            animationVideoIndicator.cancel();
            mVideoIndicator.clearAnimation();
        }
    }

    /**
     * The image loader gets the downloaded video file when it exists and the thumbnail URI
     * otherwise. This method is called again after a download, so the thumbnail changes to a frame
     * from the local file.
     */
    private void setVideoThumb() {
        String streamUri;
        File profileVideo = new File(contact.getVideoUri());
        if (profileVideo.exists()) {
            streamUri = contact.getVideoUri();
        } else {
            streamUri = contact.getVideoThumbUri();
        }

        mAppImageLoader.displayImage(streamUri, mVideo, AppImageLoader.OPTIONS_VIDEO_PROFILE_THUMBNAIL, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }
    
	/**
	 * Without a contact, a null URI is passed with the same options. The click handler opens the
	 * photo only when a contact with a photo URI exists.
	 */
	private void displayPhoto() {
		setVideoState(false);
        if (contact == null) {
            appImageLoader.displayImage(null, mPhoto, AppImageLoader.OPTIONS_BIG_PHOTO_WITH_DEFAULT);
        }
        else {
            appImageLoader.displayImage(contact.getPhotoUri(), mPhoto, AppImageLoader.OPTIONS_BIG_PHOTO_WITH_DEFAULT);
        }
		mPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBuddyPhotoFullscreen(contact);
			}
		});
	}


	/**
	 * Called by the base onViewCreated. An external URI gets chat and call; any other URI also
	 * gets video call. A known contact adds an info button last, so an internal URI with a contact
	 * yields four buttons: chat, call, video, info.
	 */
	@Override
	protected List<DetailAction> getActions() {
		List<DetailAction> actions;
		if (uri.isExternal()) {
			actions = getOffnetActions();
		}
		else {
			actions = getFreeActions();
		}
		if (contact != null) {
			DetailAction info = new DetailAction();
			info.iconResId = R.drawable.ic_info;
			info.onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
					// ContactInfoActivity is opened with the contact's database id, not the lookup
					// key used by this fragment.
					intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
					startActivity(intent);
				}
			};
			actions.add(info);
		}
		return actions;
	}

	/**
	 * Each of these actions starts its screen and then finishes the host activity, so the badge
	 * closes behind it.
	 */
	private List<DetailAction> getFreeActions() {
		List<DetailAction> actions = new ArrayList<>();
		DetailAction chat = new DetailAction();
		chat.iconResId = R.drawable.contact_info_free_chat;
		chat.onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = MessagesFragmentActivity.newInstance(getContext(), uri, contact);
				getContext().startActivity(intent);
				getActivity().finish();
			}
		};
		actions.add(chat);
		
		DetailAction free_call = new DetailAction();
		free_call.iconResId = R.drawable.contact_info_free_call;
		free_call.onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallActivity.makeOutgoingCall(getContext(), uri, contact, false);
				getActivity().finish();
			}
		};
		actions.add(free_call);
		
		DetailAction video_call = new DetailAction();
		video_call.iconResId = R.drawable.contact_info_free_video;
		video_call.onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallActivity.makeOutgoingCall(getContext(), uri, contact, true);
				getActivity().finish();
			}
		};
		actions.add(video_call);
		
		return actions;
	}
	
	/**
	 * The same chat and call actions as getFreeActions, with the same icons, but without video
	 * call.
	 */
	private List<DetailAction> getOffnetActions() {
		List<DetailAction> actions = new ArrayList<>();
		DetailAction chat = new DetailAction();
		chat.iconResId = R.drawable.contact_info_free_chat;
		chat.onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = MessagesFragmentActivity.newInstance(getContext(), uri, contact);
				getContext().startActivity(intent);
				getActivity().finish();
			}
		};
		actions.add(chat);
		
		DetailAction free_call = new DetailAction();
		free_call.iconResId = R.drawable.contact_info_free_call;
		free_call.onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallActivity.makeOutgoingCall(getContext(), uri, contact, false);
				getActivity().finish();
			}
		};
		actions.add(free_call);
		
		return actions;
	}

	/**
	 * Does nothing when there is no contact or no photo URI.
	 */
	private void openBuddyPhotoFullscreen(Contact contact) {
		if (contact != null && contact.getPhotoUri() != null) {
			startActivity(ImageViewer.newInstance(getContext(), Uri.parse(contact.getPhotoUri())));
		}
	}

}
