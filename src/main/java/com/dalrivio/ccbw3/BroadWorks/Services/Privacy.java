/*
 * Parses a Privacy XML response string into four privacy flags and a map of allowed users keyed by
 * userId. The constructor reads the parser's events in a single pass, keeping the latest text and
 * assigning it when the matching closing tag arrives. On each userDetails opening tag it hands the
 * same parser to the nested UserDetails constructor, which consumes that element and stops on its
 * closing tag before the outer loop advances. Parse errors are logged, and the object keeps
 * whatever it read up to that point.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Privacy
{
	private static final String kServiceName = "Privacy";
	private static final String TAG = "ccbw3." + Privacy.class.getSimpleName();

	public static final String A_allowedUsers = "allowedUsers";
	/**
	 * Starts empty with the object; entries go in under each user's userId, so a repeated userId
	 * replaces the earlier entry.
	 */
	public HashMap<String, UserDetails> allowedUsers = new HashMap<String, UserDetails>();
	public static final String A_isEnableDirectoryPrivacy = "isEnableDirectoryPrivacy";
	public boolean isEnableDirectoryPrivacy;
	public static final String A_isEnableAutoAttendantExtensionDialingPrivacy = "isEnableAutoAttendantExtensionDialingPrivacy";
	public boolean isEnableAutoAttendantExtensionDialingPrivacy;
	public static final String A_isEnableAutoAttendantNameDialingPrivacy = "isEnableAutoAttendantNameDialingPrivacy";
	public boolean isEnableAutoAttendantNameDialingPrivacy;
	public static final String A_isEnablePhoneStatusPrivacy = "isEnablePhoneStatusPrivacy";
	public boolean isEnablePhoneStatusPrivacy;
	
	public Privacy(String response) { 
		// <?xml version="1.0" encoding="ISO-8859-1"?><Privacy xmlns="" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:type="UserPrivacyGetResponse"><isEnableDirectoryPrivacy>false</isEnableDirectoryPrivacy></Privacy>
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			StringReader input = new StringReader(response);
			parser.setInput(input);
			// Moves to the first opening tag; require then throws XmlPullParserException unless
			// that tag is named Privacy, and the catch below logs it, leaving every flag false and
			// the map empty.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, kServiceName);
			int eventType = parser.getEventType();
			String text = "";		
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				String name = parser.getName();	
				if (eventType == XmlPullParser.TEXT)
				{
					text = parser.getText();
				}
				else if (eventType == XmlPullParser.START_TAG)
				{
					if (A_allowedUsers.equals(name))
					{
						// Each allowedUsers element starts the map afresh, so with several such
						// elements only the users from the last one remain.
						allowedUsers.clear();
					}
					if (UserDetails.A_userDetails.equals(name))
					{
						// Consumes events through the matching userDetails closing tag, so the
						// child elements inside it never reach this loop's END_TAG branch.
						UserDetails userDetails = new UserDetails(parser);
						if (allowedUsers != null)
							allowedUsers.put(userDetails.userId, userDetails);
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					if (A_isEnableDirectoryPrivacy.equals(name))
					{
						// Boolean.parseBoolean is true only for text equal to "true", ignoring
						// case; null or any other text gives false.
						isEnableDirectoryPrivacy = Boolean.parseBoolean(text);
					}
					else if (A_isEnableAutoAttendantExtensionDialingPrivacy.equals(name))
					{
						isEnableAutoAttendantExtensionDialingPrivacy = Boolean.parseBoolean(text);
					}
					else if (A_isEnableAutoAttendantNameDialingPrivacy.equals(name))
					{
						isEnableAutoAttendantNameDialingPrivacy = Boolean.parseBoolean(text);
					}
					else if (A_isEnablePhoneStatusPrivacy.equals(name))
					{
						isEnablePhoneStatusPrivacy = Boolean.parseBoolean(text);
					}
					// Cleared after every closing tag so that an element with no text of its own
					// parses as false instead of taking the previous element's value.
					text = null;
				}
				eventType = parser.next();
			}
		}
		catch (NullPointerException e)
		{
			Log.d(TAG, "Privacy(" + response + ").NullPointerException: " + e.getMessage());
		}
		catch (XmlPullParserException e)
		{
			Log.d(TAG, "Privacy(" + response + ").XmlPullParserException: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.d(TAG, "Privacy(" + response + ").IOException: " + e.getMessage());
		}
		// Runs even after a caught exception, so the log shows the partly filled state.
		Log.d(TAG, this.toString());
	}
	
	public String toString()
	{
		String result;
		result = A_isEnableDirectoryPrivacy + ": " + isEnableDirectoryPrivacy;
		result = result + ", " + A_isEnableAutoAttendantExtensionDialingPrivacy + ": " + isEnableAutoAttendantExtensionDialingPrivacy;
		result = result + ", " + A_isEnableAutoAttendantNameDialingPrivacy + ": " + isEnableAutoAttendantNameDialingPrivacy;
		result = result + ", " + A_isEnablePhoneStatusPrivacy + ": " + isEnablePhoneStatusPrivacy;
		if (allowedUsers != null)
		{
			result = result + ", " + A_allowedUsers +  ".size(): " + allowedUsers.size();
		}
		return result;
	}
	
	public static class UserDetails
	{
		public static final String A_userDetails = "userDetails";
		public static final String A_userId = "userId";
		public String userId;
		private static final String A_firstName = "firstName";
		public String firstName;
		private static final String A_lastName = "lastName";
		public String lastName;
		private static final String A_hiranganaLastName = "hiranganaLastName";
		public String hiranganaLastName;
		private static final String A_hiranganaFirstName = "hiranganaFirstName";
		public String hiranganaFirstName;
		private static final String A_extension = "extension";
		public String extension;
		
		public UserDetails(String userId)
		{
			this.userId = userId;
		}
		
		/**
		 * Expects the parser to sit on a userDetails opening tag. It reads the child elements and
		 * stops at the userDetails closing tag with the parser still on that event, so the
		 * caller's next() moves past it. If that closing tag is never seen, it reads to the end of
		 * the document.
		 */
		public UserDetails(XmlPullParser parser) throws NullPointerException, XmlPullParserException, IOException
		{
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
					if (A_userId.equals(name))
					{
						this.userId = text;
					}
					else if (A_firstName.equals(name))
					{
						this.firstName = text;
					}
					else if (A_lastName.equals(name))
					{
						this.lastName = text;
					}
					else if (A_hiranganaLastName.equals(name))
					{
						this.hiranganaLastName = text;
					}
					else if (A_hiranganaFirstName.equals(name))
					{
						this.hiranganaFirstName = text;
					}
					else if (A_extension.equals(name))
					{
						this.extension = text;
					}
					else if (A_userDetails.equals(name))
					{
						break;
					}
					text = null;
				}
				else if (eventType == XmlPullParser.START_TAG)
				{
					// Reset at each opening tag so that an empty child such as an empty extension
					// element sets its field to null.
					text = null;
				}
				eventType = parser.next();
			}
			Log.d(TAG, this.toString());
		}

		public String toString()
		{
			// Begins with userId, which is null if no userId element was read, and adds each name
			// only when it is present, e.g. "u1, Ann, Lee".
			String result = this.userId;
			if (this.firstName != null)
			{
				result = result + ", " + this.firstName;
			}
			if (this.lastName != null)
			{
				result = result + ", " + this.lastName;
			}
			return result;
		}
	}
}
