/*
 * Reads CLID policy settings from an XML pull parser the caller has already set up, consuming
 * events through the end of the document. The latest text event is stored and assigned when a
 * clidPolicy or useUserCLIDSetting closing tag arrives; text isn't reset at opening tags, so an
 * empty element takes the preceding text.
 */
package com.dalrivio.ccbw3.BroadWorks.OCI;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserCallProcessingGetPolicy {

	private static final String TAG = "ccbw3." + UserCallProcessingGetPolicy.class.getSimpleName();

	public String clidPolicy;
	public boolean useUserCLIDSetting;

	public UserCallProcessingGetPolicy(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		String text = "";
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();
			if (eventType == XmlPullParser.TEXT) {
				text = parser.getText();
			}
			else {
				if (eventType == XmlPullParser.END_TAG) {
					if ("clidPolicy".equals(name)) {
						clidPolicy = text;
					}
					else if ("useUserCLIDSetting".equals(name)) {
						useUserCLIDSetting = Boolean.parseBoolean(text);
					}
				}
			}
			eventType = parser.next();

		}

	}

	public String toString() {
		String result = "clidPolicy: " + clidPolicy;
		result += ", useUserCLIDSetting: " + useUserCLIDSetting;
		return result;
	}

}
