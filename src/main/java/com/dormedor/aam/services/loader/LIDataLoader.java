package com.dormedor.aam.services.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the framework's loaders: keeps the last result and the error of the last load.
 */
public abstract class LIDataLoader extends AsyncTaskLoader<Object> {

	/** Why a load gave no data. */
	public enum ErrorMessage { NOT_CONNECTION, TIMEOUT, NO_RESULTS, UNKNOWN }

	private ErrorMessage message;
	private Object data;

	public LIDataLoader(Context context) {
		super(context);
	}

	/** The error of the last load, or null when it succeeded. */
	public ErrorMessage getMessage() {
		return message;
	}

	protected void setMessage(ErrorMessage message) {
		this.message = message;
	}

	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverResult(data);
		}
		if (data == null || takeContentChanged()) {
			forceLoad();
		}
	}

	@Override
	public void deliverResult(Object data) {
		this.data = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		data = null;
	}
}
