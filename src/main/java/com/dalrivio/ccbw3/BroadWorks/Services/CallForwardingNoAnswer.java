/*
 * Builds a call-forwarding-on-no-answer setting from an XML string by walking pull-parser events
 * in the constructor and copying the text of recognised child elements into the public fields. A
 * closing tag whose name matches one of the A_ constants takes the text read since the last
 * opening tag. Child order therefore does not matter, and a repeated element overwrites the
 * earlier value. Parse errors and null input are logged, not thrown, and the fields keep whatever
 * was set before the failure.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CallForwardingNoAnswer
{
	public static final String kServiceName = "CallForwardingNoAnswer";
	public static final String A_active = "active";
	public static final String A_numberOfRings = "numberOfRings";
	public static final String A_forwardToPhoneNumber = "forwardToPhoneNumber";
	private static final String TAG = "ccbw3." + CallForwardingAlways.class.getSimpleName();
	
	public boolean active;
	public int numberOfRings;
	public String forwardToPhoneNumber;
	
	public CallForwardingNoAnswer (String data)
	{
		try 
		{
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, a prefixed root keeps its prefix in the name and
			// fails the require check.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(data));
			// A root other than CallForwardingNoAnswer makes require throw; the catch below logs
			// it, so no field is set.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, kServiceName);
			
			int eventType = parser.getEventType();
			String text = "";
			
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				String name = parser.getName();
				
				// Only the most recent text is kept, and it is cleared at each opening tag, so an
				// empty element gives null.
				if (eventType == XmlPullParser.TEXT) text = parser.getText();
				else if (eventType == XmlPullParser.START_TAG) text = null;
				else if (eventType == XmlPullParser.END_TAG)
				{
					// parseBoolean gives true only for "true" in any letter case, so null from an
					// empty element gives false.
					if (A_active.equals(name)) 		 active = Boolean.parseBoolean(text);
					else if (A_numberOfRings.equals(name)) 
					{
						// Values outside 0 to 20 are clamped, so "25" becomes 20 and "-3" becomes
						// 0; empty or non-numeric text leaves it at 0.
						try { numberOfRings = Integer.parseInt(text); }
						catch (NumberFormatException e) { numberOfRings = 0; }
						if (numberOfRings < 0) numberOfRings = 0;
						if (numberOfRings > 20) numberOfRings = 20;
					}
					else if (A_forwardToPhoneNumber.equals(name)) forwardToPhoneNumber = text;
				}
				
				eventType = parser.next();
			}
		}
		catch (NullPointerException e) { Log.d(TAG, "CallForwardingNoAnswer(" + data + ").NullPointerException: " + e.getMessage()); }
		catch (XmlPullParserException e) { Log.d(TAG, "CallForwardingNoAnswer(" + data + ").XmlPullParserException: " + e.getMessage()); }
		catch (IOException e) { Log.d(TAG, "CallForwardingNoAnswer(" + data + ").IOException: " + e.getMessage()); }	
	}

	public String toString ()
	{
		String result = "CallForwardingNoAnswer: " + active;
		result += ", numberOfRings: " + numberOfRings;
		result += ", forwardToPhoneNumber: " + forwardToPhoneNumber;
		return result;
	}
	
}
