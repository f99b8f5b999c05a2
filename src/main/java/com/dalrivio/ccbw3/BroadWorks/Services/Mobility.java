/*
 * Parses the BroadWorksMobility settings document: three top-level flags plus a ProfileIdentity
 * and a MobileIdentity. Each of those two is built by handing the shared parser to its constructor
 * when its start tag appears. MobileIdentity reads up to its own closing tag and returns, after
 * which this loop advances past it and keeps matching the remaining end tags.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Mobility {
	private static final String TAG = "ccbw3." + Mobility.class.getSimpleName();

    private static final String kServiceName = "BroadWorksMobility";
	public static final String A_active = "active";
	public static final String A_allowCallAnchoringControl = "allowCallAnchoringControl";
	public static final String A_preventCallsToOwnMobiles = "preventCallsToOwnMobiles";
	public static String A_mobileNumber = "mobileNumber";
	public static String A_useMobilityCallingLineID = "useMobilityCallingLineID";
	public static String A_mobileAlertingPolicy = "mobileAlertingPolicy";

	public static String AV_devicesToRing_Both = "Both";
	public static String AV_devicesToRing_Fixed = "Fixed";
	public static String AV_devicesToRing_Mobile = "Mobile";

	public ProfileIdentity profileIdentity;
	public ArrayList<MobileIdentity> mobileIdentities;
	public MobileIdentity primaryMobileIdentity;
	boolean active;
	boolean preventCallsToOwnMobiles;
	boolean allowCallAnchoringControl;

	/**
	 * The root must be BroadWorksMobility, otherwise require() throws, the catch logs it and all
	 * fields stay null or false. The flags come from Boolean.parseBoolean, so only "true" in any
	 * letter case sets them.
	 */
	public Mobility(String string) {
        Log.d(TAG, "Mobility(), with xml: " + string);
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
					if ("profileIdentity".equals(name)) {
						profileIdentity = new ProfileIdentity(parser);
					}
					if (MobileIdentity.A_mobileIdentity.equals(name)) {
						// Each mobileIdentity element replaces the previous one, so with several,
						// the last one parsed is kept.
						primaryMobileIdentity = new MobileIdentity(parser);
					}
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (A_allowCallAnchoringControl.equals(name)) {
                        allowCallAnchoringControl = Boolean.parseBoolean(text);
                    } else if (A_preventCallsToOwnMobiles.equals(name)) {
                        preventCallsToOwnMobiles = Boolean.parseBoolean(text);
                    } else if (A_active.equals(name)) {
						active = Boolean.parseBoolean(text);
					}
					// text is reset only after end tags here, not at start tags.
					text = null;
            	}
                eventType = parser.next();
        	}
		} catch (NullPointerException e) {
			Log.d(TAG, kServiceName + "(" + string + ").NullPointerException: " + e.getMessage());
		} catch (XmlPullParserException e) {
			Log.d(TAG, kServiceName + "(" + string + ").XmlPullParserException: " + e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, kServiceName + "(" + string + ").IOException: " + e.getMessage());
		}
		Log.d(TAG, "Mobility() done -->: " + toString());
	}


	/**
	 * The three flags always appear; profileIdentity and primaryMobileIdentity are appended only
	 * when parsed, each through its own toString.
	 */
	public String toString() {
		String string = kServiceName;
		string += ", active:  " + active;
		string += ", allowCallAnchoringControl:  " + allowCallAnchoringControl;
		string += ", preventCallsToOwnMobiles:  " + preventCallsToOwnMobiles;
		if (profileIdentity != null) {
			string += ", profileIdentity:  " + profileIdentity.toString();
		}
		if (primaryMobileIdentity != null) {
			string += ", primaryMobileIdentity:  " + primaryMobileIdentity.toString();
		}

		return string;
	}
}
