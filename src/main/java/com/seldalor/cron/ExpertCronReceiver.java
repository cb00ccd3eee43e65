/*
 * Hooks the app into the cron library's broadcast handling: onReceive only logs and defers to
 * CronReceiver, while the two overrides supply ExpertOpenHelper as the cron database helper and
 * ExpertCronService as the service that runs launched crons.
 */
package com.seldalor.cron;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seldalor.db.ExpertOpenHelper;
import com.ixvario.cron.CronReceiver;
import com.ixvario.cron.db.CronOpenHelper;

public class ExpertCronReceiver extends CronReceiver {
	private static final String	TAG	= ExpertCronReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "[onReceive]");
		super.onReceive(context, intent);
	}

	@Override
	public CronOpenHelper initCronOpenHelper(Context context) {
		Log.d(TAG, "[initCronOpenHelper]");
		return new ExpertOpenHelper(context);
	}

	@Override
	public Class<?> getCronService() {
		Log.d(TAG, "[getCronService]");
		return ExpertCronService.class;
	}
}
