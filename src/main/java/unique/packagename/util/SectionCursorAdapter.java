package unique.packagename.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A CursorAdapter that puts a header row before each run of rows of one group. The group of a row
 * is the text of one cursor column, shown in the header (a TextView layout) as
 * getGroupCustomFormat(group) gives it; rows whose formatted groups are equal share a header.
 * Headers have view type 0, rows type 1.
 */
public abstract class SectionCursorAdapter extends CursorAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private final LayoutInflater mInflater;
	private final int mHeaderLayout;
	private final int mGroupColumn;
	/** For each adapter position: the cursor position, or -1 for a header. */
	private final List<Integer> mCursorPositions = new ArrayList<Integer>();
	/** For each adapter position: the header text (null for rows). */
	private final List<String> mHeaders = new ArrayList<String>();

	public SectionCursorAdapter(Context context, Cursor cursor, int headerLayout, int groupColumn) {
		super(context, cursor, 0);
		mInflater = LayoutInflater.from(context);
		mHeaderLayout = headerLayout;
		mGroupColumn = groupColumn;
		buildSections();
	}

	/**
	 * @return the header text of a group (the column's text)
	 */
	public abstract String getGroupCustomFormat(Object group);

	private void buildSections() {
		mCursorPositions.clear();
		mHeaders.clear();
		Cursor cursor = getCursor();
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		int saved = cursor.getPosition();
		String lastHeader = null;
		for (int i = 0; cursor.moveToPosition(i); i++) {
			String header = getGroupCustomFormat(cursor.getString(mGroupColumn));
			if (i == 0 || !equal(header, lastHeader)) {
				mCursorPositions.add(-1);
				mHeaders.add(header);
				lastHeader = header;
			}
			mCursorPositions.add(i);
			mHeaders.add(null);
		}
		cursor.moveToPosition(saved);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private boolean isHeader(int position) {
		return mCursorPositions.get(position) < 0;
	}

	@Override
	public void notifyDataSetChanged() {
		buildSections();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCursorPositions.size();
	}

	@Override
	public Object getItem(int position) {
		return isHeader(position) ? mHeaders.get(position) : super.getItem(mCursorPositions.get(position));
	}

	@Override
	public long getItemId(int position) {
		return isHeader(position) ? -1 - position : super.getItemId(mCursorPositions.get(position));
	}

	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isHeader(position)) {
			View view = convertView != null ? convertView : mInflater.inflate(mHeaderLayout, parent, false);
			((TextView) view).setText(mHeaders.get(position));
			return view;
		}
		return super.getView(mCursorPositions.get(position), convertView, parent);
	}
}
