/*
 * Lets the user rename or delete one map marker. The text field is bound to whichever marker
 * setActiveMarker last passed in, and each keystroke is written straight into that marker's title,
 * redrawing its info window if it is open. The delete button removes the marker from the map and,
 * when the host is a MapActivity, hides this fragment and drops the marker from the activity's
 * list. Showing or hiding the fragment shows or hides the soft keyboard. The views exist only
 * after onCreateView, so setActiveMarker and showKeyboardOnEditText need it to have run first.
 */
package unique.packagename.features.geolocation;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.Marker;

import unique.packagename.R;
import unique.packagename.util.StringUtils;

public class EditMarkerTitleFragment extends Fragment {

	private EditText editTitle;
	private ImageButton removeButton;
	private Marker activeMarker;

	/**
	 * Holds this fragment so the anonymous click listener can hand it to the activity; set in
	 * onCreateView.
	 */
	private Fragment mFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mFragment = this;

		View view = inflater.inflate(R.layout.map_edittitle_fragment, container, false);

		editTitle = (EditText) view.findViewById(R.id.map_edittitle_edit);
		removeButton = (ImageButton) view.findViewById(R.id.map_edittitle_delete);

		setListeners();
		setTextWatcherTo(editTitle);

		return view;
	}

	private void setListeners() {

		removeButton.setOnClickListener(new View.OnClickListener() {

			// Captured once, when the listener is built in onCreateView, not at click time.
			Activity activity = getActivity();

			@Override
			public void onClick(View v) {

				if (activeMarker != null) {
					activeMarker.remove();
					if (activity instanceof MapActivity) {
						((MapActivity) activity).toggleFragmentShowHide(mFragment, 0);
						((MapActivity) activity).removeMarkerFromList(activeMarker);
					}
					// Cleared so later typing and further clicks do nothing until a new marker is
					// set.
					activeMarker = null;
				}
			}
		});
	}

	private void setTextWatcherTo(EditText source) {

		TextWatcher mTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {

				if (activeMarker != null) {

					activeMarker.setTitle(text.toString());

					if (activeMarker.isInfoWindowShown()) {
						refreshMarkerInfoWindow(activeMarker);
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable text) {

			}
		};
		source.addTextChangedListener(mTextWatcher);
	}

	/**
	 * An open info window does not pick up a new title by itself; hiding and reshowing it redraws
	 * the text. Nothing happens while the window is closed.
	 */
	private void refreshMarkerInfoWindow(Marker marker) {
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
			marker.showInfoWindow();
		}
	}

	public void setActiveMarker(final Marker marker) {
		activeMarker = marker;
		if (marker != null) {
			String title = "";
			if (!StringUtils.isNullOrEmpty(marker.getTitle())) {
				title = marker.getTitle();
			}

			// Clearing and then appending leaves the cursor after the text. Both steps fire the
			// watcher with activeMarker already set, so the marker's title goes to empty and back;
			// a marker whose title was null ends up with an empty title.
			editTitle.setText("");
			editTitle.append(title);
		}
	}

	public Marker getActiveMarker() {
		return activeMarker;
	}

	/**
	 * Empty when no marker is set; otherwise the marker's title as it stands, which may be null.
	 */
	public String getActiveText() {
		if (activeMarker == null) {
			return "";
		} else {
			return activeMarker.getTitle();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			showKeyboardOnEditText();
		} else {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
		}
	}

	public void showKeyboardOnEditText() {
		editTitle.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which the hidden branch
		// of onHiddenChanged does.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
}
