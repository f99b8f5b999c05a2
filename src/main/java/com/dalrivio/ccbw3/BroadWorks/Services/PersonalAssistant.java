/*
 * Reads Personal Assistant settings (presence, optional expiration time, attendant transfer and
 * ring splash) from an XML string whose root is PersonalAssistant, assigning each field when its
 * closing tag is reached. presence_index() maps the stored presence onto the fixed A_presences
 * order, and toString() summarises the fields.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PersonalAssistant {
	private static final String TAG = "ccbw3." + PersonalAssistant.class.getSimpleName();

	private static final String kServiceName = "PersonalAssistant";
	public static final String A_presence = "presence";
	public static final String A_enableExpirationTime = "enableExpirationTime";
	public static final String A_expirationTime = "expirationTime";
	public static final String A_enableTransferToAttendant = "enableTransferToAttendant";
	public static final String A_attendantNumber = "attendantNumber";
	public static final String A_ringSplash = "ringSplash";
	public static final String A_callToNumberList = "callToNumberList";

	public static final String AV_presence_business_trip = "Business Trip";
	public static final String AV_presence_gone_for_the_day = "Gone for the Day";
	public static final String AV_presence_lunch = "Lunch";
	public static final String AV_presence_meeting = "Meeting";
	public static final String AV_presence_none = "None";
	public static final String AV_presence_out_of_the_office = "Out Of Office";
	public static final String AV_presence_temporarily_out = "Temporarily Out";
	public static final String AV_presence_training = "Training";
	public static final String AV_presence_unavailable = "Unavailable";
	public static final String AV_presence_vacation = "Vacation";

	/**
	 * The order fixes the indexes presence_index() returns: "None" is 0, "Lunch" 3 and "Vacation"
	 * 9. The entries are the same strings as the AV_presence_ constants.
	 */
	public static final List<String> A_presences = Arrays.asList("None",
			"Business Trip", "Gone for the Day", "Lunch", "Meeting",
			"Out Of Office", "Temporarily Out", "Training", "Unavailable",
			"Vacation");

    public String presence;
	public boolean enableExpirationTime;
	public String expirationTime;
    public boolean enableTransferToAttendant;
    public String attendantNumber;
	public boolean ringSplash;


    /**
     * Returns 0 when presence is null or empty, the same as "None"; otherwise it returns the
     * case-sensitive position in A_presences. For example, "Meeting" gives 4, and a value not in
     * the list, such as "meeting", gives -1.
     */
    public int presence_index() {
        int index = 0;
        if (presence != null && presence.length() > 0) {
            index = A_presences.indexOf(presence);
        }
        return index;
    }


    /**
     * Reads to the end of the document without a break. A wrong root makes require() throw, which
     * is logged, leaving the strings null and the booleans false. The booleans become true only
     * for "true" in any letter case, and text is never reset after an end tag here, only at the
     * next start tag.
     */
    public PersonalAssistant(String string) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(string));
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, kServiceName);

            int eventType = parser.getEventType();
            String text = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();

                if (eventType == XmlPullParser.TEXT) {
                    text = parser.getText();

                } else if (eventType == XmlPullParser.START_TAG) {
					// Cleared at each opening tag, so an empty element gives null.
					text = null;
                } else if (eventType == XmlPullParser.END_TAG) {
					if (A_presence.equals(name)) {
						presence = text;
					} else if (A_enableExpirationTime.equals(name)) {
						enableExpirationTime = Boolean.parseBoolean(text);
					} else if (A_expirationTime.equals(name)) {
						expirationTime = text;
					} else if (A_enableTransferToAttendant.equals(name)) {
						enableTransferToAttendant = Boolean.parseBoolean(text);
					} else if (A_attendantNumber.equals(name)) {
						attendantNumber = text;
					} else if (A_ringSplash.equals(name)) {
						ringSplash = Boolean.parseBoolean(text);
					}
                }
                eventType = parser.next();
        	}
		} catch (NullPointerException e) {
			// A failure stops parsing; fields set before it keep their values, and no summary is
			// logged.
			Log.d(TAG, kServiceName + "(" + string + ").NullPointerException: " + e.getMessage());
		} catch (XmlPullParserException e) {
			Log.d(TAG, kServiceName + "(" + string + ").XmlPullParserException: " + e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, kServiceName + "(" + string + ").IOException: " + e.getMessage());
		}
	}


	/**
	 * expirationTime is shown only when enableExpirationTime is true. A document holding only
	 * presence "Lunch" gives "PersonalAssistant, presence: Lunch, enableTransferToAttendant:
	 * false, attendantNumber: null, ringSplash: false".
	 */
	public String toString() {
		String string = kServiceName + ", presence: " + presence;
		if (enableExpirationTime) {
			string += " (expirationTime: " + expirationTime + ")";
		}
		string += ", enableTransferToAttendant: " + enableTransferToAttendant;
		string += ", attendantNumber: " + attendantNumber;
		string += ", ringSplash: " + ringSplash;
		return string;
	}
}
