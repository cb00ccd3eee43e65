package com.ixvario.commons.db.task;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTaskImproved;
import android.util.Log;

/**
 * Runs one database operation in a transaction on a worker thread: onBeginTransaction, the
 * operation, onPreFinalizeTransaction (both in the transaction, on the worker thread), commit, and
 * onCompletion on the main thread. On an error the transaction is rolled back and onCompletion
 * gets the failure result. The database stays open.
 */
public abstract class DBTask<T> extends AsyncTaskImproved<Object, Void, T> {

    private static final String TAG = DBTask.class.getSimpleName();

    public interface DBTaskCallbacks<T> {
        void onBeginTransaction(SQLiteDatabase db);

        void onPreFinalizeTransaction(SQLiteDatabase db, T result);

        void onCompletion(T result);
    }

    protected final SQLiteOpenHelper openHelper;
    protected final String table;
    protected final DBTaskCallbacks<T> callbacks;
    protected boolean writableDatabase = true;

    protected DBTask(SQLiteOpenHelper openHelper, String table, DBTaskCallbacks<T> callbacks) {
        this.openHelper = openHelper;
        this.table = table;
        this.callbacks = callbacks;
    }

    public void setWritableDatabase(boolean writableDatabase) {
        this.writableDatabase = writableDatabase;
    }

    protected abstract T run(SQLiteDatabase db);

    /**
     * What onCompletion gets when the operation fails.
     */
    protected T failure() {
        return null;
    }

    /**
     * Releases what the operation produced, once the transaction has ended.
     */
    protected void release(T result) {
    }

    @Override
    protected T doInBackground(Object... params) {
        SQLiteDatabase db = writableDatabase ? openHelper.getWritableDatabase() : openHelper.getReadableDatabase();
        T result = failure();
        T value = null;
        db.beginTransaction();
        try {
            if (callbacks != null) {
                callbacks.onBeginTransaction(db);
            }
            value = run(db);
            if (callbacks != null) {
                callbacks.onPreFinalizeTransaction(db, value);
            }
            db.setTransactionSuccessful();
            result = value;
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            db.endTransaction();
            release(value);
        }
        return result;
    }

    @Override
    protected void onPostExecute(T result) {
        if (callbacks != null) {
            callbacks.onCompletion(result);
        }
    }
}
