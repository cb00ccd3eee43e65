package com.ixvario.commons.db.task;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Deletes the rows matching where (every row in the (helper, table, callbacks) form); gives the row
 * count, 0 on error.
 */
public class DeleteDBTask extends DBTask<Integer> {

    private final String where;
    private final String[] args;

    public DeleteDBTask(SQLiteOpenHelper openHelper, String table, DBTaskCallbacks<Integer> callbacks) {
        this(openHelper, table, null, null, callbacks);
    }

    public DeleteDBTask(SQLiteOpenHelper openHelper, String table, String where, String[] args, DBTaskCallbacks<Integer> callbacks) {
        super(openHelper, table, callbacks);
        this.where = where;
        this.args = args;
    }

    @Override
    protected Integer run(SQLiteDatabase db) {
        return db.delete(table, where, args);
    }

    @Override
    protected Integer failure() {
        return 0;
    }
}
