/*
 * Builds a top-up dialog that lists four fixed balance amounts in a two-column grid of rate cards,
 * each with its own gradient background. The close icon dismisses the dialog, and dismissDialog
 * lets callers close it from outside.
 */
package com.norvilia.yungo.view.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.R;
import com.norvilia.yungo.view.rates.ItemOffsetDecoration;
import com.norvilia.yungo.view.rates.RatesPlanAdapter;
import com.norvilia.yungo.view.rates.RatesPlanCard;
import com.norvilia.yungo.view.rates.RatesPlanModel;

import java.util.ArrayList;
import java.util.List;

public class TopUpBalanceDialog {

    /**
     * Set only by showDialog, so dismissDialog must not be called before showDialog.
     */
    private AlertDialog dialog;

    public TopUpBalanceDialog() {
    }

    public void showDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View view = inflater.inflate(R.layout.dialog_top_up_balance, null);
        builder.setView(view);
        dialog = builder.create();
        ImageView closeIcon = view.findViewById(R.id.iv_close_top_up_dialog);
        closeIcon.setOnClickListener(v -> {
            dialog.dismiss();
        });
        // The offset decoration spaces the cards by the rates_item_offset dimension inside the
        // grid.
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(context, R.dimen.rates_item_offset, false);
        RecyclerView topUpBalanceRV = view.findViewById(R.id.rv_dialog_top_up_balance);
        topUpBalanceRV.addItemDecoration(itemDecoration);
        // Two columns, so the four cards lay out as two rows of two.
        topUpBalanceRV.setLayoutManager(new GridLayoutManager(context, 2));
        // The adapter is built around this list, and the cards are then added to the same list
        // object.
        List<RatesPlanModel> topUpModels = new ArrayList<>();
        RatesPlanAdapter ratesPlanAdapter = new RatesPlanAdapter(topUpModels, context);
        topUpBalanceRV.setAdapter(ratesPlanAdapter);
        // Each card pairs a display price with a gradient and a position index: 5.00, 10.00, 15.00
        // and 20.00 at indexes 0 to 3, with gradients 1 to 4.
        RatesPlanCard card = new RatesPlanCard();
        card.setTopUpBalancePrice("5.00");
        card.setTopUpBalanceBackground(context.getResources().getDrawable(R.drawable.gradient_top_up_button_1));
        card.setTopUpBalanceIndex(0);
        topUpModels.add(new RatesPlanModel(2, card));
        RatesPlanCard card2 = new RatesPlanCard();
        card2.setTopUpBalancePrice("10.00");
        card2.setTopUpBalanceBackground(context.getResources().getDrawable(R.drawable.gradient_top_up_button_2));
        card2.setTopUpBalanceIndex(1);
        topUpModels.add(new RatesPlanModel(2, card2));
        RatesPlanCard card3 = new RatesPlanCard();
        card3.setTopUpBalancePrice("15.00");
        card3.setTopUpBalanceBackground(context.getResources().getDrawable(R.drawable.gradient_top_up_button_3));
        card3.setTopUpBalanceIndex(2);
        topUpModels.add(new RatesPlanModel(2, card3));
        RatesPlanCard card4 = new RatesPlanCard();
        card4.setTopUpBalancePrice("20.00");
        card4.setTopUpBalanceBackground(context.getResources().getDrawable(R.drawable.gradient_top_up_button_4));
        card4.setTopUpBalanceIndex(3);
        topUpModels.add(new RatesPlanModel(2, card4));
        dialog.show();
    }

    public void dismissDialog() {
        dialog.dismiss();
    }
}
