/*
 * Shows the list of plans. Each time the fragment resumes, it fetches plans in the background
 * through GetPlansAsyncTask, parses the JSON array reply into Plan objects and binds them to the
 * list through PlansAdapter. Tapping a row opens PlanInfoFragmentActivity with that Plan. Tapping
 * the terms row opens SimpleWebView on the terms URI from resources. onCreateView captures the
 * activity and the click listener, so the asynchronous callback can read them later.
 */
package unique.packagename.features.plans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieListFragment;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.plans.methods.GetPlansAsyncTask;
import unique.packagename.features.plans.methods.IPlansResponse;

public class PlansFragment extends VippieListFragment implements AdapterView.OnItemClickListener
{
	private PlansAdapter adapter;
	/**
	 * Held from onCreateView so the reply callback, which runs later, can build the adapter, and
	 * so the task can show its progress dialog on this activity.
	 */
	private Activity mActivity;
	private AdapterView.OnItemClickListener onItemListener;
	private RelativeLayout mTermsSection;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{   
		View rootView = inflater.inflate(R.layout.plansactivity, container, false);
		mTermsSection = (RelativeLayout) rootView.findViewById(R.id.plan_terms_row);
		mActivity = getActivity();
		onItemListener = this;
		setupTermsListener();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, so returning from a plan's detail screen reloads the list.
		getPlans();
	}

	private void setupTermsListener()
	{
		mTermsSection.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openTersmWebView();
			}
		});
	}

	private void openTersmWebView()
	{
		String uri = getString(R.string.plan_terms_uri);
		Intent intent = new Intent(getActivity(), SimpleWebView.class);
		SimpleWebView.setWebViewUri(intent, uri);
		SimpleWebView.setWebZoomingForce(intent, true);
		startActivity(intent);
	}

	private void getPlans()
	{
		GetPlansAsyncTask plansGetter = new GetPlansAsyncTask(new IPlansResponse() {

            @Override
            public void onResponseReceived(String response) {
                try {
                    ArrayList<Plan> entries = new ArrayList<Plan>();
                    JSONArray jarray = new JSONArray(response);
                    // Keys "pr" and "dl" are read with opt and default to false and 0 when absent.
                    // Every other key is required. One missing key throws JSONException, which
                    // drops the whole list, not just that entry.
                    for (int i = 0; i < jarray.length(); i++) {
                        Plan plan = new Plan();
                        JSONObject e = jarray.getJSONObject(i);
                        plan.setName(e.getString("n"));
                        plan.setDescription(e.getString("ds"));
                        plan.setId(e.getInt("id"));
                        plan.setPeriodic(e.optBoolean("pr"));
                        plan.setPeriodNumber(e.getInt("pn"));
                        plan.setPeriodCost(e.getDouble("pc"));
                        plan.setStartupCost(e.getDouble("sc"));
                        plan.setActive(e.getBoolean("a"));
                        plan.setAvailable(e.getBoolean("av"));
                        plan.setExpiredDate(e.getString("ex"));
                        plan.setDaysLeft(e.optInt("dl"));
                        entries.add(plan);
                    }
                    // The reply can arrive after the fragment's view is gone, for example after
                    // leaving the screen. In that case the parsed list is discarded instead of
                    // touching a ListView that no longer exists.
                    if (getView() == null) {
                        return;
                    }
                    adapter = new PlansAdapter(entries, mActivity);
                    setListAdapter(adapter);
                    getListView().setOnItemClickListener(onItemListener);
                } catch (JSONException e1) {
                    Log.w("Error while parsing response Plan JSON", e1);
                }
            }

            @Override
            public void onResponseError(String response) {
            }
        },mActivity);
		plansGetter.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
        // The row position indexes the adapter set in getPlans, so clicks can only happen after a
        // successful load.
        Plan plan = (Plan) getListAdapter().getItem(position);
        Intent intent = new Intent(getActivity(),PlanInfoFragmentActivity.class);
        intent.putExtra("key_plan",plan);
        startActivity(intent);

	}

	@Override
	public String getName(Context context)
	{
		return context.getString(R.string.plan_title);
	}
}
