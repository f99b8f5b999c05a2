/*
 * Shows the user's BroadWorks call log in a RecyclerView, filtered by four tabs (all, placed,
 * received, missed) whose positions map to entry types through mTabPositions. refresh asks
 * BroadWorks to fetch the logs, and on success callogIsUpdated rebuilds the adapter from
 * BroadWorks' mCalllogs. When there is nothing to list, it shows an empty view whose text depends
 * on whether the Basic Call Logs feature is assigned. The menu's delete action asks for
 * confirmation in a dialog, deletes through BroadWorks and then refreshes. The selected tab is
 * kept in a static field so a recreated view reopens on the same tab, and the hosting activity
 * must implement OnListFragmentInteractionListener, which is handed to each adapter.
 */
package com.dalrivio.ccbw3;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.BroadWorksCallLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnListFragmentInteractionListener} interface.
 */
public class CallLogFragment extends Fragment {

    private static final String TAG = "ccbw3." + CallLogFragment.class.getSimpleName();
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Static, so it is shared by every instance and outlives the fragment; onCreateView reselects
     * this tab whenever the view is rebuilt.
     */
    private static int lastposition = 0;
    /**
     * Created in onCreateView; lets an adapter ask for a reload, which runs refresh.
     */
    private CallLogRecyclerViewAdapter.CallLogRecyclerViewAdapterInterface mAdapterInterface;
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private TabLayout mTabLayout;
    /**
     * Index i holds the type name for tab i, and callogIsUpdated compares these names with each
     * entry's type, so the order here must match the order in which the tabs are added.
     */
    private List<String> mTabPositions = new ArrayList<>();
    TextView mEmptyView;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Kept so the button handlers can dismiss it; set back to null once either button is pressed.
     */
    AlertDialog mDeleteDialog;
    public RecyclerView mRecyclerView;

    void showConfirmDeleteDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        // setting dialog title
        alertDialogBuilder.setTitle(R.string.calllog_fragment_delete_title);

        // setting dialog message
        alertDialogBuilder.setMessage(R.string.calllog_fragment_delete_message);

        // setting dialog confirm button
        alertDialogBuilder.setPositiveButton(R.string.calllog_fragment_delete_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, "showConfirmDeleteDialog(), confirm selected ");

                // mDeleteDialog is assigned before show(), so it is already set by the time a
                // button can be pressed.
                if (mDeleteDialog.isShowing()) {
                    mDeleteDialog.dismiss();
                }
                mDeleteDialog = null;

                // The result comes back asynchronously; an error is shown in a Snackbar only while
                // the fragment still has a view, and the list is reloaded whether or not the
                // delete succeeded.
                BroadWorks.getInstance(CallLogFragment.this.getContext()).deleteCallLogs(null, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String error) {
                        if (error != null && getView() != null) {
                            Snackbar.make(getView(), error, Snackbar.LENGTH_LONG).show();
                        }
                        refresh();
                    }
                });
            }
        });

        // setting cancel button
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (mDeleteDialog.isShowing()) {
                    mDeleteDialog.dismiss();
                }
                mDeleteDialog = null;

                Log.d(TAG, "showTransferNowDialog(), cancel selected ");

            }
        });

        mDeleteDialog = alertDialogBuilder.create();

        // show it
        mDeleteDialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");
        if (menu != null) {
            // Clearing first removes items already in the menu, so only this fragment's call log
            // actions appear.
            menu.clear();
        }
        inflater.inflate(R.menu.calllog, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected()");

        if (item.getItemId() == R.id.topbar_action_refresh) {
            Log.d(TAG, "onOptionsItemSelected(), action == topbar_action_refresh");
            refresh();
            return true;
        } else if (item.getItemId() == R.id.topbar_action_delete_calllog) {
            Log.d(TAG, "onOptionsItemSelected(), action == topbar_action_delete_calllog");
            showConfirmDeleteDialog();
            return true;
        }

        // Items other than refresh and delete fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads only the in-memory BroadWorks mCalllogs and fetches nothing; it needs onCreateView to
     * have run, since it uses the tab layout, list, swipe layout and empty view set there.
     */
    public void callogIsUpdated() {
        Log.d(TAG, "callogIsUpdated()");

        // -1 means the feature is not assigned; otherwise the value is the entry count, 0 or more,
        // and it decides which empty text is shown below.
        int calllog_feature_total = -1;

        if (BroadWorks.getInstance(getContext()).isAssigned("Basic Call Logs") ) {
            calllog_feature_total = BroadWorks.getInstance(getContext()).mCalllogs.size();
        }

        List<BroadWorksCallLog.Entry> entries = new ArrayList<>();
        // On the all tab the adapter receives the BroadWorks list object itself rather than a
        // copy. Other tabs build a new list of the entries whose type equals the tab's name, so
        // tab 3 keeps only entries of type "missed".
        if (mTabLayout.getSelectedTabPosition() == mTabPositions.indexOf("all")) {
            entries = BroadWorks.getInstance(getContext()).mCalllogs;
        } else {
            for (BroadWorksCallLog.Entry entry : BroadWorks.getInstance(getContext()).mCalllogs) {
                if (entry.type.equals(mTabPositions.get(mTabLayout.getSelectedTabPosition()))) {
                    entries.add(entry);
                }
            }
        }

        if ((entries != null) && (entries.size() > 0)) {
            // A new adapter is built on every update rather than the old one being changed, and it
            // is given the host listener and the reload interface.
            mRecyclerView.setAdapter(new CallLogRecyclerViewAdapter(entries, mListener, mAdapterInterface));
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mSwipeRefreshLayout.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);

            // The "empty" text is shown whenever the feature is assigned. Otherwise the "not
            // assigned" text is shown.
            if (calllog_feature_total >= 0) {
                mEmptyView.setText(R.string.calllog_fragment_empty);
            } else {
                mEmptyView.setText(R.string.calllog_fragment_not_assigned);
            }

        }

    }


    /**
     * Shows the refresh spinner until BroadWorks answers; the list is rebuilt only on success, so
     * after an error the previous entries stay on screen.
     */
    public void refresh() {
        Log.d(TAG, "refresh()");

        mSwipeRefreshLayout.setRefreshing(true);

        BroadWorks.getInstance(getContext()).getCallLogs(new BroadWorks.Callback() {
            @Override
            public void onSuccessResponse(String response) {
                callogIsUpdated();
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onErrorResponse(String error) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CallLogFragment() {

    }

    @SuppressWarnings("unused")
    public static CallLogFragment newInstance(int columnCount) {
        // The column count goes into the arguments bundle rather than a field, so it is restored
        // when the fragment manager re-creates the fragment through the empty constructor;
        // onCreate reads it back.
        CallLogFragment fragment = new CallLogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate() savedInstanceState = " + savedInstanceState.toString());
        } else {
            Log.d(TAG, "onCreate()");
        }

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_calllog_list, container, false);

        Log.d(TAG, "onCreateView()");

        mTabLayout = view.findViewById(R.id.tablayout);
        // Cleared first so that a rebuilt view does not append a second set of names after the
        // first four.
        mTabPositions.clear();

        mTabPositions.add("all");
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.calllog_tabbar_all)));

        mTabPositions.add("placed");
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.calllog_tabbar_placed)));

        mTabPositions.add("received");
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.calllog_tabbar_received)));

        mTabPositions.add("missed");
        mTabLayout.addTab((mTabLayout.newTab().setText(getString(R.string.calllog_tabbar_missed))));

        // The saved tab is selected before the listener is added, so restoring it does not run
        // callogIsUpdated before the list and empty views exist.
        mTabLayout.getTabAt(lastposition).select();

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                Log.d(TAG, "mTabLayout.onTabSelected() tab.getPosition(): " + tab.getPosition() + " " + mTabPositions.get(tab.getPosition()));
                // Remembered in the static field so the next view opens on this tab; the list is
                // then refiltered from the cached logs without a new fetch.
                lastposition = tab.getPosition();
                callogIsUpdated();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mAdapterInterface = new CallLogRecyclerViewAdapter.CallLogRecyclerViewAdapterInterface() {
            @Override
            public void reload() {
                refresh();
            }
        };

        mEmptyView = view.findViewById(R.id.empty_view);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        mSwipeRefreshLayout.setRefreshing(false);

        mRecyclerView = mSwipeRefreshLayout.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Fills the list from the logs BroadWorks already holds; a fresh fetch happens only
        // through refresh.
        callogIsUpdated();

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // newState indexes this array directly, so it relies on the scroll state being 0,
                // 1 or 2.
                String states[] = new String[]{"SCROLL_STATE_IDLE", "SCROLL_STATE_TOUCH_SCROLL", "SCROLL_STATE_FLING"};
                Log.d(TAG, "onScrolled() newState = " + states[newState] + " (" + newState + ")");
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time if the host lacks the listener, rather than failing later when an
        // adapter would use it.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment no longer refers to the activity it was attached to.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Receives the call log entry that an adapter reports the user interacted with.
         */
        void onListFragmentInteraction(BroadWorksCallLog.Entry item);
    }
}
