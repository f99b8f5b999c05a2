/*
 * Pulls the hookStatus text out of a HookStatus XML document and holds the string constants used
 * for a user's hook state. The constructor hands the XML to the inner XmlParser. hookStatus stays
 * null if parsing throws or no hookStatus element is found.
 */
package com.dalrivio.ccbw3.BroadWorks;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HookStatus {
    private static final String TAG = "ccbw3." + HookStatus.class.getSimpleName();
    public static final String A_HookStatus = "HookStatus";
    public static final String A_hookStatus = "hookStatus";
    public static final String AV_On_Hook = "On-Hook";
    public static final String AV_Off_Hook = "Off-Hook";
    public static final String AV_not_available = "Status not available";
    public static final String AV_unauthorized = "Blocked";
    public static final String AV_virtual = "User is a virtual subscriber";
    public static final String AV_requested = "requested";
    public static final String AV_blocked = "Blocked by the users Privacy service";
    public static final String AV_not_found = "not found";

    public String hookStatus;

    public HookStatus(final String xml) {
        try {
            hookStatus = new XmlParser().parse(xml);
        }
        catch (XmlPullParserException ex) {
            Log.d(TAG, "HookStatus(" + xml + ").XmlPullParserException: " + ex.getMessage());
        }
        catch (IOException ex) {
            Log.d(TAG, "HookStatus(" + xml + ").IOException: " + ex.getMessage());
        }
    }

    public class XmlParser {
        /**
         * A null namespace lets require match the tag by name alone, which fits with namespace
         * processing being turned off.
         */
        private final String ns = null;

        public String parse(final String xml) throws XmlPullParserException, IOException {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            // nextTag moves past the prolog and whitespace to the first start tag. require then
            // throws unless that tag is HookStatus.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, ns, A_HookStatus);
            int eventType = parser.getEventType();
            String text = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if (eventType == XmlPullParser.TEXT) {
                    text = parser.getText();
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if (A_hookStatus.equals(name)) {
                        // Returns at the first hookStatus end tag and reads nothing after it. For
                        // example, <HookStatus><hookStatus>Off-Hook</hookStatus></HookStatus>
                        // gives "Off-Hook".
                        return text;
                    }
                }
                eventType = parser.next();
            }
            // Reached when the document ends without a hookStatus element, so the constructor
            // stores null.
            return null;
        }
    }
}
