/*
 * Turns a Services XML list into BroadWorksService name and uri pairs, and holds string constants
 * for service names. XmlParser.parse sets up a pull parser and hands it to readxml, which walks
 * the root's children; readService reads each service element, get and get_text read one text
 * element, and skip passes over any subtree not recognised. Each helper starts on a start tag and
 * returns with the parser on the matching end tag, which lets each caller's loop stop at its own
 * end tag.
 */
package com.dalrivio.ccbw3.BroadWorks;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BroadWorksService {
    private static final String TAG = "ccbw3." + BroadWorksService.class.getSimpleName();
    public String name;
    public String uri;
    
    /////////////////////
    
    private static final String A_service = "service";
    private static final String A_name = "name";
    private static final String A_uri = "uri";
    
    public static final String kVersions = "Versions";
    public static final String kCalls = "Calls";
    public static final String kAgents = "Agents";
    /**
     * Root element name that readxml requires.
     */
    public static final String kServices = "Services";
    public static final String kCallCenter = "Call Center";
    public static final String kDevice = "Device";
    public static final String kProfile = "Profile";
    
    /////////////////////
    
    public BroadWorksService() {
        
    }
    
    public BroadWorksService(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }
    
    @Override
    public String toString() {
        // Name "Do Not Disturb" with uri "/dnd" prints "Do Not Disturb (/dnd)"; without a uri only
        // the name is printed.
        return uri != null ? name + " (" + uri + ")" : name;
    }
    
    /**
     * An inner class, so it is created through a BroadWorksService instance; the parsed entries
     * are new objects, not that instance.
     */
    public class XmlParser {
        // We don't use namespaces
        private final String ns = null;
        
        public List parse(String xmlData) throws XmlPullParserException, IOException {
            try {
                XmlPullParser p = Xml.newPullParser();
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                p.setInput(new StringReader(xmlData));
                p.nextTag();
                return readxml(p);
            } finally {
                // Logged on success and on any exception thrown while parsing.
                Log.d(TAG, "parse() done.");
            }
        }
    
        /**
         * Returns a raw List holding only BroadWorksService objects. Text and whitespace between
         * children are passed over, and services without a name are dropped because readService
         * returns null.
         */
        private List readxml(XmlPullParser p) throws XmlPullParserException, IOException {
            List entries = new ArrayList();
            p.require(XmlPullParser.START_TAG, ns, kServices);
            while (p.next() != XmlPullParser.END_TAG) {
                if (p.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = p.getName();
                // The comparison ignores case here, and so do readService and get.
                if (name.equalsIgnoreCase(A_service)) {
                    BroadWorksService entry = readService(p);
                    if (entry != null) {
                        entries.add(entry);
                    }
                } else {
                    Log.d(TAG, "readxml() name: " + name);
                    skip(p);
                }
            }
            
            return entries;
        }
        
        private BroadWorksService readService(XmlPullParser p) throws XmlPullParserException, IOException {
            // Accepts any start tag name, since readxml has already matched it case-insensitively.
            p.require(XmlPullParser.START_TAG, ns, null);
            String name = null;
            String uri = null;
            // Only name and uri children are read, and other children are skipped whole; a
            // repeated name or uri keeps the last one.
            while (p.next() != XmlPullParser.END_TAG) {
                if (p.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String _name = p.getName();
                if (_name.equalsIgnoreCase(A_name)) {
                    name = get(_name, p);
                } else if (_name.equalsIgnoreCase(A_uri)) {
                    uri = get(_name, p);
                } else {
                    skip(p);
                }
            }
            // A service needs a name, but uri may stay null, which toString then omits.
            return name != null ? new BroadWorksService(name, uri) : null;
        }
        
        /**
         * require checks both tags against the name exactly as it was read, so a case variant such
         * as Name still passes here.
         */
        private String get(String attribute, XmlPullParser p) throws IOException, XmlPullParserException {
            p.require(XmlPullParser.START_TAG, ns, attribute);
            String attrib = get_text(p);
            p.require(XmlPullParser.END_TAG, ns, attribute);
            return attrib;
        }
        
        /**
         * For <uri/> the next event is the end tag, so "" is returned and the parser already sits
         * on that end tag; with text, nextTag moves on to the end tag. A child element in place of
         * text makes the caller's require throw.
         */
        private String get_text(XmlPullParser p) throws IOException, XmlPullParserException {
            String attrib = "";
            if (p.next() == XmlPullParser.TEXT) {
                attrib = p.getText();
                p.nextTag();
            }
            return attrib;
        }
    
        /**
         * Must be called on a start tag. depth counts open elements: for <a><b/></a> it goes 1,
         * then 2 on <b>, 1 on its end, 0 on </a>, leaving the parser on the end tag of the skipped
         * element.
         */
        private void skip(XmlPullParser p) throws XmlPullParserException, IOException {
            Log.d(TAG, "skip()");
            if (p.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (p.next()) {
                case XmlPullParser.END_TAG:
                    --depth;
                    break;
                case XmlPullParser.START_TAG:
                    ++depth;
                    break;
                }
            }
        }
    }
    
    /////////////////////
    // Services
    /////////////////////
    
    public static final String kMEX_service = "Service Scripts User";
    
    public static final String kCallForwarding = "Call Forwarding Options";
    public static final String kBroadWorksAnywhere = "BroadWorks Anywhere";
    public static final String kCallCenterUnavailableCodes = "UnavailableCodes";
    public static final String kSimultaneousRingPersonal = "Simultaneous Ring Personal";
    public static final String kBroadWorksAnywhereLocation = "BroadWorksAnywhereLocation";
    public static final String kSelectiveCallAcceptance = "Selective Call Acceptance";
    public static final String kDoNotDisturb = "Do Not Disturb";
    public static final String kCommPilotExpress = "CommPilot Express";
    public static final String kPersonalAssistant = "Personal Assistant";
    public static final String kRemoteOffice = "Remote Office";
    public static final String kClassmark = "Classmark";
    public static final String kCallRecording = "Call Recording";
    
    public static final String kPassword = "Password";
    public static final String kBroadWorksMobility = "BroadWorks Mobility";
    public static final String kBroadWorksAgent = "BroadWorks Agent";
    public static final String kPrivacy = "Privacy";
    public static final String kCallPark = "CallPark";
    
    public static final String kIntegratedIMP = "Integrated IMP";
    
    public static final String kVoiceMessagingMessages = "voicemessagingmessages";
    public static final String kVoiceMessagingMailServer = "VoiceMessagingMailServer";
    public static final String kVoicePortal = "VoicePortal";
    public static final String kVoiceMessagingGreetings = "VoiceMessagingGreetings";
    public static final String kCallWaiting = "Call Waiting";
    public static final String kCallForwarding_Always = "Call Forwarding Always";
    public static final String kCallForwarding_Busy = "Call Forwarding Busy";
    public static final String kCallForwarding_No_Answer = "Call Forwarding No Answer";
    public static final String kCallForwarding_Not_Reachable = "Call Forwarding Not Reachable";
    public static final String kBroadWorksMobilityMobileIdentity = "BroadWorksMobilityMobileIdentity";
    public static final String kMWI_Delivery_to_Mobile_Endpoint = "MWI Delivery to Mobile Endpoint";
    public static final String kUserProfile_PushNotificationRegistrations = "PushNotificationRegistrations";
    public static final String kThirdPartyVoiceMailSupport = "Third-Party Voice Mail Support";
    public static final String kVirtualOnNetEnterpriseExtensions = "Virtual On-Net Enterprise Extensions";
    public static final String kCIDB = "Calling Line ID Delivery Blocking";
    public static final String kNWayCall = "N-Way Call";
    public static final String kThreeWayCall = "Three-Way Call";
    
    public static final String kCallCenterBasic = "Call Center - Basic";
    public static final String kCallCenterDirectory = "CallCenterDirectory";
    public static final String kCallCenterPremium = "Call Center - Premium";
    public static final String kBasicCallLogs = "Basic Call Logs";
    public static final String kVoiceMessagingUser = "Voice Messaging User";
    public static final String kCallCenterStandard = "Call Center - Standard";
    public static final String kCallCenterMonitoring = "Call Center Monitoring";
    
    /**
     * These four equal BroadWorksEnterpriseDirectory's source names Personal, GroupCommon,
     * Enterprise and EnterpriseCommon, which its parsers require as root element names.
     */
    public static final String kPersonalDirectory = "Personal";
    public static final String kGroupCommonDirectory = "GroupCommon";
    public static final String kEnterpriseDirectory = "Enterprise";
    public static final String kEnterpriseCommonDirectory = "EnterpriseCommon";
}
