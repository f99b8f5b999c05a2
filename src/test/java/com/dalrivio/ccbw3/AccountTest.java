package com.dalrivio.ccbw3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalrivio.ccbw3.BroadWorks.XSIEvents;

import org.junit.Test;

/** The account screen: sign in, sign out, the provider list, the prefixes, insecure SSL. */
public class AccountTest extends AppTest {

    @Test
    public void signInShowsTheMainPagesAndOpensTheEventChannel() {
        signedIn();
        assertTrue(Preferences.getInstance().isSignedIn());
        waitFor("the event channel", () -> standIn.openChannels() == 1);
        assertTrue(standIn.requests().contains("GET /v2.0/user/alice@example.com/services/"));
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndTheButtonComesBack() {
        launch();
        AccountActivity account = signIn(accountScreen(), USER, "wrong", HOST);
        TextView status = account.findViewById(R.id.account_status_textview);
        waitFor("the error", () -> status.getText().length() > 0);
        assertEquals("Authentication failed: wrong user name or password", status.getText().toString());
        assertTrue(account.findViewById(R.id.account_action_button).isEnabled());
    }
}
