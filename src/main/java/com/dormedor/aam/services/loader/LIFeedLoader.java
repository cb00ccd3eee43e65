/*
 * Fetches the configured URL on the loader's background thread and parses the response body into
 * an LIFeed with LIFeedParser. The setters only store fields that loadInBackground reads, so they
 * must be called before the load starts. Each run either returns the feed or returns null after
 * setting a message: TIMEOUT, NOT_CONNECTION for other I/O errors, or UNKNOWN for an error status
 * or any other exception.
 */
package com.dormedor.aam.services.loader;

import android.content.Context;
import android.util.Base64;

import com.dormedor.aam.services.provider.xml.LIFeedParser;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Loads a feed over HTTP and parses it into an LIFeed. On failure the result is null and
 * getMessage() tells why.
 */
public class LIFeedLoader extends LIDataLoader {

	private static final String TAG = LIFeedLoader.class.getSimpleName();

	private String source;
	/**
	 * Charset handed to the XML input source; when it has no value, the parser's own encoding
	 * detection applies.
	 */
	private String encoding;
	private String httpAuthUser;
	private String httpAuthPass;
	private int httpTimeoutSocket;
	private int httpTimeoutConnection;

	public LIFeedLoader(Context context) {
		super(context);
	}

	public void setSource(String source, String encoding) {
		this.source = source;
		this.encoding = encoding;
	}

	public void setHttpAuth(String user, String pass) {
		this.httpAuthUser = user;
		this.httpAuthPass = pass;
	}

	/** Timeouts in milliseconds; 0 waits without limit. */
	public void setHttpTimeout(int socket, int connection) {
		this.httpTimeoutSocket = socket;
		this.httpTimeoutConnection = connection;
	}

	@Override
	public Object loadInBackground() {
		// Cleared first so a message from an earlier failed run doesn't outlive a successful one.
		setMessage(null);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(source).openConnection();
			connection.setReadTimeout(httpTimeoutSocket);
			connection.setConnectTimeout(httpTimeoutConnection);
			// hasValue treats null, blank and "0" as absent, so a user named "0" sends no header;
			// a null password becomes empty, so user "a" gives credentials "a:".
			if (LIUtils.hasValue(httpAuthUser)) {
				String credentials = httpAuthUser + ":" + (httpAuthPass != null ? httpAuthPass : "");
				// NO_WRAP keeps the Base64 text on one line, as a header value cannot hold a line
				// break.
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			// Any status from 400 up ends the run without reading the body.
			if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
				setMessage(ErrorMessage.UNKNOWN);
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				InputSource inputSource = new InputSource(in);
				if (LIUtils.hasValue(encoding)) {
					inputSource.setEncoding(encoding);
				}
				return new LIFeedParser().getFeed(inputSource);
			} finally {
				in.close();
			}
		} catch (SocketTimeoutException e) {
			// Caught ahead of IOException, its superclass, so timeouts get their own message
			// instead of NOT_CONNECTION.
			Log.d(TAG, "timeout " + source, e);
			setMessage(ErrorMessage.TIMEOUT);
		} catch (IOException e) {
			Log.d(TAG, "no connection " + source, e);
			setMessage(ErrorMessage.NOT_CONNECTION);
		} catch (Exception e) {
			// Parser errors and runtime failures land here and are logged as errors even when
			// debug logging is off.
			Log.e(TAG, "cannot read " + source, e);
			setMessage(ErrorMessage.UNKNOWN);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached only after one of the catch blocks has set a message.
		return null;
	}
}
