/*
 * Binds cart items to rows of card_shopping_item, reading each row's ShoppingItemCard from the
 * ShoppingItemModel at that position. The list is held by reference, so removals its owner makes
 * appear after the owner's notify calls. isTopUp, fixed at construction, picks one of two row
 * kinds for the whole list. A plan row shows the title, minutes detail, price and a country image
 * loaded from the server. A top-up row shows fixed texts and a local icon, and only its price
 * comes from the item.
 */
package com.norvilia.yungo.view.shoppingCart;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.remote.RetrofitClient;

import java.util.List;

public class ShoppingCartAdapter extends RecyclerView.Adapter<ShoppingCartAdapter.MyViewHolder> {
    private List<ShoppingItemModel> shoppingItemCardList;
    /**
     * Chosen once, so every row uses the same kind.
     */
    private boolean isTopUp;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView shoppingCardTitle, shoppingCardDetails, shoppingCardPrice;
        public SimpleDraweeView shoppingCardCountry;

        /**
         * Looks up the four views once per row, so binding does not search the view tree again.
         */
        public MyViewHolder(View view) {
            super(view);
            shoppingCardTitle = view.findViewById(R.id.shopping_card_title);
            shoppingCardDetails = view.findViewById(R.id.shopping_card_details);
            shoppingCardPrice = view.findViewById(R.id.shopping_card_price);
            shoppingCardCountry = view.findViewById(R.id.shopping_card_country);
        }
    }

    public ShoppingCartAdapter(List<ShoppingItemModel> shoppingItemCardList, boolean isTopUp) {
        this.shoppingItemCardList = shoppingItemCardList;
        this.isTopUp = isTopUp;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_shopping_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ShoppingItemCard shoppingItemCard = shoppingItemCardList.get(position).getData();
        Context context = holder.itemView.getContext();

        if (!isTopUp) {
            holder.shoppingCardTitle.setText(shoppingItemCard.getShoppingCardTitle());
            String minute = shoppingItemCard.getShoppingCardMinutes();
            String minutePrice = shoppingItemCard.getShoppingCardMinutePrice();
            // Both parts are needed; otherwise the text is cleared, so a recycled row does not
            // keep the previous item's details.
            if (minute != null && minutePrice != null) {
                holder.shoppingCardDetails.setText(minute + context.getString(R.string.min) + " " + minutePrice);
            } else {
                holder.shoppingCardDetails.setText("");
            }
            // The price string appears unformatted after the dollar string, so "9.9" is not padded
            // to two decimals.
            holder.shoppingCardPrice.setText(context.getString(R.string.price) + ": " + context.getString(R.string.dollar) + shoppingItemCard.getShoppingCardTotalPrice());

            // Retrofit base URLs end in "/", so country "fr" yields the base followed by
            // api/country/image/fr.png.
            holder.shoppingCardCountry.setImageURI(Uri.parse(RetrofitClient.getClient().baseUrl() + "api/country/image/" + shoppingItemCard.getShoppingCardCountry() + ".png"));
        } else {
            // Top-up rows ignore the item's title, minutes and country.
            holder.shoppingCardTitle.setText(R.string.call_without_subscription);
            holder.shoppingCardDetails.setText(R.string.worldwide_minutes);
            holder.shoppingCardPrice.setText(context.getString(R.string.price) + ": " + context.getString(R.string.dollar) + shoppingItemCard.getShoppingCardTotalPrice());
            holder.shoppingCardCountry.setImageResource(R.drawable.top_up_icon);
        }
    }

    @Override
    public int getItemCount() {
        return shoppingItemCardList.size();
    }
}
