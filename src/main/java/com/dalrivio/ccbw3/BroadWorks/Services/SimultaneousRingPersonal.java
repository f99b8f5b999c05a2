/*
 * Parses a SimultaneousRingPersonal XML response string into the active flag, the incoming-calls
 * setting and a list of ring locations. One pull-parser loop tracks the location being built: a
 * simRingLocation opening tag starts a new one, and the address and answerConfirmationRequired
 * closing tags fill it in. Its own closing tag appends it to the list, which the simRingLocations
 * opening tag creates. Parse errors are logged, and the object keeps whatever was read.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SimultaneousRingPersonal {
	private static final String kServiceName = "SimultaneousRingPersonal";
	private static final String TAG = "ccbw3." + CallForwardingAlways.class.getSimpleName();

	public static final String A_active = "active";
	public boolean active;
	public static final String A_incomingCalls = "incomingCalls";
	public String incomingCalls;
	public int numberOfRings;

	public static final String A_simRingLocations = "simRingLocations";
	/**
	 * Stays null when the response has no simRingLocations element.
	 */
	public ArrayList<SimRingLocation> simRingLocations;
	public static final String A_simRingLocation = "simRingLocation";
	public static final String A_address = "address";
	public static final String A_answerConfirmationRequired = "answerConfirmationRequired";

	public class SimRingLocation
	{
		public String address;
		public boolean answerConfirmationRequired;
		
		public String toString()
		{
			String result = this.address + ", " + A_answerConfirmationRequired + ": " + answerConfirmationRequired;
			return result;
		}
	}

	public SimultaneousRingPersonal(String response) { 
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			StringReader input = new StringReader(response);
			parser.setInput(input);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, kServiceName);
			int eventType = parser.getEventType();
			String text = "";
			// Holds the location currently being filled. It is not cleared after being appended,
			// so it stays set until the next simRingLocation opening tag.
			SimRingLocation simringlocation = null;
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				String name = parser.getName();	
				if (eventType == XmlPullParser.TEXT)
				{
					text = parser.getText();
				}
				else if (eventType == XmlPullParser.START_TAG)
				{
					if (A_simRingLocation.equals(name))
					{
						simringlocation = new SimRingLocation();
					}
					if (A_simRingLocations.equals(name))
					{
						this.simRingLocations = new ArrayList<SimRingLocation>();
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					// The active and incomingCalls names are checked before the location branch,
					// so elements with those names are taken as top-level fields wherever they
					// appear.
					if (A_active.equals(name))
					{
						this.active = Boolean.parseBoolean(text);
					}
					else if (A_incomingCalls.equals(name))
					{
						this.incomingCalls = text;
					}
					else if (A_simRingLocation.equals(name))
					{
						// Appends the current object; the list must already exist, created by the
						// simRingLocations opening tag.
						simRingLocations.add(simringlocation);
					}
					else if (simringlocation != null)
					{
						if (A_address.equals(name))
						{
							simringlocation.address = text;
						}
						else if (A_answerConfirmationRequired.equals(name))
						{
							simringlocation.answerConfirmationRequired = Boolean.parseBoolean(text);
						}
					}
					text = null;
				}
				eventType = parser.next();
			}
		}
		catch (NullPointerException e)
		{
			Log.d(TAG, "SimultaneousRingPersonal(" + response + ").NullPointerException: " + e.getMessage());
		}
		catch (XmlPullParserException e)
		{
			Log.d(TAG, "SimultaneousRingPersonal(" + response + ").XmlPullParserException: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.d(TAG, "SimultaneousRingPersonal(" + response + ").IOException: " + e.getMessage());
		}
	}
	
	public String toString()
	{
		String result;
		result = kServiceName + " " + this.active;
		result = result + ", " + A_incomingCalls + ": " + this.incomingCalls;
		// Reports the count, e.g. ", 2 simRingLocations", and treats a null list and an empty one
		// alike.
		if (this.simRingLocations != null && this.simRingLocations.size() > 0)
		{
			result = result + ", " + this.simRingLocations.size() + " simRingLocations";
		}					
		else
		{
			result = result + ", no simRingLocations";
		}
		return result;
	}
	
	/**
	 * These are the expected text values of incomingCalls, which is stored as the raw string; the
	 * last two constants hold identical text.
	 */
	public final static String AV_incomingCalls_Ring_for_all_Incoming_Calls = "Ring for all Incoming Calls";
	public final static String AV_incomingCalls_Do_not_Ring_if_on_a_Call = "Do not Ring if on a Call";
	public final static String AV_Do_not_Ring_if_on_a_Call = "Do not Ring if on a Call";
}
