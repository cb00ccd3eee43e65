/*
 * Checks that a cron row stored in the database reaches onCronLaunched after its alarm intent
 * passes through a CronReceiver subclass and then a started CronService subclass. Both subclasses
 * open the same cron.db through helper, and the service puts each launched cron, or none when no
 * row matches, together with the running thread into the static launched queue. fire drives one
 * receiver call, starts the recorded service by hand and waits on that queue.
 */
package com.ixvario.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvario.commons.db.DBManager;
import com.ixvario.cron.db.CronOpenHelper;
import com.ixvario.cron.model.Cron;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A stored cron's alarm goes through CronReceiver to the CronService subclass. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CronTest {

    /**
     * Static because Robolectric creates the service instance itself; each entry pairs the cron or
     * none with the thread it ran on.
     */
    static final LinkedBlockingQueue<Object[]> launched = new LinkedBlockingQueue<>();

    static CronOpenHelper helper(Context context) {
        // Same name and version everywhere, so test, receiver and service all open one database.
        return new CronOpenHelper(context, "cron.db", null, 1);
    }

    public static class TestCronService extends CronService {
        @Override
        protected CronOpenHelper initCronOpenHelper(Context context) {
            return helper(context);
        }

        @Override
        protected void onCronLaunched(SQLiteOpenHelper oh, Cron cron) {
            launched.add(new Object[]{cron == null ? "none" : cron, Thread.currentThread()});
        }
    }

    public static class TestCronReceiver extends CronReceiver {
        @Override
        public CronOpenHelper initCronOpenHelper(Context context) {
            return helper(context);
        }

        @Override
        public Class<?> getCronService() {
            return TestCronService.class;
        }
    }

    Object[] fire(Application app, long id) throws InterruptedException {
        // The receiver is called directly with the cron_id extra; it must start the service class
        // returned by getCronService.
        new TestCronReceiver().onReceive(app, new Intent(app, TestCronReceiver.class).putExtra("cron_id", id));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TestCronService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the recorded intent is fed to a built
        // service with startId 1.
        Robolectric.buildService(TestCronService.class, started).create().startCommand(0, 1);
        // Waits up to ten seconds, since onCronLaunched runs on another thread.
        return launched.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void storedCronReachesOnCronLaunched() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Cron cron = new Cron(0);
        cron.setTriggerAtTime(123456L);
        CronOpenHelper oh = helper(app);
        // Saves the row in com_esthar_cron matched by cron_id=0 and keeps the returned id for the
        // alarm intent.
        long id = (Long) DBManager.save(oh.getWritableDatabase(), "com_esthar_cron", cron.readContentValues(), "cron_id=?", new String[]{"0"});
        oh.close();

        Object[] got = fire(app, id);
        Cron fired = (Cron) got[0];
        assertEquals(id, fired.getId());
        assertEquals(123456L, fired.getTriggerAtTime());
        // The launch ran on a thread other than the test's.
        assertTrue(got[1] != Thread.currentThread());
        // An id with no row still reaches onCronLaunched, with a null cron recorded as none.
        assertEquals("none", fire(app, id + 1)[0]);
    }
}
