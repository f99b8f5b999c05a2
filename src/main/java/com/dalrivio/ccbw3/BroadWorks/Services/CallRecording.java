/*
 * Reads a call recording configuration from an XML string. The constructor walks pull-parser
 * events, stores a recording mode string and an announcement flag when their closing tags appear,
 * then logs the result. The mode is kept as raw text, and recordingMode_index maps it to a
 * position in A_recordingModes for callers that work with indexes. Parse failures are logged
 * inside the constructor and do not reach the caller.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CallRecording
{
	public static final String kServiceName = "CallRecording";
	public static final String A_recordingMode = "recordingMode";
	public static final String A_playCallRecordingStartStopAnnouncement = "playCallRecordingStartStopAnnouncement";
 
	public static final String AV_recordingMode_never = "never";
	public static final String AV_recordingMode_always = "always";
	public static final String AV_recordingMode_on_demand = "on-demand";
	public static final String AV_recordingMode_always_pause_resume = "always-pause-resume";
	public static final String AV_recordingMode_on_demand_user_start = "on-demand-user-start";
	
	/**
	 * The list order defines the indexes returned by recordingMode_index: never is 0, always 1,
	 * on-demand 2, always-pause-resume 3, on-demand-user-start 4.
	 */
	public static final List<String> A_recordingModes = Arrays.asList(AV_recordingMode_never, AV_recordingMode_always, AV_recordingMode_on_demand, AV_recordingMode_always_pause_resume, AV_recordingMode_on_demand_user_start);
	
	private static final String TAG = "ccbw3." + CallRecording.class.getSimpleName();
	
	public String recordingMode = null;
	public boolean playCallRecordingStartStopAnnouncement;
	
	public CallRecording (String rawXML)
	{
		try 
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(rawXML));
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, kServiceName);
			
			int eventType = parser.getEventType();
			String text = "";
			
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				String name = parser.getName();
				
				if (eventType == XmlPullParser.TEXT) text = parser.getText();
				else if (eventType == XmlPullParser.END_TAG)
				{
					if (A_recordingMode.equals(name)) recordingMode = text;
					else if (A_playCallRecordingStartStopAnnouncement.equals(name)) playCallRecordingStartStopAnnouncement = Boolean.parseBoolean(text);
					// Text is reset after each closing tag, so one element's value does not carry
					// past its own end tag.
					text = null;
				}
				
				eventType = parser.next();
			}
		}
		catch (NullPointerException e) { Log.d(TAG, "CallRecording(" + rawXML + ").NullPointerException: " + e.getMessage()); }
		catch (XmlPullParserException e) { Log.d(TAG, "CallRecording(" + rawXML + ").XmlPullParserException: " + e.getMessage()); }
		catch (IOException e) { Log.d(TAG, "CallRecording(" + rawXML + ").IOException: " + e.getMessage()); }	
		// This runs after the try block even when parsing failed, so the log shows whatever fields
		// were set.
		Log.d(TAG, toString());
	}
	
	/**
	 * A null mode gives 0, the index of never. A mode not in the list, compared case-sensitively,
	 * gives -1, so the result can be negative.
	 */
	public int recordingMode_index ()
	{
		return (recordingMode != null) ? A_recordingModes.indexOf(recordingMode) : 0;
	}
	
	public String toString ()
	{
		String result = "CallRecording: ";
		if (recordingMode != null) result += ", recordingMode: " + recordingMode;
		result += ", playCallRecordingStartStopAnnouncement: " + playCallRecordingStartStopAnnouncement;
		return result;
	}
}
