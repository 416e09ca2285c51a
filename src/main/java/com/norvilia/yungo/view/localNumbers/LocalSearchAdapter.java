/*
 * Feeds a RecyclerView from a list of LocalNumberModel rows, where each model's type picks both
 * the card layout and how the card is bound. getItemViewType maps a model type to a view type,
 * onCreateViewHolder inflates the matching layout into the one shared MyViewHolder, and
 * onBindViewHolder switches again on the model type to fill views and attach handlers. A tapped
 * row opens LocalNumberSuggestedActivity or LocalNumberSeeAllActivity, or hands a picked location
 * back to LocationSearchActivity as its result. Owned-number rows instead show DidAutoRenewDialog
 * or post an OwnedNumberEventBus on the default EventBus, and model types without their own case
 * get the country card.
 */
package com.norvilia.yungo.view.localNumbers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.remote.RetrofitClient;
import com.norvilia.yungo.view.dialogs.DidAutoRenewDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocalSearchAdapter extends RecyclerView.Adapter<LocalSearchAdapter.MyViewHolder> {

    /**
     * Rows in display order; getItemCount and binding read this list directly.
     */
    private List<LocalNumberModel> localNumberModels;
    /**
     * Read only by location rows, which cast it to LocationSearchActivity to set that activity's
     * result; other rows take their context from the tapped view.
     */
    private Context context;
    public static final int TYPE_BEST_DID_COUNTRIES = 0;
    /**
     * Not a view type in this adapter; it is the type carried by the OwnedNumberEventBus posted
     * when the set-as-number switch changes.
     */
    public static final int TYPE_SET_AS_NUMBER = 1;
    public static final int TYPE_LOCATION_ROW = 6;
    public static final int TYPE_SEE_ALL_LOCATION_ROW = 8;
    public static final int TYPE_CANCEL_RENEW = 0;
    public static final int TYPE_DID_NOT_CANCEL = -1;
    public static final int TYPE_DID_OWNED = 2;
    /**
     * Also the fallback view type, since getItemViewType returns it for any unlisted model type
     * and onCreateViewHolder then inflates card_local_number_country.
     */
    public static final int TYPE_SEE_ALL_COUNTRIES = 10;



    public LocalSearchAdapter(List<LocalNumberModel> localNumberModels, Context context) {
        this.localNumberModels = localNumberModels;
        this.context = context;
    }

    /**
     * Location rows and see-all location rows share card_country_search, and any view type without
     * a case, TYPE_SEE_ALL_COUNTRIES included, falls through to card_local_number_country.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_BEST_DID_COUNTRIES: {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_local_number, parent, false);
                return new MyViewHolder(itemView);
            }
            case TYPE_SEE_ALL_LOCATION_ROW:
            case TYPE_LOCATION_ROW: {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_country_search, parent, false);
                return new MyViewHolder(itemView);
            }
            // 30 is the "see all rates" card
            case 30: {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_rates_see_all, parent, false);
                return new MyViewHolder(itemView);
            }
            case TYPE_DID_OWNED: {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_owned_numbers, parent, false);
                return new MyViewHolder(itemView);
            }
        }
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_local_number_country, parent, false);
        return new MyViewHolder(itemView);
    }

    /**
     * Switches on the model's own type rather than the view type, so a type that only got the
     * fallback layout still reaches the default branch here. For example, a model of type 1 gets
     * view type 10, the country layout, and is bound by default. Each branch must touch only the
     * holder fields its layout provides.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        LocalNumberModel localNumberModel = localNumberModels.get(position);
        switch (localNumberModel.getType()) {
            case TYPE_BEST_DID_COUNTRIES: {
                holder.localNumberCountry.setText(localNumberModel.getData().getBestDidCountryName());
                holder.localNumberRentButton.setText(localNumberModel.getData().getBestDidPriceStartsAt());
                // The rent button and the whole card start LocalNumberSuggestedActivity with the
                // same code, name and id extras, so both taps behave alike.
                holder.localNumberRentButton.setOnClickListener(view -> {
                    Intent intent = new Intent(view.getContext(), LocalNumberSuggestedActivity.class);
                    intent.putExtra("countryCode", localNumberModel.getData().getBestDidCountryCode());
                    intent.putExtra("countryName", localNumberModel.getData().getBestDidCountryName());
                    intent.putExtra("countryId", localNumberModel.getData().getBestDidCountryId());
                    view.getContext().startActivity(intent);
                });
                holder.itemView.setOnClickListener(view -> {
                    Intent intent = new Intent(view.getContext(), LocalNumberSuggestedActivity.class);
                    intent.putExtra("countryCode", localNumberModel.getData().getBestDidCountryCode());
                    intent.putExtra("countryName", localNumberModel.getData().getBestDidCountryName());
                    intent.putExtra("countryId", localNumberModel.getData().getBestDidCountryId());
                    view.getContext().startActivity(intent);
                });
                // The icon URL is the Retrofit base URL plus a fixed path and the country code;
                // with code US the appended part is api/country/image/US.png, which relies on the
                // base URL ending in a slash.
                holder.localNumberIcon.setImageURI(Uri.parse(RetrofitClient.getClient().baseUrl() + "api/country/image/" + localNumberModel.getData().getBestDidCountryCode() + ".png"));
                break;
            }
            case TYPE_LOCATION_ROW: {
                holder.countrySearchItem.setText(localNumberModel.getData().getLocationName());
                // The tapped location is not opened but returned as the result of
                // LocationSearchActivity, which then finishes. The cast fails unless the adapter
                // was built with that activity as its context, and the type extra carries the
                // location level set by LocationSearchFragment.
                holder.itemView.setOnClickListener(view -> {
                    Intent intent = new Intent();
                    intent.putExtra("locationName", localNumberModel.getData().getLocationName());
                    // LocationSearchFragment sets an ISO code only on country rows.
                    intent.putExtra("countryCode", localNumberModel.getData().getCountryIsoCode());
                    intent.putExtra("locationId", localNumberModel.getData().getLocationId());
                    intent.putExtra("type", localNumberModel.getData().getLocationType());
                    ((LocationSearchActivity) context).setResult(Activity.RESULT_OK, intent);
                    ((LocationSearchActivity) context).finish();
                });
                break;
            }
            case TYPE_DID_OWNED: {
                holder.ownedNumberCountry.setText(localNumberModel.getData().getOwnedNumberCountry());
                holder.ownedNumberDigits.setText(localNumberModel.getData().getOwnedNumberDigits());
                holder.ownedNumberExpiration.setText(localNumberModel.getData().getOwnedNumberExpiration());
                // A recycled holder still carries the previous number's listeners; drop them before changing the states
                holder.ownedAutoRenew.setOnCheckedChangeListener(null);
                holder.ownedSetAsNumber.setOnCheckedChangeListener(null);
                // The switch can be toggled only while auto renew is on; once the model says off
                // it is not clickable, so it cannot be turned back on from this card.
                holder.ownedAutoRenew.setChecked(localNumberModel.getData().isOwnedAutoRenew());
                holder.ownedAutoRenew.setClickable(localNumberModel.getData().isOwnedAutoRenew());
                holder.ownedAutoRenew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Only switching off acts, by opening a confirmation dialog for this owned
                        // number's id; switching on does nothing here.
                        if (!b) {
                            Context cxt = holder.itemView.getContext();
                            new DidAutoRenewDialog().showDialog(cxt, cxt.getResources().getString(R.string.confirmation), cxt.getResources().getString(R.string.once_disabled_cannot_rent), localNumberModel.getData().getOwnedNumberId());
                        }
                    }
                });
                holder.ownedSetAsNumber.setChecked(localNumberModel.getData().isOwnedSetAsNumber());
                holder.ownedSetAsNumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Fires on both checking and unchecking, posting the number's id,
                        // TYPE_SET_AS_NUMBER and its country name for subscribers of the default
                        // EventBus.
                        EventBus.getDefault().post(new OwnedNumberEventBus(localNumberModel.getData().getOwnedNumberId(), TYPE_SET_AS_NUMBER, localNumberModel.getData().getOwnedNumberCountry()));
                    }
                });
                break;
            }
            case 30: {
                // Only the see_all_rates view inside the card reacts, opening
                // LocalNumberSeeAllActivity with no extras.
                View.OnClickListener seeAllCountries = view -> {
                    Intent intent = new Intent(view.getContext(), LocalNumberSeeAllActivity.class);
                    view.getContext().startActivity(intent);
                };
                holder.seeAllRates.setOnClickListener(seeAllCountries);
                break;
            }
            // Same layout and text as TYPE_LOCATION_ROW, but a tap opens
            // LocalNumberSuggestedActivity for that country instead of returning a result;
            // LocationSearchFragment uses it for LOCATION_SEE_ALL_COUNTRY lists.
            case TYPE_SEE_ALL_LOCATION_ROW: {
                holder.countrySearchItem.setText(localNumberModel.getData().getLocationName());
                holder.itemView.setOnClickListener(view -> {
                    Intent intent = new Intent(view.getContext(), LocalNumberSuggestedActivity.class);
                    intent.putExtra("countryCode", localNumberModel.getData().getCountryIsoCode());
                    intent.putExtra("countryName", localNumberModel.getData().getLocationName());
                    intent.putExtra("countryId", localNumberModel.getData().getLocationId());
                    view.getContext().startActivity(intent);
                });
                break;
            }
            default: {
                // The prefix string and the location name are joined with nothing between them, so
                // any space must come from the resource.
                holder.localNumberCountry.setText(holder.itemView.getResources().getString(R.string.local_number_in) + localNumberModel.getData().getLocationName());
                holder.localNumberIcon.setImageURI(Uri.parse(RetrofitClient.getClient().baseUrl() + "api/country/image/" + localNumberModel.getData().getCountryIsoCode() + ".png"));
                // With no listener of its own and not clickable, the button does not consume taps,
                // so they reach the card's listener below.
                holder.localNumberSearch.setClickable(false);
                holder.itemView.setOnClickListener(view -> {
                    Intent intent = new Intent(view.getContext(), LocalNumberSuggestedActivity.class);
                    intent.putExtra("countryCode", localNumberModel.getData().getCountryIsoCode());
                    intent.putExtra("countryName", localNumberModel.getData().getLocationName());
                    intent.putExtra("countryId", localNumberModel.getData().getLocationId());
                    view.getContext().startActivity(intent);
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return localNumberModels.size();
    }

    /**
     * Returns the types that have their own layout unchanged and maps every other type,
     * TYPE_SET_AS_NUMBER among them, to TYPE_SEE_ALL_COUNTRIES.
     */
    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        switch (localNumberModels.get(position).getType()) {
            case TYPE_BEST_DID_COUNTRIES:
                return TYPE_BEST_DID_COUNTRIES;
            case TYPE_DID_OWNED:
                return TYPE_DID_OWNED;
            case TYPE_LOCATION_ROW:
                return TYPE_LOCATION_ROW;
            case TYPE_SEE_ALL_LOCATION_ROW:
                return TYPE_SEE_ALL_LOCATION_ROW;
            case 30:
                return 30;
            case TYPE_SEE_ALL_COUNTRIES:
                return TYPE_SEE_ALL_COUNTRIES;
        }
        return TYPE_SEE_ALL_COUNTRIES;
    }

    /**
     * One holder serves every layout: the constructor looks up all known ids, findViewById yields
     * null for ids the inflated layout lacks, and so binding may only use the fields of that row's
     * layout.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView localNumberIcon;
        public TextView localNumberCountry, ownedNumberCountry, ownedNumberDigits, ownedNumberExpiration, countrySearchItem;
        public Switch ownedSetAsNumber, ownedAutoRenew;
        public ConstraintLayout seeAllRates;
        public Button localNumberRentButton, localNumberSearch;

        public MyViewHolder(View view) {
            super(view);
            localNumberIcon = view.findViewById(R.id.local_number_icon);
            localNumberCountry = view.findViewById(R.id.local_number_country);
            localNumberRentButton = view.findViewById(R.id.local_number_rent_button);
            localNumberSearch = view.findViewById(R.id.local_number_search);
            countrySearchItem = view.findViewById(R.id.country_search_item);
            seeAllRates = view.findViewById(R.id.see_all_rates);
            ownedNumberCountry = view.findViewById(R.id.owned_number_country);
            ownedNumberDigits = view.findViewById(R.id.owned_number_digits);
            ownedNumberExpiration = view.findViewById(R.id.owned_number_expiration);
            ownedSetAsNumber = view.findViewById(R.id.owned_set_as_number);
            ownedAutoRenew = view.findViewById(R.id.owned_auto_renew);
        }
    }
}
