/*
 * Parses a conference state document whose root element is a lowercase conference, copying the
 * text of its appearance and state elements into string fields at their closing tags. Both fields
 * stay null when their element is missing or parsing fails, and failures are logged through
 * android.util.Log. AV_state_active gives callers a value to compare state against.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Conference
{
	public static final String A_conference = "conference";
	public static final String A_appearance = "appearance";
	public static final String A_state = "state";
	
	public static final String AV_state_active = "Active";

	private static final String TAG = "ccbw3." + Conference.class.getSimpleName();

	public String appearance;
	public String state;

	public Conference (String rawXML)
	{
		try 
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(rawXML));
			parser.nextTag();
			// Namespace processing is off, so the root must be exactly conference with no prefix;
			// otherwise require throws and neither field is set.
			parser.require(XmlPullParser.START_TAG, null, A_conference);

			int eventType = parser.getEventType();
			String text = "";

			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				String name = parser.getName();

				if (eventType == XmlPullParser.TEXT) text = parser.getText();
				else if (eventType == XmlPullParser.END_TAG)
				{
					if (A_appearance.equals(name)) appearance = text;
					else if (A_state.equals(name)) state = text;
				}
				
				eventType = parser.next();
			}
		}
		catch (NullPointerException e) { Log.d(TAG, "Conference(" + rawXML + ").NullPointerException: " + e.getMessage()); }
		catch (XmlPullParserException e) { Log.d(TAG, "Conference(" + rawXML + ").XmlPullParserException: " + e.getMessage()); }
		catch (IOException e) { Log.d(TAG, "Conference(" + rawXML + ").IOException: " + e.getMessage()); }
	}
	
}
