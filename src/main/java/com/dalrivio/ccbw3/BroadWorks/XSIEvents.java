/*
 * Keeps one long-lived XSI event channel open and applies the events it carries to shared state.
 * connect() runs XSIEventsReceiver on a single-thread executor, and its loop calls
 * eventConnection() once per channel. eventConnection() writes a hand-built HTTP POST to a raw
 * socket, cuts the reply stream into XML documents and hands each one to processXSIEvent(). That
 * method routes the channel reply to parseChannel() and events to parseEvent() and its per-type
 * parsers. The parsers update the public maps and the details database, and acknowledge events
 * over the Volley queue. parseChannel() starts the subscriptions, a heartbeat timer and a
 * re-connect timer. Heartbeat or subscribe errors and ChannelTerminatedEvent set mRestartNeeded,
 * which ends the read loop so the run loop opens a new channel; disconnect() clears
 * mReconnectAutomatically so the run loop stops instead.
 */
package com.dalrivio.ccbw3.BroadWorks;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import androidx.core.app.ActivityCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrivio.ccbw3.BroadWorks.Services.CallCenter;
import com.dalrivio.ccbw3.CCBWBroadcast;
import com.dalrivio.ccbw3.CCBWDatabase;
import com.dalrivio.ccbw3.CCBWRequestQueue;
import com.dalrivio.ccbw3.CCBWUsageReporter;
import com.dalrivio.ccbw3.CCBWUtil;
import com.dalrivio.ccbw3.MainActivity;
import com.dalrivio.ccbw3.Preferences;

import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Only one instance exists, made by getInstance(). Its fields are read and written from the
 * receiver thread, both Timer threads and the Volley callbacks. Only the collections are guarded,
 * each by synchronizing on itself, and only at some of the places that use them.
 */
public class XSIEvents {
    private static final String TAG = "ccbw3." + XSIEvents.class.getSimpleName();
    /**
     * Holds the socket of the current channel. A followed redirect replaces it, and the finally
     * block of eventConnection() closes it and sets it to null. disconnect() closes it from
     * another thread, which makes the receiver's blocking read fail.
     */
    Socket mXSIEventsSocket;
    /**
     * Holds the Future of the running XSIEventsReceiver; isConnected() derives its answer from the
     * state of this Future alone.
     */
    Future mXSIEventsReceiver;
    /**
     * A new executor is made on each connect(), and any earlier one is shut down with
     * shutdownNow(), which interrupts its thread.
     */
    ExecutorService mExecutorService;

    /**
     * Heartbeat period in milliseconds, 20000 being 20 s. parseChannel() uses it as both the first
     * delay and the period, so the first heartbeat goes out 20 s after the channel opens.
     */
    static int             kAsyncHeartbeatInterval = 20000;

    private Context mContext;
    /**
     * Host part of the channel URL, used as the base of the heartbeat, event response and
     * subscribe URLs. It is null between channels, so a request built then starts with "null".
     */
    private String mHostname;
    /**
     * The channel set id is made fresh by each eventConnection(); the channel id comes from the
     * server's Channel reply in parseChannel(). subscribe() sends requests only while both are
     * non-null.
     */
    private String          mChannelSetId, mChannelId;
    /**
     * Lifetime of the channel in seconds, as returned by the server; parseChannel() sets the
     * re-connect timer from it.
     */
    private int             mChannelExpires;
    /**
     * Makes sure the first-event response time is reported at most once per connection; when it
     * stays false, the finally block reports a -1 result instead.
     */
    private boolean         mFirstEventReceived;
    /**
     * Set from the heartbeat and subscribe callbacks and from parseEvent(). The read loop tests it
     * only after a read returns, so it takes effect once the next data arrives on the socket.
     */
    private boolean         mRestartNeeded;
    /**
     * Condition of the run loop. It is set by connect() and cleared by disconnect(), a 404 reply,
     * parseError(), a refused redirect and most exceptions in eventConnection().
     */
    public boolean         mReconnectAutomatically;

    /**
     * Time at which the current connection started; the response times reported to
     * CCBWUsageReporter are measured from it.
     */
    public long mConnectStartTime;

    /**
     * Party ids for which Call Center Monitoring was requested through subscribe(), which adds
     * each id once; parseChannel() subscribes each of them again on every new channel.
     */
    public List<String>         cc_status               = new ArrayList<String>();
    /**
     * Keys are the parties subscribed for Basic or Standard Call. A value is "requested", the hook
     * status from the last event, an error text from a failed subscribe, or null once a channel
     * has ended.
     */
    public HashMap<String,String> mHookStatus           = new HashMap<>();
    /**
     * DND flag per target as the raw text of xsi:active, for example "true".
     */
    public HashMap<String,String> mDND                  = new HashMap<>();
    /**
     * Latest Presence parsed per target; run() and the heartbeat error handler clear it whenever a
     * channel ends.
     */
    public HashMap<String,Presence> mPresence           = new HashMap<>();
    /**
     * Latest CallCenterMonitoringStatus per monitored queue id, replaced whole on each monitoring
     * event.
     */
    public Map<String,CallCenterMonitoringStatus> mCallCenterQueues        = new HashMap<>();
    /**
     * Cookie header value; it is sent with the channel POST when non-null and passed to every
     * XSIRequest this class makes.
     */
    public String mCookies;
    /**
     * Set only by conference events: true when the last conference state was "Active", false for
     * any other state or none.
     */
    public boolean                     mInConference           = false;

    /**
     * Maps target id to a map of call id to Call. Every access in this class synchronizes on the
     * outer map.
     */
    private HashMap<String,HashMap<String,Call>>          mAllActiveCalls   = new HashMap<>();

    /**
     * Returns the first call that callsFor() yields, which is the one with the largest startTime,
     * or null when the target has no calls or no entry.
     */
    public Call oldestCallFor(String targetId) {
        List<Call> calls = callsFor(targetId);
        if ( calls != null && calls.size() > 0) return calls.get(0);
        return null;
    }

    /**
     * Returns a new sorted list, so the caller can use it without holding the lock. It returns
     * null, not an empty list, for a target that was never added. A target whose calls were all
     * removed gives an empty list.
     */
    public List<Call> callsFor(String targetId) {
        synchronized (mAllActiveCalls) {
            List<Call> calls = null;
            if ( mAllActiveCalls.get(targetId) != null ) {
                calls = new ArrayList<Call>(mAllActiveCalls.get(targetId).values());
                Collections.sort(calls, new Comparator<Call>() {
                    @Override
                    public int compare(Call lhs, Call rhs) {
                        // The right-minus-left difference sorts in descending startTime. For
                        // example, calls starting at 1000 and 3000 compare as 1000 - 3000 < 0 in
                        // favour of 3000, so 3000 comes first.
                        return (int) (rhs.startTime - lhs.startTime);
                    }
                });
            }
            return calls;
        }
    }
    /**
     * Creates the target's inner map on first use. The inner map is keyed by callId, so a later
     * event for the same call replaces the earlier Call object rather than adding a second entry.
     */
    public void addActiveCallFor(String targetId, Call call) {
        synchronized (mAllActiveCalls) {
            if ( mAllActiveCalls.get(targetId) == null ) {
                mAllActiveCalls.put(targetId,new HashMap<String,Call>());
            }
            mAllActiveCalls.get(targetId).put(call.callId,call);
        }
    }
    /**
     * Does nothing when the target or the call id is unknown. It leaves an empty inner map behind
     * when the last call goes, which is why callsFor() can return an empty list.
     */
    void removeActiveCallFor(String targetId, String callId) {
        synchronized (mAllActiveCalls) {
            if ( mAllActiveCalls.get(targetId) != null ) {
                mAllActiveCalls.get(targetId).remove(callId);
            }
        }
    }

    private static XSIEvents mInstance = null;
    /**
     * Synchronized so that two threads calling at once cannot make two instances. The Context of
     * the first call is kept for the life of the instance, and later arguments are ignored.
     * Several parsers cast that Context to MainActivity.
     */
    public static synchronized XSIEvents getInstance(Context c) {
        if (null == mInstance) {
            mInstance = new XSIEvents(c);
        }
        return mInstance;
    }
    /**
     * Neither the channel nor a thread is started here; nothing happens until connect() is called.
     */
    private XSIEvents(Context c) {
        mContext = c;
        mRestartNeeded = false;
        mExecutorService = null;
    }

    /**
     * Does nothing while isConnected() reports true. Otherwise it sets mReconnectAutomatically
     * before submitting, so that the new receiver's loop runs at least once, and it replaces the
     * executor.
     */
    public void connect() {
        Log.d(TAG,"connect()");
        if ( !isConnected() ) {
            mReconnectAutomatically = true;
            if ( mExecutorService != null ) mExecutorService.shutdownNow();
            mExecutorService = Executors.newSingleThreadExecutor();
            mXSIEventsReceiver = mExecutorService.submit(new XSIEventsReceiver());
        }
    }
    public boolean isConnected() {
        // The cases are: no Future yet gives false; a task still running (not done) gives true; a
        // task that ended on its own gives false; a cancelled task gives true, because the
        // cancelled test comes first.
        boolean running = !((mXSIEventsReceiver == null) || (!mXSIEventsReceiver.isCancelled() && mXSIEventsReceiver.isDone()));
        Log.d(TAG,"isConnected() - "+running);
        return running;
    }

    /**
     * Every document in the stream begins with this prolog. Text before it, such as the HTTP
     * status line and headers, is dropped by eventConnection().
     */
    final private String kXMLBeginTag = "<?xml ";
    /**
     * Heartbeat timer of the current channel. It is cancelled and set to null at the start and end
     * of each channel, in disconnect() and on channel-gone heartbeat errors.
     */
    private Timer mHeartbeatTimer = null;

    /**
     * Clears mReconnectAutomatically first, so the run loop ends once eventConnection() returns.
     * It stops both timers and closes the socket, which ends the blocking read. It cancels the
     * queued requests and clears the channel ids, then waits briefly for the receiver.
     */
    public void disconnect() {
        Log.d(TAG,"disconnect()");
        mReconnectAutomatically = false;
        if ( mHeartbeatTimer != null ) mHeartbeatTimer.cancel();
        mHeartbeatTimer = null;
        if ( mExpireTimer != null ) mExpireTimer.cancel();
        mExpireTimer = null;
        if (mXSIEventsSocket != null ) {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Closing the socket makes the blocked reader.read() in eventConnection()
                        // throw, so the receiver falls into its catch and finally blocks and then
                        // sees the cleared flag.
                        if ( mXSIEventsSocket != null ) mXSIEventsSocket.close();
                    }
                    catch (NullPointerException e)
                    {
                        Log.e(TAG, "disconnect.newSingleThreadExecutor() NullPointerException: "+e.getMessage());
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "disconnect.newSingleThreadExecutor() Exception: "+e.getMessage());
                    }
                }
            });
        }
        // Cancels every queued heartbeat, event response and subscribe request, because each of
        // them is tagged with TAG before being queued.
        CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll(TAG);
        // With both ids null, subscribe() still records the party in mHookStatus or cc_status but
        // sends nothing until the next Channel reply.
        mChannelSetId = null;
        mChannelId = null;
        if ( mXSIEventsReceiver != null ) {
            try
            {
                // Waits at most 1 s for the receiver to end. A timeout is only logged, so
                // disconnect() can return while the old receiver is still shutting down.
                mXSIEventsReceiver.get(1, TimeUnit.SECONDS);
            }
            catch (ExecutionException e)
            {
                Log.e(TAG, "disconnect() ExecutionException: "+e.getMessage());
            }
            catch (TimeoutException e)
            {
                Log.e(TAG, "disconnect() TimeoutException: "+e.getMessage());
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, "disconnect() InterruptedException: "+e.getMessage());
            }
            catch (CancellationException e)
            {
                Log.e(TAG, "disconnect() CancellationException: "+e.getMessage());
            }
        }
    }

    /**
     * Called from the expire timer's thread. connect() starts a new receiver only if isConnected()
     * reports false once disconnect() has waited.
     */
    private void reconnect() {
        Log.d(TAG,"reconnect()");
        disconnect();
        connect();
    }

    private void logout() {
    }

    /**
     * Runs on the executor thread and opens one channel after another while
     * mReconnectAutomatically stays true. Each pass starts and ends with the per-user state
     * cleared, so nothing stale from an earlier channel survives. Only the parties of mHookStatus
     * are kept, with no status, to be subscribed again on the next channel.
     */
    class XSIEventsReceiver implements Runnable {
        private String          username;
        private String          password;
        @Override
        public void run() {
            Log.d(TAG,"XSIEventsReceiver.run() ");
            // The credentials are read once per run; makeAuthHeader() reads them again from
            // Preferences for each connection.
            username = Preferences.getInstance(mContext).getUsername();
            password = Preferences.getInstance(mContext).getPassword();
            while ( mReconnectAutomatically ) {
                // Rebuilt on every pass, so a change to the redirected hostname or to the prefix
                // in Preferences applies to the next channel.
                String url = Preferences.getInstance(mContext).getRedirectedToHostname() + "/com.broadsoft.async" +
                        Preferences.getInstance(mContext).xsi_events_prefix() + "/v2.0/channel";
                Log.d(TAG,"XSIEventsReceiver.run(), getHostname():"+ Preferences.getInstance(mContext).getHostname());
                Log.d(TAG,"XSIEventsReceiver.run(), getRedirectedToHostname():"+ Preferences.getInstance(mContext).getRedirectedToHostname());
                Log.d(TAG,"XSIEventsReceiver.run(), username:"+ username);
                Log.d(TAG,"XSIEventsReceiver.run(), mCookies:"+ mCookies);
                // Resetting before each channel means nothing from an earlier channel, such as its
                // host or channel id, is used by requests made before the new Channel reply
                // arrives.
                mHostname = null;
                mChannelId = null;
                if ( mHeartbeatTimer != null ) mHeartbeatTimer.cancel();
                mHeartbeatTimer = null;
                mDND.clear();
                mPresence.clear();
                synchronized (mAllActiveCalls) {
                    mAllActiveCalls.clear();
                }
                synchronized (mHookStatus) {
                }
                mCallCenterQueues.clear();
                // Must be cleared before connecting, or the read loop of the new channel would
                // stop after its first read.
                mRestartNeeded = false;
                // Blocks on this thread for the whole life of the channel, including any redirect
                // it follows.
                eventConnection(url);
                Log.d(TAG,"XSIEventsReceiver.run() - after eventConnection(url); - "+
                        "mRestartNeeded: "+mRestartNeeded+", mReconnectAutomatically: "+mReconnectAutomatically);
                if ( mHeartbeatTimer != null ) mHeartbeatTimer.cancel();
                mHeartbeatTimer = null;
                mChannelId = null;
                synchronized (mHookStatus) {
                    // The parties stay as keys, so that parseChannel() subscribes them again
                    for (Map.Entry<String,String> entry : mHookStatus.entrySet()) entry.setValue(null);
                }
                synchronized (mDND) {
                    mDND.clear();
                }
                synchronized (mPresence) {
                    mPresence.clear();
                }
                synchronized (mAllActiveCalls) {
                    mAllActiveCalls.clear();
                }

                // Clears the stored hook status and presence as well, so the database agrees with
                // the cleared in-memory maps until new events arrive.
                CCBWDatabase.getInstance(mContext).detailsDao().clearAllHookStatusAndPresence();
            }
            Log.d(TAG,"XSIEventsReceiver.run() ended....");
        }
    }

    /**
     * Builds a Basic authorization value from "username:password" encoded as US-ASCII and then
     * Base64 with NO_WRAP. For user "a" and password "b", "a:b" gives "YTpi" and the result is
     * "Basic YTpi". If the encoding fails, the value is just "Basic ".
     */
    private String makeAuthHeader() {
        String up = "";
        try {
            up = Base64.encodeToString((Preferences.getInstance(mContext).getUsername() + ":" + Preferences.getInstance(mContext).getPassword()).getBytes("US-ASCII"),Base64.NO_WRAP);
        } catch (UnsupportedEncodingException ue) {
            Log.d(TAG,Preferences.getInstance(mContext).getUsername() + " caused an exception: " + ue.getLocalizedMessage());
        }
        return "Basic " + up.replace("\n","").trim();
    }

    /**
     * Opens one channel and reads its stream until the stream ends, mRestartNeeded is seen, a
     * redirect is followed or an exception occurs. It runs on the receiver thread and does not
     * return while the channel is open.
     */
    public void eventConnection(String xsieventsurl) {
        String host = "";
        mConnectStartTime = System.currentTimeMillis();
        mFirstEventReceived = false;
        // Kept in the field so the requests sent later on this channel, such as heartbeats, event
        // responses and subscribes, are addressed to the same host the stream came from.
        mHostname = CCBWUtil.getInstance(mContext).getHostamePartFrom(xsieventsurl);
        // A new channel set id per connection, made from the current time in milliseconds;
        // subscriptions name it, so they attach to this channel.
        mChannelSetId = "CCBW-android-"+System.currentTimeMillis();

        // The server's Channel reply carries the channelId and the expires value that
        // parseChannel() actually uses; the 60 here is only the value requested.
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<Channel xmlns=\"http://schema.broadsoft.com/xsi\">" +
                "<channelSetId>" + mChannelSetId + "</channelSetId>" +
                "<priority>1</priority>" +
                "<weight>50</weight>" +
                "<expires>60</expires>" +
                "</Channel>";

        Log.d(TAG,"eventConnection("+xsieventsurl+") using channelSetId: "+mChannelSetId);

        // Every exception except MalformedURLException also clears mReconnectAutomatically, so
        // after such a failure the run loop ends instead of opening another channel.
        try {
            URL transformedURL = new URL(xsieventsurl);
            int port = transformedURL.getPort();
            host = transformedURL.getHost();
            if (port < 0)
                port = "http".equals(transformedURL.getProtocol()) ? 80 : 443;
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            // A plain socket is used for "http"; otherwise it is CCBWRequestQueue's trust-all
            // factory when Preferences allows invalid certificates, or the default SSL factory.
            SocketFactory socketFactory = "http".equals(transformedURL.getProtocol())
                    ? SocketFactory.getDefault() : Preferences.getInstance(mContext).allowInvalidCertificates()
                    ? CCBWRequestQueue.trustAllSocketFactory() : SSLSocketFactory.getDefault();
            mXSIEventsSocket = socketFactory.createSocket();
            // The 4000 ms limit applies to connecting only. No read timeout is set, so later reads
            // block until data arrives or the socket is closed.
            mXSIEventsSocket.connect(socketAddress, 4000);

            InputStream is = mXSIEventsSocket.getInputStream();

            if ( mXSIEventsSocket instanceof SSLSocket ) {
                SSLSocket sslSocket = (SSLSocket) mXSIEventsSocket;
                // getSession() runs the TLS handshake if it has not happened yet, so the session
                // details logged are those of the finished handshake.
                SSLSession session = sslSocket.getSession();
                Log.d(TAG, "eventConnection("+host+") SSL connected to " + session.getPeerHost()+" using protocol: "+session.getProtocol()+" and cipher: "+session.getCipherSuite() + " - saying hello now");
            }

            // output the POST now to the async channel:
            String beginXML = "POST /com.broadsoft.async" + Preferences.getInstance(mContext).xsi_events_prefix() + "/v2.0/channel HTTP/1.1\r\n";
            beginXML = beginXML + "Host: " + host + "\r\n";
            beginXML = beginXML + "Connection: keep-alive\r\n";
            // body.length() counts characters, and it equals the byte count because the body holds
            // only ASCII, the channel set id being digits.
            beginXML = beginXML + "Content-Length: " + body.length() + "\r\n";

            // The Cookie header is left out entirely when no cookies are known.
            if (mCookies != null)
                beginXML = beginXML + "Cookie: " + mCookies + "\r\n";

            // The empty line after the Authorization header ends the HTTP headers, and the body
            // follows directly.
            beginXML = beginXML + "Authorization: " + makeAuthHeader() + "\r\n\r\n";
            beginXML = beginXML + body;

            // Auto-flush is on, so println() pushes the whole request out at once rather than
            // leaving it in the 8192-character buffer.
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mXSIEventsSocket.getOutputStream()), 8192), true);
            out.println(beginXML);

            // Read the event stream and hand each complete XML document to processXSIEvent()
            int bytes;
            // Small reads mean the text arrives in pieces of at most 50 characters, so one XML
            // document usually spans many passes of the loop below.
            char[] buffer = new char[50];
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            String event = "";
            // The socket is read in chunks of up to 50 characters and appended to event until a
            // whole XML document is present. Leftover text after a parsed document stays in event,
            // so one read can end part-way through the next document. The loop ends on end of
            // stream or once mRestartNeeded is set by a ChannelTerminatedEvent or a heartbeat or
            // subscribe error.
            while (((bytes = reader.read(buffer)) != -1) && !mRestartNeeded) {
                // The reader decodes UTF-8 across reads, so a multi-byte character split across
                // two reads of the socket arrives whole.
                event = event+new String(buffer, 0, bytes);
                // Both tests look at all the text gathered so far. Once "302 Found" has arrived it
                // stays in event, so each later read repeats the search for the Location line
                // until one is complete.
                boolean found302 = event.contains("302 Found");
                boolean found404 = event.contains("404 Not Found");
                if ( found302 ) {
                    String location_url = null;
                    // The last piece may be a line still arriving, so only whole lines are read.
                    String temp[] = event.split("\n", -1);
                    if ( temp != null ) {
                        for ( int i = 0; i < temp.length - 1 && location_url == null; i++ ) {
                            if ( temp[i].startsWith("Location: ") ) {
                                location_url = temp[i].replace("Location: ","").trim();
                                if ( location_url != null ) {
                                    // A redirect is followed by recursing into eventConnection on
                                    // the same thread, and this overwrites mXSIEventsSocket and
                                    // mHostname, so the redirect's own socket is closed first. When
                                    // the recursive call returns, this connection ends too.
                                    if ( keepsTransportSecurity(transformedURL, location_url) ) {
                                        mXSIEventsSocket.close();
                                        eventConnection(location_url);
                                        return;
                                    }
                                    else {
                                        Log.e(TAG, "eventConnection("+host+") - not following redirect from an encrypted to an unencrypted channel: " + location_url);
                                        // The loop goes on reading until the server ends the
                                        // stream, and the run loop then stops because the flag is
                                        // false.
                                        mReconnectAutomatically = false;
                                    }
                                }
                            }
                        }
                    }
                }
                else if ( !found404 ) {
                    // Until the prolog shows up, nothing is parsed and the gathered text is kept,
                    // so a prolog split across two reads is still found.
                    boolean foundxmltag = event.contains(kXMLBeginTag);
                    if (!foundxmltag) {
                        if ( bytes < 6) {
                            String hexbytes = "";
                            for ( int i = 0; i < bytes; i++ ) {
                                String hex = String.format("%02X", (int) buffer[i]);
                                hexbytes = hexbytes + hex;
                            }
                        }
                    }
                    else {
                        if (!event.contains(kXMLBeginTag)) continue; // incomplete data

                        // Drops everything before the first prolog, such as the HTTP status line
                        // and headers, so event starts at a document boundary.
                        event = event.substring(event.indexOf(kXMLBeginTag));

                        // idx marks the end of the first document. It stays 0 while no complete
                        // document is recognised, and the text is then kept for the next read.
                        int idx = 0;
                        // The kind is tested in this order: error info, then heartbeat, then
                        // channel reply, then event. Each test looks anywhere in the gathered
                        // text, not only in the first document.
                        boolean foundErrorBodyEndTag = event.contains("<BroadWorksErrorInfo");
                        boolean foundHeartBeatEndTag = event.contains("<ChannelHeartBeat");
                        // The space after "Channel" keeps "<ChannelHeartBeat" from matching this
                        // test.
                        boolean foundChannelEndTag = event.contains("<Channel ");
                        boolean foundEventEndTag = event.contains("<xsi:Event ") && event.contains("/xsi:Event>");
                        if (foundErrorBodyEndTag && event.contains("/BroadWorksErrorInfo>")) {
                            // 21 is the length of "/BroadWorksErrorInfo>", so idx points just past
                            // the closing tag.
                            idx = event.indexOf("/BroadWorksErrorInfo>") + 21;
                        }
                        else if (foundHeartBeatEndTag && event.contains("/>")) {
                            // The prolog ends with "?>", not "/>", so for "<?xml
                            // version=\"1.0\"?><ChannelHeartBeat xmlns=\"x\"/>" the first "/>" is
                            // the heartbeat's own, and the cut falls right after it.
                            idx = event.indexOf("/>") + 2;
                        }
                        else if (foundChannelEndTag && event.contains("/Channel>")) {
                            // 9 is the length of "/Channel>".
                            idx = event.indexOf("/Channel>") + 9;
                        }
                        else if (foundEventEndTag) {
                            // 11 is the length of "/xsi:Event>".
                            idx = event.indexOf("/xsi:Event>") + 11;

                            if (!mFirstEventReceived) {
                                // Reports the time from the start of connecting to the first
                                // complete event, with 200 as the result.
                                CCBWUsageReporter.getInstance(mContext).reportResponseTime(xsieventsurl, null, event.length(), System.currentTimeMillis() - mConnectStartTime, 200);
                                mFirstEventReceived = true;
                            }
                        }
                        // One document is handled per read. A second complete document already in
                        // event waits until the next read returns and the loop runs again.
                        if (idx > 0) {
                            processXSIEvent(event.substring(0, idx));
                            event = event.substring(idx);
                        }
                    }
                }
                else {
                    // A 404 reply is reported and stops reconnecting; the loop still reads until
                    // the stream ends.
                    CCBWUsageReporter.getInstance(mContext).reportResponseTime(xsieventsurl,null,event.length(),System.currentTimeMillis()-mConnectStartTime,404);
                    mReconnectAutomatically = false;
                }
            }
            is.close();
            Log.d(TAG,"eventConnection() done - "+
                "mRestartNeeded: "+mRestartNeeded+", mReconnectAutomatically: "+mReconnectAutomatically);
        } catch (MalformedURLException e) { Log.e(TAG, "eventConnection() - MalformedURLException(" + host + ") - " + e.getMessage()); }
        catch (NullPointerException e) { Log.e(TAG, "eventConnection() - NullPointerException(" + host + ") - " + e.getMessage()); mReconnectAutomatically = false; }
        catch (SocketTimeoutException e) { Log.e(TAG, "eventConnection() - SocketTimeoutException(" + host + ") - " + e.getMessage()); mReconnectAutomatically = false; }
        catch (UnknownHostException e) { Log.e(TAG, "eventConnection() - UnknownHostException(" + host + ") - " + e.getMessage()); mReconnectAutomatically = false; }
        catch (IOException e) { Log.e(TAG, "eventConnection() - IOException("+host+"),  -  e.getMessage(): " + e.getMessage()); mReconnectAutomatically = false; }
        catch (Exception e) { Log.e(TAG, "eventSocketConnection() - Exception("+host+"),  -  e.getMessage(): " + e.getMessage()); mReconnectAutomatically = false; }
        finally {
            // This runs on every exit path: heartbeats stop and the socket is closed and cleared,
            // so disconnect() has nothing left to close. A -1 result is reported only when no
            // event ever arrived on this connection.
            if ( mHeartbeatTimer != null ) mHeartbeatTimer.cancel();
            mHeartbeatTimer = null;
            try {
                if ( mXSIEventsSocket != null ) mXSIEventsSocket.close();
            } catch (IOException e) { Log.e(TAG, "eventConnection() - close(" + host + ") - " + e.getMessage()); }
            mXSIEventsSocket = null;
            if (!mFirstEventReceived) CCBWUsageReporter.getInstance(mContext).reportResponseTime(xsieventsurl, null, 0, System.currentTimeMillis() - mConnectStartTime, -1);
        }
    }

    // A redirect away from an SSL channel must lead to an SSL channel again, since the credentials are sent along
    private boolean keepsTransportSecurity(URL from, String to) {
        if ( "http".equals(from.getProtocol()) ) return true;
        try {
            return !"http".equals(new URL(to).getProtocol());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Parses one complete document and dispatches on its root element. Parse, I/O and null-pointer
     * failures are logged and the document is dropped. The return value is null in every case.
     */
    public String processXSIEvent(String xmldata) {
        try {
            XmlPullParser xpp = Xml.newPullParser();
            // With namespace processing off, names keep their prefixes, so the code compares
            // against "xsi:Event" and reads the attribute literally named "xsi1:type".
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(new StringReader(xmldata));
            // Moves to the root start tag, so the first pass of the loop sees the root element.
            xpp.nextTag();

            int eventType = xpp.getEventType();
            String text = "";
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                String name = xpp.getName();
                if(eventType == XmlPullParser.START_DOCUMENT) {}
                else if(eventType == XmlPullParser.START_TAG)
                {
                    // Each parser is handed the parser positioned on the root start tag and reads
                    // on toward the end of the document.
                    if ( "Channel".equals(name) ) parseChannel(xpp);
                    else if ( "xsi:Event".equals(name) ) {
                        String eventData_type = xpp.getAttributeValue(null, "xsi1:type");

                        parseEvent(xpp);
                    }
                    else if ( "BroadWorksErrorInfo".equals(name) ) { parseError(xpp); Log.d(TAG,"processXSIEvent(), xml: "+xmldata); }
                    else if ( "ChannelHeartBeat".equals(name) ) { eventType = xpp.next(); }
                    else { Log.d(TAG,"processXSIEvent(), unknown tag: "+name); Log.d(TAG,"processXSIEvent(), xml: "+xmldata); }
                }
                else if(eventType == XmlPullParser.END_TAG) {}
                else if(eventType == XmlPullParser.TEXT) { text = xpp.getText(); Log.d(TAG,"processXSIEvent(), eventType: TEXT, text: "+text);}
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            Log.d(TAG,"processXSIEvent(), XmlPullParserException: "+e.getMessage());
            Log.d(TAG,"processXSIEvent(), xml: "+xmldata);
        } catch (IOException e) {
            Log.d(TAG,"processXSIEvent(), IOException: "+e.getMessage());
            Log.d(TAG,"processXSIEvent(), xml: "+xmldata);
        } catch (NullPointerException e) {
            Log.d(TAG,"processXSIEvent(), NullPointerException: "+e.getMessage());
            Log.d(TAG,"processXSIEvent(), xml: "+xmldata);
        }
        return null;
    }

    /**
     * Builds one Presence from the xsi:info element and the elements under it. Elements that close
     * with no text leave a null text, which Boolean.parseBoolean turns into false. A document
     * without xsi:info stores nothing.
     */
    void parsePersonalAssistantEvent(XmlPullParser xpp,String targetId) throws XmlPullParserException,IOException,NullPointerException {
        int eventType = xpp.getEventType();
        String text = "";
        Presence presence = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = xpp.getName();
            if ( eventType == XmlPullParser.START_TAG ) {
                if ("xsi:info".equals(name)) {
                    presence = new Presence();
                    // Text is reset at every start tag, so an end tag sees only the text directly
                    // inside its own element, or null for an element holding only other elements.
                    text = null;
                }
                else text = null;
            }
            else if (eventType == XmlPullParser.TEXT) { text = xpp.getText(); }
            else if (eventType == XmlPullParser.END_TAG) {
                if ("xsi:active".equals(name)) presence.active = Boolean.parseBoolean(text);
                else if ("xsi:presence".equals(name)) presence.presence = text;
                else if ("xsi:enableExpirationTime".equals(name)) presence.enableExpirationTime = Boolean.parseBoolean(text);
                else if ("xsi:expirationTime".equals(name)) presence.expirationTime = text;
                else if ("xsi:attendantNumber".equals(name)) presence.attendantNumber = text;
                else if ("xsi:enableTransferToAttendant".equals(name)) presence.enableTransferToAttendant = Boolean.parseBoolean(text);
                else if ("xsi:ringSplash".equals(name)) presence.ringSplash = Boolean.parseBoolean(text);
                else if ( name != null && text != null && text.length() > 0) Log.d(TAG, "parsePersonalAssistantEvent(),  targetId: " + targetId + " - " + name + " = " + text);
                text = null;
            }
            eventType = xpp.next();
        }
        if ( presence != null && targetId != null ) {
            synchronized (mPresence) {
                if ( presence != null ) {
                    // active is derived from the presence value and overrides xsi:active. For
                    // example, presence "None" or no presence gives false, and "Busy" gives true.
                    if ("None".equals(presence.presence) || presence.presence == null) presence.active = false;
                    else presence.active = true;
                    mPresence.put(targetId,presence);
                    // The database gets the same values as the map, so stored presence and
                    // in-memory presence agree.
                    CCBWDatabase.getInstance(mContext).detailsDao()
                            .updatePresence(targetId,presence.active,presence.presence,presence.expirationTime);
                    Log.d(TAG, "parsePersonalAssistantEvent(),  Presence for " + targetId + ": " + presence.toString());
                }
                else {
                    mPresence.remove(targetId);
                    CCBWDatabase.getInstance(mContext).detailsDao()
                            .updatePresence(targetId,false,null, null);
                }
            }
        }
    }

    /**
     * Reads the conference state from the last xsi:state element. mInConference is set from it,
     * and a callUpdate broadcast goes out for the target even when no state was found.
     */
    void parseConferenceEvent(XmlPullParser xpp,String targetId) throws XmlPullParserException,IOException {
        int eventType = xpp.getEventType();
        String text = "";
        String state = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = xpp.getName();
            if ( eventType == XmlPullParser.START_TAG ) {
                text = null;
            }
            else if (eventType == XmlPullParser.TEXT) { text = xpp.getText(); }
            else if (eventType == XmlPullParser.END_TAG) {
                if ("xsi:state".equals(name)) {
                    state = text;
                    Log.d(TAG, "parseConferenceEvent(), targetId: " + targetId + ", state: " + state);
                }
                else if ("xsi:appearance".equals(name)) {
                }
                else if ( name != null && text != null && text.length() > 0) {
                }
                text = null;
            }
            eventType = xpp.next();
        }
        // Only the exact text "Active" counts as being in a conference; any other state, or none,
        // clears the flag.
        mInConference = "Active".equals(state);
        CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents","kEventType_callUpdate",targetId,state,null);
    }

    /**
     * Stores the raw text of xsi:active per target and writes a boolean to the database.
     * Boolean.parseBoolean gives true only for "true" in any letter case, so any other text is
     * stored as false.
     */
    void parseDoNotDisturbEvent(XmlPullParser xpp,String targetId) throws XmlPullParserException,IOException {
        int eventType = xpp.getEventType();
        String text = "";
        String dnd = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = xpp.getName();
            if ( eventType == XmlPullParser.START_TAG ) {
                text = null;
            }
            else if (eventType == XmlPullParser.TEXT) { text = xpp.getText(); }
            else if (eventType == XmlPullParser.END_TAG) {
                if ("xsi:active".equals(name)) {
                    dnd = text;
                    Log.d(TAG, "parseDoNotDisturbEvent(), targetId: " + targetId + ", active: " + dnd);
                }
                else if ("xsi:ringSplash".equals(name)) {
                }
                else if ( name != null && text != null && text.length() > 0) {
                    Log.d(TAG, "parseDoNotDisturbEvent(),  targetId: " + targetId + " - " + name + " = " + text);
                }
                text = null;
            }
            eventType = xpp.next();
        }
        if ( dnd != null && targetId != null ) {
            synchronized (mDND) {
                mDND.put(targetId, dnd);
                CCBWDatabase.getInstance(mContext).detailsDao().updateDND(targetId, Boolean.parseBoolean(dnd));
                // The details are read back only for the log line that follows.
                DirectoryDetails details = CCBWDatabase.getInstance(mContext).detailsDao().getDetailsFor(targetId);
                Log.d(TAG, "parseDoNotDisturbEvent(), targetId: " + targetId + ", details: " + details);
            }
        }
    }

    /**
     * Handles hook status and call events for one target. Each xsi:call start tag yields a Call
     * that is added to or removed from mAllActiveCalls. The hook status from the last
     * xsi:hookStatus element is stored once the whole document has been read.
     */
    void parseCallSubscriptionEvent(XmlPullParser xpp,String eventData_type,String targetId) throws XmlPullParserException,IOException {
        int eventType = xpp.getEventType();
        String text = "";
        String hookStatus = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = xpp.getName();
            if ( eventType == XmlPullParser.START_TAG ) {
                if ("xsi:call".equals(name)) {
                    // The parser is passed to Call's constructor at the xsi:call start tag, and
                    // the attribute lookup below reads from wherever that leaves it.
                    Call call = new Call(xpp,targetId);
                    boolean conf = false;
                    String inConference = xpp.getAttributeValue(null, "xsi:inConference");
                    // Any non-empty value of the attribute marks the call as in a conference,
                    // whatever the value says.
                    if (inConference != null && inConference.length() > 0) {
                        conf = true;
                    }
                    call.inConference = conf;

                    call.callState = CCBWUtil.getInstance(mContext).callStateString(call);
                    // The contact lookup runs only when the call has no remote name but does have
                    // an address, and only if READ_CONTACTS has been granted.
                    if ( (call.remoteParty_name == null || call.remoteParty_name.length() == 0) && call.remoteParty_address != null &&
                            ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED ) {
                        call.remoteParty_name = CCBWUtil.getInstance(mContext).findContactName(mContext,call.remoteParty_address);
                    }
                    if ( Preferences.getInstance(mContext).getUsername().equals(targetId) )
                    Log.d(TAG, "parseCallSubscriptionEvent("+eventData_type+"), targetId: " + targetId+" ("+CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(targetId)+") call: " + call.toString());
                    if ( Preferences.getInstance(mContext).getUsername().equals(targetId) )
                    Log.d(TAG,"parseCallSubscriptionEvent("+eventData_type+"), targetId: " +targetId+" ("+CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(targetId)+") callState: "+call.callState);
                    CCBWDatabase.getInstance(mContext).detailsDao().updateCallState(targetId,call.callState);
                    // Released or Detached calls leave the active set. Any other state adds the
                    // call or replaces the entry with the same callId.
                    if ( "Released".equals(call.state) || "Detached".equals(call.state) ) {
                        removeActiveCallFor(targetId, call.callId);
                    }
                    else {
                        CCBWDatabase.getInstance(mContext).detailsDao().updateCallState(targetId,call.callState);

                        addActiveCallFor(targetId, call);
                    }
                    // The remaining steps apply only to calls of the logged-in user, whose
                    // username is the targetId.
                    if ( targetId.equals(Preferences.getInstance(mContext).getUsername()) ) {
                        if ( (MainActivity) mContext instanceof MainActivity ) ((MainActivity) mContext).callEventReceived();
                        // For the user's own outgoing call while it is alerting, a "Talk" command
                        // is sent for that callId; a failure is only logged.
                        if ( "Originator".equals(call.personality) && "Alerting".equals(call.state) ) {
                            BroadWorks.getInstance(mContext).CallCommand("Talk", targetId, call.callId, null, new BroadWorks.DoneCallback() {
                                @Override
                                public void done(String error) {
                                    if (error != null && error.length() > 0)
                                        Log.d(TAG, "parseCallSubscriptionEvent(" + eventData_type + "), targetId: " + targetId + " Talk failed: " + error);
                                }
                            });
                        }
                    }
                }
            }
            else if (eventType == XmlPullParser.TEXT) { text = xpp.getText(); }
            else if (eventType == XmlPullParser.END_TAG) {
                if ("xsi:hookStatus".equals(name)) {
                    hookStatus = text;
                    Log.d(TAG, "parseCallSubscriptionEvent("+eventData_type+"), targetId: " + targetId + " ("+CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(targetId)+"), hookStatus: " + hookStatus);
                }
                else if ( name != null && text != null && text.length() > 0) {
                    Log.d(TAG, "parseCallSubscriptionEvent("+eventData_type+"),  targetId: " + targetId + " - " + name + " = " + text);
                }
                text = null;
            }
            eventType = xpp.next();
        }
        // Runs once the whole document has been read, so when several xsi:hookStatus elements
        // appear, the last one wins.
        if ( hookStatus != null && targetId != null ) {
            synchronized (mHookStatus) {
                mHookStatus.put(targetId, hookStatus);
                CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(targetId,hookStatus);
                Log.d(TAG, "parseCallSubscriptionEvent("+eventData_type+"), targetId: " + targetId + " ("+CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(targetId)+") hookStatus: " + hookStatus);
                Log.d(TAG, "parseCallSubscriptionEvent("+eventData_type+"), targetId: " + targetId + " hookstatus in db: "+CCBWDatabase.getInstance(mContext).detailsDao().getHookStatus(targetId));
            }
        }
    }

    void parseVoiceMailMessageSummaryEvent(XmlPullParser xpp,String targetId) throws XmlPullParserException,IOException,NullPointerException {
    }

    /**
     * Builds a fresh CallCenterMonitoringStatus per event, so counts absent from an event fall
     * back to the class's defaults. The result is stored in mCallCenterQueues, its text is written
     * into the target's hook status column, and a kEventType_cc broadcast goes out.
     */
    void parseCallCenterMonitoringEvent(XmlPullParser xpp,String targetId) throws XmlPullParserException,IOException {
        int eventType = xpp.getEventType();
        String text = "";
        CallCenterMonitoringStatus ccm = new CallCenterMonitoringStatus();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = xpp.getName();
            if ( eventType == XmlPullParser.START_TAG ) {
                if ("xsi:numCallsInQueue".equals(name)) {
                    // The wait and speed values are nested as <xsi:value> children and read
                    // through get(); the agent counts further down are the direct text of their
                    // own elements.
                    ccm.numCallsInQueue = get("xsi:value",xpp);
                }
                else if ("xsi:expectedWaitTime".equals(name)) {
                    ccm.expectedWaitTime = get("xsi:value",xpp);
                }
                else if ("xsi:averageHandlingTime".equals(name)) {
                    ccm.averageHandlingTime = get("xsi:value",xpp);
                }
                else if ("xsi:averageSpeedOfAnswer".equals(name)) {
                    ccm.averageSpeedOfAnswer = get("xsi:value",xpp);
                }
                else if ("xsi:longestWaitTime".equals(name)) {
                    ccm.longestWaitTime = get("xsi:value",xpp);
                }
            }
            else if (eventType == XmlPullParser.TEXT) { text = xpp.getText(); }
            else if (eventType == XmlPullParser.END_TAG) {
                if ("xsi:numAgentsAssigned".equals(name)) {
                    // Integer.parseInt throws NumberFormatException on null or non-numeric text,
                    // and that exception is not among those that processXSIEvent() catches.
                    ccm.numAgentsAssigned = Integer.parseInt(text);
                }
                else if ("xsi:numAgentsStaffed".equals(name)) {
                    ccm.numAgentsStaffed = Integer.parseInt(text);
                }
                else if ("xsi:numStaffedAgentsIdle".equals(name)) {
                    ccm.numStaffedAgentsIdle = Integer.parseInt(text);
                }
                else if ("xsi:numStaffedAgentsUnavailable".equals(name)) {
                    ccm.numStaffedAgentsUnavailable = Integer.parseInt(text);
                }
                else if ( name != null && text != null && text.length() > 0) {
                    Log.d(TAG, "parseCallCenterMonitoringEvent(),  targetId: " + targetId + " - " + name + " = " + text);
                }
                text = null;
            }
            eventType = xpp.next();
        }
        if ( targetId != null ) {
            synchronized (mCallCenterQueues) {
                mCallCenterQueues.put(targetId, ccm);
            }
            Log.d(TAG, "parseCallCenterMonitoringEvent(),  targetId: " + targetId + " - " + ccm.toString());
            CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(targetId,ccm.toString());
            CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_cc",targetId,null,null);
            ((MainActivity) mContext).settingEventReceived("Call Center");
        }
    }

    /**
     * Reads the acdUserId and whether an xsi:joined element appeared. It then marks the matching
     * entry of the call center list as available or not, and tells MainActivity.
     */
    void parseACDAgentJoinUpdateEvent(XmlPullParser xpp) throws XmlPullParserException,IOException {
        int eventType = xpp.getEventType();
        String text = "";
        boolean joined = false;
        String acdUserId = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = xpp.getName();
            if (eventType == XmlPullParser.TEXT) { text = xpp.getText(); }
            else if (eventType == XmlPullParser.END_TAG) {
                if ("xsi:joined".equals(name)) {
                    // joined becomes true as soon as any xsi:joined element closes, whatever text
                    // it holds.
                    joined = true;
                }
                else if ("xsi:acdUserId".equals(name)) {
                    acdUserId = text;
                }
                else if ( name != null && text != null && text.length() > 0) {
                    Log.d(TAG, "parseACDAgentJoinUpdateEvent() - " + name + " = " + text);
                }
                text = null;
            }
            eventType = xpp.next();
        }
        if ( acdUserId != null ) {
            Log.d(TAG, "parseACDAgentJoinUpdateEvent(),  acdUserId: " + acdUserId+" - "+joined);
            for ( CallCenter.CallCenterDetails details : BroadWorks.getInstance(mContext).mCallCenter.callCenterList ) {
                // Only the first call center whose serviceUserId matches is updated, because the
                // loop breaks after it.
                if ( details.serviceUserId.equals(acdUserId) ) {
                    details.available = joined;

                    ((MainActivity) mContext).settingEventReceived("Call Center");
                    break;
                }
            }
        }
    }

    /**
     * Reads the agent's ACD state and unavailable code and stores both on the shared CallCenter
     * object. Only a document carrying xsi:state causes an update and a MainActivity notice.
     */
    void parseAgentStateEvent(XmlPullParser xpp) throws XmlPullParserException,IOException {
        int eventType = xpp.getEventType();
        String text = "";
        String agentState = null;
        String agentUnavailableCode = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = xpp.getName();
            if (eventType == XmlPullParser.TEXT) { text = xpp.getText(); }
            else if (eventType == XmlPullParser.END_TAG) {
                if ( "xsi:state".equals(name)) {
                    agentState = text;
                }
                else if ( "xsi:unavailableCode".equals(name)) {
                    agentUnavailableCode = text;
                }
                else if ( "xsi:value".equals(name)) {
                }
                else if ("xsi:signInTimestamp".equals(name)) {
                }
                else if ( "xsi:totalAvailableTime".equals(name)) {
                }
                else if ( name != null && text != null && text.length() > 0) {
                    Log.d(TAG, "parseAgentStateEvent() - " + name + " = " + text);
                }
                text = null;
            }
            eventType = xpp.next();
        }
        if ( agentState != null ) {
            Log.d(TAG, "parseAgentStateEvent(),  state: " + agentState);
            Log.d(TAG, "parseAgentStateEvent(),  unavailableCode: " + agentUnavailableCode);
            BroadWorks.getInstance(mContext).mCallCenter.agentACDState = agentState;
            BroadWorks.getInstance(mContext).mCallCenter.agentUnavailableCode = agentUnavailableCode;
            ((MainActivity) mContext).settingEventReceived("Call Center");
        }
    }

    // The server refused the channel (e.g. for its credentials): asking again at once would only be refused again
    void parseError(XmlPullParser xpp) {
        mReconnectAutomatically = false;
    }

    /**
     * Reads channelId and expires from the Channel reply. When a channel id is present, it
     * subscribes the user's own packages, starts the heartbeat and expire timers, and replays the
     * remembered subscriptions of other parties.
     */
    void parseChannel(XmlPullParser xpp) throws XmlPullParserException,IOException {
        int eventType = xpp.getEventType();
        String text = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = xpp.getName();
            if(eventType == XmlPullParser.START_TAG) {}
            else if(eventType == XmlPullParser.TEXT) { text = xpp.getText(); }
            else if(eventType == XmlPullParser.END_TAG) {
                // text is not reset at start tags here, so an element with no text of its own
                // picks up the last text seen.
                if ("channelId".equals(name)) mChannelId = text;
                else if ("expires".equals(name)) {
                    // For example, an expires of 60 makes the expire timer fire after (60-10)*1000
                    // = 50000 ms.
                    mChannelExpires = Integer.parseInt(text);
                }
            }
            eventType = xpp.next();
        }
        Log.d(TAG,"parseChannel(), mChannelId: "+mChannelId+", expires: "+mChannelExpires);

        if ( mChannelId != null ) {
            // These go straight to send_subscribe_request(), not through subscribe(), so the
            // user's own packages are not added to mHookStatus or cc_status. Every package except
            // Standard Call depends on the service being assigned.
            send_subscribe_request("Standard Call", Preferences.getInstance(mContext).getUsername(),null);
            if ( BroadWorks.getInstance(mContext).isAssigned("Personal Assistant") ) send_subscribe_request("Personal Assistant",Preferences.getInstance(mContext).getUsername(),null);
            if ( BroadWorks.getInstance(mContext).isAssigned("Do Not Disturb") ) send_subscribe_request("Do Not Disturb",Preferences.getInstance(mContext).getUsername(),null);
            if ( BroadWorks.getInstance(mContext).isAssigned("Voice Messaging User") ) {
                send_subscribe_request("Voice Messaging",Preferences.getInstance(mContext).getUsername(),null);
                send_subscribe_request("Voice Mail Message Summary",Preferences.getInstance(mContext).getUsername(),null);
            }
            if ( BroadWorks.getInstance(mContext).isAssigned("Third-Party Voice Mail Support") ) send_subscribe_request("Third-Party Voice Mail Support",Preferences.getInstance(mContext).getUsername(),null);
            if ( BroadWorks.getInstance(mContext).isAssigned("Remote Office") ) send_subscribe_request("Remote Office",Preferences.getInstance(mContext).getUsername(),null);
            if ( BroadWorks.getInstance(mContext).isAssigned("BroadWorks Anywhere") ) send_subscribe_request("BroadWorks Anywhere",Preferences.getInstance(mContext).getUsername(),null);
            if ( BroadWorks.getInstance(mContext).isAssigned("Simultaneous Ring Personal") ) send_subscribe_request("Simultaneous Ring Personal",Preferences.getInstance(mContext).getUsername(),null);
            if ( BroadWorks.getInstance(mContext).isAssigned("CommPilot Express") ) send_subscribe_request("CommPilot Express",Preferences.getInstance(mContext).getUsername(),null);
            if ( BroadWorks.getInstance(mContext).isAssigned("Call Forwarding Always") ) send_subscribe_request("Call Forwarding Always",Preferences.getInstance(mContext).getUsername(),null);
            if ( BroadWorks.getInstance(mContext).isAssigned("Call Forwarding Busy") ) send_subscribe_request("Call Forwarding Busy",Preferences.getInstance(mContext).getUsername(),null);
            if ( BroadWorks.getInstance(mContext).isAssigned("Call Forwarding No Answer") ) send_subscribe_request("Call Forwarding No Answer", Preferences.getInstance(mContext).getUsername(),null);
            if ( BroadWorks.getInstance(mContext).isAssigned("BroadWorks Agent") ) {
                send_subscribe_request("Call Center Agent", Preferences.getInstance(mContext).getUsername(),null);
            }

            // Make sure to stop the timer going before starting it again here:
            if ( mHeartbeatTimer != null ) mHeartbeatTimer.cancel();
            // A new Timer thread per channel; each tick calls request_heartbeat() on that thread,
            // which only queues a Volley request.
            mHeartbeatTimer = new Timer();
            TimerTask heartbeatTimerTask = new TimerTask() {
                @Override
                public void run() {
                    request_heartbeat(null);
                }
            };
            // The first heartbeat goes out after 20000 ms, then one every 20000 ms at a fixed
            // rate.
            mHeartbeatTimer.scheduleAtFixedRate(heartbeatTimerTask, kAsyncHeartbeatInterval,kAsyncHeartbeatInterval);

            // Reconnect 10s before the channel expires:
            if ( mExpireTimer != null ) mExpireTimer.cancel();
            // reconnect() runs on this timer's own thread, and disconnect() inside it cancels this
            // same timer.
            mExpireTimer = new Timer();
            mExpireTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Log.d(TAG, "mExpireTimer(), channel expires in 10s, reconnecting");
                            reconnect();
                        }
            }, (mChannelExpires-10)*1000);

            // run() keeps the parties of the map across channels, with no status, so every party
            // subscribed on an earlier channel is subscribed again here.
            if ( mHookStatus.size() > 0 ) {
                // Iterates over a copy of the keys because subscribe() writes to mHookStatus, as
                // can subscribe error callbacks on other threads.
                for (String userId : new ArrayList<String>(mHookStatus.keySet())) {
                    subscribe("Basic Call",userId,null);
                }
            }

            // subscribe() does not add these ids again, since each one is already in cc_status.
            if ( cc_status.size() > 0 ) {
                for (String partyId : cc_status) {
                    subscribe("Call Center Monitoring",partyId,null);
                }
            }

            for ( DirectoryDetails rd: CCBWDatabase.getInstance(mContext).detailsDao().getFavorites()) {
                // Favourites not yet tracked are subscribed. subscribe() adds them to mHookStatus,
                // so later channels replay them through the key loop above.
                if ( !mHookStatus.containsKey(rd.userId) ) subscribe("Basic Call",rd.userId,null);
            }
        }
    }

    /**
     * Collects eventID, userId and targetId from end tags met before xsi:eventData, then
     * dispatches on that element's xsi1:type. The parsers called there read on through the rest of
     * the document. An event whose eventID was read is acknowledged at the end.
     */
    void parseEvent(XmlPullParser xpp) throws XmlPullParserException,IOException,NullPointerException {
        int eventType = xpp.getEventType();
        String text = "";
        String eventID = null;
        String userId = null;
        String targetId = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = xpp.getName();
            if(eventType == XmlPullParser.START_DOCUMENT) {}
            else if(eventType == XmlPullParser.START_TAG)
            {
                if ( "xsi:eventData".equals(name) ) {
                    String eventData_type = xpp.getAttributeValue(null, "xsi1:type");
                    // An event without a targetId is applied to its userId.
                    if ( targetId == null ) targetId = userId;
                    Log.d(TAG, "parseEvent(), targetId: " + targetId + " - " + eventData_type);
                    if ( eventData_type != null ) {
                        if ("xsi:ChannelTerminatedEvent".equals(eventData_type)) {
                            // This is a separate if, so the type is still matched below; it falls
                            // to the final else, which only logs it.
                            mRestartNeeded = true;
                        }
                        if ( "xsi:SubscriptionTerminatedEvent".equals(eventData_type) ) {
                            // When the server ends a subscription, Basic Call is requested again
                            // for the same target, which also marks it "requested".
                            subscribe("Basic Call", targetId, null);
                            name = null;
                        }
                        else if (eventData_type.startsWith("xsi:Conference")) {
                            parseConferenceEvent(xpp, targetId);
                            name = null;
                        }
                        else if ("xsi:VoiceMailMessageSummaryEvent".equals(eventData_type)) {
                            parseVoiceMailMessageSummaryEvent(xpp, targetId);
                            // With visual voicemail, the message list is fetched first, and only
                            // when that fetch completes are the broadcast and the MainActivity
                            // notice sent.
                            if ( BroadWorks.getInstance(mContext).haveVisualVoicemail() ) {
                                BroadWorks.getInstance(mContext).getSettingsFor("voicemessagingmessages", new BroadWorks.DoneCallback() {
                                    @Override
                                    public void done(String error) {
                                        Log.d(TAG,"parseCallCenterMonitoringEvent().getSettingsFor(voicemessagingmessages) done.");
                                        CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_Voicemail", null, null, null);
                                        if ( (MainActivity) mContext instanceof MainActivity ) ((MainActivity) mContext).voicemailEventReceived();
                                    }});
                            }
                            name = null;
                        }
                        else if ("xsi:PersonalAssistantEvent".equals(eventData_type)) {
                            parsePersonalAssistantEvent(xpp, targetId);
                            // A non-null name is the label handed to
                            // MainActivity.settingEventReceived() below; null means no notice. The
                            // forwarding, office and voice messaging types only set a label and
                            // parse nothing.
                            name = "Personal Assistant";
                        }
                        else if ("xsi:CallCenterMonitoringEvent".equals(eventData_type)) {
                            Log.d(TAG,"parseEvent(),  targetId: " + targetId + " - " + eventData_type);
                            parseCallCenterMonitoringEvent(xpp, targetId);
                            name = null;
                        }
                        else if ("xsi:AgentStateEvent".equals(eventData_type)) {
                            Log.d(TAG,"parseEvent(),  targetId: " + targetId + " - " + eventData_type);
                            parseAgentStateEvent(xpp);
                            name = null;
                        }
                        else if ("xsi:ACDAgentJoinUpdateEvent".equals(eventData_type)) {
                            Log.d(TAG,"parseEvent(),  targetId: " + targetId + " - " + eventData_type);
                            parseACDAgentJoinUpdateEvent(xpp);
                            name = null;
                        }
                        else if ("xsi:DoNotDisturbEvent".equals(eventData_type)) {
                            parseDoNotDisturbEvent(xpp, targetId);
                            name = "Do Not Disturb";
                        }
                        else if ("xsi:CallForwardingAlwaysEvent".equals(eventData_type)) {
                            name = "Call Forwarding Always";
                        }
                        else if ("xsi:CallForwardingNoAnswerEvent".equals(eventData_type)) {
                            name = "Call Forwarding No Answer";
                        }
                        else if ("xsi:CallForwardingBusyEvent".equals(eventData_type)) {
                            name = "Call Forwarding Busy";
                        }
                        else if ("xsi:CommPilotExpressEvent".equals(eventData_type)) {
                            name = "CommPilot Express";
                        }
                        else if ("xsi:BroadWorksAnywhereEvent".equals(eventData_type)) {
                            name = "BroadWorks Anywhere";
                        }
                        else if ("xsi:RemoteOfficeEvent".equals(eventData_type)) {
                            name = "Remote Office";
                        }
                        else if ("xsi:SimultaneousRingPersonalEvent".equals(eventData_type)) {
                            name = "Simultaneous Ring Personal";
                        }
                        else if ("xsi:ThirdPartyVoiceMailSupportEvent".equals(eventData_type)) {
                            name = "Third-Party Voice Mail Support";
                        }
                        else if ("xsi:VoiceMessagingEvent".equals(eventData_type)) {
                            name = "Voice Messaging User";
                        }
                        else if ( eventData_type.startsWith("xsi:Call") || "xsi:HookStatusEvent".equals(eventData_type) ) {
                            parseCallSubscriptionEvent(xpp, eventData_type, targetId);
                            name = null;
                        }
                        else {
                            Log.d(TAG, "parseEvent(),  targetId: " + targetId + " - " + eventData_type);
                            name = null;
                        }
                    }
                    else {
                        name = null;
                    }

                    if ( name != null ) {
                        if ( (MainActivity) mContext instanceof MainActivity ) {
                            Log.d(TAG, "parseEvent(),  targetId: " + targetId + " - " + name + " was updated - notifying MainActivity");
                            ((MainActivity) mContext).settingEventReceived(name);
                        }
                    }
                }
            }
            else if(eventType == XmlPullParser.END_TAG)
            {
                if ( "xsi:eventID".equals(name) ) {
                    eventID = text;
                }
                if ( "xsi:userId".equals(name) ) {
                    userId = text;
                }
                if ( "xsi:targetId".equals(name) ) {
                    targetId = text;
                }
                text = null;
            }
            else if(eventType == XmlPullParser.TEXT) {
                text = xpp.getText();
            }
            eventType = xpp.next();
        }

        // The acknowledgement is queued only when an xsi:eventID was read; an event without one is
        // never acknowledged.
        if ( eventID != null ) { sendEventResponse(eventID,null); }
    }

    // Reads the integer text of the child element <name> that follows the current tag
    private int get(String name,XmlPullParser xpp) throws IOException,XmlPullParserException
    {
        // Steps to the next event, which must be the start tag of name, or require() throws
        // XmlPullParserException. Text between the tags would break this. A null ns makes
        // require() skip the namespace check.
        xpp.next();
        xpp.require(XmlPullParser.START_TAG, ns, name);
        String v = get_text(xpp);
        xpp.require(XmlPullParser.END_TAG, ns, name);
        return Integer.parseInt(v);
    }

    /**
     * Returns the text inside the current element and leaves the parser on its end tag. An empty
     * element gives "", and the parser then already stands on the end tag.
     */
    private String get_text( XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        String result = "";
        int tok = xpp.next(); // process anything inside <tok>...</tok>
        if (tok == XmlPullParser.TEXT) {
            result = xpp.getText();
            xpp.nextTag();
        }
        return result;
    }

    private final String ns = null;
    private Timer mExpireTimer = null;

    /**
     * Sends a PUT with no body to the heartbeat URL of the current channel. The request is tagged
     * so disconnect() can cancel it. When the server says the channel or channel set is gone, it
     * flags a restart and clears the per-party state, as run() does after a channel.
     */
    public void request_heartbeat(final BroadWorks.Callback callback) {
        String url = mHostname + Preferences.getInstance(mContext).xsi_events_prefix() + "/v2.0/channel/"+ mChannelId +"/heartbeat";
        final long startTime = System.currentTimeMillis();
        StringRequest stringRequest = XSIRequest.getInstance(mContext).put(null, url, mCookies, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String response) {
                long elapsed = System.currentTimeMillis() - startTime;
                if ( response != null && response.trim().length() > 0 ) {
                    Log.d(TAG, "request_heartbeat() for channelId " + mChannelId + ".onSuccessResponse, result: " +
                            response + " - elapsed: " + elapsed);
                }
                if ( callback != null ) callback.onSuccessResponse(response);
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                long elapsed = System.currentTimeMillis() - startTime;
                if ( errorInfo != null ) {
                    if ( callback != null ) callback.onErrorResponse(errorInfo.summaryEnglish);
                    Log.e(TAG, "request_heartbeat().post().onErrorResponse, code: " + errorInfo.code + " - summaryEnglish: " + errorInfo.summaryEnglish);
                    // This callback does not touch the socket. The read loop in eventConnection()
                    // ends once its next read returns and it sees mRestartNeeded, and run() then
                    // opens a new channel.
                    if ( errorInfo.code == ErrorInfo.kChannel_does_not_exist_on_this_system || errorInfo.code == ErrorInfo.kChannel_Set_not_found ) {
                        mRestartNeeded = true;
                        if ( mHeartbeatTimer != null ) mHeartbeatTimer.cancel();
                        mHeartbeatTimer = null;
                        mChannelId = null;
                        synchronized (mHookStatus) {
                            // Values are set to null but the keys stay, so parseChannel()
                            // subscribes these parties again on the next channel.
                            for (Map.Entry<String,String> entry : mHookStatus.entrySet()) entry.setValue(null);
                        }
                        synchronized (mDND) {
                            mDND.clear();
                        }
                        synchronized (mPresence) {
                            mPresence.clear();
                        }
                        synchronized (mAllActiveCalls) {
                            mAllActiveCalls.clear();
                        }
                        CCBWDatabase.getInstance(mContext).detailsDao().clearAllHookStatusAndPresence();
                    }
                }
                else {
                    Log.e(TAG, "request_heartbeat(" + mChannelId + ").onErrorResponse() with no errorInfo");
                }
            }
        });
        stringRequest.setTag(TAG);
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(stringRequest);
    }

    public interface DoneCallback {
        void done(String error);
    }
    /**
     * Posts a 200 OK EventResponse naming the eventID, which acknowledges that event on the
     * current channel. Errors are passed to the callback and logged; nothing is retried.
     */
    public void sendEventResponse(final String eventId, final BroadWorks.Callback callback) {
        String url = mHostname + Preferences.getInstance(mContext).xsi_events_prefix() + "/v2.0/channel/eventresponse";
        String postBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
                "<EventResponse xmlns=\"http://schema.broadsoft.com/xsi\">"+
                " <eventID>" + eventId +"</eventID>"+
                " <statusCode>200</statusCode>"+
                " <reason>OK</reason>"+
                " </EventResponse>";
        StringRequest stringRequest = XSIRequest.getInstance(mContext).post(postBody, url, mCookies, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String response) {
                if ( response != null && response.trim().length() > 0 ) {
                    Log.d(TAG, "sendEventResponse(" + eventId + ").onSuccessResponse, result: " + response);
                }
                if ( callback != null ) callback.onSuccessResponse(response);
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                if ( errorInfo != null ) {
                    if ( callback != null ) callback.onErrorResponse(errorInfo.toString());
                    Log.e(TAG, "sendEventResponse().post().onErrorResponse, code: " + errorInfo.code + " - summaryEnglish: " + errorInfo.summaryEnglish);
                } else {
                    Log.e(TAG, "sendEventResponse(" + eventId + ").onErrorResponse() with no errorInfo");
                }
            }
        });
        stringRequest.setTag(TAG);
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(stringRequest);
    }

    /**
     * Builds an ErrorInfo from the HTTP response body. It returns null when there is no error, no
     * network response, or an empty body.
     */
    ErrorInfo getBroadWorksErrorFrom(final VolleyError error) {
        ErrorInfo errorInfo = null;
        if ( error != null ) {
            if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                errorInfo = new ErrorInfo(error.networkResponse.data);
            }
        }
        return errorInfo;
    }

    /**
     * Posts a Subscription for one event package and party, tied to this connection's channel set
     * and lasting 120 s. Its error handler restarts the channel when the server reports the
     * channel or set as gone, and turns known Basic Call and Call Center Monitoring errors into
     * stored status texts.
     */
    private void send_subscribe_request(final String event,final String partyId,final DoneCallback callback) {
        String url = mHostname+Preferences.getInstance(mContext).xsi_events_prefix()+"/v2.0/user/"+partyId;
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
                "<Subscription xmlns=\"http://schema.broadsoft.com/xsi\">"+
                "<event>" + event +"</event>"+
                "<expires>120</expires>"+
                "<channelSetId>" + mChannelSetId + "</channelSetId>"+
                "<applicationId>" + mContext.getPackageName() + "</applicationId>"+
                "</Subscription>";

        final long startTime = System.currentTimeMillis();
        StringRequest stringRequest = XSIRequest.getInstance(mContext).post(xml, url, mCookies, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String response) {
                long elapsed = System.currentTimeMillis() - startTime;
                if ( response != null ) {
                    // The reply is parsed only for the subscription id and expires shown in the
                    // log line.
                    Subscription subscription = new Subscription(response);
                    Log.d(TAG, "send_subscribe_request(" + event + "," + partyId + ").onSuccessResponse, subscriptionId: " +
                            subscription.subscriptionId + ", expires: " + subscription.expires + " - elapsed: " + elapsed);
                }
                else {
                    Log.d(TAG, "send_subscribe_request(" + event + "," + partyId + ").onSuccessResponse with no data - elapsed: " + elapsed);
                }
                // On success the callback gets a null error; on failure it gets the ErrorInfo
                // text.
                if ( callback != null ) callback.done(null);
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                long elapsed = System.currentTimeMillis() - startTime;
                if ( errorInfo != null ) {
                    if ( callback != null ) callback.done(errorInfo.toString());
                    Log.e(TAG,"send_subscribe_request(" + event + "," + partyId + ").post().onErrorResponse, code: "+errorInfo.code+" - summaryEnglish: "+errorInfo.summaryEnglish+" - elapsed: " + elapsed);
                    if ( errorInfo.code == ErrorInfo.kChannel_does_not_exist_on_this_system || errorInfo.code == ErrorInfo.kChannel_Set_not_found ) {
                        mRestartNeeded = true;
                    }
                    // A refused Call Center Monitoring subscription marks the queue "Blocked" in
                    // the database; cc_status keeps the id, so it is tried again on the next
                    // channel.
                    if ( "Call Center Monitoring".equals(event) && (errorInfo.code == ErrorInfo.kUnauthorized_request || errorInfo.code == ErrorInfo.kAdminUser_is_not_authorized_for_user) ) {
                        CCBWDatabase.getInstance(mContext).detailsDao()
                                .updateHookStatus(partyId,"Blocked");
                    }
                    if ( "Basic Call".equals(event) ) {
                        if ( errorInfo.code == ErrorInfo.kUser_not_found || errorInfo.code == ErrorInfo.kUser_with_phone_number_not_found ) {
                            // These status texts replace "requested" both in mHookStatus and in
                            // the database, and the party is flagged as virtual.
                            mHookStatus.put(partyId,"not found");
                            CCBWDatabase.getInstance(mContext).detailsDao()
                                            .updateHookStatus(partyId,"not found");
                            CCBWDatabase.getInstance(mContext).detailsDao().updateIsVirtual(partyId,true);
                        }
                        else if ( errorInfo.code == ErrorInfo.kUser_is_a_virtual_subscriber ) {
                            mHookStatus.put(partyId,"User is a virtual subscriber");
                            CCBWDatabase.getInstance(mContext).detailsDao()
                                    .updateHookStatus(partyId,"User is a virtual subscriber");
                            CCBWDatabase.getInstance(mContext).detailsDao().updateIsVirtual(partyId,true);
                        }
                        else if ( errorInfo.code == ErrorInfo.kBlocked_by_users_Privacy_service || errorInfo.code == ErrorInfo.kAdminUser_is_not_authorized_for_user) {
                            mHookStatus.put(partyId,"Blocked by the users Privacy service");
                            CCBWDatabase.getInstance(mContext).detailsDao()
                                    .updatePresence(partyId,false,null, null);
                            CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(partyId,"Blocked by the users Privacy service");
                        }
                    }
                } else {
                    Log.d(TAG,"send_subscribe_request("+event+","+partyId+").onErrorResponse() with no errorInfo  - elapsed: " + elapsed);
                }
            }
        });
        stringRequest.setTag(TAG);
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(stringRequest);
    }
    /**
     * Event package names sent in the <event> element of a subscription; subscribe() compares
     * against them to decide what to remember and what else to send.
     */
    public static final String kEventPackage_Voice_Messaging             = "Voice Messaging";
    public static final String kEventPackage_Do_Not_Disturb             = "Do Not Disturb";
    public static final String kEventPackage_Call_Center_Agent          = "Call Center Agent";
    public static final String kEventPackage_Standard_call              = "Standard Call";
    public static final String kEventPackage_Call_Center_Monitoring     = "Call Center Monitoring";
    public static final String kEventPackage_Personal_Assistant         = "Personal Assistant";
    public static final String kEventPackage_Voice_Mail_Message_Summary = "Voice Mail Message Summary";
    public static final String kEventPackage_Basic_call = "Basic Call";
    /**
     * Remembers the request before sending it, so parseChannel() can replay it on later channels.
     * Basic or Standard Call parties go into mHookStatus as "requested", and Call Center
     * Monitoring ids into cc_status. Requests are sent only while a channel is open. For Basic or
     * Standard Call, Personal Assistant and DND are also requested when assigned, so the callback
     * may run up to three times.
     */
    public void subscribe(final String event,final String partyId,final DoneCallback callback) {
        if ( event.equals(kEventPackage_Basic_call) || event.equals(kEventPackage_Standard_call) ) {
            synchronized (mHookStatus) {
                mHookStatus.put(partyId,"requested");
            }
            CCBWDatabase.getInstance(mContext).detailsDao()
                    .updateHookStatus(partyId,"requested");
        }
        Log.d(TAG,"subscribe("+event+","+partyId+") - hookStatus: "+mHookStatus.get(partyId));
        if ( event.equals("Call Center Monitoring") ) {
            // indexOf() keeps cc_status free of duplicates, so each queue is subscribed only once
            // per channel.
            if ( cc_status.indexOf(partyId) == -1 ) {
                cc_status.add(partyId);
            }
            else {
                Log.d(TAG,"subscribe("+event+","+partyId+") - already in cc_status: "+cc_status.indexOf(partyId));
            }
        }
        if ( mChannelSetId != null && mChannelId != null ) {
            send_subscribe_request(event, partyId, callback);
            if ( event.equals("Basic Call") || event.equals("Standard Call") ) {
                if ( BroadWorks.getInstance(mContext).isAssigned("Personal Assistant") ) send_subscribe_request("Personal Assistant", partyId, callback);
                if ( BroadWorks.getInstance(mContext).isAssigned("Do Not Disturb") ) {
                    send_subscribe_request("Do Not Disturb",partyId,callback);
                }
            }
        }
    }
}
