/*
 * Country spinner adapter for the phone-number sign-up screen. Its closed spinner row shows only
 * the selected country's dialling prefix.
 */
package unique.packagename.registration.signup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.registration.CountryAdapter;

public class NumberCountryAdapter extends CountryAdapter {
    public NumberCountryAdapter(Context context) {
        super(context);
    }

    @Override
    protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and the closed-item layout is inflated only when none is
        // passed in.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(
                    R.layout.sign_up_number_spinner_item_closed, null);
        }

        String entry = (String) getItem(position);
        // The prefix is the code that the inherited getCountryCodeFromLabel parses from the entry
        // label, with a plus in front; a code of 48 shows as "+48".
        String countryPrefix = "+" + getCountryCodeFromLabel(entry);
        TextView textViewCountryCode = ((TextView) convertView.findViewById(R.id.country_code));
        textViewCountryCode.setText(countryPrefix);
        return convertView;
    }
}
