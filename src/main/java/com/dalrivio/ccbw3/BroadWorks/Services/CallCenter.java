/*
 * Parses a CallCenter XML response string into the agent's ACD state, unavailable code,
 * outgoing-call settings and a list of CallCenterDetails, one per callCenterDetails element. The
 * constructor logs the input, walks the pull-parser events once and logs the result. Each value is
 * taken from the last text event before its closing tag. Parse, I/O and null-pointer failures are
 * caught and logged. getAVailableFor and agentACDState_index read the parsed state afterwards.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CallCenter {
	public CallCenter(String response) {

		Log.d(TAG, "CallCenter(), with xml: " + response);

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(response));
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, kServiceName);

			int eventType = parser.getEventType();
			String text = "";

			CallCenterDetails callCenterDetails = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();

				if (eventType == XmlPullParser.TEXT) {
					text = parser.getText();
				}
				else if (eventType == XmlPullParser.START_TAG) {
					// callCenterList stays null unless a callCenterList element opens; a later one
					// replaces the list.
					if (A_callCenterList.equals(name)) {
						callCenterList = new ArrayList<CallCenterDetails>();
					}
					if (A_callCenterDetails.equals(name))
						callCenterDetails = new CallCenterDetails();
				}
				else if (eventType == XmlPullParser.END_TAG) {
					// This check stands apart from the chain below, so an agentACDState closing
					// tag also passes through that chain, where no branch matches it.
					if (A_agentACDState.equals(name))
						agentACDState = text;
					if (A_agentUnavailableCode.equals(name))
						agentUnavailableCode = text;

					else if (A_makeOutgoingCallsAsCallCenter.equals(name))
						makeOutgoingCallsAsCallCenter = Boolean.parseBoolean(text);

					else if (A_callCenterDetails.equals(name)) {
						// Needs a callCenterList element to have opened first; otherwise the
						// NullPointerException ends parsing through the catch below.
						callCenterList.add(callCenterDetails);
						callCenterDetails = null;
					}

					else if (callCenterDetails != null) {
						if (CallCenterDetails.A_isLogOffAllowed.equals(name))
							callCenterDetails.isLogOffAllowed = Boolean.parseBoolean(text);
						else if (CallCenterDetails.A_available.equals(name))
							callCenterDetails.available = Boolean.parseBoolean(text);
						else if (CallCenterDetails.A_serviceUserId.equals(name))
							callCenterDetails.serviceUserId = text;
						else if (CallCenterDetails.A_phoneNumber.equals(name))
							callCenterDetails.phoneNumber = text;
						else if (CallCenterDetails.A_extension.equals(name))
							callCenterDetails.extension = text;

					}
					else {
						// Outside a details element, any serviceUserId or name element lands in
						// the outgoingCallDNIS fields, because the parent element isn't checked.
						if (A_serviceUserId.equals(name))
							outgoingCallDNIS_serviceUserId = text;
						else if (A_name.equals(name))
							outgoingCallDNIS_name = text;
					}

					// Clearing after each closing tag means an empty element reads the text that
					// followed the previous closing tag, or null.
					text = null;
				}
				eventType = parser.next();
			}
		}
		catch (NullPointerException e) {
			Log.d(TAG, "CallCenter(" + response + ").NullPointerException: " + e.getMessage());
		}
		catch (XmlPullParserException e) {
			Log.d(TAG, "CallCenter(" + response + ").XmlPullParserException: " + e.getMessage());
		}
		catch (IOException e) {
			Log.d(TAG, "CallCenter(" + response + ").IOException: " + e.getMessage());
		}

		Log.d(TAG, "CallCenter() : " + toString());
	}

	public String agentACDState;
	public String agentUnavailableCode;
	/**
	 * The constructor doesn't set this; toString shows the outgoing-call part only when it is
	 * true.
	 */
	public boolean canMakeOutgoingCallsAsCallCenter;
	public boolean makeOutgoingCallsAsCallCenter;

	public String outgoingCallDNIS_serviceUserId;
	public String outgoingCallDNIS_name;

	public ArrayList<CallCenterDetails> callCenterList;

	public static final String AV_CC_type_Premium = "Premium";
	public static final String AV_agentACDstate_signin = "Sign-In";
	public static final String AV_agentACDstate_signout = "Sign-Out";
	public static final String AV_agentACDstate_available = "Available";
	public static final String AV_agentACDstate_unavailable = "Unavailable";
	public static final String AV_agentACDstate_wrapup = "Wrap-Up";

	/**
	 * The order fixes the values agentACDState_index returns: Sign-In 0, Sign-Out 1, Available 2,
	 * Unavailable 3, Wrap-Up 4.
	 */
	public static final List<String> A_agentACDStates = Arrays.asList(AV_agentACDstate_signin, AV_agentACDstate_signout, AV_agentACDstate_available, AV_agentACDstate_unavailable, AV_agentACDstate_wrapup);

	public static final String A_agentACDState = "agentACDState";
	public static final String A_agentUnavailableCode = "agentUnavailableCode";
	public static final String A_makeOutgoingCallsAsCallCenter = "makeOutgoingCallsAsCallCenter";
	public static final String A_callCenterDetails = "callCenterDetails";
	public static final String A_callCenterList = "callCenterList";
	public static final String A_outgoingCallDNIS = "outgoingCallDNIS";
	public static final String A_serviceUserId = "serviceUserId";
	public static final String A_name = "name";
	public static final String A_CC_type = "type";

	public static final String A_ACDProfile = "ACDProfile";
	public static final String A_serviceInstanceProfile = "serviceInstanceProfile";

	public static final String kServiceName = "CallCenter";

	private static final String TAG = "ccbw3." + CallCenter.class.getSimpleName();

	/**
	 * Returns available for the first entry whose serviceUserId equals the argument, or false when
	 * none does; it requires callCenterList to be non-null and each entry checked before the match
	 * to have a serviceUserId.
	 */
	public boolean getAVailableFor(String serviceUserID) {

		for (CallCenterDetails callCenterDetails : callCenterList) {
			if (callCenterDetails.serviceUserId.equals(serviceUserID)) {
				return callCenterDetails.available;
			}
		}

		return false;
	}

	public String toString() {
		String desc;

		desc = "CallCenter, agentACDState: " + agentACDState;
		if (agentUnavailableCode != null)
			desc += " (agentUnavailableCode: " + agentUnavailableCode + ")";
		if (canMakeOutgoingCallsAsCallCenter)
			desc += ", makeOutgoingCallsAsCallCenter: " + makeOutgoingCallsAsCallCenter + " (outgoingCallDNIS: " + outgoingCallDNIS_serviceUserId + ", " + outgoingCallDNIS_name
					+ ")";
		if (callCenterList != null) {
			for (CallCenterDetails callCenterDetails : callCenterList) {
				desc += ", cc serviceUserId: " + callCenterDetails.serviceUserId + " " + (callCenterDetails.available ? " joined" : "unjoined");
			}
		}
		return desc;
	}

	/**
	 * A null state gives 0, the same as Sign-In, and a state not in the list gives -1; for
	 * example, Wrap-Up gives 4.
	 */
	public int agentACDState_index() {
		return agentACDState != null ? A_agentACDStates.indexOf(agentACDState) : 0;
	}

	/**
	 * One call centre entry; as a non-static inner class, each instance needs an enclosing
	 * CallCenter.
	 */
	public class CallCenterDetails {
		public boolean available;
		public boolean isLogOffAllowed;
		public String serviceUserId;
		public String name;
		public String phoneNumber;
		public String extension;

		public static final String A_available = "available";
		public static final String A_isLogOffAllowed = "isLogOffAllowed";
		public static final String A_serviceUserId = "serviceUserId";
		public static final String A_phoneNumber = "phoneNumber";
		public static final String A_extension = "extension";
	}

}
