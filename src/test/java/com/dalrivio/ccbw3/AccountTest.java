package com.dalrivio.ccbw3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.dalrivio.ccbw3.BroadWorks.DirectoryDetailsDao;
import com.dalrivio.ccbw3.BroadWorks.ErrorInfo;
import com.dalrivio.ccbw3.BroadWorks.XSIRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.Directory;

/** The launcher and the account screen: sign in, sign out, the provider list, the prefixes, insecure SSL. */
public class AccountTest extends AppTest {

    @Test
    public void theLauncherShowsTheAccountScreenSignedOutAndTheMainPagesSignedIn() {
        launch();
        assertEquals(AccountActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.main_page));

        Preferences.getInstance().setUsername(USER);
        Preferences.getInstance().setPassword(PASSWORD);
        Preferences.getInstance().setHostname(HOST);
        Preferences.getInstance().setSignedIn(true);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the contacts page", () -> again.getSupportFragmentManager().findFragmentById(R.id.main_page) instanceof ContactsFragment);
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        waitFor("the event channel", () -> standIn.openChannels() == 1);
    }

    @Test
    public void signInShowsTheMainPagesOpensTheChannelAndReportsUsage() throws Exception {
        signedIn();
        assertTrue(Preferences.getInstance().isSignedIn());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_page) instanceof ContactsFragment);
        waitFor("the event channel", () -> standIn.openChannels() == 1);
        String md5 = hex(MessageDigest.getInstance("MD5").digest(USER.getBytes(StandardCharsets.UTF_8)), 32);
        String sha512 = hex(MessageDigest.getInstance("SHA-512").digest(md5.getBytes(StandardCharsets.UTF_8)), 128);
        waitFor("the usage report", () -> standIn.statsRequests().stream().anyMatch(r -> r.startsWith("GET /cc.php?") && r.contains("sha512=" + sha512)));
    }

    private static String hex(byte[] bytes, int length) {
        return String.format("%0" + length + "x", new BigInteger(1, bytes));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefusedWithTheirMessages() {
        launch();
        AccountActivity account = accountScreen();
        // What the test before still had on its way reaches the stand-in first.
        untilQuiet();
        int before = standIn.requests().size();
        signIn(account, "", PASSWORD, HOST);
        waitFor("the username message", () -> account.getString(R.string.account_username_empty).equals(snackbar(account)));
        signIn(account, USER, "", HOST);
        waitFor("the password message", () -> account.getString(R.string.account_password_empty).equals(snackbar(account)));
        signIn(account, USER, PASSWORD, "");
        waitFor("the host message", () -> account.getString(R.string.account_hostname_empty).equals(snackbar(account)));
        assertEquals(before, standIn.requests().size());

        signIn(account, USER, "wrong", HOST);
        TextView status = account.findViewById(R.id.account_status_textview);
        waitFor("the error", () -> status.getText().length() > 0);
        assertEquals("Authentication failed: wrong user name or password", status.getText().toString());
        assertTrue(account.findViewById(R.id.account_action_button).isEnabled());
        assertFalse(Preferences.getInstance().isSignedIn());
    }

    @Test
    public void signOutEndsTheChannelAndReadiesTheScreenForANewSignIn() {
        signedIn();
        waitFor("the event channel", () -> standIn.openChannels() == 1);
        MenuItem account = shadowOf(main).getOptionsMenu().findItem(R.id.main_menu_account);
        main.onOptionsItemSelected(account);
        AccountActivity screen = accountScreen();
        signsOut(screen.getWindow().getDecorView());
        assertEquals(USER, ((EditText) screen.findViewById(R.id.account_username)).getText().toString());
    }

    /** Taps Sign Out on a signed-in account form: the channel ends and the form is ready for a new sign-in. */
    static void signsOut(View form) {
        Button action = form.findViewById(R.id.account_action_button);
        assertEquals(form.getContext().getString(R.string.account_signout), action.getText().toString());
        assertFalse(form.findViewById(R.id.account_username).isEnabled());

        action.performClick();
        assertFalse(Preferences.getInstance().isSignedIn());
        waitFor("the channel to close", () -> standIn.openChannels() == 0);
        assertEquals(form.getContext().getString(R.string.account_signin), action.getText().toString());
        assertTrue(form.findViewById(R.id.account_username).isEnabled());
    }

    static long channelRequests() {
        return standIn.requests().stream().filter(r -> r.equals("POST /com.broadsoft.async/com.broadsoft.xsi-events/v2.0/channel")).count();
    }

    @Test
    public void aChannelTheServerRefusesIsNotAskedForAgainAndAgain() {
        standIn.setChannelExpires(11);
        signedIn();
        waitFor("the event channel", () -> standIn.openChannels() == 1);
        // An administrator changes the password: the renewed channel is refused.
        standIn.setPassword(USER, "new-pw");
        long channels = channelRequests();
        waitFor("the refused renewal", () -> channelRequests() > channels);
        long second = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > second);
        assertEquals(channels + 1, channelRequests());
    }

    @Test
    public void aRedirectedChannelOpensWhereTheWholeLocationSaysAndIsAskedForHereAgainOnReconnect() {
        standIn.setChannelServer("http://xsp2.telephony.example");
        signedIn();
        String there = "url=" + URLEncoder.encode("http://xsp2.telephony.example/com.broadsoft.async/com.broadsoft.xsi-events/v2.0/channel", StandardCharsets.UTF_8) + "&";
        waitFor("the first event there", () -> standIn.statsRequests().stream().anyMatch(r -> r.contains(there) && r.contains("responsecode=200")));
        // The app reports each channel attempt that got no event: there was none.
        assertTrue(standIn.statsRequests().stream().noneMatch(r -> r.contains("responsecode=-1")));
        assertEquals(2, channelRequests());

        shadowOf(main).clickMenuItem(R.id.topbar_action_reconnect);
        waitFor("a channel asked for here and opened there", () -> channelRequests() == 4 && standIn.openChannels() == 1);
    }

    @Test
    public void aChosenProviderFillsHostAndPrefixesAndSignsIn() {
        launch();
        AccountActivity account = accountScreen();
        waitFor("the provider list", () -> CCBWUsageReporter.getInstance(account).mServiceProvider.size() == 1);
        account.findViewById(R.id.account_sp_list_button).performClick();
        choosePopupItem("Example Telecom");
        View root = account.getWindow().getDecorView();
        assertEquals(HOST, ((EditText) root.findViewById(R.id.account_hostname)).getText().toString());
        assertEquals("/com.broadsoft.xsi-actions", ((EditText) root.findViewById(R.id.xsiactions_prefix_prefix)).getText().toString());
        assertEquals("/com.broadsoft.xsi-events", ((EditText) root.findViewById(R.id.xsievents_prefix_editor)).getText().toString());
        type(root, R.id.account_username, USER);
        type(root, R.id.account_password, PASSWORD);
        root.findViewById(R.id.account_action_button).performClick();
        signedIn(account);
        waitFor("the event channel", () -> standIn.openChannels() == 1);
    }

    @Test
    public void theAdvancedToggleShowsThePrefixesThatSignInUses() {
        launch();
        AccountActivity account = accountScreen();
        View row = account.findViewById(R.id.account_prefix_row);
        assertEquals(View.GONE, row.getVisibility());
        account.findViewById(R.id.account_advanced_button).performClick();
        assertEquals(View.VISIBLE, row.getVisibility());
        type(row, R.id.xsiactions_prefix_prefix, "/other-actions");
        signIn(account, USER, PASSWORD, HOST);
        TextView status = account.findViewById(R.id.account_status_textview);
        waitFor("the error", () -> status.getText().length() > 0);
        assertEquals("No such resource: /other-actions/v2.0/user/alice@example.com/services/", status.getText().toString());
        account.findViewById(R.id.account_advanced_button).performClick();
        assertEquals(View.GONE, row.getVisibility());
    }

    @Test
    public void anUntrustedCertificateIsAcceptedOnlyWithTheInsecureBoxTicked() {
        launch();
        AccountActivity account = accountScreen();
        signIn(account, USER, PASSWORD, "https://127.0.0.1");
        TextView status = account.findViewById(R.id.account_status_textview);
        waitFor("the error", () -> status.getText().length() > 0);
        assertEquals(account.getString(R.string.error_network_error), status.getText().toString());

        account.findViewById(R.id.account_advanced_button).performClick();
        account.findViewById(R.id.accept_insecure_ssl_checkbox).performClick();
        signIn(account, USER, PASSWORD, "https://127.0.0.1");
        signedIn(account);
        assertTrue(Preferences.getInstance().isSignedIn());
        // The event channel, too, accepts the certificate: a change at the server reaches the app.
        waitFor("the event channel", () -> standIn.openChannels() == 1);
        DirectoryDetailsDao contacts = CCBWDatabase.getInstance(main).detailsDao();
        waitFor("bob's hook status", () -> "On-Hook".equals(contacts.getHookStatus(ContactsTest.BOB)));
        standIn.module(Directory.class).setHookStatus(ContactsTest.BOB, "Off-Hook");
        waitFor("bob on a call", () -> "Off-Hook".equals(contacts.getHookStatus(ContactsTest.BOB)));
    }

    @Test
    public void aRedirectedRequestIsFollowedWithItsOwnCredentialsAndARelativeLocationOnTheHost() {
        signedIn();
        standIn.move("/old-xsi", "/com.broadsoft.xsi-actions");
        String profile = "/v2.0/user/alice@example.com/profile";
        // A check of the password just typed, while the stored one is out of date.
        Preferences.getInstance().setPassword("old-pw");
        List<String> outcome = new ArrayList<>();
        CCBWRequestQueue.getInstance(main).addToRequestQueue(XSIRequest.getInstance(main).request(Request.Method.GET, null,
                HOST + "/old-xsi" + profile, null, new XSIRequest.Callback() {
                    @Override
                    public void onSuccessResponse(String response) {
                        outcome.add("ok");
                    }

                    @Override
                    public void onErrorResponse(ErrorInfo errorInfo) {
                        outcome.add(errorInfo.summaryEnglish);
                    }
                }, USER, PASSWORD));
        waitFor("the answer", () -> !outcome.isEmpty());
        assertEquals("ok", outcome.get(0));

        // A JSON request is sent on to the relative location on the host it was sent to.
        Preferences.getInstance().setPassword(PASSWORD);
        int before = (int) standIn.requests().stream().filter(r -> r.equals("GET " + profile)).count();
        CCBWRequestQueue.getInstance(main).addToRequestQueue(XSIRequest.getInstance(main).request(Request.Method.GET, (JSONObject) null,
                HOST + "/old-xsi" + profile, null));
        waitFor("the redirected request", () -> standIn.requests().stream().filter(r -> r.equals("GET " + profile)).count() > before);
    }

    /** FragmentAccount, the form as MainActivity hosts it: over the pages, left by back or its Up arrow. */
    View accountForm() {
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_page, new FragmentAccount()).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_page).getView();
    }

    @Test
    public void theFormsSignOutEndsTheChannelAndReadiesTheFormForANewSignIn() {
        signedIn();
        waitFor("the event channel", () -> standIn.openChannels() == 1);
        signsOut(accountForm());
    }

    @Test
    public void leavingTheFormBeforeTheSignInIsAnsweredStillSignsIn() {
        launch();
        View form = accountForm();
        type(form, R.id.account_username, USER);
        type(form, R.id.account_password, PASSWORD);
        type(form, R.id.account_hostname, HOST);
        form.findViewById(R.id.account_action_button).performClick();
        main.onBackPressed();
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.main_page) instanceof FragmentAccount);
        waitFor("the sign-in", () -> Preferences.getInstance().isSignedIn());
        untilQuiet();
    }
}
