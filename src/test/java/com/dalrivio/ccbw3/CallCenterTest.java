/*
 * Checks the call centre page against the standIn server in both directions. What the ACD state
 * spinner and the join switches write is checked in alice's "Call Center - Premium" document.
 * Changes made at the server are checked as they reach the spinner, the switches, the status
 * lines, the icon tints and the contacts list rows. Each test signs in through AppTest, opens the
 * page with callCenterPage, and then polls with waitFor on the standIn's recorded requests and
 * documents or on the page's views. The helpers find a row by the call centre id set as the tag of
 * its switch.
 */
package com.dalrivio.ccbw3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CallCenter;
import standin.Directory;

/**
 * The call centre page: alice is an agent of two call centres, Sales (she may leave it) and
 * Support (she may not), with her group's unavailable codes.
 */
public class CallCenterTest extends AppTest {
    /**
     * Call centre ids: they are the switch tags that row() matches on, and the serviceUserId
     * values in the written document.
     */
    static final String SALES = "sales-cc@example.com";
    static final String SUPPORT = "support-cc@example.com";

    @Test
    public void theAcdStateSpinnerSendsEveryStateAndShowsTheServersChange() {
        // After the reset in freshState, alice starts signed out, so the first choice below is a
        // real change.
        Spinner spinner = openCallCenterPage().getView().findViewById(R.id.cc_agentACDstate_spinner_when_expanded);
        assertEquals("Signed out", shown(spinner));

        // Each entry holds the spinner label, the agentACDState the server must then hold, and the
        // unavailable code expected with it, or null when none may be present. For example, Lunch
        // writes the state Unavailable together with code 10.
        String[][] choices = {{"Signed in", "Sign-In", null}, {"Available", "Available", null}, {"Unavailable", "Unavailable", null},
                {"Lunch", "Unavailable", "10"}, {"Wrap-up", "Wrap-Up", null}, {"Signed out", "Sign-Out", null}};
        for (String[] choice : choices) {
            // The count of events sent before this write is passed to eventsAnswered, so each step
            // also waits for the app's side of this write's events before the next choice is made.
            int events = standIn.eventsSent();
            select(spinner, choice[0]);
            // The code check compares presence with whether a code is expected. After Lunch, a
            // code left in the document would make the Wrap-up step fail.
            waitFor(choice[0] + " at the server and its events in the app", () -> agentSettings().contains("<agentACDState>" + choice[1]
                    + "</agentACDState>") && agentSettings().contains("<agentUnavailableCode>") == (choice[2] != null)
                    && standIn.eventsAnswered(events));
            if (choice[2] != null) assertTrue(agentSettings().contains("<agentUnavailableCode>" + choice[2] + "</agentUnavailableCode>"));
        }

        // In the other direction, Unavailable with no code shows as "Unavailable", while the same
        // state with code 20 shows as "Meeting". So the spinner's row depends on the code as well
        // as the state.
        standIn.module(CallCenter.class).setAgentState(USER, "Unavailable", null);
        waitFor("the server's state", () -> "Unavailable".equals(shown(spinner)));
        standIn.module(CallCenter.class).setAgentState(USER, "Unavailable", "20");
        waitFor("the server's state with its code", () -> "Meeting".equals(shown(spinner)));
    }

    @Test
    public void joiningAndLeavingGoesWithTheNextAcdWriteAndFollowsTheServer() {
        FragmentSettingsCallCenter page = openCallCenterPage();
        SwitchCompat sales = row(page, SALES).findViewById(R.id.active_switch_expanded);
        SwitchCompat support = row(page, SUPPORT).findViewById(R.id.active_switch_expanded);
        // Sales starts joined, so the click below leaves it.
        assertTrue(sales.isChecked());

        // PUTs to the CallCenter service are counted before the switches are flipped; the check
        // after the ACD write expects exactly one more.
        long writes = writes();
        // Flipping a switch only changes the page. The assert below shows that Sales is unchecked
        // at once, yet nothing is sent until the spinner writes.
        sales.performClick();
        support.performClick();
        assertFalse(sales.isChecked());

        select(page.getView().findViewById(R.id.cc_agentACDstate_spinner_when_expanded), "Available");
        waitFor("the ACD write", () -> agentSettings().contains("<agentACDState>Available</agentACDState>"));
        assertEquals("the switches go with the ACD write, not before", writes + 1, writes());
        // The Sales entry carries available false, which is the flipped switch, in the same PUT as
        // the state.
        assertTrue(agentSettings().contains("<serviceUserId>" + SALES + "</serviceUserId><phoneNumber>4570002001</phoneNumber>"
                + "<extension>2001</extension><available>false</available>"));
        // Support does not let its agents log off, so its switch is never sent.
        assertTrue(agentSettings().contains("<extension>2002</extension><available>true</available>"));

        // The server rejoins Sales; the row is looked up again on each poll and may be briefly
        // absent, which is why the null check is there.
        standIn.module(CallCenter.class).setJoined(USER, SALES, true);
        waitFor("the join from the server", () -> row(page, SALES) != null
                && ((SwitchCompat) row(page, SALES).findViewById(R.id.active_switch_expanded)).isChecked());
    }

    @Test
    public void queueFiguresShowPerCallCentreAndKeepComingAfterTheChannelRenewsItself() {
        // Gives the event channel a short lifetime, so the app must renew it while the test runs.
        // The wait below counts a second request ending in /v2.0/channel.
        standIn.setChannelExpires(11);
        FragmentSettingsCallCenter page = openCallCenterPage();
        // Calls waiting show yellow, no staffed agent red, otherwise the available colour.
        assertEquals("Queue: 2, 1/2 staffed, 1 idle, 0 unavailable", status(page, SALES));
        // Sales has 2 calls waiting, so it is yellow even with one staffed agent. Support's queue
        // is empty but it has 0/2 staffed, so it is red.
        assertEquals(Color.YELLOW, colour(page, SALES));
        assertEquals("Queue: 0, 0/2 staffed, 0 idle, 0 unavailable", status(page, SUPPORT));
        assertEquals(Color.RED, colour(page, SUPPORT));

        waitFor("a renewed channel", () -> standIn.requests().stream().filter(r -> r.endsWith("/v2.0/channel")).count() >= 2);
        // The queue changes only after the renewal, so the new figures prove events still arrive.
        // With 0 waiting and 1/2 staffed, Sales takes the available colour.
        standIn.module(CallCenter.class).setCallsInQueue(SALES, 0);
        waitFor("the figures after renewal", () -> "Queue: 0, 1/2 staffed, 1 idle, 0 unavailable".equals(status(page, SALES)));
        assertEquals(main.getColor(R.color.presence_available), colour(page, SALES));

        // The contacts list's call centre rows show the same figures.
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(0).view.performClick();
        waitFor("the call centres in the contacts list", () -> "Queue: 0, 1/2 staffed, 1 idle, 0 unavailable".equals(contactStatus("Sales"))
                && "Queue: 0, 0/2 staffed, 0 idle, 0 unavailable".equals(contactStatus("Support")));
        // A change made while the contacts list is shown must reach its call centre rows too.
        standIn.module(CallCenter.class).setCallsInQueue(SUPPORT, 3);
        waitFor("the new figures in the contacts list", () -> "Queue: 3, 0/2 staffed, 0 idle, 0 unavailable".equals(contactStatus("Support")));
    }

    @Test
    public void aRefusedAcdWriteAnsweredAfterThePageIsLeftIsReadBackQuietly() {
        Spinner spinner = openCallCenterPage().getView().findViewById(R.id.cc_agentACDstate_spinner_when_expanded);
        // Alice's agent settings document is removed, so the write below is refused. Reads of the
        // settings are counted first, so that a further GET marks the read-back.
        standIn.removeDocument(USER, "Call Center - Premium");
        long reads = standIn.requests().stream().filter(r -> r.equals("GET /v2.0/user/" + USER + "/services/CallCenter")).count();
        select(spinner, "Available");
        // The choice is heard, and written, before the contacts page takes the call centre page's place.
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(0).view.performClick();
        waitFor("the settings read back", () -> standIn.requests().stream().filter(r -> r.equals("GET /v2.0/user/" + USER + "/services/CallCenter")).count() > reads);
        // untilQuiet waits until nothing more is sent, so that the single PUT counted next is
        // final and the refusal has not been written again.
        untilQuiet();
        assertEquals(1, writes());
    }

    /**
     * A tall screen lets the ListView lay out all four rows as children, since only laid-out rows
     * can be read back.
     */
    @Test
    @Config(qualifiers = "w360dp-h1200dp")
    public void theCallCentresAreInTheOrderOfTheNamesShownWhetherTheDirectoryNamesThemOrNot() {
        // Two more: one the directory does not name (shown by its id), and one it names Tech Line.
        standIn.module(CallCenter.class).addCallCenter(USER, "pool-cc@example.com");
        // The pool centre gets no directory entry, so it is shown by its id.
        standIn.module(CallCenter.class).addCallCenter(USER, "hotline-cc@example.com");
        standIn.module(Directory.class).addEntry("hotline-cc@example.com", "Tech", "Line", "4570002003", "2003");
        signedIn();
        // The directory's name must be in the database before the list is read; otherwise the
        // hotline row could still show its id.
        waitFor("the directory's names", () -> "Tech Line".equals(CCBWDatabase.getInstance(main).detailsDao().getDisplayName("hotline-cc@example.com")));
        ListView list = callCenterPage().getView().findViewById(R.id.list);
        List<String> shown = new ArrayList<>();
        // A switch's text is the name shown for its call centre.
        for (int i = 0; i < list.getChildCount(); i++) shown.add(text(list.getChildAt(i), R.id.active_switch_expanded));
        assertEquals(Arrays.asList("Sales", "Support", "Tech Line", "pool-cc@example.com"), shown);
    }

    // ----- helpers

    /** Signs in, lets the group's unavailable codes load, and opens the call centre tab. */
    private FragmentSettingsCallCenter openCallCenterPage() {
        // signedIn waits for the main pages before any tab is touched.
        signedIn();
        return callCenterPage();
    }

    private FragmentSettingsCallCenter callCenterPage() {
        // The tab is opened only once BroadWorks holds the group's unavailable codes, so the page
        // is built with them.
        waitFor("the unavailable codes", () -> BroadWorks.getInstance(main).mACDAgentUnavailableCodes != null);
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        // The call centre page is the last main tab; the title check fails loudly if the tab order
        // changes.
        TabLayout.Tab tab = tabs.getTabAt(tabs.getTabCount() - 1);
        assertEquals("Call centre", tab.getText().toString());
        tab.view.performClick();
        // The page counts as ready only when both rows show queue figures; before those arrive,
        // status() returns "" or other text.
        waitFor("the call centre page with the queue figures", () -> page() != null && page().getView() != null
                && status(page(), SALES).startsWith("Queue") && status(page(), SUPPORT).startsWith("Queue"));
        return page();
    }

    private FragmentSettingsCallCenter page() {
        // This returns null while another page is shown or during the switch between pages.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_page) instanceof FragmentSettingsCallCenter
                ? (FragmentSettingsCallCenter) main.getSupportFragmentManager().findFragmentById(R.id.main_page) : null;
    }

    private static long writes() {
        return standIn.requests().stream().filter(r -> r.equals("PUT /v2.0/user/" + USER + "/services/CallCenter")).count();
    }

    private static String agentSettings() {
        return standIn.document(USER, "Call Center - Premium");
    }

    private static String shown(Spinner spinner) {
        // This reads the label in the spinner's selected view, as a user would see it, not the
        // selected item.
        return ((TextView) spinner.getSelectedView().findViewById(R.id.text)).getText().toString();
    }

    /** Picks the row with this text, as a tap in the drop-down does (the listener hears of it after layout). */
    private static void select(Spinner spinner, String text) {
        // Pending layout runs first, so the spinner holds its items before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Rows are FragmentSettingsCallCenter.Item objects, matched on their text field.
            // Passing false to setSelection selects without animation.
            if (((FragmentSettingsCallCenter.Item) spinner.getItemAtPosition(i)).text.equals(text)) {
                spinner.setSelection(i, false);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The list row of a call centre (its switch is tagged with the call centre's id), or null. */
    private static View row(FragmentSettingsCallCenter page, String callCenter) {
        // Only laid-out children are searched, so a row that is off screen, or not yet built,
        // gives null.
        ListView list = page.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (callCenter.equals(list.getChildAt(i).findViewById(R.id.active_switch_expanded).getTag())) return list.getChildAt(i);
        }
        return null;
    }

    /** The colour the status icon of a call centre's row is tinted with. */
    private static int colour(FragmentSettingsCallCenter page, String callCenter) {
        ImageView icon = row(page, callCenter).findViewById(R.id.cc_status_view_icon_when_expanded);
        // The icon's filter is compared with SRC_ATOP filters of each candidate colour, and the
        // first equal filter is returned. Any other tint fails the test.
        for (int colour : new int[]{Color.RED, Color.YELLOW, page.getResources().getColor(R.color.presence_available, null)}) {
            if (new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP).equals(icon.getColorFilter())) return colour;
        }
        throw new AssertionError("icon tinted otherwise: " + icon.getColorFilter());
    }

    /** The status line of the contacts list row with this name, or null. */
    private String contactStatus(String name) {
        // main.findViewById finds the contacts RecyclerView only while that page is shown; it is
        // null otherwise, and the loop allows for that.
        RecyclerView list = main.findViewById(R.id.list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.contact_fragment_row_name_when_collapsed)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.contact_fragment_row_presence_label)).getText().toString();
            }
        }
        return null;
    }

    private static String status(FragmentSettingsCallCenter page, String callCenter) {
        View row = row(page, callCenter);
        // An empty string for a missing row keeps startsWith and equals in the waits from
        // throwing.
        return row == null ? "" : ((TextView) row.findViewById(R.id.cc_status_view_label)).getText().toString();
    }
}
