/*
 * Holds the CommPilotExpress profile parsed from an XML string: the constructor walks pull-parser
 * events and keeps the text of the profile element. profile_index and toString translate that
 * string for callers, using A_profiles as the fixed order of choices and treating an unset profile
 * as none. Parse failures are logged and leave profile null.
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

public class CommPilotExpress
{
	public static final String kServiceName = "CommPilotExpress";
	public static final String A_profile = "profile";
	
	public static final String AV_None 						= "none";
	public static final String AV_AvailableInOffice 		= "Available In Office";
	public static final String AV_AvailableOutOfOffice 		= "Available Out Of Office";
	public static final String AV_Busy						= "Busy";
	public static final String AV_Unavailable 				= "Unavailable";
	
	/**
	 * Matching against these values is exact and case-sensitive, so "busy" would not match Busy.
	 */
	public static final List<String> A_profiles = Arrays.asList(AV_None, AV_AvailableInOffice, AV_AvailableOutOfOffice, AV_Busy, AV_Unavailable);
	
	private static final String TAG = "ccbw3." + CommPilotExpress.class.getSimpleName();
	
	public String profile;
	
	public CommPilotExpress (String rawXML)
	{
		try 
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(rawXML));
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, kServiceName);
			
			int eventType = parser.getEventType();
			String text = "";
			
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				String name = parser.getName();
				
				if (eventType == XmlPullParser.TEXT) text = parser.getText();
				else if (eventType == XmlPullParser.END_TAG)
				{
					if (A_profile.equals(name))	profile = text;
				}
				
				eventType = parser.next();
			}
		}
		catch (NullPointerException e) { Log.d(TAG, "CommPilotExpress(" + rawXML + ").NullPointerException: " + e.getMessage()); }
		catch (XmlPullParserException e) { Log.d(TAG, "CommPilotExpress(" + rawXML + ").XmlPullParserException: " + e.getMessage()); }
		catch (IOException e) { Log.d(TAG, "CommPilotExpress(" + rawXML + ").IOException: " + e.getMessage()); }
	}
	
	/**
	 * A null profile maps to 0, the index of none. For example Busy gives 3, and text not in
	 * A_profiles gives -1.
	 */
	public int profile_index ()
	{
		return (profile != null) ? A_profiles.indexOf(profile) : 0;
	}

	public String toString ()
	{
		// Prints none when no profile was read, so the string never shows null.
		return (profile != null) ? "CommPilotExpress, profile" + ": " + profile : "CommPilotExpress, profile" + ": " + AV_None;
	}
}
