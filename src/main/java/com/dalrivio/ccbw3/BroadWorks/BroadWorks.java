/*
 * Runs the app's single client for a user's XSI REST interface. It learns which services the
 * account holds, fetches and caches each service's settings as model objects, and writes them back
 * as hand-built XML. It also pages directory listings into the local database and sends
 * call-control, voicemail and call-log requests. getServices is meant to run first: it fills
 * mServices, which isAssigned, getUriFor and getAllSettings all consult, and it passes the session
 * cookies to XSIEvents. Each request joins a Preferences hostname, the actions prefix and a path
 * from getUriFor, and goes on the shared request queue. Replies arrive later through DoneCallback
 * or Callback, and getSettingsFor replaces the public model fields that createXMLFor reads when
 * writing.
 */
package com.dalrivio.ccbw3.BroadWorks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrivio.ccbw3.BroadWorks.Services.ACDAgentUnavailableCodes;
import com.dalrivio.ccbw3.BroadWorks.Services.Anywhere;
import com.dalrivio.ccbw3.BroadWorks.Services.AnywhereLocation;
import com.dalrivio.ccbw3.BroadWorks.Services.CallCenter;
import com.dalrivio.ccbw3.BroadWorks.Services.CallForwardingAlways;
import com.dalrivio.ccbw3.BroadWorks.Services.CallForwardingBusy;
import com.dalrivio.ccbw3.BroadWorks.Services.CallForwardingNoAnswer;
import com.dalrivio.ccbw3.BroadWorks.Services.CallForwardingNotReachable;
import com.dalrivio.ccbw3.BroadWorks.Services.CallRecording;
import com.dalrivio.ccbw3.BroadWorks.Services.CallingLineIDDeliveryBlocking;
import com.dalrivio.ccbw3.BroadWorks.Services.CommPilotExpress;
import com.dalrivio.ccbw3.BroadWorks.Services.DoNotDisturb;
import com.dalrivio.ccbw3.BroadWorks.Services.MWIDeliveryToMobileEndpoint;
import com.dalrivio.ccbw3.BroadWorks.Services.MessageInfo;
import com.dalrivio.ccbw3.BroadWorks.Services.MobileIdentity;
import com.dalrivio.ccbw3.BroadWorks.Services.Mobility;
import com.dalrivio.ccbw3.BroadWorks.Services.PersonalAssistant;
import com.dalrivio.ccbw3.BroadWorks.Services.Privacy;
import com.dalrivio.ccbw3.BroadWorks.Services.Profile;
import com.dalrivio.ccbw3.BroadWorks.Services.RemoteOffice;
import com.dalrivio.ccbw3.BroadWorks.Services.SimultaneousRingPersonal;
import com.dalrivio.ccbw3.BroadWorks.Services.ThirdPartyVoiceMailSupport;
import com.dalrivio.ccbw3.BroadWorks.Services.VoiceMessage;
import com.dalrivio.ccbw3.BroadWorks.Services.VoiceMessaging;
import com.dalrivio.ccbw3.BroadWorks.Services.VoiceMessagingGreetings;
import com.dalrivio.ccbw3.BroadWorks.Services.VoiceMessagingMailServer;
import com.dalrivio.ccbw3.BroadWorks.Services.VoiceMessagingMessages;
import com.dalrivio.ccbw3.CCBWDatabase;
import com.dalrivio.ccbw3.CCBWRequestQueue;
import com.dalrivio.ccbw3.CCBWUsageReporter;
import com.dalrivio.ccbw3.CCBWUtil;
import com.dalrivio.ccbw3.Log;
import com.dalrivio.ccbw3.MainActivity;
import com.dalrivio.ccbw3.Preferences;
import com.dalrivio.ccbw3.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/*
    The BroadWorks class is a holder for the home-grown service implementations for both XSI_Actions and Other (XSI related) stuff.
 */

public class BroadWorks {
	/**
	 * Log tag shared by every message this class writes, so all of its output can be filtered
	 * under one name.
	 */
	public static final String TAG =  "ccbw3." + BroadWorks.class.getSimpleName();

	//region String constants
	public static final String kGetMessage = "voicemessagingmessages.GetMessage";
	/**
	 * voicemail() only compares this value and kGetMessage against its command argument to pick
	 * the HTTP method; neither string is ever put into a URL.
	 */
	public static final String kDeleteMessage = "voicemessagingmessages.DeleteMessage";
	/**
	 * Unlike the get and delete commands, the four mark commands are sent as the last URL path
	 * segment, so their exact spelling is what the server receives.
	 */
	public static final String kMarkAsRead = "MarkAsRead";
	public static final String kMarkAsUnread = "MarkAsUnread";
	public static final String kMarkAllAsUnread = "MarkAllAsUnread";
	public static final String kMarkAllAsRead = "MarkAllAsRead";

	/**
	 * Default path prefixes for the actions and events interfaces. Requests built in this class
	 * read the prefix from Preferences.xsi_actions_prefix() instead.
	 */
	static public final String kXSIActionsPrefix_default = "/com.broadsoft.xsi-actions";
	static public final String kXSIEventsPrefix_default = "/com.broadsoft.xsi-events";
	//endregion

	//region Member variables
	private static BroadWorks mInstance = null;
	/**
	 * The application context, taken in the constructor so the long-lived singleton never holds an
	 * Activity.
	 */
	private Context mContext = null;
	/**
	 * Services assigned to the user, keyed by the service name from the services listing.
	 * getServices clears and refills it under its own lock. isAssigned reads it, and getUriFor
	 * falls back to it for a service's uri.
	 */
	public HashMap<String, BroadWorksService> mServices = new HashMap<>();
	/**
	 * Call-log entries, sorted newest first by getCallLogs. getLastCalledNumber depends on that
	 * order to return the most recent match.
	 */
	public List<BroadWorksCallLog.Entry> mCalllogs = new ArrayList<>();

	/**
	 * Fetched voice messages, keyed by the message id with each "/" replaced by "_". A failed
	 * fetch also stores an entry, whose error field carries the summary.
	 */
	public HashMap<String, VoiceMessage> mVoiceMessages = new HashMap<>();

	/**
	 * Last known hook status per userId. A failed lookup stores the error summary text instead, so
	 * a value here is not always a real status.
	 */
	private HashMap<String, String> mHookStatus = new HashMap<>();

	/**
	 * Assigned a fresh CookieManager in getServices. The cookies handed to XSIEvents are read from
	 * a second manager, cm, created there.
	 */
	public CookieManager mCookieManager;

	/**
	 * Unavailable codes for the user's call-center group, replaced on each successful
	 * getCallCenterUnavailableCodesFor reply and left as is after a failure.
	 */
	public ACDAgentUnavailableCodes mACDAgentUnavailableCodes = null;

	//region BroadWorks Services
	public CallForwardingAlways mCallForwardingAlways;
	/**
	 * These service models stay null until getSettingsFor gets a reply for their service, and each
	 * reply replaces the object outright. createXMLFor dereferences them without null checks, so a
	 * service must be fetched before writeSettingsFor is called for it.
	 */
	public CallForwardingBusy mCallForwardingBusy;
	public CallForwardingNoAnswer mCallForwardingNoAnswer;
	public CallForwardingNotReachable mCallForwardingNotReachable;
	public CallingLineIDDeliveryBlocking mCIDB;
	public DoNotDisturb mDoNotDisturb;
	public CommPilotExpress mCommPilotExpress;
	public SimultaneousRingPersonal mSimultaneousRingPersonal;
	public Privacy mPrivacy;
	public PersonalAssistant mPersonalAssistant;
	public CallCenter mCallCenter;
	public VoiceMessaging mVoiceMessaging;
	public VoiceMessagingGreetings mVoiceMessagingGreetings;
	public VoiceMessagingMessages mVoiceMessagingMessages;
	public VoiceMessagingMailServer mVoiceMessagingMailServer;
	public ThirdPartyVoiceMailSupport mThirdPartyVoiceMailSupport;
	public CallRecording mCallRecording;
	public MWIDeliveryToMobileEndpoint mMWIDeliveryToMobileEndpoint;
	public RemoteOffice mRemoteOffice;
	public Profile mProfile;
	public Anywhere mAnywhere;
	public Mobility mMobility;
	//endregion

	//endregion

	//region BroadWorks constructor and singleton accessor
	private BroadWorks(Context context) {
		// Only the application context is kept. A context passed to later getInstance calls is
		// ignored once the instance exists.
		mContext = context.getApplicationContext();
	}

	/**
	 * Synchronized, so two threads calling this at the same time cannot create two instances.
	 */
	public static synchronized BroadWorks getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new BroadWorks(context);
		}
		return mInstance;
	}

	//endregion

	//region haveX() methods - haveVisualVoicemail(), isAssigned(String)
	public boolean haveVisualVoicemail() {
		// Visual voicemail needs four things together: Voice Messaging is assigned and active,
		// processing is "Unified Voice and Email Messaging", a mail-server user id is present, and
		// the app preference isCCBW() is true.
		boolean have_visual_voicemail = false;
		boolean assigned = isAssigned("Voice Messaging User");
		boolean have_mail_server = false;

		if (assigned && mVoiceMessagingMailServer != null && mVoiceMessagingMailServer.mailServerSelection != null) {
			// With "Group Mail Server" selected, either the group or the personal user id counts.
			// With any other selection, only personalMailServerUserId counts.
			have_mail_server = (mVoiceMessagingMailServer.mailServerSelection.equals("Group Mail Server") && mVoiceMessagingMailServer.groupMailServerUserId != null) ||
					mVoiceMessagingMailServer.personalMailServerUserId != null;
		}

		if (mVoiceMessaging != null) {
			// mVoiceMessaging.processing is compared without a null check, so a parsed
			// VoiceMessaging is expected to carry a processing value.
			have_visual_voicemail = mVoiceMessaging.active && mVoiceMessaging.processing.equals("Unified Voice and Email Messaging") &&
					have_mail_server && Preferences.getInstance().isCCBW();
		}

		return have_visual_voicemail;
	}

	/**
	 * Returns the dial string of the newest placed call, else the newest missed call, else the
	 * newest received call. It returns an empty string when there are no logs or no entry has a
	 * dial string. For example, with [received A, missed B, placed C] it returns C.
	 */
	public String getLastCalledNumber() {
		String dialstring = "";
		if (mCalllogs != null && mCalllogs.size() > 0) {
			// Each pass stops at the first entry of its type that has a non-null dial string,
			// because the loop condition checks dialstring.length() == 0.
			int i;
			// outbound call
			for(i=0; i<mCalllogs.size() && dialstring.length() == 0; i++) {
				BroadWorksCallLog.Entry log = mCalllogs.get(i);
				if (log != null && log.type != null && log.type.equals("placed")) {
					if (log.dialstring != null)
						dialstring = log.dialstring;
				}
			}
			// missed call
			if (dialstring.isEmpty()) {
				// This pass runs only when no placed call yielded a number, which gives placed
				// calls priority over missed calls.
				for(i=0; i<mCalllogs.size() && dialstring.length() == 0; i++) {
					BroadWorksCallLog.Entry log = mCalllogs.get(i);
					if (log != null && log.type != null && log.type.equals("missed")) {
						if (log.dialstring != null)
							dialstring = log.dialstring;
					}
				}
			}
			// inbound call
			if (dialstring.isEmpty()) {
				// Received calls come last, so they are used only when neither placed nor missed
				// entries had a dial string.
				for(i=0; i<mCalllogs.size() && dialstring.length() == 0; i++) {
					BroadWorksCallLog.Entry log = mCalllogs.get(i);
					if (log != null && log.type != null && log.type.equals("received")) {
						if (log.dialstring != null)
							dialstring = log.dialstring;
					}
				}
			}
		}
		return dialstring;
	}

	/**
	 * A service counts as assigned only if the last getServices listing contained its exact name.
	 * Before that call, or after it fails, every name returns false.
	 */
	public boolean isAssigned(String name) {
		BroadWorksService service = mServices.get(name);
		return (service != null);
	}
	//endregion

	//region Construction of the URI for all XSI services ...
	public String getUriFor(String service_name) {
		// Builds the path for the logged-in user taken from Preferences. Use the two-argument form
		// for another user or a group id.
		return getUriFor(Preferences.getInstance(mContext).getUsername(), service_name);
	}

	/**
	 * Maps a service name to a path under the given user or group id. For example, ("u1", "Calls")
	 * gives "/v2.0/user/u1/calls/", which call(), release() and incall() extend. Names that are
	 * not listed take the uri from mServices, and anything else becomes "/v2.0/user/<uri>/<name>".
	 */
	public String getUriFor(String uri, String service_name) {
		String service_uri = null;
		if (service_name.equals("PersonalAssistantExclusionNumberList")) {
			// Both Personal Assistant sub-paths go through the one-argument form, so they always
			// use the Preferences username, never the uri passed in.
			service_uri = getUriFor("Personal Assistant") + "/exclusionnumberlist";
		} else if (service_name.equals("PersonalAssistantAvailableCallToNumbers")) {
			service_uri = getUriFor("Personal Assistant") + "/AvailableCallToNumbers";
		} else if (service_name.equals("Calls")) {
			service_uri = "/v2.0/user/" + uri + "/calls/";
		} else if (service_name.equals("HookStatus")) {
			service_uri = "/v2.0/user/" + uri + "/calls/hookstatus";
		} else if (service_name.equals("Password")) {
			service_uri = "/v2.0/user/" + uri + "/profile/Password/Portal";
		} else if (service_name.equals("Voice Messaging User")) {
			service_uri = "/v2.0/user/" + uri + "/services/VoiceMessaging";
		} else if (service_name.equals("VoiceMessagingGreetings")) {
			service_uri = "/v2.0/user/" + uri + "/services/VoiceMessaging/Greetings";
		} else if (service_name.equals("VoiceMessagingMailServer")) {
			service_uri = "/v2.0/user/" + uri + "/services/VoiceMessaging/mailserver";
		} else if (service_name.equals("VoicePortal")) {
			service_uri = "/v2.0/user/" + uri + "/services/VoicePortal";
		} else if (service_name.equals("Call Center")) {
			service_uri = "/v2.0/user/" + uri + "/services/CallCenter";
		} else if (service_name.equals("Agents")) {
			service_uri = "/v2.0/user/" + uri + "/directories/Agents";
		} else if (service_name.equals("Enterprise")) {
			service_uri = "/v2.0/user/" + uri + "/directories/Enterprise";
		} else if (service_name.equals("Personal")) {
			service_uri = "/v2.0/user/" + uri + "/directories/Personal";
		} else if (service_name.equals("GroupCommon")) {
			service_uri = "/v2.0/user/" + uri + "/directories/GroupCommon";
		} else if (service_name.equals("Basic Call Logs") && isAssigned(service_name)) {
			// "Basic Call Logs" gets this path only when it is assigned. Otherwise it drops to the
			// final branch and becomes "/v2.0/user/<uri>/Basic Call Logs", unless mServices has a
			// uri for it.
			service_uri = "/v2.0/user/" + uri + "/directories/CallLogs";
		} else if (service_name.equals("Profile")) {
			service_uri = "/v2.0/user/" + uri + "/profile";
		} else if (service_name.equals("Device")) {
			service_uri = "/v2.0/user/" + uri + "/profile/Device";
		} else if (service_name.equals("PushNotificationRegistrations")) {
			service_uri = "/v2.0/user/" + uri + "/profile/PushNotificationRegistrations";
		} else if (service_name.equals("Versions")) {
			service_uri = "/v2.0/versions";
		} else if (service_name.equals("Services")) {
			service_uri = "/v2.0/user/" + uri + "/services/";
		} else if (service_name.equals("BroadWorksMobilityMobileIdentity")) {
			service_uri = "/v2.0/user/" + uri + "/services/BroadWorksMobility/MobileIdentity/";
		} else if (service_name.equals("voicemessagingmessages")) {
			service_uri = "/v2.0/user/" + uri + "/voicemessagingmessages";
		} else if (service_name.equals("UnavailableCodes")) {
			// The only group-scoped path. Here uri is a group id, as passed by
			// getCallCenterUnavailableCodesFor.
			service_uri = "/v2.0/group/" + uri + "/services/CallCenter/UnavailableCodes";
		} else {
			// Looked up without the mServices lock that getServices holds while it refills the
			// map.
			BroadWorksService service = mServices.get(service_name);
			if (service != null) {
				service_uri = service.uri;
			} else {
				service_uri = "/v2.0/user/" + uri + "/" + service_name;
			}
		}
		return service_uri;
	}
	//endregion

	/*
	 - - - XSIRequest methods here
	 */

	//region getServices()
	public void getServices(final Callback callback) {
		// Unlike the other requests, this one uses the configured hostname, not the redirected
		// one, because the redirected hostname is reset on the next line.
		String url = Preferences.getInstance(mContext).getHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor("Services");
		// reinit redirectedTo
		Preferences.getInstance(mContext).setRedirectedToHostname(null);
		// disable follow redirects
		HttpURLConnection.setFollowRedirects(false);

		// disable and empty cookie store
		CookieHandler.setDefault(mCookieManager = new CookieManager());
		final CookieManager cm = new CookieManager();
		// Cookies from this request are collected in cm and later copied into XSIEvents.mCookies.
		// The default cookie handler is then cleared, but only when the listing parses into a
		// non-null list.
		CookieHandler.setDefault(cm);

		// Below this API level the request is still sent; the only effect is an error log.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			Log.e(TAG, "getServices(" + url + ") Build.VERSION.SDK_INT=" + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + "), min required is LOLLIPOP_MR1 (" + Build.VERSION_CODES.LOLLIPOP_MR1 + ")");
		}
		Log.d(TAG, "getServices(), url: " + url);

		//clear all old hookstatus-es + always-subscribed (like voice messages) - unless on another (new) user!
		if (Preferences.getInstance(mContext).getUsername() != null &&
				Preferences.getInstance(mContext).getUsername().equals(Preferences.getInstance(mContext).getDirectoryOwner())) {
			// When the same user is signing in again, only hook status and presence are cleared
			// and the stored directory is kept. For a different user, everything except the
			// "phone" data is removed, so the old user's directory is not shown.
			CCBWDatabase.getInstance(mContext).detailsDao().clearAllHookStatusAndPresence();
		} else {
			Log.d(TAG, "getServices(), new user - clearAllExcept(phone)");
			CCBWDatabase.getInstance(mContext).detailsDao().clearAllExcept("phone");
		}

		XSIRequest.Callback xsiCallback = new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				if (xml != null) {
					try {
						synchronized (mServices) {
							// The map is cleared before parsing, so a parse failure leaves no
							// services assigned, and isAssigned then returns false for every name.
							mServices.clear();
							BroadWorksService broadWorksService = new BroadWorksService();
							List<BroadWorksService> services = broadWorksService.new XmlParser().parse(xml);
							if (services != null) {
								Log.d(TAG, "getServices.onSuccessResponse, got " + services.size() + " mServices");
								for (BroadWorksService service : services) {
									mServices.put(service.name, service);
									Log.d(TAG, "getServices.onSuccessResponse, service:  " + service.toString());
								}
								// Builds a cookie header such as "JSESSIONID=abc; token=x; " from
								// every cookie cm holds, each followed by "; ".
								String cookies = "";
								List<HttpCookie> cookie_list = cm.getCookieStore().getCookies();
								for (HttpCookie cookie : cookie_list) {
									cookies += String.format("%s=%s; ", cookie.getName(), cookie.getValue());
								}
								XSIEvents.getInstance(mContext).mCookies = cookies;
								Log.d(TAG, "getServices.onSuccessResponse, mCookies:  " + cookie_list.size() + " cookies");
								// Clearing the default handler here means later connections in the
								// process no longer collect cookies.
								CookieHandler.setDefault(null);

								// report usage
								CCBWUsageReporter.getInstance(mContext).reportUsage();

							} else {
								Log.d(TAG, "getServices.onSuccessResponse, but no mServices (xml: " + xml + ")");
							}
						}
					} catch (XmlPullParserException e) {
						Log.e(TAG, "getServices.XmlPullParserException: " + e.getMessage());
						Log.e(TAG, "getServices.XmlPullParserException, xml: " + xml);
					} catch (IOException e) {
						Log.e(TAG, "getServices.IOException: " + e.getMessage());
					}
				}
				// The caller's success callback runs even when parsing failed or produced no
				// services, so callers should check isAssigned, not assume success.
				if (callback != null) {
					callback.onSuccessResponse(xml);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				synchronized (mServices) {
					// An error leaves mServices empty, so getAllSettings will request only
					// Profile.
					mServices.clear();
				}
				if (callback != null) {
					callback.onErrorResponse(error.summaryEnglish);
				}
			}
		};
		StringRequest request = XSIRequest.getInstance(mContext).get(url, xsiCallback);
		// Add the request to the RequestQueue.
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}
	//endregion

	//region deleteCallLogs()
	public void deleteCallLogs(BroadWorksCallLog.Entry entry, final DoneCallback callback) {
		// Deletes one entry when one is given, otherwise the whole call-log resource. The local
		// mCalllogs list is not changed, so callers must call getCallLogs again to see the result.
		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor("Basic Call Logs");
		// For example, type "missed" with id "12:3" appends "/missed/12%3A3". Uri.encode keeps ids
		// that contain reserved characters inside a single path segment.
		if (entry != null) {
			// basic/all, missed, placed, received
			url += "/" + entry.type + "/" + Uri.encode(entry.callLogId);
		}

		XSIRequest.Callback xsiCallback = new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				if (xml != null) {
					Log.d(TAG, "deleteCallLogs.onSuccessResponse(), response: " + xml);
				} else {
					Log.d(TAG, "deleteCallLogs.onSuccessResponse()");
				}
				if (callback != null) {
					// Success is reported as done(null) whether or not the server returned a body.
					callback.done(null);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				Log.e(TAG, "deleteCallLogs.onErrorResponse(), error: " + error.summaryEnglish);
				if (callback != null) {
					callback.done(error.summaryEnglish);
				}
			}
		};

		StringRequest request = XSIRequest.getInstance(mContext).delete(url, xsiCallback);
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}
	//endregion

	//region getCallLogs() and toPrettyString()
	public void getCallLogs(final Callback callback) {

		// A GET to the same path as deleteCallLogs, with no entry suffix. The reply replaces the
		// whole list.
		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor("Basic Call Logs");

		XSIRequest.Callback xsiCallback = new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				if (xml != null) {
					try {
						synchronized (mCalllogs) {
							mCalllogs.clear();
							BroadWorksCallLog broadWorksCallLog = new BroadWorksCallLog();
							// The list is filled in with the parser's result, so the field and the
							// lock object stay the same for later callers.
							List<BroadWorksCallLog.Entry> entries = broadWorksCallLog.new XmlParser().parse(xml);
							if (entries != null) {
								// Entries with a null time would make the comparator below throw,
								// and that exception is not one of the ones caught here.
								mCalllogs.addAll(entries);
								// newest first
								Collections.sort(mCalllogs, new Comparator<BroadWorksCallLog.Entry>() {
									@Override
									public int compare(BroadWorksCallLog.Entry s1, BroadWorksCallLog.Entry s2) {
										// Comparing s2 to s1 reverses the order, so the latest
										// time comes first, which getLastCalledNumber relies on.
										return s2.time.compareTo(s1.time);
									}
								});
							} else {
								Log.d(TAG, "getCallLogs.onSuccessResponse, but no mCalllogs (xml: " + xml + ")");
							}
						}
					} catch (ParserConfigurationException e) {
						Log.d(TAG, "getCallLogs.ParserConfigurationException: " + e.getMessage());
						Log.d(TAG, "getCallLogs.ParserConfigurationException, xml: " + xml);
					} catch (IOException e) {
						Log.d(TAG, "getCallLogs.IOException: " + e.getMessage());
					} catch (SAXException e) {
						Log.d(TAG, "getCallLogs.SAXException: " + e.getMessage());
					}
				}
				// As in getServices, the caller's success callback fires even when parsing failed.
				// An error reply leaves the previous mCalllogs unchanged.
				if (callback != null) {
					callback.onSuccessResponse(xml);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				if (callback != null) {
					callback.onErrorResponse(error.summaryEnglish);
				}
			}
		};
		StringRequest request = XSIRequest.getInstance(mContext).get(url, xsiCallback);
		// Add the request to the RequestQueue.
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}

	/**
	 * Re-serializes XML with indentation. Whitespace-only text nodes are removed first so the
	 * transformer's indenting does not mix with the old line breaks. Any parse or transform
	 * failure is rethrown unchecked, so a caller passing unparsable text gets a RuntimeException.
	 */
	static public String toPrettyString(String xml, int indent)
	{
		try {
			// Parse xml
			InputSource inputSource = new InputSource( new ByteArrayInputStream( xml.getBytes("utf-8") ) );
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( inputSource );
			document.normalize();
			XPath xPath = XPathFactory.newInstance().newXPath();
			// Selects every text node whose content is only whitespace; these are removed in the
			// loop below.
			NodeList nodeList = (NodeList) xPath.evaluate( "//text()[normalize-space()='']",
					document, XPathConstants.NODESET );

			// Remove whitespaces
			for ( int i = 0; i < nodeList.getLength(); ++i )
			{
				Node node = nodeList.item( i );
				node.getParentNode().removeChild( node );
			}

			// Setup pretty print options
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// Output is UTF-8 with no XML declaration, so the result starts directly with the root
			// element.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			// Return pretty print xml string
			StringWriter stringWriter = new StringWriter();
			transformer.transform( new DOMSource( document ), new StreamResult( stringWriter ) );
			return stringWriter.toString();
		} catch ( Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * Logs long text in 1000-character pieces by recursing on the rest. For example, 2500
	 * characters give three log lines of 1000, 1000 and 500.
	 */
	public void logLargeString(String str) {
		if(str.length() > 1000) {
			Log.i(TAG, "logLargeString() - " + str.substring(0, 1000));
			logLargeString(str.substring(1000));
		} else {
			Log.i(TAG, "logLargeString() - " + str);
		}
	}
	//endregion

	//region getEnterpriseDirectory()
	public void getEnterpriseDirectory(final BroadWorks.Callback callback) {
		// Fetches the enterprise directory page by page into the local database. The first page
		// goes through the inline callback, which queues the other pages. Those pages use
		// xsiCallback, which only stores entries and never calls the caller's callback.
		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor("Enterprise");
		// Used as the Volley tag on every page request and as the database category, so one error
		// cancels all pages still in flight.
		final String method = "Enterprise";
		final XSIRequest.Callback xsiCallback = new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				if (xml != null) {
					try {
						BroadWorksEnterpriseDirectory broadWorksEnterpriseDirectory = new BroadWorksEnterpriseDirectory();
						BroadWorksEnterpriseDirectory enterpriseDirectory = broadWorksEnterpriseDirectory.new XmlParser().parse(xml);
						Log.d(TAG, "getEnterpriseDirectory.onSuccessResponse, totalAvailableRecords: " + enterpriseDirectory.totalAvailableRecords);
						Log.d(TAG, "getEnterpriseDirectory.onSuccessResponse, startIndex: " + enterpriseDirectory.startIndex);
						Log.d(TAG, "getEnterpriseDirectory.onSuccessResponse, numberOfRecords: " + enterpriseDirectory.numberOfRecords);
						Log.d(TAG, "getEnterpriseDirectory.onSuccessResponse, enterpriseDirectory: " + (enterpriseDirectory.enterpriseDirectory != null ? enterpriseDirectory.enterpriseDirectory.size() : 0) + " contacts");

						// The first page (startIndex 1) wipes the stored enterprise entries before
						// inserting. Later pages only add to them.
						if (enterpriseDirectory != null && enterpriseDirectory.enterpriseDirectory != null && enterpriseDirectory.enterpriseDirectory.size() > 0) {
							persistPhoneList(method, enterpriseDirectory.enterpriseDirectory, enterpriseDirectory.startIndex == 1);
						}
					} catch (XmlPullParserException e) {
						Log.d(TAG, "getEnterpriseDirectory.XmlPullParserException: " + e.getMessage());
						Log.d(TAG, "getEnterpriseDirectory.XmlPullParserException, xml: " + xml);
					} catch (IOException e) {
						Log.d(TAG, "getEnterpriseDirectory.IOException: " + e.getMessage());
					}
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				// Cancels every queued or running page tagged "Enterprise", so one failed page
				// stops the whole download.
				CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll(method);
				if (callback != null) {
					callback.onErrorResponse(error.summaryEnglish);
				}
			}
		};

		// Filter appended to every page request, built by default from the Preferences default
		// domain. The checks below drop it or swap it for another pattern when the hostname or
		// username matches.
		String broken_domain_server = "&userId=*" + Preferences.getInstance(mContext).getDefaultDomain() + "*/i";
		if (Preferences.getInstance().getHostname().endsWith("provider-a.example"))
			broken_domain_server = "";
		if (Preferences.getInstance().getUsername().contains("user0001"))
			broken_domain_server = "&userId=m*/i";
		if (Preferences.getInstance().getUsername().endsWith("provider-b.example"))
			broken_domain_server = "";

		Log.d(TAG, "getEnterpriseDirectory() - calling " + url + broken_domain_server);
		// The first request asks explicitly for start=1, so the reply's startIndex is 1 and
		// persistPhoneList resets the stored entries.
		final String req_url = url + "?start=1" + broken_domain_server;
		final String filter = broken_domain_server;

		// The inline callback differs from xsiCallback in two ways: it queues the remaining pages,
		// and it records the directory owner.
		StringRequest request = XSIRequest.getInstance(mContext).get(req_url, new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				if (xml != null) {
					try {
						Log.d(TAG, "getEnterpriseDirectory.onSuccessResponse, req_url: " + req_url);
						Log.d(TAG, "getEnterpriseDirectory.onSuccessResponse, xml: " + xml);
						BroadWorksEnterpriseDirectory broadWorksEnterpriseDirectory = new BroadWorksEnterpriseDirectory();
						BroadWorksEnterpriseDirectory enterpriseDirectory = broadWorksEnterpriseDirectory.new XmlParser().parse(xml);
						Log.d(TAG, "getEnterpriseDirectory.onSuccessResponse, totalAvailableRecords: " + enterpriseDirectory.totalAvailableRecords);
						Log.d(TAG, "getEnterpriseDirectory.onSuccessResponse, startIndex: " + enterpriseDirectory.startIndex);
						Log.d(TAG, "getEnterpriseDirectory.onSuccessResponse, numberOfRecords: " + enterpriseDirectory.numberOfRecords);

						if (enterpriseDirectory != null && enterpriseDirectory.enterpriseDirectory != null && enterpriseDirectory.enterpriseDirectory.size() > 0) {
							persistPhoneList(method, enterpriseDirectory.enterpriseDirectory, enterpriseDirectory.startIndex == 1);
						}
						// request the remaining pages
						int index = enterpriseDirectory.startIndex;
						int step = enterpriseDirectory.numberOfRecords;
						// Queues every remaining page at once. For example, startIndex 1, 50
						// records and 120 available give requests with start=51 and start=101,
						// then stop because 151 > 120.
						while ((index += step) <= enterpriseDirectory.totalAvailableRecords) {
							Log.d(TAG, "getEnterpriseDirectory with start: " + index);
							Log.d(TAG, "getEnterpriseDirectory() - calling " + url + "?start=" + index + filter);
							// Later pages reuse the same filter string and carry the "Enterprise"
							// tag, so the error path can cancel them together.
							StringRequest request = XSIRequest.getInstance(mContext).get(url + "?start=" + index + filter, xsiCallback);
							request.setTag(method);
							CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
							step = enterpriseDirectory.numberOfRecords;
						}
						// Marks this user as the directory owner. The next getServices then keeps
						// the stored directory instead of clearing it.
						Preferences.getInstance(mContext).setDirectoryOwner(Preferences.getInstance(mContext).getUsername());
					} catch (XmlPullParserException e) {
						Log.d(TAG, "getEnterpriseDirectory.XmlPullParserException: " + e.getMessage());
						Log.d(TAG, "getEnterpriseDirectory.XmlPullParserException, xml: " + xml);
					} catch (IOException e) {
						Log.d(TAG, "getEnterpriseDirectory.IOException: " + e.getMessage());
					}
				}
				if (callback != null) {
					callback.onSuccessResponse(xml);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				Log.d(TAG, "getEnterpriseDirectory.onErrorResponse, req_url: " + req_url);
				CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll(method);
				if (callback != null) {
					callback.onErrorResponse(error.summaryEnglish);
				}
			}
		});
		request.setTag(method);

		// Add the request to the RequestQueue.
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}
	//endregion

	//region getPhoneList()
	public void getPhoneList(final String method, final BroadWorks.Callback callback) {

		// Same paging scheme as getEnterpriseDirectory, but for any directory name that getUriFor
		// knows, such as "Personal", "GroupCommon" or "Agents". Here method is the path key, the
		// request tag and the database category all at once.
		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor(method);

		// Handles only the extra pages: it stores their entries and does not page further or call
		// the caller's success callback.
		final XSIRequest.Callback xsiCallback = new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				if (xml != null) {
					try {
						Log.d(TAG, "getPhoneList(" + method + ").onSuccessResponse, xml: " + xml.length());
						Log.d(TAG, "getPhoneList(" + method + ").onSuccessResponse, xml: " + xml);

						BroadWorksEnterpriseDirectory broadWorksEnterpriseDirectory = new BroadWorksEnterpriseDirectory();
						BroadWorksEnterpriseDirectory enterpriseDirectory = broadWorksEnterpriseDirectory.new XmlParser().parse(method, xml);
						Log.d(TAG, "getPhoneList(" + method + ").onSuccessResponse, totalAvailableRecords: " + enterpriseDirectory.totalAvailableRecords);
						Log.d(TAG, "getPhoneList(" + method + ").onSuccessResponse, startIndex: " + enterpriseDirectory.startIndex);
						Log.d(TAG, "getPhoneList(" + method + ").onSuccessResponse, numberOfRecords: " + enterpriseDirectory.numberOfRecords);
						// startIndex == 1 marks the first page, which clears the stored rows of
						// this category before inserting.
						persistPhoneList(method, enterpriseDirectory.enterpriseDirectory, enterpriseDirectory.startIndex == 1);

					} catch (XmlPullParserException e) {
						Log.e(TAG, "getPhoneList(" + method + ").XmlPullParserException: " + e.getMessage());
						Log.e(TAG, "getPhoneList(" + method + ").XmlPullParserException, xml: " + xml);
					} catch (IOException e) {
						Log.e(TAG, "getPhoneList(" + method + ").IOException: " + e.getMessage());
					}
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo errorInfo) {
				CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll(method);
				if (callback != null) {
					callback.onErrorResponse(errorInfo.summaryEnglish);
				} else {
					Log.d(TAG, "getPhoneList(" + method + ").onErrorResponse: " + errorInfo.toString());
				}
			}
		};

		try {
			// The encoded domain is not used; this call only logs when no default domain is set.
			URLEncoder.encode(Preferences.getInstance(mContext).getDefaultDomain(), "utf-8");
		} catch (NullPointerException e) {
			Log.d(TAG, "getPhoneList(" + method + ") - NullPointerException " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "getPhoneList(" + method + ") - UnsupportedEncodingException " + e.getMessage());
		}
		Log.d(TAG, "getPhoneList(" + method + ") - calling " + url);

		// The first page is requested without a start parameter and no filter, so the server
		// decides the page size.
		StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				if (xml != null) {
					try {
						Log.d(TAG, "getPhoneList(" + method + ").onSuccessResponse, xml: " + xml);

						BroadWorksEnterpriseDirectory broadWorksEnterpriseDirectory = new BroadWorksEnterpriseDirectory();
						BroadWorksEnterpriseDirectory enterpriseDirectory = broadWorksEnterpriseDirectory.new XmlParser().parse(method, xml);
						Log.d(TAG, "getPhoneList(" + method + ").onSuccessResponse, totalAvailableRecords: " + enterpriseDirectory.totalAvailableRecords);
						Log.d(TAG, "getPhoneList(" + method + ").onSuccessResponse, startIndex: " + enterpriseDirectory.startIndex);
						Log.d(TAG, "getPhoneList(" + method + ").onSuccessResponse, numberOfRecords: " + enterpriseDirectory.numberOfRecords);
						persistPhoneList(method, enterpriseDirectory.enterpriseDirectory, enterpriseDirectory.startIndex == 1);

						// request the remaining pages
						int index = enterpriseDirectory.startIndex;
						int step = enterpriseDirectory.numberOfRecords;

						// Same arithmetic as the enterprise loop. Each extra page's URL adds
						// "?start=N" to url.
						while ((index += step) <= enterpriseDirectory.totalAvailableRecords) {
							Log.d(TAG, "getPhoneList(" + method + ").onSuccessResponse, calling getPhoneList() with " + index + " (" + url + "?start=" + index + ")");
							StringRequest request1 = XSIRequest.getInstance(mContext).get(url + "?start=" + index, xsiCallback);
							request1.setTag(method);
							CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request1);
							step = enterpriseDirectory.numberOfRecords;
						}
						// Any directory fetched this way also records the current user as
						// directory owner.
						Preferences.getInstance(mContext).setDirectoryOwner(Preferences.getInstance(mContext).getUsername());
					} catch (XmlPullParserException e) {
						Log.d(TAG, "getPhoneList(" + method + ").XmlPullParserException: " + e.getMessage());
						Log.d(TAG, "getPhoneList(" + method + ").XmlPullParserException, xml: " + xml);
					} catch (IOException e) {
						Log.d(TAG, "getPhoneList(" + method + ").IOException: " + e.getMessage());
					}
				}
				if (callback != null) {
					callback.onSuccessResponse(xml);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo errorInfo) {
				// With no callback, the error is only logged, but pending pages are still
				// cancelled by tag.
				CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll(method);
				if (callback != null) {
					callback.onErrorResponse(errorInfo.summaryEnglish);
				} else {
					Log.d(TAG, "getPhoneList(" + method + ").onErrorResponse: " + errorInfo.toString());
				}
			}
		});
		request.setTag(method);

		// Add the request to the RequestQueue.
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}

	/**
	 * Writes one page of directory entries on a background thread. When reset is true it first
	 * removes the stored rows for this category, except the current user's own entry.
	 */
	public void persistPhoneList(final String method, final List<DirectoryDetails> list, final boolean reset) {
		// Each call makes its own single-thread executor. Work within one call runs in order, but
		// separate calls get no ordering against each other.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Clearing before inserting in the same task ensures that a first page never
				// removes its own fresh rows.
				if (reset) {
					CCBWDatabase.getInstance(mContext).detailsDao().clearAllExceptSelf(method, Preferences.getInstance(mContext).getUsername());
				}
				CCBWDatabase.getInstance(mContext).detailsDao().insertAll(list);
				Log.d(TAG, "persistPhoneList(" + method + ") after insertAll() we have " + CCBWDatabase.getInstance(mContext).detailsDao().countUsers(method) + " contacts (total: " + CCBWDatabase.getInstance(mContext).detailsDao().countUsers() + ")");
			}
		});
		// shutdown() refuses new tasks but lets the submitted one finish, after which the thread
		// ends.
		executor.shutdown();
	}
	//endregion

	//region getHookStatusFor()
	public void getHookStatusFor(final String userId, final BroadWorks.Callback callback) {
		// For userId "u2" this requests "/v2.0/user/u2/calls/hookstatus".
		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor(userId, "HookStatus");

		StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				if (xml != null) {
					// The in-memory map is updated right away under its lock, while the database
					// write is handed to a background thread.
					synchronized (mHookStatus) {
						final HookStatus hookStatus = new HookStatus(xml);
						mHookStatus.put(userId, hookStatus.hookStatus);
						Log.d(TAG, "getHookStatusFor(" + userId + ").onSuccessResponse(), hookStatus: " + hookStatus.hookStatus);
						// The database update runs off the callback thread on its own short-lived
						// executor.
						ExecutorService executor = Executors.newSingleThreadExecutor();
						executor.execute(new Runnable() {
							@Override
							public void run() {
								CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(userId, hookStatus.hookStatus);
							}
						});
						executor.shutdown();
					}
				}
				if (callback != null) {
					callback.onSuccessResponse(xml);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				synchronized (mHookStatus) {
					// On failure the error text is stored as this user's status, replacing any
					// earlier real status.
					mHookStatus.put(userId, error.summaryEnglish);
				}
				if (callback != null) {
					callback.onErrorResponse(error.summaryEnglish);
				}
			}
		});
		// Tagging every hook-status request "HookStatus" lets them be cancelled as a group.
		request.setTag("HookStatus");
		// Add the request to the RequestQueue.
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}
	//endregion

	//region getAllSettings() and getSettingsFor(), haveCallCenter(), setNotification()
	public void getAllSettings() {

		// Profile is requested first with a callback because Call Center - Premium needs
		// mProfile.groupId. The requests below are queued at once and may finish in any order.
		getSettingsFor("Profile", new DoneCallback() {
			@Override
			public void done(final String error) {
				if (error == null) {

					// Call Center - Premium users need the unavailable codes of their group
					if (isAssigned("Call Center - Premium")) {
						BroadWorks.this.getCallCenterUnavailableCodesFor(mProfile.groupId, null);
					}
				} else {
					Log.d(TAG, "getAllSettings().getSettingsFor(Profile) returned error: " + error);
				}
			}
		});

		// Each service is fetched only if the last getServices listing assigned it. Unassigned
		// services keep their old models, or stay null.
		if (isAssigned("Call Recording")) {
			this.getSettingsFor("Call Recording", null);
		}
		if (isAssigned("Remote Office"))
			getSettingsFor("Remote Office", null);
		if (isAssigned("BroadWorks Mobility"))
			getSettingsFor("BroadWorks Mobility", null);

		if (isAssigned("Integrated IMP"))
			this.getSettingsFor("Integrated IMP", null);

		if (isAssigned("Do Not Disturb"))
			this.getSettingsFor("Do Not Disturb", null);

		if (isAssigned("Calling Line ID Delivery Blocking"))
			this.getSettingsFor("Calling Line ID Delivery Blocking", null);

		if (isAssigned("CommPilot Express"))
			this.getSettingsFor("CommPilot Express", null);

		if (isAssigned("Simultaneous Ring Personal"))
			this.getSettingsFor("Simultaneous Ring Personal", null);

		if (isAssigned("Privacy"))
			this.getSettingsFor("Privacy", null);

		if (isAssigned("BroadWorks Mobility")) {
			this.getSettingsFor("BroadWorks Mobility", null);
		}

		if (isAssigned("BroadWorks Anywhere")) {
			getSettingsFor("BroadWorks Anywhere", null);
		}

		if (isAssigned("Personal Assistant")) {
			// Personal Assistant needs three reads: the settings, the exclusion number list and
			// the available call-to numbers. The two list reads match no branch in getSettingsFor,
			// so their replies are not stored.
			getSettingsFor("Personal Assistant", null);
			getSettingsFor("PersonalAssistantExclusionNumberList", null);
			getSettingsFor("PersonalAssistantAvailableCallToNumbers", null);
		}

		if (isAssigned("Call Forwarding Always")) {
			this.getSettingsFor("Call Forwarding Always", null);
		}

		if (isAssigned("Call Forwarding Busy")) {
			this.getSettingsFor("Call Forwarding Busy", null);
		}

		if (isAssigned("Call Forwarding No Answer")) {
			this.getSettingsFor("Call Forwarding No Answer", null);
		}

		if (isAssigned("Call Forwarding Not Reachable")) {
			this.getSettingsFor("Call Forwarding Not Reachable", null);
		}

		if (isAssigned("Voice Messaging User")) {
			this.getSettingsFor("Voice Messaging User", null);
		}

		if (isAssigned("Third-Party Voice Mail Support")) {
			this.getSettingsFor("Third-Party Voice Mail Support", null);
		}

		// The "Agents" directory read also matches no branch in getSettingsFor. Only "Call Center"
		// builds a model and starts monitoring.
		if (haveCallCenter()) {
			this.getSettingsFor("Call Center", null);
			this.getSettingsFor("Agents", null);
		}
	}

	/**
	 * True if any of the three Call Center service levels appears in the assigned services.
	 */
	public boolean haveCallCenter() {
		return isAssigned("Call Center - Basic") ||
				isAssigned("Call Center - Standard") ||
				isAssigned("Call Center - Premium");
	}

	/**
	 * Shows or removes a persistent notification. The icon resource id doubles as the notification
	 * id, so there is at most one notification per icon. A null message removes it.
	 */
	void setNotification(final String title, final String message, final int icon) {
		NotificationManager notificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		if (message != null) {
			Intent resultIntent = new Intent(mContext, MainActivity.class);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, which
			// opens MainActivity and clears activities above it.
			PendingIntent contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Log.d(TAG, "setNotification(), setting " + title + ", " + message);

			// The channel id comes from a string resource, so every notification from this method
			// shares one channel; the channel's visible name is the title from the first call that
			// creates it.
			String CHANNEL_ID = mContext.getString(R.string.app_name_in_footer);

			Log.d(TAG, "setNotification() Build.VERSION.SDK =" + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");
			Log.d(TAG, "setNotification() android.os.Build.VERSION_CODES.O=" + android.os.Build.VERSION_CODES.O);
			NotificationCompat.Builder builder;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

				Log.d(TAG, "setNotification() using a NotificationChannel");
				CharSequence name = title;
				int importance = NotificationManager.IMPORTANCE_HIGH;
				// High importance with its sound set to null, so the notification can show
				// prominently without playing a sound.
				NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
				mChannel.setSound(null, null);
				notificationManager.createNotificationChannel(mChannel);
				builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
			} else {
				builder = new NotificationCompat.Builder(mContext.getApplicationContext());
			}

			builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), icon))
					.setContentTitle(title)
					.setContentText(message)
					.setContentIntent(contentIntent);

			// From Lollipop on, the small icon is always the DND drawable tinted with the primary
			// color. The icon argument is then used only for the large icon and the id.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Log.d(TAG, "setNotification() SDK_INT " + Build.VERSION.SDK_INT + " is >= LOLLIPOP (21)");
				builder.setSmallIcon(R.drawable.ic_action_dnd);
				builder.setColor(mContext.getResources().getColor(R.color.colorPrimary));
			} else {
				builder.setSmallIcon(icon);
			}

			Notification notification = builder.build();
			// not clearable by the user
			notification.flags |= Notification.FLAG_NO_CLEAR;
			// Because the id is the icon, calling again with the same icon replaces the shown
			// notification.
			notificationManager.notify(icon, notification);
		} else {
			// Cancelling uses the same icon id that was used to post the notification.
			notificationManager.cancel(icon);
			Log.d(TAG, "setNotification(), clearing " + title + ", " + message);
		}
	}

	/**
	 * Fetches the call-center unavailable codes of a group. The query names the enterprise or the
	 * service provider, depending on mProfile.isEnterprise. With no profile yet, no query is
	 * added. For example, a non-enterprise profile with provider "sp1" appends
	 * "?serviceProviderId=sp1".
	 */
	public void getCallCenterUnavailableCodesFor(String groupId, final BroadWorks.DoneCallback callback) {

		String ext = "";

		if (mProfile != null) {
			if (mProfile.isEnterprise) {
				ext = "?enterpriseId=" + mProfile.serviceProvider;
			} else {
				ext = "?serviceProviderId=" + mProfile.serviceProvider;
			}
		}
		// groupId becomes the id in "/v2.0/group/<groupId>/services/CallCenter/UnavailableCodes".
		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor(groupId, "UnavailableCodes") + ext;

		final String logGroupId = groupId;
		Log.d(TAG, "getCallCenterUnavailableCodesFor(" + logGroupId + ") - calling " + url);
		StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				if (xml != null) {
					// A success with a body replaces the stored codes; an empty body or an error
					// leaves the earlier object in place.
					mACDAgentUnavailableCodes = new ACDAgentUnavailableCodes(xml);
					Log.d(TAG, "getCallCenterUnavailableCodesFor(" + logGroupId + ") - got  " + xml);
					Log.d(TAG, "getCallCenterUnavailableCodesFor(" + logGroupId + ") - ACDAgentUnavailableCodes:  " + mACDAgentUnavailableCodes.toString());
				}
				if (callback != null) {
					callback.done(null);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo errorInfo) {
				if (callback != null) {
					callback.done(errorInfo.summaryEnglish);
				}
			}
		});

		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}

	public void getSettingsFor(final String service, final DoneCallback callback) {
		// Reads for the Preferences user. getAllSettings and the internal follow-up reads all use
		// this form.
		this.getSettingsFor(service, Preferences.getInstance().getUsername(), callback);
	}

	/**
	 * GETs one service for userId and stores the parsed reply in the matching model field, chosen
	 * by exact service name. Some services start follow-up reads. Names with no branch, such as
	 * "Agents" or "VoicePortal", are fetched but not stored; done(null) still runs.
	 */
	public void getSettingsFor(final String service, final String userId, final DoneCallback callback) {
		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor(userId, service);
		Log.d(TAG, "getSettingsFor(" + service + ") - calling " + url);
		// The reply is handed to the model constructors as is; none of the branches checks it for
		// null first.
		StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				Log.d(TAG, "getSettingsFor(" + service + ").onSuccessResponse(" + url + ") - result: " + xml);
				if (service.equals("Profile")) {
					mProfile = new Profile (xml);
					Log.d(TAG, "getSettingsFor(" + service + ").onSuccessResponse(" + url + ") - mProfile: " + mProfile.toString());

				} else if (service.equals("BroadWorks Mobility")) {
					// A reply with a mobile identity uri triggers a separate read of that
					// identity; its callback ignores the result.
					mMobility = new Mobility(xml);

					//retrieve Mobile Identity when we have a uri
					if (mMobility != null && mMobility.primaryMobileIdentity != null && mMobility.primaryMobileIdentity.identityUri != null) {
						BroadWorks.this.getMobileIdentity(mMobility.primaryMobileIdentity.identityUri, new DoneCallback() {
							@Override
							public void done(String error) {
							}
						});
					}

				} else if (service.equals("Call Recording")) {
					mCallRecording = new CallRecording(xml);
				} else if (service.equals("Remote Office")) {
					mRemoteOffice = new RemoteOffice(xml);
				} else if (service.equals("Voice Messaging User")) {
					// These three follow-up reads are queued before mVoiceMessaging is assigned
					// below. haveVisualVoicemail reads mVoiceMessaging later, when the mail-server
					// reply is handled.
					BroadWorks.this.getSettingsFor("VoiceMessagingGreetings", null);
					BroadWorks.this.getSettingsFor("VoiceMessagingMailServer", null);
					BroadWorks.this.getSettingsFor("VoicePortal", null);

					mVoiceMessaging = new VoiceMessaging(xml);
				} else if (service.equals("VoiceMessagingGreetings")) {
					mVoiceMessagingGreetings = new VoiceMessagingGreetings(xml);
				} else if (service.equals("VoiceMessagingMailServer")) {
					mVoiceMessagingMailServer = new VoiceMessagingMailServer(xml);
				} else if (service.equals("Third-Party Voice Mail Support")) {
					mThirdPartyVoiceMailSupport = new ThirdPartyVoiceMailSupport(xml);
				} else if (service.equals("voicemessagingmessages")) {
					// Message list of the mailbox, requested only by the mail-server branch below
					// once visual voicemail is available.
					mVoiceMessagingMessages = new VoiceMessagingMessages(xml);
					if(mVoiceMessagingMessages != null && mVoiceMessagingMessages.messageInfoList != null) {
						for(MessageInfo info : mVoiceMessagingMessages.messageInfoList) {
							if (info.callingPartyInfo_address != null) {
								// The caller's address is first reduced to its number part; a
								// directory match below can then replace it.
								info.callingPartyInfo_address = CCBWUtil.getInstance(mContext).getNumberPartFrom(info.callingPartyInfo_address);
							}
							if (info.callingPartyInfo_userId != null) {
								// A directory match on the caller's userId replaces the address.
								// The first non-null of number, extension and mobile wins. This
								// database query runs inside the response callback.
								DirectoryDetails details = CCBWDatabase.getInstance(mContext).detailsDao().getDetailsFor(info.callingPartyInfo_userId);
								if (details != null) {
									if (details.number != null) {
										info.callingPartyInfo_address = details.number;
									} else if (details.extension != null) {
										info.callingPartyInfo_address = details.extension;
									} else if (details.additionalDetails_mobile != null) {
										info.callingPartyInfo_address = details.additionalDetails_mobile;
									}
								}
							}
							// A missing, empty or "unavailable" caller name is replaced by a
							// contact-name lookup on the final address.
							if (info.callingPartyInfo_name == null ||
									info.callingPartyInfo_name.isEmpty() ||
									info.callingPartyInfo_name.equals(MessageInfo.kUnavailable)) {
								info.callingPartyInfo_name = CCBWUtil.getInstance(mContext).findContactName(mContext, info.callingPartyInfo_address);
							}
						}
					}
				} else if (service.equals("Do Not Disturb")) {
					mDoNotDisturb = new DoNotDisturb(xml);

					// Fetching DND settings also syncs the reminder notification, shown only when
					// DND is active and the reminder preference is on.
					if(mDoNotDisturb != null && mDoNotDisturb.active && Preferences.getInstance(mContext).showDNDReminder()) {
						setNotification(service, mContext.getString(R.string.notification_dnd_is_on), R.drawable.ic_do_not_disturb_on_white_24dp);
					} else {
						setNotification(service, null, R.drawable.ic_do_not_disturb_on_white_24dp);
					}

				} else if (service.equals("Calling Line ID Delivery Blocking")) {
					mCIDB = new CallingLineIDDeliveryBlocking(xml);
				} else if (service.equals("Call Forwarding Always")) {
					mCallForwardingAlways = new CallForwardingAlways(xml);
				} else if (service.equals("Call Forwarding Busy")) {
					mCallForwardingBusy = new CallForwardingBusy(xml);
				} else if (service.equals("Call Forwarding No Answer")) {
					mCallForwardingNoAnswer = new CallForwardingNoAnswer(xml);
				} else if (service.equals("Call Forwarding Not Reachable")) {
					mCallForwardingNotReachable = new CallForwardingNotReachable(xml);
				} else if (service.equals("Privacy")) {
					mPrivacy = new Privacy(xml);
				} else if (service.equals("Simultaneous Ring Personal")) {
					mSimultaneousRingPersonal = new SimultaneousRingPersonal(xml);
				} else if (service.equals("CommPilot Express")) {
					mCommPilotExpress = new CommPilotExpress(xml);

				} else if (service.equals("Personal Assistant")) {
					mPersonalAssistant = new PersonalAssistant(xml);

				} else if (service.equals("BroadWorks Anywhere")) {
					mAnywhere = new Anywhere(xml);

				} else if (service.equals("BroadWorks Mobility")) {
					mMobility = new Mobility(xml);

				} else if (service.equals("Call Center")) {
					mCallCenter = new CallCenter(xml);

					// monitor every call center that has no status yet
					for(CallCenter.CallCenterDetails c : mCallCenter.callCenterList) {

						// A call center is subscribed for monitoring only if its serviceUserId is
						// not yet in cc_status, so repeated reads do not subscribe it twice.
						int index = XSIEvents.getInstance(mContext).cc_status.indexOf(c.serviceUserId);
						if (index == -1) {
							XSIEvents.getInstance(mContext).subscribe("Call Center Monitoring", c.serviceUserId, null);
						}
					}
				}

				// The message list is fetched only after the mail-server settings arrive, because
				// haveVisualVoicemail depends on them.
				if ("VoiceMessagingMailServer".equalsIgnoreCase(service)) {
					if(BroadWorks.this.haveVisualVoicemail()) {
						BroadWorks.this.getSettingsFor("voicemessagingmessages", null);
					}
				}
				// done(null) runs for every successful reply, even when the service name matched
				// no branch.
				if (callback != null) callback.done(null);
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				// Handle error
				Log.e(TAG, "getSettingsFor(" + service + ").onErrorResponse(" + url + "), error: " + error.summaryEnglish);
				// The error summary is handed on. Fields for this service keep their previous
				// values.
				if (callback != null) callback.done(error.summaryEnglish);
			}
		});
		// Add the request to the RequestQueue.
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}
	//endregion

	//region voicemail()
	public void voicemail(final String command, final String messageId, final DoneCallback callback) {
		// messageId is a URI-encoded resource path. Decoded, it is appended straight to the prefix
		// and is the default target for get, delete and per-message marking.
		String url = Preferences.getInstance().getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix() + Uri.decode(messageId);
		int method = Request.Method.GET; // GetMessage, default

		// The mark-all commands ignore messageId and PUT to the user's message-list path with the
		// command appended, for example ".../voicemessagingmessages/MarkAllAsRead".
		if (kMarkAllAsRead.equals(command) || kMarkAllAsUnread.equals(command)) {
			url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix() + "/v2.0/user/" + Preferences.getInstance().getUsername() + "/voicemessagingmessages/" + command;
			method = Request.Method.PUT;
		} else if (kMarkAsRead.equals(command) || kMarkAsUnread.equals(command)) {
			// Adds a slash only when missing, so ".../abc" and ".../abc/" both become
			// ".../abc/MarkAsRead".
			if (!url.endsWith("/")) {
				url = url + "/";
			}
			url = url + command;
			method = Request.Method.PUT;
		} else if (kGetMessage.equals(command)) {
			method = Request.Method.GET;
		} else if (kDeleteMessage.equals(command)) {
			method = Request.Method.DELETE;
		}

		Log.d(TAG, "voicemail(" + command + ") - calling " + url);
		final String final_url = url;

		// An unrecognised command keeps the default GET on the message path.
		StringRequest request = XSIRequest.getInstance(mContext).request(method, null, url, null, new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {

				if (kGetMessage.equals(command)) {
					VoiceMessage voice_message = new VoiceMessage(xml); // parse
					// The model keeps the encoded id, and the map key replaces each "/" with "_".
					// For example, "/v2.0/user/u1/voicemessagingmessages/m1" becomes
					// "_v2.0_user_u1_voicemessagingmessages_m1", so readers must build the key the
					// same way.
					voice_message.messageInfo.messageId = messageId;

					// put()
					mVoiceMessages.put(messageId.replace("/", "_"), voice_message);

					// log
					Log.d(TAG, "voicemail(" + command + ").onSuccessResponse(" + final_url + ") - " + voice_message.toString());
					Log.d(TAG, "voicemail(" + command + ").onSuccessResponse(" + final_url + ") - mVoiceMessages.size(): " + mVoiceMessages.size());
					if (mVoiceMessages.size() > 0) {
						VoiceMessage voiceMessage = mVoiceMessages.get(messageId.replace("/", "_"));
						if (voiceMessage != null) {
							Log.d(TAG, "voicemail(" + command + ").onSuccessResponse(" + final_url + ") - " + voiceMessage.toString());
						} else {
							Log.d(TAG, "voicemail(" + command + ").onSuccessResponse(" + final_url + ") - voiceMessage is null");
						}
					}
				} else {
					Log.d(TAG, "voicemail(" + command + ").onSuccessResponse(" + final_url + ") - result: " + xml);
				}
				// and we're done!
				if (callback != null) {
					callback.done(null);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				Log.e(TAG, "voicemail(" + command + ").onErrorResponse(" + final_url + ") - result: " + error.summaryEnglish);
				if (kGetMessage.equals(command)) {
					// A failed GetMessage still stores an entry, with only the error set, so
					// readers can tell a failed fetch from one not yet made.
					VoiceMessage voice_message = new VoiceMessage();
					voice_message.error = error.summaryEnglish;
					mVoiceMessages.put(messageId.replace("/", "_"), voice_message);
				}
				// and we're done!
				if (callback != null) {
					callback.done(error.summaryEnglish);
				}
			}
		});
		// Add the request to the RequestQueue.
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}
	//endregion

	//region Call Control commands: call(), release(), incall()

	//region call()
	public void call(final String number, final String using_number, final DoneCallback callback) {

		// Appends "new" to the calls path, giving ".../calls/new".
		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor("Calls") + "new";

		// stripSeparators removes formatting characters and Uri.encode then encodes "+". For
		// example, "+1 (555) 010-0000" becomes "%2B15550100000".
		url = url + "?address=" + Uri.encode(PhoneNumberUtils.stripSeparators(number));
		if (using_number != null) {
			url = url + "&clid=" + Uri.encode(PhoneNumberUtils.stripSeparators(using_number));
		}

		Log.d(TAG, "call(" + number + ") - calling " + url);
		final String final_url = url;

		XSIRequest.Callback xsiCallback = new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				// Handle event
				Log.d(TAG, "call(" + number + ").onSuccessResponse(" + final_url + ") - result: " + xml);
				if (callback != null) {
					callback.done(null);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				// Handle error
				Log.e(TAG, "call(" + number + ").onErrorResponse(" + final_url + ") - result: " + error.summaryEnglish);
				if (callback != null) {
					callback.done(error.summaryEnglish);
				}
			}
		};

		// A POST with no body; every parameter is in the query string.
		StringRequest request = XSIRequest.getInstance(mContext).post(null, url, xsiCallback);
		// Add the request to the RequestQueue.
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}

	//endregion
	//region release()

	/** Release method for a Call, which takes in a callId */
	public void release(final String callId, final DoneCallback callback) {

		// DELETE on ".../calls/<encoded callId>" ends that call.
		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor("Calls") + Uri.encode(callId);

		Log.d(TAG, "release(" + callId + ") - calling " + url);
		final String final_url = url;

		XSIRequest.Callback xsiCallback = new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				// Handle event
				Log.d(TAG, "release(" + callId + ").onSuccessResponse(" + final_url + ") - result: " + xml);
				if (callback != null) {
					callback.done(null);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				// Handle error
				Log.e(TAG, "release(" + callId + ").onErrorResponse(" + final_url + ") - result: " + error.summaryEnglish);
				if (callback != null) {
					callback.done(error.summaryEnglish);
				}
			}
		};

		StringRequest request = XSIRequest.getInstance(mContext).delete(url, xsiCallback);
		// Add the request to the RequestQueue.
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}
	//endregion

	//region incall()

	/** Generic InCall commands, which updates using a PUT */
	public void incall(final String command, final String callId, final DoneCallback callback) {

		// command becomes a path segment after the call id, for example ".../calls/<id>/Hold",
		// sent as a PUT with no body.
		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor("Calls") + Uri.encode(callId) + "/" + command;

		Log.d(TAG, command + "(" + callId + ") - calling " + url);
		final String final_url = url;

		XSIRequest.Callback xsiCallback = new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				// Handle event
				Log.d(TAG, command + "(" + callId + ").onSuccessResponse(" + final_url + ") - result: " + xml);
				if (callback != null) {
					callback.done(null);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				// Handle error
				Log.d(TAG, command + "(" + callId + ").onErrorResponse(" + final_url + ") - result: " + error.summaryEnglish);
				if (callback != null) {
					callback.done(error.summaryEnglish);
				}
			}
		};

		StringRequest request = XSIRequest.getInstance(mContext).put(null, url, xsiCallback);
		// Add the request to the RequestQueue.
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}
	//endregion
	//endregion

	//region Setters, writeSettingsFor()

	public void writeSettingsFor(final String service, final DoneCallback callback) {
		// PUT, e.g.
		// <?xml version="1.0" encoding="UTF-8"?><DoNotDisturb xmlns="http://schema.broadsoft.com/xsi" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"><active>false</active></DoNotDisturb>
		// <?xml version="1.0" encoding="UTF-8"?><DoNotDisturb xmlns="http://schema.broadsoft.com/xsi" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"><active>true</active></DoNotDisturb>

		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor(service);

		// The body is built from the cached model for this service, so the model must be fetched
		// and edited before this call.
		String data = createXMLFor(service);

		Log.d(TAG, "writeSettingsFor(" + service + ") - calling " + url + " with xml: " + data);

		final String final_url = url;

		XSIRequest.Callback xsiCallback = new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				if (xml != null && xml.length() > 0) {
					Log.d(TAG, "writeSettingsFor(" + service + ").onSuccessResponse(" + final_url + ") - result: " + xml);
				} else {
					Log.d(TAG, "writeSettingsFor(" + service + ").onSuccessResponse(" + final_url + ") - OK");
				}
				if (callback != null) {
					callback.done(null);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				Log.e(TAG, "writeSettingsFor(" + service + ").onErrorResponse(" + final_url + "), error: " + error.summaryEnglish);
				if (callback != null) {
					callback.done(error.summaryEnglish);
				}
				// re-read the settings so the screen matches the server
				BroadWorks.this.getSettingsFor(service, null);
			}
		};
		// The same PUT is used for every service, with the path from getUriFor and the XML built
		// from the cached model.
		StringRequest request = XSIRequest.getInstance(mContext).put(data, url, xsiCallback);
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}
	//endregion

	//region Anywhere Locations handling: deleteLocation(), newAnywhereLocation(), writeAnywhereLocation()
	public void deleteLocation(final AnywhereLocation location, final DoneCallback callback) {
		// locationUri is a full resource path from the server, appended straight to the prefix
		// with no extra encoding.
		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + location.locationUri;
		Log.d(TAG, "deleteLocation() - DELETE " + url);
		final String final_url = url;

		XSIRequest.Callback xsiCallback = new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				if (xml != null && xml.length() > 0) {
					Log.d(TAG, "deleteLocation().onSuccessResponse(" + final_url + ") - result: " + xml);
				} else {
					Log.d(TAG, "deleteLocation().onSuccessResponse(" + final_url + ") - OK");
				}
				if (callback != null) {
					callback.done(null);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				Log.d(TAG, "deleteLocation().onErrorResponse(" + final_url + "), error: " + error.summaryEnglish);
				if (callback != null) {
					callback.done(error.summaryEnglish);
				}
			}
		};
		StringRequest request = XSIRequest.getInstance(mContext).delete(url, xsiCallback);
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}

	public void newAnywhereLocation(final AnywhereLocation location, final DoneCallback callback) {
		// New locations are POSTed to the user's Location collection, and the body always includes
		// the create-only fields.
		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + "/v2.0/user/" + Preferences.getInstance().getUsername() + "/services/BroadWorksAnywhere/Location";

		// create the xml data
		String data = createXMLFor(location, true);

		Log.d(TAG, "newAnywhereLocation(" + location.toString() + ") - POST " + url + " with xml: " + data);

		final String final_url = url;

		XSIRequest.Callback xsiCallback = new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				if (xml != null && xml.length() > 0) {
					Log.d(TAG, "newAnywhereLocation(" + location.toString() + ").onSuccessResponse(" + final_url + ") - result: " + xml);
				} else {
					Log.d(TAG, "newAnywhereLocation(" + location.toString() + ").onSuccessResponse(" + final_url + ") - OK");
				}
				if (callback != null) {
					callback.done(null);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				Log.d(TAG, "newAnywhereLocation(" + location.toString() + ").onErrorResponse(" + final_url + "), error: " + error.summaryEnglish);
				if (callback != null) {
					callback.done(error.summaryEnglish);
				}
			}
		};
		// The reply body is only logged; the server-assigned location uri is not stored here.
		StringRequest request = XSIRequest.getInstance(mContext).post(data, url, xsiCallback);
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}

	public void writeAnywhereLocation(final AnywhereLocation location, boolean is_create, final DoneCallback callback) {
		// Updates an existing location at its own uri. is_create decides whether the create-only
		// fields are also sent.
		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + location.locationUri;

		// create the xml data
		String data = createXMLFor(location, is_create);

		Log.d(TAG, "writeAnywhereLocation(" + location.toString() + ") - PUT " + url + " with xml: " + data);

		final String final_url = url;

		XSIRequest.Callback xsiCallback = new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				if (xml != null && xml.length() > 0) {
					Log.d(TAG, "writeAnywhereLocation(" + location.toString() + ").onSuccessResponse(" + final_url + ") - result: " + xml);
				} else {
					Log.d(TAG, "writeAnywhereLocation(" + location.toString() + ").onSuccessResponse(" + final_url + ") - OK");
				}
				if (callback != null) {
					callback.done(null);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				Log.d(TAG, "writeAnywhereLocation(" + location.toString() + ").onErrorResponse(" + final_url + "), error: " + error.summaryEnglish);
				if (callback != null) {
					callback.done(error.summaryEnglish);
				}
			}
		};
		// Sent as PUT, with the flag-dependent body built above.
		StringRequest request = XSIRequest.getInstance(mContext).put(data, url, xsiCallback);
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}

	/**
	 * Builds the location body. phoneNumber and active are always written, description only when
	 * not empty, and the three call-control flags only when is_create is true.
	 */
	String createXMLFor(AnywhereLocation location, boolean is_create) {
		String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		data += "<BroadWorksAnywhereLocation xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
		data += createAV("phoneNumber", location.phoneNumber);
		// An empty description is left out entirely, not sent as xsi:nil the way createAV would
		// send it.
		if (location.description != null && location.description.length() > 0) {
			data += createAV("description", location.description);
		}
		data += createAV("active", location.active);
		if (is_create) {
			data += createAV("broadworksCallControl", location.broadworksCallControl);
			data += createAV("useDiversionInhibitor", location.useDiversionInhibitor);
			data += createAV("answerConfirmationRequired", location.answerConfirmationRequired);
		}
		data += "</BroadWorksAnywhereLocation>";
		return data;
	}
	//endregion

	//region XML REST xml creation: createXMLFor(), createAV()
	// even more hardcoded xml generation ...

	String createXMLFor(String service) {
		// A null service gives an empty string, and that empty body is still PUT by
		// writeSettingsFor.
		String data = "";
		if (service != null) {
			// the root element name is derived from the service name
			String service_name = service.replace(" ", "");
			// Root element names that do not follow from removing spaces are set by hand.
			// Otherwise "Do Not Disturb" becomes "DoNotDisturb".
			if (service.equals("Third-Party Voice Mail Support")) {
				service_name = "ThirdPartyVoiceMailSupport";
			}
			if (service.equals("Voice Messaging User")) {
				service_name = "VoiceMessaging";
			}
			if (service.equals("Password")) {
				service_name = "Portal";
			}
			if (service.equalsIgnoreCase("MWI Delivery to Mobile Endpoint")) {
				service_name = "MWIDeliveryToMobileEndpoint";
			}
			if (service.equalsIgnoreCase("PushNotificationRegistrations")) {
				service_name = "PushNotificationRegistration";
			}
			// The root opens with the default namespace and an xsi prefix, which every xsi:nil
			// element in the body needs.
			data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + service_name + " xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
			if (service.equals("Privacy")) {
				data += createAV("isEnableDirectoryPrivacy", mPrivacy.isEnableDirectoryPrivacy);
				data += createAV("isEnableAutoAttendantExtensionDialingPrivacy", mPrivacy.isEnableAutoAttendantExtensionDialingPrivacy);
				data += createAV("isEnableAutoAttendantNameDialingPrivacy", mPrivacy.isEnableAutoAttendantNameDialingPrivacy);
				data += createAV("isEnablePhoneStatusPrivacy", mPrivacy.isEnablePhoneStatusPrivacy);
				data += "<allowedUsers>";
				// Every allowed user is written as a userDetails element holding only its userId;
				// the map's iteration order sets the element order.
				for (Privacy.UserDetails user : mPrivacy.allowedUsers.values()) data += "<userDetails>" + createAV("userId", user.userId) + "</userDetails>";
				data += "</allowedUsers>";
			}
			if (service.equals("Personal Assistant")) {
				data += createAV("presence", mPersonalAssistant.presence);
				data += createAV("enableExpirationTime", mPersonalAssistant.enableExpirationTime);
				// Expiration time and attendant number are written only when their enable flag is
				// set.
				if (mPersonalAssistant.enableExpirationTime) {
					data += createAV("expirationTime", mPersonalAssistant.expirationTime);
				}
				data += createAV("enableTransferToAttendant", mPersonalAssistant.enableTransferToAttendant);
				if (mPersonalAssistant.enableTransferToAttendant) {
					data += createAV("attendantNumber", mPersonalAssistant.attendantNumber);
				}
				data += createAV("ringSplash", mPersonalAssistant.ringSplash);
			}

			if (service.equals("PushNotificationRegistrations")) {
				// The version string reads "versionName.versionCode", for example "3.1.42". If the
				// package lookup fails, it stays null and createAV writes it as xsi:nil.
				String version = null;
				try {
					PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
					version = pinfo.versionName;
					version += "." + pinfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
				} catch (NullPointerException e) {
					Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
				}
				data += createAV("applicationId", mContext.getPackageName());
				data += createAV("applicationVersion", version);
				// The registration id is the device's ANDROID_ID setting.
				data += createAV("registrationId", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
				data += createAV("deviceOSType", "Android");
				data += createAV("deviceOSVersion", Build.VERSION.RELEASE);
				data += "<deviceTokenList>";
				// The push token is inserted as is, with MWI as the only event requested.
				data += "<deviceToken>\n<token>" + Preferences.getInstance(mContext).getDeviceTokenForPushNotifications() + "</token>\n<pushNotificationEvents><event>MWI</event></pushNotificationEvents>\n</deviceToken>";
				data += "</deviceTokenList>";
			}

			if (service.equals("MWI Delivery to Mobile Endpoint")) {
				data += createAV("active", mMWIDeliveryToMobileEndpoint.active);
				data += createAV("mobilePhoneNumber", mMWIDeliveryToMobileEndpoint.mobilePhoneNumber);
			}
			if (service.equals("BroadWorks Anywhere")) {
				data += createAV("alertAllLocationsForClickToDialCalls", mAnywhere.alertAllLocationsForClickToDialCalls);
				data += createAV("alertAllLocationsForGroupPagingCalls", mAnywhere.alertAllLocationsForGroupPagingCalls);
			}
			if (service.equals("Call Center")) {
				// ACD state and unavailable code are left out when null, not sent as xsi:nil.
				if (mCallCenter.agentACDState != null) {
					data += createAV("agentACDState", mCallCenter.agentACDState);
				}
				if (mCallCenter.agentUnavailableCode != null) {
					data += createAV("agentUnavailableCode", mCallCenter.agentUnavailableCode);
				}
				// The outgoing-call-as-call-center flag is sent only if the agent may use it. The
				// DNIS block is added only when the flag is on.
				if (mCallCenter.canMakeOutgoingCallsAsCallCenter) {
					data += createAV("makeOutgoingCallsAsCallCenter", mCallCenter.makeOutgoingCallsAsCallCenter);
					if (mCallCenter.makeOutgoingCallsAsCallCenter) {
						data += "<outgoingCallDNIS>";
						data += createAV("serviceUserId", mCallCenter.outgoingCallDNIS_serviceUserId);
						data += createAV("name", mCallCenter.outgoingCallDNIS_name);
						data += "</outgoingCallDNIS>";
					}
				}
				// only call centers the agent may log off from are written
				if (mCallCenter != null && mCallCenter.callCenterList != null) {
					// Only call centers with isLogOffAllowed are listed. With none of them, for
					// example two centers that both disallow log-off, the callCenterList element
					// is left out.
					String callCenterDetails = "<callCenterList>";
					int clogoffs = 0;
					for (int index = 0; index < mCallCenter.callCenterList.size(); index++) {
						if (mCallCenter.callCenterList.get(index).isLogOffAllowed == true) {
							callCenterDetails += "<callCenterDetails>";
							callCenterDetails += createAV("serviceUserId", mCallCenter.callCenterList.get(index).serviceUserId);
							callCenterDetails += createAV("available", mCallCenter.callCenterList.get(index).available);
							callCenterDetails += "</callCenterDetails>";
							clogoffs++;
						}
					}
					callCenterDetails += "</callCenterList>";
					if (clogoffs > 0) {
						data += callCenterDetails;
					}
				}
			}

			if (service.equals("Remote Office")) {
				data += createAV("active", mRemoteOffice.active);
				data += createAV("remoteOfficeNumber", mRemoteOffice.remoteOfficeNumber);
			}
			if (service.equals("Do Not Disturb")) {
				data += createAV("active", mDoNotDisturb.active);
				data += createAV("ringSplash", mDoNotDisturb.ringSplash);

				// Building the DND body also updates the reminder notification, so it shows the
				// state being written, before the server replies.
				if(mDoNotDisturb.active && Preferences.getInstance(mContext).showDNDReminder()) {
					setNotification(service, mContext.getString(R.string.notification_dnd_is_on), R.drawable.ic_do_not_disturb_on_white_24dp);
				} else {
					setNotification(service, null, R.drawable.ic_do_not_disturb_on_white_24dp);
				}
			}

			if (service.equals("Call Forwarding Always")) {
				data += createAV("active", mCallForwardingAlways.active);
				data += createAV("forwardToPhoneNumber", mCallForwardingAlways.forwardToPhoneNumber);
				data += createAV("ringSplash", mCallForwardingAlways.ringSplash);
			}
			if (service.equals("Call Forwarding Busy")) {
				data += createAV("active", mCallForwardingBusy.active);
				data += createAV("forwardToPhoneNumber", mCallForwardingBusy.forwardToPhoneNumber);
			}
			if (service.equals("Call Forwarding No Answer")) {
				data += createAV("active", mCallForwardingNoAnswer.active);
				data += createAV("forwardToPhoneNumber", mCallForwardingNoAnswer.forwardToPhoneNumber);
				// numberOfRings is an int, so createAV writes it as a plain number and never as
				// xsi:nil.
				data += createAV("numberOfRings", mCallForwardingNoAnswer.numberOfRings);
			}
			if (service.equals("Call Forwarding Not Reachable")) {
				data += createAV("active", mCallForwardingNotReachable.active);
				data += createAV("forwardToPhoneNumber", mCallForwardingNotReachable.forwardToPhoneNumber);
			}
			if (service.equals("Calling Line ID Delivery Blocking")) {
				data += createAV("active", mCIDB.active);
			}

			if (service.equals("Call Recording")) {
				data += createAV("recordingMode", mCallRecording.recordingMode);
				data += createAV("playCallRecordingStartStopAnnouncement", mCallRecording.playCallRecordingStartStopAnnouncement);
			}
			if (service.equals("Voice Messaging User")) {
				data += createAV("active", mVoiceMessaging.active);
				data += createAV("processing", mVoiceMessaging.processing);
				data += createAV("voiceMessageDeliveryEmailAddress", mVoiceMessaging.voiceMessageDeliveryEmailAddress);
				data += createAV("usePhoneMessageWaitingIndicator", mVoiceMessaging.usePhoneMessageWaitingIndicator);
				data += createAV("sendVoiceMessageNotifyEmail", mVoiceMessaging.sendVoiceMessageNotifyEmail);
				data += createAV("voiceMessageNotifyEmailAddress", mVoiceMessaging.voiceMessageNotifyEmailAddress);
				data += createAV("sendCarbonCopyVoiceMessage", mVoiceMessaging.sendCarbonCopyVoiceMessage);
				data += createAV("voiceMessageCarbonCopyEmailAddress", mVoiceMessaging.voiceMessageCarbonCopyEmailAddress);
				data += createAV("transferOnZeroToPhoneNumber", mVoiceMessaging.transferOnZeroToPhoneNumber);
				data += createAV("transferPhoneNumber", mVoiceMessaging.transferPhoneNumber);
				data += createAV("alwaysRedirectToVoiceMail", mVoiceMessaging.alwaysRedirectToVoiceMail);
				data += createAV("busyRedirectToVoiceMail", mVoiceMessaging.busyRedirectToVoiceMail);
				data += createAV("noAnswerRedirectToVoiceMail", mVoiceMessaging.noAnswerRedirectToVoiceMail);
				data += createAV("outOfPrimaryZoneRedirectToVoiceMail", mVoiceMessaging.outOfPrimaryZoneRedirectToVoiceMail);
			}
			if (service.equals("Third-Party Voice Mail Support")) {
				data += createAV("active", mThirdPartyVoiceMailSupport.active);
				data += createAV("busyRedirectToVoiceMail", mThirdPartyVoiceMailSupport.busyRedirectToVoiceMail);
				data += createAV("noAnswerRedirectToVoiceMail", mThirdPartyVoiceMailSupport.noAnswerRedirectToVoiceMail);
				data += createAV("alwaysRedirectToVoiceMail", mThirdPartyVoiceMailSupport.alwaysRedirectToVoiceMail);
				data += createAV("noAnswerNumberOfRings", mThirdPartyVoiceMailSupport.noAnswerNumberOfRings);
			}
			if (service.equals("Simultaneous Ring Personal")) {
				data += createAV("active", mSimultaneousRingPersonal.active);
				data += createAV("incomingCalls", mSimultaneousRingPersonal.incomingCalls);
				// A non-empty list writes each address with its confirmation flag; an empty or
				// null list sends xsi:nil to clear all locations.
				if (mSimultaneousRingPersonal.simRingLocations != null && mSimultaneousRingPersonal.simRingLocations.size() > 0) {
					data += "<simRingLocations>";
					for (int i = 0; i < mSimultaneousRingPersonal.simRingLocations.size(); i++) {
						data += "<simRingLocation>";
						data += createAV("address", mSimultaneousRingPersonal.simRingLocations.get(i).address);
						data += createAV("answerConfirmationRequired", mSimultaneousRingPersonal.simRingLocations.get(i).answerConfirmationRequired);
						data += "</simRingLocation>";
					}
					data += "</simRingLocations>";
				} else {
					data += "<simRingLocations xsi:nil=\"true\"/>";
				}
			}

			if (service.equals("CommPilot Express")) {
				// The profile value "none" is sent as xsi:nil and not as the literal word.
				if ("none".equals(mCommPilotExpress.profile)) {
					data += "<profile xsi:nil=\"true\"/>"; // to disable the CommPilot Express
				} else {
					data += createAV("profile", mCommPilotExpress.profile);
				}
			}

			// only devicesToRing of the profile alerting policy is written
			if (service.equals("BroadWorks Mobility")) {
				// Only devicesToRing of the profile alerting policy is sent, so the server keeps
				// its other policy values.
				data += "<profileIdentity>";
				data += "<profileAlertingPolicy>";
				data += createAV("devicesToRing", mMobility.profileIdentity.devicesToRing);
				data += "</profileAlertingPolicy>";
				data += "</profileIdentity>";
			}

			if (service.equals("BroadWorksMobilityMobileIdentity")) {
				// Element names come from constants on Mobility; only devicesToRing goes inside
				// the alerting-policy element.
				data += createAV(Mobility.A_mobileNumber, mMobility.primaryMobileIdentity.mobileNumber);
				data += createAV(Mobility.A_useMobilityCallingLineID, mMobility.primaryMobileIdentity.useMobilityCallingLineID);
				data += "<" + Mobility.A_mobileAlertingPolicy + ">";

				data += createAV("devicesToRing", mMobility.primaryMobileIdentity.devicesToRing);

				data += "</" + Mobility.A_mobileAlertingPolicy + ">";
			}

			// Closes with the same name chosen for the opening tag.
			data += "</" + service_name + ">";
		}
		return data;
	}

	// createAV() builds a single <tag>value</tag> element; an empty or null string becomes xsi:nil

	String createAV(String tag, boolean value) {
		// A boolean is written as "true" or "false" by string concatenation.
		return "<" + tag + ">" + value + "</" + tag + ">";
	}

	String createAV(String tag, int value) {
		return "<" + tag + ">" + value + "</" + tag + ">";
	}

	/**
	 * Escapes &, < and >. Quotes are not escaped, which is enough inside element text.
	 */
	String createAV(String tag, String value) {
		String data = null;
		if (value != null && !value.isEmpty()) {
			// "&" must be replaced first, or the "&" in "&lt;" and "&gt;" would be escaped again.
			String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			// For example, ("description", "A&B<C>") gives
			// "<description>A&amp;B&lt;C&gt;</description>".
			data = "<" + tag + ">" + escaped + "</" + tag + ">";
		} else {
			data = "<" + tag + " xsi:nil=\"true\"/>";
		}
		return data;
	}
	//endregion

	//region getMobileIdentity()
	public void getMobileIdentity(String uri, final DoneCallback callback) {

		// uri is a full resource path from the Mobility settings, appended to the prefix without
		// encoding.
		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix() + uri;

		Log.d(TAG, "getMobileIdentity() - GET " + url);

		final String final_url = url;

		StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback() {
			@Override
			public void onSuccessResponse(String xml) {
				if (xml != null && xml.length() > 0) {

					Log.d(TAG, "getMobileIdentity().onSuccessResponse(" + final_url + ") - result: " + xml);

					// The reply is parsed into a MobileIdentity, but no field of this class is set
					// from it.
					new MobileIdentity(xml);

				} else {
					Log.d(TAG, "getMobileIdentity().onSuccessResponse(" + final_url + ") - OK");
				}
				if (callback != null) {
					callback.done(null);
				}
			}

			@Override
			public void onErrorResponse(ErrorInfo error) {
				Log.d(TAG, "getMobileIdentity().onErrorResponse(" + final_url + "), error: " + error.summaryEnglish);
				if (callback != null) {
					callback.done(error.summaryEnglish);
				}
			}
		});
		// Add the request to the RequestQueue.
		CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}
	//endregion

	//region CallCommand()
	public void CallCommand(String cmd, String uri, String new_param1, String new_param2, final DoneCallback callback) {
		// Sends one call-control command. Each command sets its own path, HTTP method and body
		// through separate checks on cmd. Unlike the other methods, success passes the response
		// body to done(), not null, so callers cannot treat a non-null argument as an error.
		final String command = cmd;
		final String param1 = new_param1;
		String param2 = new_param2;

		// Unmatched commands keep PUT on the bare ".../calls/" path. ConsultTransfer and
		// BlindTransfer also rely on this default.
		int method = Request.Method.PUT;

		String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix() + "/v2.0/user/" + uri + "/calls/";

		// Per-call commands put the encoded call id before the command, for example
		// ".../calls/<id>/Hold".
		if ("Hold".equals(cmd) || "Talk".equals(cmd) || "ResumeRecording".equals(cmd) || "PauseRecording".equals(cmd) ||
				"Record".equals(cmd) || "StopRecording".equals(cmd) || "Park".equals(cmd) ) {
			url = url + Uri.encode(param1) + '/' + cmd;
			method = Request.Method.PUT;
		}
		// Retrieving a parked call is a POST on ".../calls/ParkRetrieve"; param1 is not used in
		// the URL.
		if ("ParkRetrieve".equals(cmd)) {
			url += "ParkRetrieve";
			method = Request.Method.POST;
		}

		// Release takes only the encoded call id, as in release().
		if ("Release".equals(cmd)) {
			url += Uri.encode(param1);
			method = Request.Method.DELETE;
		}

		// "New" mirrors call(): the address is cleaned and encoded, and an optional calling-line
		// id is added as "&clid=".
		if ("New".equals(cmd)) {
			url += cmd + "?address=" + Uri.encode(PhoneNumberUtils.stripSeparators(param1));
			if (param2 != null) {
				url += "&clid=" + Uri.encode(PhoneNumberUtils.stripSeparators(param2));
			}
			method = Request.Method.POST;
		}

		String data = null;

		// Ending a conference is a DELETE on ".../calls/Conference".
		if ("EndConference".equals(cmd)) {
			url += "Conference";
			method = Request.Method.DELETE;
		}

		// A conference joins exactly two calls, param1 and param2, whose ids are inserted into the
		// body without escaping.
		if ("Conference".equals(cmd)) {
			url += cmd;
			method = Request.Method.POST;

			// data
			data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			data += "<Conference xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
			data += "<conferenceParticipantList>";
			data += "<conferenceParticipant><callId>";
			data += param1;
			data += "</callId></conferenceParticipant>";
			data += "<conferenceParticipant><callId>";
			data += param2;
			data += "</callId></conferenceParticipant>";
			data += "</conferenceParticipantList>";
			data += "</Conference>";
		}

		// For example, ids "a" and "b" give ".../calls/a/ConsultTransfer/b".
		if ("ConsultTransfer".equals(cmd)) {
			url += Uri.encode(param1) + '/' + cmd + '/' + Uri.encode(param2);
		}

		// The transfer target goes in the query as a cleaned and encoded address, after the call
		// id.
		if ("BlindTransfer".equals(cmd)) {
			url += Uri.encode(param1) + '/' + cmd + "?address=" + Uri.encode(PhoneNumberUtils.stripSeparators(param2));
		}


		if ("imrn".equals(cmd)) {
			// param1 is the called party, param2 the calling party
			String calledPartyAddress = param1;
			String callingPartyAddress = param2;

			// The URL is rebuilt from scratch, so nothing appended by earlier checks survives.
			url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix() + "/v2.0/user/" + uri + "/calls/";
			url += cmd;
			method = Request.Method.POST;

			// use first Anywhere or a Mobile phone number when not explicitly given
			if (callingPartyAddress == null) {
				// With no calling party given, the first Anywhere location is used, then the
				// primary mobile number. If neither exists, no callingPartyAddress parameter is
				// sent.
				if(BroadWorks.getInstance(mContext).isAssigned("BroadWorks Anywhere") &&
						BroadWorks.getInstance(mContext).mAnywhere != null &&
						BroadWorks.getInstance(mContext).mAnywhere.locations != null &&
						BroadWorks.getInstance(mContext).mAnywhere.locations.size() > 0 ) {

					callingPartyAddress = BroadWorks.getInstance(mContext).mAnywhere.locations.get(0).phoneNumber;
				} else if (BroadWorks.getInstance(mContext).isAssigned("BroadWorks Mobility") &&
						BroadWorks.getInstance(mContext).mMobility != null &&
						BroadWorks.getInstance(mContext).mMobility.primaryMobileIdentity != null &&
						BroadWorks.getInstance(mContext).mMobility.primaryMobileIdentity.mobileNumber != null ) {

					callingPartyAddress = BroadWorks.getInstance(mContext).mMobility.primaryMobileIdentity.mobileNumber;
				}
			}

			if (callingPartyAddress != null) {
				url += "?callingPartyAddress=" + Uri.encode(PhoneNumberUtils.stripSeparators(callingPartyAddress));
			}

			// The separator depends on whether a calling party was added. For example, with both
			// parties it ends "?callingPartyAddress=X&calledPartyAddress=Y", and with only the
			// called party it ends "?calledPartyAddress=Y".
			if (calledPartyAddress != null) {
				url += (callingPartyAddress != null ? "&" : "?") + "calledPartyAddress=" + Uri.encode(PhoneNumberUtils.stripSeparators(calledPartyAddress));
			}
		}

		String log_prefix = cmd + "(" + uri + "," + param1 + ") - ";

		// url is set on every path above, so the aborted branch below never runs here.
		if (url != null) {
			Log.d(TAG, log_prefix + "calling " + XSIRequest.getInstance(mContext).method_name(method) + " " + url);

			final String final_url = url;

			// Unlike other requests, this one passes a fixed cookie string, the uri as user and
			// the stored password to XSIRequest.request.
			StringRequest request = XSIRequest.getInstance(mContext).request(method, data, url, "JSESSIONID=0; ACDID=x; path=/", new XSIRequest.Callback() {
				@Override
				public void onSuccessResponse(String xml) {
					if (xml != null) {
						if (command.equals("ParkRetrieve")) {
							CallStartInfo callStartInfo = new CallStartInfo(xml);
							Log.d(TAG, log_prefix + "onSuccessResponse(" + final_url + ") , CallStartInfo: " + callStartInfo.toString());
						} else {
							Log.d(TAG, log_prefix + "onSuccessResponse(" + final_url + ") " + xml);
						}
					} else {
						Log.d(TAG, log_prefix + "onSuccessResponse(" + final_url + ")");
					}
					if (callback != null) {
						// Success passes the raw body; for ParkRetrieve it is also parsed into
						// CallStartInfo for logging.
						callback.done(xml);
					}
				}

				@Override
				public void onErrorResponse(ErrorInfo error) {
					Log.d(TAG, log_prefix + "onErrorResponse(" + final_url + "), error: " + error.toString());
					if (callback != null) {
						callback.done(error.summaryEnglish);
					}
				}
			}, uri, Preferences.getInstance().getPassword());
			// Add the request to the RequestQueue.
			CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
		} else {
			Log.d(TAG, log_prefix + "no url - aborted!");
		}
	}
	//endregion

	//region Callback interfaces
	public interface DoneCallback {
		/**
		 * Most methods here call done(null) on success and done(summary) on failure; CallCommand
		 * instead passes the response body on success.
		 */
		void done(String error);
	}

	/**
	 * Receives the raw Volley error instead of a summary string.
	 */
	public interface VolleyCallback {
		void onErrorResponse(VolleyError error);

		void onSuccessResponse(String result);
	}

	public interface Callback {
		/**
		 * Gets the English error summary, while onSuccessResponse gets the raw reply, which may be
		 * null.
		 */
		void onErrorResponse(String error);

		void onSuccessResponse(String result);
	}
	//endregion
}
