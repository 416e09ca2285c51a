/*
 * Fills the rows of a search results list from FoundUser entries, using one of three row layouts
 * chosen by the adapter type fixed at construction. getView reuses row views through a ViewHolder
 * stored as the view tag, then passes the entry to the binder for that type. Each binder picks the
 * first non-empty text for each row and then either loads a cached thumbnail for the user's login
 * or shows the default avatar. setEntries replaces the list without notifying, so the list view
 * does not refresh until notifyDataSetChanged is called; clearAdapter empties the list in place
 * and does notify.
 */
package unique.packagename.features.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class SearchListAdapter extends BaseAdapter {

    /**
     * Selects the row layout in getView; any value other than these three falls through to the
     * mail layout.
     */
    public static final int TYPE_VIPPIE_ID = 1;
    public static final int TYPE_PHONE_NO = 2;
    public static final int TYPE_MAIL = 3;

    private AppImageLoader imageLoader;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Holds the caller's list by reference, so clearAdapter also empties the list that was passed
     * to setEntries; null until setEntries is called, and getCount then reports zero rows.
     */
    private ArrayList<FoundUser> mEntries;
    private int mAdapterType;

    public SearchListAdapter(Context context, int adapterType) {
        mAdapterType = adapterType;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        imageLoader = AppImageLoader.getInstance();
    }

    public void setEntries(ArrayList<FoundUser> entries) {
        mEntries = entries;
    }

    @Override
    public int getCount() {
        return mEntries != null ? mEntries.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Does nothing when no list has been set, so no change is signalled in that case.
     */
    public void clearAdapter() {
        if (mEntries != null) {
            mEntries.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Inflated with a null parent; the holder is built only here, and recycled rows take
            // it from the tag.
            convertView = mLayoutInflater.inflate(R.layout.search_list_row, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.search_row_avatar);
            holder.firstRow = (TextView) convertView.findViewById(R.id.search_first_row);
            holder.secondRow = (TextView) convertView.findViewById(R.id.search_second_row);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FoundUser entry = mEntries.get(position);

        switch (mAdapterType) {
        case TYPE_VIPPIE_ID:
            convertView = getVippieIDView(mEntries.get(position), convertView, holder);
            break;
        case TYPE_PHONE_NO:
            convertView = getPhoneNumberView(entry, convertView, holder);
            break;
        case TYPE_MAIL:
            convertView = getMailView(entry, convertView, holder);
            break;
        default:
            convertView = getMailView(entry, convertView, holder);
            break;
        }
        return convertView;
    }

    /**
     * The second row always shows the email, and the first row takes the first usable of name,
     * phone, email, then country. For example, first name "Ann" and an empty last name give "Ann
     * ", which survives trimming, while two empty names give " ", which trims to empty and falls
     * through to the phone number.
     */
    private View getMailView(FoundUser entry, View convertView, ViewHolder holder) {
        holder.secondRow.setText(entry.getEmail());
        String firstLastName = entry.getFirstName() + " " + entry.getLastName();
        if (!StringUtils.isNullOrEmptyWhenTrimmed(firstLastName)) {
            holder.firstRow.setText(firstLastName);
            holder.firstRow.setVisibility(View.VISIBLE);
        } else if (!StringUtils.isNullOrEmpty(entry.getPhoneNumber())) {
            holder.firstRow.setText(entry.getPhoneNumber());
            holder.firstRow.setVisibility(View.VISIBLE);
        } else if (!StringUtils.isNullOrEmpty(entry.getEmail())) {
            holder.firstRow.setText(entry.getEmail());
            holder.firstRow.setVisibility(View.VISIBLE);
        } else {
            holder.firstRow.setText(entry.getCountry());
            holder.firstRow.setVisibility(View.VISIBLE);
        }

        // The same avatar rule closes all three binders: a thumbnail is looked up only when the
        // entry reports an existing file.
        if (entry.isFileExist()) {
            loadAvatarIfFound(entry.getLogin(), holder.avatar, firstLastName);
        } else {
            resetAvatarToDefault(holder.avatar, firstLastName);
        }

        return convertView;
    }

    private View getPhoneNumberView(FoundUser entry, View convertView, ViewHolder holder) {
        // Prefixes a plus sign, so a stored "48123" is shown as "+48123"; the second row follows
        // the same fallback order as the mail view.
        holder.firstRow.setText(String.format("+%s", entry.getPhoneNumber()));

        String firstLastName = entry.getFirstName() + " " + entry.getLastName();
        if (!StringUtils.isNullOrEmptyWhenTrimmed(firstLastName)) {
            holder.secondRow.setText(firstLastName);
            holder.secondRow.setVisibility(View.VISIBLE);
        } else if (!StringUtils.isNullOrEmpty(entry.getPhoneNumber())) {
            holder.secondRow.setText(String.format("+%s", entry.getPhoneNumber()));
            holder.secondRow.setVisibility(View.VISIBLE);
        } else if (!StringUtils.isNullOrEmpty(entry.getEmail())) {
            holder.secondRow.setText(entry.getEmail());
            holder.secondRow.setVisibility(View.VISIBLE);
        } else {
            holder.secondRow.setText(entry.getCountry());
            holder.secondRow.setVisibility(View.VISIBLE);
        }

        if (entry.isFileExist()) {
            loadAvatarIfFound(entry.getLogin(), holder.avatar, firstLastName);
        } else {
            resetAvatarToDefault(holder.avatar, firstLastName);
        }
        return convertView;
    }

    private View getVippieIDView(FoundUser entry, View convertView, ViewHolder holder) {
        String firstLastName = entry.getFirstName() + " " + entry.getLastName();

        // Shows the full name only when both parts are non-empty and neither equals "NULL" in any
        // letter case; otherwise it uses the user name, then the phone number with its plus sign.
        if (!TextUtils.isEmpty(entry.getFirstName()) && !TextUtils.isEmpty(entry.getLastName())
                && !entry.getFirstName().equalsIgnoreCase("NULL")
                && !entry.getLastName().equalsIgnoreCase("NULL")) {
            holder.firstRow.setText(firstLastName);
        } else if (!TextUtils.isEmpty(entry.getUserName())) {
            holder.firstRow.setText(entry.getUserName());
        } else {
            holder.firstRow.setText(entry.getPhoneNumberWithPlus());
        }
        holder.firstRow.setVisibility(View.VISIBLE);

        String secondRowText;
        // Country and city are both required here, under the same "NULL" check as the names, and
        // are shown as "country, city".
        if (!TextUtils.isEmpty(entry.getCountry()) && !TextUtils.isEmpty(entry.getCity())
                && !entry.getCountry().equalsIgnoreCase("NULL")
                && !entry.getCity().equalsIgnoreCase("NULL")) {
            secondRowText = String.format("%s, %s", entry.getCountry(), entry.getCity());
        } else if (!StringUtils.isNullOrEmpty(entry.getPhoneNumber())) {
            secondRowText = String.format("+%s", entry.getPhoneNumber());
        } else if (!StringUtils.isNullOrEmpty(entry.getEmail())) {
            secondRowText = entry.getEmail();
        } else {
            secondRowText = "";
        }
        SpannableString secondRowSpannable = new SpannableString(secondRowText);
        // The 0.8 size and grey colour spans cover the whole text; for the empty fallback they
        // cover zero characters.
        secondRowSpannable.setSpan(new RelativeSizeSpan((float) 0.8), 0, secondRowText.length(), 0);
        secondRowSpannable
                .setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.yungo_grey_600)), 0, secondRowText.length(), 0);
        holder.secondRow.setText(secondRowSpannable);
        holder.secondRow.setVisibility(View.VISIBLE);

        if (entry.isFileExist()) {
            loadAvatarIfFound(entry.getLogin(), holder.avatar, firstLastName);
        } else {
            resetAvatarToDefault(holder.avatar, firstLastName);
        }
        return convertView;
    }

    private void loadAvatarIfFound(String login, ImageView avatar, String name) {
        // An empty login leaves the avatar view unchanged, so a recycled row keeps the image it
        // showed before.
        if (!TextUtils.isEmpty(login)) {
            loadAvatar(login, avatar, name);
        }
    }

    private void loadAvatar(String login, ImageView avatar, String name) {
        try {
            // The thumbnail path is the temp folder followed by the login and "_thumbnail.jpg".
            String iconPath = StorageUtils.getFolder("temp/") + login + "_thumbnail.jpg";
            BufferedInputStream imageInputStream = new BufferedInputStream(new FileInputStream(iconPath));
            Bitmap av = null;
            try {
                if (imageInputStream != null) {
                    // decodeStream returns null for data it cannot decode, and av then stays null.
                    av = BitmapFactory.decodeStream(imageInputStream);
                }
            } finally {
                // Closes the stream in the finally block, so it is closed even when decoding
                // throws.
                try {
                    imageInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A file that cannot be decoded changes nothing. A decoded bitmap is set directly, and
            // the same path is then handed to the image loader together with the name.
            if (av != null) {
                avatar.setImageBitmap(av);
                imageLoader.displayPhoto(iconPath, avatar, name);
            }
        } catch (FileNotFoundException e) {
            // A missing thumbnail file falls back to the default avatar.
            resetAvatarToDefault(avatar, name);
            e.printStackTrace();
        }
    }

    private void resetAvatarToDefault(ImageView avatar, String name) {
        // Gives the image loader an empty path together with the display name instead of a file
        // path.
        imageLoader.displayPhoto("", avatar, name);
    }

    /**
     * Caches the row's three child views so that findViewById runs only when a row is first
     * inflated.
     */
    private static class ViewHolder {
        private ImageView avatar;
        private TextView firstRow;
        private TextView secondRow;

    }

}
