/*
 * Reads rows inside a DBTask transaction, either by a structured query on a table or by a raw
 * SELECT, and closes the resulting cursor once the transaction has ended. Four public constructors
 * feed one private constructor; a non-null sql chooses the raw path, otherwise table plus where,
 * groupBy, having and orderBy build the query.
 */
package com.ixvario.commons.db.task;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Queries a table, or runs a whole SELECT statement (the (helper, sql, args, callbacks) form). The
 * cursor is for onPreFinalizeTransaction and is closed afterwards. Runs on the readable database
 * unless setWritableDatabase(true) is called.
 */
public class SelectDBTask extends DBTask<Cursor> {

    private final String sql;
    private final String where;
    private final String[] args;
    private final String groupBy;
    private final String having;
    private final String orderBy;

    public SelectDBTask(SQLiteOpenHelper openHelper, String table, DBTaskCallbacks<Cursor> callbacks) {
        this(openHelper, table, null, null, null, null, null, callbacks);
    }

    public SelectDBTask(SQLiteOpenHelper openHelper, String sql, String[] args, DBTaskCallbacks<Cursor> callbacks) {
        // table is null here and args binds the placeholders of sql.
        this(openHelper, null, sql, null, args, null, null, null, callbacks);
    }

    public SelectDBTask(SQLiteOpenHelper openHelper, String table, String where, String[] args, DBTaskCallbacks<Cursor> callbacks) {
        this(openHelper, table, where, args, null, null, null, callbacks);
    }

    public SelectDBTask(SQLiteOpenHelper openHelper, String table, String where, String[] args, String groupBy, String having, String orderBy, DBTaskCallbacks<Cursor> callbacks) {
        this(openHelper, table, null, where, args, groupBy, having, orderBy, callbacks);
    }

    private SelectDBTask(SQLiteOpenHelper openHelper, String table, String sql, String where, String[] args, String groupBy, String having, String orderBy, DBTaskCallbacks<Cursor> callbacks) {
        super(openHelper, table, callbacks);
        this.sql = sql;
        this.where = where;
        this.args = args;
        this.groupBy = groupBy;
        this.having = having;
        this.orderBy = orderBy;
        // Set after super, replacing the writable default that DBTask starts with.
        this.writableDatabase = false;
    }

    @Override
    protected Cursor run(SQLiteDatabase db) {
        if (sql != null) {
            return db.rawQuery(sql, args);
        }
        // Null columns select every column of the table.
        return db.query(table, null, where, args, groupBy, having, orderBy);
    }

    @Override
    protected void release(Cursor cursor) {
        // release also runs when run threw, and then gets a null cursor, hence the check.
        if (cursor != null) {
            cursor.close();
        }
    }
}
