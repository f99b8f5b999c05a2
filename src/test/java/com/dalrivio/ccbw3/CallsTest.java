/*
 * Drives the app's dialling screens through Robolectric and checks both the views and the call
 * list kept by standIn's Calls module. Static helpers press keypad digits and read labels.
 * Instance helpers open the keypad sheet and find whatever fragment sits in the activecall_view
 * container. call() and addCall() build on these and return only once a duration label shows a
 * running timer. Each test starts from signedIn() and the calls field, which is set before each
 * test, and compares calls.calls(USER) entries such as "1002 Held" with what the screen shows.
 * Request-level checks search standIn.requests() for the exact method and path the app sent.
 */
package com.dalrivio.ccbw3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.ccbw3.BroadWorks.BroadWorksErrorInfo;
import com.dalrivio.ccbw3.BroadWorks.Call;
import com.dalrivio.ccbw3.BroadWorks.DirectoryDetails;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Collections;

import standin.Calls;
import standin.Directory;

/** The keypad, placing calls and the active-call screen, against the stand-in's calls. */
public class CallsTest extends AppTest {
    /**
     * Path prefix of every call request. Tests append "new?address=" plus the dialled digits, or a
     * call id such as Conference, and put the HTTP method in front, as in "POST " + CALLS.
     */
    private static final String CALLS = "/v2.0/user/" + USER + "/calls/";
    /**
     * Two digits, a colon and two digits: the running timer of an answered call. The same label
     * shows state words such as Alerting or Held, which this pattern does not match.
     */
    private static final String DURATION = "\\d\\d:\\d\\d";
    /**
     * Indexed by digit value, so keys() reaches a digit's frame with c - '0'; the order must stay
     * zero to nine.
     */
    private static final int[] DIGITS = {R.id.keypad_zero_button_frame, R.id.keypad_one_button_frame,
            R.id.keypad_two_button_frame, R.id.keypad_three_button_frame, R.id.keypad_four_button_frame,
            R.id.keypad_five_button_frame, R.id.keypad_six_button_frame, R.id.keypad_seven_button_frame,
            R.id.keypad_eight_button_frame, R.id.keypad_nine_button_frame};

    /**
     * standIn's Calls module, fetched again before each test. Its calls(USER) gives each call of
     * the user as number and state, sometimes followed by a recording state, as in "1002 Active
     * Started".
     */
    Calls calls;

    @Before
    public void calls() {
        calls = standIn.module(Calls.class);
    }

    /**
     * Clicks one digit frame per character, and an empty string clicks nothing. Only '0' to '9'
     * work: any other character gives an index outside DIGITS, for example '*' - '0' is -6, and
     * throws ArrayIndexOutOfBoundsException.
     */
    static void keys(View keypad, String digits) {
        for (char c : digits.toCharArray()) keypad.findViewById(DIGITS[c - '0']).performClick();
    }

    /** Types the number on a keypad and presses its call key. */
    static void dial(View keypad, String number) {
        keys(keypad, number);
        // The call key is pressed after all digits, so the label holds the whole number. On an
        // empty label the keypad test shows this key refills the last number instead of calling.
        keypad.findViewById(R.id.keypad_call).performClick();
    }

    /**
     * Throws ClassCastException if id names a view that is not a TextView, and
     * NullPointerException if no view under root has that id.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The keypad sheet, opened from the contacts page's menu when it is not open. */
    View keypad() {
        // The same menu item also closes an expanded sheet (see the keypad test in ContactsTest),
        // so it is clicked only when the sheet is not already expanded.
        if (main.keypad_sheet_Behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            shadowOf(main).clickMenuItem(R.id.topbar_action_keypad);
        }
        return main.findViewById(R.id.main_keypad_sheet);
    }

    /** What is shown over the pages. */
    Fragment overlay() {
        // Null once the call screen has left, which the hang-up steps wait for; otherwise
        // FragmentActiveCall or the contact picker.
        return main.getSupportFragmentManager().findFragmentById(R.id.activecall_view);
    }

    /**
     * Throws NullPointerException while no overlay is shown, so callers wait for one first.
     */
    View screen() {
        return overlay().getView();
    }

    /** Dials the number on the keypad sheet and waits for the call screen with the answered call. */
    View call(String number) {
        dial(keypad(), number);
        // The duration label reads state words such as Alerting at first. Waiting for the DURATION
        // pattern means the far end has answered, so later hold, swap and record clicks act on an
        // active call.
        waitFor("the call screen", () -> overlay() instanceof FragmentActiveCall
                && text(screen(), R.id.activecall_duration).matches(DURATION));
        return screen();
    }

    /** Opens the picker from a button of the call screen. */
    View picker(int button) {
        // The same picker fragment serves add, transfer and the in-call keypad; which button opens
        // it decides what dialling in it does.
        screen().findViewById(button).performClick();
        waitFor("the picker", () -> overlay() instanceof FragmentActiveCallContactPicker);
        return screen();
    }

    /** Adds a call from the picker's keypad and waits for the call screen with both lines. */
    View addCall(String number) {
        View picker = picker(R.id.activecall_add);
        // The fab is clicked before dial(), which looks for the digit frames and call key inside
        // the picker's view.
        picker.findViewById(R.id.fab).performClick();
        dial(picker, number);
        // Two entries in calls.calls(USER) plus a timer on the top line mean the new call is
        // answered and shown on top. The first call is held by then, as the tests assert.
        waitFor("two lines", () -> overlay() instanceof FragmentActiveCall && calls.calls(USER).size() == 2
                && text(screen(), R.id.activecall_line1_duration).matches(DURATION));
        return screen();
    }

    @Test
    public void keypadDialsDeletesAndRedialsTheLastNumber() {
        signedIn();
        View keypad = keypad();
        // Five digits, then one delete, leave "1002" in the label.
        keys(keypad, "10029");
        keypad.findViewById(R.id.keypad_delete_button).performClick();
        assertEquals("1002", text(keypad, R.id.keypad_number_label));
        keypad.findViewById(R.id.keypad_call).performClick();
        // The label is cleared right after the click, before the request is awaited.
        assertEquals("", text(keypad, R.id.keypad_number_label));
        waitFor("the call", () -> calls.calls(USER).equals(asList("1002 Active")));
        assertTrue(standIn.requests().contains("POST " + CALLS + "new?address=1002"));

        // A call-key press on an empty label refills the last dialled number instead of calling.
        // The next press places a second call, which leaves the first one held.
        keypad.findViewById(R.id.keypad_call).performClick();
        assertEquals("1002", text(keypad, R.id.keypad_number_label));
        keypad.findViewById(R.id.keypad_call).performClick();
        waitFor("the second call", () -> calls.calls(USER).equals(asList("1002 Held", "1002 Active")));
    }

    @Test
    public void aRefusedCallAnsweredAfterTheAppWasClosedIsDropped() {
        // Builds its own activity controller so the test can drive the lifecycle through to
        // destroy; signIn runs through the account screen with USER, PASSWORD and HOST.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        signedIn(signIn(accountScreen(), USER, PASSWORD, HOST));
        // An administrator changes alice's password, so the server refuses her next call.
        standIn.setPassword(USER, "changed-pw");
        dial(keypad(), "1002");
        // The user leaves the app before the answer, and it is closed.
        app.pause().stop().destroy();
        // The call request still reaches standIn after the activity is destroyed. untilQuiet then
        // lets pending work end before the check, so a call answered after the refusal must be
        // gone from the list.
        waitFor("the refused call", () -> standIn.requests().contains("POST " + CALLS + "new?address=1002"));
        untilQuiet();
        assertEquals(Collections.emptyList(), calls.calls(USER));
    }

    @Test
    public void aCallOfTheUserShowsTheCallScreenWithPartyStateAndDurationUntilReleased() {
        // With remote answers off the far end stays alerting until calls.answer(USER), which lets
        // the test see the Alerting label first.
        calls.setRemoteAnswers(false);
        signedIn();
        dial(keypad(), "1002");
        waitFor("the call screen", () -> overlay() instanceof FragmentActiveCall);
        View screen = screen();
        // The app answers its own device (Talk) while Bob is alerted.
        waitFor("Bob alerted", () -> "Bob Baker".equals(text(screen, R.id.activecall_name))
                && "Off-Hook".equals(calls.hookStatus(USER)));
        assertEquals("Alerting", text(screen, R.id.activecall_duration));
        calls.answer(USER);
        waitFor("the duration", () -> text(screen, R.id.activecall_duration).matches(DURATION));
        // Over the pages and the keypad sheet, opaque, taking the touches.
        View view = main.findViewById(R.id.activecall_view);
        ViewGroup parent = (ViewGroup) view.getParent();
        // Being the last child puts the call screen above its siblings in drawing and touch order.
        assertEquals(parent.getChildCount() - 1, parent.indexOfChild(view));
        assertTrue(screen.isClickable() && screen.getBackground() != null);

        screen.findViewById(R.id.activecall_hangup).performClick();
        // The screen leaves only after the hang-up request is done; the call list is then empty
        // and the device reports On-Hook again.
        waitFor("the screen to leave", () -> overlay() == null);
        assertEquals(Collections.emptyList(), calls.calls(USER));
        assertEquals("On-Hook", calls.hookStatus(USER));
    }

    @Test
    public void aPartyNameBeyondAsciiShowsWholeWhenTheEventsArriveInPieces() {
        standIn.module(Directory.class).addEntry("soren@partner.example", "Søren", "Ærø", "4580001002", null);
        signedIn();
        // Applied after sign-in, so the events for this call come in pieces; the name must still
        // show whole, with its non-ASCII letters intact.
        standIn.setChannelPieces(2);
        call("4580001002");
        waitFor("the whole name", () -> "Søren Ærø".equals(text(screen(), R.id.activecall_name)));
    }

    @Test
    public void holdResumeSwapBetweenTwoCallsAndHangUp() {
        signedIn();
        View screen = call("1002");
        // One button serves as Hold, Resume or Swap depending on the lines, so its label is
        // checked against the string resources around each click.
        TextView swap = screen.findViewById(R.id.activecall_swap);
        assertEquals(main.getString(R.string.activecall_hold), swap.getText().toString());
        swap.performClick();
        waitFor("held", () -> "Held".equals(text(screen, R.id.activecall_duration)));
        assertEquals(asList("1002 Held"), calls.calls(USER));
        assertEquals(main.getString(R.string.activecall_resume), swap.getText().toString());
        swap.performClick();
        waitFor("resumed", () -> text(screen, R.id.activecall_duration).matches(DURATION));
        assertEquals(asList("1002 Active"), calls.calls(USER));

        // A second call puts the new call, active, on the top line and the first call, held, on
        // line2. The first shows its directory name, the new one its digits.
        View two = addCall("4520001009");
        assertEquals(asList("1002 Held", "4520001009 Active"), calls.calls(USER));
        assertEquals("4520001009", text(two, R.id.activecall_line1_name));
        assertEquals("Bob Baker", text(two, R.id.activecall_line2_name));
        assertEquals("Held", text(two, R.id.activecall_line2_duration));
        // Swap exchanges the states of both calls, so the top line then reads Held.
        two.findViewById(R.id.activecall_swap).performClick();
        waitFor("swapped", () -> "Held".equals(text(two, R.id.activecall_line1_duration)));
        assertEquals(asList("1002 Active", "4520001009 Held"), calls.calls(USER));

        // Hang-up acts on the top line's call, which is the held one after the swap, and leaves
        // 1002 active; the single-line view R.id.line then becomes visible.
        two.findViewById(R.id.activecall_hangup).performClick();
        waitFor("one line", () -> two.findViewById(R.id.line).getVisibility() == View.VISIBLE);
        assertEquals(asList("1002 Active"), calls.calls(USER));
        two.findViewById(R.id.activecall_hangup).performClick();
        waitFor("the screen to leave", () -> overlay() == null);
    }

    @Test
    public void addACallFromThePickerAndMergeIntoAConferenceThatHangUpEnds() {
        signedIn();
        call("1002");
        View screen = addCall("1003");
        assertTrue(standIn.requests().contains("POST " + CALLS + "new?address=1003"));
        screen.findViewById(R.id.activecall_merge).performClick();
        // Only hang-up (and record) stay enabled in a conference.
        waitFor("the conference", () -> screen.findViewById(R.id.activecall_status).getVisibility() == View.VISIBLE
                && !screen.findViewById(R.id.activecall_transfer).isEnabled() && !screen.findViewById(R.id.activecall_add).isEnabled()
                && !screen.findViewById(R.id.activecall_swap).isEnabled());
        // In a conference both calls show as Active in the list.
        assertEquals(asList("1002 Active", "1003 Active"), calls.calls(USER));

        screen.findViewById(R.id.activecall_hangup).performClick();
        waitFor("the screen to leave", () -> overlay() == null);
        // Ending the conference deletes it as one resource named Conference.
        assertTrue(standIn.requests().contains("DELETE " + CALLS + "Conference"));
        assertEquals(Collections.emptyList(), calls.calls(USER));
    }

    @Test
    public void consultedTransferWithTwoCallsAndBlindTransferToATypedNumber() {
        signedIn();
        call("1002");
        // With two calls, transfer joins them directly and the screen leaves. calls.transfers()
        // records each transfer as two numbers joined by an arrow.
        addCall("1003").findViewById(R.id.activecall_transfer).performClick();
        waitFor("the consulted transfer", () -> overlay() == null);
        assertEquals(asList("1003 -> 1002"), calls.transfers());

        call("1002");
        // With one call, transfer opens the picker instead, and dialling there transfers the
        // current call to the typed number.
        View picker = picker(R.id.activecall_transfer);
        picker.findViewById(R.id.fab).performClick();
        dial(picker, "4520001009");
        waitFor("the blind transfer", () -> overlay() == null);
        assertEquals(asList("1003 -> 1002", "1002 -> 4520001009"), calls.transfers());
        assertEquals(Collections.emptyList(), calls.calls(USER));
    }

    @Test
    public void recordPauseResumeAndStopAsTheCallsControlsAllow() {
        signedIn();
        View screen = call("1002");
        TextView record = screen.findViewById(R.id.activecall_record);
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(main.getString(R.string.activecall_record), record.getText().toString());
        // A click starts recording; the label changes to the recording string and the call entry
        // gains Started.
        record.performClick();
        waitFor("recording", () -> main.getString(R.string.activecall_recording).equals(record.getText().toString()));
        assertEquals(asList("1002 Active Started"), calls.calls(USER));
        // Stop is allowed too, and it comes first.
        record.performClick();
        waitFor("stopped", () -> main.getString(R.string.activecall_record).equals(record.getText().toString()));
        assertEquals(asList("1002 Active Stopped"), calls.calls(USER));
        screen.findViewById(R.id.activecall_hangup).performClick();
        waitFor("the screen to leave", () -> overlay() == null);

        // In this mode the new call shows as recording without a click, so the button pauses and
        // resumes rather than starting and stopping.
        standIn.setSetting(USER, "Call Recording", "recordingMode", "always-pause-resume");
        TextView again = call("1002").findViewById(R.id.activecall_record);
        waitFor("recording", () -> main.getString(R.string.activecall_recording).equals(again.getText().toString()));
        again.performClick();
        waitFor("paused", () -> calls.calls(USER).equals(asList("1002 Active Paused")));
        // A paused recording shows the plain record label again; it has no label of its own.
        waitFor("the record label", () -> main.getString(R.string.activecall_record).equals(again.getText().toString()));
        again.performClick();
        waitFor("resumed", () -> calls.calls(USER).equals(asList("1002 Active Started")));
    }

    @Test
    public void theSelectedLineIsRecordedAndHungUpAndTheInCallKeypadPlacesANewCall() {
        signedIn();
        call("1002");
        View screen = addCall("1003");
        // Selecting line2 makes record and hang-up act on that line's call, the held 1002. Hang-up
        // then leaves only 1003.
        screen.findViewById(R.id.line2).performClick();
        screen.findViewById(R.id.activecall_record).performClick();
        waitFor("line 2 recorded", () -> calls.calls(USER).equals(asList("1002 Held Started", "1003 Active")));
        screen.findViewById(R.id.activecall_hangup).performClick();
        waitFor("one line", () -> screen.findViewById(R.id.line).getVisibility() == View.VISIBLE);
        assertEquals(asList("1003 Active"), calls.calls(USER));

        // The in-call keypad button opens the picker straight on its keypad, without the fab, and
        // dialling there adds a call rather than transferring.
        View picker = picker(R.id.activecall_keypad);
        dial(picker, "55");
        waitFor("the new call", () -> overlay() instanceof FragmentActiveCall && calls.calls(USER).size() == 2);
        assertTrue(standIn.requests().contains("POST " + CALLS + "new?address=55"));
    }

    /** An enterprise directory entry as the app keeps it after loading the directory. */
    void directoryEntry(String userId, String firstName, String lastName, String number) {
        DirectoryDetails details = new DirectoryDetails();
        details.userId = userId;
        details.firstName = firstName;
        details.lastName = lastName;
        details.number = number;
        details.displayName = firstName + " " + lastName;
        // Both methods derive columns from the fields set above, so they must run after those
        // assignments.
        details.concatenateSearchableColumns();
        details.setSortName();
        // Written straight into the app's database, which the picker's list reads.
        CCBWDatabase.getInstance(main).detailsDao().insert(details);
    }

    @Test
    public void thePickerListsAndSearchesTheDirectoryAndARowTapOnlyLogs() {
        signedIn();
        call("1002");
        // Added once the app's own directory load is done, which would replace them.
        directoryEntry("zoe.zimmer@example.com", "Zoe", "Zimmer", "4570009001");
        directoryEntry("yann.young@example.com", "Yann", "Young", "4570009002");
        // The expected count adds the enterprise, personal and group sources, since the picker
        // lists all of them together.
        int all = CCBWDatabase.getInstance(main).detailsDao().countUsers(DirectoryDetails.AV_source_enterprise)
                + CCBWDatabase.getInstance(main).detailsDao().countUsers(DirectoryDetails.AV_source_personal)
                + CCBWDatabase.getInstance(main).detailsDao().countUsers(DirectoryDetails.AV_source_group);
        RecyclerView list = picker(R.id.activecall_add).findViewById(R.id.list);
        waitFor("the directory", () -> list.getAdapter().getItemCount() == all);
        // The search field belongs to the activity's options menu, not to the picker's view.
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("zim", false);
        // Also waits until exactly one child is laid out, so getChildAt(0) is the matching row.
        waitFor("the search result", () -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Zoe Zimmer", text(row, R.id.contact_fragment_row_name_when_expanded));
        // Taps on the row and on its number are only logged.
        row.performClick();
        row.findViewById(R.id.contact_fragment_row_number_view).performClick();
        // Neither tap placed a call: the list still holds only the first one.
        assertEquals(asList("1002 Active"), calls.calls(USER));
        search.setQuery("", false);
        // Clearing the query brings back every entry.
        waitFor("the whole directory", () -> list.getAdapter().getItemCount() == all);
    }

    @Test
    public void holdingARingingCallAndMergingWithARingingCallShowWhyNot() {
        calls.setRemoteAnswers(false);
        signedIn();
        dial(keypad(), "1002");
        waitFor("Bob alerted", () -> overlay() instanceof FragmentActiveCall && "Off-Hook".equals(calls.hookStatus(USER))
                && "Alerting".equals(text(screen(), R.id.activecall_duration)));
        screen().findViewById(R.id.activecall_swap).performClick();
        // The expected text is a fixed prefix followed by the state's name, both string resources,
        // so it changes if either one changes.
        String reason = main.getString(R.string.error_cannot_hold_resume_call_in_state) + main.getString(R.string.call_state_Alerting);
        waitFor("the reason", () -> reason.equals(snackbar(main)));
        // No request ending in /Hold was sent; the app refuses on its own for a call that is still
        // alerting.
        assertFalse(standIn.requests().stream().anyMatch(r -> r.endsWith("/Hold")));

        calls.answer(USER);
        View picker = picker(R.id.activecall_add);
        picker.findViewById(R.id.fab).performClick();
        dial(picker, "1003");
        waitFor("two lines", () -> overlay() instanceof FragmentActiveCall
                && "Alerting".equals(text(screen(), R.id.activecall_line1_duration)));
        // With the second call still alerting, the refusal comes from the server, whose message
        // ends the snackbar text; both calls keep their states.
        screen().findViewById(R.id.activecall_merge).performClick();
        waitFor("the server's reason", () -> String.valueOf(snackbar(main)).endsWith("cannot join a conference"));
        assertEquals(asList("1002 Held", "1003 Alerting"), calls.calls(USER));
    }

    @Test
    public void aCallKeepsTheRemotePartysCountryCodeAndAnErrorWithoutANumericCodeKeepsCode0() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, the xsi:-prefixed tags are matched by their full names. nextTag
        // moves the parser onto the opening xsi:call tag before Call reads it.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader("<xsi:call><xsi:callId>callhalf-1</xsi:callId><xsi:remoteParty><xsi:name>Bob Baker</xsi:name>"
                + "<xsi:userDN countryCode=\"45\">tel:+4570001002;ext=1002</xsi:userDN></xsi:remoteParty><xsi:state>Active</xsi:state></xsi:call>"));
        parser.nextTag();
        Call call = new Call(parser, USER);
        // The countryCode attribute is kept apart from the userDN text, which stays exactly as
        // sent.
        assertEquals("45", call.remoteParty_userDN_countryCode);
        assertEquals("tel:+4570001002;ext=1002", call.remoteParty_userDN);
        assertEquals("Active", call.state);

        // An empty code and a non-numeric one such as E4008 both leave code at 0, while the
        // summary is still read.
        for (String code : new String[]{"", "E4008"}) {
            BroadWorksErrorInfo error = new BroadWorksErrorInfo("<ErrorInfo><summary>Refused</summary><summaryEnglish>Refused</summaryEnglish>"
                    + "<errorCode>" + code + "</errorCode></ErrorInfo>");
            assertEquals(0, error.code);
            assertEquals("Refused", error.summaryEnglish);
        }
    }
}
