/*
 * Parses a do not disturb setting from an XML string, turning the text of its active and
 * ringSplash elements into booleans when their closing tags are reached. The two elements can come
 * in any order, since each is matched by name. Errors are logged, not thrown, and any flag not yet
 * read stays false.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DoNotDisturb
{
	public static final String kDoNotDisturb = "DoNotDisturb";
	public static final String A_active = "active";
	public static final String A_ringSplash = "ringSplash";
	
	private static final String TAG = "ccbw3." + DoNotDisturb.class.getSimpleName();
	
	public boolean active;
	public boolean ringSplash;
	
	public DoNotDisturb (String rawXML)
	{
		try 
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(rawXML));
			parser.nextTag();
			// Requires the root DoNotDisturb; any other root throws and is logged, leaving both
			// flags false.
			parser.require(XmlPullParser.START_TAG, null, kDoNotDisturb);
			
			int eventType = parser.getEventType();
			String text = "";
			
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				String name = parser.getName();
				
				if (eventType == XmlPullParser.TEXT) text = parser.getText();
				else if (eventType == XmlPullParser.END_TAG)
				{
					// parseBoolean accepts "true" in any letter case; other text or null gives
					// false.
					if (A_active.equals(name)) active = Boolean.parseBoolean(text);
					else if (A_ringSplash.equals(name)) ringSplash = Boolean.parseBoolean(text);
				}
				
				eventType = parser.next();				
			}
		}
		catch (NullPointerException e) { Log.d(TAG, "DoNotDisturb(" + rawXML + ").NullPointerException: " + e.getMessage()); }
		catch (XmlPullParserException e) { Log.d(TAG, "DoNotDisturb(" + rawXML + ").XmlPullParserException: " + e.getMessage()); }
		catch (IOException e) { Log.d(TAG, "DoNotDisturb(" + rawXML + ").IOException: " + e.getMessage()); }	
	}
	
	/**
	 * For example: DoNotDisturb: true, ringSplash: false.
	 */
	public String toString ()
	{
		String result = "DoNotDisturb: " + active;
		result += ", ringSplash: " + ringSplash;
		return result;
	}
}
