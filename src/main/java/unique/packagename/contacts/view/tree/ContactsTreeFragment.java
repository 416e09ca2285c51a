/*
 * Hosts the group tree of contacts: a breadcrumb bar shows the path to the current group, and
 * tapping a group row or a crumb moves into that group. Each move redraws the bar, refreshes the
 * adapter and restarts contact loader 1 for the new group. Typing a search leaves the group and
 * searches from the root. Clearing the search returns to the group saved as the bar's tag. The
 * breadcrumb is shown only on the BUDDY page. Content changes reload the group list, and a weakly
 * held handler scrolls the bar to its end after it is rebuilt.
 */
package unique.packagename.contacts.view.tree;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsSearchQuery;

public class ContactsTreeFragment extends ContactsCursorFragmentAbstract {

    /**
     * Message that scrolls the breadcrumb bar to its right end.
     */
    private static final int MSG_SCROLL_NAVIGATION_BAR = 1;

    /**
     * The filter is stored by its ordinal under "type" in the fragment arguments.
     */
    public static ContactsTreeFragment newInstance(ContactsFilter filterType) {
        ContactsTreeFragment f = new ContactsTreeFragment();

        Bundle args = new Bundle();
        args.putInt("type", filterType.ordinal());
        f.setArguments(args);

        return f;
    }

    private OwnHandler mHandler;

    // navigation widgets
    private HorizontalScrollView mNavigationScroll;
    private LinearLayout mNavigationBar;
    private View mNavigationCmp;

    @Override
    protected ContactsSearchQuery getContactsQuery() {
        return new ContactsSearchQuery(getActivity(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new OwnHandler(this);
        // The adapter shares mQueryParams with this fragment, so a group change made here changes
        // which group rows the adapter shows.
        mAdapter = new ContactsTreeCursorAdapter(getActivity(), mQueryParams, getFreeActionsListener());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.contacts_tree_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mNavigationCmp = v.findViewById(R.id.navigation_component);
        mNavigationScroll = (HorizontalScrollView) v.findViewById(R.id.navigation_scroll);
        mNavigationBar = (LinearLayout) v.findViewById(R.id.navigation_bar);

        View navigationUp = v.findViewById(R.id.navigation_up);
        navigationUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the parent group and uses the path returned for it.
                navigateTo(mQueryParams.changeGroupToParent());
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Presences are refreshed on every resume, so the presence text in the rows is current.
        VippieApplication.getSipManager().getPresenceManager().refreshAllPresences();
    }

    private ContactsTreeCursorAdapter.IFreeActionsVisibilityListener getFreeActionsListener() {
        ContactsTreeCursorAdapter.IFreeActionsVisibilityListener listener = new ContactsTreeCursorAdapter.IFreeActionsVisibilityListener() {
            @Override
            public void onVisibilityChange(boolean isDimmed) {
                // Fades the breadcrumb area to the same 0.1 alpha the adapter uses for dimmed
                // rows.
                ContactsTreeFragment.this.mNavigationCmp.setAlpha(isDimmed ? 0.1f : 1);
            }
        };
        return listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        ContactsTreeCursorAdapter adapter = (ContactsTreeCursorAdapter) mAdapter;
        int type = adapter.getItemViewType(position);
        // Group rows open that group; contact rows go to the base class handling.
        if (type == ContactsTreeCursorAdapter.SECTION_GROUP) {
            Group gr = (Group) adapter.getItem(position);
            navigateTo(mQueryParams.changeGroupTo(gr));
        } else if (type == ContactsTreeCursorAdapter.SECTION_NORMAL) {
            super.onItemClick(parent, v, position, id);
        }
    }

    @Override
    public void filter(String newText) {
        if (isAdded()) {
            // Empty strings become null on both sides, so going from "" to null counts as no
            // change and the loader is not restarted.
            if (TextUtils.isEmpty(newText)) {
                newText = null;
            }
            String oldText;
            if (TextUtils.isEmpty(mQueryParams.getTextQuery())) {
                oldText = null;
            } else {
                oldText = mQueryParams.getTextQuery();
            }
            if (!TextUtils.equals(newText, oldText)) {
                mQueryParams.setTextQuery(newText);
                // search string cleared
                if (newText == null) {
                    // return to previous group
                    if (mNavigationBar.getTag() != null) {
                        // The bar's tag holds the group from the last drawn path, so clearing a
                        // search returns to where the user was before.
                        mQueryParams.changeGroupTo((Group) mNavigationBar.getTag());
                    } else {
                        mQueryParams.changeGroupTo(null);
                    }
                } else {
                    // search string typed
                    if (mQueryParams.getCurrentGroup() != null) {
                        // search outside of any group
                        mQueryParams.changeGroupTo(null);
                    }
                }
                // Restarts loader id 1 only when the text really changed.
                getLoaderManager().restartLoader(1, null, this);
            }
        }
    }

    /**
     * Holds the fragment through a WeakReference, so a pending delayed message does not keep the
     * fragment reachable.
     */
    private static class OwnHandler extends Handler {

        WeakReference<ContactsTreeFragment> frag;

        OwnHandler(ContactsTreeFragment fragment) {
            this.frag = new WeakReference<ContactsTreeFragment>(fragment);
        }

        @Override
        public void dispatchMessage(final Message msg) {
            // A message that arrives after the fragment is collected is dropped.
            ContactsTreeFragment cf = frag.get();
            if (cf != null) {
                switch (msg.what) {
                    case MSG_SCROLL_NAVIGATION_BAR: {
                        cf.mNavigationScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    private void updateNavigationBar(List<Group> groups) {
        if (groups != null) {
            if (isAdded()) {
                mNavigationBar.removeAllViews();
                // The path is drawn from its last element to its first, so groups.get(0) becomes
                // the rightmost crumb and is the one saved as the tag.
                for (int i = groups.size() - 1; i >= 0; i--) {
                    Group group = groups.get(i);
                    addNode(group, mNavigationBar);
                }
                mNavigationBar.setTag(groups.get(0));
                // post message on delayed scroll
                mHandler.sendEmptyMessageDelayed(MSG_SCROLL_NAVIGATION_BAR, 100);
            }
        }
    }

    /**
     * Navigate to supplied group path
     */
    private void navigateTo(List<Group> groupPath) {
        // The adapter is notified at once because its group-row count depends on the current
        // group. The loader restart then brings in the contacts.
        updateNavigationBar(groupPath);
        mAdapter.notifyDataSetChanged();
        getLoaderManager().restartLoader(1, null, this);
    }

    private void addNode(Group group, LinearLayout navigationBar) {

        View v = null;
        // A group named "Home" is drawn as an icon with no "/" before it. Every other group gets a
        // divider and then its name.
        if ("Home".equals(group.getName())) {
            ImageView iv = new ImageView(getActivity());
            iv.setImageResource(R.drawable.home);
            v = iv;
        } else {
            navigationBar.addView(getDivider());
            TextView tv = new TextView(getActivity());
            tv.setText(group.getName());
            tv.setTextSize(18);
            v = tv;
        }

        v.setTag(group);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margins are raw pixels (10), not dp.
        params.setMargins(10, 10, 10, 10);
        v.setLayoutParams(params);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group is read from the clicked view's tag, set just above.
                Group gr = (Group) v.getTag();
                navigateTo(mQueryParams.changeGroupTo(gr));
            }
        });
        navigationBar.addView(v);
    }

    /**
     * A "/" text view placed between crumbs, sized to its content.
     */
    private View getDivider() {
        TextView v = new TextView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(params);
        v.setText("/");
        v.setTextSize(18);
        return v;
    }

    private class ContactsContentObserver extends ContentObserver {
        ContactsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Group lists are reloaded on a content change, and the adapter is notified because
            // the number of group rows may change.
            mQueryParams.reloadContactGroups(getActivity());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void changePage(ContactsFilter filter) {
        mQueryParams.setType(filter);
        switch (filter) {
            // ALL and FAVORITE both go to the root and hide the breadcrumb.
            case ALL:
                mQueryParams.changeGroupTo(null);
                mNavigationCmp.setVisibility(View.GONE);
                break;
            case FAVORITE:
                mQueryParams.changeGroupTo(null);
                mNavigationCmp.setVisibility(View.GONE);
                break;
            case BUDDY:
                // The first time on BUDDY, the bar has no tag, so it moves to the default path and
                // draws the bar. Later visits restore the saved group without redrawing.
                if (mNavigationBar.getTag() == null) {
                    navigateTo(mQueryParams.changeGroupToDefault());
                } else {
                    mQueryParams.changeGroupTo((Group) mNavigationBar.getTag());
                }
                mNavigationCmp.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // The base class is called last, after the group has been set for the new page.
        super.changePage(filter);
    }

    @Override
    protected ContentObserver getContactChangeObserver() {
        // The Handler is made on the thread that calls this method, so onChange runs on that
        // thread's looper.
        return new ContactsContentObserver(new Handler());
    }

}
