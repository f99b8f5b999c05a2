/*
 * Lets the user choose a number during an active call, either from a filtered directory list or by
 * typing on a bottom-sheet keypad. The number is then used to blind-transfer the user's oldest
 * call or to place a new call through BroadWorks. Tab selection and search text build a filter
 * string, mSourceQuery followed by mSearchQuery. requeryLiveData hands that string to the shared
 * view model, and the LiveData it returns feeds the recycler adapter. mode must be set before the
 * view is created, because onCreateView reads it to pick the title, the call icon and whether the
 * keypad opens at once. onResume attaches the list observer and onPause removes it.
 */
package com.dalrivio.ccbw3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.Call;
import com.dalrivio.ccbw3.BroadWorks.DirectoryDetails;
import com.dalrivio.ccbw3.BroadWorks.DirectoryDetailsViewModel;
import com.dalrivio.ccbw3.BroadWorks.XSIEvents;
import com.simplecityapps.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FragmentActiveCallContactPicker extends Fragment implements View.OnClickListener
{
    @NonNull
    private static final String TAG = "ccbw3." + FragmentActiveCallContactPicker.class.getSimpleName();

    public String callId = null;
    /**
     * Compared only against the FragmentActiveCall.PickerMode constants; any other value gets the
     * footer app name as title and the default call icon.
     */
    public int mode;                        // Blind transfer, add call or keypad mode

    private TextView keypad_number_label;
    /**
     * Digits typed on the keypad; keypad_click copies it into keypad_number_label after every
     * press.
     */
    public String mNumber = "";
    private LinearLayout activecall_keypad;
    /**
     * Stays null when the layout has no keypad_sheet; the FAB click checks for that before opening
     * the keypad.
     */
    BottomSheetBehavior activecall_keypad_SheetBehavior;

    private ActionBar mBar;
    private FloatingActionButton mFab;
    private SearchView mSearchView;
    private android.widget.SearchView search_button;
    /**
     * Parenthesised OR of directory source filters with a trailing space, for example "(E OR P) "
     * where E and P are filter constants; it always comes first in the query string.
     */
    private String mSourceQuery;
    /**
     * Either empty or an " AND (...)" clause built from search tokens, so appending it to
     * mSourceQuery is valid in both cases.
     */
    private String mSearchQuery;
    private TabLayout mTabLayout;

    /**
     * Paired with mLiveData; requeryLiveData removes it from the old LiveData before building a
     * new pair, so only the latest query's results reach the adapter.
     */
    private Observer mObserver;
    private LiveData<List<DirectoryDetails>> mLiveData;
    private DirectoryDetailsViewModel mViewModel;
    public FastScrollRecyclerView mRecyclerView;
    private ContactFragmentRecyclerViewAdapter mRecyclerViewAdapter;

    /**
     * Passed to the adapter as its dial-button handler; it only logs the view's tag.
     */
    View.OnClickListener mOnDialButtonClickedListener = new View.OnClickListener () {
        @Override
        public void onClick (@NonNull final View v) {
            Object number = v.getTag ();
            Log.d (TAG, "mOnDialButtonClickedListener(), number: " + number);
        }
    };

    /**
     * Clicking the layout's search widget moves focus to the toolbar SearchView created in
     * onCreateOptionsMenu.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG, "onClick()");
            mSearchView.requestFocus();
        }
    };


    /**
     * Handles text changes in the toolbar SearchView and turns them into a search clause.
     */
    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            Log.d(TAG, "onQueryTextSubmit(), s = " + s);
            // Returning false lets the SearchView run its default submit action; filtering already
            // happened on each text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            Log.d(TAG, "onQueryTextChange(), s = " + s);

            // Example: "ann smi" splits on non-word runs into ["ann", "smi"] and gives " AND
            // (searchdata like '%ann%' AND searchdata like '%smi%')". A leading separator gives an
            // empty first token, whose pattern is '%%'. Empty or null text leaves the clause
            // empty, so only the source filter applies.
            mSearchQuery = "";
            if (s != null && s.length() > 0) {
                String tokens[] = s.split("\\W+");
                if (tokens != null && tokens.length > 0) {
                    mSearchQuery += " AND ";
                    for (int i = 0; i < tokens.length; i++) {
                        mSearchQuery += ((i == 0) ? "(" : " AND ");
                        mSearchQuery += "searchdata like '%" + tokens[i] + "%'";
                    }
                    mSearchQuery += ")";
                }
            }

            // The source filter is kept and only the search part changes, so switching tabs and
            // typing combine.
            requeryLiveData(mSourceQuery + mSearchQuery);
            return true;
        }
    };

    /**
     * Same clause-building logic, attached to the framework SearchView in the layout, which
     * onCreateView hides later.
     */
    private android.widget.SearchView.OnQueryTextListener mOnQueryTextListener = new android.widget.SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            Log.d(TAG, "onQueryTextSubmit(), query = " + query);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            Log.d(TAG, "onQueryTextSubmit(), newText = " + newText);

            mSearchQuery = "";
            if (newText != null && newText.length() > 0) {
                String tokens[] = newText.split("\\W+");
                if (tokens != null && tokens.length > 0) {
                    mSearchQuery += " AND ";
                    for (int i = 0; i < tokens.length; i++) {
                        mSearchQuery += ((i == 0) ? "(" : " AND ");
                        mSearchQuery += "searchdata like '%" + tokens[i] + "%'";
                    }
                    mSearchQuery += ")";
                }
            }

            requeryLiveData(mSourceQuery + mSearchQuery);
            return true;
        }
    };


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        // Cleared on each view creation, so the keypad starts empty even when this fragment
        // instance is shown again.
        mNumber = "";

        View view = inflater.inflate(R.layout.activecall_contactpicker, container, false);

        // The digit keys are wired through their frame ids, and keypad_click accepts both the
        // frame id and the inner button id for each digit.
        setButtonOnClickListener(view, R.id.keypad_one_button_frame);
        setButtonOnClickListener(view, R.id.keypad_two_button_frame);
        setButtonOnClickListener(view, R.id.keypad_three_button_frame);
        setButtonOnClickListener(view, R.id.keypad_four_button_frame);
        setButtonOnClickListener(view, R.id.keypad_five_button_frame);
        setButtonOnClickListener(view, R.id.keypad_six_button_frame);
        setButtonOnClickListener(view, R.id.keypad_seven_button_frame);
        setButtonOnClickListener(view, R.id.keypad_eight_button_frame);
        setButtonOnClickListener(view, R.id.keypad_nine_button_frame);
        setButtonOnClickListener(view, R.id.keypad_star_button);
        setButtonOnClickListener(view, R.id.keypad_zero_button_frame);
        setButtonOnClickListener(view, R.id.keypad_hash_button);

        keypad_number_label = view.findViewById(R.id.keypad_number_label);
        if (keypad_number_label != null) {
            keypad_number_label.setText (mNumber);
        }

        setButtonOnClickListener(view, R.id.keypad_call);
        setButtonOnClickListener(view, R.id.keypad_delete_button);
        setButtonOnClickListener(view, R.id.keypad_cancel_button);

        TextView mTitle = view.findViewById(R.id.activecall_title);
        // Requires the host to be an AppCompatActivity that has a support action bar, because mBar
        // is used without a null check here and in later callbacks.
        mBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        mBar.show();

        // Blind transfer also swaps the call key icon to the forward drawable, so the key shows
        // that it transfers rather than dials.
        if (mode == FragmentActiveCall.PickerModeBlindTransfer) {
            mBar.setTitle (R.string.activecall_contactpicker_blind_transfer);
            ImageButton button = view.findViewById(R.id.keypad_call);
            if (button != null) {
                button.setImageDrawable(getResources().getDrawable(R.drawable.activecall_forward));
            }
        } else if (mode == FragmentActiveCall.PickerModeAddCall || mode == FragmentActiveCall.PickerModeKeypad) {
            mBar.setTitle (R.string.activecall_contactpicker_add);
        } else {
            mBar.setTitle (R.string.app_name_in_footer);
        }

        // Needed for onCreateOptionsMenu to run and install the toolbar search item.
        setHasOptionsMenu(true);
        mTitle.setVisibility(View.GONE);

        activecall_keypad = view.findViewById(R.id.keypad_sheet);
        if (activecall_keypad != null) {
            // Keypad mode opens the sheet expanded straight away; the other modes start with it
            // hidden until the FAB is pressed.
            activecall_keypad_SheetBehavior = BottomSheetBehavior.from(activecall_keypad);
            if (mode == FragmentActiveCall.PickerModeKeypad) {
                showkeypad (true);
            } else {
                showkeypad (false);
            }

            // A collapsed state is turned into hidden at once, so the sheet settles only as fully
            // open or gone.
            activecall_keypad_SheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged (@NonNull View bottomSheet,int newState){
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        Log.d (TAG, "onStateChanged(), newState: STATE_COLLAPSED (" + newState + ")");

                        activecall_keypad_SheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        Log.d (TAG, "onStateChanged(), newState: STATE_DRAGGING (" + newState + ")");
                    } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        Log.d (TAG, "onStateChanged(), newState: STATE_EXPANDED (" + newState + ")");
                    } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        Log.d (TAG, "onStateChanged(), newState: STATE_HIDDEN (" + newState + ")");
                    } else if (newState == BottomSheetBehavior.STATE_SETTLING) {
                        Log.d (TAG, "onStateChanged(), newState: STATE_SETTLING (" + newState + ")");
                    } else {
                        Log.d (TAG, "onStateChanged(), newState: " + newState);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet,float slideOffset){
                }
            });
        }

        mTabLayout = view.findViewById(R.id.tabs);
        // Rebuilds the source filter when a tab is selected, then requeries with the current
        // search clause.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabSelected(), position: " + tab.getPosition());

                // Tab position 1 uses the phone filter alone. Any other tab uses enterprise, plus
                // personal and group when the preferences enable them. With both enabled the
                // result is "(enterprise OR personal OR group) ".
                mSourceQuery = "(";
                if (tab.getPosition() == 1) {
                    mSourceQuery += DirectoryDetails.AV_filter_phone;
                } else {
                    mSourceQuery += DirectoryDetails.AV_filter_enterprise;
                    if (Preferences.getInstance(getContext()).shouldIncludePersonalContacts()) {
                        mSourceQuery += " OR " + DirectoryDetails.AV_filter_personal;
                    }
                    if (Preferences.getInstance(getContext()).shouldIncludeCommonContacts()) {
                        mSourceQuery += " OR " + DirectoryDetails.AV_filter_group;
                    }
                }
                mSourceQuery += ") ";

                Log.d(TAG, "mTabLayout.onTabSelected() " + tab.getText() + ", mSourceQuery: " + mSourceQuery);

                requeryLiveData(mSourceQuery + mSearchQuery);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabUnselected(), position: " + tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabReselected(), position: " + tab.getPosition());
            }
        });

        // The FAB reopens the keypad sheet in any mode; onCreateOptionsMenu hides it while the
        // toolbar search is open.
        mFab = view.findViewById(R.id.fab);
        if (mFab != null) {
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (activecall_keypad_SheetBehavior != null) {
                        Log.d(TAG, "mFab.onClick(), showing keypad");
                        showkeypad(true);
                    } else {
                        Log.e(TAG, "mFab.onClick(), activecall_keypad_SheetBehavior is null!");
                    }
                }
            });
        }

        search_button = view.findViewById(R.id.search);
        search_button.setOnQueryTextListener (mOnQueryTextListener);
        search_button.setOnClickListener(mOnClickListener);
        search_button.setQueryHint("lala");


        // Initial filter matches the non-phone tab branch, so the list has a query before any tab
        // event fires.
        mSourceQuery = "(" + DirectoryDetails.AV_filter_enterprise;
        if (Preferences.getInstance(getContext()).shouldIncludePersonalContacts()) {
            mSourceQuery += " OR " + DirectoryDetails.AV_filter_personal;
        }
        if (Preferences.getInstance(getContext()).shouldIncludeCommonContacts()) {
            mSourceQuery += " OR " + DirectoryDetails.AV_filter_group;
        }
        mSourceQuery += ") ";


        // The search clause starts empty, so the first query is the source filter alone.
        mSearchQuery = "";
        // The layout search widget is expanded, then iconified and hidden, which leaves search to
        // the toolbar SearchView.
        search_button = view.findViewById(R.id.search);
        if (search_button != null) {
            search_button.onActionViewExpanded();
            search_button.setIconified(true);
            search_button.setVisibility(View.GONE);
        }
        /* Clear the focus on search view */
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                // Run 300 ms later through a Handler on the thread running onCreateView, after the
                // widget setup above.
                search_button.clearFocus();
            }
        }, 300);

        Context context = view.getContext();
        mRecyclerView = view.findViewById(R.id.list);
        // Scoped to the activity, so the same view model instance is shared with other fragments
        // of that activity.
        mViewModel = ViewModelProviders.of(getActivity()).get(DirectoryDetailsViewModel.class);

        // Created here but attached only in onResume; onChanged expects a non-null list.
        mObserver = new Observer<List<DirectoryDetails>>() {
            @Override
            public void onChanged(@Nullable List<DirectoryDetails> directory) {
                Log.d(TAG, "onCreateView(), onChanged() - directory.size(): " + directory.size());
                mRecyclerViewAdapter.addItems(directory);
            }
        };

        mLiveData = mViewModel.getEnterpriseDirectory (mSourceQuery + mSearchQuery, Preferences.getInstance(getContext()).getSortOrder());

        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter starts with an empty list and is filled only by observer callbacks.
        mRecyclerViewAdapter = new ContactFragmentRecyclerViewAdapter(getContext(), new ArrayList<DirectoryDetails>(), mOnDialButtonClickedListener);
        mRecyclerView.setAdapter(mRecyclerViewAdapter);

        // Toggles the adapter's mIsScrolling flag during fast scrolling; when scrolling stops,
        // notifyDataSetChanged rebinds every row with the flag cleared.
        mRecyclerView.setOnFastScrollStateChangeListener(new OnFastScrollStateChangeListener() {
            @Override
            public void onFastScrollStart() {
                mRecyclerViewAdapter.mIsScrolling = true;
            }

            @Override
            public void onFastScrollStop() {
                mRecyclerViewAdapter.mIsScrolling = false;
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Attaches keypad_click to the view with the given id if it is a Button, ImageButton or
     * FrameLayout. A view of another type is left without a listener, and a missing id is only
     * logged.
     */
    void setButtonOnClickListener(View parent, int id) {
        if (parent != null) {
            View button = parent.findViewById (id);
            if (button != null) {
                if (button instanceof Button) {
                    ((Button)button).setOnClickListener(this::keypad_click);
                } else if (button instanceof ImageButton) {
                    ((ImageButton)button).setOnClickListener(this::keypad_click);
                } else if (button instanceof FrameLayout) {
                    ((FrameLayout)button).setOnClickListener(this::keypad_click);
                }
            } else {
                Log.e(TAG, "setButtonOnClickListener() - could not find id " + id);
            }
        }
    }

    /**
     * Expanding the sheet hides the action bar and hiding it shows the bar again. It needs
     * activecall_keypad_SheetBehavior to be non-null.
     */
    void showkeypad(boolean show) {
        if (show) {
            activecall_keypad_SheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            mBar.hide();
        } else {
            activecall_keypad_SheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            mBar.show();
        }
    }

    /**
     * Dispatches on the clicked view's id: digit, star and hash keys append a character, delete
     * drops the last one, cancel closes the sheet and the call key acts on mNumber. Every path
     * then refreshes the label.
     */
    public void keypad_click(View view) {
        if (view.getId() == R.id.keypad_cancel_button) {
            Log.d(TAG, "keypad_click(), keypad_cancel_button");

            showkeypad(false);
            // In keypad mode the keypad is the whole purpose of the picker, so cancelling also
            // pops the fragment.
            if (mode == FragmentActiveCall.PickerModeKeypad) {
                getParentFragmentManager().popBackStack();
            }
        } else if (view.getId() == R.id.keypad_one_button || view.getId() == R.id.keypad_one_button_frame) {
            Log.d(TAG, "keypad_click(), keypad_one_button");
            mNumber = mNumber + "1";
        } else if (view.getId() == R.id.keypad_two_button || view.getId() == R.id.keypad_two_button_frame) {
            Log.d(TAG, "keypad_click(), keypad_two_button");
            mNumber = mNumber + "2";
        } else if (view.getId() == R.id.keypad_three_button || view.getId() == R.id.keypad_three_button_frame) {
            Log.d(TAG, "keypad_click(), keypad_three_button");
            mNumber = mNumber + "3";
        } else if (view.getId() == R.id.keypad_four_button || view.getId() == R.id.keypad_four_button_frame) {
            Log.d(TAG, "keypad_click(), keypad_four_button");
            mNumber = mNumber + "4";
        } else if (view.getId() == R.id.keypad_five_button || view.getId() == R.id.keypad_five_button_frame) {
            Log.d(TAG, "keypad_click(), keypad_five_button");
            mNumber = mNumber + "5";
        } else if (view.getId() == R.id.keypad_six_button || view.getId() == R.id.keypad_six_button_frame) {
            Log.d(TAG, "keypad_click(), keypad_six_button");
            mNumber = mNumber + "6";
        } else if (view.getId() == R.id.keypad_seven_button || view.getId() == R.id.keypad_seven_button_frame) {
            Log.d(TAG, "keypad_click(), keypad_seven_button");
            mNumber = mNumber + "7";
        } else if (view.getId() == R.id.keypad_eight_button || view.getId() == R.id.keypad_eight_button_frame) {
            Log.d(TAG, "keypad_click(), keypad_eight_button");
            mNumber = mNumber + "8";
        } else if (view.getId() == R.id.keypad_nine_button || view.getId() == R.id.keypad_nine_button_frame) {
            Log.d(TAG, "keypad_click(), keypad_nine_button");
            mNumber = mNumber + "9";
        } else if (view.getId() == R.id.keypad_zero_button || view.getId() == R.id.keypad_zero_button_frame) {
            Log.d(TAG, "keypad_click(), keypad_zero_button || view.getId() == R.id.keypad_one_button_frame");
            mNumber = mNumber + "0";
        } else if (view.getId() == R.id.keypad_star_button) {
            Log.d(TAG, "keypad_click(), keypad_star_button");
            mNumber = mNumber + "*";
        } else if (view.getId() == R.id.keypad_hash_button || view.getId() == R.id.keypad_one_button_frame) {
            Log.d(TAG, "keypad_click(), keypad_hash_button");
            mNumber = mNumber + "#";
        } else if (view.getId() == R.id.keypad_delete_button || view.getId() == R.id.keypad_one_button_frame) {
            Log.d(TAG, "keypad_click(), keypad_delete_button");
            // Delete on an empty number is a no-op.
            if (mNumber.length() > 0) {
                mNumber = mNumber.substring(0, mNumber.length() - 1);
            }
        } else if (view.getId() == R.id.keypad_call) {
            Log.d(TAG, "keypad_click(), keypad_call");

            // An empty number recalls the last called number into mNumber, which the label then
            // shows. For example, pressing call on an empty keypad shows the saved number, and a
            // second press dials it.
            if (mNumber != null && mNumber.length() > 0) {
                if (mode == FragmentActiveCall.PickerModeBlindTransfer) {
                    // Transfers the oldest call of the configured user. With no such call nothing
                    // is sent, but the number is still saved as last called.
                    Call call = XSIEvents.getInstance(getContext()).oldestCallFor(Preferences.getInstance(getContext()).getUsername());
                    if (call != null) {
                        BroadWorks.getInstance(getContext())
                                .CallCommand("BlindTransfer", call.userId, call.callId, mNumber, new BroadWorks.DoneCallback() {
                                    @Override
                                    public void done(String result) {
                                        Log.d(TAG, "keypad_click, kBlindTransfer, result: " + result);
                                        // A non-empty result is an error message shown to the user.
                                        // Null or empty means success, and the picker is closed.
                                        if (result != null && result.length() > 0)
                                            Snackbar.make(getView(), result, Snackbar.LENGTH_LONG).show();
                                        else {
                                            getParentFragmentManager().popBackStack();
                                        }
                                    }
                                });
                    }
                } else {
                    // Add-call and keypad modes place a new call. Here any non-null result, even
                    // an empty one, shows a Snackbar, and only null closes the picker.
                    BroadWorks.getInstance(getContext()).call(mNumber, null, new BroadWorks.DoneCallback() {
                        @Override
                        public void done(String result) {
                            Log.d(TAG, "keypad_click, call, result: " + result);
                            if (result != null)
                                Snackbar.make(getView(), result, Snackbar.LENGTH_LONG).show();
                            else {
                                getParentFragmentManager().popBackStack();
                            }
                        }
                    });
                }
                // Saved as soon as the request is sent, before the asynchronous result arrives,
                // whatever the outcome.
                Preferences.getInstance().setLastCalledNumber(mNumber);
            } else {
                mNumber = Preferences.getInstance().getLastCalledNumber();
            }
        } else {
            Log.d(TAG, "button_click(), unregistered button, id: " + view.getId() + ", tag: " + view.getTag());
        }

        if (keypad_number_label != null) {
            keypad_number_label.setText (mNumber);
        }
    }

    /**
     * Clears any existing items before inflating the search menu, so the toolbar holds only this
     * fragment's search item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");

        if (menu != null) {
            menu.clear();
        }

        inflater.inflate(R.menu.contactpicker, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        // The menu item's action view must be an androidx SearchView for this cast to succeed.
        mSearchView = (SearchView) item.getActionView();
        mSearchView.setOnQueryTextListener (onQueryTextListener);
        // The FAB hides while the search is opened and shows again when the search loses focus, so
        // it does not overlap the search UI.
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.d(TAG, "onFocusChange(), hasFocus: " + hasFocus);
                if (hasFocus == false) {
                    mFab.show();
                }
            }
        });

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "setOnSearchClickListener.onClick()");
                mFab.hide();
            }
        });
    }

    @Override
    public void onResume()
    {
        // Reattaches the observer kept from onCreateView, then requeries with the stored filters
        // so the list reflects current preferences and sort order.
        super.onResume();

        Log.d(TAG, "onResume()");

        if (mObserver != null && mLiveData != null) {
            mLiveData.observe(this, mObserver);
        }


        IntentFilter intentFilter = new IntentFilter("FromContactsUtil");

        requeryLiveData(mSourceQuery + mSearchQuery);
    }

    @Override
    public void onPause()
    {
        // Clears the title so the picked mode's title does not stay on the bar after this fragment
        // leaves.
        super.onPause();

        Log.d(TAG, "onPause()");

        mBar.setTitle(null);

        if (mSearchView != null) {
            mSearchView.clearFocus();
        }

        // mLiveData is non-null whenever mObserver is, since both are always assigned together.
        if (mObserver != null) {
            mLiveData.removeObserver(mObserver);
        }
        // With mObserver null, the next onResume skips the reattach step and depends on
        // requeryLiveData to build a new observer.
        mObserver = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.d(TAG, "onDestroy()");

        // Hides the action bar that onCreateView showed.
        mBar.hide();
    }


    /**
     * Click handler from the View.OnClickListener interface; it only logs a directory entry found
     * in the tag, or a button's text.
     */
    @Override
    public void onClick(@NonNull View v)
    {
        if (v.getTag() != null && v.getTag() instanceof DirectoryDetails) {
            DirectoryDetails details = (DirectoryDetails)v.getTag();

            Log.d(TAG, "onClick(), details = " + details.toString());
            Log.d(TAG, "onClick(), userId = " + details.userId);
            Log.d(TAG, "onClick(), source = " + details.source);
        } else if (v instanceof Button) {
            Button button = (Button)v;
            Log.d(TAG, "keypad_click() " + button.getText());
        } else {
            Log.d(TAG, "onClick() - unknown v");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // On OK, reads the "number" extra, which stays null when the intent is null, and uses it
        // the same way as the keypad call key.
        if (Activity.RESULT_OK == resultCode) {
            String number = null;
            if (intent != null) {
                //Code for pick intent
                number = intent.getStringExtra("number");
            }
            Log.d(TAG, "onActivityResult(), resultCode: OK (" + resultCode + "), number:" + number);

            if (mode == FragmentActiveCall.PickerModeBlindTransfer) {
                Call call = XSIEvents.getInstance(getContext()).oldestCallFor(Preferences.getInstance(getContext()).getUsername());
                if (call != null) {
                    BroadWorks.getInstance(getContext())
                            .CallCommand("BlindTransfer", call.userId, call.callId, number, new BroadWorks.DoneCallback() {
                                @Override
                                public void done(String result) {
                                    // The transfer result is only logged here, unlike the keypad
                                    // path.
                                    Log.d(TAG, "onActivityResult(), kBlindTransfer, result: " + result);
                                }
                            });
                }

            } else {
                BroadWorks.getInstance(getContext()).call(number, null, new BroadWorks.DoneCallback() {
                    @Override
                    public void done(String result) {
                        Log.d(TAG, "onActivityResult(), call, result: " + result);
                        if (result != null)
                            Snackbar.make(getView(), result, Snackbar.LENGTH_LONG).show();
                    }
                });
            }

            // Pops at once, without waiting for the BroadWorks callback, so a later Snackbar may
            // refer to a view that is already gone.
            getParentFragmentManager().popBackStack();
        } else {
            Log.d(TAG, "onActivityResult(), resultCode: " + resultCode + ", doing nothing");
        }
    }

    /**
     * Swaps in a LiveData for the given filter string using the current sort preference. It runs
     * only while the fragment is added and visible; otherwise the call does nothing and the
     * filters stay in the fields for the next onResume.
     */
    void requeryLiveData (@Nullable String query) {
        Log.d(TAG, "requeryLiveData(), query: " + query);

        if (isAdded() && isVisible()) {
            if (mObserver != null) {
                // The old observer is removed first so the previous query's LiveData stops feeding
                // the adapter.
                mLiveData.removeObserver(mObserver);
            }
            mObserver = null;

            mLiveData = mViewModel.getEnterpriseDirectory(query, Preferences.getInstance(getContext()).getSortOrder());
            mObserver = new Observer<List<DirectoryDetails>>() {
                @Override
                public void onChanged(@Nullable List<DirectoryDetails> directory) {
                    Log.d(TAG, "requeryLiveData(), onChanged() - directory.isEmpty(): " + directory.isEmpty());
                    mRecyclerViewAdapter.addItems(directory);
                }
            };

            // Observed with this fragment as lifecycle owner, so updates arrive only while the
            // fragment is active.
            mLiveData.observe(this, mObserver);
        }
    }
}
