/*
 * Reads rows from the hour table and hands them to callers through DBManager callbacks; the save
 * and delete methods here have empty bodies. Each lookup builds a SelectDBTask over the table,
 * with or without a where clause, plus an anonymous DBTaskCallbacks. Its onPreFinalizeTransaction
 * turns cursor rows into Hour objects and keeps them in a field of that callback. onCompletion
 * then logs the outcome and passes that field to the caller, so it works only with objects already
 * copied out of the cursor.
 */
package com.seldalor.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldalor.model.Hour;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.db.task.DBTask;
import com.ixvario.commons.db.task.SelectDBTask;

import java.util.ArrayList;
import java.util.List;

public class HourManager extends DBManager<Hour> {

    private static final String CLASSTAG = HourManager.class.getSimpleName();

    public HourManager(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

    @Override
    public void save(Hour data, DBSaveCallbacks<Hour> callbacks) {
    }

    /**
     * Looks up one hour by its hour_label column, bound as a query argument. If several rows share
     * the label, only the first row the cursor returns is used; the caller receives null when none
     * match.
     */
    public void findByLabel(String label, DBManager.DBFindCallbacks<Hour> callbacks) {
        new SelectDBTask(this.getOpenHelper(),
                "hour",
                "hour_label=?",
                new String[]{label},
                new DBTask.DBTaskCallbacks<Cursor>() {

                    // Carries the hour built from the cursor over to onCompletion. It stays null
                    // when the query yields no row.
                    private Hour hour = null;

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
                        // A null cursor and an empty result are both treated as not found, and
                        // only the first row is read.
                        if (cursor != null && cursor.moveToFirst()) {
                            hour = new Hour(cursor);
                        }
                    }

                    @Override
                    public void onCompletion(Cursor cursor) {
                        if (hour != null)
                            Log.d(CLASSTAG, "hour found: " + hour.toString());
                        else
                            Log.d(CLASSTAG, "hour not found");
                        // A null callbacks argument is allowed: the lookup still runs and only
                        // logs its result.
                        if (callbacks != null)
                            callbacks.dataFound(hour);

                    }
                }).execute();
    }

    /**
     * Same flow as findByLabel, but matched on hour_id, and the not-found log line includes the
     * requested id.
     */
    @Override
    public void find(String id, DBManager.DBFindCallbacks<Hour> callbacks) {
        new SelectDBTask(this.getOpenHelper(),
                "hour",
                "hour_id=?",
                new String[]{id},
                new DBTask.DBTaskCallbacks<Cursor>() {

                    private Hour hour = null;

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
                        if (cursor != null && cursor.moveToFirst()) {
                            hour = new Hour(cursor);
                        }
                    }

                    @Override
                    public void onCompletion(Cursor cursor) {
                        if (hour != null)
                            Log.d(CLASSTAG, "hour found: " + hour.toString());
                        else
                            Log.d(CLASSTAG, "hour not found: " + id);
                        if (callbacks != null)
                            callbacks.dataFound(hour);

                    }
                }).execute();
    }

    @Override
    public void delete(Hour data, DBDeleteCallbacks<Hour> callbacks) {
    }

    @Override
    public void deleteAll(DBDeleteAllCallbacks<Hour> callbacks) {
    }

    /**
     * Loads every row of the hour table, with no where clause, in the order the cursor returns
     * them. An empty table yields an empty list, never null.
     */
    @Override
    public void findAll(final DBFindAllCallbacks<Hour> callbacks) {
        new SelectDBTask(this.getOpenHelper(),
                "hour",
                new DBTask.DBTaskCallbacks<Cursor>() {

                    private List<Hour> hours = new ArrayList<Hour>();

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
                        // moveToFirst guards the do-while so an empty cursor adds nothing. Each
                        // pass builds one Hour from the current row before advancing.
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                final Hour hour = new Hour(cursor);
                                hours.add(hour);
                            } while (cursor.moveToNext());
                        }
                    }

                    @Override
                    public void onCompletion(Cursor cursor) {
                        if (hours != null && !hours.isEmpty()) {
                            // One log line per hour is written only when debug logging is enabled,
                            // so large tables are not logged row by row otherwise.
                            if (Log.isDebugEnabled()) {
                                for (final Hour hour : hours) {
                                    Log.d(CLASSTAG, "hour found: " + hour.toString());
                                }
                            }
                        } else {
                            Log.d(CLASSTAG, "hours not found");
                        }
                        if (callbacks != null)
                            callbacks.dataFound(hours);
                    }
                }).execute();
    }

}
