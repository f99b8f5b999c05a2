/*
 * Keeps one shared client connection per process to the server at port 2208 and runs the login
 * exchange over it. connect starts a runner on a single-thread executor; the runner opens the
 * socket, sends an authentication request, then reads the byte stream and cuts it into XML
 * documents at each closing document tag. Each document goes to processOCIResponse, which routes
 * it by the echo attribute of its command element (agent lists by type) to a parser and stores the
 * result in a public field. The authentication reply's nonce signs the password for the login
 * request, and the login reply stores group context and sends the follow-up queries. The runner
 * reconnects while mReconnectAutomatically stays true; disconnect clears it and closes the socket,
 * and every caught connection error except MalformedURLException also clears it.
 */
package com.dalrivio.ccbw3.BroadWorks.OCI;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.dalrivio.ccbw3.CCBWUtil;
import com.dalrivio.ccbw3.Preferences;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.SocketFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * OCISession handles the connection to the BroadWorks OCI Server.<br/>
 */
public class OCISession {

	private static final String TAG = "ccbw3." + OCISession.class.getSimpleName();

	/**
	 * Created lazily by getInstance and kept for the life of the process, so the Context passed on
	 * the first call is the one used for all later Preferences reads.
	 */
	private static OCISession mInstance = null;

	// =========================================================================
	// XML
	// For parsing the OCI Reponse XML, for example, this is the start of an OCI
	// response:
	// <?xml version="1.0" encoding="ISO-8859-1"?><BroadsoftDocument
	// protocol="OCI" xmlns="C"
	// xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
	// For other encodings, the string encoding="..." will/should be different.
	//
	private static String kXMLBeginTag = "<?xml version=\"1.0\" encoding=\"";
	/**
	 * The begin tag opens every outgoing document, and the receive loop splits incoming text
	 * directly after each end tag.
	 */
	private static String kBroadsoftDocumentBeginTag = "<BroadsoftDocument";
	private static String kBroadsoftDocumentEndTag = "</BroadsoftDocument>";

	// XML
	// =========================================================================

	// =========================================================================
	// OCI commands
	//
	public static String AuthenticationRequest = "AuthenticationRequest";
	/**
	 * Each request name also serves as the default echo value, so processOCIResponse can match a
	 * reply to the request that caused it.
	 */
	public static String LoginRequest14sp4 = "LoginRequest14sp4";
	public static String UserCallProcessingGetPolicyRequest18 = "UserCallProcessingGetPolicyRequest18";
	public static String GroupCallProcessingGetPolicyRequest18 = "GroupCallProcessingGetPolicyRequest18";
	public static String SystemCallProcessingGetPolicyRequest19sp1 = "SystemCallProcessingGetPolicyRequest19sp1";
	public static String UserAnnouncementRespositoryGetListRequest = "UserAnnouncementRespositoryGetListRequest";
	public static String SystemSoftwareVersionGetRequest = "SystemSoftwareVersionGetRequest";
	public static String GroupPasswordRulesGetRequest16 = "GroupPasswordRulesGetRequest16";
	public static String UserVoiceMessagingUserGetGreetingRequest20 = "UserVoiceMessagingUserGetGreetingRequest20";

	// Call Center
	public static String GroupCallCenterGetAgentListRequest = "GroupCallCenterGetAgentListRequest";
	/**
	 * Matched against the reply's xsi:type rather than its echo, because agent-list requests echo
	 * the agent user id instead of the request name.
	 */
	public static String GroupCallCenterGetAgentListResponse = "GroupCallCenterGetAgentListResponse";

	// OCI commands
	// =========================================================================

	public static String kDefaultEncoding = "ISO-8859-1";

	static int kAsyncHeartbeatInterval = 20000;

	private Context mContext;
	/**
	 * Set by connect and read by the runner on every reconnect attempt.
	 */
	private String mHostname;
	private String mUsername;
	private String mPassword;
	/**
	 * Built once per runner start and placed in every outgoing document, including those sent
	 * after a reconnect.
	 */
	private String mSessionId;
	
	private Timer mHeartbeatTimer = null;

	// Group context, filled in from the login response and added to Group
	// commands
	private String mGroupId = "";
	/**
	 * Empty until parseLoginResponse fills them, so Group commands sent before login carry empty
	 * elements.
	 */
	private String mServiceProviderId = "";

	// When set, the current connection is ended so the runner can reconnect
	private boolean mRestartNeeded;

	/**
	 * Loop condition of the runner: set true by connect, false by disconnect or by a failed
	 * connection.
	 */
	private boolean mReconnectAutomatically;
	ExecutorService mExecutorService;
	/**
	 * Future of the current runner; isConnected and disconnect use it to judge and to wait for the
	 * runner's state.
	 */
	Future mOCISessionRunner;
	/**
	 * Replaced by a new socket on each connection attempt and set to null in OCIConnection's
	 * finally block.
	 */
	Socket mOCISocket;

	// Collection of responses received
	public UserCallProcessingGetPolicy mUserCallProcessingGetPolicy;
	public GroupCallProcessingGetPolicy mGroupCallProcessingGetPolicy;
	public SystemCallProcessingGetPolicy mSystemCallProcessingGetPolicy;
	public GroupPasswordRules mGroupPasswordRules;
	public SystemSoftwareVersion mSystemSoftwareVersion;
	/**
	 * Keyed by the echo of the reply, which for agent-list requests is the agent user id given to
	 * send.
	 */
	public HashMap<String, GroupCallCenterGetAgentList> mCallCenterAgentLists = new HashMap<String, GroupCallCenterGetAgentList>();

	private OCISession(Context context) {
		mContext = context;
		mRestartNeeded = false;
	}

	/**
	 * Synchronized so two first calls cannot create two instances; the context argument of every
	 * later call is ignored.
	 */
	public static synchronized OCISession getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new OCISession(context);
		}
		return mInstance;
	}

	/**
	 * Does nothing while a runner is alive. Otherwise it stores the host, re-enables reconnection,
	 * shuts down any earlier executor (interrupting its thread) and submits a fresh runner.
	 */
	public void connect(String hostname) {
		Log.d(TAG, "connect(" + hostname + ")");
		if (!isConnected()) {
			mHostname = hostname;
			mReconnectAutomatically = true;
			if (mExecutorService != null) {
				mExecutorService.shutdownNow();
			}
			mExecutorService = Executors.newSingleThreadExecutor();
			mOCISessionRunner = mExecutorService.submit(new OCISessionRunner());
		}
	}

	public boolean isConnected() {
		boolean connected = false;
		// Connected means a runner future exists and is either not done or was cancelled; no
		// future, or one that finished normally or by an exception, counts as disconnected.
		if ((mOCISessionRunner != null) && ((mOCISessionRunner.isCancelled()) || (!mOCISessionRunner.isDone()))) {
			connected = true;
		}
		Log.d(TAG, "isConnected() - " + connected);
		return connected;
	}

	/**
	 * Clears the reconnect flag first so the runner loop ends after the current connection, then
	 * closes the socket from a separate thread so the blocking read in OCIConnection fails, and
	 * finally waits up to one second for the runner.
	 */
	public void disconnect() {
		Log.d(TAG, "disconnect()");

		mReconnectAutomatically = false;
		if (mOCISocket != null) {
			ExecutorService closer = Executors.newSingleThreadExecutor();
			closer.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if (mOCISocket != null) {
							mOCISocket.close();
						}
					} catch (NullPointerException e) {
						Log.e(TAG, "disconnect.newSingleThreadExecutor() NullPointerException: " + e.getMessage());
					} catch (Exception e) {
						Log.e(TAG, "disconnect.newSingleThreadExecutor() Exception: " + e.getMessage());
					}

				}
			});
			// shutdown lets the already queued close task run and then releases the thread.
			closer.shutdown();
		}

		if (mOCISessionRunner != null) {
			try {
				// If the runner has not finished within one second, the TimeoutException is only
				// logged and disconnect returns with the runner possibly still alive.
				mOCISessionRunner.get(1, TimeUnit.SECONDS);
			} catch (ExecutionException e) {
				Log.e(TAG, "disconnect() ExecutionException: " + e.getMessage());
			} catch (TimeoutException e) {
				Log.e(TAG, "disconnect() TimeoutException: " + e.getMessage());
			} catch (InterruptedException e) {
				Log.e(TAG, "disconnect() InterruptedException: " + e.getMessage());
			} catch (CancellationException e) {
				Log.e(TAG, "disconnect() CancellationException: " + e.getMessage());
			}
		}

	}

	// =========================================================================
	// OCI command send functions

	// Construct XML for OCI
	String av(String attribute, String value) {
		// No escaping is done; av("userId", "u1") gives <userId>u1</userId>, so a value containing
		// markup changes the document.
		return ("<" + attribute + ">" + value + "</" + attribute + ">");
	}

	String BroadsoftDocumentWith(String aDocumentType, String aValue) {
		// The document type doubles as the echo, which processOCIResponse compares against the
		// request-name constants.
		return BroadsoftDocumentWith(aDocumentType, aDocumentType, aValue);
	}

	String BroadsoftDocumentWith(String aDocumentType, String anEcho, String aValue) {

		// Indicate the version of XML in use as well as the encoding.
		String documentHeader = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";

		// BroadsoftDocument is a protocol control container that allows
		// customers to perform various
		// functions within the Open Client Interface. This is the parent
		// element in the BroadSoft Document.
		String BroadsoftDocumentHeader = kBroadsoftDocumentBeginTag + " protocol=\"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";

		// sessionId (String): A globally unique ID for the session.
		String sessionIdHeader = "<sessionId xmlns=\"\">" + mSessionId + "</sessionId>";

		// processOCIResponse reads the echo attribute of the reply's command element to route the
		// reply.
		String commandHeader = "<command " + "xsi:type=\"" + aDocumentType + "\"" + " xmlns=\"\" echo=\"" + anEcho + "\">";
		String commandString = "";
		// Every command whose name starts with User gets a userId element first, filled from the
		// stored username.
		if (aDocumentType.startsWith("User")) {
			commandString += av("userId", mUsername);
		}
		// Group commands get the service provider and group from the login reply, except the
		// agent-list request, whose value already carries its own serviceUserId element.
		if (aDocumentType.startsWith("Group") && !aDocumentType.equals(GroupCallCenterGetAgentListRequest)) {
			commandString += av("serviceProviderId", mServiceProviderId);
			commandString += av("groupId", mGroupId);
		}
		// A null value adds nothing, so a parameterless request carries only the context elements
		// added above.
		commandString += (aValue != null) ? aValue : "";
		String commandEnd = "</command>";

		String documentTrailer = kBroadsoftDocumentEndTag;

		// For example, send(SystemSoftwareVersionGetRequest, null) yields the header, the document
		// start tag, the sessionId, an empty command typed and echoed with that name, and the
		// closing tags, all on one line.
		return documentHeader + BroadsoftDocumentHeader + sessionIdHeader + commandHeader + commandString + commandEnd
				+ documentTrailer;
	}

	void send(String aDocumentType, String aValue) throws IOException {
		send(aDocumentType, aDocumentType, aValue);
	}

	void send(String aDocumentType, String anEcho, String aValue) throws IOException {
		String BroadworksDocument = BroadsoftDocumentWith(aDocumentType, anEcho, aValue);
		send(BroadworksDocument);
	}

	public void send(String aBroadworksDocument) throws IOException {
		// A new autoflushing writer wraps the socket stream on each call; println writes the
		// document and a line separator and flushes. The writer is left open because closing it
		// would close the socket stream. With no open socket this throws NullPointerException.
		PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mOCISocket.getOutputStream()), 8192),
				true);
		out.println(aBroadworksDocument);
	}

	/**
	 * Body of the single background thread; each OCIConnection call blocks for the whole life of
	 * one connection, and the loop repeats it until mReconnectAutomatically is false.
	 */
	class OCISessionRunner implements Runnable {
		@Override
		public void run() {
			Log.d(TAG, "OCISessionRunner.run() ");

			mUsername = Preferences.getInstance(mContext).getUsername();
			mPassword = Preferences.getInstance(mContext).getPassword();

			// Combines CCBWUtil.sha512MessageDigest of the username with the start time in
			// milliseconds, so each runner start gets a new id that its reconnects reuse.
			mSessionId = "callControl-android-" + CCBWUtil.sha512MessageDigest(mUsername) + "-" + System.currentTimeMillis();

			// Repeat until stopped....
			while (mReconnectAutomatically) {
				// Clears the timer and restart flag left by the previous attempt so each
				// connection starts from the same state.
				if (mHeartbeatTimer != null)
					mHeartbeatTimer.cancel();
				mHeartbeatTimer = null;
				mRestartNeeded = false;
				// Returns when the stream ends, a restart is requested or an error is caught;
				// caught errors other than MalformedURLException also end the loop.
				OCIConnection(mHostname);
				Log.d(TAG, "OCISessionRunner.run() - after OCIConnection(url); - mRestartNeeded: " + mRestartNeeded
						+ ", mReconnectAutomatically: " + mReconnectAutomatically);
				if (mHeartbeatTimer != null)
					mHeartbeatTimer.cancel();
				mHeartbeatTimer = null;
			}
			
			Log.d(TAG, "OCISessionRunner.run() ended....");
		}
	};

	// =========================================================================
	// OCI Communication
	// =========================================================================
	public void OCIConnection(String aHostname) {
		// Runs one connection on the caller's thread from connect to close: authenticate, then
		// read, split and dispatch documents until the stream ends or fails.
		Log.d(TAG, "OCIConnection(" + aHostname + ")");
		try {
			// Starting the connection to the Broadwork OCI server (clear text)
			InetSocketAddress destaddr = new InetSocketAddress(aHostname, 2208);
			SocketFactory sf = SocketFactory.getDefault();
			InputStream inputStream = null;
			mOCISocket = sf.createSocket();
			// Plain unencrypted TCP with a 4000 ms connect timeout; a timeout arrives as
			// SocketTimeoutException and stops reconnection.
			mOCISocket.connect(destaddr, 4000);
			inputStream = mOCISocket.getInputStream();

			Log.d(TAG, "OCIConnection(" + aHostname + ")  connected to port 2208 using clear text - saying hello now");

			// Saying hello
			String helloXML = av("userId", mUsername);
			// Only the authentication request is sent here; each later step of the login is sent
			// from the handler of the previous reply.
			send(AuthenticationRequest, helloXML);

			// Buffer for accumulating incoming bytes from the server
			ByteArrayOutputStream responseByteArrayOutputStream = new ByteArrayOutputStream();
			// Each read takes at most this many bytes; a document spread over several reads is
			// joined in responseDocuments.
			int bufferSize = 809600;
			byte[] buffer = new byte[bufferSize];
			// Keeps the last encoding accepted from a document header for the rest of this
			// connection.
			String encoding = kDefaultEncoding;

			// Decoded text not yet split into documents, which may end with a partial document.
			String responseDocuments = "";

			while (true) {
				// Blocks until data arrives; mRestartNeeded is only checked after a read returns,
				// so setting it does not end an idle connection by itself.
				int bytesRead = inputStream.read(buffer);
				if (bytesRead == -1 || mRestartNeeded) {
					inputStream.close();
					Log.d(TAG, "OCIConnection() done - mRestartNeeded: " + mRestartNeeded
							+ ", mReconnectAutomatically: " + mReconnectAutomatically);
					return;
				}

				responseByteArrayOutputStream.write(buffer, 0, bytesRead);
				// Decoding as ISO-8859-1 maps each byte to exactly one char, so the text can later
				// be turned back into the exact bytes for another encoding.
				responseDocuments += responseByteArrayOutputStream.toString(kDefaultEncoding);
				responseByteArrayOutputStream.reset();

				// Have we received the entire OCI?
				// <?xml version="1.0" encoding="ISO-8859-1"?>...</BroadsoftDocument>
				if (responseDocuments.contains(kXMLBeginTag) && responseDocuments.contains(kBroadsoftDocumentEndTag)) {
					// Takes the name between encoding=" and the next quote, accepted only if 5 to
					// 19 characters long; ISO-8859-1 has 10, so it is taken. Only the first header
					// in the buffer is read, and its encoding applies to every document split from
					// it.
					int xmlBeginPos = responseDocuments.indexOf(kXMLBeginTag);
					int encodingBeginPos = xmlBeginPos + kXMLBeginTag.length();
					int encodingEndPos = responseDocuments.indexOf("\"", encodingBeginPos);
					if ((encodingEndPos - encodingBeginPos > 4) && (encodingEndPos - encodingBeginPos < 20))
						encoding = responseDocuments.substring(encodingBeginPos, encodingEndPos);
					// Documents in another encoding than the default are
					// re-decoded with the encoding from the XML header

					while (responseDocuments.indexOf(kBroadsoftDocumentEndTag) > 0) {
						String broadsoftDocument = null;
						String remaining = null;
						Integer endOfBroadsoftDocument = responseDocuments.indexOf(kBroadsoftDocumentEndTag)
								+ kBroadsoftDocumentEndTag.length();
						if (encoding.equals(kDefaultEncoding)) {
							broadsoftDocument = responseDocuments.substring(0, endOfBroadsoftDocument);
						} else {
							broadsoftDocument = responseDocuments.substring(0, endOfBroadsoftDocument);
							// Re-encoding as ISO-8859-1 restores the received bytes, which are
							// then decoded with the declared encoding.
							broadsoftDocument = new String(broadsoftDocument.getBytes(kDefaultEncoding), encoding);
						}
						if (endOfBroadsoftDocument < responseDocuments.length()) {
							int endIndex = responseDocuments.indexOf(kBroadsoftDocumentEndTag)
									+ kBroadsoftDocumentEndTag.length();
							// Starts one character past the end tag, so that character is dropped;
							// with 30 characters after the tag, 29 remain. When the tag ends the
							// buffer, the buffer becomes empty.
							remaining = responseDocuments.substring(endIndex + 1, responseDocuments.length());
						}
						responseDocuments = (remaining != null) ? remaining : "";
						if (broadsoftDocument != null && broadsoftDocument.length() > 0) {
							Log.d(TAG, "ociReceiver - message:" + broadsoftDocument);
							// Parsing and any follow-up sends run on this runner thread before the
							// next read.
							processOCIResponse(broadsoftDocument);
						}
					}
				}
			}
		} catch (MalformedURLException mue) {
			Log.e(TAG, "OCIConnection() - MalformedURLException(" + aHostname + ") - " + mue.getMessage());		
		} catch (NullPointerException e) {
			Log.e(TAG, "OCIConnection() - NullPointerException(" + aHostname + ") - " + e.getMessage());
			// Every handler below also stops reconnection, so the runner exits after this attempt.
			mReconnectAutomatically = false;
		} catch (SocketTimeoutException e) {
			Log.e(TAG, "OCIConnection() - SocketTimeoutException(" + aHostname + ") - " + e.getMessage());
			mReconnectAutomatically = false;
		} catch (UnknownHostException e) {
			Log.e(TAG, "OCIConnection() - UnknownHostException(" + aHostname + ") - " + e.getMessage());
			mReconnectAutomatically = false;
		} catch (IOException e) {
			Log.e(TAG, "OCIConnection() - IOException(" + aHostname + "),  -  e.getMessage(): " + e.getMessage());
			mReconnectAutomatically = false;
		} catch (Exception e) {
			Log.e(TAG, "OCIConnection() - Exception(" + aHostname + "),  -  e.getMessage(): " + e.getMessage());
			mReconnectAutomatically = false;
		} finally {
			// Runs on every exit: the timer is cancelled and the socket closed and cleared, so
			// send and disconnect find no socket until the next attempt creates one.
			if (mHeartbeatTimer != null)
				mHeartbeatTimer.cancel();
			mHeartbeatTimer = null;
			try {
				if (mOCISocket != null)
					mOCISocket.close();
			} catch (IOException e) {
				Log.e(TAG, "OCIConnection() - IOException(" + aHostname + ") on close - " + e.getMessage());
			}
			mOCISocket = null;
		}
	}

	// =========================================================================
	// OCI Message Parsing and processing
	// =========================================================================

	void processOCIResponse(String aDocument) {
		// Errors are logged with their English summary and otherwise dropped. Parse, I/O and
		// null-pointer failures are logged with the document, so one bad document does not end the
		// connection.
		try {
			XmlPullParser xpp = Xml.newPullParser();
			// With namespace processing off, attribute names keep their prefixes, so xsi:type and
			// the c: prefixed type names are compared literally.
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xpp.setInput(new StringReader(aDocument));
			xpp.nextTag();
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = xpp.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("command".equals(name)) {
						String tag = xpp.getAttributeValue(null, "xsi:type");
						String echo = xpp.getAttributeValue(null, "echo");
						if ("c:ErrorResponse".equals(tag)) {
							ErrorResponse errorResponse = new ErrorResponse(xpp);
							Log.d(TAG, "processOCIResponse(), " + echo + " failed: " + errorResponse.summaryEnglish);
						} else {
							// parseAuthenticationResponse and parseLoginResponse read events up to
							// END_DOCUMENT, so the outer loop ends after either returns.
							if (AuthenticationRequest.equals(echo)) {
								parseAuthenticationResponse(xpp);
							} else if (LoginRequest14sp4.equals(echo)) {
								parseLoginResponse(xpp);
							} else if (UserCallProcessingGetPolicyRequest18.equals(echo)) {
								mUserCallProcessingGetPolicy = new UserCallProcessingGetPolicy(xpp);
								Log.d(TAG, "processOCIResponse(), " + tag + ": "
										+ mUserCallProcessingGetPolicy.toString());
							} else if (GroupCallProcessingGetPolicyRequest18.equals(echo)) {
								mGroupCallProcessingGetPolicy = new GroupCallProcessingGetPolicy(xpp);
								Log.d(TAG, "processOCIResponse(), " + tag + ": "
										+ mGroupCallProcessingGetPolicy.toString());
							} else if (SystemCallProcessingGetPolicyRequest19sp1.equals(echo)) {
								mSystemCallProcessingGetPolicy = new SystemCallProcessingGetPolicy(xpp);
								Log.d(TAG, "processOCIResponse(), " + tag + ": "
										+ mSystemCallProcessingGetPolicy.toString());
							} else if (GroupPasswordRulesGetRequest16.equals(echo)) {
								mGroupPasswordRules = new GroupPasswordRules(xpp);
								Log.d(TAG, "processOCIResponse(), " + tag + ": " + mGroupPasswordRules.toString());
							} else if (SystemSoftwareVersionGetRequest.equals(echo)) {
								mSystemSoftwareVersion = new SystemSoftwareVersion(xpp);
								Log.d(TAG, "processOCIResponse(), " + tag + ": " + mSystemSoftwareVersion.toString());
							} else if (GroupCallCenterGetAgentListResponse.equals(tag)) {
								GroupCallCenterGetAgentList callCenterAgentList = new GroupCallCenterGetAgentList(xpp);
								mCallCenterAgentLists.put(echo, callCenterAgentList);
								Log.d(TAG, "processOCIResponse(), GroupCallCenterGetAgentList for " + echo + ": " + callCenterAgentList.toString() );
							} else {
								Log.d(TAG, "processOCIResponse(), unhandled response - xml: " + aDocument);
							}
						}
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.d(TAG, "processOCIResponse(), XmlPullParserException: " + e.getMessage());
			Log.d(TAG, "processOCIResponse(), xml: " + aDocument);
		} catch (IOException e) {
			Log.d(TAG, "processOCIResponse(), IOException: " + e.getMessage());
			Log.d(TAG, "processOCIResponse(), xml: " + aDocument);
		} catch (NullPointerException e) {
			Log.d(TAG, "processOCIResponse(), NullPointerException: " + e.getMessage());
			Log.d(TAG, "processOCIResponse(), xml: " + aDocument);
		}
	}

	void parseAuthenticationResponse(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// Keeps the last text read and assigns it at the matching end tag, so <nonce>abc</nonce>
		// leaves nonce as abc.
		int eventType = xpp.getEventType();
		String tag = "";
		String value = "";
		String nonce = "";
		String passwordAlgorithm = "";

		while (eventType != XmlPullParser.END_DOCUMENT) {
			tag = xpp.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				break;
			case XmlPullParser.TEXT:
				value = xpp.getText();
				break;
			case XmlPullParser.END_TAG:
				if ("nonce".equals(tag)) {
					nonce = value;
				} else if ("passwordAlgorithm".equals(tag)) {
					passwordAlgorithm = value;
				}
				break;
			}
			eventType = xpp.next();
		}

		Log.d(TAG, "parseAuthenticationRequest(), nonce: " + nonce + " (" + passwordAlgorithm + ")");

		// Without a nonce no login request is sent and the session stays unauthenticated on this
		// connection.
		if (nonce != null && nonce.length() > 0) {
			// Execute the LoginRequest with the password signed by the nonce
			String documentGuts = CCBWUtil.shaMessageDigest(mPassword);
			documentGuts = nonce + ":" + documentGuts;
			documentGuts = CCBWUtil.md5MessageDigest(documentGuts);

			documentGuts = av("userId", mUsername) + av("signedPassword", documentGuts);
			send(LoginRequest14sp4, documentGuts);
		}
	}

	void parseLoginResponse(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// Clears the group context before parsing so values from an earlier login never carry
		// over, then sends the follow-up queries on the runner thread. Their replies return
		// through the same receive loop and are routed by echo.
		int eventType = xpp.getEventType();
		String tag = "";
		String value = "";
		boolean isEnterprise = false;
		mGroupId = "";
		mServiceProviderId = "";
		while (eventType != XmlPullParser.END_DOCUMENT) {
			tag = xpp.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				break;
			case XmlPullParser.TEXT:
				value = xpp.getText();
				break;
			case XmlPullParser.END_TAG:
				if ("groupId".equals(tag)) {
					mGroupId = value;
				} else if ("serviceProviderId".equals(tag)) {
					mServiceProviderId = value;
				} else if ("isEnterprise".equals(tag)) {
					// parseBoolean is true only for the text true, ignoring case; the result is
					// only logged.
					isEnterprise = Boolean.parseBoolean(value);
				}
				break;
			}
			eventType = xpp.next();
		}
		Log.d(TAG, "parseLoginResponse(), groupId: " + mGroupId + ", serviceProviderId: " + mServiceProviderId
				+ ", isEnterprise: " + isEnterprise);

		// AfterLoginRequest
		send(SystemSoftwareVersionGetRequest, null);
		send(SystemCallProcessingGetPolicyRequest19sp1, null);
		send(GroupCallProcessingGetPolicyRequest18, null);
		send(UserCallProcessingGetPolicyRequest18, null);
		send(GroupPasswordRulesGetRequest16, null);
		
		// Get Call Center Agent List
		String agentUserId = "agent@callcenter.example"; 
		// The agent id is both the echo and the serviceUserId, so the reply is stored in
		// mCallCenterAgentLists under that id.
		send(GroupCallCenterGetAgentListRequest, agentUserId, av("serviceUserId",agentUserId));
	}
}
