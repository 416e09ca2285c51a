/*
 * Shows one plan and lets the user cancel or buy it. The Plan comes from the launching Intent, is
 * copied into the fragment's arguments, and onCreateView fills the texts and picks one action from
 * the active and available flags. The chosen async task reports back to a PlanResponse, which
 * either shows a success toast and closes the screen or shows the error and leaves it open.
 */
package unique.packagename.features.plans;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.features.balance.Money;
import unique.packagename.features.plans.methods.BuyPlanAsyncTask;
import unique.packagename.features.plans.methods.CancelPlanAsyncTask;
import unique.packagename.features.plans.methods.IPlansResponse;

/**
 * Details of one plan (the Plan in "key_plan"): the user's own plan can be cancelled, an
 * available one bought. The screen closes once the server accepts either.
 */
public class PlanInfoFragmentActivity extends InnerActivity {

    /**
     * One key serves both as the Intent extra and as the fragment argument name.
     */
    public static final String KEY_PLAN = "key_plan";

    @Override
    public Fragment getFragment() {
        // The Intent must carry a Plan under KEY_PLAN, because onCreateView uses it without a null
        // check.
        return PlanInfoFragment.newInstance((Plan) getIntent().getSerializableExtra(KEY_PLAN));
    }

    public static class PlanInfoFragment extends VippieFragment {

        private Plan mPlan;

        /**
         * Passing the plan through arguments rather than a field lets Android restore it when it
         * recreates the fragment.
         */
        public static PlanInfoFragment newInstance(Plan plan) {
            PlanInfoFragment fragment = new PlanInfoFragment();
            Bundle args = new Bundle();
            args.putSerializable(KEY_PLAN, plan);
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Read again on each view creation, so a recreated fragment shows the same plan.
            mPlan = (Plan) getArguments().getSerializable(KEY_PLAN);
            View view = inflater.inflate(R.layout.plan_info_fragment, container, false);
            ((TextView) view.findViewById(R.id.plan_info_name)).setText(mPlan.getName());
            ((TextView) view.findViewById(R.id.plan_info_description)).setText(mPlan.getDescription());
            ((TextView) view.findViewById(R.id.plan_info_price)).setText(getString(R.string.plan_price,
                    Money.getFormatedValueCurrency(mPlan.getPeriodCost()), mPlan.getPeriodNumber()));
            ((TextView) view.findViewById(R.id.plan_info_startup)).setText(getString(R.string.plan_startup_cost,
                    Money.getFormatedValueCurrency(mPlan.getStartupCost())));
            TextView expires = (TextView) view.findViewById(R.id.plan_info_expires);
            // Only an active plan has an expiry worth showing; other plans hide the line
            // completely.
            if (mPlan.isActive()) {
                expires.setText(getString(R.string.plan_expires, mPlan.getExpiredDate(), mPlan.getDaysLeft()));
            } else {
                expires.setVisibility(View.GONE);
            }

            Button action = (Button) view.findViewById(R.id.plan_info_action);
            // Active is tested before available, so a plan with both flags can only be cancelled
            // here.
            if (mPlan.isActive()) {
                action.setText(R.string.plan_cancel);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new task is created on each click, so repeated taps send repeated
                        // requests; success closes the screen with the cancelled message.
                        new CancelPlanAsyncTask(new PlanResponse(R.string.plan_cancelled), mPlan.getId(), getActivity()).execute();
                    }
                });
            } else if (mPlan.isAvailable()) {
                action.setText(R.string.plan_buy);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new BuyPlanAsyncTask(new PlanResponse(R.string.plan_bought), mPlan.getId(), getActivity()).execute();
                    }
                });
            } else {
                // A plan that is neither the user's nor for sale shows no action at all.
                action.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public String getName(Context context) {
            return context.getString(R.string.plan_title);
        }

        /**
         * One listener class serves both actions; only the success message differs.
         */
        private class PlanResponse implements IPlansResponse {
            private final int mDoneMessage;

            PlanResponse(int doneMessage) {
                mDoneMessage = doneMessage;
            }

            @Override
            public void onResponseReceived(String response) {
                // The answer can arrive after the fragment has left its activity, and then there
                // is no context for the toast or screen to finish, so it does nothing.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), mDoneMessage, Toast.LENGTH_LONG).show();
                    // Closing only on success returns the user to the previous screen.
                    getActivity().finish();
                }
            }

            @Override
            public void onResponseError(String error) {
                if (getActivity() != null) {
                    // The screen stays open on error, so the user can try again; the server's text
                    // fills the placeholder of plan_error.
                    Toast.makeText(getActivity(), getString(R.string.plan_error, error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
