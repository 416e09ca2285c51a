/*
 * Loads the country list from string resources in onCreate, then fills a spinner with the country
 * names; the selected country sets the dialing-code label. The preselection tries "US", then the
 * code worked out from the bundled zone table, and a later match wins. register validates the
 * typed number with libphonenumber, using the selected country as its region. It then stores a new
 * user with the E.164 number, a device record and the country, and saves the country code in
 * separate preferences. Finally it requests any missing phone permissions and shows the
 * confirmation with the number in international format.
 */
package com.norvilia.yungo.view.signup;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.local_sp.UserPreference;
import com.norvilia.yungo.data.local_sp.model.Device;
import com.norvilia.yungo.data.local_sp.model.User;
import com.norvilia.yungo.utils.ConfigurationUtils;
import com.norvilia.yungo.utils.challenge_types.ChallengeTypes;
import com.norvilia.yungo.utils.country.Country;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The first sign-up step: a country (preselected from the time zone, else the locale) and a phone
 * number. Register checks the number, stores the user (phone, device, country) and the country's
 * ISO code, asks for the phone-state permissions the verification call needs and goes on to the
 * confirmation.
 */
public class SignupFragment extends Fragment {

    /**
     * Matches resource names of the form country_…_code; group 1, the middle part, finds the same
     * country's _name and _number strings.
     */
    private static final Pattern COUNTRY_CODE = Pattern.compile("country_(\\w+)_code");
    /**
     * Requested as a pair: if either one is missing, both are asked for.
     */
    private static final String[] PHONE_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS};

    /**
     * Sorted by name; spinner positions index this list directly.
     */
    private final List<Country> countries = new ArrayList<>();
    private Spinner mCountrySpinner;
    private TextView mCountryCodeTextView;
    private TextInputLayout mPhoneInputLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the view exists, since onCreateView builds the spinner from it.
        loadCountries();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        mCountrySpinner = view.findViewById(R.id.country_spinner);
        mCountryCodeTextView = view.findViewById(R.id.country_code_textview);
        mPhoneInputLayout = view.findViewById(R.id.phone_number_Input_layout);

        List<String> names = new ArrayList<>();
        int selected = 0;
        for (Country country : countries) {
            names.add(country.getName());
        }
        // The later code overrides the earlier one: the device's country wins when listed, else
        // "US", else index 0.
        for (String code : new String[]{"US", defaultCountryCode()}) {
            for (int i = 0; i < countries.size(); i++) {
                if (countries.get(i).getCode().equals(code)) {
                    selected = i;
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountrySpinner.setAdapter(adapter);
        mCountrySpinner.setSelection(selected);
        // Shows the code of the preselected country at once, as "+" followed by its number string.
        mCountryCodeTextView.setText("+" + countries.get(selected).getNumber());
        mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // position indexes countries, because names was built in the same order.
                mCountryCodeTextView.setText("+" + countries.get(position).getNumber());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        view.findViewById(R.id.register_button).setOnClickListener(v -> register());
        view.findViewById(R.id.termsConditions).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), UsageTermsActivity.class)));
        return view;
    }

    private void register() {
        // The spinner position is also the index into countries.
        Country country = countries.get(mCountrySpinner.getSelectedItemPosition());
        String input = mPhoneInputLayout.getEditText().getText().toString();
        if (TextUtils.isEmpty(input)) {
            mPhoneInputLayout.setError(getString(R.string.field_is_required));
            return;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number;
        try {
            // The country is the region used for numbers typed without "+"; a number starting with
            // "+" and a country code is read as written.
            number = util.parse(input, country.getCode());
        } catch (NumberParseException e) {
            // A parse failure is handled the same way as an invalid number.
            number = null;
        }
        // isValidNumber checks length and prefixes against the region's numbering data, not just
        // the digit count.
        if (number == null || !util.isValidNumber(number)) {
            mPhoneInputLayout.setError(getString(R.string.error_type_valid_number));
            return;
        }
        mPhoneInputLayout.setError(null);

        User user = new User();
        // E.164: "+", the country code and the national digits, with no spaces.
        user.setPhone(util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164));
        // Device type, device id and OS type, in that order.
        user.setDevice(new Device(ConfigurationUtils.getDeviceType().getValue(), deviceId(),
                ChallengeTypes.OsType.ANDROID.getValue()));
        user.setDefCountry(country);
        UserPreference.setUser(user);
        // The region of numbers written without "+" in contacts and call details
        requireContext().getSharedPreferences("country_code", Context.MODE_PRIVATE).edit()
                .putString("code", country.getCode()).apply();

        // Asked now so that the answer is in before VerificationFragment checks it.
        for (String permission : PHONE_PERMISSIONS) {
            // requestPermissions returns at once, and the step below moves on without waiting for
            // the answer.
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(requireActivity(), PHONE_PERMISSIONS, 1);
                // One request covers both permissions, so the loop stops at the first missing one.
                break;
            }
        }
        ((SignupActivity) requireActivity()).showStep(ConfirmationFragment.newInstance(
                util.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)));
    }

    private String deviceId() {
        String id = Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be empty; a random UUID is then used, which is new on each call.
        return TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
    }

    /** The countries of the country_&lt;x&gt;_{code,name,number} strings, by name. */
    private void loadCountries() {
        Resources res = getResources();
        String pkg = requireContext().getPackageName();
        // Reads the generated string fields; every name matching the pattern adds one country.
        for (Field field : R.string.class.getFields()) {
            Matcher m = COUNTRY_CODE.matcher(field.getName());
            if (!m.matches()) {
                continue;
            }
            // Each _code string needs its _name and _number strings. getIdentifier returns 0 for a
            // missing one, and getString then throws.
            int name = res.getIdentifier("country_" + m.group(1) + "_name", "string", pkg);
            int number = res.getIdentifier("country_" + m.group(1) + "_number", "string", pkg);
            try {
                // getInt(null) reads the static field, which holds the resource id.
                countries.add(new Country(res.getString(field.getInt(null)), res.getString(name), res.getString(number)));
            } catch (IllegalAccessException e) {
                // The R fields are public static, so this only wraps the checked exception.
                throw new IllegalStateException(e);
            }
        }
        // Compares by the default locale's collation, so accented names sort beside their plain
        // letters rather than after Z.
        Collator collator = Collator.getInstance();
        countries.sort((a, b) -> collator.compare(a.getName(), b.getName()));
    }

    /**
     * The ISO code of the country the time zone lies in (zone1970: zone to its countries; where a
     * zone spans several, the locale's country if it is one of them, else the first), else the
     * locale's country. The picker falls back to "US" when no country has that code.
     */
    private String defaultCountryCode() {
        String localeCode = Locale.getDefault().getCountry();
        String zone = TimeZone.getDefault().getID();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getResources().openRawResource(R.raw.zone1970), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Tab-separated rows: country codes, coordinates, zone id.
                String[] columns = line.split("\t");
                // Skips comment lines and rows with fewer than three columns.
                if (!line.startsWith("#") && columns.length > 2 && columns[2].equals(zone)) {
                    List<String> codes = Arrays.asList(columns[0].split(","));
                    // For a row listing "AA,BB", a locale country of "BB" gives "BB", while any
                    // other gives "AA".
                    return codes.contains(localeCode) ? localeCode : codes.get(0);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when no row matches the zone or the file can't be read.
        return localeCode;
    }
}
