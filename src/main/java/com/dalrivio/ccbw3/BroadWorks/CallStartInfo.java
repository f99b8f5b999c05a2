/*
 * Parses a small XML document whose root element is CallStartInfo into a call id and an external
 * tracking id. All parsing happens in the constructor, and failures are logged rather than thrown.
 */
package com.dalrivio.ccbw3.BroadWorks;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CallStartInfo {
	private static final String TAG = "ccbw3." + CallStartInfo.class.getSimpleName();
	public static final String kServiceName = "CallStartInfo";
	public String callId;
	public String externalTrackingId;		// A string identifying the call in an external system

	
	/**
	 * Element names are matched wherever they occur below the root, with no nesting check, so a
	 * repeated element overwrites the earlier value. If the root is not CallStartInfo, require
	 * throws, the error is logged, and both fields stay null.
	 */
	public CallStartInfo(String xml) {
		
		try{
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, element names are compared exactly as written, prefix
            // included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader( xml ));
            parser.nextTag();	// Move to the first start tag, which must be <CallStartInfo>
            parser.require(XmlPullParser.START_TAG, null, kServiceName);

            int eventType = parser.getEventType();
    		String tagName = "";
    		String text = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
            	tagName = parser.getName();
                if (eventType == XmlPullParser.TEXT) {
                    text = parser.getText();
                } else if (eventType == XmlPullParser.END_TAG) {
                    if ("callId".equals(tagName)) {
                    	callId = text;
                    } else if ("externalTrackingId".equals(tagName)) {
                    	externalTrackingId = text;
                    }
                }
                // Unlike Call, this loop reads on to the end of the document rather than stopping
                // at a closing tag.
                eventType = parser.next();
            } // while
		
            
    	} catch (NullPointerException e) {
    		Log.e(TAG, "CallStartInfo("+xml+")."+"NullPointerException: " + e.getMessage());
		} catch (XmlPullParserException e) {
    		 Log.e(TAG, "CallStartInfo("+xml+")."+"XmlPullParserException: " + e.getMessage());
		} catch (IOException e) {
            Log.e(TAG, "CallStartInfo("+xml+")."+"IOException: " + e.getMessage());
		}
		// The result is logged whether or not parsing succeeded.
		Log.d(TAG,toString());
	}
	
	public String toString() {
		String s = "callId: " + callId;
		if (externalTrackingId != null) s += ", externalTrackingId: " + externalTrackingId;
		return s;
	}
	
}
