package com.ixvario.commons.db.task;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Updates the rows matching where (every row when where is null); gives the row count, 0 on error.
 */
public class UpdateDBTask extends DBTask<Integer> {

    private final ContentValues values;
    private final String where;
    private final String[] args;

    public UpdateDBTask(SQLiteOpenHelper openHelper, String table, ContentValues values, String where, String[] args, DBTaskCallbacks<Integer> callbacks) {
        super(openHelper, table, callbacks);
        this.values = values;
        this.where = where;
        this.args = args;
    }

    @Override
    protected Integer run(SQLiteDatabase db) {
        return db.update(table, values, where, args);
    }

    @Override
    protected Integer failure() {
        return 0;
    }
}
