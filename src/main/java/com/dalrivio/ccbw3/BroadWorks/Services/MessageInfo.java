/*
 * Reads one message record from a pull parser the caller has already positioned, filling the
 * public fields from elements matched by name at their closing tags. Unlike the service classes,
 * it neither creates nor positions the parser, and it lets parser and number-format exceptions
 * reach the caller. Reading stops at the closing messageInfo tag, which leaves the parser on that
 * tag so the caller can continue with the surrounding document, or else at the end of the
 * document. The finished record is logged through toString.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Log;

import com.dalrivio.ccbw3.CCBWUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageInfo
{
	public static final String A_messageInfo = "messageInfo";
	public static final String kServiceName = "messageInfo";

	private static final String TAG = "ccbw3." + MessageInfo.class.getSimpleName();

	public static String kUnavailable		= "Unavailable";
	public static String A_duration			= "duration";
	public static String A_callingPartyInfo	= "callingPartyInfo";
	public static String A_address			= "address";
	public static String A_privacy			= "privacy";
	public static String A_userId			= "userId";
	public static String A_name				= "name";
	public static String A_time				= "time";
	public static String A_urgent			= "urgent";
	public static String A_confidential		= "confidential";
	public static String A_read				= "read";
	public static String A_video			= "video";
	public static String A_messageId		= "messageId";

	public int duration;
	public String callingPartyInfo_address;
	public String callingPartyInfo_name;
	public String callingPartyInfo_userId;
	public boolean callingPartyInfo_privacy;
	public long time;
	public boolean read;
	public boolean urgent;
	public boolean confidential;
	public boolean video;
	public MessageMediaContent messageMediaContent;
	public String messageId;
	public String error;

	/**
	 * read, urgent, confidential and privacy are set true whenever their element closes, whatever
	 * its text, and absent elements leave them false. Elements are matched by local name at any
	 * depth.
	 */
	public MessageInfo (XmlPullParser parser) throws XmlPullParserException, NullPointerException, IOException
	{
		int eventType = parser.getEventType();
		String text = "";

		while (eventType != XmlPullParser.END_DOCUMENT) 
		{
			String name = parser.getName();

			if (eventType == XmlPullParser.TEXT) text = parser.getText();
			else if (eventType == XmlPullParser.END_TAG)
			{
				// duration and time go through parseInt and parseLong, so a missing or non-numeric
				// value throws NumberFormatException to the caller.
				if (A_duration.equals(name)) duration = Integer.parseInt(text);
				else if (A_read.equals(name)) read = true;
				else if (A_urgent.equals(name)) urgent = true; 
				else if (A_confidential.equals(name)) confidential = true; 
				else if (A_address.equals(name)) callingPartyInfo_address = CCBWUtil.getInstance().getNumberPartFrom(text);
				else if (A_name.equals(name)) callingPartyInfo_name = text;
				else if (A_userId.equals(name)) callingPartyInfo_userId = text;
				else if (A_privacy.equals(name)) callingPartyInfo_privacy = true;
				else if (A_messageId.equals(name)) messageId = text;
				else if (A_time.equals(name)) time = Long.parseLong(text);
				else if (A_messageInfo.equals(name)) break;
				else if (name != null && text != null && text.length() > 0) Log.d(TAG, "unhandled element - " + name + " = " + text);
				// Text is cleared after each closing tag and at each opening tag, so an empty
				// element sees null.
				text = null;
			}
			else if (eventType == XmlPullParser.START_TAG) text = null;
			
			eventType = parser.next();				
		}
		
		Log.d(TAG, toString());
	}

	public String toString ()
	{
		// For example, a read message with no name or address prints messageInfo, read, 0, 0,
		// null.
		String result = kServiceName;
		if (callingPartyInfo_name != null) result += ", " + callingPartyInfo_name;
		if (callingPartyInfo_address != null) result += ", " + callingPartyInfo_address;
		if (read) result += ", read";
		if (urgent) result += ", urgent";
		if (confidential) result += ", confidential";
		result += ", " + time;
		result += ", " + duration;
		result += ", " + messageId;
		return result;
	}
}
