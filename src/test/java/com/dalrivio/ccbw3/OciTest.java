/*
 * Checks the OCI-P session against standIn's Oci module. One test sets an OCI host before
 * signedIn. It then reads the session's stored results: agent lists, software version, the three
 * CLID policies and the group password rules. The other test connects directly with a wrong
 * password and expects the login to be refused and no results to be stored. Preferences are always
 * written before the session starts, because the session uses them when it connects.
 */
package com.dalrivio.ccbw3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrivio.ccbw3.BroadWorks.OCI.OCISession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.Oci;

/** The OCI-P session: started at sign-in when an OCI host is set, logged in with the signed password. */
public class OciTest extends AppTest {

    @Test
    public void signInWithAnOciHostLogsInAndReadsTheResultsFromTheStandIn() {
        Preferences.getInstance(RuntimeEnvironment.getApplication()).setOCIHostname("127.0.0.1");
        signedIn();
        OCISession oci = OCISession.getInstance(main);
        // Only the agent list is waited for, so the assertions below also rely on every other
        // result being stored by the time it appears.
        waitFor("the agent list", () -> oci.mCallCenterAgentLists.containsKey("agent@callcenter.example"));

        assertEquals(Arrays.asList("alice@example.com", "bob@example.com"),
                oci.mCallCenterAgentLists.get("agent@callcenter.example").agentTable);
        assertEquals("Release 22.0_1.1123", oci.mSystemSoftwareVersion.version);
        assertEquals("Use DN", oci.mSystemCallProcessingGetPolicy.clidPolicy);
        assertEquals("Use Group CLID", oci.mGroupCallProcessingGetPolicy.clidPolicy);
        assertTrue(oci.mGroupCallProcessingGetPolicy.useGroupCLIDSetting);
        assertEquals("Use Configurable CLID", oci.mUserCallProcessingGetPolicy.clidPolicy);
        assertTrue(oci.mUserCallProcessingGetPolicy.useUserCLIDSetting);
        assertEquals(8, oci.mGroupPasswordRules.minLength);
        assertEquals(2, oci.mGroupPasswordRules.minDigits);
        assertEquals(3, oci.mGroupPasswordRules.numberOfPreviousPasswords);
        // Each log entry reads "request user -> response", so this checks that the login used the
        // signed-in user and succeeded.
        assertTrue(standIn.module(Oci.class).log().contains("LoginRequest14sp4 alice@example.com -> LoginResponse14sp4"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndNothingIsRead() {
        Preferences preferences = Preferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.setUsername(USER);
        preferences.setPassword("wrong");
        // No sign-in runs here; the session is taken from the application context and connected by
        // hand, so only the wrong password from the preferences is offered.
        OCISession oci = OCISession.getInstance(RuntimeEnvironment.getApplication());
        oci.connect("127.0.0.1");
        Oci server = standIn.module(Oci.class);
        // Two entries are expected: authentication, then the login the server refuses.
        waitFor("the refusal", () -> server.log().size() >= 2);

        List<String> log = server.log();
        assertEquals(Arrays.asList("AuthenticationRequest alice@example.com -> AuthenticationResponse",
                "LoginRequest14sp4 alice@example.com -> ErrorResponse"), log);
        // A null version and an empty agent map show that no read followed the refused login.
        assertNull(oci.mSystemSoftwareVersion);
        assertTrue(oci.mCallCenterAgentLists.isEmpty());
    }
}
