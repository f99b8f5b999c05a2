/*
 * Reads a reply from the parser's current position to the end of the document, keeping the text of
 * its version element.
 */
package com.dalrivio.ccbw3.BroadWorks.OCI;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SystemSoftwareVersion {
	
	public String version;
	
	public SystemSoftwareVersion(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType = xpp.getEventType();
		String value = "";
		String tag = "";
		while (eventType != XmlPullParser.END_DOCUMENT) {
			tag = xpp.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				break;
			case XmlPullParser.TEXT:
				value = xpp.getText();
				break;
			case XmlPullParser.END_TAG:
				if ("version".equals(tag)) {
					version = value;
				}
				// Clearing value at each end tag keeps text read before an earlier closing tag
				// from reaching version.
				value = null;
				break;
			}
			eventType = xpp.next();
		}
	}
	
	public String toString() {
		// Returns null when no version element was read.
		return version;
	}

}
