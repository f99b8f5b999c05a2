/*
 * Reads a voice messaging settings response whose root element must be VoiceMessaging into public
 * fields. The constructor's single pull-parser loop remembers the latest text event. At each end
 * tag whose name matches one of the A_ constants, it stores that text as a string or converts it
 * with Boolean.parseBoolean; other elements are ignored. Errors are logged at debug level through
 * android.util.Log and stop parsing, so fields not yet reached keep Java defaults (null or false).
 * toString summarizes only the activation flag and three redirect flags.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VoiceMessaging {
    static private final String TAG = "ccbw3."+VoiceMessaging.class.getSimpleName();

    /**
     * Root element name that require checks; also the first word of toString.
     */
    private static final String kVoiceMessaging = "VoiceMessaging";

    /**
     * A_ constants are the child element names matched against end tags below; the AV_processing_
     * values are text the processing element can hold, but the parser stores whatever text arrives
     * without comparing it to them.
     */
    public static final String A_processing = "processing";
    public static final String AV_processing_UnifiedVoiceandEmailMessaging = "Unified Voice and Email Messaging";
    public static final String AV_processing_DeliverToEmailAddressOnly = "Deliver To Email Address Only";

    public static final String A_voiceMessageDeliveryEmailAddress = "voiceMessageDeliveryEmailAddress";
    public static final String A_active = "active";
    public static final String A_usePhoneMessageWaitingIndicator = "usePhoneMessageWaitingIndicator";
    public static final String A_sendVoiceMessageNotifyEmail = "sendVoiceMessageNotifyEmail";
    public static final String A_voiceMessageNotifyEmailAddress = "voiceMessageNotifyEmailAddress";
    public static final String A_sendCarbonCopyVoiceMessage = "sendCarbonCopyVoiceMessage";
    public static final String A_voiceMessageCarbonCopyEmailAddress = "voiceMessageCarbonCopyEmailAddress";
    public static final String A_transferOnZeroToPhoneNumber = "transferOnZeroToPhoneNumber";
    public static final String A_transferPhoneNumber = "transferPhoneNumber";
    public static final String A_alwaysRedirectToVoiceMail = "alwaysRedirectToVoiceMail";
    public static final String A_busyRedirectToVoiceMail = "busyRedirectToVoiceMail";
    public static final String A_noAnswerRedirectToVoiceMail = "noAnswerRedirectToVoiceMail";
    public static final String A_outOfPrimaryZoneRedirectToVoiceMail = "outOfPrimaryZoneRedirectToVoiceMail";

    // WARNING: When expected/accepted element is missing the Message is null so can cause NPE for caller
    public String processing;
    public String voiceMessageDeliveryEmailAddress;
    /**
     * Each boolean becomes true only when its element text is "true" in any letter case; null or
     * any other text gives false, and a missing element leaves false.
     */
    public boolean active;
    public boolean usePhoneMessageWaitingIndicator;
    public boolean sendVoiceMessageNotifyEmail;
    public String voiceMessageNotifyEmailAddress;
    public boolean sendCarbonCopyVoiceMessage;
    public String voiceMessageCarbonCopyEmailAddress;
    public boolean transferOnZeroToPhoneNumber;
    public String transferPhoneNumber;
    public boolean alwaysRedirectToVoiceMail;
    public boolean busyRedirectToVoiceMail;
    public boolean noAnswerRedirectToVoiceMail;
    public boolean outOfPrimaryZoneRedirectToVoiceMail;

    public VoiceMessaging(String response) {
        try {
            // Holds the text of the most recent TEXT event and is reset to null after each end
            // tag, so one element's value cannot carry over to the next; an empty element such as
            // <active/> sees null, or any text event since the previous end tag, such as
            // whitespace between tags.
            String text="";

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
            // Moves to the first start tag; require throws unless it is VoiceMessaging, and every
            // field then stays at its default.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, kVoiceMessaging);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT events, which is harmless because only the END_TAG
                // branch compares it, always with the constant on the left of equals.
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        // Values are taken at the end tag from the last text event, e.g.
                        // <active>true</active> sets active to true when </active> is reached;
                        // element order in the response does not matter.
                        if (A_processing.equals(name)) {
                            processing = text;
                        }
                        else if (A_voiceMessageDeliveryEmailAddress.equals(name)) {
                            voiceMessageDeliveryEmailAddress = text;
                        }
                        else if (A_active.equals(name)) {
                            active = Boolean.parseBoolean(text);
                        }
                        else if (A_usePhoneMessageWaitingIndicator.equals(name)) {
                            usePhoneMessageWaitingIndicator = Boolean.parseBoolean(text);
                        }
                        else if (A_sendVoiceMessageNotifyEmail.equals(name)) {
                            sendVoiceMessageNotifyEmail = Boolean.parseBoolean(text);
                        }
                        else if (A_voiceMessageNotifyEmailAddress.equals(name)) {
                            voiceMessageNotifyEmailAddress = text;
                        }
                        else if (A_sendCarbonCopyVoiceMessage.equals(name)) {
                            sendCarbonCopyVoiceMessage = Boolean.parseBoolean(text);
                        }
                        else if (A_voiceMessageCarbonCopyEmailAddress.equals(name)) {
                            voiceMessageCarbonCopyEmailAddress = text;
                        }
                        else if (A_transferOnZeroToPhoneNumber.equals(name)) {
                            transferOnZeroToPhoneNumber = Boolean.parseBoolean(text);
                        }
                        else if (A_transferPhoneNumber.equals(name)) {
                            transferPhoneNumber = text;
                        }
                        else if (A_alwaysRedirectToVoiceMail.equals(name)) {
                            alwaysRedirectToVoiceMail = Boolean.parseBoolean(text);
                        }
                        else if (A_busyRedirectToVoiceMail.equals(name)) {
                            busyRedirectToVoiceMail = Boolean.parseBoolean(text);
                        }
                        else if (A_noAnswerRedirectToVoiceMail.equals(name)) {
                            noAnswerRedirectToVoiceMail = Boolean.parseBoolean(text);
                        }
                        else if (A_outOfPrimaryZoneRedirectToVoiceMail.equals(name)) {
                            outOfPrimaryZoneRedirectToVoiceMail = Boolean.parseBoolean(text);
                        }
                        // Reset runs for every end tag, matched or not, so text inside an
                        // unrecognized element never reaches a later recognized one.
                        text = null;
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (NullPointerException e) {
            // A null response reaches here from the StringReader constructor; parsing stops and
            // fields already set keep their values.
            Log.d(TAG, "VoiceMessaging(" + response + ").NullPointerException: " + e.getMessage());
        } catch (XmlPullParserException e) {
            Log.d(TAG, "VoiceMessaging(" + response + ").XmlPullParserException: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "VoiceMessaging(" + response + ").IOException: " + e.getMessage());
        }
    }

    /**
     * Prints the active flag unlabeled after the root name, then the always, busy and no-answer
     * redirect flags, e.g. "VoiceMessaging: true, alwaysRedirectToVoiceMail: false, ..."; the
     * string fields and the other flags are left out.
     */
    @Override
    public String toString() {
        String text = kVoiceMessaging;
        text += ": " + active;
        text += ", " + A_alwaysRedirectToVoiceMail + ": " + alwaysRedirectToVoiceMail;
        text += ", " + A_busyRedirectToVoiceMail + ": " + busyRedirectToVoiceMail;
        text += ", " + A_noAnswerRedirectToVoiceMail + ": " + noAnswerRedirectToVoiceMail;
        return text;
    }
}
