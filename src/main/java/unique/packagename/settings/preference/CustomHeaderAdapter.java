/*
 * Turns settings headers into list rows. Each getView() call inflates the given layout unless a
 * recycled row is offered, then fills icon, title and summary from the header and shows or hides
 * the divider by the constructor flag.
 */
package unique.packagename.settings.preference;

import android.content.Context;
import android.preference.PreferenceActivity.Header;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import unique.packagename.R;

/**
 * The rows of the settings headers: icon, title and summary in the given layout, with a divider
 * line under each row when asked for.
 */
public class CustomHeaderAdapter extends ArrayAdapter<Header> {

	private final LayoutInflater mInflater;
	private final int mLayout;
	private final boolean mShowDivider;

	public CustomHeaderAdapter(Context context, List<Header> headers, int layout, boolean showDivider) {
		// Resource id 0 since getView() inflates its own layout and never uses the ArrayAdapter's.
		super(context, 0, headers);
		mInflater = LayoutInflater.from(context);
		mLayout = layout;
		mShowDivider = showDivider;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep earlier visibility, so each view below gets its visibility set
		// explicitly.
		View view = convertView != null ? convertView : mInflater.inflate(mLayout, parent, false);
		Header header = getItem(position);

		ImageView icon = (ImageView) view.findViewById(R.id.header_icon);
		// Icon resource 0 means no icon, and the icon takes no space.
		if (header.iconRes != 0) {
			icon.setImageResource(header.iconRes);
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}

		((TextView) view.findViewById(R.id.header_title)).setText(header.getTitle(getContext().getResources()));

		TextView summary = (TextView) view.findViewById(R.id.header_summary);
		CharSequence summaryText = header.getSummary(getContext().getResources());
		summary.setText(summaryText);
		// A null or empty summary is hidden so the title stands alone.
		summary.setVisibility(TextUtils.isEmpty(summaryText) ? View.GONE : View.VISIBLE);

		view.findViewById(R.id.header_divider).setVisibility(mShowDivider ? View.VISIBLE : View.GONE);
		return view;
	}
}
