/*
 * Parses a voice messaging greetings response whose root element must be VoiceMessagingGreetings.
 * A pull-parser loop stores scalar settings at their end tags from the latest text event. At the
 * start tag of each of the four personal file elements, it instead hands the shared parser to
 * parseFile, which consumes that element's children and returns an AudioFile. The outer loop then
 * steps past the file's end tag. Caught parse errors are logged and stop parsing, leaving later
 * fields at defaults, and the toString summary is logged after parsing.
 */
package com.dalrivio.ccbw3.BroadWorks.Services;

import android.util.Xml;

import com.dalrivio.ccbw3.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VoiceMessagingGreetings {
    static private final String TAG = "ccbw3."+VoiceMessagingGreetings.class.getSimpleName();

    /**
     * Root element name that require checks before the loop starts.
     */
    public static final String A_VoiceMessagingGreetings = "VoiceMessagingGreetings";

    public static final String A_busyAnnouncementSelection = "busyAnnouncementSelection";
    public static final String A_noAnswerAnnouncementSelection = "noAnswerAnnouncementSelection";
    public static final String A_busyPersonalAudioFile = "busyPersonalAudioFile";
    public static final String A_noAnswerPersonalAudioFile = "noAnswerPersonalAudioFile";
    public static final String A_busyPersonalVideoFile = "busyPersonalVideoFile";
    public static final String A_noAnswerPersonalVideoFile = "noAnswerPersonalVideoFile";
    public static final String A_disableExtendedAwayMessageDeposit = "disableExtendedAwayMessageDeposit";
    public static final String A_enableExtendedAwayGreeting = "enableExtendedAwayGreeting";
    public static final String A_noAnswerNumberOfRings = "noAnswerNumberOfRings";
    public static final String A_disableMessageDeposit = "disableMessageDeposit";
    public static final String A_disableMessageDepositAction = "disableMessageDepositAction";
    public static final String A_greetingOnlyForwardDestination = "greetingOnlyForwardDestination";

    /**
     * Child element names recognized only by parseFile, inside a personal file element.
     */
    public static final String A_description = "description";
    public static final String A_mediaType = "mediaType";

    /**
     * Values the announcement selection elements can carry; the parser stores the text as it
     * arrives without comparing it to these.
     */
    public static final String AV_Personal = "Personal";
    public static final String AV_Default = "Default";

    // WARNING: When expected/accepted element is missing the Message is null so can cause NPE for caller
    public String busyAnnouncementSelection;
    public String noAnswerAnnouncementSelection;
    /**
     * Each file stays null until its element is parsed; the video fields use the same AudioFile
     * type and are filled the same way from description and mediaType.
     */
    public AudioFile busyPersonalAudioFile;
    public AudioFile noAnswerPersonalAudioFile;
    public AudioFile busyPersonalVideoFile;
    public AudioFile noAnswerPersonalVideoFile;
    public boolean disableExtendedAwayMessageDeposit;
    public boolean enableExtendedAwayGreeting;
    public int noAnswerNumberOfRings;
    public boolean disableMessageDeposit;
    public boolean disableMessageDepositAction;
    public String greetingOnlyForwardDestination;

    public VoiceMessagingGreetings(String response) {
        try {
            // Latest text event, cleared to null at each end tag so a value belongs only to the
            // element that closes next.
            String text="";

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
            parser.nextTag();
            // Throws XmlPullParserException unless the first element is VoiceMessagingGreetings,
            // in which case every field keeps its default.
            parser.require(XmlPullParser.START_TAG, null, A_VoiceMessagingGreetings);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.START_TAG:
                        // Each personal file element is handed to parseFile at its own start tag,
                        // which reads its children and leaves the parser on its end tag.
                        if (A_busyPersonalAudioFile.equals(name)) {
                            busyPersonalAudioFile = parseFile(A_busyPersonalAudioFile, parser);
                        }
                        else if (A_busyPersonalVideoFile.equals(name)) {
                            busyPersonalVideoFile = parseFile(A_busyPersonalVideoFile, parser);
                        }
                        else if (A_noAnswerPersonalAudioFile.equals(name)) {
                            noAnswerPersonalAudioFile = parseFile(A_noAnswerPersonalAudioFile, parser);
                        }
                        else if (A_noAnswerPersonalVideoFile.equals(name)) {
                            noAnswerPersonalVideoFile = parseFile(A_noAnswerPersonalVideoFile, parser);
                        }
                        break;
                    // A personal file's own end tag never reaches this branch: parseFile stops on
                    // it and the loop's next() steps past it, so description and mediaType inside
                    // files are read only by parseFile.
                    case XmlPullParser.END_TAG:
                        // e.g. <busyAnnouncementSelection>Personal</busyAnnouncementSelection>
                        // stores "Personal" when its end tag arrives.
                        if (A_busyAnnouncementSelection.equals(name)) {
                            busyAnnouncementSelection = text;
                        }
                        else if (A_noAnswerAnnouncementSelection.equals(name)) {
                            noAnswerAnnouncementSelection = text;
                        }
                        else if (A_disableExtendedAwayMessageDeposit.equals(name)) {
                            // Boolean.parseBoolean gives true only for "true" in any letter case;
                            // null or other text gives false.
                            disableExtendedAwayMessageDeposit = Boolean.parseBoolean(text);
                        }
                        else if (A_enableExtendedAwayGreeting.equals(name)) {
                            enableExtendedAwayGreeting = Boolean.parseBoolean(text);
                        }
                        else if (A_noAnswerNumberOfRings.equals(name)) {
                            // Empty or non-numeric text leaves it at 0.
                            try { noAnswerNumberOfRings = Integer.parseInt(text); }
                            catch (NumberFormatException e) { noAnswerNumberOfRings = 0; }
                        }
                        else if (A_disableMessageDeposit.equals(name)) {
                            disableMessageDeposit = Boolean.parseBoolean(text);
                        }
                        else if (A_disableMessageDepositAction.equals(name)) {
                            disableMessageDepositAction = Boolean.parseBoolean(text);
                        }
                        else if (A_greetingOnlyForwardDestination.equals(name)) {
                            greetingOnlyForwardDestination = text;
                        }
                        // Cleared after every end tag, including unrecognized ones, so an empty
                        // element cannot inherit an earlier value.
                        text = null;
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "VoiceMessagingGreetings(" + response + ").NullPointerException: " + e.getMessage());
        } catch (XmlPullParserException e) {
            Log.d(TAG, "VoiceMessagingGreetings(" + response + ").XmlPullParserException: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "VoiceMessagingGreetings(" + response + ").IOException: " + e.getMessage());
        }
        // Logged after the try block, so the summary also appears when parsing stopped early on a
        // caught exception.
        Log.d(TAG, toString());
    }

    /**
     * Collects description and mediaType until the end tag named kFile, and leaves the parser on
     * that tag for the caller's next().
     */
    AudioFile parseFile(String kFile, XmlPullParser parser) throws XmlPullParserException, IOException {
        // A new AudioFile is returned even when the element has no children, with both fields left
        // null.
        AudioFile file = new AudioFile();
        String text = "";
        // The first event is the kFile start tag the caller is positioned on, so the first pass
        // only reads its name and advances.
        int eventType = parser.getEventType();
        boolean done=false;
        // reads until the closing tag of kFile and stays on it
        while (eventType != XmlPullParser.END_DOCUMENT && !done) {
            String name = parser.getName();
            switch (eventType) {
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    break;
                case XmlPullParser.START_TAG:
                    break;
                case XmlPullParser.END_TAG:
                    // These names match at any depth inside the file element, and a later
                    // occurrence overwrites an earlier one.
                    if (A_description.equals(name)) {
                        file.description = text;
                    }
                    else if (A_mediaType.equals(name)) {
                        file.mediaType = text;
                    }
                    else if (kFile.equals(name)) {
                        done = true;
                    }
                    text = null;
                    break;
                default:
                    break;
            }
            // Skipping next() once done is what lets the caller's own next() move past the end
            // tag; advancing here as well would make the caller skip the event after the file.
            if (!done)
                eventType = parser.next();
        }
        return file;
    }

    /**
     * Inner, non-static class, so each instance belongs to a VoiceMessagingGreetings object; here
     * only parseFile creates them.
     */
    public class AudioFile {
        public String description;
        public String mediaType;
    }

    /**
     * Adds an audio file's description only when both the file and its description are non-null,
     * and leaves out the video files; noAnswerNumberOfRings prints 0 when it was absent or
     * non-numeric.
     */
    @Override
    public String toString() {
        String text = A_busyAnnouncementSelection+": "+busyAnnouncementSelection;
        text += ", "+A_noAnswerAnnouncementSelection+": "+noAnswerAnnouncementSelection;
        if (busyPersonalAudioFile != null && busyPersonalAudioFile.description != null) {
            text += ", "+A_busyPersonalAudioFile+": "+busyPersonalAudioFile.description;
        }
        if (noAnswerPersonalAudioFile != null && noAnswerPersonalAudioFile.description != null) {
            text += ", "+A_noAnswerPersonalAudioFile+": "+noAnswerPersonalAudioFile.description;
        }
        text += ", "+A_disableExtendedAwayMessageDeposit+": "+disableExtendedAwayMessageDeposit;
        text += ", "+A_enableExtendedAwayGreeting+": "+enableExtendedAwayGreeting;
        text += ", "+A_noAnswerNumberOfRings+": "+noAnswerNumberOfRings;
        text += ", "+A_disableMessageDeposit+": "+disableMessageDeposit;
        text += ", "+A_disableMessageDepositAction+": "+disableMessageDepositAction;
        if (greetingOnlyForwardDestination != null) {
            text += ", " + A_greetingOnlyForwardDestination + ": " + greetingOnlyForwardDestination;
        }
        return text;
    }
}
