package com.ixvario.cron.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvario.commons.db.DBManager;
import com.ixvario.cron.model.Cron;

/**
 * Keeps the crons in table com_esthar_cron of the app's database; subclasses add their own
 * tables.
 */
public class CronOpenHelper extends SQLiteOpenHelper {

    public static final String TABLE = "com_esthar_cron";

    public CronOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                "cron_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cron_trigger_at_time INTEGER );");
    }

    /**
     * Drops the cron table and creates the whole schema again through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * The stored cron with this id, or null when there is none.
     */
    public Cron findCron(long id) {
        Cursor c = DBManager.select(getReadableDatabase(), TABLE, "cron_id=?", new String[]{Long.toString(id)});
        try {
            return c.moveToFirst() ? new Cron(c) : null;
        } finally {
            c.close();
        }
    }
}
