/*
 * Holds one call's details, parsed from an xsi:call XML element through an XmlPullParser, along
 * with string constants for personality, state, recording-control and action values. The parsing
 * constructor walks parser events until the xsi:call end tag. Each time a known element closes, it
 * stores the last text seen into the matching field. At the start tag of xsi:redirect,
 * xsi:recallFromParty or xsi:remoteParty, it hands the same parser to a helper. The helper
 * consumes events up to that element's end tag and returns, so the main loop carries on right
 * after the nested element. A parse failure is logged, and fields not yet reached keep their Java
 * defaults.
 */
package com.dalrivio.ccbw3.BroadWorks;

import android.util.Log;

import com.dalrivio.ccbw3.CCBWUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Call {
	private static final String TAG = "ccbw3." + Call.class.getSimpleName();
	public static final String AV_Personality_Originator = "Originator";
	public static final String AV_Personality_Terminator = "Terminator";
	public static final String AV_Personality_Click_to_Dial = "Click-to-Dial";

	/**
	 * AV_state_Held is the only state value the shown code compares against; toString uses it to
	 * decide whether allowRetrieve is printed.
	 */
	public static final String AV_state_Active = "Active";
	public static final String AV_state_Held = "Held";
	public static final String AV_state_Remote_Held = "Remote Held";
	public static final String AV_state_Alerting = "Alerting";
	public static final String AV_state_Detached = "Detached";
	public static final String AV_state_Idle = "Idle";
	public static final String AV_state_Released = "Released";
	
	/**
	 * Each recording-control value is a plain string and is not checked against
	 * allowedRecordingControls, which stores whatever text the XML held.
	 */
	public static final String AV_allowedRecordingControls_record         = "record";
	public static final String AV_allowedRecordingControls_pause          = "pause";
	public static final String AV_allowedRecordingControls_resume         = "resume";
	public static final String AV_allowedRecordingControls_stop           = "stop";
	public static final String AV_allowedRecordingControls_none           = "none";
	

	// BroadWorks xAction values
	public static final String kConference         = "Conference";
	public static final String kConsultTransfer    = "ConsultTransfer";
	public static final String kHold               = "Hold";
	public static final String kTalk               = "Talk";

	public static final String kBlindTransfer      = "BlindTransfer";
	public static final String kPark               = "Park";
	public static final String kParkRetrieve       = "ParkRetrieve";
	
	public static final String kEndConference      = "EndConference";
	
	public static final String kNew				   = "New";
	
	public static final String kPauseRecording     = "PauseRecording";
	public static final String kResumeRecording    = "ResumeRecording";
	public static final String kStopRecording      = "StopRecording";
	public static final String kRecord             = "Record";
	public static final String kRelease            = "Release";
	public static final String kIMRN               = "imrn";
	
	public String callId;
	public String userId;
	public String networkCallId;
	public String extTrackingId;
	public String huntGroupUserId;
	public String redirect_address;
	public String redirect_reason;
	/**
	 * The time fields are filled with Long.parseLong, so they keep 0 when their element is absent
	 * or parsing stops before it.
	 */
	public long redirect_redirectTime;
	public long appearance;
	public long startTime;
	public long answerTime;
	public String state;
	public String remoteParty_name;
	public String remoteParty_userId;
	public String remoteParty_userDN;
	public String remoteParty_userDN_countryCode;
	public String remoteParty_callType;
	public String remoteParty_address;
	public String recall_recallType;
	public String recall_name;
	public String recall_userId;
	public String recall_userDN;
	public String recall_callType;
	public String recall_address;
	public String personality;
	public String recordingState;
	/**
	 * These three flags become true when their element closes, whatever text it held, and stay
	 * false if the element never appears.
	 */
	public boolean inConference;
	public boolean recorded;
	public boolean allowRetrieve;
	public String allowedRecordingControls;
	public String releasingParty;
	public long releaseTime;
	public String callState;
	public String acdCallInfo_acdName;
	public String acdCallInfo_acdUserId;
	public String endpoint_addressOfRecord;	// Note: XML Element is addressOfRecord, but stored as endpoint_addressOfRecord
	public String endpoint_type;
	public String internalReleaseCause;
	public int alternateAddressType;
	
	
	/**
	 * Leaves every field at its Java default (null, 0 or false), apart from nothing; all values
	 * must be assigned directly.
	 */
	public Call() {
	}
	
	
	/**
	 * The parser must already sit at or inside the xsi:call element. On return the parser rests on
	 * the xsi:call end tag without advancing past it, so the caller's own loop resumes from there.
	 * If END_DOCUMENT comes first, the loop simply stops.
	 */
	public Call(XmlPullParser parser, String targetId) {
    	try {
    		// Parsing starts from the parser's current event, so an xsi:call start tag that is
    		// current is passed over like any other unmatched start tag.
    		int eventType = parser.getEventType();
    		String tagName = "";
    		String text = "";
    		boolean complete = false;
            // userId is assigned before any parsing, so it is present even when parsing fails at
            // the first event.
            userId = targetId;

            while (complete == false && eventType != XmlPullParser.END_DOCUMENT) {
            	tagName = parser.getName();
                if (eventType == XmlPullParser.TEXT) {
                    // text keeps only the most recent text event; the element's end tag then
                    // decides which field receives it.
                    text = parser.getText();
                } else if (eventType == XmlPullParser.END_TAG) {
                    // complete stops the loop without calling next, which leaves the parser on
                    // this end tag for the caller.
                    if("xsi:call".equals(tagName)) {
                        complete = true;
                    } else if ("xsi:huntGroupUserId".equals(tagName)) {
                    	huntGroupUserId = text;
                    } else if ("xsi:callId".equals(tagName)) {
                    	callId = text;
                    } else if ("xsi:extTrackingId".equals(tagName)) {
                    	extTrackingId = text;
                    } else if ("xsi:networkCallId".equals(tagName)) {
                    	networkCallId = text;
                    } else if ("xsi:personality".equals(tagName)) {
                    	personality = text;
                    } else if ("xsi:state".equals(tagName)) {
                    	state = text;
                    } else if ("xsi:addressOfRecord".equals(tagName)) {
                    	endpoint_addressOfRecord = text;
                    } else if ("xsi:appearance".equals(tagName)) {
                    	// An element with no text reaches here with text null, because of the
                    	// reset below. Long.parseLong(null) throws NumberFormatException, which
                    	// aborts the whole parse.
                    	appearance = Long.parseLong(text);
                    } else if ("xsi:startTime".equals(tagName)) {
                    	startTime = Long.parseLong(text);
                    } else if ("xsi:answerTime".equals(tagName)) {
                    	answerTime = Long.parseLong(text);
                    } else if ("xsi:internalReleaseCause".equals(tagName)) {
                    	internalReleaseCause = text;
                    } else if ("xsi:inConference".equals(tagName)) {
                    	inConference = true;    // Assumes no false tags
                    } else if ("xsi:recorded".equals(tagName)) {
                    	recorded = true;    // Assumes no false tags
                    } else if ("xsi:allowRetrieve".equals(tagName)) {
                    	allowRetrieve = true;    // Assumes no false tags
                    } else if ("xsi:recordingState".equals(tagName)) {
                    	recordingState = text;
                    } else if ("xsi:allowedRecordingControls".equals(tagName)) {
                    	allowedRecordingControls = text;
                    } else if ("xsi:acdName".equals(tagName)) {
                    	acdCallInfo_acdName = text;
                    } else if ("xsi:acdUserId".equals(tagName)) {
                    	acdCallInfo_acdUserId = text;
                    } else if ("xsi:reason".equals(tagName)) {
                    	redirect_reason = text;
                    } else if ("xsi:redirectTime".equals(tagName)) {
                    	redirect_redirectTime = Long.parseLong(text);
                    } else if ("xsi:releasingParty".equals(tagName)) {
                    	releasingParty = text;
                    } else if ("xsi:releaseTime".equals(tagName)) {
                    	releaseTime = Long.parseLong(text);
                    } else if ("xsi:alternateAddressType".equals(tagName)) {
                    	alternateAddressType = Integer.parseInt(text);
                    } else if (tagName != null && text != null) {
                    	Log.d(TAG, "Call()," + "  targetId: " + targetId + " - " + tagName + " = " + text);
                    }
                    // Resetting text stops an element that has no text of its own from inheriting
                    // the previous element's text.
                    text = null;
                } else if (eventType == XmlPullParser.START_TAG) {
                	// Each helper reads from this same start tag until its own end tag, so the
                	// nested names it handles never reach the branches above.
                	if ("xsi:redirect".equals(tagName)) {
                		parseRedirect(parser);
                    } else if ("xsi:recallFromParty".equals(tagName)) {
                    	parseRecall(parser);
                    } else if ("xsi:remoteParty".equals(tagName)) {
                    	parseRemoteParty(parser);
                    } else if ("xsi:userDN".equals(tagName)) {
                    	// Only the attribute is read here; a userDN inside remoteParty has its
                    	// attribute and text read by parseRemoteParty.
                    	remoteParty_userDN_countryCode = parser.getAttributeValue(null, "countryCode");
                    } else if ("xsi:endpoint".equals(tagName)) {
                    	// The attribute is looked up with a null namespace and the literal name
                    	// "xsi1:type".
                    	endpoint_type = parser.getAttributeValue(null, "xsi1:type");
                    }
                }
                // Once the closing xsi:call tag is found the parser is not advanced, keeping it
                // positioned on that tag.
                if (complete == false)
                	eventType = parser.next();
            } // while

    	} catch (NullPointerException e) {
    		Log.d(TAG, "Call()."+"NullPointerException: " + e.getMessage());
    	} catch (NumberFormatException e) {
    		Log.d(TAG, "Call()."+"NumberFormatException: " + e.getMessage());
    	} catch (XmlPullParserException e) {
    		Log.d(TAG, "Call()."+"XmlPullParserException: " + e.getMessage());
    	} catch (IOException e) {
    		Log.d(TAG, "Call()."+"IOException: " + e.getMessage());
    	}  		
	}

	/**
	 * Called on the xsi:recallFromParty start tag. It consumes events through that element's end
	 * tag, leaving the parser on it. Parser and I/O errors propagate to the constructor's catch
	 * blocks.
	 */
	void parseRecall(XmlPullParser parser) throws XmlPullParserException, IOException {
    	int eventType = parser.getEventType();
    	String tagName = "";
    	String text = "";
    	boolean complete = false;
        while (complete == false && eventType != XmlPullParser.END_DOCUMENT) {
        	tagName = parser.getName();
            if (eventType == XmlPullParser.TEXT) {
                text = parser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("xsi:recallFromParty".equals(tagName)) {
                    complete = true;
                } else if ("xsi:name".equals(tagName)) {
                	recall_name = text;
                } else if ("xsi:address".equals(tagName)) {
                	// The address text is stored only after passing through getNumberPartFrom;
                	// recall_address never holds the raw text.
                	recall_address = CCBWUtil.getInstance().getNumberPartFrom(text);
                } else if ("xsi:userId".equals(tagName)) {
                	recall_userId = text;
                } else if ("xsi:userDN".equals(tagName)) {
                	recall_userDN = text;
                } else if ("xsi:callType".equals(tagName)) {
                	recall_callType = text;
                } else if ("xsi:recallType".equals(tagName)) {
                	recall_recallType = text;
                }
            }
            if (complete == false)
            	eventType = parser.next();
        } // while
	}	

	/**
	 * Called on the xsi:remoteParty start tag. Like parseRecall, it stops on the matching end tag;
	 * unlike parseRecall, it also reads the countryCode attribute of a nested userDN.
	 */
	void parseRemoteParty(XmlPullParser parser) throws XmlPullParserException, IOException {
    	int eventType = parser.getEventType();
    	String tagName = "";
    	String text = "";
    	boolean complete = false;
        while (complete == false && eventType != XmlPullParser.END_DOCUMENT) {
        	tagName = parser.getName();
            if (eventType == XmlPullParser.TEXT) {
                text = parser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("xsi:remoteParty".equals(tagName)) {
                    complete = true;
                } else if ("xsi:name".equals(tagName)) {
                	remoteParty_name = text;
                } else if ("xsi:address".equals(tagName)) {
                	remoteParty_address = CCBWUtil.getInstance().getNumberPartFrom(text);
                } else if ("xsi:userId".equals(tagName)) {
                	remoteParty_userId = text;
                } else if ("xsi:userDN".equals(tagName)) {
                	remoteParty_userDN = text;
                } else if ("xsi:callType".equals(tagName)) {
                	remoteParty_callType = text;
                }
            } else if (eventType == XmlPullParser.START_TAG) {
                if ("xsi:userDN".equals(tagName)) {
                	// The attribute is read at the start tag because it belongs to the tag itself,
                	// while the userDN text only arrives before the end tag.
                	remoteParty_userDN_countryCode = parser.getAttributeValue(null, "countryCode");
                }
            }
            if (complete == false)
            	eventType = parser.next();
        } // while
	}

	/**
	 * Called on the xsi:redirect start tag, it stops on the matching end tag. A
	 * NumberFormatException from redirectTime propagates, since this method does not catch it.
	 */
	void parseRedirect(XmlPullParser parser) throws XmlPullParserException, IOException {
    	int eventType = parser.getEventType();
    	String tagName = "";
    	String text = "";
    	boolean complete = false;
        while (complete == false && eventType != XmlPullParser.END_DOCUMENT) {
        	tagName = parser.getName();
            if (eventType == XmlPullParser.TEXT) {
                text = parser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("xsi:redirect".equals(tagName)) {
                    complete = true;
                } else if ("xsi:address".equals(tagName)) {
                	redirect_address = CCBWUtil.getInstance().getNumberPartFrom(text);
                } else if ("xsi:reason".equals(tagName)) {
                	redirect_reason = text;
                } else if ("xsi:redirectTime".equals(tagName)) {
                	redirect_redirectTime = Long.parseLong(text);
                }
            }
            if (complete == false)
            	eventType = parser.next();
        } // while
	}
	
	/**
	 * Null optional fields are skipped, but callId and userId always print, shown as "null" when
	 * unset. For example, callId "7", userId "u1" and state "Held" with allowRetrieve true produce
	 * "callId: 7(u1), state: Held (allowRetrieve: true), recorded: false".
	 */
	public String toString() {
		String s = "callId: " + callId;
		s += "(" + userId + ")";
		if (personality != null) s += ", personality: " + personality;
		if (state != null) {
			s += ", state: " + state;
			// The null check above makes this equals call safe.
			if (state.equals(AV_state_Held)) {
				s += " (allowRetrieve: " + allowRetrieve + ")";
			}
		}
		if (remoteParty_name != null) s += ", remoteParty.name: " + remoteParty_name;
		if (remoteParty_address != null) s += ", remoteParty.address: " + remoteParty_address;
		if (redirect_address != null) s += ", redirect.address: " + redirect_address;
		if (redirect_reason != null) s += ", redirect.reason: " + redirect_reason;
		
		if (allowedRecordingControls != null) s += ", allowedRecordingControls: " + allowedRecordingControls;
		if (recordingState != null) s += ", recordingState: " + recordingState;
		s += ", recorded: " + recorded;
		if (recall_recallType != null) s += ", recallFromParty.recallType: " + recall_recallType;
		if (recall_address != null) s += ", recallFromParty.address: " + recall_address;
		if (recall_userId != null) s += ", recallFromParty.userId: " + recall_userId;
		if (recall_callType != null) s += ", recallFromParty.callType: " + recall_callType;

		return s;
	}
}
