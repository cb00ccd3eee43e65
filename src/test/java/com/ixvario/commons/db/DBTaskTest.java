/*
 * Runs save, select, update and delete tasks on the cron table through CronOpenHelper, using a new
 * database file in each test, then checks DBManager's static helpers on an open database. run
 * starts a task, idles the main looper until the completion callback fires, and checks that the
 * callback ran on the main thread. Cb records the result, reads the first row of a cursor before
 * the transaction ends, and can throw there to force a rollback.
 */
package com.ixvario.commons.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.ixvario.commons.db.task.DBTask;
import com.ixvario.commons.db.task.DeleteDBTask;
import com.ixvario.commons.db.task.SaveDBTask;
import com.ixvario.commons.db.task.SelectDBTask;
import com.ixvario.commons.db.task.UpdateDBTask;
import com.ixvario.cron.db.CronOpenHelper;
import com.ixvario.cron.model.Cron;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The DB task cycle and DBManager's helpers, on the cron table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBTaskTest {

    static final String T = "com_esthar_cron";

    /**
     * Reads the last column of the first row as the trigger, so the selects here rely on
     * cron_trigger_at_time being the last column.
     */
    static class Cb<R> implements DBTask.DBTaskCallbacks<R> {
        R result;
        boolean done;
        Thread thread;
        /**
         * Stays -1 until a cursor with at least one row is seen.
         */
        long trigger = -1;
        Runnable begin = () -> {};
        boolean fail;
        public void onBeginTransaction(SQLiteDatabase db) { begin.run(); }
        public void onPreFinalizeTransaction(SQLiteDatabase db, R r) {
            if (r instanceof Cursor && ((Cursor) r).moveToFirst()) trigger = ((Cursor) r).getLong(((Cursor) r).getColumnCount() - 1);
            // Throwing here, inside the transaction, is expected to roll it back and hand null to
            // onCompletion.
            if (fail) throw new IllegalStateException("rollback");
        }
        public void onCompletion(R r) { result = r; done = true; thread = Thread.currentThread(); }
    }

    /**
     * Waits up to 1000 rounds of 5 ms, idling the main looper each time, since completion is
     * delivered through it.
     */
    static <R> Cb<R> run(DBTask<R> task, Cb<R> cb) throws InterruptedException {
        task.execute();
        for (int i = 0; i < 1000 && !cb.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(cb.done);
        assertSame(Looper.getMainLooper().getThread(), cb.thread);
        return cb;
    }

    /**
     * Values with only the trigger column set.
     */
    static ContentValues trigger(long t) {
        ContentValues v = new ContentValues();
        v.put("cron_trigger_at_time", t);
        return v;
    }

    @Test
    public void tasksSaveSelectUpdateDeleteInTransactions() throws Exception {
        CronOpenHelper oh = new CronOpenHelper(RuntimeEnvironment.getApplication(), "tasks.db", null, 1);
        Cron cron = new Cron(0);
        Cb<Object> inserted = new Cb<>();
        // Runs inside the transaction, before the save writes.
        inserted.begin = () -> cron.setTriggerAtTime(200);
        // No row has cron_id 0, so save inserts and returns the new row id as a Long, 1L, which
        // the later tasks use as "1".
        run(new SaveDBTask(oh, T, cron, "cron_id=?", new String[]{"0"}, inserted), inserted);
        String id = inserted.result.toString();
        assertEquals(1L, inserted.result);

        Cb<Object> updated = new Cb<>();
        // Row 1 exists, so save updates it and returns the affected count as an Integer, 1.
        run(new SaveDBTask(oh, T, trigger(300), "cron_id=?", new String[]{id}, updated), updated);
        assertEquals(1, updated.result);
        Cb<Cursor> select = new Cb<>();
        run(new SelectDBTask(oh, T, "cron_id=?", new String[]{id}, select), select);
        assertEquals(300, select.trigger);

        Cb<Object> failing = new Cb<>();
        failing.fail = true;
        // No row 9 exists, so this would insert, but the callback throws and the insert rolls
        // back; the later update of every row changing only 1 shows that.
        run(new SaveDBTask(oh, T, trigger(1), "cron_id=?", new String[]{"9"}, failing), failing);
        assertNull(failing.result);
        Cb<Integer> all = new Cb<>();
        // A null where clause updates every row.
        run(new UpdateDBTask(oh, T, trigger(400), null, null, all), all);
        assertEquals(1, (int) all.result);
        Cb<Cursor> raw = new Cb<>();
        // The raw SQL form; the trigger column is selected last so Cb reads it.
        run(new SelectDBTask(oh, "SELECT cron_id, cron_trigger_at_time FROM " + T + " ORDER BY cron_id", null, raw), raw);
        assertEquals(400, raw.trigger);

        Cb<Integer> deleted = new Cb<>();
        run(new DeleteDBTask(oh, T, "cron_id=?", new String[]{id}, deleted), deleted);
        assertEquals(1, (int) deleted.result);
        Cb<Integer> none = new Cb<>();
        // Without a where clause every row is deleted; the one row is already gone, so the count
        // is 0.
        run(new DeleteDBTask(oh, T, none), none);
        assertEquals(0, (int) none.result);
        Cb<Integer> missing = new Cb<>();
        // An unknown table also gives 0 instead of an error.
        run(new DeleteDBTask(oh, "no_table", missing), missing);
        assertEquals(0, (int) missing.result);
    }

    @Test
    public void staticHelpersUpsertAndLeaveDatabaseOpen() {
        CronOpenHelper oh = new CronOpenHelper(RuntimeEnvironment.getApplication(), "helpers.db", null, 1);
        SQLiteDatabase db = oh.getWritableDatabase();
        // save inserts when cron_id 0 matches nothing (row id 1L), insert adds row 2, and save on
        // cron_id 1 updates and returns the Integer count 1.
        assertEquals(1L, DBManager.save(db, T, trigger(5), "cron_id=?", new String[]{"0"}));
        assertEquals(2L, DBManager.insert(db, T, trigger(6)));
        assertEquals(1, DBManager.save(db, T, trigger(7), "cron_id=?", new String[]{"1"}));
        // A null where clause updates both rows, so both then have trigger 8.
        assertEquals(2, DBManager.update(oh, T, trigger(8), null, null));
        Cursor c = DBManager.select(oh, T, "cron_trigger_at_time=?", new String[]{"8"});
        assertEquals(2, c.getCount());
        c.close();
        // Deletes row 2, leaving row 1, which Cron reads back from the cursor with trigger 8.
        assertEquals(1, DBManager.delete(db, T, "cron_id=?", new String[]{"2"}));
        c = DBManager.select(db, "SELECT * FROM " + T + " WHERE cron_id=?", new String[]{"1"});
        assertTrue(c.moveToFirst());
        assertEquals(8, new Cron(c).getTriggerAtTime());
        c.close();
        // The helpers that take a database leave it open.
        assertTrue(db.isOpen());
    }
}
