/*
 * Parses a BroadWorksAnywhere XML response string into two alert flags and a list of
 * AnywhereLocation objects. The constructor logs the input, walks the pull-parser events once and
 * logs the resulting toString. One AnywhereLocation is built per location element and is appended
 * to locations on its closing tag. Parse, I/O and null-pointer failures are caught and logged,
 * leaving the fields as far as they got.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Anywhere {
	private static final String TAG = "ccbw3." + Anywhere.class.getSimpleName();

	public Anywhere(String response) {
		Log.d(TAG, "BroadWorksAnywhere() with xml: " + response);

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(response));

			parser.nextTag();
			// A root element other than BroadWorksAnywhere throws XmlPullParserException, caught
			// below, before any field is set.
			parser.require(XmlPullParser.START_TAG, null, kServiceName);

			int eventType = parser.getEventType();
			String text = "";

			AnywhereLocation anywhereLocation = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();

				if (eventType == XmlPullParser.TEXT) {
					text = parser.getText();
				}
				else if (eventType == XmlPullParser.START_TAG) {
					// locations stays null until a locations opening tag arrives; a second one
					// would replace the list built so far.
					if (A_locations.equals(name)) {
						locations = new ArrayList<AnywhereLocation>();
					}
					if (A_location.equals(name))
						anywhereLocation = new AnywhereLocation();
				}
				else if (eventType == XmlPullParser.END_TAG) {
					if (A_alertAllLocationsForGroupPagingCalls.equals(name))
						alertAllLocationsForGroupPagingCalls = Boolean.parseBoolean(text);
					else if (A_alertAllLocationsForClickToDialCalls.equals(name))
						alertAllLocationsForClickToDialCalls = Boolean.parseBoolean(text);
					else if (A_location.equals(name)) {
						// Needs a locations element to have opened first; otherwise locations is
						// null, and the NullPointerException ends parsing through the catch below.
						locations.add(anywhereLocation);
						anywhereLocation = null;
					}
					else if (anywhereLocation != null) {
						if (AnywhereLocation.A_active.equals(name))
							anywhereLocation.active = Boolean.parseBoolean(text);
						else if (AnywhereLocation.A_answerConfirmationRequired.equals(name))
							anywhereLocation.answerConfirmationRequired = Boolean.parseBoolean(text);
						else if (AnywhereLocation.A_broadworksCallControl.equals(name))
							anywhereLocation.broadworksCallControl = Boolean.parseBoolean(text);
						else if (AnywhereLocation.A_useDiversionInhibitor.equals(name))
							anywhereLocation.useDiversionInhibitor = Boolean.parseBoolean(text);

						else if (AnywhereLocation.A_description.equals(name))
							anywhereLocation.description = text;
						else if (AnywhereLocation.A_countryCode.equals(name))
							anywhereLocation.countryCode = text;
						else if (AnywhereLocation.A_phoneNumber.equals(name))
							anywhereLocation.phoneNumber = text;
						else if (AnywhereLocation.A_locationUri.equals(name))
							anywhereLocation.locationUri = text;
						else if (AnywhereLocation.A_outboundAlternateNumber.equals(name))
							anywhereLocation.outboundAlternateNumber = text;
					}

					// text is cleared after each closing tag rather than at opening tags, so an
					// empty element reads whatever text followed the previous closing tag, or null
					// if there was none.
					text = null;
				}
				eventType = parser.next();
			}
		}
		catch (NullPointerException e) {
			Log.d(TAG, "BroadWorksAnywhere(" + response + ").NullPointerException: " + e.getMessage());
		}
		catch (XmlPullParserException e) {
			Log.d(TAG, "BroadWorksAnywhere(" + response + ").XmlPullParserException: " + e.getMessage());
		}
		catch (IOException e) {
			Log.d(TAG, "BroadWorksAnywhere(" + response + ").IOException: " + e.getMessage());
		}

		Log.d(TAG, "BroadWorksAnywhere() : " + toString());
	}

	public boolean alertAllLocationsForGroupPagingCalls;
	public boolean alertAllLocationsForClickToDialCalls;
	public ArrayList<AnywhereLocation> locations;

	public String toString() {
		String desc = "BroadWorksAnywhere";

		desc += ", alertAllLocationsForClickToDialCalls: " + alertAllLocationsForClickToDialCalls;
		desc += ", alertAllLocationsForGroupPagingCalls: " + alertAllLocationsForGroupPagingCalls;
		if (locations != null) {
			for (AnywhereLocation anywhereLocation : locations) {
				// Example: phone 1000, description Desk and active gives ", location: 1000/Desk
				// on"; the same location inactive gives ", location: 1000/Desk off".
				desc += ", location: " + anywhereLocation.phoneNumber + "/" + anywhereLocation.description + " " + (anywhereLocation.active ? " on" : "off");
			}
		}

		return desc;
	}

	/**
	 * Root element name the constructor requires.
	 */
	public static final String kServiceName = "BroadWorksAnywhere";

	public static final String A_locations = "locations";
	public static final String A_location = "location";

	public static final String A_alertAllLocationsForClickToDialCalls = "alertAllLocationsForClickToDialCalls";
	public static final String A_alertAllLocationsForGroupPagingCalls = "alertAllLocationsForGroupPagingCalls";

}
