package com.dalrivio.ccbw3;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The one Volley request queue of the app, uncached. It runs on HttpURLConnection (HurlStack), so the
 * redirect setting and the cookie handler that BroadWorks.getServices() installs apply to it.
 * Requests keep the tags their callers set. While the account screen's "accept insecure SSL" box
 * is ticked, HTTPS connections accept any certificate and host name.
 */
public class CCBWRequestQueue {
    private static CCBWRequestQueue mInstance = null;
    private final Context mContext;
    private RequestQueue mRequestQueue;

    private CCBWRequestQueue(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized CCBWRequestQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CCBWRequestQueue(context);
        }
        return mInstance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack() {
                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    HttpURLConnection connection = super.createConnection(url);
                    if (connection instanceof HttpsURLConnection && Preferences.getInstance(mContext).allowInvalidCertificates()) {
                        ((HttpsURLConnection) connection).setSSLSocketFactory(trustAllSocketFactory());
                        ((HttpsURLConnection) connection).setHostnameVerifier((hostname, session) -> true);
                    }
                    return connection;
                }
            }));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /** Accepts any certificate: used while "accept insecure SSL" is ticked, also by the event channel. */
    public static SSLSocketFactory trustAllSocketFactory() throws IOException {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
