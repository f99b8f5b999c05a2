/*
 * Parses a CallForwardingBusy XML response string into an active flag and a forwarding number.
 * After requiring that root element, the constructor walks the pull-parser events, clearing text
 * at each opening tag and keeping the last text event. It assigns that text on the closing tag of
 * active or forwardToPhoneNumber, at any depth. Parse, I/O and null-pointer failures are logged
 * with the response, leaving the fields at false or null.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CallForwardingBusy {

	public CallForwardingBusy(String response) {
		try {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xmlPullParser.setInput(new StringReader(response));
			xmlPullParser.nextTag();
			xmlPullParser.require(XmlPullParser.START_TAG, null, kServiceName);
			int eventType = xmlPullParser.getEventType();
			String text = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = xmlPullParser.getName();

				if (eventType == XmlPullParser.TEXT) {
					text = xmlPullParser.getText();
				}
				else if (eventType == XmlPullParser.START_TAG) {
					text = null;
				}
				else if (eventType == XmlPullParser.END_TAG) {
					// An empty active element leaves text null, which parseBoolean turns into
					// false.
					if (A_active.equals(name))
						active = Boolean.parseBoolean(text);
					else if (A_forwardToPhoneNumber.equals(name))
						forwardToPhoneNumber = text;
				}
				eventType = xmlPullParser.next();
			}
		}
		catch (NullPointerException e) {
			Log.d(TAG, "CallForwardingBusy(" + response + ").NullPointerException: " + e.getMessage());
		}
		catch (XmlPullParserException e) {
			Log.d(TAG, "CallForwardingBusy(" + response + ").XmlPullParserException: " + e.getMessage());
		}
		catch (IOException e) {
			Log.d(TAG, "CallForwardingBusy(" + response + ").IOException: " + e.getMessage());
		}
	}

	public boolean active;
	public String forwardToPhoneNumber;

	public String toString() {
		String desc;

		// Example: active with number 1000 gives "CallForwardingBusy: true, forwardToPhoneNumber:
		// 1000".
		desc = "CallForwardingBusy: " + active;
		desc += ", forwardToPhoneNumber: " + forwardToPhoneNumber;

		return desc;
	}

	public static final String kServiceName = "CallForwardingBusy";

	private static final String TAG = "ccbw3." + CallForwardingBusy.class.getSimpleName();

	public static final String A_active = "active";
	public static final String A_forwardToPhoneNumber = "forwardToPhoneNumber";

}
