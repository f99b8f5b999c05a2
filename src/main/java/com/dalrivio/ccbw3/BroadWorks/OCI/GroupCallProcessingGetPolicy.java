/*
 * Reads a group's call-processing policy from a pull parser, walking every remaining event to the
 * end of the document and assigning the latest text when a clidPolicy or useGroupCLIDSetting end
 * tag closes; a repeated tag overwrites the earlier value, and toString only formats the two
 * fields.
 */
package com.dalrivio.ccbw3.BroadWorks.OCI;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupCallProcessingGetPolicy {
    private static final String TAG = "ccbw3." + GroupCallProcessingGetPolicy.class.getSimpleName();

    //
    // report typed data
    //
    public String clidPolicy;
    public boolean useGroupCLIDSetting;

    public GroupCallProcessingGetPolicy(XmlPullParser parser) throws XmlPullParserException, IOException {
        //
        // Data elements + tags
        //
        int event = parser.getEventType();
        String name, value = "";

        //
        // Process response
        //
        while (event != XmlPullParser.END_DOCUMENT) {
            name = parser.getName();

            if (event == XmlPullParser.TEXT) {
                value = parser.getText();
            }
            else if (event == XmlPullParser.END_TAG) {
                if ("clidPolicy".equals(name)) { // String
                    clidPolicy = value;
                }
                else if ("useGroupCLIDSetting".equals(name)) { // Boolean
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other text gives false, and the field also stays false if the tag never
                    // appears.
                    useGroupCLIDSetting = Boolean.parseBoolean(value);
                }
            }

            event = parser.next();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("clidPolicy: ").append(clidPolicy);
        sb.append(", useGroupCLIDSetting: ").append(useGroupCLIDSetting);

        return sb.toString();
    }
}
