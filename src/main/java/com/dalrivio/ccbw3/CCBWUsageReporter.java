/*
 * Builds HTTPS requests to the host cc.dialer-stats.example and queues them on the shared
 * CCBWRequestQueue. There are three of them: a GET that reports the hashed user, host name, device
 * and app versions; a form-encoded POST that reports how long one request took; and a GET that
 * downloads a semicolon-separated service provider list. One instance is kept through getInstance,
 * holding the application context that all three methods use for package info, resources and the
 * other singletons. Each method returns at once and results arrive only in the Volley listeners.
 * Only getServiceProviders keeps anything, by refilling the public mServiceProvider list, which
 * callers read after the response has been handled.
 */
package com.dalrivio.ccbw3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrivio.ccbw3.BroadWorks.BroadWorks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CCBWUsageReporter {
    public static final String TAG = "ccbw3." + CCBWUsageReporter.class.getSimpleName();

    /**
     * Created lazily by the first getInstance call and never replaced, so the Context passed to
     * later calls is ignored.
     */
    private static CCBWUsageReporter mInstance = null;
    private Context mContext;

    /**
     * Base domain; every request goes to the host formed from kHome, a dot and this value, for
     * example cc.dialer-stats.example.
     */
    final public static String kDomain = "dialer-stats.example";
    final public static String kReportUsage = "report";
    final public static String kGetServiceProviders = "getsp";
    /**
     * Path segments appended to that host: the provider list, the usage report and the
     * response-time report.
     */
    final public String kSP_path = "dialersp.php";
    final public String kReport_path = "cc.php";
    final public String kResponseTimePath = "responsetime.php";

    final public String kHttps = "https";
    final public String kHome = "cc";

    /**
     * Filled only by the getServiceProviders success listener, which clears it first; after a
     * failed request it still holds the list from the last successful one, and before any response
     * it is empty.
     */
    public List<ServiceProvider> mServiceProvider = new ArrayList<>();

    /**
     * Synchronized so that two threads making the first call at the same moment cannot both create
     * an instance.
     */
    public static synchronized CCBWUsageReporter getInstance(Context c) {
        if (mInstance == null) {
            mInstance = new CCBWUsageReporter(c);
        }
        return mInstance;
    }

    private CCBWUsageReporter(Context c) {
        // Only the application context is kept, so this long-lived singleton does not hold on to
        // the Activity or other short-lived context it was first given.
        mContext = c.getApplicationContext();
    }

    public void reportUsage() {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(kHttps).authority(kHome + "." + kDomain);

        // The app version is sent as versionName, a dot and versionCode, so "2.4" and 31 give
        // "2.4.31"; if the package lookup fails, the empty string is sent instead.
        String versionCode = "";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionCode += pInfo.versionName;
            versionCode += "."+pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException: " + e.getMessage());
        } catch (NullPointerException npe) {
            Log.e(TAG, "NullPointerException: " + npe.getMessage());
        }

        // The username is not sent as such: it is hashed with MD5, and that digest is hashed again
        // with SHA-512 to form the sha512 parameter.
        String username_md5 = CCBWUtil.md5MessageDigest(Preferences.getInstance().getUsername());
        uriBuilder
                .appendPath(kReport_path);

        uriBuilder
                .appendQueryParameter("h", Preferences.getInstance().getHostname())
                .appendQueryParameter("sha512", CCBWUtil.sha512MessageDigest(username_md5))
                .appendQueryParameter("model", Build.MODEL)
                .appendQueryParameter("version", Build.VERSION.RELEASE)
                .appendQueryParameter("appversion", versionCode)
                .appendQueryParameter("appname", mContext.getString(R.string.app_name));

        final String url = uriBuilder.build().toString();
        Log.d(TAG, "reportUsage(), calling: " + url);

        // The response body is ignored and both outcomes are only logged, so the caller never
        // learns whether the report arrived.
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "reportUsage().onResponse() - done");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
               String volley_error = error.toString();
                Log.e(TAG, "reportUsage().onErrorResponse(), error: " + volley_error);

                // The server body is logged only when Volley received an HTTP response with a
                // non-empty body; timeouts and connection errors carry no networkResponse.
                if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                    String networkResponseData = new String(error.networkResponse.data);
                    Log.e(TAG, "reportUsage().onErrorResponse, networkResponse.data: " + networkResponseData);
                }


            }
        }) {
        };

        // Queuing is the last step; the request runs asynchronously, and this method returns
        // before it completes.
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Sends the same identifying query parameters as reportUsage to responsetime.php, while the
     * measurement itself travels in the POST body built below.
     */
    public void reportResponseTime(final String url,final String path, final int responsesize, final double responsetime,
                                   final int responsecode) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(kHttps).authority(kHome + "." + kDomain);

        String versionCode = "";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionCode += pInfo.versionName;
            versionCode += "."+pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException: " + e.getMessage());
        } catch (NullPointerException npe) {
            Log.e(TAG, "NullPointerException: " + npe.getMessage());
        }

        String username_md5 = CCBWUtil.md5MessageDigest(Preferences.getInstance().getUsername());
        uriBuilder
                .appendPath(kResponseTimePath);
        uriBuilder
                .appendQueryParameter("h", Preferences.getInstance().getHostname())
                .appendQueryParameter("sha512", CCBWUtil.sha512MessageDigest(username_md5))
                .appendQueryParameter("model", Build.MODEL)
                .appendQueryParameter("version", Build.VERSION.RELEASE)
                .appendQueryParameter("appversion", versionCode)
                .appendQueryParameter("appname", mContext.getString(R.string.app_name));
        // Every occurrence of the username in the measured url and path is replaced by the literal
        // userId before encoding, so these fields do not carry the raw username; String.replace
        // throws NullPointerException if the username or url is null, whereas path alone may be
        // null.
        String postdata = "url="+Uri.encode(url.replace(Preferences.getInstance(mContext).getUsername(),"userId"));
        if (path != null) {
            postdata = postdata +"&path="+Uri.encode(path.replace(Preferences.getInstance(mContext).getUsername(),"userId"));
        }
        // groupId is added only when BroadWorks already holds a profile with a group id, so
        // reports sent before that omit it.
        if ((BroadWorks.getInstance(mContext).mProfile != null) && (BroadWorks.getInstance(mContext).mProfile.groupId != null)) {
            postdata = postdata +"&groupId=" +  Uri.encode(BroadWorks.getInstance(mContext).mProfile.groupId);
        }
        postdata = postdata + "&responsecode="+responsecode;
        // The time is truncated, not rounded, to an integer, so 152.9 becomes 152; a finished body
        // reads like
        // url=...&path=...&groupId=...&responsecode=200&responsetime=152&responsesize=2048.
        postdata = postdata + "&responsetime="+(int)responsetime;
        postdata = postdata + "&responsesize="+responsesize;
        // Final copies are needed because the anonymous listener and the request subclass below
        // capture them.
        final String postdata_final = postdata;
        final String url_final = uriBuilder.build().toString();

        Log.d(TAG, "reportResponseTime(), calling: " + url_final);

        StringRequest request = new StringRequest(Request.Method.POST, url_final, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if ((response != null) && (response.length() > 0 )) {
                    Log.d(TAG, "GET(" + url_final + ").onResponse() - response: " + response);
                } else {
                    Log.d(TAG, "GET(" + url_final + ").onResponse() - OK");
                }
             }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String volley_error = error.toString();
                Log.e(TAG, "reportResponseTime().onErrorResponse(), error: " + volley_error);
                if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                    String networkResponseData = new String(error.networkResponse.data);
                    Log.e(TAG, "reportResponseTime().onErrorResponse, networkResponse.data: " + networkResponseData);
                }

            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The bytes come from getBytes() with the platform default charset; Uri.encode has
                // already percent-encoded every value, so the body holds only ASCII characters.
                if (postdata_final != null){
                    return postdata_final.getBytes();
                }
                return null;
            }

            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String,String>();
                headers.put("USER-AGENT", Preferences.getInstance(mContext).getAppName() + " (Dalvik)");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Unlike the two reports, this request sends no hostname or user hash, only device and app
     * details, and reads nothing from Preferences.
     */
    public void getServiceProviders() {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(kHttps).authority(kHome + "." + kDomain);

        String versionCode = "";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionCode += pInfo.versionName;
            versionCode += "."+pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException: " + e.getMessage());
        } catch (NullPointerException npe) {
            Log.e(TAG, "NullPointerException: " + npe.getMessage());
        }

        uriBuilder
                .appendPath(kSP_path);

        uriBuilder
                .appendQueryParameter("model", Build.MODEL)
                .appendQueryParameter("version", Build.VERSION.RELEASE)
                .appendQueryParameter("appversion", versionCode)
                .appendQueryParameter("appname", mContext.getString(R.string.app_name));

        final String url = uriBuilder.build().toString();
        Log.d(TAG, "getServiceProviders(), calling: " + url);

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so this recovers
                // the raw response bytes. Decoding them as UTF-8 then gives the correct text when
                // the server sent UTF-8 but the string was decoded as Latin-1.
                byte[] bytes_screen = response.getBytes(StandardCharsets.ISO_8859_1);
                String response_utf8_enc = new String(bytes_screen, StandardCharsets.UTF_8);
                Log.d(TAG, "getServiceProviders().onResponse() - response: " + response_utf8_enc);

                // Splitting on runs of CR and LF handles both Unix and Windows line ends and drops
                // blank lines between rows.
                String[] lines = response_utf8_enc.split("[\\r\\n]+");
                mServiceProvider.clear();
                for (String line : lines) {
                    // A limit of -1 keeps trailing empty fields, so a row must contain exactly six
                    // semicolons; "a;b;c;d;e;f;" still yields seven fields with an empty last one,
                    // which gives an actions prefix of just "/".
                    String[] row = line.split(";", -1);
                    // Only columns 0, 2, 5 and 6 are stored; a line with any other field count is
                    // logged and skipped rather than failing the whole list.
                    if (row.length == 7) {
                        ServiceProvider sp = new ServiceProvider();
                        sp.name = row[0];
                        sp.xsp_hostname = row[2];

                        // Every slash is removed, not just leading or trailing ones, and one leading
                        // slash is put back, e.g. "a/b/" becomes "/ab", the form the XSI URLs need.
                        sp.xsievents_prefix = "/" + row[5].replace("/", ""); // strip slashes from the prefixes
                        sp.xsiactions_prefix = "/" + row[6].replace("/", "");

                        mServiceProvider.add(sp);
                    } else {
                        Log.d(TAG, "getServiceProviders().onResponse() - skipping: " + line + " row.count: " + row.length);
                    }
                }
                Log.d(TAG, "getServiceProviders().onResponse() - got " + mServiceProvider.size() + " service providers");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String volley_error = error.toString();
                Log.e(TAG, "getServiceProviders().onErrorResponse(), error: " + volley_error);

                if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                    String networkResponseData = new String(error.networkResponse.data);
                    Log.e(TAG, "getServiceProviders().onErrorResponse, networkResponse.data: " + networkResponseData);
                }


            }
        }) {
        };

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Holds one parsed row of the provider list; it is an inner, non-static class, so each
     * instance is bound to the reporter that created it.
     */
    public class ServiceProvider {
        public String name;
        public String xsp_hostname;
        public String xsiactions_prefix;
        public String xsievents_prefix;
    }
}
