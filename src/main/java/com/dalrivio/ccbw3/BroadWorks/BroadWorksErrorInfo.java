/*
 * Reads a BroadWorks ErrorInfo XML body into summary, summaryEnglish and code. Parse problems are
 * logged and swallowed, so fields not yet reached stay null, or 0 for code.
 */
package com.dalrivio.ccbw3.BroadWorks;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BroadWorksErrorInfo {
    private final static String TAG = "ccbw3." + BroadWorksErrorInfo.class.getSimpleName();

    private static final String kErrorInfo = "ErrorInfo";
    private static final String kSummaryEnglish = "summaryEnglish";
    private static final String kSummary = "summary";
    private static final String kCode = "errorCode";
    
    public String summary;
    public String summaryEnglish;
    public int code;

    /**
     * A null array is treated as empty, and the bytes are decoded with the platform default
     * charset. Empty input fails at nextTag and leaves every field unset.
     */
    public BroadWorksErrorInfo(byte[] data) {
        this(new String(data == null ? new byte[0] : data));
    }

    public BroadWorksErrorInfo(String xml) {
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            p.setInput(new StringReader(xml));
            p.nextTag();
            // The root element must be ErrorInfo, otherwise require throws and the catch below
            // logs it.
            p.require(XmlPullParser.START_TAG, null, kErrorInfo);
            String kAttrib = "";
            int event = p.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = p.getName();
                if (event == XmlPullParser.TEXT) {
                    kAttrib = p.getText();
                } else if (event == XmlPullParser.START_TAG) {
                    // Clearing the text at each start tag makes an empty element read as null
                    // rather than the whitespace that preceded it.
                    kAttrib = null;
                } else if (event == XmlPullParser.END_TAG) {
                    // Tags are matched by name anywhere below the root; if one occurs twice, the
                    // later value wins.
                    if (kSummaryEnglish.equals(name)) {
                        summaryEnglish = kAttrib;
                    } else if (kSummary.equals(name)) {
                        summary = kAttrib;
                    } else if (kCode.equals(name)) {
                        // An empty or non-numeric errorCode leaves the code at 0.
                        try {
                            code = Integer.parseInt(kAttrib);
                        } catch (NumberFormatException e) {
                            code = 0;
                        }
                    }
                }
                event = p.next();
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "BroadWorksErrorInfo(" + xml + ").NullPointerException: " + e.getMessage());
        } catch (XmlPullParserException e) {
            Log.d(TAG, "BroadWorksErrorInfo(" + xml + ").XmlPullParserException: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "BroadWorksErrorInfo(" + xml + ").IOException: " + e.getMessage());
        }
    }
}
