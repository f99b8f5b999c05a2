/*
 * Builds a scrolling settings page of expandable rows, one for each telephony service the account
 * has assigned, plus a group of call-forwarding rows and a group of local contact-list switches.
 * add_view inflates each row and binds its widgets, update_row paints the rows from the shared
 * BroadWorks model and local Preferences, and label taps open or close rows. An edit to a
 * checkbox, switch, number field or spinner first changes the matching field of the shared model,
 * then writes the whole service back through BroadWorks. Each read or write locks its row with
 * disable_clicks, and the completion callback unlocks it through update_row. A non-empty callback
 * result is shown in a Snackbar and the service is read again.
 */
package com.dalrivio.ccbw3;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.Services.AnywhereLocation;
import com.dalrivio.ccbw3.BroadWorks.Services.CallCenter;
import com.dalrivio.ccbw3.BroadWorks.Services.CallRecording;
import com.dalrivio.ccbw3.BroadWorks.Services.CommPilotExpress;
import com.dalrivio.ccbw3.BroadWorks.Services.PersonalAssistant;
import com.dalrivio.ccbw3.BroadWorks.Services.SimultaneousRingPersonal;
import com.dalrivio.ccbw3.Settings.EditAnywhereLocation;
import com.dalrivio.ccbw3.Settings.EditSimultaneousRingPersonalLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fragment is its own OnKeyListener, so every EditText that get_view_from wires sends its keys
 * to onKey. Each widget field below is bound by add_view when the row with the matching layout is
 * inflated. A second row with the same layout would overwrite the field, and update_row would then
 * paint only the newest widgets. Expect one row per layout for any layout that binds such fields.
 */
public class FragmentSettings extends Fragment implements View.OnKeyListener {

    /**
     * Log tag shared by every log line in this class, so all of the page's output can be filtered
     * together.
     */
    private static final String TAG = "ccbw3." + FragmentSettings.class.getSimpleName();
    /**
     * The ScrollView from fragment_settings. It holds the row container and is the anchor view for
     * every Snackbar shown after a read or write returns a non-empty result.
     */
    private ScrollView mScrollview;
    /**
     * Top-level rows in display order. After onCreateView it also holds the "Call Forwarding
     * Options" and "EnterpriseCommon" group rows, which are appended after the other rows were
     * placed in the container. find_row and refresh() search this list first.
     */
    private List<SettingRow> mRows = new ArrayList<>();
    /**
     * Call-forwarding sub-rows. They are placed inside the expanded area of the "Call Forwarding
     * Options" group row, not directly in the scroll container. find_row searches them after
     * mRows, and refresh() reads each of them.
     */
    private List<SettingRow> mCFRows = new ArrayList<>();
    /**
     * Contact-list rows backed only by local Preferences and nested under the "EnterpriseCommon"
     * group row. find_row does not search this list, which is why setting_clicked clears
     * webcall_for for these switches before it reaches the write path.
     */
    private List<SettingRow> mContactsRows = new ArrayList<>();

    /**
     * Assigned in onResume, not in onAttach, so it is still null before the first resume.
     * update_row uses it to build placeholder TextViews, add_view uses it for the database lookup
     * on call-center rows, and refresh(String) uses it to reach the call-center list.
     */
    Context mContext;

    /**
     * Call-forwarding widgets, bound by add_view from the cf, cfa, cfb, cfna and cfnr layouts. The
     * number editors commit their text through onKey when Enter is pressed. The ring splash
     * checkbox goes through setting_clicked, and the rings spinner goes through
     * spinner_value_selected. A field stays null when its service is not assigned.
     */
    EditText cf_forwardToPhoneNumber;
    CheckBox cf_useSameNumberForAll_checkbox;
    CheckBox cfa_ringsplash_checkbox;
    EditText cfa_forwardToPhoneNumber;
    EditText cfb_forwardToPhoneNumber;
    EditText cfna_forwardToPhoneNumber;
    Spinner cfna_numberOfRings_spinner;
    EditText cfnr_forwardToPhoneNumber;

    /**
     * Agent ACD state spinner of the call-center row. add_view attaches its listener when the row
     * is inflated, and update_row detaches and attaches it again around each selection it makes
     * itself.
     */
    Spinner cc_agentACDstate_spinner_when_expanded;
    /**
     * Checkbox for the simultaneous-ring row. Its checked state maps to one of two exact
     * incomingCalls strings on the model, in update_row when painting and in setting_clicked when
     * writing.
     */
    CheckBox srp_incomingCalls_Do_not_Ring_if_on_a_Call;

    /**
     * Recording mode spinner and announcement checkbox of the call recording row. The spinner
     * position indexes CallRecording.A_recordingModes, and update_row selects it by
     * recordingMode_index.
     */
    Spinner recordingOption_spinner;
    CheckBox recordingOption_playCallRecordingStartStopAnnouncement;

    /**
     * Voice messaging widgets. The three checkboxes write the Voice Messaging model. The rings
     * spinner instead shows and writes the ring count of Call Forwarding No Answer.
     */
    CheckBox vm_alwaysRedirectToVoiceMail_checkbox;
    CheckBox vm_busyRedirectToVoiceMail_checkbox;
    CheckBox vm_noAnswerRedirectToVoiceMail_checkbox;
    Spinner  vm_numberOfRings_spinner;

    /**
     * Third-party voicemail widgets. The checkboxes write the matching redirect flags, and the
     * spinner position is taken directly as noAnswerNumberOfRings.
     */
    CheckBox vm_external_alwaysRedirectToVoiceMail_checkbox;
    CheckBox vm_external_busyRedirectToVoiceMail_checkbox;
    CheckBox vm_external_noAnswerRedirectToVoiceMail_checkbox;
    Spinner  vm_external_numberOfRings_spinner;

    /**
     * The four privacy flags. update_row sets each one from the model and derives the row's
     * collapsed label from all four together.
     */
    CheckBox privacy_isEnableDirectoryPrivacy;
    CheckBox privacy_isEnableAutoAttendantExtensionDialingPrivacy;
    CheckBox privacy_isEnableAutoAttendantNameDialingPrivacy;
    CheckBox privacy_isEnablePhoneStatusPrivacy;

    /**
     * Anywhere options for click-to-dial and group paging. The per-location rows are built anew by
     * update_row each time and are not held in fields.
     */
    CheckBox anywhere_alertAllLocationsForClickToDialCalls;
    CheckBox anywhere_alertAllLocationsForGroupPagingCalls;

    /**
     * Remote office number editor. Its text reaches the model only when Enter is pressed, in
     * onKey.
     */
    EditText ro_remoteOfficeNumber_editor_editor;

    /**
     * CommPilot Express profile spinner. Its position indexes CommPilotExpress.A_profiles, and
     * update_row selects it by profile_index.
     */
    Spinner  commPilotExpress_profile_spinner_when_expanded;

    /**
     * Do Not Disturb widgets. The ring splash checkbox is written to the server with the service.
     * The reminder checkbox only sets a local preference and triggers no write.
     */
    CheckBox dnd_ringsplash_checkbox;
    CheckBox dnd_reminder_checkbox; // whether to show a DND reminder

    /**
     * Personal assistant widgets. The presence spinner sets the presence and works out an expiry
     * time, and pa_duration shows that expiry formatted by CCBWUtil. update_row keeps
     * pa_duration_label hidden in both of its branches.
     */
    CheckBox pa_ringSplash_checkbox;
    CheckBox pa_TransferToAttendant_checkbox;
    EditText pa_attendantNumber;
    Spinner  pa_presence_spinner;
    TextView pa_duration;
    TextView pa_duration_label;

    /**
     * Read by collapseExpand and actionarea_clicked. While false, opening a row leaves other open
     * rows open, so several rows can be expanded at once. Set to true, opening a row closes every
     * other open row in the list being processed.
     */
    boolean mCollapsePreviousWhenExpandingAView = false;

    /**
     * Finds a child by id and wires it to the row's service. The service name goes into the view's
     * tag, and the listeners later pass that tag to find_row to choose the service to write.
     * EditTexts send keys to onKey. AdapterViews such as spinners get no listener here. Every
     * other view, switches and checkboxes included, sends clicks to setting_clicked. A missing id
     * returns null with nothing wired, so any caller that uses the result needs that id in the
     * layout.
     */
    View get_view_from(View source, String service, int id) {
        View v = source.findViewById(id);
        if (v != null) {
            v.setTag(service);
            if (v instanceof EditText) {
                EditText et = (EditText) v;
                et.setOnKeyListener(this);
            }
            else if (v instanceof AdapterView) {
                // spinners get their item-selected listener elsewhere
            }
            else
                v.setOnClickListener(setting_clicked);
        }
        return v;
    }

    /**
     * Inflates one row layout, binds the parts every row shares and then any widgets specific to
     * that layout, and returns the SettingRow. The row starts collapsed and is appended to rows
     * only when inflation produced a view. Both labels carry the layout id as their tag, which
     * actionarea_clicked reads to learn which row to toggle. An inflation failure is logged and
     * rethrown, so onCreateView fails instead of showing a partial page.
     */
    SettingRow add_view(List<SettingRow> rows, String service, int layout_id) {

        Log.d(TAG,"add_view(), adding " + service + " ("+layout_id+")");
        SettingRow for_this_service = new SettingRow();
        for_this_service.layout = layout_id;
        for_this_service.service = service;
        try {
            // Inflated without a parent. onCreateView later attaches the view either to the scroll
            // container or to a group row's expanded area.
            for_this_service.view = LayoutInflater.from(getContext()).inflate(layout_id, null);
        }
        catch(Exception e) {
            Log.e(TAG,"add_view(), inflate exception:  " + e);
            Log.e(TAG,"add_view(), inflate exception:  " + e.getStackTrace());
            throw(e);
        }
        for_this_service.isCC = false;
        if (for_this_service.view != null) {
            for_this_service.view_when_collapsed = for_this_service.view.findViewById(R.id.setting_row_when_collapsed);
            for_this_service.view_when_expanded = for_this_service.view.findViewById(R.id.setting_row_when_expanded);
            for_this_service.label_when_collapsed = for_this_service.view.findViewById(R.id.label_when_collapsed);
            // The collapsed and expanded labels are both tap targets for opening and closing.
            // Their tag is the layout id, an int, not the service name, and actionarea_clicked
            // casts it back to int.
            for_this_service.label_when_collapsed.setOnClickListener(actionarea_clicked);
            for_this_service.label_when_collapsed.setTag(layout_id);
            for_this_service.label_when_expanded = for_this_service.view.findViewById(R.id.label_when_expanded);
            for_this_service.label_when_expanded.setOnClickListener(actionarea_clicked);
            for_this_service.label_when_expanded.setTag(layout_id);
            for_this_service.progressBar_when_collapsed = for_this_service.view.findViewById(R.id.progressBar_when_collapsed);
            for_this_service.progressBar_when_expanded = for_this_service.view.findViewById(R.id.progressBar_when_expanded);
            // The active switches and the collapsed value label get the service name as their tag.
            // A switch click reaches setting_clicked, where that tag selects which model field
            // changes.
            for_this_service.active_switch_expanded = (SwitchCompat) get_view_from(for_this_service.view, service, R.id.active_switch_expanded);
            for_this_service.active_switch_collapsed = (SwitchCompat) get_view_from(for_this_service.view, service, R.id.active_switch_collapsed);
            for_this_service.value_label_collapsed = (TextView) get_view_from(for_this_service.view, service, R.id.value_label_collapsed);

            // Each block from here binds the fields for one layout. A layout without a block, such
            // as the caller ID blocking row or the group rows, uses only the shared parts bound
            // above.
            if (layout_id == R.layout.settings_row_thirdpartyvoicemailsupport) {
                vm_external_alwaysRedirectToVoiceMail_checkbox = (CheckBox) get_view_from(for_this_service.view, service, R.id.vm_external_alwaysRedirectToVoiceMail_checkbox);
                vm_external_busyRedirectToVoiceMail_checkbox = (CheckBox) get_view_from(for_this_service.view, service, R.id.vm_external_busyRedirectToVoiceMail_checkbox);
                vm_external_noAnswerRedirectToVoiceMail_checkbox = (CheckBox) get_view_from(for_this_service.view, service, R.id.vm_external_noAnswerRedirectToVoiceMail_checkbox);
                vm_external_numberOfRings_spinner = (Spinner) get_view_from(for_this_service.view, service, R.id.vm_external_numberOfRings_spinner);

            }

            if (layout_id == R.layout.settings_row_commpilot_express) {
                commPilotExpress_profile_spinner_when_expanded = (Spinner) get_view_from(for_this_service.view, service, R.id.commPilotExpress_profile_spinner_when_expanded);
            }

            if (layout_id == R.layout.settings_row_simring) {
                // incomingCalls_Do_not_Ring_if_on_a_Call
                srp_incomingCalls_Do_not_Ring_if_on_a_Call = (CheckBox) get_view_from(for_this_service.view, service, R.id.settings_srp_incomingCalls_Do_not_Ring_if_on_a_Call);
            }

            if (layout_id == R.layout.settings_row_anywhere) {
                // anywhere
                anywhere_alertAllLocationsForClickToDialCalls = (CheckBox) get_view_from(for_this_service.view, service, R.id.anywhere_alertAllLocationsForClickToDialCalls);
                anywhere_alertAllLocationsForGroupPagingCalls = (CheckBox) get_view_from(for_this_service.view, service, R.id.anywhere_alertAllLocationsForGroupPagingCalls);

                // These two locals belong to the anywhere layout. update_row fills the row's
                // location list itself each time it paints.
                LinearLayout locations = for_this_service.view.findViewById(R.id.locations);
                RelativeLayout new_row = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.setting_row_anywhere_location, null);

            }

            // A call-center row takes its label text from the local database display name, looked
            // up by the row's service, which here is a serviceUserId. isCC marks it so that
            // update_row and setting_clicked match it against the call-center list and not against
            // a service model.
            if (layout_id == R.layout.settings_row_cc) {
                for_this_service.label_when_collapsed.setText(CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(service));
                for_this_service.label_when_expanded.setText(CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(service));
                for_this_service.isCC = true;
            }
            if (layout_id == R.layout.settings_row_cc_acd) {
                // agentACDstate_spinner
                cc_agentACDstate_spinner_when_expanded = (Spinner) get_view_from(for_this_service.view, service, R.id.cc_agentACDstate_spinner_when_expanded);
                // This is the only spinner given its listener in add_view. The others get it in
                // update_row after their stored value has been selected.
                cc_agentACDstate_spinner_when_expanded.setOnItemSelectedListener(spinner_value_selected);
            }
            if (layout_id == R.layout.settings_row_callrecording) {
                // checkbox and spinner
                recordingOption_playCallRecordingStartStopAnnouncement = (CheckBox) get_view_from(for_this_service.view, service, R.id.recordingOption_playCallRecordingStartStopAnnouncement);
                recordingOption_spinner = (Spinner) get_view_from(for_this_service.view, service, R.id.recordingOption_spinner);
                // The spinner gets its listener in update_row, once the stored mode is selected.
            }
            if (layout_id == R.layout.settings_row_privacy) {
                // checkboxes
                privacy_isEnableDirectoryPrivacy = (CheckBox) get_view_from(for_this_service.view, service, R.id.privacy_isEnableDirectoryPrivacy);
                privacy_isEnableAutoAttendantExtensionDialingPrivacy = (CheckBox) get_view_from(for_this_service.view, service, R.id.privacy_isEnableAutoAttendantExtensionDialingPrivacy);
                privacy_isEnableAutoAttendantNameDialingPrivacy = (CheckBox) get_view_from(for_this_service.view, service, R.id.privacy_isEnableAutoAttendantNameDialingPrivacy);
                privacy_isEnablePhoneStatusPrivacy = (CheckBox) get_view_from(for_this_service.view, service, R.id.privacy_isEnablePhoneStatusPrivacy);
            }
            if (layout_id == R.layout.settings_row_voicemessaging) {
                // alwaysRedirectToVoiceMail
                vm_alwaysRedirectToVoiceMail_checkbox = (CheckBox) get_view_from(for_this_service.view, service, R.id.vm_alwaysRedirectToVoiceMail_checkbox);
                vm_busyRedirectToVoiceMail_checkbox = (CheckBox) get_view_from(for_this_service.view, service, R.id.vm_busyRedirectToVoiceMail_checkbox);
                vm_noAnswerRedirectToVoiceMail_checkbox = (CheckBox) get_view_from(for_this_service.view, service, R.id.vm_noAnswerRedirectToVoiceMail_checkbox);
                vm_numberOfRings_spinner = (Spinner) get_view_from(for_this_service.view, service, R.id.vm_numberOfRings_spinner);
            }
            if (layout_id == R.layout.settings_row_ro) {
                ro_remoteOfficeNumber_editor_editor = (EditText) get_view_from(for_this_service.view, service, R.id.ro_remoteOfficeNumber_editor_editor);
            }
            if (layout_id == R.layout.settings_row_dnd) {
                // ringsplash
                dnd_ringsplash_checkbox = (CheckBox)get_view_from(for_this_service.view, service, R.id.dnd_ringsplash_checkbox);
                dnd_reminder_checkbox = (CheckBox)get_view_from(for_this_service.view, service, R.id.dnd_reminder_checkbox);
            }
            if (layout_id == R.layout.settings_row_cf) {
                cf_forwardToPhoneNumber = (EditText) get_view_from(for_this_service.view, service, R.id.cf_forwardToPhoneNumber);
                cf_useSameNumberForAll_checkbox = (CheckBox) get_view_from(for_this_service.view, service, R.id.cf_useSameNumberForAll_checkbox);
            }
            if (layout_id == R.layout.settings_row_cfa) {
                // ringsplash and text
                cfa_forwardToPhoneNumber = (EditText) get_view_from(for_this_service.view, service, R.id.cfa_forwardToPhoneNumber);
                cfa_ringsplash_checkbox = (CheckBox) get_view_from(for_this_service.view, service, R.id.cfa_ringsplash_checkbox);
            }
            if (layout_id == R.layout.settings_row_cfb) {
                // text
                cfb_forwardToPhoneNumber = (EditText) get_view_from(for_this_service.view, service, R.id.cfb_forwardToPhoneNumber);
            }
            if (layout_id == R.layout.settings_row_cfna) {
                // text and spinner
                cfna_forwardToPhoneNumber = (EditText) get_view_from(for_this_service.view, service, R.id.cfna_forwardToPhoneNumber);
                cfna_numberOfRings_spinner = (Spinner) get_view_from(for_this_service.view, service, R.id.cfna_numberOfRings_spinner);
            }
            if (layout_id == R.layout.settings_row_cfnr) {
                // text
                cfnr_forwardToPhoneNumber = (EditText) get_view_from(for_this_service.view, service, R.id.cfnr_forwardToPhoneNumber);
            }
            if (layout_id == R.layout.settings_row_pa) {
                pa_TransferToAttendant_checkbox = (CheckBox) get_view_from(for_this_service.view, service, R.id.pa_TransferToAttendant_checkbox);
                pa_ringSplash_checkbox = (CheckBox) get_view_from(for_this_service.view, service, R.id.pa_ringSplash_checkbox);
                pa_attendantNumber = (EditText) get_view_from(for_this_service.view, service, R.id.pa_attendantNumber);
                pa_duration_label = (TextView) get_view_from(for_this_service.view, service, R.id.pa_duration_label);
                pa_duration = (TextView) get_view_from(for_this_service.view, service, R.id.pa_duration);
                pa_presence_spinner = (Spinner) get_view_from(for_this_service.view, service, R.id.pa_presence_spinner);

            }

            // Rows start collapsed. collapseExpand and actionarea_clicked always switch these two
            // halves as a pair, so one of them is visible and the other is gone.
            for_this_service.view_when_expanded.setVisibility(View.GONE);
            for_this_service.view_when_collapsed.setVisibility(View.VISIBLE);

            update_row(layout_id);
            rows.add(for_this_service);
        }

        return for_this_service;
    }

    /**
     * Handles for one expandable row: the inflated root, its collapsed and expanded halves with
     * their labels, progress bars and active switches, and the collapsed value label. layout and
     * service are the keys update_row and find_row match on. isCC marks a call-center row whose
     * service is a serviceUserId.
     */
    public class SettingRow {
        View view;
        TextView value_label_collapsed;
        ProgressBar progressBar_when_collapsed;
        ProgressBar progressBar_when_expanded;
        int layout;
        boolean isCC;
        SwitchCompat active_switch_expanded;
        SwitchCompat active_switch_collapsed;
        String service;
        TextView label_when_collapsed;
        TextView label_when_expanded;
        View view_when_collapsed;
        View view_when_expanded;
    }

    /**
     * Repaints rows from the shared BroadWorks model and local Preferences, then unlocks them.
     * which is a row layout id, and 0 means every row in all three lists. The work is posted to
     * the UI thread because BroadWorks completion callbacks call this method. A service block does
     * nothing while its model is null. The unlock step at the end of each loop still runs, so that
     * row becomes clickable again with the values it already showed.
     */
    void update_row(final int which) {

        // not guaranteed to have non-null activity
        if (getActivity() != null) {
            // runOnUiThread runs the block at once when the caller is already on the UI thread, as
            // in onResume. Otherwise it queues the block for the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    for (int row_index = 0; row_index < mRows.size(); row_index++) {
                        SettingRow row_to_update = mRows.get(row_index);
                        Log.d(TAG, "update_row(), updating " + row_to_update.service + " (" + which + "/" + row_to_update.layout +")");

                        // Each row being repainted shows its active switches. Layouts without
                        // switches leave these fields null and are skipped.
                        if (row_to_update.layout == which || which == 0) {
                            if (row_to_update.active_switch_collapsed != null)
                                row_to_update.active_switch_collapsed.setVisibility(View.VISIBLE);
                            if (row_to_update.active_switch_expanded != null)
                                row_to_update.active_switch_expanded.setVisibility(View.VISIBLE);
                        }

                        // The outer and inner tests together mean the row has this layout and
                        // which is either that layout or 0. The same two-level pattern repeats for
                        // every service below. For example, with which set to the DND layout, this
                        // CommPilot row passes the outer test, fails the inner one and is left
                        // alone.
                        if (row_to_update.layout == R.layout.settings_row_commpilot_express) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_commpilot_express)) {
                                if (BroadWorks.getInstance(getContext()).mCommPilotExpress != null) {
                                    // A null or empty profile shows the literal text "none" in the
                                    // collapsed label. Otherwise the label shows the profile name
                                    // itself.
                                    if (BroadWorks.getInstance(getContext()).mCommPilotExpress.profile != null && BroadWorks.getInstance(getContext()).mCommPilotExpress.profile.length() > 0)
                                        row_to_update.value_label_collapsed.setText(BroadWorks.getInstance(getContext()).mCommPilotExpress.profile);
                                    else
                                        row_to_update.value_label_collapsed.setText("none");

                                    // spinner_value_selected writes the service on each selection
                                    // it receives. It is detached while the stored profile is
                                    // selected and attached again afterwards. The false argument
                                    // only skips the selection animation.
                                    commPilotExpress_profile_spinner_when_expanded.setOnItemSelectedListener(null);
                                    commPilotExpress_profile_spinner_when_expanded.setSelection(BroadWorks.getInstance(getContext()).mCommPilotExpress.profile_index(), false);
                                    commPilotExpress_profile_spinner_when_expanded.setOnItemSelectedListener(spinner_value_selected);

                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mCommPilotExpress.toString());
                                }
                            }
                        }

                        if (row_to_update.layout == R.layout.settings_row_simring) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_simring)) {
                                if (BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal != null) {
                                    row_to_update.active_switch_collapsed.setChecked(BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.active);
                                    row_to_update.active_switch_expanded.setChecked(BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.active);

                                    // Checked only when incomingCalls equals this exact string.
                                    // setting_clicked writes either this string or "Ring for all
                                    // Incoming Calls", so the two places must keep the same text.
                                    srp_incomingCalls_Do_not_Ring_if_on_a_Call.setChecked("Do not Ring if on a Call".equals(BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.incomingCalls));

                                    LinearLayout locations_view = row_to_update.view.findViewById(R.id.locations);
                                    // Location rows are rebuilt from scratch on each repaint.
                                    // Clearing first keeps repeated refreshes from stacking
                                    // duplicate rows.
                                    locations_view.removeAllViews();

                                    if (BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.simRingLocations != null) {
                                        int index = 0;
                                        for (SimultaneousRingPersonal.SimRingLocation srl : BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.simRingLocations) {
                                            RelativeLayout number_row = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.settings_row_srp_number, null);
                                            TextView dn = number_row.findViewById(R.id.location_address);
                                            dn.setText(srl.address);
                                            LinearLayout number_block = number_row.findViewById(R.id.number_block);
                                            number_block.setOnClickListener(simring_location_clicked);
                                            // The number block's tag is the location's position in
                                            // simRingLocations, and simring_location_clicked
                                            // passes it to the edit dialog. The add button carries
                                            // no index and is told apart by being a TextView.
                                            number_block.setTag(Integer.valueOf(index++));
                                            locations_view.addView(number_row);
                                        }
                                    }
                                    else {
                                        // A null location list shows a centred placeholder text. A
                                        // non-null empty list shows nothing at all between the
                                        // header and the add button.
                                        TextView no_locations_text = new TextView(mContext);
                                        no_locations_text.setText(R.string.settings_srp_numbers_empty);
                                        no_locations_text.setGravity(Gravity.CENTER);
                                        locations_view.addView(no_locations_text);
                                    }
                                    TextView add_location_button = row_to_update.view.findViewById(R.id.add_location_button);
                                    add_location_button.setOnClickListener(simring_location_clicked);

                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.toString());
                                }
                            }
                        }

                        if (row_to_update.layout == R.layout.settings_row_anywhere) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_anywhere)) {
                                if (BroadWorks.getInstance(getContext()).mAnywhere != null) {
                                    anywhere_alertAllLocationsForClickToDialCalls.setChecked(BroadWorks.getInstance(getContext()).mAnywhere.alertAllLocationsForClickToDialCalls);
                                    anywhere_alertAllLocationsForGroupPagingCalls.setChecked(BroadWorks.getInstance(getContext()).mAnywhere.alertAllLocationsForGroupPagingCalls);

                                    LinearLayout locations_view = row_to_update.view.findViewById(R.id.locations);
                                    locations_view.removeAllViews();
                                    // The collapsed label starts as "off" and becomes "on" once
                                    // any location is active and its row widgets were found. For
                                    // example, three locations with only the second one active
                                    // give "on". No active location, or a null list, leaves "off".
                                    String collapsed_label = getString(R.string.off);

                                    if (BroadWorks.getInstance(getContext()).mAnywhere.locations != null) {
                                        for (AnywhereLocation al : BroadWorks.getInstance(getContext()).mAnywhere.locations) {
                                            RelativeLayout location_row = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.setting_row_anywhere_location, null);
                                            if (location_row != null) {
                                                TextView location_description = location_row.findViewById(R.id.location_description);
                                                TextView location_phonenumber = location_row.findViewById(R.id.location_phonenumber);
                                                SwitchCompat location_switch = location_row.findViewById(R.id.location_switch);

                                                LinearLayout number_block = location_row.findViewById(R.id.number_block);
                                                if (location_description != null && location_phonenumber != null && location_switch != null) {
                                                    // With a description, the description and the number
                                                    // show on two lines. Without one, the phone number
                                                    // moves into the description slot and the number
                                                    // line is hidden.
                                                    if (al.description != null) {
                                                        location_description.setText(al.description);
                                                        location_phonenumber.setText(al.phoneNumber);
                                                    }
                                                    else {
                                                        location_phonenumber.setVisibility(View.GONE);
                                                        location_description.setText(al.phoneNumber);
                                                    }
                                                    location_switch.setChecked(al.active);
                                                    // The switch and the number block both carry the
                                                    // AnywhereLocation object itself.
                                                    // anywhere_location_clicked therefore changes that
                                                    // list entry in place and needs no index.
                                                    location_switch.setTag(al);
                                                    location_switch.setOnClickListener(anywhere_location_clicked);
                                                    number_block.setOnClickListener(anywhere_location_clicked);
                                                    number_block.setTag(al);
                                                    if (al.active)
                                                        collapsed_label = getString(R.string.on);
                                                }
                                                locations_view.addView(location_row);
                                            }
                                        }
                                    }
                                    else {
                                        TextView no_locations_text = new TextView(mContext);
                                        no_locations_text.setText(R.string.settings_anywhere_locations_empty);
                                        no_locations_text.setGravity(Gravity.CENTER);
                                        locations_view.addView(no_locations_text);
                                    }
                                    TextView add_location_button = row_to_update.view.findViewById(R.id.add_location_button);
                                    add_location_button.setOnClickListener(anywhere_location_clicked);
                                    row_to_update.value_label_collapsed.setText(collapsed_label);
                                }
                            }
                        }

                        if (row_to_update.layout == R.layout.settings_row_cf) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_cf)) {
                                // update the call forwarding value_label_collapsed
                                String collapsed_label = getString(R.string.more);
                                // The call-forwarding group has no model of its own, so its
                                // collapsed label is always the fixed "more" text. Its sub-rows
                                // are painted in the mCFRows loop below.
                                row_to_update.value_label_collapsed.setText(collapsed_label);
                            }
                        }
                        if (row_to_update.layout == R.layout.settings_row_cc_acd) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_cc_acd)) {
                                if (BroadWorks.getInstance(getContext()).mCallCenter != null) {
                                    // The collapsed label shows the raw agentACDState string,
                                    // while the spinner is positioned by agentACDState_index.
                                    row_to_update.value_label_collapsed.setText(BroadWorks.getInstance(getContext()).mCallCenter.agentACDState);
                                    cc_agentACDstate_spinner_when_expanded.setOnItemSelectedListener(null);
                                    cc_agentACDstate_spinner_when_expanded.setSelection(BroadWorks.getInstance(getContext()).mCallCenter.agentACDState_index(), false);
                                    cc_agentACDstate_spinner_when_expanded.setOnItemSelectedListener(spinner_value_selected);

                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mCallCenter.toString());
                                }
                            }
                        }
                        if (row_to_update.layout == R.layout.settings_row_cc) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_cc)) {
                                if (BroadWorks.getInstance(getContext()).mCallCenter != null) {
                                    // A call-center row's service is a serviceUserId. Each entry
                                    // in callCenterList with the same id sets both switches from
                                    // its available flag, so if two entries share an id the last
                                    // one wins.
                                    for (CallCenter.CallCenterDetails ccd : BroadWorks.getInstance(getContext()).mCallCenter.callCenterList) {
                                        if (ccd.serviceUserId.equals(row_to_update.service)) {
                                            row_to_update.active_switch_collapsed.setChecked(ccd.available);
                                            row_to_update.active_switch_expanded.setChecked(ccd.available);
                                        }
                                    }

                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mCallCenter.toString());
                                }
                            }
                        }

                        if (row_to_update.layout == R.layout.settings_row_callrecording) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_callrecording)) {
                                if (BroadWorks.getInstance(getContext()).mCallRecording != null) {
                                    String[] values = getResources().getStringArray(R.array.recordingOption_spinner_values);

                                    // The collapsed label and the spinner both use
                                    // recordingMode_index, so it must be a valid position in
                                    // recordingOption_spinner_values. An index outside the array
                                    // throws.
                                    row_to_update.value_label_collapsed.setText(values[BroadWorks.getInstance(getContext()).mCallRecording.recordingMode_index()]);
                                    recordingOption_playCallRecordingStartStopAnnouncement.setChecked(BroadWorks.getInstance(getContext()).mCallRecording.playCallRecordingStartStopAnnouncement);
                                    recordingOption_spinner.setOnItemSelectedListener(null);
                                    recordingOption_spinner.setSelection(BroadWorks.getInstance(getContext()).mCallRecording.recordingMode_index(), false);
                                    recordingOption_spinner.setOnItemSelectedListener(spinner_value_selected);

                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mCallRecording.toString());
                                }
                            }
                        }
                        if (row_to_update.layout == R.layout.settings_row_pa) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_pa)) {
                                if (BroadWorks.getInstance(getContext()).mPersonalAssistant != null) {
                                    String value_label_text;
                                    // A null presence, or the exact string "None", shows "off" and
                                    // hides both duration views. Any other presence shows its own
                                    // name as the label and makes pa_duration visible.
                                    if (BroadWorks.getInstance(getContext()).mPersonalAssistant.presence != null && !"None".equals(BroadWorks.getInstance(getContext()).mPersonalAssistant.presence)) {
                                        value_label_text = BroadWorks.getInstance(getContext()).mPersonalAssistant.presence;
                                        pa_duration_label.setVisibility(View.GONE);
                                        pa_duration.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        value_label_text = getString(R.string.off);
                                        pa_duration_label.setVisibility(View.GONE);
                                        pa_duration.setVisibility(View.GONE);
                                    }
                                    row_to_update.value_label_collapsed.setText(value_label_text);
                                    pa_TransferToAttendant_checkbox.setChecked(BroadWorks.getInstance(getContext()).mPersonalAssistant.enableTransferToAttendant);
                                    pa_ringSplash_checkbox.setChecked(BroadWorks.getInstance(getContext()).mPersonalAssistant.ringSplash);
                                    pa_attendantNumber.setText(BroadWorks.getInstance(getContext()).mPersonalAssistant.attendantNumber);

                                    pa_presence_spinner.setOnItemSelectedListener(null);
                                    // The presence spinner is positioned by presence_index, the
                                    // reverse of the A_presences lookup in spinner_value_selected.
                                    // The listener is detached for the same reason as the other
                                    // spinners.
                                    pa_presence_spinner.setSelection(BroadWorks.getInstance(getContext()).mPersonalAssistant.presence_index(), false);
                                    pa_presence_spinner.setOnItemSelectedListener(spinner_value_selected);

                                    // With an expiry enabled, the stored expirationTime string is
                                    // turned into display text by CCBWUtil. Without one, the fixed
                                    // "none" duration string is shown.
                                    if (BroadWorks.getInstance(getContext()).mPersonalAssistant.enableExpirationTime) {
                                        pa_duration.setText(CCBWUtil.getInstance(getContext()).getAvailableInString(BroadWorks.getInstance(getContext()).mPersonalAssistant.expirationTime));
                                    }
                                    else {
                                        pa_duration.setText(R.string.duration_none);
                                    }

                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mPersonalAssistant.toString());
                                }
                            }
                        }
                        if (row_to_update.layout == R.layout.settings_row_thirdpartyvoicemailsupport) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_thirdpartyvoicemailsupport)) {
                                if (BroadWorks.getInstance(getContext()).mThirdPartyVoiceMailSupport != null) {
                                    row_to_update.active_switch_collapsed.setChecked(BroadWorks.getInstance(getContext()).mThirdPartyVoiceMailSupport.active);
                                    row_to_update.active_switch_expanded.setChecked(BroadWorks.getInstance(getContext()).mThirdPartyVoiceMailSupport.active);
                                    vm_external_alwaysRedirectToVoiceMail_checkbox.setChecked(BroadWorks.getInstance(getContext()).mThirdPartyVoiceMailSupport.alwaysRedirectToVoiceMail);
                                    vm_external_busyRedirectToVoiceMail_checkbox.setChecked(BroadWorks.getInstance(getContext()).mThirdPartyVoiceMailSupport.busyRedirectToVoiceMail);
                                    vm_external_noAnswerRedirectToVoiceMail_checkbox.setChecked(BroadWorks.getInstance(getContext()).mThirdPartyVoiceMailSupport.noAnswerRedirectToVoiceMail);

                                    vm_external_numberOfRings_spinner.setOnItemSelectedListener(null);
                                    // The stored ring count is used directly as the spinner
                                    // position, so position n stands for n rings.
                                    // spinner_value_selected stores the position back the same
                                    // way.
                                    vm_external_numberOfRings_spinner.setSelection(BroadWorks.getInstance(getContext()).mThirdPartyVoiceMailSupport.noAnswerNumberOfRings, false);
                                    vm_external_numberOfRings_spinner.setOnItemSelectedListener(spinner_value_selected);
                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mThirdPartyVoiceMailSupport.toString());
                                }
                            }
                        }
                        if (row_to_update.layout == R.layout.settings_row_voicemessaging) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_voicemessaging)) {
                                if (BroadWorks.getInstance(getContext()).mVoiceMessaging != null) {
                                    row_to_update.active_switch_collapsed.setChecked(BroadWorks.getInstance(getContext()).mVoiceMessaging.active);
                                    row_to_update.active_switch_expanded.setChecked(BroadWorks.getInstance(getContext()).mVoiceMessaging.active);
                                    vm_alwaysRedirectToVoiceMail_checkbox.setChecked(BroadWorks.getInstance(getContext()).mVoiceMessaging.alwaysRedirectToVoiceMail);
                                    vm_busyRedirectToVoiceMail_checkbox.setChecked(BroadWorks.getInstance(getContext()).mVoiceMessaging.busyRedirectToVoiceMail);
                                    vm_noAnswerRedirectToVoiceMail_checkbox.setChecked(BroadWorks.getInstance(getContext()).mVoiceMessaging.noAnswerRedirectToVoiceMail);
                                    // The voice messaging rings spinner mirrors Call Forwarding No
                                    // Answer's ring count. When that model is absent the spinner
                                    // is hidden, and no branch in this class makes it visible
                                    // again.
                                    if (BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer != null) {
                                        vm_numberOfRings_spinner.setOnItemSelectedListener(null);
                                        vm_numberOfRings_spinner.setSelection(BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.numberOfRings, false);
                                        vm_numberOfRings_spinner.setOnItemSelectedListener(spinner_value_selected);
                                    } else
                                    vm_numberOfRings_spinner.setVisibility(View.GONE);

                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mVoiceMessaging.toString());
                                }
                            }
                        }
                        if (row_to_update.layout == R.layout.settings_row_ro) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_ro)) {
                                if (BroadWorks.getInstance(getContext()).mRemoteOffice != null) {
                                    row_to_update.active_switch_collapsed.setChecked(BroadWorks.getInstance(getContext()).mRemoteOffice.active);
                                    row_to_update.active_switch_expanded.setChecked(BroadWorks.getInstance(getContext()).mRemoteOffice.active);
                                    ro_remoteOfficeNumber_editor_editor.setText(BroadWorks.getInstance(getContext()).mRemoteOffice.remoteOfficeNumber);

                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mRemoteOffice.toString());
                                }
                            }
                        }

                        if (row_to_update.layout == R.layout.settings_row_privacy) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_privacy)) {
                                if (BroadWorks.getInstance(getContext()).mPrivacy != null) {
                                    privacy_isEnableDirectoryPrivacy.setChecked(BroadWorks.getInstance(getContext()).mPrivacy.isEnableDirectoryPrivacy);

                                    privacy_isEnableAutoAttendantExtensionDialingPrivacy.setChecked(BroadWorks.getInstance(getContext()).mPrivacy.isEnableAutoAttendantExtensionDialingPrivacy);
                                    privacy_isEnableAutoAttendantNameDialingPrivacy.setChecked(BroadWorks.getInstance(getContext()).mPrivacy.isEnableAutoAttendantNameDialingPrivacy);
                                    privacy_isEnablePhoneStatusPrivacy.setChecked(BroadWorks.getInstance(getContext()).mPrivacy.isEnablePhoneStatusPrivacy);

                                    // True only when all four flags are off. For example, with
                                    // only phone status privacy enabled it is false and the label
                                    // reads "on". With all four disabled it reads "off".
                                    boolean non_is_true =
                                            !BroadWorks.getInstance(getContext()).mPrivacy.isEnableDirectoryPrivacy &&
                                                    !BroadWorks.getInstance(getContext()).mPrivacy.isEnableAutoAttendantExtensionDialingPrivacy &&
                                                    !BroadWorks.getInstance(getContext()).mPrivacy.isEnableAutoAttendantNameDialingPrivacy &&
                                                    !BroadWorks.getInstance(getContext()).mPrivacy.isEnablePhoneStatusPrivacy;

                                    row_to_update.value_label_collapsed.setText(non_is_true ?
                                            R.string.off : R.string.on);

                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mPrivacy.toString());
                                }
                            }
                        }

                        if (row_to_update.layout == R.layout.settings_row_dnd) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_dnd)) {
                                if (BroadWorks.getInstance(getContext()).mDoNotDisturb != null) {
                                    row_to_update.active_switch_collapsed.setChecked(BroadWorks.getInstance(getContext()).mDoNotDisturb.active);
                                    row_to_update.active_switch_expanded.setChecked(BroadWorks.getInstance(getContext()).mDoNotDisturb.active);
                                    dnd_ringsplash_checkbox.setChecked(BroadWorks.getInstance(getContext()).mDoNotDisturb.ringSplash);
                                    // The reminder checkbox reflects a local preference, not the
                                    // server model. When the preference says not to offer it, the
                                    // box is hidden, and nothing in this class shows it again.
                                    dnd_reminder_checkbox.setChecked(Preferences.getInstance(getContext()).showDNDReminder());
                                    if (!Preferences.getInstance(getContext()).shouldOfferDNDReminder())
                                        dnd_reminder_checkbox.setVisibility(View.GONE);
                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mDoNotDisturb.toString());
                                }
                            }
                        }
                        if (row_to_update.layout == R.layout.settings_row_cidb) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_cidb)) {
                                if (BroadWorks.getInstance(getContext()).mCIDB != null) {
                                    row_to_update.active_switch_collapsed.setChecked(BroadWorks.getInstance(getContext()).mCIDB.active);
                                    row_to_update.active_switch_expanded.setChecked(BroadWorks.getInstance(getContext()).mCIDB.active);
                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mCIDB.toString());
                                }
                            }
                        }

                        // Releases the lock set by disable_clicks: the row becomes clickable and
                        // both progress bars are hidden. This runs for each row matching which,
                        // whether or not its service block above found a model.
                        if (row_to_update.layout == which || which == 0) {
                            row_to_update.view.setClickable(true);
                            if (row_to_update.progressBar_when_collapsed != null)
                                row_to_update.progressBar_when_collapsed.setVisibility(View.GONE);
                            if (row_to_update.progressBar_when_expanded != null)
                                row_to_update.progressBar_when_expanded.setVisibility(View.GONE);
                        }
                    }

                    // Second pass, over the call-forwarding sub-rows. They follow the same
                    // show-switches, paint and unlock steps as the main list.
                    for (int row_index = 0; row_index < mCFRows.size(); row_index++) {
                        SettingRow row_to_update = mCFRows.get(row_index);

                        if (row_to_update.layout == which || which == 0) {
                            if (row_to_update.active_switch_collapsed != null)
                                row_to_update.active_switch_collapsed.setVisibility(View.VISIBLE);
                            if (row_to_update.active_switch_expanded != null)
                                row_to_update.active_switch_expanded.setVisibility(View.VISIBLE);
                        }

                        if (row_to_update.layout == R.layout.settings_row_cfa) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_cfa)) {
                                if (BroadWorks.getInstance(getContext()).mCallForwardingAlways != null) {
                                    row_to_update.active_switch_collapsed.setChecked(BroadWorks.getInstance(getContext()).mCallForwardingAlways.active);
                                    row_to_update.active_switch_expanded.setChecked(BroadWorks.getInstance(getContext()).mCallForwardingAlways.active);
                                    cfa_ringsplash_checkbox.setChecked(BroadWorks.getInstance(getContext()).mCallForwardingAlways.ringSplash);
                                    cfa_forwardToPhoneNumber.setText(BroadWorks.getInstance(getContext()).mCallForwardingAlways.forwardToPhoneNumber);
                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mCallForwardingAlways.toString());
                                }
                            }
                        }

                        if (row_to_update.layout == R.layout.settings_row_cfb) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_cfb)) {
                                if (BroadWorks.getInstance(getContext()).mCallForwardingBusy != null) {
                                    row_to_update.active_switch_collapsed.setChecked(BroadWorks.getInstance(getContext()).mCallForwardingBusy.active);
                                    row_to_update.active_switch_expanded.setChecked(BroadWorks.getInstance(getContext()).mCallForwardingBusy.active);
                                    cfb_forwardToPhoneNumber.setText(BroadWorks.getInstance(getContext()).mCallForwardingBusy.forwardToPhoneNumber);
                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mCallForwardingBusy.toString());
                                }
                            }
                        }

                        if (row_to_update.layout == R.layout.settings_row_cfna) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_cfna)) {
                                if (BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer != null) {
                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.toString());
                                    row_to_update.active_switch_collapsed.setChecked(BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.active);
                                    row_to_update.active_switch_expanded.setChecked(BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.active);
                                    cfna_forwardToPhoneNumber.setText(BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.forwardToPhoneNumber);
                                    if (cfna_numberOfRings_spinner != null) {
                                        cfna_numberOfRings_spinner.setOnItemSelectedListener(null);
                                        // clamp to 0..20 before selecting
                                        if (BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.numberOfRings < 0)
                                            BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.numberOfRings = 0;
                                        if (BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.numberOfRings > 20)
                                            BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.numberOfRings = 20;
                                        // The clamp above changes the shared model itself. A
                                        // stored 25 is selected as position 20, and a later write
                                        // of this service sends 20.
                                        cfna_numberOfRings_spinner.setSelection(BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.numberOfRings, false);
                                        cfna_numberOfRings_spinner.setOnItemSelectedListener(spinner_value_selected);
                                    }
                                    else {
                                        Log.e(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.toString() + ", " + "cfna_numberOfRings_spinner is null");
                                    }
                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.toString());

                                }
                            }
                        }

                        if (row_to_update.layout == R.layout.settings_row_cfnr) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_cfnr)) {
                                if (BroadWorks.getInstance(getContext()).mCallForwardingNotReachable != null) {
                                    row_to_update.active_switch_collapsed.setChecked(BroadWorks.getInstance(getContext()).mCallForwardingNotReachable.active);
                                    row_to_update.active_switch_expanded.setChecked(BroadWorks.getInstance(getContext()).mCallForwardingNotReachable.active);
                                    cfnr_forwardToPhoneNumber.setText(BroadWorks.getInstance(getContext()).mCallForwardingNotReachable.forwardToPhoneNumber);
                                    Log.d(TAG, "update_row(), " + BroadWorks.getInstance(getContext()).mCallForwardingNotReachable.toString());

                                }
                            }
                        }

                        if (row_to_update.layout == which || which == 0) {
                            row_to_update.view.setClickable(true);
                            if (row_to_update.progressBar_when_collapsed != null)
                                row_to_update.progressBar_when_collapsed.setVisibility(View.GONE);
                            if (row_to_update.progressBar_when_expanded != null)
                                row_to_update.progressBar_when_expanded.setVisibility(View.GONE);
                        }
                    }

                    // Third pass, over the contacts rows. They read only local Preferences, so
                    // there is no model to check for null, and they unlock like the other rows.
                    for (int row_index = 0; row_index < mContactsRows.size(); row_index++) {
                        SettingRow row_to_update = mContactsRows.get(row_index);

                        if (row_to_update.layout == which || which == 0) {
                            if (row_to_update.active_switch_collapsed != null)
                                row_to_update.active_switch_collapsed.setVisibility(View.VISIBLE);
                            if (row_to_update.active_switch_expanded != null)
                                row_to_update.active_switch_expanded.setVisibility(View.VISIBLE);
                        }

                        if (row_to_update.layout == R.layout.settings_row_contacts_include_personal) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_contacts_include_personal)) {
                                row_to_update.active_switch_collapsed.setChecked(Preferences.getInstance().shouldIncludePersonalContacts());
                                row_to_update.active_switch_expanded.setChecked(Preferences.getInstance().shouldIncludePersonalContacts());
                                Log.d(TAG, "update_row(), shouldIncludePersonalContacts: " + Preferences.getInstance().shouldIncludePersonalContacts() );
                            }
                        }
                        if (row_to_update.layout == R.layout.settings_row_contacts_include_groupcommon) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_contacts_include_groupcommon)) {
                                row_to_update.active_switch_collapsed.setChecked(Preferences.getInstance().shouldIncludeCommonContacts());
                                row_to_update.active_switch_expanded.setChecked(Preferences.getInstance().shouldIncludeCommonContacts());
                                Log.d(TAG, "update_row(), shouldIncludeCommonContacts: " + Preferences.getInstance().shouldIncludeCommonContacts() );
                            }
                        }
                        if (row_to_update.layout == R.layout.settings_row_contacts_sync) {
                            if (row_to_update.layout == which || (which == 0 && row_to_update.layout == R.layout.settings_row_contacts_sync)) {
                                row_to_update.active_switch_collapsed.setChecked(Preferences.getInstance().synchronizeEnterpriseContacts());
                                row_to_update.active_switch_expanded.setChecked(Preferences.getInstance().synchronizeEnterpriseContacts());
                                Log.d(TAG, "update_row(), shouldIncludeCommonContacts: " + Preferences.getInstance().synchronizeEnterpriseContacts() );
                            }
                        }

                        if (row_to_update.layout == which || which == 0) {
                            row_to_update.view.setClickable(true);
                            if (row_to_update.progressBar_when_collapsed != null)
                                row_to_update.progressBar_when_collapsed.setVisibility(View.GONE);
                            if (row_to_update.progressBar_when_expanded != null)
                                row_to_update.progressBar_when_expanded.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Locks a row while a server request is in flight: the row is not clickable and its spinners
     * show. The matching update_row call releases it. A fragment no longer attached has no
     * activity, and then nothing is locked.
     */
    void disable_clicks(final SettingRow sr) {
        // The row's service name is logged before the lock is posted. The lock itself runs later,
        // on the UI thread.
        Log.d(TAG,"disable_clicks(), row: " + sr.service);

        // Posted to the UI thread because callers include network completion callbacks. When the
        // fragment is detached, nothing is posted and the row stays as it was.
        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
            public void run() {
                sr.view.setClickable(false);
                if (sr.progressBar_when_collapsed != null)
                    sr.progressBar_when_collapsed.setVisibility(View.VISIBLE);
                if (sr.progressBar_when_expanded != null)
                    sr.progressBar_when_expanded.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * Reads one service again and repaints its row when the read completes. A service with no row
     * in mRows or mCFRows is read but not repainted. For "Call Center", the row of each
     * call-center entry, found by serviceUserId, is repainted as well.
     */
    void refresh(final String service) {
        Log.d(TAG,"refresh("+service+")");

        BroadWorks.getInstance(getContext()).getSettingsFor(service, new BroadWorks.DoneCallback(){
            public void done(String result) {
                SettingRow row = find_row(service);
                if (row != null) {
                    update_row(row.layout);
                    if (service.equals("Call Center")) {
                        for (CallCenter.CallCenterDetails ccd : BroadWorks.getInstance(mContext).mCallCenter.callCenterList) {
                            SettingRow cc_row = find_row(ccd.serviceUserId);
                            update_row(cc_row.layout);
                        }
                    }
                }
            }
        });
    }
    /**
     * Reads every server-backed row again. Each row in mRows except the "Call Forwarding Options"
     * group row, and each call-forwarding sub-row, is locked and read, and its callback repaints
     * it. Contacts sub-rows are neither locked nor read. Personal Assistant and Voice Messaging
     * User start extra reads, each of which repaints the same row when it finishes, so those rows
     * can repaint more than once.
     */
    void refresh() {

        Log.d(TAG,"refresh()");
        int row_index;
        for (row_index = 0; row_index < mRows.size(); row_index++) {
            SettingRow row = mRows.get(row_index);
            if (!"Call Forwarding Options".equals(row.service)) {
                disable_clicks(row);
                // row is declared inside the loop body and so is effectively final. Each callback
                // captures its own row and repaints only that layout.
                BroadWorks.getInstance(getContext()).getSettingsFor(row.service, new BroadWorks.DoneCallback(){
                    public void done(String result) {
                        update_row(row.layout);
                    }
                });
                // Personal Assistant needs two extra reads besides its own. Each one has its own
                // callback, and the row may unlock after the first of the three completes while
                // the others are still running.
                if ("Personal Assistant".equals(row.service)) {
                    BroadWorks.getInstance(getContext()).getSettingsFor("PersonalAssistantAvailableCallToNumbers", new BroadWorks.DoneCallback(){
                        public void done(String result) {
                            update_row(row.layout);
                        }
                    });
                    BroadWorks.getInstance(getContext()).getSettingsFor("PersonalAssistantExclusionNumberList", new BroadWorks.DoneCallback(){
                        public void done(String result) {
                            update_row(row.layout);
                        }
                    });
                }
                // Voice messaging also reads its greetings, which repaints the same row a second
                // time when it completes.
                if ("Voice Messaging User".equals(row.service)) {
                    BroadWorks.getInstance(getContext()).getSettingsFor("VoiceMessagingGreetings", new BroadWorks.DoneCallback(){
                        public void done(String result) {
                            update_row(row.layout);
                        }
                    });
                }
            }
        }
        for (row_index = 0; row_index < mCFRows.size(); row_index++) {
            SettingRow row = mCFRows.get(row_index);
            disable_clicks(row);
            BroadWorks.getInstance(getContext()).getSettingsFor(row.service, new BroadWorks.DoneCallback() {
                public void done(String result) {
                    update_row(row.layout);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG,"onCreateOptionsMenu()");
        // The menu is cleared before the settings menu is inflated, so only this fragment's items
        // are left.
        if (menu != null)
            menu.clear();
        inflater.inflate(R.menu.settings,menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.d(TAG,"onOptionsItemSelected()");
        int action = item.getItemId();

        // The toolbar refresh action reads every row again and reports the item as handled. Any
        // other item goes to the superclass.
        if (action == R.id.topbar_action_refresh) {
            Log.d(TAG,"onOptionsItemSelected(), action == topbar_action_refresh");
            refresh();
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate()");
        // Without this call the fragment would not receive onCreateOptionsMenu and the refresh
        // action would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG,"onCreateView()");
        // The page layout is inflated into container without attaching it. The fragment framework
        // adds the returned view itself.
        View layout = inflater.inflate(R.layout.fragment_settings, container, false);
        mScrollview = layout.findViewById(R.id.scrollview);

        // The lists are cleared because the view can be created again while the fragment instance
        // lives on. Without clearing, rows from the previous view would stay listed and be
        // repainted and written.
        mRows.clear();
        // Main rows are created in this fixed order, each only when isAssigned reports the service
        // for this account. The order here is the order on screen.
        if (BroadWorks.getInstance(getContext()).isAssigned("Personal Assistant"))
            add_view(mRows, "Personal Assistant", R.layout.settings_row_pa);
        if (BroadWorks.getInstance(getContext()).isAssigned("Do Not Disturb"))
            add_view(mRows,"Do Not Disturb", R.layout.settings_row_dnd);
        if (BroadWorks.getInstance(getContext()).isAssigned("CommPilot Express"))
            add_view(mRows,"CommPilot Express", R.layout.settings_row_commpilot_express);
        if (BroadWorks.getInstance(getContext()).isAssigned("Call Recording"))
            add_view(mRows,"Call Recording", R.layout.settings_row_callrecording);
        if (BroadWorks.getInstance(getContext()).isAssigned("BroadWorks Anywhere"))
            add_view(mRows,"BroadWorks Anywhere", R.layout.settings_row_anywhere);
        if (BroadWorks.getInstance(getContext()).isAssigned("Remote Office"))
            add_view(mRows,"Remote Office", R.layout.settings_row_ro);
        if (BroadWorks.getInstance(getContext()).isAssigned("Simultaneous Ring Personal"))
            add_view(mRows,"Simultaneous Ring Personal", R.layout.settings_row_simring);
        if (BroadWorks.getInstance(getContext()).isAssigned("Voice Messaging User"))
            add_view(mRows,"Voice Messaging User", R.layout.settings_row_voicemessaging);
        if (BroadWorks.getInstance(getContext()).isAssigned("Third-Party Voice Mail Support"))
            add_view(mRows,"Third-Party Voice Mail Support", R.layout.settings_row_thirdpartyvoicemailsupport);
        if (BroadWorks.getInstance(getContext()).isAssigned("Calling Line ID Delivery Blocking"))
            add_view(mRows,"Calling Line ID Delivery Blocking", R.layout.settings_row_cidb);
        if (BroadWorks.getInstance(getContext()).isAssigned("Privacy"))
            add_view(mRows,"Privacy", R.layout.settings_row_privacy);

        mCFRows.clear();
        // The call-forwarding sub-rows are created only for assigned services. When none is
        // assigned, the group row below is not created.
        if (BroadWorks.getInstance(getContext()).isAssigned("Call Forwarding Always"))
            add_view(mCFRows,"Call Forwarding Always", R.layout.settings_row_cfa);
        if (BroadWorks.getInstance(getContext()).isAssigned("Call Forwarding Busy"))
            add_view(mCFRows,"Call Forwarding Busy", R.layout.settings_row_cfb);
        if (BroadWorks.getInstance(getContext()).isAssigned("Call Forwarding No Answer"))
            add_view(mCFRows,"Call Forwarding No Answer", R.layout.settings_row_cfna);
        if (BroadWorks.getInstance(getContext()).isAssigned("Call Forwarding Not Reachable"))
            add_view(mCFRows,"Call Forwarding Not Reachable", R.layout.settings_row_cfnr);

        // The contacts rows are created whatever the account's service assignment, since they
        // depend only on local preferences.
        mContactsRows.clear();
        add_view(mContactsRows,"GroupCommon", R.layout.settings_row_contacts_include_groupcommon);
        add_view(mContactsRows,"Personal", R.layout.settings_row_contacts_include_personal);
        add_view(mContactsRows,"Synchronize Enterprise Contacts", R.layout.settings_row_contacts_sync);

        LinearLayout scroll_container = mScrollview.findViewById(R.id.scrollview_container);
        int primary_index = 0;
        // Each main row is detached from any earlier parent before being added. Android throws an
        // IllegalStateException when a view that already has a parent is added again.
        for (primary_index = 0; primary_index < mRows.size(); primary_index++) {
            Log.d(TAG,"onCreateView(), adding " + primary_index + " - " + mRows.get(primary_index).service);
            if (mRows.get(primary_index).view.getParent() != null)
                ((ViewGroup)mRows.get(primary_index).view.getParent()).removeView(mRows.get(primary_index).view);
            scroll_container.addView(mRows.get(primary_index).view);
        }

        // The group row is appended to mRows after the placement loop above, so it is not placed
        // twice. Its expanded half is cast to LinearLayout, and the sub-rows are added inside it,
        // in list order.
        if (mCFRows.size() > 0) {
            SettingRow cf_primary_row = add_view(mRows, "Call Forwarding Options", R.layout.settings_row_cf);
            for (int cf_index = 0; cf_index < mCFRows.size(); cf_index++) {
                Log.d(TAG,"onCreateView(), adding " + cf_index + " - " + mCFRows.get(cf_index).service);
                if (mCFRows.get(cf_index).view.getParent() != null)
                    ((ViewGroup)mCFRows.get(cf_index).view.getParent()).removeView(mCFRows.get(cf_index).view);
                ((LinearLayout)cf_primary_row.view_when_expanded).addView(mCFRows.get(cf_index).view);
            }
            scroll_container.addView(cf_primary_row.view);
        }

        // The contacts group follows the same pattern. Its sub-rows nest inside the
        // "EnterpriseCommon" row's expanded half, which is then added to the page last.
        if (mContactsRows.size() > 0) {
            SettingRow contacts_primary_row = add_view(mRows, "EnterpriseCommon", R.layout.settings_row_contacts);
            for (int contact_index = 0; contact_index < mContactsRows.size(); contact_index++) {
                Log.d(TAG,"onCreateView(), adding " + contact_index + " - " + mContactsRows.get(contact_index).service);
                if (mContactsRows.get(contact_index).view.getParent() != null)
                    ((ViewGroup)mContactsRows.get(contact_index).view.getParent()).removeView(mContactsRows.get(contact_index).view);
                ((LinearLayout)contacts_primary_row.view_when_expanded).addView(mContactsRows.get(contact_index).view);
            }
            scroll_container.addView(contacts_primary_row.view);
        }

        return layout;
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG,"onAttach()");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume()");
        // The context is captured here and all rows are repainted from the current model on each
        // resume. This also unlocks any row left locked when the page was last in the background.
        mContext = getContext();
        update_row(0);
    }

    /**
     * Returns the first row whose service equals the argument, searching mRows and then mCFRows,
     * or null when none matches. Contacts rows are never returned. Every write path dereferences
     * the result, so the service tag of a widget that writes must belong to a row in one of these
     * two lists.
     */
    SettingRow find_row(String service) {
        SettingRow r = null;
        for (int index = 0; index < mRows.size() && r == null; index++)
            if (mRows.get(index).service.equals(service))
                r = mRows.get(index);
        if (r == null)
            for (int index = 0; index < mCFRows.size() && r == null; index++)
                if (mCFRows.get(index).service.equals(service))
                    r = mCFRows.get(index);

        return r;
    }

    /**
     * Toggles each row in rows whose layout matches. Returns true only when such a row was open
     * and is now closed. It returns false when the row has just been opened or when no row in the
     * list has that layout. For example, tapping the label of a closed Call Forwarding Busy row,
     * with mCFRows passed, opens it and returns false.
     */
    boolean collapseExpand(int layout, List<SettingRow> rows) {
        boolean i_was_expanded = false;

        for (int index = 0; index < rows.size(); index++) {
            if (rows.get(index).layout == layout) {
                if (rows.get(index).view_when_expanded.getVisibility() == View.VISIBLE) {
                    rows.get(index).view_when_expanded.setVisibility(View.GONE);
                    rows.get(index).view_when_collapsed.setVisibility(View.VISIBLE);
                    i_was_expanded = true;
                }
                else {
                    rows.get(index).view_when_expanded.setVisibility(View.VISIBLE);
                    rows.get(index).view_when_collapsed.setVisibility(View.GONE);
                }
            }
            else if (rows.get(index).view_when_expanded.getVisibility() == View.VISIBLE && mCollapsePreviousWhenExpandingAView) {
                rows.get(index).view_when_expanded.setVisibility(View.GONE);
                rows.get(index).view_when_collapsed.setVisibility(View.VISIBLE);
            }
        }

        return i_was_expanded;
    }

    /**
     * Handles taps on row labels. The tag gives the layout id, and the call-forwarding list, the
     * contacts list and the main list are tried in that order. For a closed "Do Not Disturb"
     * label, both sub-list calls return false, nothing sets the skip flag, and the main loop opens
     * the row. Tapping it again closes it in the same loop.
     */
    public View.OnClickListener actionarea_clicked = new View.OnClickListener() {
        public void onClick(View v) {
            TextView tv = (TextView) v;
            Log.d(TAG,"actionarea_clicked() - " + tv.getText());
            int layout = (int) v.getTag();

            boolean skip_update_row = false; // CF and contacts sub-rows are not in mRows

            boolean i_was_expanded = collapseExpand(layout, mCFRows);

            // A call-forwarding label that was just opened marks the tap as handled, so the
            // main-list loop is skipped. A call-forwarding label that was just closed reaches the
            // same result through i_was_expanded.
            if (!i_was_expanded && (R.layout.settings_row_cfa == layout || R.layout.settings_row_cfb == layout || R.layout.settings_row_cfna == layout || R.layout.settings_row_cfnr == layout)) {
                Log.d(TAG,"actionarea_clicked() - " + tv.getText() + " is a CF row");
                skip_update_row = true;
            }

            // The contacts list is processed in both branches. Where the layout does not match,
            // collapseExpand only closes its other open rows, and only while
            // mCollapsePreviousWhenExpandingAView is true.
            if (!i_was_expanded) {
                i_was_expanded = collapseExpand(layout, mContactsRows);
                if (R.layout.settings_row_contacts_include_groupcommon == layout || R.layout.settings_row_contacts_include_personal == layout) {
                    Log.d(TAG,"actionarea_clicked() - " + tv.getText() + " is a Contacts row");
                    skip_update_row = true;
                }
            }
            else {
                collapseExpand(layout, mContactsRows);
            }

            // The main list is toggled only when neither sub-list claimed the tap. The sync
            // contacts row is not in the skip test, so when it opens the loop still runs. No main
            // row has that layout, so the loop then changes only other rows, and only when the
            // collapse flag is set.
            if (!skip_update_row && !i_was_expanded) {
                for (int index = 0; index < mRows.size(); index++) {
                    if (mRows.get(index).layout == layout) {
                        if (mRows.get(index).view_when_expanded.getVisibility() == View.VISIBLE) {
                            mRows.get(index).view_when_expanded.setVisibility(View.GONE);
                            mRows.get(index).view_when_collapsed.setVisibility(View.VISIBLE);

                        }
                        else {
                            mRows.get(index).view_when_expanded.setVisibility(View.VISIBLE);
                            mRows.get(index).view_when_collapsed.setVisibility(View.GONE);
                        }
                    }
                    else if (mRows.get(index).view_when_expanded.getVisibility() == View.VISIBLE && mCollapsePreviousWhenExpandingAView) {
                        mRows.get(index).view_when_expanded.setVisibility(View.GONE);
                        mRows.get(index).view_when_collapsed.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The keyboard is hidden after every label tap. Text typed into a number field is not
            // committed by this, because number fields commit only on Enter in onKey.
            hideSoftKeyBoard();
        }
    };

    public View.OnClickListener simring_location_clicked = new View.OnClickListener() {
        public void onClick(final View v) {
            if (v instanceof LinearLayout) {
                // The tag holds the location's position in simRingLocations, set by update_row,
                // and that index opens the edit dialog for the entry.
                int location_index = (int)v.getTag();
                Log.d(TAG,"simring_location_clicked() - showing details for " +
                        BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.simRingLocations.get(location_index).toString());
                showEditSimultaneousRingPersonalLocation(location_index, true);
            }
            else if (v instanceof TextView) {
                Log.d(TAG,"simring_location_clicked() - add location ");
                // The add button opens the same dialog with edit false. The 0 index is only a
                // placeholder value in this mode.
                showEditSimultaneousRingPersonalLocation(0, false);
            }
        }
    };

    public View.OnClickListener anywhere_location_clicked = new View.OnClickListener() {
        public void onClick(final View v) {
            // could be clicking on switch, title/address or the add button
            AnywhereLocation al = null;

            // Order matters here. SwitchCompat is itself a TextView through CompoundButton and
            // Button, so the switch test must come before the TextView test that stands for the
            // add button.
            if (v instanceof SwitchCompat) {
                SwitchCompat sc = (SwitchCompat)v;
                al = (AnywhereLocation) v.getTag();
                // The location's active flag is changed in the shared model before the write. If
                // the write returns a message, the read that follows replaces the list with the
                // server's state.
                al.active = sc.isChecked();
                Log.d(TAG,"anywhere_location_clicked() - isChecked() is now: " + al.active + ", so " + al.toString());
            }
            else if (v instanceof LinearLayout) {
                // A tap on the number block opens the edit dialog for the tagged location. The
                // dialog's completion reads the anywhere service again.
                AnywhereLocation clicked_location = (AnywhereLocation) v.getTag();
                Log.d(TAG,"anywhere_location_clicked() - showing details for " + clicked_location.toString());
                showEditAnywhereLocation(clicked_location, true);
            }
            else if (v instanceof TextView) {
                Log.d(TAG,"anywhere_location_clicked() - add location ");
                showEditAnywhereLocation(null, false);
            }
            else
                Log.d(TAG,"anywhere_location_clicked() - but v is not instance of actionable type");

            // Only the switch path writes from here. Edit and add go through dialogs whose
            // completion callbacks read the service again and repaint.
            if (al != null) {
                BroadWorks.getInstance(getContext()).writeAnywhereLocation(al, false, new BroadWorks.DoneCallback(){
                    public void done(String result) {
                        // A non-empty result is shown while the page is attached, and the service
                        // is re-read so the list shows the stored state.
                        if (result != null && result.length() > 0) {
                            if (getActivity() != null)
                                Snackbar.make(mScrollview, result, Snackbar.LENGTH_LONG)
                                        .show();

                            BroadWorks.getInstance(getContext()).getSettingsFor("BroadWorks Anywhere", new BroadWorks.DoneCallback(){
                                public void done(String result) {
                                    // update_row(0) repaints every row, not only the anywhere row,
                                    // once the read finishes.
                                    update_row(0);
                                }
                            });
                        }
                    }
                });

            }
            else
                Log.d(TAG,"setting_clicked() - no webcall for service: " + v.getTag());

        }
    };

    /**
     * Handles checkbox and switch taps. The view's tag names the service, and its id or tag picks
     * the field of the shared model to change. For server-backed settings the whole service is
     * then written, with the row locked until the write callback repaints it. Local preference
     * settings clear webcall_for and skip the write. Any other view type leaves webcall_for null
     * and only logs.
     */
    public View.OnClickListener setting_clicked = new View.OnClickListener() {
        public void onClick(final View v) {
            String webcall_for = null;

            if (v instanceof CheckBox) {
                CheckBox checkbox = (CheckBox)v;

                // The service name comes from the tag set by get_view_from. A checkbox without a
                // tag is logged and changes nothing.
                webcall_for = (String) checkbox.getTag();
                if (webcall_for != null) {
                    Log.d(TAG, "setting_clicked() - " + webcall_for + ", " + checkbox.getText() + " - " + checkbox.isChecked());

                    // The two incomingCalls strings must match the one update_row tests for.
                    // Checked maps to "Do not Ring if on a Call" and unchecked to "Ring for all
                    // Incoming Calls".
                    if (v.getId() == R.id.settings_srp_incomingCalls_Do_not_Ring_if_on_a_Call)
                        if (checkbox.isChecked())
                            BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.incomingCalls = "Do not Ring if on a Call";
                        else
                            BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.incomingCalls = "Ring for all Incoming Calls";

                    else if (v.getId() == R.id.recordingOption_playCallRecordingStartStopAnnouncement)
                        BroadWorks.getInstance(getContext()).mCallRecording.playCallRecordingStartStopAnnouncement = checkbox.isChecked();

                    else if (v.getId() == R.id.anywhere_alertAllLocationsForClickToDialCalls)
                        BroadWorks.getInstance(getContext()).mAnywhere.alertAllLocationsForClickToDialCalls = checkbox.isChecked();
                    else if (v.getId() == R.id.anywhere_alertAllLocationsForGroupPagingCalls)
                        BroadWorks.getInstance(getContext()).mAnywhere.alertAllLocationsForGroupPagingCalls = checkbox.isChecked();

                    else if (v.getId() == R.id.vm_alwaysRedirectToVoiceMail_checkbox)
                        BroadWorks.getInstance(getContext()).mVoiceMessaging.alwaysRedirectToVoiceMail = checkbox.isChecked();
                    else if (v.getId() == R.id.vm_busyRedirectToVoiceMail_checkbox)
                        BroadWorks.getInstance(getContext()).mVoiceMessaging.busyRedirectToVoiceMail = checkbox.isChecked();
                    else if (v.getId() == R.id.vm_noAnswerRedirectToVoiceMail_checkbox)
                        BroadWorks.getInstance(getContext()).mVoiceMessaging.noAnswerRedirectToVoiceMail = checkbox.isChecked();

                    else if (v.getId() == R.id.vm_external_alwaysRedirectToVoiceMail_checkbox)
                        BroadWorks.getInstance(getContext()).mThirdPartyVoiceMailSupport.alwaysRedirectToVoiceMail = checkbox.isChecked();
                    else if (v.getId() == R.id.vm_external_busyRedirectToVoiceMail_checkbox)
                        BroadWorks.getInstance(getContext()).mThirdPartyVoiceMailSupport.busyRedirectToVoiceMail = checkbox.isChecked();
                    else if (v.getId() == R.id.vm_external_noAnswerRedirectToVoiceMail_checkbox)
                        BroadWorks.getInstance(getContext()).mThirdPartyVoiceMailSupport.noAnswerRedirectToVoiceMail = checkbox.isChecked();

                    else if (v.getId() == R.id.dnd_ringsplash_checkbox)
                        BroadWorks.getInstance(getContext()).mDoNotDisturb.ringSplash = checkbox.isChecked();

                    else if (v.getId() == R.id.cfa_ringsplash_checkbox)
                        BroadWorks.getInstance(getContext()).mCallForwardingAlways.ringSplash = checkbox.isChecked();

                    else if (v.getId() == R.id.pa_ringSplash_checkbox)
                        BroadWorks.getInstance(getContext()).mPersonalAssistant.ringSplash = checkbox.isChecked();
                    else if (v.getId() == R.id.privacy_isEnableAutoAttendantExtensionDialingPrivacy)
                        BroadWorks.getInstance(getContext()).mPrivacy.isEnableAutoAttendantExtensionDialingPrivacy = checkbox.isChecked();
                    else if (v.getId() == R.id.privacy_isEnableAutoAttendantNameDialingPrivacy)
                        BroadWorks.getInstance(getContext()).mPrivacy.isEnableAutoAttendantNameDialingPrivacy = checkbox.isChecked();
                    else if (v.getId() == R.id.privacy_isEnableDirectoryPrivacy)
                        BroadWorks.getInstance(getContext()).mPrivacy.isEnableDirectoryPrivacy = checkbox.isChecked();
                    else if (v.getId() == R.id.privacy_isEnablePhoneStatusPrivacy)
                        BroadWorks.getInstance(getContext()).mPrivacy.isEnablePhoneStatusPrivacy = checkbox.isChecked();
                    else if (v.getId() == R.id.dnd_reminder_checkbox) {
                        Preferences.getInstance().setShowDNDReminder(checkbox.isChecked());
                        webcall_for = null; // local preference, nothing to write
                    }
                    else if (v.getId() == R.id.pa_TransferToAttendant_checkbox)
                        BroadWorks.getInstance(getContext()).mPersonalAssistant.enableTransferToAttendant = checkbox.isChecked();
                }
                else {
                    Log.d(TAG, "setting_clicked() - unknown setting: " + v.getId() + " - " + checkbox.getText() + " - " + checkbox.isChecked());
                }
            }
            else if (v instanceof SwitchCompat) {
                SwitchCompat switch_compat = (SwitchCompat)v;
                // A switch's tag is the service name, and the branches below compare it with each
                // service name in turn.
                webcall_for = (String)v.getTag();
                if (webcall_for != null) {
                    Log.d(TAG, "setting_clicked() - " + webcall_for + " - " + switch_compat.isChecked());
                    if ("Remote Office".equals(v.getTag())) {
                        BroadWorks.getInstance(getContext()).mRemoteOffice.active = switch_compat.isChecked();
                    }
                    else if ("Simultaneous Ring Personal".equals(v.getTag())) {
                        BroadWorks.getInstance(getContext()).mSimultaneousRingPersonal.active = switch_compat.isChecked();
                    }
                    else if ("Do Not Disturb".equals(v.getTag())) {
                        BroadWorks.getInstance(getContext()).mDoNotDisturb.active = switch_compat.isChecked();
                    }
                    else if ("Voice Messaging User".equals(v.getTag())) {
                        BroadWorks.getInstance(getContext()).mVoiceMessaging.active = switch_compat.isChecked();
                    }
                    else if ("Voice Messaging User".equals(v.getTag())) {
                        BroadWorks.getInstance(getContext()).mVoiceMessaging.active = switch_compat.isChecked();
                    }
                    else if ("Third-Party Voice Mail Support".equals(v.getTag())) {
                        BroadWorks.getInstance(getContext()).mThirdPartyVoiceMailSupport.active = switch_compat.isChecked();
                    }
                    else if ("Calling Line ID Delivery Blocking".equals(v.getTag())) {
                        BroadWorks.getInstance(getContext()).mCIDB.active = switch_compat.isChecked();
                    }
                    else if ("Call Forwarding Always".equals(v.getTag())) {
                        BroadWorks.getInstance(getContext()).mCallForwardingAlways.active = switch_compat.isChecked();
                    }
                    else if ("Call Forwarding Busy".equals(v.getTag())) {
                        BroadWorks.getInstance(getContext()).mCallForwardingBusy.active = switch_compat.isChecked();
                    }
                    else if ("Call Forwarding No Answer".equals(v.getTag())) {
                        BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.active = switch_compat.isChecked();
                    }
                    else if ("Call Forwarding Not Reachable".equals(v.getTag())) {
                        BroadWorks.getInstance(getContext()).mCallForwardingNotReachable.active = switch_compat.isChecked();
                    }
                    else if ("Personal".equals(v.getTag())) {
                        Preferences.getInstance(getContext()).setIncludePersonalContacts(switch_compat.isChecked());
                        webcall_for = null;
                    }
                    else if ("GroupCommon".equals(v.getTag())) {
                        Preferences.getInstance(getContext()).setIncludeCommonContacts(switch_compat.isChecked());
                        webcall_for = null;
                    }
                    else if ("Synchronize Enterprise Contacts".equals(v.getTag())) {
                        Preferences.getInstance(getContext()).setSynchronizeEnterpriseContacts(switch_compat.isChecked());
                        webcall_for = null;
                    }
                    else {
                        // Any other tag is tried as a call-center row. Each matching entry in
                        // callCenterList gets its available flag from the switch, and a tag
                        // matching nothing changes no model.
                        SettingRow sr = find_row(webcall_for);
                        if (sr != null && sr.isCC) {
                            for (CallCenter.CallCenterDetails ccd : BroadWorks.getInstance(getContext()).mCallCenter.callCenterList) {
                                if (ccd.serviceUserId.equals(webcall_for))
                                    ccd.available = switch_compat.isChecked();
                            }
                        }
                    }
                }
                else {
                    Log.d(TAG, "setting_clicked() - unknown service: " + v.getId() + " - " + switch_compat.isChecked());
                }
            }

            if (webcall_for != null) {
                // The row is found by the service name from the tag. It is locked before the
                // write, and the write's callback unlocks it through update_row.
                final SettingRow row = find_row(webcall_for);
                disable_clicks(row);

                // Call-center rows, marked isCC, get no writeSettingsFor call from this path.
                if (!row.isCC)
                    BroadWorks.getInstance(getContext()).writeSettingsFor(row.service, new BroadWorks.DoneCallback(){
                        public void done(String result) {
                            // The row is repainted from the model whatever the outcome. A
                            // non-empty result is shown as a Snackbar while the page is attached,
                            // and the row is then locked again and the service read back so the
                            // widgets match the server.
                            update_row(row.layout);
                            if (result != null && result.length() > 0) {
                                if (getActivity() != null)
                                    Snackbar.make(mScrollview, result, Snackbar.LENGTH_LONG)
                                            .show();
                                disable_clicks(row);
                                BroadWorks.getInstance(getContext()).getSettingsFor(row.service, new BroadWorks.DoneCallback(){
                                    public void done(String result) {
                                        update_row(row.layout);
                                    }
                                });
                            }
                        }
                    });
            }
            else
                Log.d(TAG,"setting_clicked() - no webcall for service: " + v.getTag());
        }
    };


    /**
     * Commits a number editor on Enter. The tag names the service, the editor's text goes into
     * that service's number field, and the whole service is written with the row locked. Key-up
     * events and all other keys return false, so the EditText handles them as usual.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        String webcall_for = (String)v.getTag();
        if (webcall_for != null) {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                final EditText number_editor = (EditText) v;
                // Keyboard is hidden and the row is looked up before the model changes. A tagged
                // editor whose service has no branch below still writes its service, with the
                // model unchanged.
                Log.d(TAG,"onKey(), keyCode: Done - service: " + webcall_for + ", number: " + number_editor.getText() );
                hideSoftKeyBoard();
                final SettingRow row = find_row(webcall_for);
                if ("Call Forwarding Always".equals(webcall_for)) {
                    BroadWorks.getInstance(getContext()).mCallForwardingAlways.forwardToPhoneNumber = number_editor.getText().toString();
                }
                else if ("Call Forwarding Busy".equals(webcall_for)) {
                    BroadWorks.getInstance(getContext()).mCallForwardingBusy.forwardToPhoneNumber = number_editor.getText().toString();
                }
                else if ("Call Forwarding No Answer".equals(webcall_for)) {
                    BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.forwardToPhoneNumber = number_editor.getText().toString();
                }
                else if ("Call Forwarding Not Reachable".equals(webcall_for)) {
                    BroadWorks.getInstance(getContext()).mCallForwardingNotReachable.forwardToPhoneNumber = number_editor.getText().toString();
                }
                else if ("Remote Office".equals(webcall_for)) {
                    BroadWorks.getInstance(getContext()).mRemoteOffice.remoteOfficeNumber = number_editor.getText().toString();
                }
                else if ("Personal Assistant".equals(webcall_for)) {
                    BroadWorks.getInstance(getContext()).mPersonalAssistant.attendantNumber = number_editor.getText().toString();
                }

                // Lock, write, then repaint, as in setting_clicked. A non-empty result adds a
                // Snackbar and a read-back.
                disable_clicks(row);
                BroadWorks.getInstance(getContext()).writeSettingsFor(row.service, new BroadWorks.DoneCallback(){
                    public void done(String result) {
                        update_row(row.layout);
                        if (result != null && result.length() > 0) {
                            if (getActivity() != null)
                                Snackbar.make(mScrollview, result, Snackbar.LENGTH_LONG)
                                        .show();
                            disable_clicks(row);
                            BroadWorks.getInstance(getContext()).getSettingsFor(row.service, new BroadWorks.DoneCallback(){
                                public void done(String result) {
                                    update_row(row.layout);
                                    // After a failed write has been read back, focus returns to
                                    // the editor so the user can correct the number.
                                    number_editor.requestFocus();
                                }
                            });
                        }
                    }
                });

                return true; // event handled
            }
        }

        return false; // event not handled
    }

    /**
     * Handles spinner choices. The spinner's tag names the service, its id picks the model field,
     * and the chosen position is used as an index into a static value list or stored as a count.
     * The index lists must keep the same order as the resource arrays shown in the spinners. An
     * unknown spinner clears webcall_for and writes nothing.
     */
    public AdapterView.OnItemSelectedListener spinner_value_selected = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
            String webcall_for = (String)parent.getTag();
            if (parent.getId() == R.id.recordingOption_spinner) {
                String[] values = getResources().getStringArray(R.array.recordingOption_spinner_values);
                Log.d(TAG,"onItemSelected(), " + webcall_for + " -  position: " + position + ", value:" + values[position]);
                // The position indexes A_recordingModes. This relies on
                // recordingOption_spinner_values listing the modes in the same order.
                BroadWorks.getInstance(getContext()).mCallRecording.recordingMode = CallRecording.A_recordingModes.get(position);
            }
            else if (parent.getId() == R.id.cc_agentACDstate_spinner_when_expanded) {
                String[] values = getResources().getStringArray(R.array.settings_cc_agentACDstate_spinner_values);
                Log.d(TAG,"onItemSelected(), " + webcall_for + " -  position: " + position + ", value:" + values[position]);
                // The position indexes A_agentACDStates in the same order as the resource array it
                // is logged against.
                BroadWorks.getInstance(getContext()).mCallCenter.agentACDState = CallCenter.A_agentACDStates.get(position);
            }
            else if (parent.getId() == R.id.commPilotExpress_profile_spinner_when_expanded) {
                String[] values = getResources().getStringArray(R.array.settings_CommPilotExpress_profile_spinner_values);
                Log.d(TAG,"onItemSelected(), " + webcall_for + " -  position: " + position + ", value:" + values[position]);
                BroadWorks.getInstance(getContext()).mCommPilotExpress.profile = CommPilotExpress.A_profiles.get(position);
            }
            else if (parent.getId() == R.id.cfna_numberOfRings_spinner) {
                String[] values = getResources().getStringArray(R.array.settings_cfna_rings_spinner_values);
                Log.d(TAG,"onItemSelected(), " + webcall_for + " -  position: " + position + ", value:" + values[position]);
                // The position is stored directly as the ring count, so position 3 stores 3 rings.
                BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.numberOfRings = position;
            }
            else if (parent.getId() == R.id.vm_numberOfRings_spinner) {
                Log.d(TAG,"onItemSelected(), " + webcall_for + " -  position: " + position);
                // The voice-messaging rings spinner shows Call Forwarding No Answer's ring count,
                // so a choice writes that service.
                BroadWorks.getInstance(getContext()).mCallForwardingNoAnswer.numberOfRings = position;
                webcall_for = "Call Forwarding No Answer";
            }
            else if (parent.getId() == R.id.vm_external_numberOfRings_spinner) {
                String[] values = getResources().getStringArray(R.array.settings_cfna_rings_spinner_values);
                Log.d(TAG,"onItemSelected(), " + webcall_for + " -  position: " + position + ", value:" + values[position]);
                // The third-party ring count is also the position itself, matching how update_row
                // selects it.
                BroadWorks.getInstance(getContext()).mThirdPartyVoiceMailSupport.noAnswerNumberOfRings = position;
            }
            else if (parent.getId() == R.id.pa_presence_spinner) {
                String[] values = getResources().getStringArray(R.array.settings_pa_presence_spinner_values);
                Log.d(TAG,"onItemSelected(), " + webcall_for + " -  position: " + position + ", value:" + PersonalAssistant.A_presences.get(position));
                // The position indexes A_presences. The log line reads the value from that list,
                // while the resource array loaded above goes unused in this branch.
                BroadWorks.getInstance(getContext()).mPersonalAssistant.presence = PersonalAssistant.A_presences.get(position);
                // work out when the chosen presence should expire
                int default_setting_minutes = Preferences.getInstance(getContext()).getDefaultDurationFor(BroadWorks.getInstance(getContext()).mPersonalAssistant.presence);
                Date now = new Date();
                Date expirationDate = null;
                // "Gone for the Day" runs until the next midnight counted in UTC epoch days. For
                // example, with 20 hours of the current UTC day gone, ms_till_tomorrow is 4 hours.
                // At exactly midnight a full day is added.
                if ("Gone for the Day".equals(BroadWorks.getInstance(getContext()).mPersonalAssistant.presence)) {
                    long day_in_ms = 24 * 60 * 60 * 1000;
                    long ms_till_tomorrow = day_in_ms - (now.getTime() % day_in_ms);
                    expirationDate = new Date(now.getTime() + ms_till_tomorrow);
                }
                else if (default_setting_minutes > 0) {
                    expirationDate = new Date(now.getTime() + default_setting_minutes);
                }

                if (expirationDate != null) {
                    // With an expiry, the flag is set and the date is formatted in UTC with
                    // milliseconds. update_row later turns this string into the duration text.
                    BroadWorks.getInstance(getContext()).mPersonalAssistant.enableExpirationTime = true;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("Zulu"));
                    String expirationString = sdf.format(expirationDate);
                    // The Z pattern gives an offset such as "+0000". The last two characters are
                    // split off with a colon inserted before them, so "...SSS+0000" becomes
                    // "...SSS+00:00".
                    String stripped = expirationString.substring(0, expirationString.length() - 2) + ":" + expirationString.substring(expirationString.length() - 2);
                    BroadWorks.getInstance(getContext()).mPersonalAssistant.expirationTime = stripped;
                }
                else {
                        // Without an expiry date the flag is cleared. Any earlier expirationTime
                        // string is left in the model.
                        BroadWorks.getInstance(getContext()).mPersonalAssistant.enableExpirationTime = false;
                }
            }
            else {
                Log.d(TAG,"onItemSelected(), " + webcall_for + " -  position: " + position + ", view not recognized:" + parent.getId() );
                webcall_for = null;
            }

            if (webcall_for != null) {
                // The row is found by the service name, which may have been replaced above. A
                // choice in the voice messaging rings spinner therefore locks and refreshes the
                // Call Forwarding No Answer row, not the voice messaging row.
                final SettingRow row = find_row(webcall_for);
                disable_clicks(row);
                BroadWorks.getInstance(getContext()).writeSettingsFor(row.service, new BroadWorks.DoneCallback(){
                    public void done(String result) {
                        // The row is refreshed from the model whatever the outcome. A non-empty
                        // result is shown to the user while the page is attached, and the service
                        // is then re-read so the widgets match what the server holds.
                        update_row(row.layout);
                        if (result != null && result.length() > 0) {
                            if (getActivity() != null)
                                Snackbar.make(mScrollview, result, Snackbar.LENGTH_LONG)
                                        .show();
                            disable_clicks(row);
                            BroadWorks.getInstance(getContext()).getSettingsFor(row.service, new BroadWorks.DoneCallback(){
                                public void done(String result) {
                                    update_row(row.layout);
                                }
                            });
                        }
                    }
                });
            }
        }

        // Nothing is written when the spinner reports no selection. The call is only logged.
        public void onNothingSelected(AdapterView<?> parent) {
            Log.d(TAG,"onNothingSelected()");
        }
    };

    /**
     * Hides the soft keyboard only when the input method is accepting text and a focused view with
     * a window token exists. Otherwise it just logs. It uses getContext and getActivity without
     * null checks, so it must run while the fragment is attached.
     */
    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if(imm.isAcceptingText() && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        else
            Log.d(TAG,"hideSoftKeyBoard(), nothing to hide");
    }

    /**
     * Opens the simultaneous-ring location dialog. edit and index are set on the dialog before it
     * is shown. When the dialog reports it is done, the service is read again and every row is
     * repainted.
     */
    void showEditSimultaneousRingPersonalLocation(int index, boolean edit) {
        Log.d(TAG,"showEditSimultaneousRingPersonalLocation(), edit: " + edit);
        EditSimultaneousRingPersonalLocation editPersonalSRLocation = new EditSimultaneousRingPersonalLocation();
        editPersonalSRLocation.edit = edit;
        editPersonalSRLocation.index = index;
        editPersonalSRLocation.mDoneCallback = new EditSimultaneousRingPersonalLocation.EditSimultaneousRingPersonalLocationCallback() {
            public void editSimultaneousRingPersonalLocationDone() {
                Log.d(TAG,"editSimultaneousRingPersonalLocationDone()");
                BroadWorks.getInstance(getContext()).getSettingsFor("Simultaneous Ring Personal", new BroadWorks.DoneCallback(){
                    public void done(String result) {
                        update_row(0);
                    }
                });
            }
        };
        // Shown through the activity's support fragment manager with EditAnywhereLocation.TAG as
        // its tag. This also requires an attached fragment.
        editPersonalSRLocation.show(getActivity().getSupportFragmentManager(), EditAnywhereLocation.TAG);
    }

    /**
     * Opens the anywhere location dialog. For a new location the caller passes null with edit
     * false. When the dialog reports it is done, the anywhere service is read again and every row
     * is repainted.
     */
    void showEditAnywhereLocation(AnywhereLocation al, boolean edit) {
        Log.d(TAG,"showEditAnywhereLocation(), edit: " + edit);
        EditAnywhereLocation editAnywhereLocation = new EditAnywhereLocation();
        editAnywhereLocation.edit = edit;
        editAnywhereLocation.location = al;
        editAnywhereLocation.mDoneCallback = new EditAnywhereLocation.EditAnywhereLocationCallback(){
            public void editAnywhereLocationIsDone() {
                Log.d(TAG,"editAnywhereLocationIsDone()");
                BroadWorks.getInstance(getContext()).getSettingsFor("BroadWorks Anywhere", new BroadWorks.DoneCallback(){
                    public void done(String result) {
                        update_row(0);
                    }
                });
            }
        };
        editAnywhereLocation.show(getActivity().getSupportFragmentManager(), EditAnywhereLocation.TAG);
    }

}
