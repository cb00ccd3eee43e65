/*
 * Performs one HTTP request with Apache HttpClient, configured from an HttpDataParams object, and
 * returns the response body as a buffered stream. openStream runs the stages in order: build the
 * client (timeouts, retry handler, cookie store), build the request (method, headers, body entity
 * wrapped for upload progress), execute it, then take the response entity. Each stage checks the
 * fields set by the stages before it, so a failure leaves the later fields null and openStream
 * returns null. The caller reads the stream and then calls shutdown. HttpDataParams carries
 * settings in and also carries the content length and cookie store back out.
 */
package com.ixvario.commons.http;

import android.util.Log;
import android.util.Xml;

import com.ixvario.commons.http.entity.ProgressHttpEntityWrapper;
import com.ixvario.commons.util.HttpClientUtils;
import com.ixvario.commons.util.MediaType;
import com.ixvario.commons.util.StringUtils;
import com.ixvario.commons.util.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpClientHelper {

    private static final String TAG = HttpClientHelper.class.getSimpleName();

    /**
     * Filled in that order by openStream; the getters expose them afterwards, for example to read
     * the status code.
     */
    private HttpClient httpClient;
    private HttpRequest httpRequest;
    private HttpResponse httpResponse;
    private HttpDataParams httpDataParams;
    private StatusLine statusLine;
    private HttpEntity httpEntity;
    private BufferedInputStream bis;
    /**
     * Read through the wrapper's anonymous callback at each progress report rather than captured,
     * so while it is null the upload reports are dropped.
     */
    private ProgressHttpEntityWrapper.ProgressCallback uploadProgressCallback;

    public HttpClientHelper(HttpDataParams httpDataParams) {
        this.httpDataParams = httpDataParams;
    }

    /**
     * Blocks the calling thread for the whole exchange. Failures during execute are only logged
     * and give a null result, while an IOException from getContent propagates to the caller.
     */
    public BufferedInputStream openStream() throws IOException {
        HttpClientUtils.disableConnectionReuseIfNecessary();
        httpClient = initHttpClient();
        HttpClientUtils.drawHttpClientInfo(httpClient);
        HttpClientUtils.drawCookies(httpClient);
        httpRequest = initHttpRequest();
        HttpClientUtils.drawHttpRequestInfo(httpRequest);
        httpResponse = initHttpResponse();
        HttpClientUtils.drawHttpResponseInfo(httpResponse);
        httpEntity = initHttpEntity();
        if (httpEntity != null) {
            try {
                // Buffer size comes from the params, 4096 bytes with DefaultHttpDataParams.
                bis = new BufferedInputStream(httpEntity.getContent(), httpDataParams.httpBufferSize);
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return bis;
    }

    /**
     * Takes the body of the executed response and records its length in the params. The length is
     * negative when the server did not state it.
     */
    private HttpEntity initHttpEntity() {
        HttpEntity entity = null;
        if (httpClient != null && httpRequest != null && httpResponse != null) {
            entity = httpResponse.getEntity();
        }
        if (entity != null)
            httpDataParams.httpContentLength = entity.getContentLength();
        return entity;
    }

    /**
     * Stops the connection manager before closing the stream. Fields are nulled, so a second call
     * does nothing, except that bis stays set if close threw.
     */
    public void shutdown() {
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
        if (bis != null) {
            try {
                bis.close();
                bis = null;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Inicia el cliente http con todos los parametros necesarios para realizar una conexión
     */
    private HttpClient initHttpClient() {
        HttpClient httpClient = new DefaultHttpClient();

        // The casts to DefaultHttpClient below need setSSLClient to return that type.
        httpClient = HttpClientUtils.setSSLClient(httpClient);

        HttpProtocolParams.setVersion(httpClient.getParams(), httpDataParams.httpVersion);
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), httpDataParams.httpConnectionTimeout);
        // Both timeouts are in milliseconds: 4000 for connecting and 10000 between reads with the
        // defaults.
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), httpDataParams.httpSocketTimeout);
        ((DefaultHttpClient) httpClient).setHttpRequestRetryHandler(new HttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                boolean retry = false;
                Log.i(TAG, "Reintento de conexion por timeout: " + executionCount);
                if (executionCount < httpDataParams.httpRetriesTimeout) {
                    if (exception instanceof SocketTimeoutException) {
                        Log.i(TAG, "... SocketTimeoutException: " + executionCount + " - " + httpDataParams.httpRetriesTimeout);
                        retry = true;
                    } else if (exception instanceof ConnectTimeoutException) {
                        Log.i(TAG, "... ConnectTimeoutException: " + executionCount + " - " + httpDataParams.httpRetriesTimeout);
                        retry = true;
                    } else if (exception instanceof NoHttpResponseException) {
                        Log.i(TAG, "... NoHttpResponseException: " + executionCount + " - " + httpDataParams.httpRetriesTimeout);
                        retry = true;
                    }
                }
                return retry;
            }
        });
        // A supplied cookie store is reused. Otherwise the client's new store is written back into
        // the params, so a later helper built from the same params shares its cookies.
        if (httpDataParams.cookieStore != null) {
            ((DefaultHttpClient) httpClient).setCookieStore(httpDataParams.cookieStore);
        } else {
            httpDataParams.cookieStore = ((DefaultHttpClient) httpClient).getCookieStore();
        }
        return httpClient;
    }

    private HttpRequest initHttpRequest() {
        HttpRequest request = null;
        if (httpClient != null) {
            // Iniciamos la request con los parametros que nos encontramos
            if (httpDataParams.httpMethod.equals("POST")) {
                request = new HttpPost(httpDataParams.httpSource);
            } else if (httpDataParams.httpMethod.equals("GET")) {
                request = new HttpGet(httpDataParams.httpSource);
            } else if (httpDataParams.httpMethod.equals("PUT")) {
                request = new HttpPut(httpDataParams.httpSource);
            } else if (httpDataParams.httpMethod.equals("DELETE")) {
                request = new HttpDelete(httpDataParams.httpSource);
            }
            // One charset string serves both the Content-Type header and the body entity.
            String encoding = StringUtils.encodingToString(httpDataParams.httpEncoding);
            if (httpDataParams.userAgent != null) {
                HttpClientUtils.addUserAgent(request, httpDataParams.userAgent);
            }
            if (httpDataParams.httpAccept != null) {
                HttpClientUtils.addAcceptHeader(request, httpDataParams.httpAccept);
            }
            if (httpDataParams.httpContentType != null) {
                HttpClientUtils.addContentTypeHeader(request, httpDataParams.httpContentType.toString(), encoding);
            }
            // The defaults are empty strings, so no Authorization header is added unless one of
            // the two has a value.
            if (Utils.hasValue(httpDataParams.httpAuthUser) || Utils.hasValue(httpDataParams.httpAuthPass))
                HttpClientUtils.addAuthorizationHeader(request, httpDataParams.httpAuthUser, httpDataParams.httpAuthPass);

            // Among these four methods only POST and PUT can carry a body, so GET and DELETE never
            // get one. A non-null entity therefore means the cast on the next line holds.
            HttpEntity entity = initHttpEntity(request);
            if (entity != null)
                ((HttpEntityEnclosingRequestBase) request).setEntity(new ProgressHttpEntityWrapper(entity, new ProgressHttpEntityWrapper.ProgressCallback() {
                    @Override
                    public void onProgress(float progress) {
                        if (uploadProgressCallback != null)
                            uploadProgressCallback.onProgress(progress);
                    }
                }));
        }
        return request;
    }

    /**
     * Only one body kind is used, in this order of priority: JSON, then form pairs, then
     * multipart. If both JSON and form pairs are set, only the JSON is sent. Empty lists and maps
     * are skipped, but JSON is not checked for emptiness.
     */
    private HttpEntity initHttpEntity(HttpRequest request) {
        HttpEntity entity = null;
        if (request != null && request instanceof HttpEntityEnclosingRequestBase) {
            Log.i(TAG, "ENTITY {");
            if (httpDataParams.jsonParams != null) {
                try {
                    entity = initStringEntity();
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } else if (httpDataParams.httpParams != null && !httpDataParams.httpParams.isEmpty()) {
                entity = initUrlEncodedFormEntity();
            } else if (httpDataParams.bodyParams != null && !httpDataParams.bodyParams.isEmpty()) {
                entity = initMultipartEntity();
            }
            Log.i(TAG, "}");
        }
        return entity;
    }

    private HttpEntity initMultipartEntity() {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        // STRICT mode writes multipart headers that follow the MIME standard exactly.
        entityBuilder.setMode(HttpMultipartMode.STRICT);
        for (Map.Entry<String, ContentBody> entry : httpDataParams.bodyParams.entrySet()) {
            Log.i(TAG, entry.getKey() + ":" + entry.getValue().toString());
            entityBuilder.addPart(entry.getKey(), entry.getValue());
        }
        return entityBuilder.build();
    }

    private StringEntity initStringEntity() throws UnsupportedEncodingException {
        String encoding = StringUtils.encodingToString(httpDataParams.httpEncoding);
        // The JSON text is sent as its toString form, encoded in the chosen charset.
        StringEntity entity = new StringEntity(httpDataParams.jsonParams.toString(), encoding);
        Log.i(TAG, httpDataParams.jsonParams.toString());
        return entity;
    }

    /**
     * Returns null when the charset is not supported, and the request then goes out with no body.
     */
    private UrlEncodedFormEntity initUrlEncodedFormEntity() {
        UrlEncodedFormEntity entity = null;
        String encoding = StringUtils.encodingToString(httpDataParams.httpEncoding);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>(httpDataParams.httpParams.size());
            for (BasicNameValuePair bnvp : httpDataParams.httpParams) {
                Log.i(TAG, bnvp.getName() + ":" + bnvp.getValue());
                nameValuePairs.add(bnvp);
            }
            entity = new UrlEncodedFormEntity(nameValuePairs, encoding);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return entity;
    }

    private HttpResponse initHttpResponse() {
        HttpResponse response = null;
        // All four request types built above are HttpUriRequest, so the check fails only when no
        // request was built.
        if (httpClient != null && httpRequest != null && httpRequest instanceof HttpUriRequest) {
            try {
                response = httpClient.execute((HttpUriRequest) httpRequest);
            } catch (ClientProtocolException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (IOException e) {
                // Substitutes empty text when the exception carries no message.
                Log.e(TAG, (e.getMessage() != null ? e.getMessage() : ""), e);
            }
            // statusLine is only assigned on success.
            if (response != null)
                statusLine = response.getStatusLine();
        }
        return response;
    }


    // GETTERS - SETTERS

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    public void setHttpRequest(HttpRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    public HttpResponse getHttpResponse() {
        return httpResponse;
    }

    public void setHttpResponse(HttpResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

    public HttpDataParams getHttpDataParams() {
        return httpDataParams;
    }

    public void setHttpDataParams(HttpDataParams httpDataParams) {
        this.httpDataParams = httpDataParams;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(StatusLine statusLine) {
        this.statusLine = statusLine;
    }

    public void setUploadProgressCallback(ProgressHttpEntityWrapper.ProgressCallback progressCallback) {
        this.uploadProgressCallback = progressCallback;
    }

    /**
     * Clase que nos define el objeto donde vamos a alojar los datos que se utilizan para iniciar
     * los componentes de la clase HttpClientHelper.
     */
    public static class HttpDataParams {

        // La URL de donde cargar los datos
        public String httpSource;
        // Los parametros que se envian por POST o PUT
        private List<BasicNameValuePair> httpParams;
        /**
         * Holds either a JSONObject or a JSONArray, whichever setter ran last.
         */
        private Object jsonParams;
        private Map<String, ContentBody> bodyParams;
        // El tipo de codificación
        public Xml.Encoding httpEncoding;
        // El tipo de metodo para enviar los parametros (POST, GET, etc.)
        public String httpMethod;
        public String userAgent;
        public String httpAccept;
        public MediaType httpContentType;
        public CookieStore cookieStore;
        public String httpAuthUser;
        public String httpAuthPass;
        public HttpVersion httpVersion;
        /**
         * Counts executions allowed by the retry handler, not milliseconds.
         */
        public int httpRetriesTimeout;
        public int httpSocketTimeout;
        public int httpConnectionTimeout;
        /**
         * Size in bytes of the stream buffer made in openStream.
         */
        public int httpBufferSize;
        /**
         * Set by openStream from the response; it is an output, not a setting.
         */
        public long httpContentLength;

        /**
         * Joins the media types with commas into one Accept value. A null or empty list leaves the
         * previous value unchanged.
         */
        public void setAccept(List<MediaType> accept) {
            if (accept != null && !accept.isEmpty())
                this.httpAccept = StringUtils.join(accept, ",");
        }

        /**
         * The four overloads fill different fields, and initHttpEntity decides which one is sent.
         */
        public void setParams(Map<String, ContentBody> map) {
            this.bodyParams = map;
        }

        public void setParams(List<BasicNameValuePair> list) {
            this.httpParams = list;
        }

        /**
         * Setting JSON makes it win over form or multipart params, whatever order the setters ran
         * in.
         */
        public void setParams(JSONObject object) {
            this.jsonParams = object;
        }

        public void setParams(JSONArray array) {
            this.jsonParams = array;
        }

    }

    /**
     * Starting point for a plain request: GET, UTF-8, HTTP/1.1, no auth and a fresh cookie store
     * created on first use.
     */
    public static class DefaultHttpDataParams extends HttpDataParams {

        /**
         * Units: buffer in bytes, retries as a count, timeouts in milliseconds.
         */
        public static final int IO_BUFFER_SIZE = 4 * 1024;
        public static final int DEFAULT_RETRIES_TIMEOUT = 3;
        public static final int DEFAULT_SOCKET_TIMEOUT = 10 * 1000;
        public static final int DEFAULT_CONNECTION_TIMEOUT = 4 * 1000;

        public DefaultHttpDataParams() {
            this(null);
        }

        public DefaultHttpDataParams(String source) {
            this.httpSource = source;
            // May be null when the property is unset, and then no User-Agent header is added.
            this.userAgent = System.getProperty("http.agent");
            this.httpEncoding = Xml.Encoding.UTF_8;
            this.httpMethod = "GET";
            this.httpVersion = HttpVersion.HTTP_1_1;
            this.httpContentType = null;
            // Left null so initHttpClient stores the client's own store here.
            this.cookieStore = null;
            this.httpAuthUser = "";
            this.httpAuthPass = "";
            this.httpSocketTimeout = DEFAULT_SOCKET_TIMEOUT;
            this.httpConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
            this.httpRetriesTimeout = DEFAULT_RETRIES_TIMEOUT;
            this.httpBufferSize = IO_BUFFER_SIZE;
        }

    }

}
