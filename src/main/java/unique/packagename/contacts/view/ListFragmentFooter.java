package unique.packagename.contacts.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.ui.UIHelper;

/**
 * Last row of a contact list offering the typed text itself as the phone number to use.
 */
public class ListFragmentFooter extends LinearLayout {

    private final TextView mLabel;
    private String mNumber;

    public ListFragmentFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = UIHelper.getDpAsPx(context, 16);
        setPadding(padding, padding, padding, padding);
        mLabel = new TextView(context);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void changeText(String number) {
        mNumber = number;
        mLabel.setText(getContext().getString(R.string.contacts_use_typed_number, number));
    }

    /**
     * @return the typed number, without the label around it
     */
    public String getText() {
        return mNumber;
    }
}
