/*
 * Builds agent unavailable-code settings from an XML response string whose root must be
 * ACDAgentUnavailableCodes. The constructor walks the pull-parser events once: top-level fields
 * are set from their closing tags, and one UnavailableCodeDetail per unavailableCodeDetail element
 * is collected into unavailableCodes. Parse, I/O and null-pointer failures are logged with the
 * whole response and keep whatever was filled so far; descriptionFor and toString then read the
 * collected list.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ACDAgentUnavailableCodes {

	public ACDAgentUnavailableCodes(String response) {

		try {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xmlPullParser.setInput(new StringReader(response));
			xmlPullParser.nextTag();
			// A different first element throws XmlPullParserException, caught below, before
			// anything is filled.
			xmlPullParser.require(XmlPullParser.START_TAG, null, A_ACDAgentUnavailableCodes);
			int eventType = xmlPullParser.getEventType();
			String text = "";
			// Holds the detail currently open and is null between details, so child values are
			// stored only while inside one.
			UnavailableCodeDetail unavailableCodeDetail = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = xmlPullParser.getName();

				// Only the most recent text event is kept, cleared at each START_TAG; values are
				// read at each END_TAG, right after the element's own text.
				if (eventType == XmlPullParser.TEXT) {
					text = xmlPullParser.getText();
				}
				else if (eventType == XmlPullParser.START_TAG) {
					text = null;
					if (A_unavailableCodeDetail.equals(name)) {
						unavailableCodeDetail = new UnavailableCodeDetail();
						// A missing or empty isDefault attribute counts as false; any other value
						// is true only if it reads "true" ignoring case, so "TRUE" gives true and
						// "yes" gives false.
						String defaultString = xmlPullParser.getAttributeValue(null, "isDefault");
						if (defaultString != null && defaultString.length() > 0)
							unavailableCodeDetail.isDefault = Boolean.parseBoolean(defaultString);
						else
							unavailableCodeDetail.isDefault = false;
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					if (A_enableAgentUnavailableCodes.equals(name))
						enableAgentUnavailableCodes = Boolean.parseBoolean(text);
					else if (A_forceUseOfAgentUnavailableCodes.equals(name))
						forceUseOfAgentUnavailableCodes = Boolean.parseBoolean(text);
					else if (A_defaultAgentUnavailableCodeOnPersonalCalls.equals(name))
						defaultAgentUnavailableCodeOnPersonalCalls = text;
					else if (A_defaultAgentUnavailableCodeOnConsecutiveBounces.equals(name))
						defaultAgentUnavailableCodeOnConsecutiveBounces = text;
					else if (A_defaultAgentUnavailableCodeOnDND.equals(name))
						defaultAgentUnavailableCodeOnDND = text;
					else if (A_unavailableCodeDetail.equals(name)) {
						// The detail is added on its closing tag, after its children have set
						// their values; the reset keeps later active, description or code elements
						// outside any detail from being stored.
						if (unavailableCodeDetail != null)
							unavailableCodes.add(unavailableCodeDetail);
						unavailableCodeDetail = null;
					}
					else if (unavailableCodeDetail != null) {
						if (A_active.equals(name))
							unavailableCodeDetail.active = Boolean.parseBoolean(text);
						else if (A_description.equals(name))
							unavailableCodeDetail.description = text;
						else if (A_code.equals(name))
							unavailableCodeDetail.code = text;
					}

				}
				eventType = xmlPullParser.next();
			}
		}
		catch (NullPointerException e) {
			Log.d(TAG, "ACDAgentUnavailableCodes(" + response + ").NullPointerException: " + e.getMessage());
		}
		catch (XmlPullParserException e) {
			Log.d(TAG, "ACDAgentUnavailableCodes(" + response + ").XmlPullParserException: " + e.getMessage());
		}
		catch (IOException e) {
			Log.d(TAG, "ACDAgentUnavailableCodes(" + response + ").IOException: " + e.getMessage());
		}

	}

	/**
	 * One unavailable code as read from the response; as a non-static inner class, each instance
	 * needs an enclosing ACDAgentUnavailableCodes.
	 */
	public class UnavailableCodeDetail {
		public boolean active;
		public String description;
		public String code;
		public boolean isDefault;
	}

	public boolean enableAgentUnavailableCodes;
	public boolean forceUseOfAgentUnavailableCodes;
	public String defaultAgentUnavailableCodeOnPersonalCalls;
	public String defaultAgentUnavailableCodeOnConsecutiveBounces;
	public String defaultAgentUnavailableCodeOnDND;
	/**
	 * The field initializer runs before the constructor body, so the list exists during parsing
	 * even though it is declared later; it stays empty when no detail was read.
	 */
	public ArrayList<UnavailableCodeDetail> unavailableCodes = new ArrayList<UnavailableCodeDetail>();

	/**
	 * Example: a single active default code 10 described as Lunch ends in "(<10=Lunch true+>)";
	 * forceUseOfAgentUnavailableCodes is not shown.
	 */
	public String toString() {
		String result = "enableAgentUnavailableCodes: " + enableAgentUnavailableCodes;
		result += ", defaultAgentUnavailableCodeOnDND: " + defaultAgentUnavailableCodeOnDND;
		result += ", defaultAgentUnavailableCodeOnPersonalCalls: " + defaultAgentUnavailableCodeOnPersonalCalls;
		result += ", defaultAgentUnavailableCodeOnConsecutiveBounces: " + defaultAgentUnavailableCodeOnConsecutiveBounces;
		result += ", (";
		for (UnavailableCodeDetail unavailableCodeDetail : unavailableCodes) {
			result += "<" + unavailableCodeDetail.code + "=" + unavailableCodeDetail.description + " " + unavailableCodeDetail.active;
			if (unavailableCodeDetail.isDefault)
				result += "+";
			result += ">";
		}
		result += ")";
		return result;
	}

	/**
	 * Returns the description of the first detail whose code equals the argument, or null when
	 * none does; the argument must not be null, since equals is called on it.
	 */
	public String descriptionFor(String code) {
		for (UnavailableCodeDetail unavailableCodeDetail : unavailableCodes) {
			if (code.equals(unavailableCodeDetail.code))
				return unavailableCodeDetail.description;
		}
		return null;
	}

	private static final String TAG = "ccbw3." + ACDAgentUnavailableCodes.class.getSimpleName();

	public static final String A_ACDAgentUnavailableCodes = "ACDAgentUnavailableCodes";
	public static final String A_enableAgentUnavailableCodes = "enableAgentUnavailableCodes";
	public static final String A_forceUseOfAgentUnavailableCodes = "forceUseOfAgentUnavailableCodes";
	public static final String A_defaultAgentUnavailableCodeOnPersonalCalls = "defaultAgentUnavailableCodeOnPersonalCalls";
	public static final String A_defaultAgentUnavailableCodeOnConsecutiveBounces = "defaultAgentUnavailableCodeOnConsecutiveBounces";
	public static final String A_defaultAgentUnavailableCodeOnDND = "defaultAgentUnavailableCodeOnDND";
	public static final String A_unavailableCodes = "unavailableCodes";
	public static final String A_unavailableCodeDetail = "unavailableCodeDetail";
	public static final String A_active = "active";
	public static final String A_description = "description";
	public static final String A_code = "code";

}
