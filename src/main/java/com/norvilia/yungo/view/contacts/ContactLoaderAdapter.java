/*
 * Binds cached contacts to list rows showing a photo or initial letter, the name and one formatted
 * number. On each bind it reads the Yungo number list from the "contactModel" preferences and
 * prefers a contact number found there over the first stored number. Tapping the row or its
 * details button opens ContactDetailsActivity with the contact's id. That screen looks the id up
 * in the same cached contact list.
 */
package com.norvilia.yungo.view.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvilia.yungo.R;
import com.norvilia.yungo.model.ContactModel;
import com.github.ivbaranov.mli.MaterialLetterIcon;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;
import java.util.Objects;

public class ContactLoaderAdapter extends RecyclerView.Adapter<ContactLoaderAdapter.MyViewHolder> {

    private Context context;
    private boolean hasYungoNumber = false;
    private List<ContactModel> contactLoaderList;
    /**
     * Region for parsing numbers without a + prefix. It is read in onCreateViewHolder, which runs
     * before any bind.
     */
    private String countryPrefCode;

    public ContactLoaderAdapter(List<ContactModel> contactLoaderList, Context context) {
        this.contactLoaderList = contactLoaderList;
        this.context = context;
    }

    // Create ViewHolder by inflating the item view and passing it to viewholder constructor
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
        // Inflate the custom layout
        View contactListItem = LayoutInflater.from(parentView.getContext())
                .inflate(R.layout.contact_recycler_item, parentView, false);

        countryPrefCode = context.getSharedPreferences("country_code", Context.MODE_PRIVATE)
                .getString("code", "US").toUpperCase();

        return new MyViewHolder(contactListItem);
    }

    // Store data to viewholder when rebinding
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        // Get the contact based on position

        int id = contactLoaderList.get(position).getId();
        String contactName = contactLoaderList.get(position).getName();
        List<String> contactPhone = contactLoaderList.get(position).getMobileNumbers();
        String contactPhoto = contactLoaderList.get(position).getUri();

        // Holders are recycled, so each branch sets the visibility of both the photo and the
        // letter views.
        if (contactPhoto != null) {
            holder.contactPhoto.setImageURI(Uri.parse(contactPhoto));
            holder.contactPhoto.setVisibility(View.VISIBLE);
            holder.contactLetterView.setVisibility(View.GONE);
            holder.contactLetterBg.setVisibility(View.GONE);
        } else {
            holder.contactLetterView.setVisibility(View.VISIBLE);
            holder.contactPhoto.setVisibility(View.GONE);
            holder.contactLetterBg.setVisibility(View.VISIBLE);
            if (contactName != null) {
                holder.contactLetterView.setLetter(contactName);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space in the row when there is no
                // name.
                holder.contactLetterView.setVisibility(View.INVISIBLE);
            }

            holder.contactLetterView.setShapeColor(Color.TRANSPARENT);
        }

        // Read on every bind. A missing preference leaves an empty array, so no number matches.
        SharedPreferences yungoPref = context.getSharedPreferences("contactModel", Context.MODE_PRIVATE);
        String yungoNumbers = yungoPref.getString("numbers-yungo", null);


        String[] yungoSplit = new String[0];
        if (yungoNumbers != null) {
            // Strips brackets and spaces and splits on commas, so "[a, b]" gives {"a", "b"}.
            yungoSplit = yungoNumbers.replaceAll("\\[| |\\]", "").split(",");
        }

        // Requires at least one stored number. The last number found in the Yungo list replaces
        // the first.
        String contactNumber = contactPhone.get(0);
        for (int i = 0; i < contactPhone.size(); i++) {
            for (int j = 0; j < yungoSplit.length; j++) {

                if (Objects.equals(contactPhone.get(i), yungoSplit[j])) {
                    contactNumber = yungoSplit[j];
                    hasYungoNumber = true;
                }
            }
        }

        holder.contactName.setText(contactName);

        try {
            // Shown as a plus sign, the country code, a space and the national number, e.g.
            // "5551234" with region US gives "+1 5551234".
            Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(contactNumber, countryPrefCode);
            String phoneFormat = "+" + phoneNumber.getCountryCode() + " " + PhoneNumberUtil.getInstance().getNationalSignificantNumber(phoneNumber);

            holder.contactPhone.setText(phoneFormat);
        } catch (NumberParseException e) {
            e.printStackTrace();

            // If parsing fails, the first stored number is shown unformatted, even when a Yungo
            // number was chosen.
            holder.contactPhone.setText(contactPhone.get(0));
        }

        // The button and the whole row open the same details screen with the same id.
        holder.contactDetailsButton.setOnClickListener(view -> {
            Intent i = new Intent(view.getContext(), ContactDetailsActivity.class);
            i.putExtra("contactId", id);
            view.getContext().startActivity(i);
        });

        holder.itemView.setOnClickListener(view -> {
            Intent i = new Intent(view.getContext(), ContactDetailsActivity.class);
            i.putExtra("contactId", id);
            view.getContext().startActivity(i);
        });
    }

    @Override
    public int getItemCount() {
        return contactLoaderList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView contactName;
        TextView contactPhone;

        SimpleDraweeView contactPhoto;
        MaterialLetterIcon contactLetterView;
        ImageView contactLetterBg;

        ImageView contactDetailsButton;

        public MyViewHolder(View itemView) {
            super(itemView);

            contactName = itemView.findViewById(R.id.name);
            contactPhone = itemView.findViewById(R.id.phone);

            contactPhoto = itemView.findViewById(R.id.contact_image);
            contactLetterView = itemView.findViewById(R.id.contact_initaials);
            contactLetterBg = itemView.findViewById(R.id.contact_letter_bg);

            contactDetailsButton = itemView.findViewById(R.id.contact_details_button);
        }
    }
}
