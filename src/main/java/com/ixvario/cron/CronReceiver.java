package com.ixvario.cron;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvario.cron.db.CronOpenHelper;

/**
 * Receives a cron's alarm (the cron id in the long extra "cron_id") and starts the app's
 * CronService with it.
 */
public abstract class CronReceiver extends BroadcastReceiver {

    public static final String EXTRA_CRON_ID = "cron_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, getCronService());
        service.putExtra(EXTRA_CRON_ID, intent.getLongExtra(EXTRA_CRON_ID, 0));
        context.startService(service);
    }

    public abstract CronOpenHelper initCronOpenHelper(Context context);

    public abstract Class<?> getCronService();
}
