/*
 * Base load task: doInBackground first asks preDoInBackground for data, which by default returns
 * the data field a subclass may have filled earlier. It calls the abstract getData only when that
 * gives null, then hands the result to postDoInBackground before returning it. Pre-execute,
 * progress and result events are relayed to an optional AsyncTaskCallbacks listener.
 */
package com.ixvario.commons.task;

import android.content.Context;
import android.os.AsyncTaskImproved;
import android.util.Log;

import com.ixvario.commons.loader.DataLoader;

/**
 * @param <T> Data type
 */
public abstract class DataTask<T> extends AsyncTaskImproved<Void, Float, T> {

    private static final String TAG = DataTask.class.getSimpleName();
    /**
     * Preset result; if it is non-null when the task runs, getData is skipped.
     */
    protected T data;
    protected Context context;
    protected DataLoader.ErrorMessage errorMessage;
    /**
     * Optional; each hook checks it for null before relaying.
     */
    protected AsyncTaskCallbacks<T> callbacks;

    public DataTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callbacks != null) callbacks.onPreExecute();
    }

    @Override
    protected T doInBackground(Void... params) {
        Log.d(TAG, "");
        T data = preDoInBackground();
        if (data == null) {
            data = getData();
            if (data != null) {
                Log.d(TAG, "data was downloaded!");
            }
        }
        postDoInBackground(data);
        return data;
    }

    public T preDoInBackground(){
        Log.d(TAG, "");
        return data;
    }

    public void postDoInBackground(T data){
        Log.d(TAG, "");
    }

    protected abstract T getData();

    @Override
    protected void onProgressUpdate(Float... progress) {
        super.onProgressUpdate(progress);
        // Only the first progress value is relayed; an empty array or a null first value is
        // dropped.
        if (callbacks != null && progress != null && progress.length > 0 && progress[0] != null) {
            callbacks.onProgressUpdate(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(T data) {
        super.onPostExecute(data);
        if (callbacks != null) callbacks.onPostExecute(this, data);
    }

    public DataLoader.ErrorMessage getErrorMessage() {
        return errorMessage;
    }

    public DataTask<T> setAsyncTaskCallbacks(DataTask.AsyncTaskCallbacks<T> callbacks) {
        this.callbacks = callbacks;
        return this;
    }

    public Context getContext() {
        return this.context;
    }

    public interface AsyncTaskCallbacks<T> {
        public void onPreExecute();

        public void onPostExecute(DataTask<T> dataTask, T data);

        public void onProgressUpdate(float progress);
    }

}
