/*
 * Parses an ErrorInfo XML document into a numeric code, a summary and an English summary, and
 * holds the error-code constants that callers compare code against. The parser walks every
 * pull-parser event, keeps the most recent text, and assigns it when the matching end tag closes.
 * A parse failure is logged and leaves the defaults: code 0 and null summaries. toString prints
 * only the fields that were set.
 */
package com.dalrivio.ccbw3.BroadWorks;

import android.util.Log;
import android.util.Xml;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ErrorInfo {
    private static final String TAG = "ccbw3." + ErrorInfo.class.getSimpleName();

    private static final String kErrorInfo = "ErrorInfo";
    private static final String kCode = "errorCode";
    private static final String kSummary = "summary";
    private static final String kSummaryEnglish = "summaryEnglish";

    public static final int kVolleyError = 1;
    public static final int kUser_not_found = 100003;
    public static final int kUnauthorized_request = 100004;
    public static final int kUser_is_a_virtual_subscriber = 100015;
    public static final int kBlocked_by_users_Privacy_service = 100011;
    public static final int kEndpoint_state_for_call_is_not_valid = 100021;
    public static final int kChannel_Set_not_found = 110842;
    public static final int kUser_is_not_assigned_the_Do_Not_Disturb_service = 110690;
    public static final int kChannel_does_not_exist_on_this_system = 1201;

    public static final int kUser_with_phone_number_not_found = 4023;
    public static final int kAdminUser_is_not_authorized_for_user = 100014;
    public static final int kUser_is_not_assigned_the_Personal_Assistant_service = 111050;


    /**
     * Stays 0 when the document has no errorCode element or parsing fails.
     */
    public int code;
    public String summary;
    public String summaryEnglish;

    public ErrorInfo() {}

    public ErrorInfo(byte [] byteArray) {
        // A null array becomes an empty string, which fails at nextTag and is logged, so the
        // defaults remain. The bytes are decoded with the platform default charset.
        this(new String(byteArray == null ? new byte[0] : byteArray));
    }

    public ErrorInfo(String xml) {
        try {
            this.code = 0;

            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            // Throws XmlPullParserException, caught below, when the root element is not ErrorInfo.
            parser.require(XmlPullParser.START_TAG, null, kErrorInfo);

            int eventType = parser.getEventType();
            // text always holds the last TEXT event. Each element's value is read at its own end
            // tag, right after its text. For example, <errorCode>100003</errorCode> sets code to
            // 100003.
            String text = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if (eventType == XmlPullParser.TEXT) {
                    text = parser.getText();
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (kSummaryEnglish.equals(name)) {
                        this.summaryEnglish = text;
                    } else if (kSummary.equals(name)) {
                        this.summary = text;
                    } else if (kCode.equals(name)) {
                        this.code = Integer.parseInt(text);
                    }
                }
                eventType = parser.next();
            }
        }
        catch(NullPointerException ex) {
            Log.e(TAG, "BroadWorksErrorInfo(" + xml + ").NullPointerException: " + ex.getMessage());
        }
        catch (XmlPullParserException ex) {
            Log.e(TAG, "BroadWorksErrorInfo(" + xml + ").XmlPullParserException: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e(TAG, "BroadWorksErrorInfo(" + xml + ").IOException: " + ex.getMessage());
        }
    }

    @NonNull
    @Override public String toString() {
        String string = kCode
                + ": "
                + this.code;

        // Null summaries are left out. For example: "errorCode: 100004, summary: Unauthorized".
        if (this.summary != null) {
            string += ", " + kSummary + ": " + this.summary;
        }
        if (this.summaryEnglish != null) {
            string += ", " + kSummaryEnglish + ": " + this.summaryEnglish;
        }
        return string;

    }
}
