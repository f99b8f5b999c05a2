/*
 * Builds authenticated Volley requests for an XSI server, either as XML string requests or as JSON
 * object requests, and turns their failures into ErrorInfo objects for the callers' callbacks. The
 * put, post, get and delete shortcuts all lead into request, which reads the username and password
 * from Preferences and hands them to the full string request builder. The built requests are
 * returned without being queued, so the caller must add them to a queue. Both builders override
 * deliverError to follow 301, 302 and 303 redirects themselves: they build a fresh request for the
 * Location and add it to the CCBWRequestQueue, so the caller's callback hears only from the final
 * hop. One shared instance is reached through getInstance.
 */
package com.dalrivio.ccbw3.BroadWorks;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.dalrivio.ccbw3.CCBWRequestQueue;
import com.dalrivio.ccbw3.CCBWUtil;
import com.dalrivio.ccbw3.Preferences;
import com.dalrivio.ccbw3.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XSIRequest {
    private static final String TAG = "ccbw3." + XSIRequest.class.getSimpleName();

    /**
     * Receives the raw response body of a string request on success, or on failure an ErrorInfo
     * built by makeErrorInfoFrom.
     */
    public interface Callback {
        public void onSuccessResponse(String response);
        public void onErrorResponse(ErrorInfo errorInfo);
    }

    /**
     * Same contract as Callback for JSON requests: the parsed JSONObject on success, an ErrorInfo
     * on failure.
     */
    public interface JsonCallback {
        public void onSuccessResponse(JSONObject response);
        public void onErrorResponse(ErrorInfo errorInfo);
    }

    /**
     * Static, so it is shared by every instance and outlives them; the constructor creates it once
     * and resetRedirectLocations empties it.
     */
    private static HashMap<String,String> redirect_locations;
    private Context mContext;


    private static XSIRequest mInstance;
    /**
     * Per-request timeout in milliseconds, 5000, applied to string requests through their retry
     * policy.
     */
    static int kTimeout = 5*1000;

    /**
     * Creates the shared instance lazily on the first call; synchronized so that two threads
     * cannot each create one. Only the application context is kept, so passing an Activity does
     * not hold it past its lifetime.
     */
    public static synchronized  XSIRequest getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new XSIRequest(context.getApplicationContext());
        }
        return mInstance;
    }

    private XSIRequest(Context context) {
        mContext = context.getApplicationContext();
        // Guarded so that building another instance would not throw away entries already recorded.
        if ( redirect_locations == null) {
             redirect_locations = new HashMap<String, String>();
        }
    }

    public void resetRedirectLocations() {
        if ( redirect_locations != null) {
            redirect_locations.clear();
        }
    }
    /**
     * The shortcuts without a cookies argument send no cookies; PUT and POST carry postdata as the
     * body, while GET and DELETE send none.
     */
    public StringRequest put(final String postdata, final String url, final Callback callback) {
        return request( Request.Method.PUT, postdata,  url, null, callback
        );
    }

    public StringRequest post(final String postdata, final String url, final Callback callback) {
        return request( Request.Method.POST, postdata,  url, null, callback
        );
    }

    public StringRequest get(final String url, final Callback callback) {
        return request( Request.Method.GET, null,  url, null, callback
        );
    }

    public StringRequest delete(final String url, final Callback callback) {
        return request( Request.Method.DELETE, null,  url, null, callback
        );
    }


    /**
     * Same as the shortcuts above, but the cookies string is sent as a Cookie header.
     */
    public StringRequest put(final String postdata, final String url, String cookies, final Callback callback) {
        return request( Request.Method.PUT, postdata,  url, cookies, callback
        );
    }

    public StringRequest post(final String postdata, final String url, String cookies, final Callback callback) {
        return request( Request.Method.POST, postdata,  url, cookies, callback
        );
    }

    /**
     * Credentials are read from Preferences once, here, when the request is built; the request
     * keeps them even if Preferences change before it is sent, and redirect follow-ups reuse them.
     */
    public StringRequest request(final int method, final String postdata, final String url,
                                 final String cookies, final Callback callback
    ) {
        String userName = Preferences.getInstance(mContext).getUsername();
        String password  = Preferences.getInstance(mContext).getPassword();
        return request(method, postdata, url, cookies, callback,
                userName ,
                password
        );
    }

    /**
     * Unlike the string path, this reads Preferences on each call, so JSON requests use the
     * credentials that are current when Volley asks for headers.
     */
    private String makeAuthHeader() {
        return makeAuthHeader(
                Preferences.getInstance(mContext).getUsername(),
                Preferences.getInstance(mContext).getPassword()
        );
    }

    /**
     * Builds an HTTP Basic value from "user:password" encoded as US-ASCII Base64 with NO_WRAP. For
     * example, user "a" and password "b" give "a:b", which encodes to "YTpi", so the result is
     * "Basic YTpi". If encoding throws, the exception is logged and the result is just "Basic "
     * with nothing after it.
     */
    private String makeAuthHeader(String userName, String password) {
        String auth_encoded = "";
        final String basic_auth = userName + ":" + password;
        try {
            auth_encoded = Base64.encodeToString(basic_auth.getBytes("US-ASCII"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, userName+" caused an exception: "+e.getLocalizedMessage());
        }
        String result = "Basic " + auth_encoded.replace("\n", "").trim();
        return result;
    }

    /**
     * Prefers the server's own error body: a non-empty response body is parsed into ErrorInfo. A
     * generic message is chosen from the Volley error class only when there was no body or parsing
     * left summaryEnglish null.
     */
    public ErrorInfo makeErrorInfoFrom(VolleyError error) {
        ErrorInfo errorInfo = null;
        if ( null != error && null != error.networkResponse && null != error.networkResponse.data
                && error.networkResponse.data.length > 0 ) {
            errorInfo = new ErrorInfo(error.networkResponse.data);
        }
        if ( null == errorInfo || null == errorInfo.summaryEnglish) {
            errorInfo = new ErrorInfo();
            // The checks run in this order and the first class that matches picks the message; any
            // other error falls back to its own toString.
            if ( error instanceof NetworkError) {
                errorInfo.summaryEnglish = mContext.getString(R.string.error_network_error);
            } else
            if ( error instanceof ServerError) {
                errorInfo.summaryEnglish = mContext.getString(R.string.error_internal_server_error);
            } else
            if ( error instanceof AuthFailureError) {
                errorInfo.summaryEnglish = mContext.getString(R.string.error_invalid_username_or_password);
            } else
            if ( error instanceof ParseError) {
                errorInfo.summaryEnglish = mContext.getString(R.string.error_parse_error);
            } else
            if ( error instanceof NoConnectionError) {
                errorInfo.summaryEnglish = mContext.getString(R.string.error_no_internet);
            } else
            if ( error instanceof TimeoutError) {
                errorInfo.summaryEnglish = mContext.getString(R.string.error_timeout_error);
            } else {
                errorInfo.summaryEnglish = error.toString();
            }
            // Both summary fields get the same local text, and the code is set to kVolleyError to
            // mark the error as built here rather than parsed from a server body.
            errorInfo.summary = errorInfo.summaryEnglish;
            errorInfo.code = ErrorInfo.kVolleyError;
        }
        return errorInfo;
    }

    /**
     * Builds, but does not queue, a string request that sends postdata as an XML body with the
     * given cookies and Basic credentials. userName and password are captured so that redirect
     * follow-ups can be rebuilt with the same ones.
     */
    public StringRequest request(final int method, final String postdata, final String url,
                                 final String cookies, final Callback callback,
                                 final String userName, final String password
    ) {
            // The start time is taken when the request is built, not when it is sent, so elapsed
            // includes any time spent waiting in the queue.
            final long  startTime = System.currentTimeMillis();
            StringRequest request = new StringRequest(method, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            final long elapsed = System.currentTimeMillis() -startTime;
                            // Without a callback the response is only logged, so requests sent
                            // with no callback still leave a trace.
                            if (null != callback) {
                                callback.onSuccessResponse(response);
                            } else {
                                Log.d(TAG, method_name(method) +"("+url+").onResponse, elapsed: "+elapsed
                                         +", response: " + response);
                            }
                            // Anything that takes 1000 ms or more is flagged; for example, an
                            // elapsed time of 1200 logs a slow-response line after the callback
                            // has run.
                            if (elapsed > 999) {
                                Log.d(TAG, method_name(method) +"("+url+").onResponse, slow response, elapsed: "+elapsed);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            final long elapsed = System.currentTimeMillis() -startTime;
                            if (elapsed > 999) {
                                Log.d(TAG, method_name(method) +"("+url+").onErrorResponse, slow response, elapsed: "+elapsed);
                            }
                            // With a callback the failure is converted to ErrorInfo; without one,
                            // the error and any response body are logged instead.
                            if (null != callback) {
                                callback.onErrorResponse(makeErrorInfoFrom(error));
                            } else {
                                Log.e(TAG, method_name(method)+"("+url+").onErrorResponse, elapsed: "+elapsed + ", error: " + error.toString());
                                if ( null != error && null != error.networkResponse && null != error.networkResponse.data
                                        && error.networkResponse.data.length > 0) {
                                    Log.e(TAG, "request().onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
                                }
                            }
                        }
                    }) {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    // GET and DELETE pass null postdata, so they send no body.
                    byte[] body = (postdata != null) ? postdata.getBytes() : null;
                    return body;
                }

                    // Runs before the error listener. A redirect is handled here and does not
                    // reach super.deliverError, so onErrorResponse above does not run for it.
                    @Override
                    public void deliverError(VolleyError error) {
                        Log.e(TAG, method_name(method)+"("+url+").deliverError, error: "+error.toString());
                        if (null != error.networkResponse) {
                            Log.e(TAG, method_name(method)+"("+url+").deliverError, networkResponse.statusCode: "+error.networkResponse.statusCode);
                        }
                        if (null != error.networkResponse && null != error.networkResponse.data ) {
                            if (error.networkResponse.data.length > 0) {
                                Log.e(TAG, method_name(method) + "(" + url + ").deliverError, networkResponse.data: " + new String(error.networkResponse.data));
                            }
                        }
                        // Only 301, 302 and 303 count as redirects; other statuses, and errors
                        // with no networkResponse such as timeouts, go on to super.deliverError.
                        if ( null != error && null != error.networkResponse && (error.networkResponse.statusCode == 301 || error.networkResponse.statusCode == 302 || error.networkResponse.statusCode == 303)) {
                            String location = error.networkResponse.headers.get("Location");
                            Log.d(TAG, method_name(method)+"("+url+") was redirected to " + location);
                            // An absolute Location yields a hostname, which is saved in
                            // Preferences as the redirected host; a relative one such as "/path"
                            // gets the configured hostname put in front of it.
                            String newHostname = CCBWUtil.getInstance(mContext).getHostamePartFrom(location);
                            if ( !CCBWUtil.isNullOrEmpty( newHostname )) {
                                Preferences.getInstance(mContext).setRedirectedToHostname(newHostname);
                            } else {
                                // relative redirect: prefix the configured host
                                location = Preferences.getInstance(mContext).getHostname() + location;
                            }
                            // The follow-up keeps the method, body, cookies, callback and
                            // credentials. It is added to the shared queue here because no caller
                            // holds a reference to it.
                            CCBWRequestQueue.getInstance(mContext).getRequestQueue().add(
                                    request(method, postdata, location, cookies, callback, userName, password)
                            );
                        } else {
                            if (null != error.networkResponse && null != error.networkResponse.allHeaders) {
                                Log.e(TAG, method_name(method)+"("+url+").deliverError, networkResponse.allHeaders: "+error.networkResponse.allHeaders.toString());
                            }
                            super.deliverError(error);
                        }
                    }
                        @Override
                        protected Map<String,String> getParams(){
                            Map<String,String> params = new HashMap<String, String>();
                            return params;
                        }
                        // Asks the server for XML. Content-Type is set only when there is a body,
                        // and a Cookie header is sent whenever cookies is non-null, even if it is
                        // empty.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Accept", "application/xml");
                            if ( false == CCBWUtil.isNullOrEmpty(postdata)) {
                                headers.put("Content-Type", "application/xml;charset=UTF-8");
                            }
                            if ( null != cookies ){
                                headers.put("Cookie",cookies);
                            }
                            headers.put("Authorization", makeAuthHeader(userName,password));
                            return headers;
                        }
                    };
            // Zero retries with a 5000 ms timeout means a request fails with a TimeoutError after
            // a single 5-second attempt, and the backoff multiplier has no effect.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    kTimeout,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The tag groups every request built here, so they can be cancelled together through
            // the queue's cancelAll with BroadWorks.TAG.
            request.setTag(BroadWorks.TAG);
        return
            request;
    }

    /**
     * Turns a Volley method constant into a name for log lines; any other value, for example 4,
     * becomes "GET_4".
     */
    public String method_name(int method) {
        String result = Integer.toString(method);
        switch (method){
            case Request.Method.GET:
                result = "GET";
                break;
            case Request.Method.POST:
                result = "POST";
                break;
            case Request.Method.PUT:
                result = "PUT";
                break;
            case Request.Method.DELETE:
                result = "DELETE";
                break;
            default:
                result = "GET_"+Integer.toString(method);
                break;
        }
        return result ;
    }
    /**
     * Builds an unqueued JSON request. Unlike the string builder, it reads credentials from
     * Preferences when headers are needed, sets no retry policy here, and reports errors to both
     * the callback and the log.
     */
    public JsonObjectRequest request(final int method, final JSONObject jsonpostdata, final String url,
                                     final JsonCallback callback) {
            JsonObjectRequest request = new JsonObjectRequest
                    (method, url, jsonpostdata, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonBody) {
                            if (null != callback) {
                                callback.onSuccessResponse((jsonBody));
                            } else {
                                Log.d(TAG, method_name(method)+"().onResponse, response: " + jsonBody.toString());
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (null != callback) {
                                callback.onErrorResponse(makeErrorInfoFrom(error));
                            }
                            // The error is logged whether or not a callback exists.
                            Log.e(TAG, "JsonObjectRequest."+ method_name(method)+"(" + url + ").onErrorResponse, error: " + error.getMessage());
                            if ( null != error && null != error.networkResponse && null != error.networkResponse.data
                                    && error.networkResponse.data.length > 0) {
                                Log.e(TAG, "JsonObjectRequest."+ method_name(method)+"(" + url + ").onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
                            }
                        }
                    }) {
                        @Override
                        public void deliverError(VolleyError error) {
                            Log.e(TAG, "JsonObjectRequest."+ method_name(method)+"(" + url + ").deliverError, error: " + error.toString());
                            if ( null != error && null != error.networkResponse && null != error.networkResponse.data
                                    && error.networkResponse.data.length > 0) {
                                Log.e(TAG, "JsonObjectRequest.get().deliverError, networkResponse.data: " + new String(error.networkResponse.data));
                            }
                            // Follows the same redirect rule as the string builder, but the
                            // redirected hostname is not saved to Preferences; only relative
                            // locations are changed, by putting the configured host in front.
                            if ( null != error && null != error.networkResponse && (error.networkResponse.statusCode == 301 || error.networkResponse.statusCode == 302 || error.networkResponse.statusCode == 303)) {
                                String location = error.networkResponse.headers.get("Location");
                                Log.d(TAG, "JsonObjectRequest."+ method_name(method) +"(" + url + ") was redirected to " + location);
                                if ( CCBWUtil.isNullOrEmpty( CCBWUtil.getInstance(mContext).getHostamePartFrom(location) )) {
                                    // relative redirect: prefix the configured host
                                    location = Preferences.getInstance(mContext).getHostname() + location;
                                }
                                // The follow-up reuses the method, JSON body and callback; its
                                // credentials are read from Preferences again when its headers are
                                // built.
                                CCBWRequestQueue.getInstance(mContext).getRequestQueue().add(
                                        request(method, jsonpostdata, location,callback)
                                );
                            } else {
                                if ( null != error.networkResponse && null != error.networkResponse.allHeaders) {
                                    Log.e(TAG, method_name(method)+"(" + url + ").deliverError, networkResponse.allHeaders: " + error.networkResponse.allHeaders.toString());
                                }
                                super.deliverError(error);
                            }
                        }
                        // JSON in both directions; Content-Type is sent even when jsonpostdata is
                        // null.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Authorization", makeAuthHeader() );
                            headers.put("Content-Type", "application/json;charset=UTF-8");
                            headers.put("Accept", "application/json");
                            return headers;
                        }
                    };
                request.setTag(BroadWorks.TAG);
            return
                    request;
    }
}
