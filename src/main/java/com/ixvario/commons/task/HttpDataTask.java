/*
 * Loads T from an asset URL or over HTTP and turns the stream into T with a caller-supplied
 * DataTaskParser, on top of the caching in DataCacheTask with the source string as cache key.
 * Network state is sampled in onPreExecute. getData tries the asset first and goes to the network
 * only for non-asset sources when a network was seen. Failures are recorded in errorMessage rather
 * than thrown, and the HTTP client is shut down after the download and again on completion or
 * cancellation.
 */
package com.ixvario.commons.task;

import android.content.Context;
import android.util.Log;
import android.util.Xml;
import android.webkit.URLUtil;

import com.ixvario.commons.cache.DataCache;
import com.ixvario.commons.http.HttpClientHelper;
import com.ixvario.commons.http.entity.ProgressHttpEntityWrapper;
import com.ixvario.commons.loader.DataLoader;
import com.ixvario.commons.util.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * @param <T> Data type
 */
public class HttpDataTask<T> extends DataCacheTask<T> {

    private static final String TAG = HttpDataTask.class.getSimpleName();
    /**
     * setSource writes into this object in place; the shorter constructors build a new
     * DefaultHttpDataParams for each task.
     */
    protected HttpClientHelper.HttpDataParams httpDataParams;
    /**
     * Captured once before the cache lookups; a network change during the run is not seen.
     */
    protected boolean networkAvailable;
    /**
     * Without one, process returns null, so nothing is loaded or cached.
     */
    protected DataTaskParser<T> parserListener;
    /**
     * Created per download; it stays null until downloadData reaches the network.
     */
    protected HttpClientHelper httpClientHelper;

    public HttpDataTask(final Context context) {
        this(context, new DataTaskCacheParams(context, DATA_CACHE_DIR));
    }

    public HttpDataTask(Context context, DataCache.DataCacheParams dataCacheParams) {
        this(context, dataCacheParams, new HttpClientHelper.DefaultHttpDataParams());
    }

    public HttpDataTask(Context context, DataCache.DataCacheParams dataCacheParams, HttpClientHelper.HttpDataParams httpDataParams) {
        super(context, dataCacheParams);
        this.httpDataParams = httpDataParams;
    }

    @Override
    protected void onPreExecute() {
        // Read before super runs the memory-cache lookup and the listener's onPreExecute.
        networkAvailable = NetworkUtils.isNetworkAvailable(context);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(T data) {
        // Shutting down first releases the connection before listeners see the result;
        // downloadData has already called shutdown in its finally block, so this can be a second
        // call.
        if (httpClientHelper != null) httpClientHelper.shutdown();
        super.onPostExecute(data);
    }

    @Override
    protected void onCancelled(T data) {
        super.onCancelled(data);
        if (httpClientHelper != null) httpClientHelper.shutdown();
    }

    @Override
    protected T getData() {
        T data = getDataFromAssets();
        // An asset URL that fails to load does not fall back to the network, and the asset read's
        // errorMessage stays.
        if (data == null && !URLUtil.isAssetUrl(httpDataParams.httpSource)) {
            if (networkAvailable) {
                data = downloadData();
            } else {
                // CONNECTION marks no network; data stays null, so nothing is cached.
                errorMessage = new DataLoader.ErrorMessage(DataLoader.ErrorMessage.CONNECTION,
                        DataLoader.ErrorMessage.NETWORK_NOT_AVAILABLE);
                Log.e(TAG, errorMessage.toString());
            }
        }
        return data;
    }

    private T getDataFromAssets() {
        T data = null;
        if (URLUtil.isAssetUrl(httpDataParams.httpSource)) {
            InputStream assetsIs = null;
            try {
                // AssetManager expects a path relative to the assets folder
                assetsIs = context.getAssets().open(httpDataParams.httpSource.substring("file:///android_asset/".length()));
                if (assetsIs != null) {
                    data = process(assetsIs);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                errorMessage = new DataLoader.ErrorMessage(DataLoader.ErrorMessage.ERROR, e.getMessage());
            } finally {
                if (assetsIs != null) {
                    try {
                        assetsIs.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }

        return data;
    }


    private T downloadData() {
        T data = getDataFromAssets();
        if (data == null) {
            try {
                // A null source skips the request and yields null without setting errorMessage.
                if (httpDataParams.httpSource != null) {
                    httpClientHelper = new HttpClientHelper(httpDataParams);
                    // Upload progress from the request body is republished as task progress, which
                    // DataTask relays to its callbacks.
                    httpClientHelper.setUploadProgressCallback(new ProgressHttpEntityWrapper.ProgressCallback() {
                        @Override
                        public void onProgress(float progress) {
                            publishProgress(progress);
                        }
                    });
                    BufferedInputStream bis = httpClientHelper.openStream();
                    // A non-200 status is recorded, but the body is still parsed when a stream
                    // came back, so data and errorMessage can both be set.
                    if (httpClientHelper.getStatusLine() != null && httpClientHelper.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        errorMessage = new DataLoader.ErrorMessage(httpClientHelper.getStatusLine().getStatusCode(), httpClientHelper.getStatusLine().getStatusCode() + " - " + httpClientHelper.getStatusLine().getReasonPhrase());
                    }
                    if (bis != null) {
                        data = process(bis);
                    }
                }
            } catch (ConnectTimeoutException e) {
                Log.e(TAG, e.getMessage(), e);
                // Both kinds of timeout map to TIMEOUT; socket, encoding and other IO failures map
                // to ERROR.
                errorMessage = new DataLoader.ErrorMessage(DataLoader.ErrorMessage.TIMEOUT, e.getMessage());
            } catch (SocketTimeoutException e) {
                Log.e(TAG, e.getMessage(), e);
                errorMessage = new DataLoader.ErrorMessage(DataLoader.ErrorMessage.TIMEOUT, e.getMessage());
            } catch (SocketException e) {
                Log.e(TAG, e.getMessage(), e);
                errorMessage = new DataLoader.ErrorMessage(DataLoader.ErrorMessage.ERROR, e.getMessage());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage(), e);
                errorMessage = new DataLoader.ErrorMessage(DataLoader.ErrorMessage.ERROR, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                errorMessage = new DataLoader.ErrorMessage(DataLoader.ErrorMessage.ERROR, e.getMessage());
            } finally {
                // Runs after parsing on every path, success or exception.
                if (httpClientHelper != null) httpClientHelper.shutdown();
            }
        }
        return data;
    }

    /**
     * Process the InputStream
     */
    protected T process(InputStream bis) {
        // Returns null when no parser is set; encoding and content length are taken from
        // httpDataParams.
        T data = null;
        if (parserListener != null) {
            data = parserListener.onDataParser(this,
                    bis, httpDataParams.httpEncoding, httpDataParams.httpContentLength);
        }
        return data;
    }

    @Override
    protected String getDataId() {
        // The source string is the cache key, so tasks with the same source share cache entries.
        return httpDataParams.httpSource;
    }

    public HttpClientHelper.HttpDataParams getHttpDataParams() {
        return httpDataParams;
    }

    public HttpDataTask<T> setHttpDataParams(HttpClientHelper.HttpDataParams httpDataParams) {
        this.httpDataParams = httpDataParams;
        return this;
    }

    public HttpDataTask<T> setSource(String source, DataTaskParser<T> parser) {
        // Uses UTF-8 as the encoding.
        return setSource(source, Xml.Encoding.UTF_8, parser);
    }

    public HttpDataTask<T> setSource(String source, Xml.Encoding encoding, DataTaskParser<T> parser) {
        httpDataParams.httpSource = source;
        httpDataParams.httpEncoding = encoding;
        parserListener = parser;
        return this;
    }

    public HttpClientHelper getHttpClientHelper() {
        return httpClientHelper;
    }

    public String getSource() {
        return httpDataParams.httpSource;
    }

    public long getContentLength() {
        return httpDataParams.httpContentLength;
    }

    /**
     * Receives the task, the raw stream, the configured encoding and the content length; returning
     * null means nothing is cached.
     */
    public interface DataTaskParser<T> {
        /**
         * Parse the InputStream
         */
        public T onDataParser(DataTask<T> dataTask, InputStream inputStream, Xml.Encoding encoding, long contentLength);
    }

}
