/*
 * Reads an error report from a pull parser: the constructor walks every remaining event to the end
 * of the document, keeps the latest text, and stores it into summary or summaryEnglish when the
 * matching end tag closes; toString only formats the result.
 */
package com.dalrivio.ccbw3.BroadWorks.OCI;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ErrorResponse {

    //
    // report typed data
    //
    public String summary;
    public String summaryEnglish;

    public ErrorResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        //
        // Data elements + tags
        //
        int event = parser.getEventType();
        // value keeps the last text seen and starts empty, so a tag that closes with no text of
        // its own gets the text read before it.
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
                if ("summary".equals(name)) {
                    summary = value;
                }
                else if ("summaryEnglish".equals(name)) {
                    summaryEnglish = value;
                }
            }

            event = parser.next();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("summary: ").append(summary);
        sb.append(", summaryEnglish: ").append(summaryEnglish);

        return sb.toString();
    }
}
