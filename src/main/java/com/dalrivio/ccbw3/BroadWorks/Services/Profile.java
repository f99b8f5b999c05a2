/*
 * Parses a Profile XML response string into the user's identity, number and contact fields in one
 * pass over pull-parser events. Text from each TEXT event is held until the matching closing tag
 * names the field it belongs to. Children of a container such as additionalDetails are therefore
 * matched by name alone and need no special handling. After parsing, whether it succeeded or not,
 * the display name is built from the first and last names.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Profile 
{
	private static final String kSubscription = "Profile";
	private static final String TAG = "ccbw3." + Profile.class.getSimpleName();

	public static final String A_userId = "userId";
	public String userId;
	public static final String A_firstName = "firstName";
	public String firstName;
	public static final String A_lastName = "lastName";
	public String lastName;
	/**
	 * Derived rather than parsed: the first and last names joined by a space, or whichever one is
	 * present, or an empty string.
	 */
	public String name;
	public static final String A_groupId = "groupId";
	public String groupId;
	public static final String A_serviceProvider = "serviceProvider";
	public String serviceProvider;
	public static final String A_isEnterprise = "isEnterprise";
	public boolean isEnterprise;
	public static final String A_number = "number";
	public String number;
	public static final String A_extension = "extension";
	public String extension;
	public static final String A_passwordExpiresDays = "passwordExpiresDays";
	public int passwordExpiresDays;
	public static final String A_countryCode = "countryCode";
	/**
	 * A mutable static copy of the countryCode element name; the parser below matches on
	 * A_countryCode, not on this field.
	 */
	public static String kCountryCode = A_countryCode;
	public String countryCode;
	public static final String A_additionalDetails = "additionalDetails";
	public static final String A_mobile = "mobile";
	public String additionalDetails_mobile;
	public static final String A_department = "department";
	public String additionalDetails_department;
	public static final String A_emailAddress = "emailAddress";
	public String additionalDetails_emailAddress;

	public Profile(String response) { 
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			StringReader input = new StringReader(response);
			parser.setInput(input);
			// Positions on the root element; a root not named Profile throws
			// XmlPullParserException, which is logged, and then only the derived name gets set.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, kSubscription);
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
					// Cleared at each opening tag, so an empty element gives null.
					text = null;
					if (A_serviceProvider.equals(name))
					{
						// True exactly when the opening serviceProvider tag carries an
						// isEnterprise attribute; the attribute's value itself is not read.
						this.isEnterprise = parser.getAttributeValue(null, A_isEnterprise) != null;
					}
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
					else if (A_groupId.equals(name))
					{
						this.groupId = text;
					}
					else if (A_serviceProvider.equals(name))
					{
						this.serviceProvider = text;
					}
					else if (A_number.equals(name))
					{
						this.number = text;
					}
					else if (A_extension.equals(name))
					{
						this.extension = text;
					}
					else if (A_passwordExpiresDays.equals(name))
					{
						// Empty or non-numeric text leaves it at 0.
						try
						{
							this.passwordExpiresDays = Integer.valueOf(text);
						}
						catch (NumberFormatException e)
						{
							this.passwordExpiresDays = 0;
						}
					}
					else if (A_mobile.equals(name))
					{
						this.additionalDetails_mobile = text;
					}
					else if (A_department.equals(name))
					{
						this.additionalDetails_department = text;
					}
					else if (A_emailAddress.equals(name))
					{
						this.additionalDetails_emailAddress = text;
					}
					else if (A_countryCode.equals(name))
					{
						this.countryCode = text;
					}
				}
				eventType = parser.next();
			}
		}
		catch (NullPointerException e)
		{
			Log.d(TAG, "Profile(" + response + ").NullPointerException: " + e.getMessage());
		}
		catch (XmlPullParserException e)
		{
			Log.d(TAG, "Profile(" + response + ").XmlPullParserException: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.d(TAG, "Profile(" + response + ").IOException: " + e.getMessage());
		}
		
		// Runs after the try block, so a response that failed partway still gets a name from
		// whatever was read. For example, firstName Ann with lastName Lee gives "Ann Lee",
		// lastName Lee alone gives "Lee", and neither gives "".
		if (firstName != null)
		{
			name = firstName;
		}
		else
		{
			name = "";
		}
		if (lastName != null)
		{
			// The space is added only when a first name is already in place, so a last name alone
			// has no leading space.
			if (name.length() > 0)
			{
				name = name + " ";
			}
			name = name + lastName;
		}
	}
	
	public String toString()
	{
		String result;
		// The first and last names appear as "null" when absent. The other fields are appended
		// only when set, except passwordExpiresDays, which is always shown.
		result = name + " (" + firstName + ", " + lastName + ")";
		if (number != null)
		{
			result = result + ", " + A_number + ": " + number;
		}
		if (extension != null)
		{
			result = result + ", " + A_extension + ": " + extension;
		}
		if (additionalDetails_mobile != null)
		{
			result = result + ", " + A_mobile + ": " + additionalDetails_mobile;
		}
		if (additionalDetails_emailAddress != null)
		{
			result = result + ", email: " + additionalDetails_emailAddress;
		}
		if (countryCode != null)
		{
			result = result + ", " + A_countryCode + ": " + countryCode;
		}
		result = result + ", " + A_passwordExpiresDays + ": " + passwordExpiresDays;
		if (groupId != null)
		{
			result = result + ", " + A_groupId + ": " + groupId;
		}
		return result;
	}
}
