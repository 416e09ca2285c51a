/*
 * Binds a list of operator cards to rows of the item_plan_details_operators layout, each row
 * showing an operator name and its formatted dialing prefix.
 */
package com.norvilia.yungo.view.rates;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.R;

import java.util.List;

public class PlanDetailsAdapter extends RecyclerView.Adapter<PlanDetailsAdapter.MyViewHolder> {

    /**
     * This is the caller's list object itself, not a copy. It must be non-null, because
     * getItemCount reads its size.
     */
    private List<PlanDetailsCard> planDetailsCardList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView operatorName, operatorCode;

        /**
         * Looks up both text views once per inflated row, so binding only has to set text.
         */
        public MyViewHolder(View view) {
            super(view);
            operatorName = view.findViewById(R.id.operator_name);
            operatorCode = view.findViewById(R.id.operator_code);
        }
    }

    public PlanDetailsAdapter(List<PlanDetailsCard> planDetailsCardList) {
        this.planDetailsCardList = planDetailsCardList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row's layout params can be resolved.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_plan_details_operators, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.operatorName.setText(planDetailsCardList.get(position).getOperatorName());
        holder.operatorCode.setText(planDetailsCardList.get(position).getOperatorCode());
    }

    @Override
    public int getItemCount() {
        return planDetailsCardList.size();
    }
}
