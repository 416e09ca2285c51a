/*
 * CountryAdapter variant whose closed spinner view shows the country name and flag in its own
 * layout, with an optional text colour passed in by the caller.
 */
package unique.packagename.registration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;

/**
 * Adapter for location choosing countries.
 */
@SuppressWarnings("rawtypes")
public class ChooseLocationCountryAdapter extends CountryAdapter {

    /**
     * -2 means no colour was given; getSpinnerView applies mColor only when it is not -2.
     */
    private int mColor = -2;

    public ChooseLocationCountryAdapter(Context ctx) {
        super(ctx);
    }

    public ChooseLocationCountryAdapter(Context ctx, int color) {
        super(ctx);
        mColor = color;
    }

    @Override
    protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_closed_label, null);
        }

        String entry = mEntries[position];
        TextView label = (TextView) convertView.findViewById(R.id.label);
        label.setText(prepareCountryName(entry));
        if (mColor != -2) label.setTextColor(mColor);
        updateFlag(convertView, entry);
        return convertView;
    }
}
