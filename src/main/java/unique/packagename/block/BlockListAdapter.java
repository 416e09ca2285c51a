/*
 * Feeds a ListView with one row per contact, showing an avatar, the display name and a
 * "+"-prefixed number. Row views are recycled through a ViewHolder stored in each view's tag.
 * reloadList removes a row from the same list instance the constructor received.
 */
package unique.packagename.block;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.util.List;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

public class BlockListAdapter extends BaseAdapter {
	/**
	 * The caller's list itself, not a copy, so reloadList's removal also changes that list.
	 */
	List<Contact> mList;
	Context mContext;
	protected final LayoutInflater mLayoutInflater;
	private AppImageLoader mAppImageLoader;

	/**
	 * Removes the entry at position and tells the ListView to redraw. A position out of range
	 * throws IndexOutOfBoundsException.
	 */
	public void reloadList(int position) {
		mList.remove(position);
		this.notifyDataSetChanged();
	}

	public BlockListAdapter(Context mContext, List<Contact> mList) {
		this.mList = mList;
		this.mContext = mContext;

		mAppImageLoader = AppImageLoader.getInstance();

		mLayoutInflater = LayoutInflater.from(mContext);

	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Contact getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart only by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder;

		final Contact contact = this.getItem(position);
		String displayname = contact.getDisplayName();
		String number = contact.getFirstBuddyPhone().getNumber();

		// A new row is inflated and its child views are cached in a holder. A recycled row reuses
		// the holder from its tag instead of calling findViewById again.
		if (convertView == null) {
			view = mLayoutInflater.inflate(R.layout.block_list_row, null);
			holder = new ViewHolder();

			holder.avatar = (ImageView) view.findViewById(R.id.avatar_image);

			holder.name = (TextView) view.findViewById(R.id.row_name);
			holder.number = (TextView) view.findViewById(R.id.row_number);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		if (contact.getDisplayName() != null) {
			setName(holder, displayname);
			mAppImageLoader.displayPhoto(contact.getThumbnailUri(), holder.avatar, contact.getDisplayName());
		} else {
			setName(holder, "");
			mAppImageLoader.cancelDisplayTask(holder.avatar);
			holder.avatar.setImageDrawable(null);
		}

		if (contact != null) {
			setNumber(holder, number);
		}

		return view;
	}

	private void setName(ViewHolder viewHolder, String name) {
		viewHolder.name.setText(name);
	}

	private void setNumber(ViewHolder viewHolder, String number) {
		// Prepends a plus sign, so a stored number 48123 is shown as "+48123".
		viewHolder.number.setText("+" + number);
	}

	protected class ViewHolder {
		public ImageView avatar;

		public TextView name;
		public TextView number;
	}
}
