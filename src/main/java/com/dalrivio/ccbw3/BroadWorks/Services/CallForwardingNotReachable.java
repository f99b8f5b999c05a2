/*
 * Parses a not-reachable call-forwarding setting from an XML string in the constructor, filling an
 * active flag and a forwarding number from child elements matched by name at their closing tags.
 * It uses the same event loop as CallForwardingNoAnswer without the ring count: text is captured
 * on text events and cleared on opening tags. Malformed, wrongly rooted or null input is logged,
 * and the fields keep their defaults or the values read before the failure.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CallForwardingNotReachable


	{
		public static final String kServiceName = "CallForwardingNotReachable";
		public static final String A_active = "active";
		public static final String A_forwardToPhoneNumber ="forwardToPhoneNumber";
		private static final String TAG = "ccbw3." + CallForwardingNotReachable.class.getSimpleName();
		
		public boolean active;
		public String forwardToPhoneNumber;
	
		public CallForwardingNotReachable (String rawXML)
		{
			try 
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(new StringReader(rawXML));
				parser.nextTag();
				// The root element must be named CallForwardingNotReachable, or the resulting
				// XmlPullParserException ends parsing before any field is read.
				parser.require(XmlPullParser.START_TAG, null, kServiceName);
				
				int eventType = parser.getEventType();
				String text = "";
				

				while (eventType != XmlPullParser.END_DOCUMENT) 
				{
					String name = parser.getName();
					
					// Text is cleared at each opening tag, so an empty element gives null.
					if (eventType == XmlPullParser.TEXT) text = parser.getText();
					else if (eventType == XmlPullParser.START_TAG) text = null;
					else if (eventType == XmlPullParser.END_TAG)
					{
						if (A_active.equals(name)) 		 active = Boolean.parseBoolean(text);
						else if (A_forwardToPhoneNumber.equals(name)) forwardToPhoneNumber = text;
					}

					eventType = parser.next();
				}
			}
			catch (NullPointerException e) { Log.d(TAG, "CallForwardingNotReachable(" + rawXML + ").NullPointerException: " + e.getMessage()); }
			catch (XmlPullParserException e) { Log.d(TAG, "CallForwardingNotReachable(" + rawXML + ").XmlPullParserException: " + e.getMessage()); }
			catch (IOException e) { Log.d(TAG, "CallForwardingNotReachable(" + rawXML + ").IOException: " + e.getMessage()); }	
		}
		
		/**
		 * An unset number prints as null, for example CallForwardingNotReachable: false,
		 * forwardToPhoneNumber: null.
		 */
		public String toString ()
		{
			String result = "CallForwardingNotReachable: " + active;
			result += ", forwardToPhoneNumber: " + forwardToPhoneNumber;
			return result;
		}

}
