/*
 * Parses a RemoteOffice XML response string into the remote office number and its active flag.
 * Text from each TEXT event is kept until a closing tag names the field it belongs to. Errors are
 * logged, and the object is left holding its defaults or whatever was read.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RemoteOffice 
{
	private static final String kRemoteOffice = "RemoteOffice";
	private static final String TAG = "ccbw3." + RemoteOffice.class.getSimpleName();
	
	public static final String A_remoteOfficeNumber = "remoteOfficeNumber";
	public String remoteOfficeNumber;
	public static final String A_active = "active";
	public boolean active;
	
	public RemoteOffice(String response) { 
		// <?xml version="1.0" encoding="ISO-8859-1"?><RemoteOffice xmlns="" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:type="GroupRemoteOfficeGetResponse17sp1">
		// <remoteOfficeNumber>...</remoteOfficeNumber><active>true</active>
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			StringReader input = new StringReader(response);
			parser.setInput(input);
			parser.nextTag();
			// A root element not named RemoteOffice throws XmlPullParserException, which is caught
			// below, so remoteOfficeNumber stays null and active stays false.
			parser.require(XmlPullParser.START_TAG, null, kRemoteOffice);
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
					if (A_remoteOfficeNumber.equals(name))
					{
						this.remoteOfficeNumber = text;
					}
					else if (A_active.equals(name))
					{
						// Only text equal to "true", in any letter case, makes the flag true.
						this.active = Boolean.parseBoolean(text);
					}
				}
				eventType = parser.next();
			}
		}
		catch (NullPointerException e)
		{
			Log.d(TAG, "RemoteOffice(" + response + ").NullPointerException: " + e.getMessage());
		}
		catch (XmlPullParserException e)
		{
			Log.d(TAG, "RemoteOffice(" + response + ").XmlPullParserException: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.d(TAG, "RemoteOffice(" + response + ").IOException: " + e.getMessage());
		}
	}
	
	public String toString()
	{
		String result;
		// Gives, for example, "RemoteOffice: true, remoteOfficeNumber: null" when no number was
		// read.
		result = kRemoteOffice + ": " + this.active;
		result = result + ", " + A_remoteOfficeNumber + ": " + this.remoteOfficeNumber;
		return result;
	}
}
