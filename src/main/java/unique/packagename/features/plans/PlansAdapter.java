/*
 * Adapts a list of plans for a list view, showing name, price per period and, only for active
 * plans, the days left. Each row comes from plans_list_row, and a recycled row is reused when one
 * is offered.
 */
package unique.packagename.features.plans;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.features.balance.Money;

/**
 * Rows of the plans list: name, price per period, and for the user's own plans the days left.
 */
public class PlansAdapter extends BaseAdapter {

    /**
     * The list is kept as passed; changes to it show after notifyDataSetChanged.
     */
    private final ArrayList<Plan> mPlans;
    private final Activity mActivity;

    public PlansAdapter(ArrayList<Plan> plans, Activity activity) {
        mPlans = plans;
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mPlans.size();
    }

    @Override
    public Plan getItem(int position) {
        return mPlans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The plan's server id doubles as the row id.
        return mPlans.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when no recycled view is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.plans_list_row, parent, false);
        }
        Plan plan = getItem(position);
        ((TextView) convertView.findViewById(R.id.plan_row_name)).setText(plan.getName());
        ((TextView) convertView.findViewById(R.id.plan_row_price)).setText(mActivity.getString(R.string.plan_price,
                Money.getFormatedValueCurrency(plan.getPeriodCost()), plan.getPeriodNumber()));
        TextView state = (TextView) convertView.findViewById(R.id.plan_row_state);
        // Both branches set visibility because a recycled row may have been hidden or shown for a
        // different plan.
        if (plan.isActive()) {
            state.setVisibility(View.VISIBLE);
            state.setText(mActivity.getString(R.string.plan_days_left, plan.getDaysLeft()));
        } else {
            state.setVisibility(View.GONE);
        }
        return convertView;
    }
}
