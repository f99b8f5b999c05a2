/*
 * Parses a CallForwardingAlways XML response string into the active flag, the ring-splash flag and
 * the forwarding number. The constructor requires that root element, then sets each field from the
 * closing tag of the element with the same name, at any nesting depth. Parse, I/O and null-pointer
 * failures are logged with the response and leave the fields at false or null.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CallForwardingAlways {

	public CallForwardingAlways(String response) {
		try {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xmlPullParser.setInput(new StringReader(response));
			xmlPullParser.nextTag();
			// Another root element throws XmlPullParserException before the loop, so all three
			// fields keep their defaults.
			xmlPullParser.require(XmlPullParser.START_TAG, null, kCallForwardingAlways);
			int eventType = xmlPullParser.getEventType();
			String text = "";
			// Values come from the last text event before each closing tag; text is cleared at
			// each opening tag, so an empty element gives null.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = xmlPullParser.getName();

				if (eventType == XmlPullParser.TEXT) {
					text = xmlPullParser.getText();
				}
				else if (eventType == XmlPullParser.START_TAG) {
					text = null;
				}
				else if (eventType == XmlPullParser.END_TAG) {
					// parseBoolean gives true only for "true" in any letter case; null text also
					// gives false.
					if (A_active.equals(name))
						active = Boolean.parseBoolean(text);
					else if (A_ringSplash.equals(name))
						ringSplash = Boolean.parseBoolean(text);
					else if (A_forwardToPhoneNumber.equals(name))
						forwardToPhoneNumber = text;

				}
				eventType = xmlPullParser.next();
			}
		}
		catch (NullPointerException e) {
			Log.d(TAG, "CallForwardingAlways(" + response + ").NullPointerException: " + e.getMessage());
		}
		catch (XmlPullParserException e) {
			Log.d(TAG, "CallForwardingAlways(" + response + ").XmlPullParserException: " + e.getMessage());
		}
		catch (IOException e) {
			Log.d(TAG, "CallForwardingAlways(" + response + ").IOException: " + e.getMessage());
		}
	}

	public boolean active;
	public boolean ringSplash;
	public String forwardToPhoneNumber;

	public String toString() {
		String desc;

		// Example: active, no ring splash and number 1000 gives "CallForwardingAlways: true,
		// ringSplash: false, forwardToPhoneNumber: 1000".
		desc = "CallForwardingAlways: " + active;
		desc += ", ringSplash: " + ringSplash;
		desc += ", forwardToPhoneNumber: " + forwardToPhoneNumber;

		return desc;
	}

	private static final String kCallForwardingAlways = "CallForwardingAlways";

	private static final String TAG = "ccbw3." + CallForwardingAlways.class.getSimpleName();

	public static final String A_active = "active";
	public static final String A_ringSplash = "ringSplash";
	public static final String A_forwardToPhoneNumber = "forwardToPhoneNumber";
}
