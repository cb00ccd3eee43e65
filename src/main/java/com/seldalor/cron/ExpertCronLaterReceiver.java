/*
 * Handles the snooze actions of reminder notifications: it cancels the shown notification and
 * schedules the same intake, incontrol or doctor reminder again a given number of minutes from
 * now. onReceive reads the cron, delay and record extras that ExpertCronService puts on each
 * action, then hands the record to one process method. That method, in its own transaction, moves
 * the reminder time, creates a new notification row through NotificationExpertManager and starts
 * its cron. For doctors the new time and cron id are also written back to the doctor row, which is
 * how ExpertCronService finds the doctor when that cron fires.
 */
package com.seldalor.cron;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.seldalor.ExpertApplication;
import com.seldalor.db.ExpertOpenHelper;
import com.seldalor.db.NotificationExpertManager;
import com.seldalor.model.Doctor;
import com.seldalor.model.Incontrol;
import com.seldalor.model.Intake;
import com.dormedor.aam.util.Log;
import com.ixvario.cron.model.Cron;

import java.util.Calendar;

public class ExpertCronLaterReceiver extends BroadcastReceiver {
	private static final String CLASSTAG = ExpertCronLaterReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without a cron extra nothing happens. The notification is cancelled before the delay is
		// checked, so an intent without a delay only dismisses it.
		if (intent.hasExtra("cron")) {
			Cron cron = intent.getExtras().getParcelable("cron");
			if (cron != null) {
				NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels by the cron id cast to int, the same id the service turned into the
				// notification's request code.
				nMgr.cancel((int) cron.getId()); // close actual notification
			}
			if (intent.hasExtra("delay")) {
				int minutes = intent.getExtras().getInt("delay");
				// Only one record type is rescheduled per intent, checked in the order intake,
				// incontrol, doctor; each snooze action the service builds carries exactly one of
				// them.
				if (intent.hasExtra("intake")) {
					Intake intake = intent.getExtras().getParcelable("intake");
					if (intake != null) {
						this.processIntake(context, intake, minutes);
					}
				} else if (intent.hasExtra("incontrol")) {
					Incontrol incontrol = intent.getExtras().getParcelable("incontrol");
					if (incontrol != null) {
						this.processIncontrol(context, incontrol, minutes);
					}
				} else if (intent.hasExtra("doctor")) {
					Doctor doctor = intent.getExtras().getParcelable("doctor");
					if (doctor != null) {
						this.processDoctor(context, doctor, minutes);
					}
				}
			}
		}
	}

	private void processIntake(Context context, Intake intake, int minutes) {
		ExpertOpenHelper oh = new ExpertOpenHelper(context);
		SQLiteDatabase db = null;
		try {
			db = oh.getWritableDatabase();
			db.beginTransaction();
			// Init notification creation...
			Calendar calendar = Calendar.getInstance();
			// The new time is now plus the delay, e.g. a 15 minute snooze at 10:00 gives 10:15;
			// that calendar is passed to intake.hour before the notification row is created from
			// the intake.
			calendar.add(Calendar.MINUTE, minutes);
			intake.hour.setCalendar(calendar);
			// Create delayed notification
			Cron cron = NotificationExpertManager.createNotification(db, intake);
			if (cron != null) {
				// Only started when createNotification returned a cron; the call runs inside the
				// open transaction, before it is marked successful.
				ExpertApplication.startCron(context, oh, cron);
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			// A failure is logged, and endTransaction rolls back the transaction because it was
			// never marked successful.
			Log.e(CLASSTAG, ex.getMessage(), ex);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	private void processIncontrol(Context context, Incontrol incontrol, int minutes) {
		ExpertOpenHelper oh = new ExpertOpenHelper(context);
		SQLiteDatabase db = null;
		try {
			db = oh.getWritableDatabase();
			db.beginTransaction();
			// Init notification creation...
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, minutes);
			incontrol.hour.setCalendar(calendar);
			// Create delayed notification
			Cron cron = NotificationExpertManager.createNotification(db, incontrol);
			if (cron != null) {
				ExpertApplication.startCron(context, oh, cron);
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e(CLASSTAG, ex.getMessage(), ex);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	private void processDoctor(Context context, Doctor doctor, int minutes) {
		ExpertOpenHelper oh = new ExpertOpenHelper(context);
		SQLiteDatabase db = null;
		try {
			db = oh.getWritableDatabase();
			db.beginTransaction();
			// Init notification creation...
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, minutes);
			// Doctors carry the new time directly as epoch milliseconds in notifyDate rather than
			// through an hour object.
			doctor.notifyDate = calendar.getTimeInMillis();
			// Create delayed notification
			Cron cron = NotificationExpertManager.createNotification(db, doctor);
			if (cron != null) {
				ContentValues values = new ContentValues();
				// Storing the new time and cron id on the doctor row lets
				// ExpertCronService.processCron find this doctor by doctor_cron_id when the new
				// cron fires.
				values.put("doctor_notify_date", doctor.notifyDate);
				values.put("doctor_cron_id", cron.getId());
				db.update("doctor", values, "doctor_id=?", new String[] { Long.toString(doctor.id) });
				ExpertApplication.startCron(context, oh, cron);
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e(CLASSTAG, ex.getMessage(), ex);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}
}
