package com.ixvario.commons.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * Base of the table managers: asynchronous find/save/delete per model plus static helpers for
 * code that already holds a database. The helpers never close the database; callers close the
 * cursors.
 */
public abstract class DBManager<T> {

    public interface DBFindCallbacks<T> {
        void dataFound(T data);
    }

    public interface DBFindAllCallbacks<T> {
        void dataFound(List<T> data);
    }

    public interface DBSaveCallbacks<T> {
        void dataSaved(T data);
    }

    public interface DBDeleteCallbacks<T> {
        void dataDeleted(T data);
    }

    public interface DBDeleteAllCallbacks<T> {
        void dataDeleted(List<T> data);
    }

    private final SQLiteOpenHelper openHelper;

    public DBManager(SQLiteOpenHelper openHelper) {
        this.openHelper = openHelper;
    }

    public SQLiteOpenHelper getOpenHelper() {
        return openHelper;
    }

    public abstract void find(String id, DBFindCallbacks<T> callbacks);

    public abstract void findAll(DBFindAllCallbacks<T> callbacks);

    public abstract void save(T data, DBSaveCallbacks<T> callbacks);

    public abstract void delete(T data, DBDeleteCallbacks<T> callbacks);

    public abstract void deleteAll(DBDeleteAllCallbacks<T> callbacks);

    public static Cursor selectAll(SQLiteDatabase db, String table) {
        return db.query(table, null, null, null, null, null, null);
    }

    public static Cursor select(SQLiteDatabase db, String table, String where, String[] whereArgs) {
        return db.query(table, null, where, whereArgs, null, null, null);
    }

    public static Cursor select(SQLiteOpenHelper openHelper, String table, String where, String[] whereArgs) {
        return select(openHelper.getReadableDatabase(), table, where, whereArgs);
    }

    /**
     * sql is a whole SELECT statement.
     */
    public static Cursor select(SQLiteDatabase db, String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * Updates the rows matching where; when none matches, inserts the values. Gives the number of
     * updated rows as an Integer, or the new row id (-1 on failure) as a Long.
     */
    public static Object save(SQLiteDatabase db, String table, ContentValues values, String where, String[] whereArgs) {
        int updated = db.update(table, values, where, whereArgs);
        if (updated > 0) {
            return updated;
        }
        return db.insert(table, null, values);
    }

    public static long insert(SQLiteDatabase db, String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    public static int update(SQLiteOpenHelper openHelper, String table, ContentValues values, String where, String[] whereArgs) {
        return openHelper.getWritableDatabase().update(table, values, where, whereArgs);
    }

    public static int delete(SQLiteDatabase db, String table, String where, String[] whereArgs) {
        return db.delete(table, where, whereArgs);
    }
}
