/*
 * Reads a profileIdentity element from a parser that is already positioned inside it, taking the
 * devicesToRing value and three include flags from the alerting-policy children. The constructor
 * shares the caller's parser and returns as soon as it reaches the profileIdentity closing tag,
 * leaving the parser on that event for the caller to continue from. Child elements it does not map
 * are logged with their text.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfileIdentity 
{
	private static final String TAG = "ccbw3." + ProfileIdentity.class.getSimpleName();
	
	public static final String A_profileIdentity = "profileIdentity";
	public static final String kServiceName = "profileIdentity";
	public final static String A_devicesToRing = "devicesToRing";
	public String devicesToRing;
	public String A_includeSharedCallAppearance = "includeSharedCallAppearance";
	public boolean includeSharedCallAppearance;
	public String A_includeExecutiveAssistant = "includeExecutiveAssistant";
	public boolean includeExecutiveAssistant;
	public String A_includeBroadWorksAnywhere = "includeBroadWorksAnywhere";
	public boolean includeBroadWorksAnywhere;
	public static final String A_profileAlertingPolicy = "profileAlertingPolicy";
	
	
	/**
	 * Runs until the profileIdentity closing tag or the end of the document; exceptions from the
	 * parser propagate to the caller.
	 */
	public ProfileIdentity(XmlPullParser parser) throws NullPointerException, XmlPullParserException, IOException
	{
		// <profileAlertingPolicy><devicesToRing>1</devicesToRing><stopForAccessCallsOnClid>false</stopForAccessCallsOnClid>
		// <stopOfferForAccessCallsOnClid>false</stopOfferForAccessCallsOnClid>
		// <stopForAccessCallsNotRegionalLocalOnClid>false</stopForAccessCallsNotRegionalLocalOnClid>
		// <stopOfferForAccessCallsNotRegionalLocalOnClid>false</stopOfferForAccessCallsNotRegionalLocalOnClid>
		// <stopForAccessCallsNotLocallyDialedOnClid>false</stopForAccessCallsNotLocallyDialedOnClid>
		// <stopOfferForAccessCallsNotLocallyDialedOnClid>false</stopOfferForAccessCallsNotLocallyDialedOnClid>
		// <stopForAccessCallsNotInAddressBookOnClid>false</stopForAccessCallsNotInAddressBookOnClid>
		// <stopOfferForAccessCallsNotInAddressBookOnClid>false</stopOfferForAccessCallsNotInAddressBookOnClid>
		// <includeSharedCallAppearance>true</includeSharedCallAppearance><includeExecutiveAssistant>true</includeExecutiveAssistant><includeBroadWorksAnywhere>false</includeBroadWorksAnywhere>
		int eventType = parser.getEventType();
		String text = "";		
		while (eventType != XmlPullParser.END_DOCUMENT) 
		{
			String name = parser.getName();	
			if (eventType == XmlPullParser.TEXT)
			{
				text = parser.getText();
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				if (A_devicesToRing.equals(name))
				{
					// Kept as the raw element text, not converted to a number.
					this.devicesToRing = text;
				}
				else if (A_includeSharedCallAppearance.equals(name))
				{
					this.includeSharedCallAppearance = Boolean.parseBoolean(text);
				}
				else if (A_includeExecutiveAssistant.equals(name))
				{
					this.includeExecutiveAssistant = Boolean.parseBoolean(text);
				}
				else if (A_includeBroadWorksAnywhere.equals(name))
				{
					this.includeBroadWorksAnywhere = Boolean.parseBoolean(text);
				}
				else if (A_profileIdentity.equals(name))
				{
					return;
				}
				else {
					// Containers and empty elements arrive here with null or empty text and are
					// not logged; for example, a stopForAccessCallsOnClid element holding false
					// logs "stopForAccessCallsOnClid = false".
					if (name != null && text != null) {
						if (text.length() > 0) {
							Log.d(TAG, "unhandled element - " + name + " = " + text);
						}						
					}
				}
				text = null;
			}
			else if (eventType == XmlPullParser.START_TAG)
			{
				// Cleared at each opening tag so that a closing tag only sees text from its own
				// element.
				text = null;
			}
			eventType = parser.next();
		}
	}
	
	public String toString()
	{
		String result;
		result = "devicesToRing:  " + this.devicesToRing;
		return result;
	}
}
