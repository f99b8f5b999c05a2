/*
 * Drives the settings page under Robolectric against standIn. Each test signs in through
 * settingsPage, opens rows, then taps, types into or selects their widgets. It then waits, with
 * waitForDocument, until standIn's stored XML holds the expected fragment and the app is quiet
 * before checking labels, switches or notifications. settingsPage sets the shared fields bw and
 * page; every view lookup goes through row(service) and so needs page set first. Bottom sheets for
 * Anywhere locations and simultaneous-ring numbers are found by one fragment tag. They are
 * committed with their delete/save button and confirmed through the latest AlertDialog. Some tests
 * remove a document or change values on standIn to provoke refusals, refreshes or event-driven
 * updates. One test parses Profile XML directly.
 */
package com.dalrivio.ccbw3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.Services.Profile;
import com.dalrivio.ccbw3.Settings.EditAnywhereLocation;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The settings page: every service row, Anywhere locations, simultaneous-ring numbers, DND notice, live updates. */
public class SettingsTest extends AppTest {
    /**
     * BroadWorks singleton taken in settingsPage; tests read its parsed settings to see what the
     * app last read from the server.
     */
    private BroadWorks bw;
    /**
     * Settings fragment used by every row lookup; null until settingsPage, or a test's own setup,
     * assigns it.
     */
    private FragmentSettings page;

    @Test
    public void personalAssistantPresenceExpiresAfterThePreferredDurationAndTransfersToTheAttendant() throws Exception {
        settingsPage();
        assertEquals("Off", text("Personal Assistant", R.id.value_label_collapsed));
        open("Personal Assistant");
        // Taken before the selection, so the expiry bounds below bracket the moment of the write.
        long before = System.currentTimeMillis();
        // Position 3 is the presence that the next wait shows as Lunch with expiration on.
        select("Personal Assistant", R.id.pa_presence_spinner, 3);
        waitForDocument("Personal Assistant", "<presence>Lunch</presence><enableExpirationTime>true</enableExpirationTime>");
        // The pattern reads an ISO-8601 time with milliseconds and a zone offset, such as an
        // offset of +01:00.
        long expires = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(value("Personal Assistant", "expirationTime")).getTime();
        // 30 * 60000 is 1,800,000 ms. The expiry must lie between the start time plus 30 minutes
        // and the current time plus 30 minutes, so a preferred duration of 30 minutes is applied
        // at the moment of the write.
        assertTrue(expires >= before + 30 * 60000 && expires <= System.currentTimeMillis() + 30 * 60000);
        waitFor("the presence", () -> text("Personal Assistant", R.id.value_label_collapsed).equals("Lunch"));
        // Either 29 or 30 is accepted because some time may pass between the write and the label.
        // The message argument shows the actual text on failure.
        assertTrue(text("Personal Assistant", R.id.pa_duration), text("Personal Assistant", R.id.pa_duration).matches("Available in (29|30) minutes"));

        // Position 1 gives Business Trip, and the write turns expiration off for it.
        select("Personal Assistant", R.id.pa_presence_spinner, 1);
        waitForDocument("Personal Assistant", "<presence>Business Trip</presence><enableExpirationTime>false</enableExpirationTime>");

        click("Personal Assistant", R.id.pa_TransferToAttendant_checkbox);
        // The checkbox write also carries attendantNumber 4570001099 in the same document.
        waitForDocument("Personal Assistant", "<enableTransferToAttendant>true</enableTransferToAttendant><attendantNumber>4570001099</attendantNumber>");
        enter("Personal Assistant", R.id.pa_attendantNumber, "4570001077");
        waitForDocument("Personal Assistant", "<attendantNumber>4570001077</attendantNumber>");
        click("Personal Assistant", R.id.pa_ringSplash_checkbox);
        waitForDocument("Personal Assistant", "<ringSplash>true</ringSplash>");
    }

    @Test
    public void doNotDisturbIsWrittenAndItsNotificationShowsWhileItIsOnIfTheReminderIsChosen() {
        settingsPage();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by this drawable's resource id, so the same id must be
        // used when it is posted.
        int dnd = R.drawable.ic_do_not_disturb_on_white_24dp;
        click("Do Not Disturb", R.id.active_switch_collapsed);
        waitForDocument("Do Not Disturb", "<active>true</active>");
        // Turning DND on without the reminder chosen posts no notification.
        assertNull(shadowOf(notifications).getNotification(dnd));

        open("Do Not Disturb");
        // PUTs are counted before the reminder tap. The equal count after it shows that the
        // reminder is only stored in Preferences and never written to the server.
        int puts = countOf(standIn.requests(), "PUT /v2.0/user/alice@example.com/services/DoNotDisturb");
        click("Do Not Disturb", R.id.dnd_reminder_checkbox);
        untilQuiet();
        assertTrue(Preferences.getInstance().showDNDReminder());
        assertEquals(puts, countOf(standIn.requests(), "PUT /v2.0/user/alice@example.com/services/DoNotDisturb"));
        click("Do Not Disturb", R.id.dnd_ringsplash_checkbox);
        waitForDocument("Do Not Disturb", "<active>true</active><ringSplash>true</ringSplash>");
        // Once the reminder is chosen, the next DND write with active true shows the notification.
        assertNotNull(shadowOf(notifications).getNotification(dnd));
        assertEquals(MainActivity.class.getName(),
                shadowOf(shadowOf(notifications).getNotification(dnd).contentIntent).getSavedIntent().getComponent().getClassName());
        click("Do Not Disturb", R.id.active_switch_expanded);
        waitForDocument("Do Not Disturb", "<active>false</active>");
        assertNull(shadowOf(notifications).getNotification(dnd));
        // Turning DND off from the expanded switch also unchecks the collapsed switch.
        assertFalse(((CompoundButton) view("Do Not Disturb", R.id.active_switch_collapsed)).isChecked());
    }

    @Test
    public void commPilotExpressProfileAndCallRecordingModeAndAnnouncement() {
        // Set before sign-in so the app reads the announcement as on, which the checkbox assertion
        // below relies on.
        standIn.setSetting(USER, "Call Recording", "playCallRecordingStartStopAnnouncement", "true");
        settingsPage();
        assertEquals("Available In Office", text("CommPilot Express", R.id.value_label_collapsed));
        open("CommPilot Express");
        select("CommPilot Express", R.id.commPilotExpress_profile_spinner_when_expanded, 3);
        waitForDocument("CommPilot Express", "<profile>Busy</profile>");
        // Position 0 removes the profile element entirely, as the next wait shows, and the label
        // then reads "none".
        select("CommPilot Express", R.id.commPilotExpress_profile_spinner_when_expanded, 0);
        waitFor("no profile", () -> !standIn.document(USER, "CommPilot Express").contains("<profile>"));
        waitFor("the label", () -> text("CommPilot Express", R.id.value_label_collapsed).equals("none"));

        assertEquals("On demand, started by user", text("Call Recording", R.id.value_label_collapsed));
        open("Call Recording");
        select("Call Recording", R.id.recordingOption_spinner, 1);
        waitForDocument("Call Recording", "<recordingMode>always</recordingMode>");
        // The announcement checkbox reflects the value set on standIn before sign-in.
        assertTrue(((CompoundButton) view("Call Recording", R.id.recordingOption_playCallRecordingStartStopAnnouncement)).isChecked());
        click("Call Recording", R.id.recordingOption_playCallRecordingStartStopAnnouncement);
        waitForDocument("Call Recording", "<playCallRecordingStartStopAnnouncement>false</playCallRecordingStartStopAnnouncement>");
        waitFor("the mode", () -> text("Call Recording", R.id.value_label_collapsed).equals("Always"));
    }

    @Test
    public void anywhereAlertsLocationSwitchEditAddAndDelete() {
        settingsPage();
        open("BroadWorks Anywhere");
        // Each alert checkbox write is a full document, so the second wait checks that the first
        // flag is kept.
        click("BroadWorks Anywhere", R.id.anywhere_alertAllLocationsForClickToDialCalls);
        waitForDocument("BroadWorks Anywhere", "<alertAllLocationsForClickToDialCalls>true</alertAllLocationsForClickToDialCalls>");
        click("BroadWorks Anywhere", R.id.anywhere_alertAllLocationsForGroupPagingCalls);
        waitForDocument("BroadWorks Anywhere", "<alertAllLocationsForClickToDialCalls>true</alertAllLocationsForClickToDialCalls>"
                + "<alertAllLocationsForGroupPagingCalls>true</alertAllLocationsForGroupPagingCalls>");
        assertEquals("On", text("BroadWorks Anywhere", R.id.value_label_collapsed));
        // location(0) is the first location row; its switch turns that location inactive.
        location(0).findViewById(R.id.location_switch).performClick();
        waitForDocument("BroadWorks Anywhere", "<active>false</active><description>Mobile</description>");
        waitFor("the row off", () -> text("BroadWorks Anywhere", R.id.value_label_collapsed).equals("Off"));

        // Tapping the number block opens the edit sheet for that location.
        location(0).findViewById(R.id.number_block).performClick();
        View sheet = sheet();
        sheet.findViewById(R.id.settings_anywhere_location_answerConfirmationRequired).performClick();
        waitForDocument("BroadWorks Anywhere", "<answerConfirmationRequired>true</answerConfirmationRequired>");
        enter(sheet, R.id.settings_anywhere_location_description, "Cabin");
        waitForDocument("BroadWorks Anywhere", "<description>Cabin</description>");
        // Changing the number also changes the locationUri, so the location is addressed by its
        // new number afterwards.
        enter(sheet, R.id.settings_anywhere_location_number, "4520001009");
        waitForDocument("BroadWorks Anywhere", "<phoneNumber>4520001009</phoneNumber><locationUri>/v2.0/user/alice@example.com/services/BroadWorksAnywhere/Location/4520001009<");
        closeSheet();
        waitFor("the edited location", () -> ((TextView) location(0).findViewById(R.id.location_description)).getText().toString().equals("Cabin"));

        view("BroadWorks Anywhere", R.id.add_location_button).performClick();
        sheet = sheet();
        ((EditText) sheet.findViewById(R.id.settings_anywhere_location_number)).setText("4533001002");
        ((EditText) sheet.findViewById(R.id.settings_anywhere_location_description)).setText("Office");
        // On a sheet opened by the add button, the delete_location button saves the new location,
        // as the following document wait shows.
        sheet.findViewById(R.id.settings_anywhere_location_active_switch).performClick();
        sheet.findViewById(R.id.settings_anywhere_delete_location).performClick();
        waitForDocument("BroadWorks Anywhere", "<phoneNumber>4533001002</phoneNumber><description>Office</description><active>true</active>");
        // Two rows: the edited Cabin location and the new Office one.
        waitFor("the new location", () -> locations().getChildCount() == 2);

        // A delete on an existing location needs the confirmation dialog's positive button before
        // anything is sent.
        location(0).findViewById(R.id.number_block).performClick();
        sheet().findViewById(R.id.settings_anywhere_delete_location).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deleted location", () -> !standIn.document(USER, "BroadWorks Anywhere").contains("4520001009"));
        // The list rebuilds to the remaining location, so index 0 is then Office.
        waitFor("one location left", () -> locations().getChildCount() == 1
                && ((TextView) location(0).findViewById(R.id.location_description)).getText().toString().equals("Office"));
    }

    @Test
    public void anywhereSaveNeedsANumberAndShowsTheServersRefusal() {
        settingsPage();
        open("BroadWorks Anywhere");
        view("BroadWorks Anywhere", R.id.add_location_button).performClick();
        View sheet = sheet();
        // Without a number the sheet shows a message locally; the single POST counted at the end
        // shows that nothing was sent here.
        sheet.findViewById(R.id.settings_anywhere_delete_location).performClick();
        assertEquals("Please enter a phone number", ((TextView) sheet.findViewById(R.id.status_label)).getText().toString());
        ((EditText) sheet.findViewById(R.id.settings_anywhere_location_number)).setText("4520001001");
        sheet.findViewById(R.id.settings_anywhere_delete_location).performClick();
        TextView status = sheet.findViewById(R.id.status_label);
        // 4520001001 is already a location, so the server refuses the POST, and the sheet shows
        // the reason and enables the button again.
        waitFor("the refusal", () -> status.getVisibility() == View.VISIBLE && status.getText().toString().equals("The location already exists"));
        assertTrue(sheet.findViewById(R.id.settings_anywhere_delete_location).isEnabled());
        assertEquals(1, countOf(standIn.requests(), "POST /v2.0/user/alice@example.com/services/BroadWorksAnywhere/Location"));
    }

    @Test
    public void remoteOfficeSwitchAndNumber() {
        settingsPage();
        open("Remote Office");
        assertEquals("4533001001", text("Remote Office", R.id.ro_remoteOfficeNumber_editor_editor));
        // The expanded switch turns the row on, and the collapsed switch reflects it after the
        // number is written.
        click("Remote Office", R.id.active_switch_expanded);
        waitForDocument("Remote Office", "<active>true</active>");
        enter("Remote Office", R.id.ro_remoteOfficeNumber_editor_editor, "4533001999");
        waitForDocument("Remote Office", "<active>true</active><remoteOfficeNumber>4533001999</remoteOfficeNumber>");
        assertTrue(((CompoundButton) view("Remote Office", R.id.active_switch_collapsed)).isChecked());
    }

    @Test
    public void simultaneousRingSwitchNotOnACallAndItsNumbers() {
        settingsPage();
        open("Simultaneous Ring Personal");
        // The first number comes from the document read at sign-in.
        assertEquals("4520001001", ((TextView) simRingNumber(0).findViewById(R.id.location_address)).getText().toString());
        click("Simultaneous Ring Personal", R.id.active_switch_expanded);
        waitForDocument("Simultaneous Ring Personal", "<active>true</active>");
        // Choosing the not-on-a-call option writes incomingCalls while keeping active true.
        click("Simultaneous Ring Personal", R.id.settings_srp_incomingCalls_Do_not_Ring_if_on_a_Call);
        waitForDocument("Simultaneous Ring Personal", "<active>true</active><incomingCalls>Do not Ring if on a Call</incomingCalls>");

        simRingNumber(0).performClick();
        View sheet = sheet();
        sheet.findViewById(R.id.settings_srp_answerConfirmationRequired).performClick();
        // The sheet's checkbox writes the flag next to the edited number's address.
        waitForDocument("Simultaneous Ring Personal", "<address>4520001001</address><answerConfirmationRequired>true</answerConfirmationRequired>");
        enter(sheet, R.id.settings_srp_address, "4520001005");
        waitForDocument("Simultaneous Ring Personal", "<address>4520001005</address>");
        closeSheet();

        view("Simultaneous Ring Personal", R.id.add_location_button).performClick();
        sheet = sheet();
        // With no address the sheet shows the message and sends nothing.
        sheet.findViewById(R.id.settings_srp_delete_number).performClick();
        assertEquals("Please enter a phone number", ((TextView) sheet.findViewById(R.id.status_label)).getText().toString());
        ((EditText) sheet.findViewById(R.id.settings_srp_address)).setText("4533001003");
        sheet.findViewById(R.id.settings_srp_delete_number).performClick();
        // The new number is appended after the existing one, as the adjoining simRingLocation
        // elements show.
        waitForDocument("Simultaneous Ring Personal", "<address>4520001005</address><answerConfirmationRequired>true</answerConfirmationRequired>"
                + "</simRingLocation><simRingLocation><address>4533001003</address>");
        waitFor("two numbers", () -> simRingNumbers().getChildCount() == 2);

        // Deletes the first number twice. Each pass waits for the sheet to close so that sheet()
        // in the next pass finds the new sheet, not the closing one.
        for (int left = 1; left >= 0; left--) {
            simRingNumber(0).performClick();
            sheet().findViewById(R.id.settings_srp_delete_number).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the sheet to close", () -> sheetFragment() == null);
        }
        waitFor("no numbers", () -> !standIn.document(USER, "Simultaneous Ring Personal").contains("simRingLocation"));
        // An empty list is shown as a single "No numbers" TextView.
        waitFor("the empty list", () -> simRingNumbers().getChildCount() == 1 && simRingNumbers().getChildAt(0) instanceof TextView
                && ((TextView) simRingNumbers().getChildAt(0)).getText().toString().equals("No numbers"));
    }

    @Test
    public void simultaneousRingNumbersStayAsTheServerHoldsThemWhenItsWritesFail() {
        settingsPage();
        open("Simultaneous Ring Personal");
        // With the document gone, every write to this service is refused with "No such resource".
        standIn.removeDocument(USER, "Simultaneous Ring Personal");
        simRingNumber(0).performClick();
        View sheet = sheet();
        // Two tries show that after a refusal the sheet still accepts another delete and its
        // confirmation.
        for (int tries = 0; tries < 2; tries++) {
            sheet.findViewById(R.id.settings_srp_delete_number).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForRefusal(sheet);
        }
        closeSheet();
        untilQuiet();
        // The list still shows the one number the app read, as the failed writes changed nothing.
        assertEquals(1, simRingNumbers().getChildCount());
        assertEquals("4520001001", ((TextView) simRingNumber(0).findViewById(R.id.location_address)).getText().toString());

        view("Simultaneous Ring Personal", R.id.add_location_button).performClick();
        View newSheet = sheet();
        ((EditText) newSheet.findViewById(R.id.settings_srp_address)).setText("4533001003");
        // A new number fails the same way twice, and no row is added for it.
        for (int tries = 0; tries < 2; tries++) {
            newSheet.findViewById(R.id.settings_srp_delete_number).performClick();
            waitForRefusal(newSheet);
        }
        closeSheet();
        untilQuiet();
        assertEquals(1, simRingNumbers().getChildCount());
    }

    @Test
    public void voiceMessagingAndThirdPartyVoiceMailSwitchesRedirectsAndRings() {
        settingsPage();
        open("Voice Messaging User");
        // The switch starts on, so this tap writes active false.
        click("Voice Messaging User", R.id.active_switch_expanded);
        waitForDocument("Voice Messaging User", "<active>false</active>");
        click("Voice Messaging User", R.id.vm_alwaysRedirectToVoiceMail_checkbox);
        waitForDocument("Voice Messaging User", "<alwaysRedirectToVoiceMail>true</alwaysRedirectToVoiceMail>");
        click("Voice Messaging User", R.id.vm_busyRedirectToVoiceMail_checkbox);
        // The write keeps processing, which the page does not change here.
        waitForDocument("Voice Messaging User", "<active>false</active><processing>Unified Voice and Email Messaging</processing>");
        waitForDocument("Voice Messaging User", "<alwaysRedirectToVoiceMail>true</alwaysRedirectToVoiceMail><busyRedirectToVoiceMail>false</busyRedirectToVoiceMail>");
        assertEquals(3, ((Spinner) view("Voice Messaging User", R.id.vm_numberOfRings_spinner)).getSelectedItemPosition());
        select("Voice Messaging User", R.id.vm_numberOfRings_spinner, 4);
        // The voice-messaging ring count is written to the Call Forwarding No Answer document, not
        // to Voice Messaging User.
        waitForDocument("Call Forwarding No Answer", "<numberOfRings>4</numberOfRings>");

        open("Third-Party Voice Mail Support");
        // Position 3 is the ring count read at sign-in.
        assertEquals(3, ((Spinner) view("Third-Party Voice Mail Support", R.id.vm_external_numberOfRings_spinner)).getSelectedItemPosition());
        click("Third-Party Voice Mail Support", R.id.active_switch_expanded);
        waitForDocument("Third-Party Voice Mail Support", "<active>true</active>");
        click("Third-Party Voice Mail Support", R.id.vm_external_alwaysRedirectToVoiceMail_checkbox);
        waitForDocument("Third-Party Voice Mail Support", "<alwaysRedirectToVoiceMail>true</alwaysRedirectToVoiceMail>");
        click("Third-Party Voice Mail Support", R.id.vm_external_noAnswerRedirectToVoiceMail_checkbox);
        waitForDocument("Third-Party Voice Mail Support", "<noAnswerRedirectToVoiceMail>false</noAnswerRedirectToVoiceMail>");
        select("Third-Party Voice Mail Support", R.id.vm_external_numberOfRings_spinner, 5);
        // The final document holds every earlier change together with noAnswerNumberOfRings 5.
        waitForDocument("Third-Party Voice Mail Support", "<active>true</active><busyRedirectToVoiceMail>true</busyRedirectToVoiceMail>"
                + "<noAnswerRedirectToVoiceMail>false</noAnswerRedirectToVoiceMail><noAnswerNumberOfRings>5</noAnswerNumberOfRings>"
                + "<alwaysRedirectToVoiceMail>true</alwaysRedirectToVoiceMail>");
    }

    @Test
    public void callingLineIdBlockingAndPrivacy() {
        settingsPage();
        // The collapsed switch writes without the row being opened.
        click("Calling Line ID Delivery Blocking", R.id.active_switch_collapsed);
        waitForDocument("Calling Line ID Delivery Blocking", "<active>true</active>");
        assertEquals("Off", text("Privacy", R.id.value_label_collapsed));
        open("Privacy");
        // flags[i] pairs with boxes[i]; the loop runs over boxes.length, so both arrays must list
        // the same four entries in the same order.
        String[] flags = {"isEnableDirectoryPrivacy", "isEnableAutoAttendantExtensionDialingPrivacy", "isEnableAutoAttendantNameDialingPrivacy",
                "isEnablePhoneStatusPrivacy"};
        int[] boxes = {R.id.privacy_isEnableDirectoryPrivacy, R.id.privacy_isEnableAutoAttendantExtensionDialingPrivacy,
                R.id.privacy_isEnableAutoAttendantNameDialingPrivacy, R.id.privacy_isEnablePhoneStatusPrivacy};
        for (int i = 0; i < boxes.length; i++) {
            click("Privacy", boxes[i]);
            waitForDocument("Privacy", "<" + flags[i] + ">true</" + flags[i] + ">");
        }
        // After the four taps no flag in the document is false.
        assertFalse(standIn.document(USER, "Privacy").contains(">false<"));
        waitFor("privacy on", () -> text("Privacy", R.id.value_label_collapsed).equals("On"));
    }

    @Test
    public void callForwardingRowsInsideTheOptionsRow() {
        settingsPage();
        // The forwarding rows sit inside this row, so it is opened first to make them reachable
        // and visible.
        open("Call Forwarding Options");
        open("Call Forwarding Always");
        assertEquals("4570001002", text("Call Forwarding Always", R.id.cfa_forwardToPhoneNumber));
        click("Call Forwarding Always", R.id.active_switch_expanded);
        waitForDocument("Call Forwarding Always", "<active>true</active>");
        enter("Call Forwarding Always", R.id.cfa_forwardToPhoneNumber, "4570001003");
        waitForDocument("Call Forwarding Always", "<forwardToPhoneNumber>4570001003</forwardToPhoneNumber>");
        click("Call Forwarding Always", R.id.cfa_ringsplash_checkbox);
        waitForDocument("Call Forwarding Always", "<active>true</active><forwardToPhoneNumber>4570001003</forwardToPhoneNumber><ringSplash>true</ringSplash>");
        open("Call Forwarding Busy");
        click("Call Forwarding Busy", R.id.active_switch_expanded);
        waitForDocument("Call Forwarding Busy", "<active>true</active>");
        enter("Call Forwarding Busy", R.id.cfb_forwardToPhoneNumber, "4570001004");
        waitForDocument("Call Forwarding Busy", "<active>true</active><forwardToPhoneNumber>4570001004</forwardToPhoneNumber>");
        open("Call Forwarding No Answer");
        click("Call Forwarding No Answer", R.id.active_switch_expanded);
        waitForDocument("Call Forwarding No Answer", "<active>true</active>");
        enter("Call Forwarding No Answer", R.id.cfna_forwardToPhoneNumber, "4570001005");
        waitForDocument("Call Forwarding No Answer", "<forwardToPhoneNumber>4570001005</forwardToPhoneNumber>");
        // Position 6 writes numberOfRings 6, with the number and active flag kept.
        select("Call Forwarding No Answer", R.id.cfna_numberOfRings_spinner, 6);
        waitForDocument("Call Forwarding No Answer", "<active>true</active><forwardToPhoneNumber>4570001005</forwardToPhoneNumber><numberOfRings>6</numberOfRings>");
        open("Call Forwarding Not Reachable");
        click("Call Forwarding Not Reachable", R.id.active_switch_expanded);
        waitForDocument("Call Forwarding Not Reachable", "<active>true</active>");
        enter("Call Forwarding Not Reachable", R.id.cfnr_forwardToPhoneNumber, "4570001006");
        waitForDocument("Call Forwarding Not Reachable", "<active>true</active><forwardToPhoneNumber>4570001006</forwardToPhoneNumber>");
    }

    @Test
    public void aRefusedNumberIsShownAndTheRowRereadsTheServersValue() {
        settingsPage();
        open("Call Forwarding Options");
        open("Call Forwarding Always");
        // "call me" is not a phone number; the server's refusal text appears in the snackbar.
        enter("Call Forwarding Always", R.id.cfa_forwardToPhoneNumber, "call me");
        waitFor("the refusal", () -> "Invalid phone number: call me".equals(snackbar(main)));
        // After the refusal the field is refilled with the server's stored number.
        waitFor("the stored number", () -> text("Call Forwarding Always", R.id.cfa_forwardToPhoneNumber).equals("4570001002"));
        assertTrue(standIn.document(USER, "Call Forwarding Always").contains("<forwardToPhoneNumber>4570001002<"));
    }

    @Test
    public void aRefusalArrivingAfterTheSettingsPageIsLeftIsReadBackQuietly() {
        settingsPage();
        open("Call Forwarding Options");
        open("Call Forwarding Always");
        EditText field = (EditText) view("Call Forwarding Always", R.id.cfa_forwardToPhoneNumber);
        waitFor("the field", field::isEnabled);
        field.setText("call me");
        // The tab switch is requested before Enter, so the refusal arrives once the page is being
        // left.
        tab(R.string.main_tab_contacts);
        // Enter goes before the page does: the other tab shows once the app runs on.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The value is checked on bw, not in a view, because the page's views may be gone when the
        // reread lands.
        waitFor("the stored number read back", () -> "4570001002".equals(bw.mCallForwardingAlways.forwardToPhoneNumber));
        untilQuiet();
        // Confirms that the refused write was actually sent.
        assertTrue(standIn.requests().contains("PUT /v2.0/user/alice@example.com/services/CallForwardingAlways"));
    }

    @Test
    public void callRecordingUnreadAtSignInWritesNothingWhenItsRowOpens() {
        // With the document removed, the sign-in read of call recording finds nothing.
        standIn.removeDocument(USER, "Call Recording");
        signedIn();
        // Own setup instead of settingsPage, whose wait needs every setting, including call
        // recording, to be read.
        waitFor("the call recording read", () -> standIn.requests().contains("GET /v2.0/user/alice@example.com/services/CallRecording"));
        untilQuiet();
        tab(R.string.main_tab_settings);
        waitFor("the settings page", () -> currentPage() instanceof FragmentSettings);
        page = (FragmentSettings) currentPage();
        open("Call Recording");
        untilQuiet();
        // Opening the row of an unread setting sends no PUT.
        assertFalse(standIn.requests().contains("PUT /v2.0/user/alice@example.com/services/CallRecording"));
    }

    @Test
    public void contactListPreferencesDecideTheContactsTabs() {
        settingsPage();
        open("EnterpriseCommon");
        // The view tagged "Personal" turns personal contacts off, while common contacts stay on.
        row("EnterpriseCommon").view.findViewWithTag("Personal").performClick();
        assertFalse(Preferences.getInstance().shouldIncludePersonalContacts());
        assertTrue(Preferences.getInstance().shouldIncludeCommonContacts());
        tab(R.string.main_tab_contacts);
        waitFor("the contacts page", () -> currentPage() instanceof ContactsFragment);
        TabLayout tabs = currentPage().getView().findViewById(R.id.tablayout);
        StringBuilder titles = new StringBuilder();
        // Titles are joined with commas so the messages below show every tab on failure.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.append(tabs.getTabAt(i).getText()).append(',');
        assertFalse(titles.toString(), titles.toString().contains(main.getString(R.string.contacts_tab_personal)));
        assertTrue(titles.toString(), titles.toString().contains(main.getString(R.string.contacts_tab_common)));
    }

    @Test
    public void refreshRereadsEveryRowAndEventsUpdateTheShownRow() {
        settingsPage();
        // These changes are made on standIn with no app action, so only the refresh below can
        // bring them to the rows.
        standIn.setSetting(USER, "Calling Line ID Delivery Blocking", "active", "true");
        standIn.setSetting(USER, "Call Forwarding Not Reachable", "forwardToPhoneNumber", "4570001008");
        shadowOf(main).clickMenuItem(R.id.topbar_action_refresh);
        waitFor("the blocking row", () -> ((CompoundButton) view("Calling Line ID Delivery Blocking", R.id.active_switch_collapsed)).isChecked());
        waitFor("the forwarding row", () -> text("Call Forwarding Not Reachable", R.id.cfnr_forwardToPhoneNumber).equals("4570001008"));

        // No refresh follows these changes; the rows update from the event channel alone.
        standIn.setSetting(USER, "Remote Office", "remoteOfficeNumber", "4533002000");
        standIn.setSetting(USER, "Call Forwarding Busy", "active", "true");
        waitFor("the remote office row", () -> text("Remote Office", R.id.ro_remoteOfficeNumber_editor_editor).equals("4533002000"));
        waitFor("the busy row", () -> ((CompoundButton) view("Call Forwarding Busy", R.id.active_switch_collapsed)).isChecked());
        standIn.setSetting(USER, "Do Not Disturb", "active", "true");
        waitFor("the do-not-disturb row", () -> ((CompoundButton) view("Do Not Disturb", R.id.active_switch_collapsed)).isChecked());
    }

    @Test
    public void emptyRingCountAndAttendantNumberAndTheVoiceMessagingValuesTheRowsDoNotShow() {
        // An empty numberOfRings shows as spinner position 0, and an empty attendant number as an
        // empty field.
        standIn.setSetting(USER, "Call Forwarding No Answer", "numberOfRings", "");
        standIn.setSetting(USER, "Personal Assistant", "attendantNumber", "");
        // Voice-messaging values the page does not show; each is checked to survive the page's
        // write.
        String[][] kept = {{"voiceMessageNotifyEmailAddress", "alice@example.com"}, {"sendCarbonCopyVoiceMessage", "true"},
                {"voiceMessageCarbonCopyEmailAddress", "bob@example.com"}, {"transferOnZeroToPhoneNumber", "true"},
                {"transferPhoneNumber", "4570001050"}, {"outOfPrimaryZoneRedirectToVoiceMail", "true"}};
        for (String[] value : kept) standIn.setSetting(USER, "Voice Messaging User", value[0], value[1]);
        settingsPage();
        open("Call Forwarding Options");
        open("Call Forwarding No Answer");
        assertEquals(0, ((Spinner) view("Call Forwarding No Answer", R.id.cfna_numberOfRings_spinner)).getSelectedItemPosition());
        open("Personal Assistant");
        assertEquals("", text("Personal Assistant", R.id.pa_attendantNumber));

        open("Voice Messaging User");
        click("Voice Messaging User", R.id.vm_alwaysRedirectToVoiceMail_checkbox);
        waitForDocument("Voice Messaging User", "<alwaysRedirectToVoiceMail>true</alwaysRedirectToVoiceMail>");
        // The document after the write still holds every kept value, so a write never drops fields
        // the page does not edit.
        for (String[] value : kept) {
            assertTrue(value[0], standIn.document(USER, "Voice Messaging User").contains("<" + value[0] + ">" + value[1] + "</" + value[0] + ">"));
        }
    }

    @Test
    public void aProfileElementLeftEmptyOrNotANumberStaysUnset() {
        // Empty elements stay null, and an empty passwordExpiresDays stays 0.
        Profile profile = new Profile("<Profile><details><number>4570001001</number><extension></extension><additionalDetails>"
                + "<mobile>4520001001</mobile><department></department></additionalDetails></details>"
                + "<passwordExpiresDays></passwordExpiresDays></Profile>");
        assertNull(profile.extension);
        assertNull(profile.additionalDetails_department);
        assertEquals(0, profile.passwordExpiresDays);
        // A value that is not a number, such as "never", also leaves passwordExpiresDays at 0.
        assertEquals(0, new Profile("<Profile><passwordExpiresDays>never</passwordExpiresDays></Profile>").passwordExpiresDays);
    }

    // ----- helpers

    /** Signs in, waits for every setting the sign-in reads and opens the Settings tab. */
    private void settingsPage() {
        signedIn();
        bw = BroadWorks.getInstance(main);
        // All fifteen settings must be non-null before the page opens, so a setting that is never
        // read makes this wait fail.
        waitFor("every setting", () -> bw.mPersonalAssistant != null && bw.mDoNotDisturb != null && bw.mCommPilotExpress != null
                && bw.mCallRecording != null && bw.mAnywhere != null && bw.mRemoteOffice != null && bw.mSimultaneousRingPersonal != null
                && bw.mVoiceMessaging != null && bw.mThirdPartyVoiceMailSupport != null && bw.mCIDB != null && bw.mPrivacy != null
                && bw.mCallForwardingAlways != null && bw.mCallForwardingBusy != null && bw.mCallForwardingNoAnswer != null
                && bw.mCallForwardingNotReachable != null);
        // The event channel sends each subscribed setting once, and the app rereads it: all that ends first.
        waitFor("the subscriptions", () -> {
            for (String pkg : new String[]{"Personal Assistant", "Do Not Disturb", "Voice Messaging", "Third-Party Voice Mail Support",
                    "Remote Office", "BroadWorks Anywhere", "Simultaneous Ring Personal", "CommPilot Express", "Call Forwarding Always",
                    "Call Forwarding Busy", "Call Forwarding No Answer"}) {
                // Returns false at the first unsubscribed package, so the poll tries again until
                // all eleven are subscribed.
                if (!standIn.subscribed(USER, pkg)) return false;
            }
            return true;
        });
        // Lets the rereads that follow the subscriptions finish before the page is built.
        untilQuiet();
        tab(R.string.main_tab_settings);
        waitFor("the settings page", () -> currentPage() instanceof FragmentSettings);
        page = (FragmentSettings) currentPage();
    }

    private void tab(int title) {
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        // Tabs are tagged with their title's string resource id. Each matching tab is selected; if
        // none match, nothing happens and the caller's wait fails.
        for (int i = 0; i < tabs.getTabCount(); i++) if (tabs.getTabAt(i).getTag().equals(title)) tabs.getTabAt(i).select();
    }

    private Fragment currentPage() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_page);
    }

    /** Taps the row's label, as a user opens a row. */
    private void open(String service) {
        // The assertion below fails if this tap left the row collapsed.
        row(service).label_when_collapsed.performClick();
        assertEquals(View.VISIBLE, row(service).view_when_expanded.getVisibility());
    }

    private FragmentSettings.SettingRow row(String service) {
        // Fails with the service name when the page has no such row.
        FragmentSettings.SettingRow row = page.find_row(service);
        assertNotNull("row " + service, row);
        return row;
    }

    private View view(String service, int id) {
        return row(service).view.findViewById(id);
    }

    private String text(String service, int id) {
        return ((TextView) view(service, id)).getText().toString();
    }

    private void click(String service, int id) {
        view(service, id).performClick();
    }

    /**
     * Selects without animation; the write is then awaited by the caller.
     */
    private void select(String service, int id, int position) {
        ((Spinner) view(service, id)).setSelection(position, false);
    }

    private void enter(String service, int id, String text) {
        enter(row(service).view, id, text);
    }

    private static void enter(View root, int id, String text) {
        EditText field = root.findViewById(id);
        // Waits for the field to be enabled, types the text and sends only a key-down Enter, which
        // the tests use to commit the edit.
        waitFor("the field", field::isEnabled);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private LinearLayout locations() {
        // Both the Anywhere and the simultaneous-ring rows keep their entries under the same
        // locations id.
        return (LinearLayout) view("BroadWorks Anywhere", R.id.locations);
    }

    private View location(int index) {
        return locations().getChildAt(index);
    }

    private LinearLayout simRingNumbers() {
        return (LinearLayout) view("Simultaneous Ring Personal", R.id.locations);
    }

    private View simRingNumber(int index) {
        // Unlike location, this returns the child's number block, the view that opens the sheet
        // when tapped.
        return simRingNumbers().getChildAt(index).findViewById(R.id.number_block);
    }

    private Fragment sheetFragment() {
        // The simultaneous-ring tests also find their sheet by this tag.
        return main.getSupportFragmentManager().findFragmentByTag(EditAnywhereLocation.TAG);
    }

    /** The location sheet, once it is shown. */
    private View sheet() {
        // Waits for both the fragment and its view, since the view exists only after the fragment
        // is created.
        waitFor("the sheet", () -> sheetFragment() != null && sheetFragment().getView() != null);
        return sheetFragment().getView();
    }

    /** Waits for the sheet to show the server's refusal of a write to a document it no longer has, with its button back. */
    private static void waitForRefusal(View sheet) {
        TextView status = sheet.findViewById(R.id.status_label);
        // The button must be enabled again as well, so the next try can tap it.
        waitFor("the refusal", () -> status.getVisibility() == View.VISIBLE && sheet.findViewById(R.id.settings_srp_delete_number).isEnabled()
                && status.getText().toString().equals("No such resource: /v2.0/user/alice@example.com/services/SimultaneousRingPersonal"));
    }

    private void closeSheet() {
        ((androidx.fragment.app.DialogFragment) sheetFragment()).dismiss();
        // Waits for removal so a later sheet() call cannot return this closing sheet.
        waitFor("the sheet to close", () -> sheetFragment() == null);
    }

    /** Waits for the stand-in to hold the value and for the app to have reread what changed. */
    private void waitForDocument(String service, String part) {
        // The part is a substring match, so it must appear in the document in this exact order and
        // form.
        waitFor(service + " holding " + part, () -> standIn.document(USER, service).contains(part));
        untilQuiet();
    }

    /** The element's value in the stand-in's document. */
    private String value(String service, String element) {
        // Captures the text up to the next '<' in the first occurrence of the element; the
        // assertion fails if the element is absent.
        Matcher m = Pattern.compile("<" + element + ">([^<]*)<").matcher(standIn.document(USER, service));
        assertTrue(element, m.find());
        return m.group(1);
    }

    /**
     * Counts exact matches only, so entries with a different path or method are not counted.
     */
    private static int countOf(java.util.List<String> list, String item) {
        int n = 0;
        for (String s : list) if (s.equals(item)) n++;
        return n;
    }
}
