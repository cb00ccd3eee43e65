/*
 * Gets data either from an app asset or over HTTP, hands the resulting stream to a
 * DataLoaderParser, and caches the parsed result through DataCacheLoader. The network state is
 * read at each start into networkAvailable. getData and the expiry check both depend on that
 * value, so stale cache is kept while offline and downloads are skipped. Failures are recorded as
 * ErrorMessage codes rather than thrown. The HttpClientHelper created for a download is shut down
 * asynchronously when the download ends, when loading stops, and when a result is released.
 */
package com.ixvario.commons.loader;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.Xml;
import android.webkit.URLUtil;

import com.ixvario.commons.cache.DataCache;
import com.ixvario.commons.http.HttpClientHelper;
import com.ixvario.commons.http.entity.ProgressHttpEntityWrapper;
import com.ixvario.commons.util.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

public class HttpDataLoader<T> extends DataCacheLoader<T> {
	
	public static interface DataLoaderParser<T> {
		/**
		 * Gets the opened stream together with the configured encoding and content length, and
		 * returns the parsed value, or null to report that nothing was loaded.
		 */
		public T onDataLoaderParser(Loader<T> loader, InputStream is, Xml.Encoding httpEncoding, long contentLength);
	}
	
	public static interface ProgressLoaderUpdate {
		public void onProgressLoaderUpdate(float progress);
	}	
	
	private final static String TAG = HttpDataLoader.class.getSimpleName();
	
	protected DataLoaderParser<T> parserListener;
	
	protected HttpClientHelper.HttpDataParams httpDataParams;
	
	protected HttpClientHelper httpClientHelper;
	
	protected boolean networkAvailable;
	
	public HttpDataLoader(FragmentActivity activity) {
		this(activity, new DataLoaderCacheParams(activity, DATA_CACHE_DIR));
	}
	
	public HttpDataLoader(FragmentActivity activity, DataCache.DataCacheParams dataCacheParams) {
		this(activity, dataCacheParams, new HttpClientHelper.DefaultHttpDataParams());
	}
	
	public HttpDataLoader(FragmentActivity activity, DataCache.DataCacheParams dataCacheParams, HttpClientHelper.HttpDataParams httpDataParams) {
		super(activity, dataCacheParams);
		this.httpDataParams = httpDataParams;
	}	
	
	@Override
	protected void onStartLoading() {
		// Must be read before super.onStartLoading, which checks expiry of the memory cache using
		// this flag.
		networkAvailable = NetworkUtils.isNetworkAvailable(getContext());
		// A connection error is cleared once the network is back, so it does not carry over into
		// the new load. Other errors are kept.
		if(errorMessage != null && ErrorMessage.CONNECTION == errorMessage.getCode() && networkAvailable) {
			errorMessage = null;
		}
		super.onStartLoading();
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		shutDownHttpClient();
	}

	@Override
	protected void onReleaseResources(T data) {
		super.onReleaseResources(data);
		shutDownHttpClient();
	}
	
	private void shutDownHttpClient() {
		if(httpClientHelper != null) {
			// The helper is copied into a final local so the background task shuts down this
			// instance, even if the field is replaced later.
			final HttpClientHelper client = httpClientHelper;
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					client.shutdown();
					return null;
				}
			}.execute();
		}
	}
	
	@Override
	protected boolean isDataCacheExpired(T data) {
		// While offline, cached data is never treated as expired, so stale data is served in place
		// of an error.
		if(!networkAvailable) {
			return false;
		}
		return super.isDataCacheExpired(data);
	}
	
	/*****************************************************
	 * 				DOWNLOAD, APP FILE AND PROCESS 
	 *****************************************************/
	@Override
	protected T getData() {
		T data = getDataFromAssets();
		// Asset sources never reach the network. If parsing an asset yields null, the result stays
		// null without a connection error.
		if(data == null && !URLUtil.isAssetUrl(httpDataParams.httpSource)) {
			if(networkAvailable) {
				data = this.downloadData();
			} else {
				errorMessage = new ErrorMessage(ErrorMessage.CONNECTION, ErrorMessage.NETWORK_NOT_AVAILABLE);
				Log.e(TAG, errorMessage.toString());
			}
		}
		return data;
	}

	private T getDataFromAssets() {
		T data = null;
		if (URLUtil.isAssetUrl(httpDataParams.httpSource)) {
			InputStream is = null;
			try {
				is = getContext().getAssets()
						.open(httpDataParams.httpSource.substring("file:///android_asset/".length()));
				if (is != null) {
					data = process(is);
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				errorMessage = new ErrorMessage(ErrorMessage.ERROR, e.getMessage());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		}
		return data;
	}
	
	private T downloadData() {
		T data = null;
		// Clears any earlier error, so after this call errorMessage reflects only this download.
		errorMessage = null;
		data = getDataFromAssets();
		if (data == null) {
			try {
				if (httpDataParams.httpSource != null) {
					httpClientHelper = new HttpClientHelper(httpDataParams);
					httpClientHelper.setUploadProgressCallback(new ProgressHttpEntityWrapper.ProgressCallback() {						
						@Override
						public void onProgress(float progress) {
							publishProgress(progress);
						}
					});
					BufferedInputStream bis = httpClientHelper.openStream();
					
					// A non-200 status is recorded with the HTTP code itself as the error code,
					// yet the body is still parsed. For example, a 404 gives code 404 and the
					// message "404 - Not Found" if that is the reason phrase.
					if(httpClientHelper.getStatusLine() != null && httpClientHelper.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						this.errorMessage = new ErrorMessage(httpClientHelper.getStatusLine().getStatusCode(), 
								httpClientHelper.getStatusLine().getStatusCode() + " - " + httpClientHelper.getStatusLine().getReasonPhrase());
					}
					
					if(bis != null) {
						data = process(bis);
					}
				}
			} catch (ConnectTimeoutException e) {
				Log.e(TAG, e.getMessage(), e);
				errorMessage = new ErrorMessage(ErrorMessage.TIMEOUT, e.getMessage());
			} catch (SocketTimeoutException e) {
				Log.e(TAG, e.getMessage(), e);
				errorMessage = new ErrorMessage(ErrorMessage.TIMEOUT, e.getMessage());
			} catch (SocketException e) {
				Log.e(TAG, e.getMessage(), e);
				errorMessage = new ErrorMessage(ErrorMessage.ERROR, e.getMessage());
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
				errorMessage = new ErrorMessage(ErrorMessage.ERROR, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				errorMessage = new ErrorMessage(ErrorMessage.ERROR, e.getMessage());
			} finally {
				// Runs after process() has consumed the stream, so the client is released whether
				// parsing succeeded or failed.
				shutDownHttpClient();
			}
		}
		return data;
	}

	protected T process(InputStream is) {
		T data = null;
		// Without a parser, every source loads as null, so nothing is cached or delivered as data.
		if(parserListener != null) {
			data = parserListener.onDataLoaderParser(this, is, 
					httpDataParams.httpEncoding, httpDataParams.httpContentLength);
		}
		return data;
	}	
	
	@Override
	protected String getDataId() {
		// The source URL is the cache key, so two loaders with the same URL share cache entries.
		return httpDataParams.httpSource;
	}	
	
	public HttpClientHelper.HttpDataParams getHttpDataParams() {
		return httpDataParams;
	}

	public HttpDataLoader<T> setHttpDataParams(
			HttpClientHelper.HttpDataParams httpDataParams) {
		this.httpDataParams = httpDataParams;
		return this;
	}

	public HttpDataLoader<T> setSource(String httpSource, DataLoaderParser<T> parserListener) {
		return setSource(httpSource, Xml.Encoding.UTF_8, parserListener);
	}	
	
	/**
	 * This changes the shared httpDataParams object in place and does not copy it.
	 */
	public HttpDataLoader<T> setSource(String httpSource, Xml.Encoding httpEncoding, DataLoaderParser<T> parserListener) {
		this.httpDataParams.httpSource = httpSource;
		this.httpDataParams.httpEncoding = httpEncoding;
		this.parserListener = parserListener;
		return this;
	}
	
	public String getSource() {
		return this.httpDataParams.httpSource;
	}	
	
	public long getContentLength() {
		return this.httpDataParams.httpContentLength;
	}	
}
