/*
 * Shows a mixed list of rate-related cards in a RecyclerView, where each RatesPlanModel's type
 * number picks both the layout to inflate and the binding to apply. getItemViewType passes the
 * known type numbers through and folds any other number into the info card. onCreateViewHolder
 * inflates the matching layout into one shared holder class, and onBindViewHolder fills in text
 * and wires click handlers for that type. Buying a plan writes a JSON-serialized ShoppingItemCard
 * into the "shoppingCard" preferences before opening the cart, a top-up card writes into "topUp"
 * and opens a confirmation dialog, and other cards open detail, see-all, help desk or country
 * screens with their values passed as intent extras. The three switches on type must stay in step,
 * or a row gets the wrong layout or binding.
 */
package com.norvilia.yungo.view.rates;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.norvilia.yungo.data.remote.RetrofitClient;
import com.norvilia.yungo.data.requests.AppRequests;
import com.norvilia.yungo.view.dialogs.ConfirmationDialog;
import com.norvilia.yungo.view.payments.TopUpDismissEventBus;
import com.norvilia.yungo.view.profile.HelpDeskActivity;
import com.norvilia.yungo.view.shoppingCart.ShoppingCartActivity;
import com.norvilia.yungo.view.shoppingCart.ShoppingItemCard;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Type numbers are shared by three switches: 0, 2, 10, 11, 30, 31, 40, 41, 50 and 51 are written
 * as literals, while 6, 7 and 8 are named below, so a new type must take a number not already in
 * use.
 */
public class RatesPlanAdapter extends RecyclerView.Adapter<RatesPlanAdapter.MyViewHolder> {

    /**
     * Returned by getItemViewType for any type it does not list, and also the default layout in
     * onCreateViewHolder, so unlisted types render as the info card instead of failing.
     */
    public static final int TYPE_CARD_INFO = 8;
    public static final int TYPE_COUNTRY_ID = 6;
    public static final int TYPE_SECTION_ID = 7;

    /**
     * Used for string resources, preferences and, in the buy paths, starting the cart activity;
     * most other listeners start activities from the clicked view's own context.
     */
    private Context context;
    /**
     * The caller's list is kept by reference, not copied, so changes made to it later reach the
     * screen only after the adapter is notified of them.
     */
    private List<RatesPlanModel> ratesPlanList;

    /**
     * One holder class serves every layout. Its constructor looks up all known view IDs, and
     * findViewById returns null for any ID the inflated layout lacks, so only the fields of the
     * current type are usable and binding code must touch nothing else.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView planIcon;
        public TextView planTitle;
        public TextView planSaveMoney;
        public Button planBuyButton;
        public ConstraintLayout planRatesCard;

        public TextView bestRatesTitle;
        public TextView bestRatePrice;
        public TextView bestRateMinutes;

        public ConstraintLayout topUpBalanceCard;
        public TextView topUpBalancePrice;

        public ConstraintLayout seeAllRates;

        public TextView ratesPlanDetailsTitle;
        public TextView ratesPlanDetailsDescription;
        public TextView ratesPlanDetailsSaveMoney;
        public Button ratesPlanDetailsBuyButton;

        public Button ratesPlanSupportButton;

        public TextView currentPlansTitle;
        public TextView currentPlansDescription;
        public TextView currentPlansRemaining;
        public TextView currentPlansExpiry;
        public Switch currentPlansStatus;
        public SimpleDraweeView currentPlansCountry;

        public TextView planHistoryTitle;
        public TextView planHistoryPrice;
        public TextView planHistoryExpiration;

        public TextView countrySearchItem;

        public TextView ratesSectionTitle;

        public TextView ratesIfoTv;

        public MyViewHolder (View view) {
            super(view);

            planIcon = view.findViewById(R.id.plan_icon);
            planTitle = view.findViewById(R.id.plan_title);
            planSaveMoney = view.findViewById(R.id.plan_save_money);
            planBuyButton = view.findViewById(R.id.plan_buy_button);
            planRatesCard = view.findViewById(R.id.rates_plan_card);

            bestRatesTitle = view.findViewById(R.id.best_rates_title);
            bestRatePrice = view.findViewById(R.id.best_rate_price);
            bestRateMinutes = view.findViewById(R.id.best_rate_minutes);

            topUpBalancePrice = view.findViewById(R.id.top_up_balance_price);
            topUpBalanceCard = view.findViewById(R.id.top_up_balance_card);

            seeAllRates = view.findViewById(R.id.see_all_rates);

            ratesPlanDetailsTitle = view.findViewById(R.id.rates_plan_details_title);
            ratesPlanDetailsDescription = view.findViewById(R.id.rates_plan_details_description);
            ratesPlanDetailsSaveMoney = view.findViewById(R.id.rates_plan_details_save_money);
            ratesPlanDetailsBuyButton = view.findViewById(R.id.rates_plan_details_buy_button);

            ratesPlanSupportButton = view.findViewById(R.id.rates_plan_support_button);

            currentPlansTitle = view.findViewById(R.id.current_plans_title);
            currentPlansDescription = view.findViewById(R.id.current_plans_description);
            currentPlansRemaining = view.findViewById(R.id.current_plans_remaining);
            currentPlansExpiry = view.findViewById(R.id.current_plans_expiry);
            currentPlansStatus = view.findViewById(R.id.current_subscription_view);
            currentPlansCountry = view.findViewById(R.id.current_plans_country);

            planHistoryTitle = view.findViewById(R.id.title_plan_history);
            planHistoryPrice = view.findViewById(R.id.price_plan_history);
            planHistoryExpiration = view.findViewById(R.id.expiration_plan_history);

            countrySearchItem = view.findViewById(R.id.country_search_item);

            ratesSectionTitle = view.findViewById(R.id.section_title);

            ratesIfoTv=view.findViewById(R.id.tv_rate_info);
        }
    }

    public RatesPlanAdapter (List<RatesPlanModel> ratesPlanList, Context context) {

        this.ratesPlanList = ratesPlanList;
        this.context = context;
    }

    /**
     * Inflates one layout per view type as returned by getItemViewType. Types 30 and 31 share the
     * see-all layout and differ only in binding, and the info card sits under default so any value
     * not matched still gets a layout.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView;

        switch (viewType) {

            case TYPE_CARD_INFO:
            default:

                // Inflating with the parent but attachToRoot false lets the layout params come
                // from the parent while RecyclerView attaches the view itself.
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_section_info, parent, false);

                return new RatesPlanAdapter.MyViewHolder(itemView);

            case 0:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_rates_plan, parent, false);

                return new RatesPlanAdapter.MyViewHolder(itemView);

            case 2:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_top_up_balance, parent, false);

                return new RatesPlanAdapter.MyViewHolder(itemView);

            case 11:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_best_rates_details, parent, false);

                return new RatesPlanAdapter.MyViewHolder(itemView);

            case 10:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_best_rates, parent, false);

                return new RatesPlanAdapter.MyViewHolder(itemView);

            case 30:
            case 31:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_rates_see_all, parent, false);

                return new RatesPlanAdapter.MyViewHolder(itemView);

            case 40:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_rates_plan_details, parent, false);

                return new RatesPlanAdapter.MyViewHolder(itemView);

            case 41:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_rates_plan_support, parent, false);

                return new RatesPlanAdapter.MyViewHolder(itemView);

            case 50:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_current_plans, parent, false);

                return new RatesPlanAdapter.MyViewHolder(itemView);

            case 51:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_plan_history, parent, false);

                return new RatesPlanAdapter.MyViewHolder(itemView);

            case TYPE_SECTION_ID:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_section_title, parent, false);

                return new RatesPlanAdapter.MyViewHolder(itemView);

            case TYPE_COUNTRY_ID:

                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_country_search, parent, false);

                return new RatesPlanAdapter.MyViewHolder(itemView);
        }
    }

    /**
     * Binds by the item's own type rather than by the viewType the holder was created with. These
     * agree because getItemViewType returns the same number for every listed type, and unlisted
     * types reach the default branch here as well.
     */
    @Override
    public void onBindViewHolder(RatesPlanAdapter.MyViewHolder holder, int position) {

        RatesPlanModel item = ratesPlanList.get(position);
        int viewType = item.getType();

        switch (viewType) {

            case 0:

                holder.planTitle.setText(item.getData().getPlanTitle());
                holder.planSaveMoney.setText(item.getData().getPlanSaveMoney());
                holder.planBuyButton.setText(item.getData().getPlanBuyButton());

                // The cart entry is built and serialized at bind time, so a click stores the
                // values the item held when it was bound, and this same JSON string is what the
                // equality check below compares against.
                ShoppingItemCard shoppingItemCard = new ShoppingItemCard();
                shoppingItemCard.setShoppingCardTitle(item.getData().getPlanTitle());

                // cardID also keys the cart preference: plan id 12 is stored under "product12", so
                // each plan id has at most one cart entry.
                final int cardID = item.getData().getPlanId();
                shoppingItemCard.setShoppingCardId(cardID);

                shoppingItemCard.setShoppingCardMinutes(item.getData().getPlanAirTime());
                // The minute price is the dollar string, then the raw price, then the per-minute
                // string; a price of 0.05 becomes "0.05" wrapped by those two resource strings.
                shoppingItemCard.setShoppingCardMinutePrice(context.getResources().getString(R.string.dollar)
                        + item.getData().getPlanMinutePrice() + context.getResources().getString(R.string.per_minute));
                shoppingItemCard.setShoppingCardTotalPrice(item.getData().getPlanTotalPrice());
                shoppingItemCard.setShoppingCardCountry(item.getData().getPlanCountryCode());
                final String gsonShoppingItemCard = new Gson().toJson(shoppingItemCard);

                // Both branches open the cart and differ only in whether the stored JSON is
                // rewritten. A stored entry equal to the current card is left as is, and any other
                // value under the key, such as one from an earlier binding with different prices,
                // is replaced.
                holder.planBuyButton.setOnClickListener(v -> {

                    SharedPreferences sharedPreferences = context.getSharedPreferences("shoppingCard", Context.MODE_PRIVATE);

                    String searchKey = "product" + cardID;
                    String searchValue = sharedPreferences.getString(searchKey, "");

                    if (searchValue.equals(gsonShoppingItemCard)) {

                        Intent intent = new Intent(context, ShoppingCartActivity.class);
                        context.startActivity(intent);

                    } else {

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("product" + cardID, gsonShoppingItemCard);
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background, so the cart started next already sees the new entry.
                        editor.apply();

                        Intent intent = new Intent(context, ShoppingCartActivity.class);
                        context.startActivity(intent);
                    }
                });

                // Opens the plan details with each field as an extra, plus the same serialized
                // card, so the details screen gets the cart entry without rebuilding it.
                View.OnClickListener cardListener = v -> {

                    Intent intent = new Intent(v.getContext(), PlanDetailsActivity.class);

                    intent.putExtra("countryCode", item.getData().getPlanCountryCode());
                    intent.putExtra("planTitle", item.getData().getPlanTitle());
                    intent.putExtra("planSaveMoney", item.getData().getPlanSaveMoney());
                    intent.putExtra("planBuyButton", item.getData().getPlanBuyButton());

                    String countryCode = item.getData().getPlanCountryCode();
                    // The icon address is the client's base URL followed by "api/country/image/",
                    // the country code and ".png"; code "fr" gives <base>api/country/image/fr.png,
                    // and a null code is concatenated as the text "null".
                    String planIcon = RetrofitClient.getClient().baseUrl()
                            + "api/country/image/" + ( countryCode ) + ".png";
                    intent.putExtra("planIcon", planIcon);
                    intent.putExtra("minutePrice", item.getData().getPlanMinutePrice());
                    intent.putExtra("totalPrice", item.getData().getPlanTotalPrice());
                    intent.putExtra("airTime", item.getData().getPlanAirTime());
                    intent.putExtra("planId", item.getData().getPlanId());
                    intent.putExtra("shoppingItemCard", gsonShoppingItemCard);

                    v.getContext().startActivity(intent);
                };

                // Only the card container gets the details listener; the buy button inside it
                // handles its own taps, so tapping the button goes to the cart instead.
                holder.planRatesCard.setOnClickListener(cardListener);

                String countryCode = item.getData().getPlanCountryCode();
                String planIcon = RetrofitClient.getClient().baseUrl()
                        + "api/country/image/" + ( countryCode ) + ".png";
                // The same URL as in the listener, built again here to load the row's icon.
                holder.planIcon.setImageURI(Uri.parse(planIcon));
                break;

            case 2:

                // Held in a local so the click lambda captures the price read at bind time.
                String topUpPrice = item.getData().getTopUpBalancePrice();

                holder.topUpBalancePrice.setText(context.getResources().getString(R.string.dollar) + topUpPrice);
                // The background drawable comes from the model, so each top-up option can look
                // different, and it is set again on every bind, so a recycled row does not keep
                // the old one.
                holder.itemView.setBackground(item.getData().getTopUpBalanceBackground());

                // On click, a TopUpDismissEventBus event is first posted to the default bus, then
                // the top-up card is stored, then the dialog is shown. The "top-up" key in "topUp"
                // holds a single card, so each click replaces the previous choice, and that card
                // carries only the top-up title and the price, with no id or minutes.
                View.OnClickListener balanceCardListener = v -> {
                    EventBus.getDefault().post(new TopUpDismissEventBus());
                    SharedPreferences.Editor editor = context.getSharedPreferences("topUp", Context.MODE_PRIVATE).edit();
                    ShoppingItemCard topUpCard = new ShoppingItemCard();
                    topUpCard.setShoppingCardTitle(context.getResources().getString(R.string.top_up));
                    topUpCard.setShoppingCardTotalPrice(topUpPrice);
                    String jsonTopUpCard = new Gson().toJson(topUpCard);
                    editor.putString("top-up", jsonTopUpCard);
                    editor.apply();
                    // The dialog gets the option's index from the model and the clicked view's
                    // context.
                    new ConfirmationDialog().showDialog(v.getContext(), item.getData().getTopUpBalanceIndex());
                };

                holder.topUpBalanceCard.setOnClickListener(balanceCardListener);
                break;

            // Both best-rate layouts have the same three text views, so one binding serves them.
            case 10:
            case 11:

                holder.bestRatesTitle.setText(item.getData().getBestRatesTitle());
                holder.bestRatePrice.setText(item.getData().getBestRatePrice());
                holder.bestRateMinutes.setText(item.getData().getBestRateMinutes());
                break;

            case 30:

                // Type 30 opens the see-all screen with seeAllType 0 and the all-plans title; type
                // 31 below passes RATES_ACTIVITY_BEST_RATES and the all-rates title instead.
                View.OnClickListener seeAllListener0 = v -> {

                    Intent intent = new Intent(v.getContext(), RatesSeeAllActivity.class);
                    intent.putExtra("seeAllType", 0);
                    intent.putExtra("seeAllTitle", context.getResources().getString(R.string.all_plans));
                    v.getContext().startActivity(intent);
                };

                holder.seeAllRates.setOnClickListener(seeAllListener0);
                break;

            case 31:

                View.OnClickListener seeAllListener1 = v -> {

                    Intent intent = new Intent(v.getContext(), RatesSeeAllActivity.class);
                    intent.putExtra("seeAllType", RatesSeeAllActivity.RATES_ACTIVITY_BEST_RATES);
                    intent.putExtra("seeAllTitle", context.getResources().getString(R.string.all_rates));
                    v.getContext().startActivity(intent);
                };

                holder.seeAllRates.setOnClickListener(seeAllListener1);
                break;

            case 40:

                // Mirrors type 0 with the details getters: the same cart key scheme, the same JSON
                // comparison and the same details extras. Because both use the "product" prefix, a
                // type 0 row and a type 40 row with the same id write to the same cart entry.
                holder.ratesPlanDetailsTitle.setText(item.getData().getRatesPlanDetailsTitle());
                holder.ratesPlanDetailsDescription.setText(item.getData().getRatesPlanDetailsDescription());
                holder.ratesPlanDetailsSaveMoney.setText(item.getData().getRatesPlanDetailsSaveMoney());
                holder.ratesPlanDetailsBuyButton.setText(item.getData().getRatesPlanDetailsBuyButton());

                ShoppingItemCard shoppingItemCard2 = new ShoppingItemCard();
                shoppingItemCard2.setShoppingCardTitle(item.getData().getRatesPlanDetailsTitle());

                final int cardIDPlan = item.getData().getRatesPlanDetailsId();
                shoppingItemCard2.setShoppingCardId(cardIDPlan);

                shoppingItemCard2.setShoppingCardMinutes(item.getData().getRatesPlanDetailsAirTime());
                shoppingItemCard2.setShoppingCardMinutePrice(context.getResources().getString(R.string.dollar)
                        + item.getData().getRatesPlanDetailsMinutePrice() + context.getResources().getString(R.string.per_minute));
                shoppingItemCard2.setShoppingCardTotalPrice(item.getData().getRatesPlanDetailsTotalPrice());
                shoppingItemCard2.setShoppingCardCountry(item.getData().getRatesPlanDetailsCountryCode());
                final String gsonShoppingItemCard2 = new Gson().toJson(shoppingItemCard2);

                holder.ratesPlanDetailsBuyButton.setOnClickListener(v -> {

                    SharedPreferences sharedPreferences = context.getSharedPreferences("shoppingCard", Context.MODE_PRIVATE);

                    String searchKey = "product" + cardIDPlan;
                    String searchValue = sharedPreferences.getString(searchKey, "");

                    if (searchValue.equals(gsonShoppingItemCard2)) {

                        Intent intent = new Intent(context, ShoppingCartActivity.class);
                        context.startActivity(intent);

                    } else {

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("product" + cardIDPlan, gsonShoppingItemCard2);
                        editor.apply();

                        Intent intent = new Intent(context, ShoppingCartActivity.class);
                        context.startActivity(intent);
                    }
                });

                View.OnClickListener cardListener2 = v -> {

                    Intent intent = new Intent(v.getContext(), PlanDetailsActivity.class);

                    intent.putExtra("countryCode", item.getData().getRatesPlanDetailsCountryCode());
                    intent.putExtra("planTitle", item.getData().getRatesPlanDetailsTitle());
                    intent.putExtra("planSaveMoney", item.getData().getRatesPlanDetailsSaveMoney());
                    intent.putExtra("planBuyButton", item.getData().getRatesPlanDetailsBuyButton());

                    String countryCode2 = item.getData().getRatesPlanDetailsCountryCode();
                    String planIcon2 = RetrofitClient.getClient().baseUrl()
                            + "api/country/image/" + ( countryCode2 ) + ".png";
                    intent.putExtra("planIcon", planIcon2);
                    intent.putExtra("minutePrice", item.getData().getRatesPlanDetailsMinutePrice());
                    intent.putExtra("totalPrice", item.getData().getRatesPlanDetailsTotalPrice());
                    intent.putExtra("airTime", item.getData().getRatesPlanDetailsAirTime());
                    intent.putExtra("planId", item.getData().getRatesPlanDetailsId());

                    intent.putExtra("shoppingItemCard", gsonShoppingItemCard2);

                    v.getContext().startActivity(intent);
                };

                // Here the whole row opens the details, unlike type 0, which listens on
                // planRatesCard; the buy button still handles its own taps.
                holder.itemView.setOnClickListener(cardListener2);
                break;

            case 41:

                // Opens the help desk screen with no extras.
                View.OnClickListener ratesPlanSupportListener = v -> {

                    Intent helpDeskIntent = new Intent (v.getContext(), HelpDeskActivity.class);
                    v.getContext().startActivity(helpDeskIntent);
                };

                holder.ratesPlanSupportButton.setOnClickListener(ratesPlanSupportListener);
                break;

            case 50:

                holder.currentPlansTitle.setText(item.getData().getCurrentPlansTitle());
                holder.currentPlansDescription.setText(item.getData().getCurrentPlansDescription());
                holder.currentPlansRemaining.setText(item.getData().getCurrentPlansRemaining());
                holder.currentPlansExpiry.setText(item.getData().getCurrentPlansExpiry());

                // A recycled holder still carries the previous item's listener; drop it before changing the state
                holder.currentPlansStatus.setOnCheckedChangeListener(null);
                // The switch shows whether the plan is active and is clickable only while it is,
                // so an inactive plan's switch is off and cannot be touched.
                holder.currentPlansStatus.setChecked(item.getData().isCurrentPlansStatus());
                holder.currentPlansStatus.setClickable(item.getData().isCurrentPlansStatus());

                String planCountry = RetrofitClient.getClient().baseUrl()
                        + "api/country/image/" + item.getData().getCurrentPlanCountry() + ".png";
                holder.currentPlansCountry.setImageURI(Uri.parse(planCountry));

                // Only turning the switch off does anything: it sends the cancel request for the
                // plan's product id and makes the switch unclickable, so it cannot be turned back
                // on from this row. It is attached after setChecked, so binding the initial state
                // never sends a cancel.
                CompoundButton.OnCheckedChangeListener currentPlanListener = (buttonView, isChecked) -> {

                    if (!isChecked) {

                        AppRequests.cancelOwnedProduct(item.getData().getCurrentPlanProductId());

                        holder.currentPlansStatus.setClickable(false);
                    }
                };

                holder.currentPlansStatus.setOnCheckedChangeListener(currentPlanListener);
                break;

            case 51:

                // History rows only show text and have no click handling.
                holder.planHistoryTitle.setText(item.getData().getHistoryPlanTitle());
                holder.planHistoryPrice.setText(item.getData().getHistoryPlanPrice());
                holder.planHistoryExpiration.setText(item.getData().getHistoryPlanExpiration());
                break;

            case TYPE_SECTION_ID:

                holder.ratesSectionTitle.setText(item.getData().getRatesSectionTitle());
                break;

            case TYPE_COUNTRY_ID:

                // A tap records the country's ISO code in the recent-countries list before opening
                // its plans. A missing list starts empty, a code already present is not added
                // again, and new codes go at the end: with [fr] stored, tapping de saves [fr, de],
                // and tapping fr again saves [fr] unchanged.
                holder.countrySearchItem.setText(item.getData().getCountrySearchItem());

                View.OnClickListener countryListener = v -> {

                    ArrayList<String> codeList = SharedPreferencesHelper.getCountriesArrayList("sp_key_recent_countries_isos");
                    if (codeList == null) {
                        codeList = new ArrayList<>();
                    }

                    if (!codeList.contains(item.getData().getCountrySearchIsoCode())) {

                        codeList.add(item.getData().getCountrySearchIsoCode());
                    }

                    // The list is saved on every tap, even when nothing was added.
                    SharedPreferencesHelper.saveCountriesArrayList(codeList, "sp_key_recent_countries_isos");

                    // Passes the ISO code, display name and search type, all read from the item at
                    // click time.
                    Intent intent = new Intent(v.getContext(), CountryPlanActivity.class);
                    intent.putExtra("countryCode", item.getData().getCountrySearchIsoCode());
                    intent.putExtra("countryName", item.getData().getCountrySearchItem());
                    intent.putExtra("type", item.getData().getCountrySearchType());
                    v.getContext().startActivity(intent);
                };

                holder.itemView.setOnClickListener(countryListener);

                break;

            // Info cards reuse the section-title getter for their text, and unknown types land
            // here too, matching the info layout that getItemViewType and onCreateViewHolder give
            // them.
            case TYPE_CARD_INFO:
            default:
                holder.ratesIfoTv.setText(item.getData().getRatesSectionTitle());
                break;
        }
    }

    @Override
    public int getItemCount() {

        // Each list element is one row, section titles and info cards included.
        return ratesPlanList.size();
    }

    /**
     * The number returned decides which layout onCreateViewHolder inflates, and RecyclerView only
     * reuses a holder for rows of the same number.
     */
    @Override
    public int getItemViewType(int position) {

        super.getItemViewType(position);

        RatesPlanModel item = ratesPlanList.get(position);

        // A type listed here and bound in onBindViewHolder but missing from onCreateViewHolder
        // would get the info layout there, and its binding would then meet null views; new types
        // need a case in all three switches.
        switch (item.getType()) {

            case 0:
            case 2:
            case TYPE_COUNTRY_ID:
            case TYPE_SECTION_ID:
            case 10:
            case 11:
            case 30:
            case 31:
            case 40:
            case 41:
            case 50:
            case 51:
                return item.getType();

            // Unknown types are shown as an info card
            default:
                return TYPE_CARD_INFO;
        }
    }
}
