/*
 * Shows the badge dialog for one group chat. onCreate looks up the group by the id stored in the
 * fragment arguments. onCreateView then fills in the name and either a profile video or a photo.
 * For a video, a missing local file is downloaded on a background thread, and the thumbnail is
 * refreshed on the UI thread afterwards. A tap plays the local file, or streams from the server
 * while the file is absent or still downloading. getActions supplies two buttons, one opening the
 * chat and one opening its info screen. groupChatData is shared by every method and must be loaded
 * before onCreateView runs.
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.views.ImageViewer;
import unique.packagename.features.views.VideoViewer;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupChatBadgeFragment extends DetailsDialogFragment {
	/**
	 * newInstance stores the group id under this argument key, and onCreate reads it back with the
	 * same key.
	 */
	public static final String EXTRA_GROUP_ID = "group_id";

	/**
	 * Loaded in onCreate and read by every display and action method; onCreateView checks it for
	 * null before touching any view.
	 */
	private GroupChatThreadData groupChatData;

	/**
	 * The id travels in the arguments bundle, which the framework keeps when it re-creates the
	 * fragment; a constructor parameter would be lost.
	 */
	public static GroupChatBadgeFragment newInstance(String chatID) {
		GroupChatBadgeFragment fragment = new GroupChatBadgeFragment();
		Bundle data = new Bundle();
		data.putString(EXTRA_GROUP_ID, chatID);
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getArguments();
		String chatId = data.getString(EXTRA_GROUP_ID);
		// Must finish before onCreateView, which decides between video and photo from this object.
		groupChatData = GroupEntityImpl.getInstance().fetchGroup(getContext(), chatId);

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// When no group was found, the parent's view is returned with no name, video or photo
		// filled in.
		if (groupChatData != null) {

			mName.setText(getGCSubject());
			if (groupChatData.hasVideo()) {
				displayVideo();
			} else {
				displayPhoto();
			}
		}
		return view;
	}

	protected void displayVideo() {
		setVideoState(true);
		// With no video, the method only switches to the video section and sets up nothing else.
		if (groupChatData.hasVideo()) {
			mVideoIndicator.setImageResource(R.drawable.play_arrow_white);
			setBlinkingVideoView(groupChatData);
			setVideoThumb();
			// The thumbnail is set first, so it falls back to the server thumbnail while the file
			// is missing; the download callback calls setVideoThumb again once the download ends.
			downloadVideoIfNeeded(groupChatData);
			mVideoSection.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					openProfileVideoFullscreen();
				}
			});
		}
	}

	/**
	 * Whether a file exists at the video path decides the download. The flag is set before the
	 * thread starts, so a tap during the download streams instead of opening a partial file.
	 */
	private void downloadVideoIfNeeded(GroupChatThreadData groupChatData) {
		File file = new File(groupChatData.getVideoUri());
		if (!file.exists()) {
			mDownloadInProgress = true;
			downloadVideo();
		}
	}

	/**
	 * For an unseen video, any previous animation is cleared and the play animation is started;
	 * for a seen video, a running animation is cancelled.
	 */
	private void setBlinkingVideoView(GroupChatThreadData groupChatData) {
		if (!groupChatData.isVideoSeen()) {
			mVideoIndicator.clearAnimation();
			animationVideoIndicator =
				AnimationUtils.loadAnimation(getContext(), R.anim.profile_video_play);
			mVideoIndicator.startAnimation(animationVideoIndicator);
		} else if (animationVideoIndicator != null) {
			animationVideoIndicator.cancel();
			mVideoIndicator.clearAnimation();
		}
	}

	/**
	 * Picks the playback source. With the server URI created for "groupchat/" and gcId "abc", the
	 * streamed URI is that URI followed by "abc/video"; otherwise a file URI of the downloaded
	 * video is used.
	 */
	private void openProfileVideoFullscreen() {
		File file = new File(groupChatData.getVideoUri());
		Uri videoUri;
		if (mDownloadInProgress || !file.exists()) {
			// stream from the server while the local copy is missing or still downloading
			StringBuilder sb = new StringBuilder(
				VippieApplication.getWAServersProvider().createUri("groupchat/"));
			sb.append(groupChatData.getGcId());
			sb.append("/");
			sb.append("video");
			videoUri = Uri.parse(sb.toString());

		} else {
			videoUri = Uri.fromFile(file);
		}
		// Marked as seen before the viewer starts, so the blinking indicator has stopped on
		// return.
		setVideoAsSeen(groupChatData);
		startActivity(VideoViewer.newInstance(getContext(), videoUri));
	}

	/**
	 * getGCVideoAvatar runs off the main thread, and its result code decides whether the file is
	 * kept.
	 */
	private void downloadVideo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				int result = AvatarManager.getInstance()
					.getGCVideoAvatar(groupChatData.getVideoFileId());
				// Any other result removes the file at the video path, so later exists()
				// checks fall back to the remote thumbnail and streaming.
				if (result != AvatarManager.DOWNLOAD_OK) {
					File file = new File(groupChatData.getVideoUri());
					if (file.exists()) {
						file.delete();
					}
				}
				// Called after both success and failure, so the thumbnail is refreshed with
				// whatever file remains.
				notifyVideoAvatarDownloaded(GroupChatBadgeFragment.this);
			}

			private void notifyVideoAvatarDownloaded(final GroupChatBadgeFragment fragment) {
				// Nothing is posted when the fragment no longer has an activity.
				final Activity activity = fragment.getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The flag is cleared on the UI thread, the same thread on which
							// openProfileVideoFullscreen reads it.
							mDownloadInProgress = false;
							// The fragment may have been removed while the download ran, and then
							// there is no view to update.
							if (fragment.isAdded()) {
								setVideoThumb();
							}
						}
					});
				}
			}
		}).start();
	}

	private void setVideoAsSeen(GroupChatThreadData groupChatData) {
		groupChatData.setVideoSeen(true);
		setBlinkingVideoView(groupChatData);
	}

	/**
	 * Uses the downloaded file itself as the thumbnail source when it exists, and the server
	 * thumbnail URI otherwise; the listener ignores every loading event.
	 */
	private void setVideoThumb() {
		File file = new File(groupChatData.getVideoUri());
		String imageUri;
		if (file.exists()) {
			imageUri = groupChatData.getVideoUri();
		} else {
			imageUri = groupChatData.getVideoThumbUri();
		}
		AppImageLoader.getInstance().displayImage(imageUri, mVideo,
			AppImageLoader.OPTIONS_VIDEO_PROFILE_THUMBNAIL, new ImageLoadingListener() {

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
	 * Falls back to the generic group chat label when the subject is null or empty.
	 */
	private String getGCSubject() {
		String subject = groupChatData.getSubject();
		if (TextUtils.isEmpty(subject)) {
			subject = getString(R.string.msg_threads_group_chat);
		}
		return subject;
	}

	/**
	 * Returns two actions in a fixed order: open the chat, then open the group info. Each one
	 * finishes the hosting activity after starting its screen, so the badge closes.
	 */
	@Override
	protected List<DetailAction> getActions() {
		List<DetailAction> actions = new ArrayList<>();

		DetailAction freeChatAction = new DetailAction();
		freeChatAction.iconResId = R.drawable.contact_info_free_chat;
		freeChatAction.onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = GroupChatActivity.newInstance(getContext(), groupChatData.getGcId());
				startActivity(intent);
				getActivity().finish();
			}
		};
		actions.add(freeChatAction);

		DetailAction detailAction = new DetailAction();
		detailAction.iconResId = R.drawable.ic_info;
		detailAction.onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = GroupChatInfoActivity.newInstance(getContext(), groupChatData);
				startActivity(intent);
				getActivity().finish();
			}
		};
		actions.add(detailAction);

		return actions;
	}

	/**
	 * The null branch shows the default big photo. Otherwise the path is the "avatars/" folder
	 * plus gcId plus ".jpg", so gcId "abc" gives "<folder>abc.jpg", and a tap opens that same path
	 * full screen.
	 */
	private void displayPhoto() {
		setVideoState(false);
		if (groupChatData == null) {
			AppImageLoader.getInstance().displayImage(null, mPhoto,
				AppImageLoader.OPTIONS_BIG_PHOTO_WITH_DEFAULT);
		} else {
			final String photoPath = StorageUtils.getFolder("avatars/")
				+ groupChatData.getGcId() + ".jpg";

			AppImageLoader.getInstance().displayImage(photoPath, mPhoto);

			mPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					openBuddyPhotoFullscreen(photoPath);
				}
			});
		}
	}

	/**
	 * Exactly one of the video section and the photo is visible after each call.
	 */
	private void setVideoState(boolean willDisplayVideo) {
		if (willDisplayVideo) {
			mVideoSection.setVisibility(View.VISIBLE);
			mPhoto.setVisibility(View.GONE);
		} else {
			mVideoSection.setVisibility(View.GONE);
			mPhoto.setVisibility(View.VISIBLE);
		}
	}

	private void openBuddyPhotoFullscreen(String photoPath) {
		startActivity(ImageViewer.newInstance(getContext(), Uri.parse(photoPath)));
	}

}
