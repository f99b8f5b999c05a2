/*
 * Parses a Subscription XML document into subscriptionId and expires. It uses the same loop as the
 * other parsers: keep the latest text and assign it at the matching end tag. On any caught failure
 * the error is logged at debug level, and the fields keep what they had: null and 0 if nothing was
 * parsed.
 */
package com.dalrivio.ccbw3.BroadWorks;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Subscription {
    private static final String TAG = "ccbw3." + Subscription.class.getSimpleName();

    private static final String kSubscription = "Subscription";
    private static final String ksubscriptionId = "subscriptionId";
    private static final String kexpires = "expires";

    public String subscriptionId;
    /**
     * Stays 0 when the expires element is absent or parsing fails before reaching it.
     */
    public int expires;

    public Subscription(final String xml) {
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            // Throws XmlPullParserException unless the first element is Subscription.
            parser.require(XmlPullParser.START_TAG, null, kSubscription);

            int eventType = parser.getEventType();
            String text = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if (eventType == XmlPullParser.TEXT) {
                    text = parser.getText();
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (ksubscriptionId.equals(name)) {
                        this.subscriptionId = text;
                    } else if (kexpires.equals(name)) {
                        // For example, <expires>3600</expires> gives expires = 3600.
                        this.expires = Integer.parseInt(text);
                    }
                }
                eventType = parser.next();
            }

        }
        catch (NullPointerException ex) {
            Log.d(TAG, "Subscription(" + xml + ").NullPointerException: " + ex.getMessage());
        }
        catch (XmlPullParserException ex) {
            Log.d(TAG, "Subscription(" + xml + ").XmlPullParserException: " + ex.getMessage());
        }
        catch (IOException ex) {
            Log.d(TAG, "Subscription(" + xml + ").IOException: " + ex.getMessage());
        }
    }
}
