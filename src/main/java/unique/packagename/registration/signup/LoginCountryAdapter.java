/*
 * Country spinner adapter for the login sign-up screen. Its closed spinner row shows the country
 * name and flag in a layout of its own instead of the view CountryAdapter builds.
 */
package unique.packagename.registration.signup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.registration.CountryAdapter;

public class LoginCountryAdapter extends CountryAdapter {
    public LoginCountryAdapter(Context context) {
        super(context);
    }

    @Override
    protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
        // The spinner may hand back a recycled row. Inflation happens only when it does not, and
        // with a null root the XML root's layout params are not applied against the parent. The
        // label and flag both come from the raw entry string via the inherited prepareCountryName
        // and updateFlag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(
                    R.layout.sign_up_login_spinner_item_closed, null);
        }

        String entry = (String) getItem(position);
        TextView textViewCountryName = ((TextView) convertView.findViewById(R.id.country_name));
        textViewCountryName.setText(prepareCountryName(entry));
        updateFlag(convertView, entry);
        return convertView;
    }
}
