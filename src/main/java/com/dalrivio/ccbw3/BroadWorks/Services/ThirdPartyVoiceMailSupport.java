/*
 * Parses a ThirdPartyVoiceMailSupport XML response string into its active flag, four
 * redirect-to-voice-mail flags and the no-answer ring count. One pass over pull-parser events
 * keeps the latest text, assigns it when the matching closing tag arrives, and then resets it.
 * Failures are logged, and the resulting state is logged at the end in either case.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThirdPartyVoiceMailSupport 
{
	private static final String TAG = "ccbw3." + ThirdPartyVoiceMailSupport.class.getSimpleName();

	public static final String A_ThirdPartyVoiceMailSupport = "ThirdPartyVoiceMailSupport";	
	public static final String A_active = "active";
	public boolean active;
	public static final String A_alwaysRedirectToVoiceMail = "alwaysRedirectToVoiceMail";
	public boolean alwaysRedirectToVoiceMail;
	public static final String A_busyRedirectToVoiceMail = "busyRedirectToVoiceMail";
	public boolean busyRedirectToVoiceMail;
	public static final String A_noAnswerRedirectToVoiceMail = "noAnswerRedirectToVoiceMail";
	public boolean noAnswerRedirectToVoiceMail;
	public static final String A_noAnswerNumberOfRings = "noAnswerNumberOfRings";
	public int noAnswerNumberOfRings;
	public static final String A_outOfPrimaryZoneRedirectToVoiceMail = "outOfPrimaryZoneRedirectToVoiceMail";
	public boolean outOfPrimaryZoneRedirectToVoiceMail;
	
	public ThirdPartyVoiceMailSupport(String response) {
		// <ThirdPartyVoiceMailSupport><active>false</active><alwaysRedirectToVoiceMail>false</alwaysRedirectToVoiceMail>
		// <busyRedirectToVoiceMail>false</busyRedirectToVoiceMail><noAnswerRedirectToVoiceMail>false</noAnswerRedirectToVoiceMail>
		// <noAnswerNumberOfRings>2</noAnswerNumberOfRings><outOfPrimaryZoneRedirectToVoiceMail>false</outOfPrimaryZoneRedirectToVoiceMail></ThirdPartyVoiceMailSupport>
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			StringReader input = new StringReader(response);
			parser.setInput(input);
			parser.nextTag();
			// Throws XmlPullParserException unless the first element is
			// ThirdPartyVoiceMailSupport; the exception is caught below, leaving every flag false
			// and the ring count at 0.
			parser.require(XmlPullParser.START_TAG, null, A_ThirdPartyVoiceMailSupport);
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
					if (A_active.equals(name))
					{
						this.active = Boolean.parseBoolean(text);
					}
					else if (A_noAnswerNumberOfRings.equals(name))
					{
						// The text must be a decimal integer such as "2". Null or any other text
						// makes parseInt throw NumberFormatException, which none of the catch
						// blocks below handles, so it leaves the constructor.
						this.noAnswerNumberOfRings = Integer.parseInt(text);
					}
					else if (A_outOfPrimaryZoneRedirectToVoiceMail.equals(name))
					{
						this.outOfPrimaryZoneRedirectToVoiceMail = Boolean.parseBoolean(text);
					}
					else if (A_alwaysRedirectToVoiceMail.equals(name))
					{
						this.alwaysRedirectToVoiceMail = Boolean.parseBoolean(text);
					}
					else if (A_busyRedirectToVoiceMail.equals(name))
					{
						this.busyRedirectToVoiceMail = Boolean.parseBoolean(text);
					}
					else if (A_noAnswerRedirectToVoiceMail.equals(name))
					{
						this.noAnswerRedirectToVoiceMail = Boolean.parseBoolean(text);
					}
					// Cleared so that an element without text, such as an empty active element,
					// parses as false instead of taking the previous value.
					text = null;
				}
				eventType = parser.next();
			}
		}
		catch (NullPointerException e)
		{
			Log.d(TAG, "VoiceMessaging(" + response + ").NullPointerException: " + e.getMessage());
		}
		catch (XmlPullParserException e)
		{
			Log.d(TAG, "VoiceMessaging(" + response + ").XmlPullParserException: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.d(TAG, "VoiceMessaging(" + response + ").IOException: " + e.getMessage());
		}
		// Also reached after a caught exception, so the log shows the defaults or partial values.
		Log.d(TAG, this.toString());
	}
	
	public String toString()
	{
		String result;
		// Builds name: value pairs joined by commas, e.g. "active: false,
		// alwaysRedirectToVoiceMail: false" followed by the remaining flags and the ring count.
		result = A_active + ": " + this.active;
		result = result + ", " + A_alwaysRedirectToVoiceMail + ": " + this.alwaysRedirectToVoiceMail;
		result = result + ", " + A_busyRedirectToVoiceMail + ": " + this.busyRedirectToVoiceMail;
		result = result + ", " + A_noAnswerRedirectToVoiceMail + ": " + this.noAnswerRedirectToVoiceMail;
		result = result + ", " + A_noAnswerNumberOfRings + ": " + this.noAnswerNumberOfRings;
		return result;
	}

}
