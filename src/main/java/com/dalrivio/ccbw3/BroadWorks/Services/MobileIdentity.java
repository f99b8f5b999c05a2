/*
 * Turns mobility identity XML into a MobileIdentity: phone number, identity URI, description, a
 * set of call-alerting flags and an optional nested MobileAlertingPolicy. The parser constructor
 * reads only the number, URI and two flags, and returns at the closing mobileIdentity tag so an
 * enclosing parser can continue. The string constructor requires a
 * BroadWorksMobilityMobileIdentity root, reads every flag, and hands the shared parser to
 * MobileAlertingPolicy when that element opens. Both capture text events and assign a field when
 * its matching end tag arrives.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MobileIdentity {
	private static final String TAG = "ccbw3." + MobileIdentity.class.getSimpleName();

	private static final String kServiceName = "mobileIdentity";
	public static final String A_mobileIdentity = "mobileIdentity";
	public static final String A_devicesToRing = "devicesToRing";

	/**
	 * These element names are instance fields, not static, so the inner MobileAlertingPolicy
	 * reaches A_mobileAlertingPolicy through its enclosing MobileIdentity.
	 */
	public String A_identityUri = "identityUri";
	public String A_enableAlerting = "enableAlerting";
	public String A_mobileNumber = "mobileNumber";
	public String A_description = "description";
	public String A_primary = "primary";
	public String A_alertAgentCalls = "alertAgentCalls";
	public String A_alertClickToDialCalls = "alertClickToDialCalls";
	public String A_alertGroupPagingCalls = "alertGroupPagingCalls";
	public String A_useMobilityCallingLineID = "useMobilityCallingLineID";
	public String A_useDiversionInhibitor = "useDiversionInhibitor";
	public String A_answerConfirmationRequired = "answerConfirmationRequired";
	public String A_broadworksCallControl = "broadworksCallControl";
	public String A_mobileAlertingPolicy = "mobileAlertingPolicy";
	public String A_enableCallAnchoring = "enableCallAnchoring";

	public String identityUri;
	public String mobileNumber;
	public String description;
	public String devicesToRing;
	public boolean enableAlerting;
	public boolean primary;
	public boolean alertAgentCalls;
	public boolean alertClickToDialCalls;
	public boolean alertGroupPagingCalls;
	public boolean useMobilityCallingLineID;
	public boolean useDiversionInhibitor;
	public boolean answerConfirmationRequired;
	public boolean broadworksCallControl;
	public boolean enableCallAnchoring;

	public MobileAlertingPolicy mobileAlertingPolicy;

	/**
	 * Continues from the parser's current event. text is cleared on every start and end tag, so an
	 * empty element gives null and Boolean.parseBoolean(null) is false; any value other than
	 * "true" in any letter case is also false. Breaking at the closing mobileIdentity tag leaves
	 * the parser there for the caller.
	 */
	public MobileIdentity(XmlPullParser parser) throws XmlPullParserException, NullPointerException, IOException {

		int eventType = parser.getEventType();
		String text = "";

		while (eventType!= XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();

			if (eventType == XmlPullParser.TEXT) {
				text = parser.getText();

			} else if (eventType == XmlPullParser.START_TAG) {
				text = null;

			} else if (eventType == XmlPullParser.END_TAG) {
				if (A_mobileNumber.equals(name)) {
					mobileNumber = text;
				} else if (A_identityUri.equals(name)) {
					identityUri = text;
				} else if (A_enableAlerting.equals(name)) {
					enableAlerting = Boolean.parseBoolean(text);
				} else if (A_primary.equals(name)) {
					primary = Boolean.parseBoolean(text);
				} else if (kServiceName.equals(name)) {
					break;

				} else if (name != null && text != null && text.length() > 0) {
					Log.d(TAG, "unhandled element - " + name + " = " + text);
				}
				text = null;
			}
			eventType = parser.next();
		}
	}


	/**
	 * Parses a standalone document whose root must be BroadWorksMobilityMobileIdentity; otherwise
	 * require() throws, the catch logs it and every field keeps its default. It reads to the end
	 * of the document rather than stopping at a closing tag.
	 */
	public MobileIdentity(String string) {
		Log.d(TAG, "BroadWorksMobilityMobileIdentity() with xml: " + string);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(string));
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "BroadWorksMobilityMobileIdentity");

			int eventType = parser.getEventType();
			String text = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();

				if (eventType == XmlPullParser.TEXT) {
					text = parser.getText();

				} else if (eventType == XmlPullParser.START_TAG) {
					// The nested constructor consumes events up to the closing
					// mobileAlertingPolicy tag. That way, the mobileNumber entries of its alert
					// list go into that list and never overwrite this identity's mobileNumber.
					if (A_mobileAlertingPolicy.equals(name)) {
						mobileAlertingPolicy = new MobileAlertingPolicy(parser);
					}

				} else if (eventType == XmlPullParser.END_TAG) {
					if (A_mobileNumber.equals(name)) {
						mobileNumber = text;
					} else if (A_description.equals(name)) {
						description = text;
					}
					// Starts a second chain; its names never match the two above, so each end tag
					// sets at most one field.
					if (A_enableAlerting.equals(name)) {
						enableAlerting = Boolean.parseBoolean(text);
					} else if (A_alertAgentCalls.equals(name)) {
						alertAgentCalls = Boolean.parseBoolean(text);
					} else if (A_alertClickToDialCalls.equals(name)) {
						alertClickToDialCalls = Boolean.parseBoolean(text);
					} else if (A_alertGroupPagingCalls.equals(name)) {
						alertGroupPagingCalls = Boolean.parseBoolean(text);
					} else if (A_useMobilityCallingLineID.equals(name)) {
						useMobilityCallingLineID = Boolean.parseBoolean(text);
					} else if (A_useDiversionInhibitor.equals(name)) {
						useDiversionInhibitor = Boolean.parseBoolean(text);
					} else if (A_answerConfirmationRequired.equals(name)) {
						answerConfirmationRequired = Boolean.parseBoolean(text);
					} else if (A_broadworksCallControl.equals(name)) {
						broadworksCallControl = Boolean.parseBoolean(text);
					} else if (A_enableCallAnchoring.equals(name)) {
						enableCallAnchoring = Boolean.parseBoolean(text);
					} else if (A_primary.equals(name)) {
						primary = Boolean.parseBoolean(text);
					}
					// In this constructor text is reset only after end tags; start tags leave it
					// as it was.
					text = null;
				}
				eventType = parser.next();
			}
		} catch (NullPointerException e) {
			// Failures are logged at debug level; fields parsed before the failure keep their
			// values.
			Log.d(TAG, "BroadWorksMobilityMobileIdentity(" + string + ").NullPointerException: " + e.getMessage());
		} catch (XmlPullParserException e) {
			Log.d(TAG, "BroadWorksMobilityMobileIdentity(" + string + ").XmlPullParserException: " + e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, "BroadWorksMobilityMobileIdentity(" + string + ").IOException: " + e.getMessage());
		}
		Log.d(TAG, "BroadWorksMobilityMobileIdentity() done -->: " + toString());
	}


	/**
	 * Always prints mobileNumber (as "null" when unset) and the enableAlerting and primary flags;
	 * identityUri, description and the policy appear only when set.
	 */
	public String toString() {
		String string = "mobileNumber:  " + mobileNumber;
		string += ", enableAlerting:  " + enableAlerting;
		string += ", primary:  " + primary;

		if (identityUri != null) {
			string += ", identityUri:  " + identityUri;
		}

		if (description != null) {
			string += ", description:  " + description;
		}

		if (mobileAlertingPolicy != null) {
			string += ", " + mobileAlertingPolicy.toString();
		}

		return string;
	}

	/**
	 * Non-static inner class, so it needs an enclosing MobileIdentity and takes
	 * A_mobileAlertingPolicy from it for its stop check.
	 */
	class MobileAlertingPolicy {

		public String A_devicesToRing = "devicesToRing";
		public String A_includeSharedCallAppearance = "includeSharedCallAppearance";
		public String A_includeBroadWorksAnywhere = "includeBroadWorksAnywhere";
		public String A_includeExecutiveAssistant = "includeExecutiveAssistant";
		public String A_mobileNumbersAlertList = "mobileNumbersAlertList";
		public String A_mobileNumber = "mobileNumber";

		public String devicesToRing;
		public boolean includeSharedCallAppearance;
		public boolean includeBroadWorksAnywhere;
		public boolean includeExecutiveAssistant;
		public ArrayList<String> mobileNumbersAlertList;

		/**
		 * Starts a fresh alert list, then reads from the current event until the closing
		 * mobileAlertingPolicy tag, where the break leaves the parser for MobileIdentity to
		 * advance. Start tags clear text, so an empty boolean element reads as false.
		 */
		public MobileAlertingPolicy(XmlPullParser parser) throws XmlPullParserException, NullPointerException, IOException {

			int eventType = parser.getEventType();
			mobileNumbersAlertList = new ArrayList<String>();
			String text = "";

			while (eventType!= XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();

				if (eventType == XmlPullParser.TEXT) {
					text = parser.getText();

				} else if (eventType == XmlPullParser.START_TAG) {
					text = null;
				} else if (eventType == XmlPullParser.END_TAG) {
					if (A_devicesToRing.equals(name)) {
						devicesToRing = text;
					} else if (A_includeSharedCallAppearance.equals(name)) {
						includeSharedCallAppearance = Boolean.parseBoolean(text);
					} else if (A_includeBroadWorksAnywhere.equals(name)) {
						includeBroadWorksAnywhere = Boolean.parseBoolean(text);
					} else if (A_includeExecutiveAssistant.equals(name)) {
						includeExecutiveAssistant = Boolean.parseBoolean(text);
					} else if (A_mobileNumber.equals(name)) {
						// Each mobileNumber end tag appends in document order and keeps
						// duplicates; an empty element adds null.
						mobileNumbersAlertList.add(text);
					} else if (A_mobileAlertingPolicy.equals(name)) {
						break;

					} else if (name != null && text != null && text.length() > 0) {
						Log.d(TAG, "unhandled element - " + name + " = " + text);
					}
					text = null;
				}
				eventType = parser.next();
			}
		}

		/**
		 * For example, devicesToRing "Both" with numbers 111 and 222 gives "MobileAlertingPolicy
		 * (devicesToRing: Both, mobileNumbersAlertList: 111 222)". With no numbers, the list part
		 * reads "mobileNumbersAlertList is empty".
		 */
		public String toString() {
			String string = "MobileAlertingPolicy (devicesToRing: " + devicesToRing;

			string += ", mobileNumbersAlertList";
			if (mobileNumbersAlertList.size() > 0) {
				string += ":";
				for (String mobileNumber : mobileNumbersAlertList) {
					string += " " + mobileNumber;
				}
			} else {
				string += " is empty";
			}

			string += ")";

			return string;
		}
	}
}
