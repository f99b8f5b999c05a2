/*
 * Builds one media attachment from a messageMediaContent XML element. It keeps the element's
 * description, media type and Base64 content, and from the URL-decoded description it derives an
 * upper-case extension and a filename with path-like characters replaced. It can read from a
 * parser already inside the element, returning at the closing messageMediaContent tag so the
 * caller can keep reading, or from a whole XML string with that element as its root.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Base64;
import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageMediaContent {
	private static final String TAG = "ccbw3." + MessageMediaContent.class.getSimpleName();

    public static final String kServiceName = "messageMediaContent";
	public static final String A_messageMediaContent = "messageMediaContent";

	private static final String A_description = "description";
	private static final String A_mediaType = "mediaType";
	private static final String A_content = "content";

    public String description;
    public String filename;
    public String extension;
    public String mediaType;

    public String content;
    public byte[] decoded_content;

	/**
	 * Returns the text after the last dot: "greeting.wav" gives "wav" and "a.b.mp3" gives "mp3".
	 * Null, empty, no dot or a trailing dot all give "", never null, so callers can upper-case the
	 * result directly.
	 */
	String getExtensionFrom (String originalString) {
		String string = "";
	    if (originalString!=null && !originalString.equals("")) {
	    	int lastIndex=originalString.lastIndexOf(".");
	    	if (lastIndex!=-1) {
				string=originalString.substring(lastIndex+1);
	    	}
	    }
	    return string;
	}

    /**
     * text holds the latest character data and is cleared after each end tag, so a field takes the
     * text just before its own closing tag. Breaking at the closing messageMediaContent tag leaves
     * the parser on that event for the caller to advance.
     */
    public MessageMediaContent(XmlPullParser parser) throws XmlPullParserException, NullPointerException, IOException {

        int eventType = parser.getEventType();
        String text = "";

        while (eventType!= XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();

            if (eventType == XmlPullParser.TEXT) {
                text = parser.getText();

            } else if (eventType == XmlPullParser.START_TAG) {


            } else if (eventType == XmlPullParser.END_TAG) {
                if (A_description.equals(name)) {
                    description = URLDecoder.decode(text, "UTF-8");
                    extension = getExtensionFrom(description).toUpperCase();
					filename=description.replace("/", "_").replace("@", "_").replace(".wav", "").replace(".mp3", "").replace(".", "_");
                } else if (A_mediaType.equals(name)) {
                    mediaType = text;

                } else if (A_content.equals(name)) {
                    content = text;
                    decoded_content = Base64.decode(content, Base64.DEFAULT);
                } else if (kServiceName.equals(name)) {
                    break;
                }
                text = null;
            }
            eventType = parser.next();
        }
	    Log.d(TAG, toString());
    }


    public MessageMediaContent(String string) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(string));
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, kServiceName);

            int eventType = parser.getEventType();
            String text = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();

                if (eventType == XmlPullParser.TEXT) {
                    text = parser.getText();

                } else if (eventType == XmlPullParser.START_TAG) {


                } else if (eventType == XmlPullParser.END_TAG) {
                    if (A_description.equals(name)) {
						description = URLDecoder.decode(text, "UTF-8");
						extension=getExtensionFrom(description).toUpperCase();
						filename=description.replace("/", "_").replace("@", "_").replace(".wav", "").replace(".mp3", "").replace(".", "_");
						filename = filename + "." + extension;

                    } else if (A_mediaType.equals(name)) {
                        mediaType = text;

                    } else if (A_content.equals(name)) {
                        content = text;
						decoded_content = Base64.decode(content, Base64.DEFAULT);
                    }

                    text = null;
                }
                eventType = parser.next();
            }
        } catch (NullPointerException e) {
            // A failure stops parsing; fields set before it keep their values.
            Log.e(TAG, kServiceName + "(" + string + ").NullPointerException: " + e.getMessage());
        } catch (XmlPullParserException e) {
            Log.e(TAG, kServiceName + "(" + string + ").XmlPullParserException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, kServiceName + "(" + string + ").IOException: " + e.getMessage());
        }
	    Log.d(TAG, toString());
    }


    public String toString() {
        String string = kServiceName;

        if (filename != null) {
            string += ", filename: " + filename;
        }

        if (mediaType != null) {
            string += ", mediaType: " + mediaType;
        }

        if (content != null) {
            // The length shown is that of the Base64 text in content.
            string += ", content: " + content.length() + " bytes";
        } else {
            string += ", content is null";
        }

        return string;
    } // toString


}
