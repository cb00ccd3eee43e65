/*
 * Saves one row through DBManager.save inside a DBTask transaction, taking the values either as
 * ContentValues or from a DatabaseParcelable. The two public constructors pass null for the other
 * source to one private constructor, and run uses the object whenever it is set.
 */
package com.ixvario.commons.db.task;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.db.DatabaseParcelable;

/**
 * DBManager.save in a task: an Integer (rows updated) or a Long (new row id), null on error. A
 * DatabaseParcelable is read after onBeginTransaction, so values set there are saved.
 */
public class SaveDBTask extends DBTask<Object> {

    private final ContentValues values;
    private final DatabaseParcelable object;
    private final String where;
    private final String[] args;

    public SaveDBTask(SQLiteOpenHelper openHelper, String table, ContentValues values, String where, String[] args, DBTaskCallbacks<Object> callbacks) {
        this(openHelper, table, values, null, where, args, callbacks);
    }

    public SaveDBTask(SQLiteOpenHelper openHelper, String table, DatabaseParcelable object, String where, String[] args, DBTaskCallbacks<Object> callbacks) {
        this(openHelper, table, null, object, where, args, callbacks);
    }

    private SaveDBTask(SQLiteOpenHelper openHelper, String table, ContentValues values, DatabaseParcelable object, String where, String[] args, DBTaskCallbacks<Object> callbacks) {
        super(openHelper, table, callbacks);
        this.values = values;
        this.object = object;
        this.where = where;
        this.args = args;
    }

    @Override
    protected Object run(SQLiteDatabase db) {
        // With where "id=?" and args {"7"}, an update that matches no row falls through to an
        // insert, so onCompletion gets a Long row id instead of an Integer count; callers tell the
        // two apart by type.
        return DBManager.save(db, table, object != null ? object.readContentValues() : values, where, args);
    }
}
