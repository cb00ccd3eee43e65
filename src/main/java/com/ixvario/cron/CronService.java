package com.ixvario.cron;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvario.cron.db.CronOpenHelper;
import com.ixvario.cron.model.Cron;

/**
 * Loads the fired cron (null when its row is gone) and hands it to onCronLaunched on the
 * service's worker thread, then closes the helper.
 */
public abstract class CronService extends IntentService {

    public CronService() {
        super("CronService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CronOpenHelper oh = initCronOpenHelper(this);
        try {
            long id = intent != null ? intent.getLongExtra(CronReceiver.EXTRA_CRON_ID, 0) : 0;
            onCronLaunched(oh, oh.findCron(id));
        } finally {
            oh.close();
        }
    }

    protected abstract CronOpenHelper initCronOpenHelper(Context context);

    protected abstract void onCronLaunched(SQLiteOpenHelper oh, Cron cron);
}
