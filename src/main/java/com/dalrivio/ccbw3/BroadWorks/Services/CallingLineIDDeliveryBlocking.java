/*
 * Parses the calling line ID delivery blocking setting from an XML string, reading a single active
 * flag at the closing tag of its child element. A wrong root name, malformed XML or null input is
 * logged instead of thrown. In that case active keeps whatever was read before the failure, false
 * by default.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//Enabling / disabling of calling line ID restriction (CLIR). When enabled, calling line identity delivery blocking is invoked for all originating calls.  
public class CallingLineIDDeliveryBlocking
{
	public static final String kCallingLineIDDeliveryBlocking = "CallingLineIDDeliveryBlocking";
	public static final String A_active = "active";
	private static final String TAG = "ccbw3." + CallingLineIDDeliveryBlocking.class.getSimpleName();
	
	public boolean active;
	
	public CallingLineIDDeliveryBlocking (String rawXML)
	{
		try 
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(rawXML));
			parser.nextTag();
			// The root must be CallingLineIDDeliveryBlocking with no namespace prefix.
			parser.require(XmlPullParser.START_TAG, null, kCallingLineIDDeliveryBlocking);
			
			int eventType = parser.getEventType();
			String text = "";
			
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				String name = parser.getName();
				
				if (eventType == XmlPullParser.TEXT) text = parser.getText();
				else if (eventType == XmlPullParser.END_TAG)
				{
					// parseBoolean turns "true" in any letter case into true, and anything else,
					// including null, into false.
					if (A_active.equals(name)) active = Boolean.parseBoolean(text);
				}
				
				eventType = parser.next();				
			}
		}
		catch (NullPointerException e) { Log.d(TAG, "CallingLineIDDeliveryBlocking(" + rawXML + ").NullPointerException: " + e.getMessage()); }
		catch (XmlPullParserException e) { Log.d(TAG, "CallingLineIDDeliveryBlocking(" + rawXML + ").XmlPullParserException: " + e.getMessage()); }
		catch (IOException e) { Log.d(TAG, "CallingLineIDDeliveryBlocking(" + rawXML + ").IOException: " + e.getMessage()); }	
		// This sits after the try block, so it records the raw input and the final flag on success
		// and failure alike.
		Log.d(TAG, "CallingLineIDDeliveryBlocking(" + rawXML + "), active: " + active);
	}	
	
	public String toString ()
	{
		return "CallingLineIDDeliveryBlocking: " + active;
	}
	
}
