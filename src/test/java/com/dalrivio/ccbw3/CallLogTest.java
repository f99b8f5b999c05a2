/*
 * Checks the call log page against the CallLogs module of the standIn server. showCallLog signs in
 * as alice, waits until BroadWorks holds the log loaded at login, and shows the page on its first
 * tab. rows, names and expand read the RecyclerView after the fixed layout in AppTest.rows. The
 * tests act through the options menu, the row popup menu and confirm dialogs. They check the list,
 * the empty view, the snackbar, the standIn's remaining entries and its recorded requests. bob,
 * who lacks Basic Call Logs, covers the unassigned and refused cases, and two tests leave the page
 * before the server answers.
 */
package com.dalrivio.ccbw3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.DirectoryDetails;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.CallLogs;

/** The call log page: the tabs, refresh, delete all or one entry, copy a number, call back. */
public class CallLogTest extends AppTest {
    /**
     * Both fields are set by showCallLog; the bob tests set only page.
     */
    CallLogs log;
    CallLogFragment page;

    /** Signs in as alice, lets login load the call log, and shows the page on its All tab. */
    void showCallLog() {
        signedIn();
        log = standIn.module(CallLogs.class);
        // Waiting for the log held in BroadWorks means the page has data to show when it opens.
        waitFor("the call log", () -> !BroadWorks.getInstance(main).mCalllogs.isEmpty());
        page = showPage(R.string.main_tab_calllog, CallLogFragment.class);
        // Tab 0 is All; tabs 1 to 3 filter the same log.
        tab(0);
    }

    void tab(int position) {
        ((TabLayout) page.getView().findViewById(R.id.tablayout)).getTabAt(position).select();
    }

    /** Each row as "name | type | time" of its collapsed view. */
    List<String> rows() {
        // For example, "Bob Baker | Outgoing call | 5 min ago".
        List<String> rows = new ArrayList<>();
        for (View row : rows(page.mRecyclerView)) {
            rows.add(text(row, R.id.calllog_fragment_row_name_when_collapsed) + " | " + text(row, R.id.calllog_fragment_row_type_when_collapsed)
                    + " | " + text(row, R.id.calllog_fragment_row_timestamp_when_collapsed));
        }
        return rows;
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        // A name is the text before the first " | ".
        for (String row : rows()) names.add(row.substring(0, row.indexOf(" | ")));
        return names;
    }

    /** Taps a row open and returns it. */
    View expand(int position) {
        // After the click, the list is laid out again, so the expanded row is read afresh at the
        // same position.
        rows(page.mRecyclerView).get(position).findViewById(R.id.calllog_fragment_row_clickable_view_when_collapsed).performClick();
        return rows(page.mRecyclerView).get(position);
    }

    @Test
    public void theTabsShowTheLogNewestFirstWithNamesTypesAndTimes() {
        showCallLog();
        List<String> all = rows();
        assertEquals(Arrays.asList("Bob Baker | Outgoing call | 5 min ago", "4520005005 | Missed call | 40 min ago",
                "Dan Dahl | Incoming call | 2 hours ago"), all.subList(0, 3));
        // The fourth, older call is shown with a time that does not end in "ago".
        assertTrue(all.get(3), all.get(3).startsWith("Carol Carter | Outgoing call | ") && !all.get(3).endsWith("ago"));
        // Tab 1 holds the two outgoing calls, tab 2 the incoming call and tab 3 the missed call.
        tab(1);
        assertEquals(Arrays.asList("Bob Baker", "Carol Carter"), names());
        tab(2);
        assertEquals(Arrays.asList("Dan Dahl"), names());
        tab(3);
        assertEquals(Arrays.asList("4520005005"), names());
    }

    @Test
    public void anUnnamedCallShowsTheNameOfTheDirectoryUserWithThatNumberOrMobile() {
        showCallLog();
        // The lookup can only match once the enterprise directory is in the database, here with at
        // least six users.
        waitFor("the directory", () -> CCBWDatabase.getInstance(main).detailsDao().countUsers(DirectoryDetails.AV_source_enterprise) >= 6);
        log.log(USER, "missed", "Unavailable", "4570001002");
        log.log(USER, "received", "Unavailable", "4520001003");
        clickMenuItem(R.id.topbar_action_refresh);
        // The 4 entries plus the 2 logged here give 6 rows once the refresh has ended.
        waitFor("the refresh", () -> !page.mSwipeRefreshLayout.isRefreshing() && rows().size() == 6);
        // A set is used because the two new calls may come in either order at the top.
        assertEquals(new HashSet<>(Arrays.asList("Bob Baker", "Carol Carter")), new HashSet<>(names().subList(0, 2)));
    }

    @Test
    public void withoutBasicCallLogsThePageSaysTheServiceIsNotAssigned() {
        launch();
        signedIn(signIn(accountScreen(), "bob@example.com", "bob-pw", HOST));
        page = showPage(R.string.main_tab_calllog, CallLogFragment.class);
        // bob's page shows the empty view with this text instead of rows.
        assertEquals(View.VISIBLE, page.mEmptyView.getVisibility());
        assertEquals("This service is not assigned to your account", page.mEmptyView.getText().toString());
    }

    @Test
    public void refreshFromTheMenuAndByPullDownShowsTheStandInsCurrentLog() {
        showCallLog();
        log.log(USER, "received", "Erin Eck", "4520006006");
        clickMenuItem(R.id.topbar_action_refresh);
        waitFor("the refresh", () -> !page.mSwipeRefreshLayout.isRefreshing());
        // A call logged just before the refresh shows its time as "Just now".
        assertEquals("Erin Eck | Incoming call | Just now", rows().get(0));
        log.log(USER, "missed", "Finn Fox", "4520007007");
        pullToRefresh(page.mSwipeRefreshLayout);
        waitFor("the refresh", () -> !page.mSwipeRefreshLayout.isRefreshing());
        // Each refresh puts the newest entry first: Finn, then Erin, then the earlier log.
        assertEquals(Arrays.asList("Finn Fox", "Erin Eck", "Bob Baker"), names().subList(0, 3));
    }

    @Test
    public void deleteAllAsksFirstThenEmptiesTheStandInsLogAndTheList() {
        showCallLog();
        clickMenuItem(R.id.topbar_action_delete_calllog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling the dialog sends nothing, so all 4 entries remain.
        shadowOf(main.getMainLooper()).idle();
        assertEquals(4, log.entries(USER).size());
        clickMenuItem(R.id.topbar_action_delete_calllog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete call history?", text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the empty list", () -> page.mEmptyView.getVisibility() == View.VISIBLE);
        assertEquals("No calls", page.mEmptyView.getText().toString());
        assertTrue(log.entries(USER).isEmpty());
        // Confirming sends exactly one DELETE of the whole log.
        assertEquals(1, standIn.requests().stream().filter(r -> r.equals("DELETE /v2.0/user/alice@example.com/directories/CallLogs")).count());
    }

    @Test
    public void theRowMenuCopiesTheNumberAndDeletesTheEntry() {
        showCallLog();
        // Row 1 is the missed call from 4520005005, the only row with no name.
        View row = expand(1);
        row.findViewById(R.id.calllog_fragment_row_more_button).performClick();
        choosePopupItem("Copy number");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4520005005", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        row.findViewById(R.id.calllog_fragment_row_more_button).performClick();
        choosePopupItem("Delete");
        waitFor("the entry to go", () -> log.entries(USER).size() == 3 && rows().size() == 3);
        assertEquals(Arrays.asList("Bob Baker", "Dan Dahl", "Carol Carter"), names());
        // Entries read as "type id". The missed 3004:0 is gone, and its id is URL-encoded in the
        // DELETE path, with : as %3A.
        assertEquals(Arrays.asList("placed 3001:0", "placed 3002:0", "received 3003:0"), log.entries(USER));
        assertTrue(standIn.requests().contains("DELETE /v2.0/user/alice@example.com/directories/CallLogs/missed/3004%3A0"));
    }

    @Test
    public void deletingAnEntryGoneAtTheServerShowsTheServersErrorAndTheCurrentLog() {
        showCallLog();
        View row = expand(0);
        // The log is cleared after the row opens, so the delete names an entry the server no
        // longer has.
        log.clear(USER);
        row.findViewById(R.id.calllog_fragment_row_more_button).performClick();
        choosePopupItem("Delete");
        waitFor("the reloaded list", () -> page.mEmptyView.getVisibility() == View.VISIBLE);
        // The server's error reaches the snackbar, and the list is reloaded to match the now empty
        // log.
        assertEquals("Call log entry not found: 3001:0", snackbar(main));
        assertEquals("No calls", page.mEmptyView.getText().toString());
    }

    @Test
    public void aRefusedDeleteAllAnsweredAfterTheUserLeftThePageStillReloadsTheLog() {
        // Bob does not have Basic Call Logs, so the server refuses the delete.
        launch();
        signedIn(signIn(accountScreen(), "bob@example.com", "bob-pw", HOST));
        page = showPage(R.string.main_tab_calllog, CallLogFragment.class);
        // Exactly two of this request are expected: one made before the delete, and the reload
        // that follows the refusal.
        String reload = "GET /v2.0/user/bob@example.com/Basic";
        clickMenuItem(R.id.topbar_action_delete_calllog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The user goes to the contacts before the answer.
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(0).select();
        // The switch runs now, so the call log page's view is gone before the answer is handled.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(page.getView() == null);
        waitFor("the reload", () -> standIn.requests().stream().filter(reload::equals).count() == 2);
    }

    @Test
    public void aRefusedRowDeleteAnsweredAfterTheUserLeftThePageStillReloadsTheLog() {
        showCallLog();
        View row = expand(0);
        log.clear(USER);
        String reload = "GET /v2.0/user/alice@example.com/directories/CallLogs";
        long before = standIn.requests().stream().filter(reload::equals).count();
        // The delete waits in the queue while the user goes to the contacts.
        CCBWRequestQueue.getInstance(main).getRequestQueue().stop();
        row.findViewById(R.id.calllog_fragment_row_more_button).performClick();
        choosePopupItem("Delete");
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(0).select();
        main.getSupportFragmentManager().executePendingTransactions();
        CCBWRequestQueue.getInstance(main).getRequestQueue().start();
        // Only a count above the earlier one proves the reload came after the delete.
        waitFor("the reload", () -> standIn.requests().stream().filter(reload::equals).count() > before);
    }

    @Test
    public void callBackFromAnExpandedRowDialsItsNumber() {
        showCallLog();
        View row = expand(0);
        // An expanded row offers to call its own number.
        assertEquals("Call 4570001002", text(row, R.id.calllog_fragment_row_call_block_label));
        row.findViewById(R.id.calllog_fragment_row_call_block_when_expanded).performClick();
        // Calling back sends a POST to calls/new with the number as address.
        waitFor("the call", () -> standIn.requests().contains("POST /v2.0/user/alice@example.com/calls/new?address=4570001002"));
    }
}
