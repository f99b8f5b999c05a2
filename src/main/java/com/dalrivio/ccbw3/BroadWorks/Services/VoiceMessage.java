/*
 * Builds a voice message from an XML response whose root element must be VoiceMessage. The
 * constructor walks the document with a pull parser. At each messageInfo or messageMediaContent
 * start tag it hands the same parser to that type's constructor, and the outer loop continues from
 * wherever that constructor leaves the parser. Caught parse errors are logged and end parsing,
 * leaving unparsed parts null, and the toString summary is logged once the constructor finishes.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VoiceMessage {
    static private final String TAG = "ccbw3."+VoiceMessage.class.getSimpleName();

    /**
     * Root element name required by the parsing constructor and the first word of toString.
     */
    public static final String kServiceName = "VoiceMessage";

    // WARNING: When expected/accepted element is missing the Message is null so can cause NPE for caller

    public MessageMediaContent messageMediaContent;
    public MessageInfo messageInfo;
    public String error;

    /**
     * Leaves both parts null, so toString reports each of them as null.
     */
    public VoiceMessage() {
        messageMediaContent = null;
        messageInfo = null;
        error = null;
    }

    public VoiceMessage(String response) {
        try {
            String text=null;

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
            // Skips to the first start tag; require then throws XmlPullParserException unless that
            // tag is VoiceMessage, so a response with another root leaves both parts null.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, kServiceName);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.START_TAG:
                        // If an element appears more than once, the later one replaces the earlier
                        // part.
                        if ("messageInfo".equals(name)) {
                            messageInfo = new MessageInfo(parser);
                        }
                        if ("messageMediaContent".equals(name)) {
                            messageMediaContent = new MessageMediaContent(parser);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        text = null;
                        break;
                    default:
                        text = null;
                        break;
                }
                eventType = parser.next();
            }
        } catch (NullPointerException e) {
            // A null response lands here because the StringReader constructor dereferences it;
            // parts parsed before an exception keep their values.
            Log.e(TAG, "VoiceMessage(" + response + ").NullPointerException: " + e.getMessage());
        } catch (XmlPullParserException e) {
            Log.e(TAG, "VoiceMessage(" + response + ").XmlPullParserException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "VoiceMessage(" + response + ").IOException: " + e.getMessage());
        }
        Log.d(TAG, toString());
    }

    /**
     * Reports a missing part by name instead of calling its toString, so it works on a partly
     * parsed message.
     */
    @Override
    public String toString() {
        String text;
        if (messageInfo != null) {
            text = kServiceName + ", " + messageInfo.toString();
        } else {
            text = kServiceName + ", messageInfo is null";
        }
        if (messageMediaContent != null) {
            text += ", " + messageMediaContent.toString();
        } else {
            text += ", messageMediaContent is null";
        }
        return text;
    }
}
