/*
 * Shows the call center settings screen: a list of call centers, each with an on/off switch, and a
 * spinner for the agent's ACD state. The spinner can also offer unavailable codes. All data lives
 * in the shared BroadWorks singleton's mCallCenter object. Picking a spinner entry copies its
 * state and code there and calls write_cc, which sends the "Call Center" settings and, when it
 * gets a non-empty result string, re-reads them. A switch click only changes the in-memory flag.
 * settingEventReceived re-sorts the list and redraws both widgets on the UI thread.
 */
package com.dalrivio.ccbw3;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.CallCenterMonitoringStatus;
import com.dalrivio.ccbw3.BroadWorks.Services.ACDAgentUnavailableCodes;
import com.dalrivio.ccbw3.BroadWorks.Services.CallCenter;
import com.dalrivio.ccbw3.BroadWorks.XSIEvents;

import java.util.ArrayList;
import java.util.List;

public class FragmentSettingsCallCenter extends Fragment {
    private static final String TAG = "ccbw3."+ FragmentSettingsCallCenter.class.getSimpleName();
    private ListView mListView;
    private ScrollView mScrollview;
    private CallCenterViewAdapter mCallCenterViewAdapter;
    Context mContext;

    /**
     * Spinner holding the ACD choices; its selection is set from code only through
     * setSpinnerSelectedIndex.
     */
    Spinner cc_agentACDstate_spinner_when_expanded;
    /**
     * Rows for the spinner, rebuilt in each onCreateView; positions in this list are the spinner
     * positions that onItemSelected looks up.
     */
    ArrayList<Item> cc_agentACDstate_spinner_items = new ArrayList<>();
    /**
     * Last matched spinner position; it starts at -1 and keeps its old value when no row matches
     * the current state.
     */
    int cc_agentACDstate_spinner_item_index = -1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.util.Log.d(TAG, "onCreate()");
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.util.Log.d(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_callcenters, container, false);
        mScrollview = view.findViewById(R.id.scrollview);
        mListView = view.findViewById(R.id.list);

        // Sorts before the adapter is built. ArrayAdapter keeps the list object it is given, so
        // later sorts followed by notifyDataSetChanged show the new order.
        CCBWUtil.getInstance().sortCC();

        mCallCenterViewAdapter = new CallCenterViewAdapter(getContext(), R.layout.cc_row,
                BroadWorks.getInstance(getContext()).mCallCenter.callCenterList);
        android.util.Log.d(TAG,"onCreateView(), callCenterList.size(): "+ BroadWorks.getInstance(getContext()).mCallCenter.callCenterList.size());

        mListView.setAdapter(mCallCenterViewAdapter);

        // Cleared first so a second onCreateView on the same fragment does not append a duplicate
        // set of rows.
        cc_agentACDstate_spinner_items.clear();

        // The leading header row exists only when unavailable codes are enabled. This shifts every
        // later position by one: Sign-In is 1 instead of 0.
        if (BroadWorks.getInstance(getContext()).mACDAgentUnavailableCodes != null &&
                BroadWorks.getInstance(getContext()).mACDAgentUnavailableCodes.enableAgentUnavailableCodes) {
            cc_agentACDstate_spinner_items.add(new Item(getString(R.string.settings_callcenter_callcenter_acd), null, null, Type.section));
        }
        // Each state row pairs a localized label with the fixed state string that is stored in
        // mCallCenter.agentACDState and compared against it.
        cc_agentACDstate_spinner_items.add(new Item(getString(R.string.settings_callcenter_agentACDstate_signin), "Sign-In", null, Type.agentACDState ));
        cc_agentACDstate_spinner_items.add(new Item(getString(R.string.settings_callcenter_agentACDstate_signout), "Sign-Out", null, Type.agentACDState ));
        cc_agentACDstate_spinner_items.add(new Item(getString(R.string.settings_callcenter_agentACDstate_available), "Available", null, Type.agentACDState ));
        cc_agentACDstate_spinner_items.add(new Item(getString(R.string.settings_callcenter_agentACDstate_wrapup), "Wrap-Up", null, Type.agentACDState ));
        cc_agentACDstate_spinner_items.add(new Item(getString(R.string.settings_callcenter_agentACDstate_unavailable), "Unavailable", null, Type.agentACDState ));

        // With codes enabled, a blank section row and a second header follow the five states, then
        // one row per code. Each code row has state "Unavailable" and its own code. With two codes
        // the rows are: header 0, states 1–5, blank 6, header 7, codes 8 and 9.
        if (BroadWorks.getInstance(getContext()).mACDAgentUnavailableCodes != null &&
                BroadWorks.getInstance(getContext()).mACDAgentUnavailableCodes.enableAgentUnavailableCodes) {
            cc_agentACDstate_spinner_items.add(new Item("", null, null, Type.section));
            cc_agentACDstate_spinner_items.add(new Item(getString(R.string.settings_callcenter_callcenter_acd_with_unavailablecode), null, null, Type.section));
            for (ACDAgentUnavailableCodes.UnavailableCodeDetail unavailableCodeDetail : BroadWorks.getInstance(getContext()).mACDAgentUnavailableCodes.unavailableCodes) {
                cc_agentACDstate_spinner_items.add(new Item(unavailableCodeDetail.description, "Unavailable", unavailableCodeDetail.code, Type.agentUnavailableCode ));
            }
        }

        mACDAdapter = new ACDAdapter(getContext(), cc_agentACDstate_spinner_items);
        cc_agentACDstate_spinner_when_expanded = view.findViewById(R.id.cc_agentACDstate_spinner_when_expanded);
        cc_agentACDstate_spinner_when_expanded.setSelection(0,false);
        cc_agentACDstate_spinner_when_expanded.setAdapter(mACDAdapter);
        // Must run after setAdapter, since it selects a position in this adapter's rows.
        setSpinnerSelectedIndex();

        return view;
    }

    /**
     * Finds the row that matches the stored state and selects it without sending anything. The
     * loop checks every row, so if two rows match, the later one wins. With a non-empty code under
     * "Unavailable", only a row whose code equals it matches; section and state rows have a null
     * code. With an empty or null code, the match is by state among agentACDState rows only. For
     * example, "Available" with no code gives 3 when codes are enabled and 2 when they are not.
     */
    void setSpinnerSelectedIndex() {

        String agentACDState = BroadWorks.getInstance(getContext()).mCallCenter.agentACDState;
        String agentUnavailableCode = BroadWorks.getInstance(getContext()).mCallCenter.agentUnavailableCode;

        android.util.Log.d(TAG, "setSpinnerSelectedIndex(), agentACDState: " + agentACDState);
        android.util.Log.d(TAG, "setSpinnerSelectedIndex(), agentUnavailableCode: " + agentUnavailableCode);
        android.util.Log.d(TAG, "setSpinnerSelectedIndex(), cc_agentACDstate_spinner_item_index: " + cc_agentACDstate_spinner_item_index);
        for (int i = 0 ; i<cc_agentACDstate_spinner_items.size(); i++) {
            Item item = cc_agentACDstate_spinner_items.get(i);
            if (agentACDState.equals("Unavailable") && agentUnavailableCode != null && agentUnavailableCode.length()>0) {
                if (agentUnavailableCode.equals(item.code)) {
                    cc_agentACDstate_spinner_item_index = i;
                }
            }
            if ((agentUnavailableCode == null || agentUnavailableCode.length()==0) && agentACDState.equals(item.state) && item.type == Type.agentACDState) {
                cc_agentACDstate_spinner_item_index = i;
            }
        }
        android.util.Log.d(TAG, "setSpinnerSelectedIndex(), cc_agentACDstate_spinner_item_index: " + cc_agentACDstate_spinner_item_index);
        // The listener is removed while selecting, so this programmatic change does not reach
        // onItemSelected and trigger write_cc. It is put back afterwards so user choices still
        // reach it.
        cc_agentACDstate_spinner_when_expanded.setOnItemSelectedListener(null);
        cc_agentACDstate_spinner_when_expanded.setSelection(cc_agentACDstate_spinner_item_index,false);
        cc_agentACDstate_spinner_when_expanded.setOnItemSelectedListener(spinner_value_selected);
    }

    @Override
    public void onResume() {
        super.onResume();
        android.util.Log.d(TAG,"onResume(), callCenterList.size(): "+ BroadWorks.getInstance(getContext()).mCallCenter.callCenterList.size());
    }

    /**
     * Called with a setting name that is not used here. It uses getActivity() without a check, so
     * the fragment must be attached.
     */
    public void settingEventReceived(String setting) {
        android.util.Log.d(TAG, "settingEventReceived()");

        CCBWUtil.getInstance().sortCC();

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                setSpinnerSelectedIndex();
                mCallCenterViewAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * One spinner row. text is shown; state and code are copied to mCallCenter on selection; type
     * decides the layout and whether the row can be picked.
     */
    class Item {
        String text;
        String state;
        String code;
        Type type;

        public Item(String text) {
            this.text = text;
            this.type = Type.section;
        }

        boolean selected;

        public Item(String text, String state, String code, Type type) {
            this.text = text;
            this.state = state;
            this.code = code;
            this.type = type;
        }
    }

    public enum Type {agentACDState, agentUnavailableCode, section };

    ACDAdapter mACDAdapter = null;

    /**
     * Draws spinner rows in two layouts and makes section rows unselectable, in both the closed
     * spinner and its dropdown.
     */
    public class ACDAdapter extends ArrayAdapter<Item> {
        public ACDAdapter(Context context, ArrayList<Item> items) {
            super(context, R.layout.acdstate_row, R.id.text, items);
            android.util.Log.d(TAG, "ACDAdapter(), items.size(): " + items.size());
        }

        @Override
        public boolean isEnabled(int position) {
            Item item = getItem(position);
            return item.type != Type.section;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Item item = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // A recycled convertView is reused only if it was made for the same kind of row, so a
            // header row is never drawn in a state row's view or the other way round.
            if (convertView == null || convertView.getTag() != item.type) {
                if (item.type == Type.section) {
                    convertView = inflater.inflate(R.layout.acdstate_row_header, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.acdstate_row, parent, false);
                }
                convertView.setTag(item.type);
            }

            TextView textview = convertView.findViewById(R.id.text);
            if (textview != null) {
                textview.setText(item.text);
            } else {
                android.util.Log.d(TAG, "ACDAdapter.getView(), no text field for postition " + position);
            }
            return convertView;
        }
        @NonNull
        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            return getView(position, convertView, parent);
        }
    }

    public AdapterView.OnItemSelectedListener spinner_value_selected = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, final View view, int pos, long id) {

            // pos comes straight from the spinner and indexes the same list the adapter was built
            // on.
            Item item = cc_agentACDstate_spinner_items.get(pos);

            BroadWorks.getInstance(getContext()).mCallCenter.agentACDState = item.state;
            // A code is kept only for code rows. Plain state rows clear it, so
            // setSpinnerSelectedIndex later matches them by state and not by a stale code.
            if (item.type == Type.agentUnavailableCode) {
                BroadWorks.getInstance(getContext()).mCallCenter.agentUnavailableCode = item.code;
            } else {
                BroadWorks.getInstance(getContext()).mCallCenter.agentUnavailableCode = null;
            }
            android.util.Log.d(TAG, "onItemSelected() agentACDState: " + BroadWorks.getInstance(getContext()).mCallCenter.agentACDState);
            android.util.Log.d(TAG, "onItemSelected() agentUnavailableCode: " + BroadWorks.getInstance(getContext()).mCallCenter.agentUnavailableCode);

            // Every user choice is sent right away.
            write_cc();
        }
        public void onNothingSelected(AdapterView<?> parent) {
            android.util.Log.d(TAG, "onNothingSelected()");
        }
    };

    /**
     * One row per call center: a switch for the agent's membership flag, and a label and icon for
     * the live queue status from XSIEvents.
     */
    public class CallCenterViewAdapter extends ArrayAdapter<CallCenter.CallCenterDetails> {
        private int resourceLayout;
        private Context mContext;

        public CallCenterViewAdapter(Context context, int resource, List<CallCenter.CallCenterDetails> items) {
            super(context, resource, items);
            this.mContext = context;
            this.resourceLayout = resource;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(mContext);
                convertView = vi.inflate(resourceLayout, null);
            }

            CallCenter.CallCenterDetails cc = getItem(position);

            if (cc != null) {
                SwitchCompat active_switch = convertView.findViewById(R.id.active_switch_expanded);
                TextView status_view_label = convertView.findViewById(R.id.cc_status_view_label);
                ImageView status_view_icon = convertView.findViewById(R.id.cc_status_view_icon_when_expanded);
                // Status is looked up by serviceUserId; a queue with no entry shows a fixed text
                // and keeps its current icon tint.
                CallCenterMonitoringStatus status = XSIEvents.getInstance(mContext).mCallCenterQueues.get(cc.serviceUserId);
                if (status!=null) {
                    status_view_label.setText(status.status_string());
                    // Red when no agents are staffed, yellow when calls are waiting, otherwise the
                    // presence_available colour. For example, 2 staffed and 0 queued gives
                    // presence_available, and 0 staffed with 3 queued still gives red.
                    if (status.numAgentsStaffed == 0) {
                        status_view_icon.setColorFilter(Color.RED);
                    } else if (status.numCallsInQueue > 0 ) {
                        status_view_icon.setColorFilter(Color.YELLOW);
                    } else {
                        status_view_icon.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.presence_available, null));
                    }
                } else {
                    status_view_label.setText("Status not available");
                }

                String displayname = CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(cc.serviceUserId);
                // Falls back to serviceUserId when the database has no display name or an empty
                // one.
                active_switch.setText(displayname==null||displayname.length()==0 ? cc.serviceUserId : displayname);
                // The listener is detached while the recycled switch is rebound. It is attached
                // again only after the tag holds this row's serviceUserId, which setting_clicked
                // uses to find the entry.
                active_switch.setOnClickListener(null);
                active_switch.setChecked(cc.available);
                active_switch.setTag(cc.serviceUserId);
                active_switch.setOnClickListener(setting_clicked);

            } else {
                android.util.Log.d(TAG, "getView(), position: "+ position +" - no cc");
            }

            return convertView;
        }
    }

    /**
     * Copies the switch state to every list entry whose serviceUserId equals the switch's tag. It
     * only changes memory; this listener does not call write_cc.
     */
    public View.OnClickListener setting_clicked = new View.OnClickListener() {
        public void onClick(final View view) {
            if (view instanceof SwitchCompat) {
                SwitchCompat switch_pressed = (SwitchCompat) view;

                String tag = (String) view.getTag();

                android.util.Log.d(TAG, "setting_clicked() " + tag + " " + switch_pressed.isChecked());

                for (CallCenter.CallCenterDetails callCenterDetails : BroadWorks.getInstance(getContext()).mCallCenter.callCenterList) {
                    if (callCenterDetails.serviceUserId.equals(tag)) {
                        callCenterDetails.available = switch_pressed.isChecked();
                    }
                }

            }
        }
    };

    /**
     * Sends the current "Call Center" settings. A non-empty result string is shown in a snackbar,
     * and the settings are then fetched again with a callback that does nothing. A null or empty
     * result does nothing more.
     */
    void write_cc() {

        BroadWorks.getInstance(getContext()).writeSettingsFor("Call Center", new BroadWorks.DoneCallback() {
            @Override
            public void done(String string) {
                if (string != null && string.length() > 0) {
                    // done() may run off the UI thread. getActivity() is null if the fragment has
                    // been detached by then, and then no snackbar is shown.
                    if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Snackbar.make(mListView, string, Snackbar.LENGTH_LONG).show();
                        }
                    });

                    BroadWorks.getInstance(getContext()).getSettingsFor("Call Center", new BroadWorks.DoneCallback() {
                        @Override
                        public void done(String string) {

                        }

                    });
                }
            }
        });
    }

}
