/*
 * Static helpers around an Apache HttpClient: headers set on a request before it is sent, https
 * setup for a client, and debug logs of a client, its cookies, a request and a response. Header
 * helpers use setHeader, so each call replaces any earlier value of that header instead of adding
 * a second one. The logging helpers write at debug level under one tag.
 */
package com.ixvario.commons.util;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Request headers, the https scheme and request/response logging for HttpClientHelper. Every
 * method accepts a null request or response.
 */
public class HttpClientUtils {

    private static final String TAG = HttpClientUtils.class.getSimpleName();

    /**
     * Before Froyo, reusing a pooled connection could corrupt later responses.
     */
    public static void disableConnectionReuseIfNecessary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * A DefaultHttpClient on the same params whose https scheme is the platform's SSL socket factory
     * (default trust), registered through the SocketFactory form that Android's http classes
     * implement.
     */
    public static HttpClient setSSLClient(HttpClient client) {
        ClientConnectionManager ccm = client.getConnectionManager();
        // 443 is the default https port; registering under "https" replaces any scheme already
        // registered with that name.
        ccm.getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The returned client uses the same connection manager as the one passed in, so shutting
        // down either one's manager affects both.
        return new DefaultHttpClient(ccm, client.getParams());
    }

    public static void addUserAgent(HttpRequest request, String userAgent) {
        if (request != null) {
            request.setHeader("User-Agent", userAgent);
        }
    }

    public static void addAcceptHeader(HttpRequest request, String accept) {
        if (request != null) {
            request.setHeader("Accept", accept);
        }
    }

    public static void addContentTypeHeader(HttpRequest request, String type, String charset) {
        if (request != null) {
            // For example, "application/json" and "UTF-8" give "application/json; charset=UTF-8".
            request.setHeader("Content-Type", type + "; charset=" + charset);
        }
    }

    public static void addAuthorizationHeader(HttpRequest request, String user, String pass) {
        if (request != null) {
            try {
                // NO_WRAP keeps the Base64 text on one line, since a header value cannot hold line
                // breaks.
                String credentials = Base64.encodeToString((user + ":" + pass).getBytes("UTF-8"), Base64.NO_WRAP);
                request.setHeader("Authorization", "Basic " + credentials);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public static void drawHttpClientInfo(HttpClient client) {
        if (client != null) {
            Log.d(TAG, "client: " + client.getClass().getSimpleName() + " " + client.getParams());
        }
    }

    public static void drawCookies(HttpClient client) {
        // Only a DefaultHttpClient exposes its cookie store; for other clients, or null, nothing
        // is logged.
        if (client instanceof DefaultHttpClient) {
            for (Cookie cookie : ((DefaultHttpClient) client).getCookieStore().getCookies()) {
                Log.d(TAG, "cookie: " + cookie.getName() + "=" + cookie.getValue() + " (" + cookie.getDomain() + ")");
            }
        }
    }

    public static void drawHttpRequestInfo(HttpRequest request) {
        if (request != null) {
            Log.d(TAG, "request: " + request.getRequestLine());
            for (Header header : request.getAllHeaders()) {
                Log.d(TAG, "  " + header);
            }
        }
    }

    public static void drawHttpResponseInfo(HttpResponse response) {
        if (response != null) {
            Log.d(TAG, "response: " + response.getStatusLine());
            for (Header header : response.getAllHeaders()) {
                Log.d(TAG, "  " + header);
            }
        }
    }
}
