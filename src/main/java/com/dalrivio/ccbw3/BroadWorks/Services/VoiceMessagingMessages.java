/*
 * Parses a list of voice messages from a response rooted at VoiceMessagingMessages and offers
 * lookup by message id. The constructor walks the document with a pull parser. At each messageInfo
 * start tag it passes the shared parser to the MessageInfo constructor and appends the result, and
 * the outer loop continues from wherever that constructor leaves the parser. Caught errors are
 * logged and stop parsing, keeping the messages read so far.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VoiceMessagingMessages {
    static private final String TAG = "ccbw3."+VoiceMessagingMessages.class.getSimpleName();

    public static final String kServiceName = "VoiceMessagingMessages";

    public static final String A_messageInfoList = "messageInfoList";

    /**
     * Never null after construction: it is created before parsing and only ever replaced by a new
     * empty list.
     */
    public List<MessageInfo> messageInfoList;

    /**
     * Linear search returning the first entry whose messageId equals the argument, or null if none
     * matches; messageId must be non-null because equals is called on it, while entries with a
     * null messageId simply do not match.
     */
    public MessageInfo findMessageWith(String messageId) {
        if (messageInfoList != null) {
            for (MessageInfo info : messageInfoList) {
                if (messageId.equals(info.messageId)) {
                    return info;
                }
            }
        }
        return null;
    }

    public VoiceMessagingMessages(String response) {
        // Created before parsing, so a response without a messageInfoList element still collects
        // messageInfo entries and a failed parse leaves an empty list.
        messageInfoList = new ArrayList<>();
        Log.d(TAG, "VoiceMessagingMessages(), with xml: "+response);
        try {
            String text=null;

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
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
                        if (A_messageInfoList.equals(name)) {
                            // Each messageInfoList start tag begins a fresh list, dropping entries
                            // parsed before it; e.g. two lists in one response keep only the
                            // second list's messages.
                            messageInfoList = new ArrayList<>();
                        }
                        if ("messageInfo".equals(name)) {
                            MessageInfo info = new MessageInfo(parser);
                            messageInfoList.add(info);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        text = null;
                        break;
                }
                eventType = parser.next();
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "VoiceMessagingMessages(" + response + ").NullPointerException: " + e.getMessage());
        } catch (XmlPullParserException e) {
            Log.e(TAG, "VoiceMessagingMessages(" + response + ").XmlPullParserException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "VoiceMessagingMessages(" + response + ").IOException: " + e.getMessage());
        }
        Log.d(TAG, toString());
    }

    /**
     * Reports only the count, e.g. "VoiceMessagingMessages, messageInfoList.size(): 3".
     */
    @Override
    public String toString() {
        String text = kServiceName;
        if (messageInfoList != null) {
            text += ", " + A_messageInfoList + ".size(): " + messageInfoList.size();
        } else {
            text += ", " + A_messageInfoList + " is null";
        }
        return text;
    }
}
