/*
 * Shows directory contacts in a list filtered by tabs and by a search field, and offers call, SMS,
 * subscribe, reconnect, refresh and keypad actions from rows and the options menu. Each tab
 * position maps to a filter clause in mTabPositions. The selected clause (mSourceQuery) plus the
 * clause built from the search text (mSearchQuery) form the query string that is passed to the
 * shared DirectoryDetailsViewModel. Each tab change or search edit runs requeryLiveData, which
 * detaches the observer from the previous LiveData and observes a new one; that observer feeds the
 * adapter and switches between the list, the empty text and the contacts-permission button. A
 * granted READ_CONTACTS request loads phone contacts and then runs refresh().
 */
package com.dalrivio.ccbw3;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.DirectoryDetails;
import com.dalrivio.ccbw3.BroadWorks.DirectoryDetailsViewModel;
import com.dalrivio.ccbw3.BroadWorks.XSIEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class ContactsFragment extends Fragment implements
        View.OnClickListener {
    private static final String TAG = "ccbw3." + ContactsFragment.class.getSimpleName();

    private static int lastposition = 0;

    /**
     * Set in onAttach, which throws if the host does not implement the interface, and cleared in
     * onDetach.
     */
    private OnListFragmentInteractionListener mListener;
    /**
     * Filter clause of the selected tab; after a tab selection it ends with a space, so the search
     * clause can be appended directly.
     */
    private String mSourceQuery;
    public RecyclerView mRecyclerView;

    private ContactFragmentRecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * LiveData for the current query; requeryLiveData replaces it, so mObserver must always be
     * attached to this instance.
     */
    private LiveData<List<DirectoryDetails>> mLiveData;
    private DirectoryDetailsViewModel viewModel;
    private AppCompatButton mContactPermissionsButton;
    private LinearLayout mContactsView;
    private TextView mEmptyView;
    private LinearLayout mDataView;
    /**
     * Either empty or a clause of the form " AND (searchdata like '%word%' ...)", rebuilt on every
     * search text change.
     */
    private String mSearchQuery;
    /**
     * Being a final int constant, it can be used as the case label in onRequestPermissionsResult.
     */
    private final int kRequestCode_read_contacts = 11; // any caller-defined requestCode

    /**
     * Index i holds the filter clause of tab i; entries are added in the same order as the tabs,
     * so the list has 4 to 6 entries depending on preferences.
     */
    private List<String> mTabPositions = new ArrayList<>();
    private TabLayout mTabLayout;
    /**
     * Message that requeryLiveData's observer shows when the list is empty; the favorites tab uses
     * its own text.
     */
    private String mEmptyText;
    private SearchView mSearchView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Observer currently attached to mLiveData, kept so it can be removed before the next query.
     */
    private Observer mObserver;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ContactsFragment() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");

        // Clear former options menu if exists
        if (menu != null)
            menu.clear();

        // The menu is cleared first, so repeated calls do not add duplicate items.
        inflater.inflate(R.menu.contacts, menu);

        MenuItem searchItem = menu.findItem(R.id.topbar_action_search);

        // The search action view is cast to the androidx SearchView. Filtering happens on every
        // text change, not on submit.
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setOnQueryTextListener(onQueryTextListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(TAG, "onOptionsItemSelected()");

        // Toggles the keypad bottom sheet of the host MainActivity: expanded becomes hidden and
        // the action bar is shown again; any other state becomes expanded and the action bar is
        // hidden.
        if (item.getItemId() == R.id.topbar_action_keypad) {
            Log.d(TAG, "onOptionsItemSelected(), action == topbar_action_keypad");
            if (((MainActivity)getActivity()).keypad_sheet_Behavior.getState()
                    == BottomSheetBehavior.STATE_EXPANDED) {
                ((MainActivity) getActivity()).keypad_sheet_Behavior
                        .setState(BottomSheetBehavior.STATE_HIDDEN);
                ((MainActivity)getActivity()).getSupportActionBar().show();
            } else {
                ((MainActivity) getActivity()).keypad_sheet_Behavior
                        .setState(BottomSheetBehavior.STATE_EXPANDED);
                ((MainActivity)getActivity()).getSupportActionBar().hide();
            }
            return true;
        }

        if (item.getItemId() == R.id.topbar_action_subscribe) {
            Log.d(TAG, "onOptionsItemSelected(), action == " +
                    "topbar_action_subscribe");

            subscribe_all();
            return true;
        }

        if (item.getItemId() == R.id.topbar_action_reconnect) {
            Log.d(TAG, "onOptionsItemSelected(), action == " +
                    "topbar_action_reconnect");

            // Disconnects and then connects on the same singleton instance, in that order.
            XSIEvents.getInstance(getContext()).disconnect();
            XSIEvents.getInstance(getContext()).connect();
            return true;
        }

        if(item.getItemId() == R.id.topbar_action_refresh) {
            Log.d(TAG, "onOptionsItemSelected(), action == topbar_action_refresh");
            // Same path as the pull-to-refresh gesture.
            refresh();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void subscribe_all() {
        // A new single-thread executor is created on each call so that the database read stays off
        // the main thread. It is shut down at once, so its thread ends when the task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // This database read is synchronous, which is why it runs on the executor thread.
                List<DirectoryDetails> directoryDetails =
                        CCBWDatabase.getInstance(getContext()).detailsDao().fetchAllUsersAsList();

                for (DirectoryDetails dd : directoryDetails) {
                    // Virtual users are skipped, and so are users that already have an entry in
                    // mHookStatus; only the remaining users get a "Basic Call" subscription.
                    if (dd.isVirtualUser) {
                        continue;
                    }

                    // already subscribed
                    if (XSIEvents.getInstance(getContext()).mHookStatus.get(dd.userId) != null) {
                        continue;
                    }

                    XSIEvents.getInstance(getContext()).subscribe("Basic Call", dd.userId, null);
                }
            }
        });
        executor.shutdown();
    }

    public interface OnListFragmentInteractionListener {
           void onListFragmentInteraction(DirectoryDetails item);
    }


    /**
     * Only logs; refresh() calls it on success.
     */
    public void contactsAreUpdated() {
        Log.d(TAG, "contactsAreUpdated()");
    }

    /**
     * Shows the swipe spinner, requests the enterprise directory, and hides the spinner on both
     * success and error. The callback does not touch the list; the list changes only through the
     * observed LiveData. mSwipeRefreshLayout must already be set by onCreateView.
     */
    public void refresh() {
        Log.d(TAG, "refresh()");

        mSwipeRefreshLayout.setRefreshing(true);
        BroadWorks.Callback callback = new BroadWorks.Callback() {
            @Override
            public void onSuccessResponse(final String response) {
                contactsAreUpdated();
                mSwipeRefreshLayout.setRefreshing(false);
            }
            @Override
            public void onErrorResponse(String errorMessage) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        };

        BroadWorks.getInstance(getContext()).getEnterpriseDirectory(callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
            Log.d(TAG, "onCreate() savedInstanceState = " + savedInstanceState.toString());
        else
            Log.d(TAG, "onCreate()");

        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected would
        // not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.contacts_fragment, container, false);
        Log.d(TAG, "onCreateView()");
        Log.d(TAG, "onCreateView(), getId(): " + view.getId());

        // Reset so the first query uses only the tab clause.
        mSearchQuery = "";

        // The local view walks down the layout: the root LinearLayout, then the swipe container,
        // then the RecyclerView. Each instanceof check guards the next step.
        if (view instanceof LinearLayout) {
            mContactsView = (LinearLayout) view;

            mTabLayout = mContactsView.findViewById(R.id.tablayout);
            mEmptyView = mContactsView.findViewById(R.id.empty_view);
            mDataView = mContactsView.findViewById(R.id.data_view);

            mContactPermissionsButton = mContactsView.findViewById(R.id.contact_permission_button);
            view = mContactsView.findViewById(R.id.swipe_container);

            // Each tab's position maps to its source filter in mTabPositions
            mTabPositions.clear();
            // The order of the adds fixes the positions: favorites 0, enterprise 1, phone 2, then
            // personal and common if enabled, and "all" last. With both optional tabs off, "all"
            // is at 3; with both on, it is at 5.
            mTabPositions.add("favorite=1");
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(
                    R.string.contacts_tab_favorites)));

            mTabPositions.add(DirectoryDetails.AV_filter_enterprise);
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(
                    R.string.contacts_tab_enterprise)));

            mTabPositions.add(DirectoryDetails.AV_filter_phone);
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(
                    R.string.contacts_tab_phone)));

            if(Preferences.getInstance().shouldIncludePersonalContacts() == true) // include
            {
                mTabPositions.add(DirectoryDetails.AV_filter_personal);
                mTabLayout.addTab(mTabLayout.newTab().setText(getString(
                        R.string.contacts_tab_personal)));
            }

            if(Preferences.getInstance().shouldIncludeCommonContacts() == true) // include
            {
                mTabPositions.add(DirectoryDetails.AV_filter_group);
                mTabLayout.addTab(mTabLayout.newTab().setText(getString(
                        R.string.contacts_tab_common)));
            }

            // Clause for the "all" tab: every row whose source is not an empty string.
            mTabPositions.add("source != ''");
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(
                    R.string.contacts_tab_all)));

            // indexOf returns -1 for a filter whose tab was not added, so that branch never
            // matches a real position. Every entry in mTabPositions is one of the six tested
            // values, so some branch assigns mSourceQuery afresh before the space is appended.
            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Log.d(TAG, "mTabLayout.onTabSelected() tab.getPosition(): " + tab.getPosition() +
                            " " + mTabPositions.get(tab.getPosition()));

                    if (tab.getPosition() == mTabPositions.indexOf("source != ''")) {
                        Log.d(TAG, "mTabLayout.onTabSelected() contacts_tab_all");
                        mSourceQuery = "source != ''";
                        mEmptyText = getString(R.string.contact_fragment_empty);
                    }

                    if (tab.getPosition() == mTabPositions.indexOf(
                            DirectoryDetails.AV_filter_enterprise)) {
                        Log.d(TAG, "mTabLayout.onTabSelected() contacts_tab_enterprise");
                        mSourceQuery = DirectoryDetails.AV_filter_enterprise;
                        mEmptyText = getString(R.string.contact_fragment_empty);
                    }

                    if (tab.getPosition() == mTabPositions.indexOf("favorite=1")) {
                        Log.d(TAG, "mTabLayout.onTabSelected() contacts_tab_favorites");
                        mSourceQuery = "favorite=1";
                        // Only the favorites tab gets a dedicated empty message.
                        mEmptyText = getString(R.string.contact_fragment_no_favorites);
                    }

                    if (tab.getPosition() == mTabPositions.indexOf(
                            DirectoryDetails.AV_filter_phone)) {
                        Log.d(TAG, "mTabLayout.onTabSelected() contacts_tab_phone");
                        mSourceQuery = DirectoryDetails.AV_filter_phone;
                        mEmptyText = getString(R.string.contact_fragment_empty);
                    }

                    if (tab.getPosition() == mTabPositions.indexOf(
                            DirectoryDetails.AV_filter_personal)) {
                        Log.d(TAG, "mTabLayout.onTabSelected() contacts_tab_personal");
                        mSourceQuery = DirectoryDetails.AV_filter_personal;
                        mEmptyText = getString(R.string.contact_fragment_empty);
                    }

                    if (tab.getPosition() == mTabPositions.indexOf(
                            DirectoryDetails.AV_filter_group)) {
                        Log.d(TAG, "mTabLayout.onTabSelected() contacts_tab_group");
                        mSourceQuery = DirectoryDetails.AV_filter_group;
                        mEmptyText = getString(R.string.contact_fragment_empty);
                    }

                    // The space separates the tab clause from the search clause. For example
                    // "favorite=1" plus " " plus " AND (searchdata like '%ann%')" gives
                    // "favorite=1  AND (searchdata like '%ann%')".
                    mSourceQuery = mSourceQuery + " ";

                    // The query string is the tab clause followed by the current search clause.
                    requeryLiveData(mSourceQuery + mSearchQuery);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

        // determine if at least one favorite exist
        // use the enterprise tab if zero favorites else favorites
        int countFavorites =
                CCBWDatabase.getInstance(getContext()).detailsDao().countFavorites();

        // With at least one favorite, the favorites tab (position 0) opens first; with zero
        // favorites, the enterprise tab (position 1) opens. The tab listener is already
        // registered, so selecting a tab other than the current one also runs it. While
        // onCreateView is running, the fragment's view is not yet set, so isVisible() is false and
        // requeryLiveData returns at once. The initial query is made below instead.
        if(countFavorites > 0) {
            // favorite=1
            mSourceQuery = "favorite=1";
            mEmptyText = getString(R.string.contact_fragment_no_favorites);
            mTabLayout.getTabAt(0).select();
        }
        else{
            // enterprise
            mSourceQuery = DirectoryDetails.AV_filter_enterprise;
            mEmptyText = getString(R.string.contact_fragment_empty);
            mTabLayout.getTabAt(1).select();
        }

        if (view instanceof SwipeRefreshLayout) {
            mSwipeRefreshLayout = (SwipeRefreshLayout) view;

            // A pull gesture runs the same refresh as the menu action.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });

            // The spinner starts hidden; refresh() turns it on.
            mSwipeRefreshLayout.setRefreshing(false);

            view = mSwipeRefreshLayout.findViewById(R.id.list);
        }

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            mRecyclerView = (RecyclerView) view;

            // The ViewModel is scoped to the Activity, not to this Fragment
            viewModel = ViewModelProviders.of(getActivity()).get(DirectoryDetailsViewModel.class);

            // First query: the tab clause chosen above plus the empty search clause.
            mLiveData = viewModel.getEnterpriseDirectory(mSourceQuery + mSearchQuery);

            // When the list is empty and the phone tab is selected without READ_CONTACTS, it shows
            // a button that requests the permission. Otherwise it hides the button and shows the
            // generic empty text, not mEmptyText. A non-empty list makes the data view visible.
            mObserver = new Observer<List<DirectoryDetails>>() {
                @Override
                public void onChanged(List<DirectoryDetails> directory) {
                      Log.d(TAG, "onCreateView(), onChanged() - directory.size(): " + directory.size());

                      if (directory.isEmpty()) {
                          mDataView.setVisibility(View.GONE);

                          Log.d(TAG, "onCreateView(), onChanged() - getSelectedTabPosition: " +
                                  mTabLayout.getSelectedTabPosition() + " " + mTabPositions.indexOf(
                                          DirectoryDetails.AV_filter_phone) + " " +
                                  (ActivityCompat.checkSelfPermission(getContext(),
                                          Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED));

                          // Phone tab without contacts permission: offer to request it
                          if ((mTabLayout.getSelectedTabPosition() ==
                                  mTabPositions.indexOf(DirectoryDetails.AV_filter_phone)) &&
                          (ActivityCompat.checkSelfPermission(getContext(),
                                  Manifest.permission.READ_CONTACTS)
                                  != PackageManager.PERMISSION_GRANTED)) {

                              mContactPermissionsButton.setVisibility(View.VISIBLE);
                              mContactPermissionsButton.setOnClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View view) {
                                      Log.v(TAG, "mContactPermissionsButton.onClick(), doing a requestPermissions(), for READ_CONTACTS");
                                      requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, kRequestCode_read_contacts);
                                      return;
                                  }
                              });

                              mEmptyView.setText(R.string.contact_fragment_phone_contacts_access_not_permitted);

                            } else
                             {
                              mContactPermissionsButton.setVisibility(View.GONE);
                              mEmptyView.setText(R.string.contact_fragment_empty);
                          }
                      } else {
                          mDataView.setVisibility(View.VISIBLE);
                      }

                      // Hand the new list to the adapter
                      mRecyclerViewAdapter.addItems(directory);
                  }
            };
            // Bound to the view lifecycle, so delivery stops when the view is destroyed. Delivery
            // starts only once that owner is started, after onCreateView returns, so the adapter
            // created below already exists when onChanged first runs.
            mLiveData.observe(getViewLifecycleOwner(), mObserver);


            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

            List<DirectoryDetails> lData = new ArrayList<>();
            // The adapter starts with an empty list. The dial listener handles its call and SMS
            // buttons.
            mRecyclerViewAdapter = new ContactFragmentRecyclerViewAdapter(
                    getContext().getApplicationContext(), lData, mOnDialButtonClickedListener);

            // set the custom adapter to the RecyclerView
            mRecyclerView.setAdapter(mRecyclerViewAdapter);

            // Kept invisible until the first onChanged sets it to VISIBLE or GONE.
            mDataView.setVisibility(View.INVISIBLE);

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Indexed by newState; RecyclerView's three scroll states are 0, 1 and 2, in
                    // this order.
                    String[] stateNames = {"SCROLL_STATE_IDLE", "SCROLL_STATE_TOUCH_SCROLL", "SCROLL_STATE_FLING"};
                    Log.d(TAG, "onScrolled() newState = " + stateNames[newState] + " (" + newState + ")");

                    // refresh the rows once scrolling has stopped
                    mRecyclerViewAdapter.mIsScrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
                    // The adapter's mIsScrolling flag is true while dragging or flinging.
                    // Returning to idle forces a full rebind.
                    if (!mRecyclerViewAdapter.mIsScrolling) {
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }

        // Returns the root layout; the local view variable was moved down to the list while wiring
        // the children above.
        return mContactsView;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();

        // Only views tagged with a DirectoryDetails are handled. Virtual users are skipped; for
        // other users, a hook status request is made with a null callback.
        if (tag instanceof DirectoryDetails) {
            DirectoryDetails details = (DirectoryDetails) v.getTag();
            Log.d(TAG, "onClick(), details = " + details.displayName + " (" + details.userId + ")");
            if (!details.isVirtualUser) {
                BroadWorks.getInstance(getContext()).getHookStatusFor(details.userId, null);
            }
        } else {
            Log.d(TAG, "mOnDialButtonClickedListener(), tag not DirectoryDetails: " + tag);
        }
    }

    // Create an anonymous implementation of OnClickListener
    View.OnClickListener mOnDialButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Object tag = v.getTag();

            String number = null;

            // The number comes from the view's String tag, with separators stripped. For example,
            // "(555) 010-0100" becomes "5550100100". Any other tag leaves the number null, and the
            // handler returns below.
            if (tag instanceof String) {
                number = v.getTag().toString();
                number = PhoneNumberUtils.stripSeparators(number);
                Log.d(TAG, "mOnDialButtonClickedListener(), number: " + number);
            } else {
                Log.d(TAG, "mOnDialButtonClickedListener(), not a number (String): " + tag);
            }

            if (number == null) {
                return;
            }

            // The SMS button opens an SMS compose screen through ACTION_SENDTO with an "sms:" URI.
            // Any other button places a call through BroadWorks.
            if (v.getId() == R.id.contact_fragment_row_sms_button) {
                Log.d(TAG, "mOnDialButtonClickedListener(), sms to: " + tag + "(" + number + ")");
                Intent sms = new Intent(Intent.ACTION_SENDTO);
                sms.setData(Uri.parse("sms:" + number));
                // The intent is started with FLAG_ACTIVITY_NEW_TASK.
                sms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(sms);
            } else {
                BroadWorks.getInstance(v.getContext()).call(number, null, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String errorIfAny) {
                        // Only a non-null error is shown, as a long Snackbar anchored to the
                        // clicked button.
                        if (errorIfAny != null) {
                            // Make a Snackbar to show the message
                            Snackbar.make(v, errorIfAny, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast fails fast: a host that does not implement the interface causes a
        // RuntimeException at attach time.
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
        // After this, the fragment holds no reference to the detached host.
        mListener = null;
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            Log.d(TAG, "onQueryTextSubmit(), s = " + s);
            // Returning false leaves the submit to the SearchView's default handling; filtering
            // has already happened in onQueryTextChange.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            Log.d(TAG, "onQueryTextChange(), s = " + s);

            // Empty or null text leaves mSearchQuery empty, so the query becomes the tab clause
            // alone.
            mSearchQuery = "";

            if(s != null && s.length() > 0) {
                // Splits on runs of non-word characters. For example, "ann smith" gives
                // ["ann","smith"], which becomes " AND (searchdata like '%ann%' AND searchdata
                // like '%smith%')". Text made only of separators, such as "!!!", gives an empty
                // array, so no clause is added. Leading separators, as in " ann", give an empty
                // first token, which becomes like '%%'.
                String[] tokens = s.split("\\W+"); // regex

                if (tokens != null && tokens.length > 0) {
                    // every word must appear in searchdata
                    mSearchQuery = mSearchQuery + " AND ";

                    for (int i = 0; i < tokens.length; i++) {
                        if (i == 0) {
                            mSearchQuery = mSearchQuery + "(";
                        } else {
                            mSearchQuery = mSearchQuery + " AND ";
                        }

                        mSearchQuery = mSearchQuery + "searchdata" + " like '%" + tokens[i] + "%'";
                    }

                    mSearchQuery = mSearchQuery + ")";
                }
            }

            // Called on every keystroke, so the list follows the search text as it is typed.
            requeryLiveData(mSourceQuery + mSearchQuery);

            return false;
        }
    };

    /**
     * Does nothing, and keeps the previous results, while the fragment is not added or not
     * visible. Otherwise it removes the old observer, asks the ViewModel for the new query's
     * LiveData and observes it with a new observer.
     */
    void requeryLiveData( final String query )
    {
        Log.d(TAG, "requeryLiveData(), query: " + query);

        if(isAdded() == false || isVisible() == false)
            return;

        // Stop observing the previous query
        if(mObserver != null)
            mLiveData.removeObserver(mObserver);
        mObserver = null;

        // Each query yields its own LiveData instance from the ViewModel.
        mLiveData = viewModel.getEnterpriseDirectory(query);

        mObserver = new Observer<List<DirectoryDetails>>() {
            @Override
            public void onChanged(List<DirectoryDetails> directory) {
                Log.d(TAG, "requeryLiveData(), onChanged() - directory.isEmpty(): " + directory.isEmpty());

                Log.d(TAG, "requeryLiveData(), onChanged() - getSelectedTabPosition: " +
                        mTabLayout.getSelectedTabPosition() + " " + mTabPositions.indexOf(
                        DirectoryDetails.AV_filter_phone) + " " +
                        (ActivityCompat.checkSelfPermission(getContext(),
                                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED));

                // Same empty-state handling as the first observer, except that the empty message
                // is mEmptyText, so the favorites tab shows its own text.
                if (directory.isEmpty()) {

                    mDataView.setVisibility(View.GONE);

                    if ((mTabLayout.getSelectedTabPosition() ==
                            mTabPositions.indexOf(DirectoryDetails.AV_filter_phone)) &&
                            (ActivityCompat.checkSelfPermission(getContext(),
                                    Manifest.permission.READ_CONTACTS)
                                    != PackageManager.PERMISSION_GRANTED)) {

                        // The click listener is reset each time; the button requests READ_CONTACTS
                        // with kRequestCode_read_contacts.
                        mContactPermissionsButton.setVisibility(View.VISIBLE);
                        mContactPermissionsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.v(TAG, "mContactPermissionsButton.onClick(), doing a requestPermissions(), for READ_CONTACTS");
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, kRequestCode_read_contacts);
                                return;
                            }
                        });

                        mEmptyView.setText(R.string.contact_fragment_phone_contacts_access_not_permitted);
                    }
                    else {
                        mContactPermissionsButton.setVisibility(View.GONE);
                        mEmptyView.setText(mEmptyText);
                    }
                } else {
                    mDataView.setVisibility(View.VISIBLE);
                }

                // Hand the new list to the adapter
                mRecyclerViewAdapter.addItems(directory);
            }
        };
        mLiveData.observe(getViewLifecycleOwner(), mObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy()");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause()");

        // Drops focus from the search field when the fragment pauses.
        if (mSearchView != null)
            mSearchView.clearFocus();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only kRequestCode_read_contacts is handled. permissions and grantResults are read as
        // parallel arrays by index.
        switch (requestCode) {
            case kRequestCode_read_contacts: {
                for(int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (permission.equals(Manifest.permission.READ_CONTACTS) ) {
                        // On a grant, the permission button is hidden and the generic empty text
                        // is restored. A denial is only logged, and the button stays as it was.
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            Log.v(TAG, "onRequestPermissionsResult(), PERMISSION_GRANTED==true");

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mContactPermissionsButton.setVisibility(View.GONE);
                                    mEmptyView.setText(R.string.contact_fragment_empty);
                                }
                            });

                            // Loads the device contacts, then runs refresh() on the UI thread
                            // whether or not the callback reports an error.
                            CCBWUtil.getInstance(getContext()).loadContacts(getContext(), new CCBWUtil.DoneCallback() {
                                @Override
                                public void done(String error) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refresh();
                                            return;
                                        }
                                    });
                                }
                            });
                        }
                        else
                            Log.v(TAG, "onRequestPermissionsResult(), PERMISSION_GRANTED==false");
                    }
                }
                return;
            }
        }
    }

}
