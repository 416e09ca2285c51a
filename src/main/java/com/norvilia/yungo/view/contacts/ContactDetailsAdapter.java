/*
 * Renders the contact details list built by ContactDetailsActivity, choosing a layout from each
 * model's type. Type 0 is a call-history row, 1 is a number card, and 2 or any other value is a
 * section item. The list is held by reference, so rows the activity appends later appear after
 * notifyDataSetChanged. Tapping a number card opens a CallTypeDialog with that card's Yungo flag,
 * digits-only destination, contact name and id.
 */
package com.norvilia.yungo.view.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.R;
import com.norvilia.yungo.view.dialogs.CallTypeDialog;

import java.util.List;

public class ContactDetailsAdapter extends RecyclerView.Adapter<ContactDetailsAdapter.MyViewHolder> {

    private Context context;
    /**
     * Shared with the activity by reference, not copied.
     */
    private List<ContactDetailsModel> contactDetailsList;

    public ContactDetailsAdapter(List<ContactDetailsModel> contactDetailsList, Context context) {
        this.contactDetailsList = contactDetailsList;
        this.context = context;
    }

    // Create ViewHolder by inflating the item view and passing it to viewholder constructor
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {

        // Unknown types fall back to the section layout, matching getItemViewType.
        switch (viewType) {
            case 0:
                View v0 = LayoutInflater.from(parentView.getContext())
                        .inflate(R.layout.contact_details_history_item, parentView, false);
                return new MyViewHolder(v0);
            case 1:

                View v1 = LayoutInflater.from(parentView.getContext())
                        .inflate(R.layout.contact_details_number_item, parentView, false);
                return new MyViewHolder(v1);

            case 2:

                View v2 = LayoutInflater.from(parentView.getContext())
                        .inflate(R.layout.contact_details_section_item, parentView, false);
                return new MyViewHolder(v2);

            default:
                View v3 = LayoutInflater.from(parentView.getContext())
                        .inflate(R.layout.contact_details_section_item, parentView, false);
                return new MyViewHolder(v3);
        }
    }

    // Store data to viewholder when rebinding
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final ContactDetailsModel data = contactDetailsList.get(position);

        switch (contactDetailsList.get(position).getType()) {

            case 0:
                holder.callTime.setText(data.getData().getCallTime());
                holder.callDuration.setText(data.getData().getCallDuration());
                break;

            case 1:
                holder.numberDigits.setText(data.getData().getContactNumber());
                holder.numberType.setText(data.getData().getContactType());
                // Joins the country name and the rate text with a comma. The rate text shows the
                // loading text until the activity's rate reply replaces it.
                holder.callPrice.setText(data.getData().getContactCountry() + ", " + data.getData().getCallPrice());

                // The card is read when tapped, so a Yungo flag set by a later rate reply is used.
                holder.itemView.setOnClickListener(view -> {

                    boolean isYungo = data.getData().isYungoNumber();
                    String destinationNumber = data.getData().getDestinationNumber();
                    String contactName = data.getData().getContactName();
                    int contactId = data.getData().getContactId();

                    new CallTypeDialog().showDialog(context, isYungo, destinationNumber, contactName, contactId);
                });


                break;

            // Section items carry no data to bind.
            case 2:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return contactDetailsList.size();
    }

    /**
     * One holder type serves all layouts. Views missing from the inflated layout come back null,
     * and only the ones for the bound type are used.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView callTime;
        public TextView callDuration;

        public TextView numberType;
        public TextView numberDigits;
        public TextView callPrice;

        public MyViewHolder(View v) {
            super(v);

            callTime = v.findViewById(R.id.call_time);
            callDuration = v.findViewById(R.id.call_duration);

            numberType = v.findViewById(R.id.number_type);
            numberDigits = v.findViewById(R.id.number_digits);

            callPrice = v.findViewById(R.id.call_price);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The base result is discarded; the type comes from the model.
        super.getItemViewType(position);

        switch (contactDetailsList.get(position).getType()) {

            case 0:
                return 0;

            case 1:
                return 1;

            case 2:
                return 2;

            default:
                return 2;
        }
    }
}
