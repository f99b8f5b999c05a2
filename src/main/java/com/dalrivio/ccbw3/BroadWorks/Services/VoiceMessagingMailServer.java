/*
 * Parses a voice messaging mail server response, rooted at VoiceMessagingMailServer, into public
 * fields for group and personal mail server settings. One pull-parser loop keeps the latest text
 * event. At each end tag matching an A_ name, it stores that text as a string, as a boolean via
 * Boolean.parseBoolean, or as an int via Integer.parseInt. Caught parse errors are logged and stop
 * parsing, leaving unset fields at null, false or 0. The toString summary is then logged.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VoiceMessagingMailServer {
    static private final String TAG = "ccbw3."+VoiceMessagingMailServer.class.getSimpleName();

    /**
     * Root element name; require rejects any other first element before the loop runs.
     */
    public static final String kServiceName = "VoiceMessagingMailServer";

    public static final String A_mailServerSelection = "mailServerSelection";
    public static final String A_groupMailServerEmailAddress = "groupMailServerEmailAddress";
    public static final String A_useGroupDefaultMailServerFullMailboxLimit = "useGroupDefaultMailServerFullMailboxLimit";
    public static final String A_groupMailServerFullMailboxLimit = "groupMailServerFullMailboxLimit";
    public static final String A_groupMailServerUserId = "groupMailServerUserId";
    public static final String A_personalMailServerNetAddress = "personalMailServerNetAddress";
    public static final String A_personalMailServerProtocol = "personalMailServerProtocol";
    public static final String A_personalMailServerRealDeleteForImap = "personalMailServerRealDeleteForImap";
    public static final String A_personalMailServerEmailAddress = "personalMailServerEmailAddress";
    public static final String A_personalMailServerUserId = "personalMailServerUserId";

    /**
     * Text values mailServerSelection can hold; the parser stores the text without comparing it to
     * these.
     */
    public static final String AV_mailServerSelection_PersonalMailServer = "Personal Mail Server";
    public static final String AV_mailServerSelection_GroupMailServer = "Group Mail Server";

    // WARNING: When expected/accepted element is missing the Message is null so can cause NPE for caller
    public String mailServerSelection;
    public String groupMailServerEmailAddress;
    public boolean useGroupDefaultMailServerFullMailboxLimit;
    /**
     * Stays 0 until its element is parsed.
     */
    public int groupMailServerFullMailboxLimit;
    public String groupMailServerUserId;
    public String personalMailServerNetAddress;
    public String personalMailServerProtocol;
    public boolean personalMailServerRealDeleteForImap;
    public String personalMailServerEmailAddress;
    public String personalMailServerUserId;

    public VoiceMessagingMailServer(String response) {
        try {
            // Latest text event, set back to null after each end tag so a value belongs only to
            // the element closing next.
            String text="";

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, kServiceName);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        // Each value is taken when its own end tag arrives, e.g.
                        // <mailServerSelection>Group Mail Server</mailServerSelection> sets the
                        // field to "Group Mail Server", so element order does not matter.
                        if (A_mailServerSelection.equals(name)) {
                            mailServerSelection = text;
                        }
                        else if (A_groupMailServerEmailAddress.equals(name)) {
                            groupMailServerEmailAddress = text;
                        }
                        else if (A_groupMailServerUserId.equals(name)) {
                            groupMailServerUserId = text;
                        }
                        else if (A_groupMailServerFullMailboxLimit.equals(name)) {
                            // Text must be a decimal int: "500" gives 500, but null or other text
                            // throws NumberFormatException, which is not among the exceptions
                            // caught below, so it propagates out of the constructor to the caller.
                            groupMailServerFullMailboxLimit = Integer.parseInt(text);
                        }
                        else if (A_useGroupDefaultMailServerFullMailboxLimit.equals(name)) {
                            // True only for "true" in any letter case; null or other text gives
                            // false.
                            useGroupDefaultMailServerFullMailboxLimit = Boolean.parseBoolean(text);
                        }
                        else if (A_personalMailServerNetAddress.equals(name)) {
                            personalMailServerNetAddress = text;
                        }
                        else if (A_personalMailServerProtocol.equals(name)) {
                            personalMailServerProtocol = text;
                        }
                        else if (A_personalMailServerRealDeleteForImap.equals(name)) {
                            personalMailServerRealDeleteForImap = Boolean.parseBoolean(text);
                        }
                        else if (A_personalMailServerEmailAddress.equals(name)) {
                            personalMailServerEmailAddress = text;
                        }
                        else if (A_personalMailServerUserId.equals(name)) {
                            personalMailServerUserId = text;
                        }
                        // Cleared after every end tag, matched or not, so an empty element does
                        // not inherit an earlier value.
                        text = null;
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (NullPointerException e) {
            // A null response reaches here from the StringReader constructor; fields parsed so far
            // keep their values.
            Log.d(TAG, "VoiceMessagingMailServer(" + response + ").NullPointerException: " + e.getMessage());
        } catch (XmlPullParserException e) {
            Log.d(TAG, "VoiceMessagingMailServer(" + response + ").XmlPullParserException: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "VoiceMessagingMailServer(" + response + ").IOException: " + e.getMessage());
        }
        Log.d(TAG, toString());
    }

    /**
     * Always shows the selection, which prints as "null" when it was absent, e.g.
     * "VoiceMessagingMailServer: null"; each user id is appended only when it was parsed.
     */
    @Override
    public String toString() {
        String text = kServiceName+": "+ mailServerSelection;
        if (groupMailServerUserId != null) {
            text += ", " + A_groupMailServerUserId + ": " + groupMailServerUserId;
        }
        if (personalMailServerUserId != null) {
            text += ", " + A_personalMailServerUserId + ": " + personalMailServerUserId;
        }
        return text;
    }
}
