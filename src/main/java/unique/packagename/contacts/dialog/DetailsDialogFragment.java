/*
 * Provides the shared badge dialog that subclasses fill with content and actions. onCreate sets a
 * title-less light dialog style, and onCreateView inflates details_dialog and binds the photo,
 * video, indicator, name and actions views into protected fields. onViewCreated then calls the
 * subclass's getActions and adds one equal-weight, fit-centered ImageView per action to the
 * actions row. Because of this order, a subclass that overrides onCreateView must call super first
 * to get the bound views. Its getActions runs after its own onCreateView returns.
 */
package unique.packagename.contacts.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Common parent for ContactBadgeFragment contains common (abstract)
 * functionality related to displaying details of contacts
 * */
public abstract class DetailsDialogFragment extends DialogFragment {

	protected ImageView mPhoto, mVideo, mVideoIndicator;
	protected RelativeLayout mVideoSection;

	protected TextView mName;

	protected LinearLayout mActions;

	public Animation animationVideoIndicator;

	/**
	 * Set by a subclass when it starts a download, and read on the UI thread to choose between a
	 * local file and a stream.
	 */
	protected boolean mDownloadInProgress = false;
	protected AppImageLoader mAppImageLoader;

	public DetailsDialogFragment() {
		mAppImageLoader = AppImageLoader.getInstance();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.details_dialog, container, false);
		mPhoto = (ImageView) v.findViewById(R.id.details_dialog_avatar);
		mVideo = (ImageView) v.findViewById(R.id.details_dialog_video);
		mVideoIndicator = (ImageView) v.findViewById(R.id.details_dialog_video_indicator);
		mVideoSection = (RelativeLayout) v.findViewById(R.id.details_dialog_video_section);
		mName = (TextView) v.findViewById(R.id.details_dialog_name);
		mActions = (LinearLayout) v.findViewById(R.id.details_dialog_actions);
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		List<DetailAction> actions = getActions();
		// One LayoutParams object with weight 1 is shared by every button, so the buttons split
		// the row's width evenly.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		for (DetailAction action : actions) {
			ImageView iv = new ImageView(getActivity());
			iv.setImageResource(action.iconResId);
			iv.setOnClickListener(action.onClickListener);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setLayoutParams(lp);
			mActions.addView(iv);
		}
	}

	protected abstract List<DetailAction> getActions();

	/**
	 * A plain holder pairing an icon resource with the click handler for one button in the actions
	 * row.
	 */
	class DetailAction {
		int iconResId;
		View.OnClickListener onClickListener;
	}
}
