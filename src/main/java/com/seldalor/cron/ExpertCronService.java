/*
 * Turns fired scheduler alarms into user notifications and rebuilds the day's schedule.
 * onCronLaunched sends the cron with id 1 to processCron24Hour, which in one transaction removes
 * the stored intake and incontrol notifications and creates today's, then stops the removed crons
 * and starts the new ones. Every other cron goes to processCron, which looks its id up in the
 * intake, incontrol and doctor tables and loads each match with its dependencies. It then removes
 * the stored notification and calls the matching handleNotification overload once the user session
 * check answers. Each notification offers two snooze actions aimed at ExpertCronLaterReceiver,
 * carrying the record and the cron.
 */
package com.seldalor.cron;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.api.APIUser;
import com.seldalor.api.model.APIError;
import com.seldalor.db.ControlManager;
import com.seldalor.db.DoctorManager;
import com.seldalor.db.ExpertOpenHelper;
import com.seldalor.db.MedicationManager;
import com.seldalor.db.NotificationExpertManager;
import com.seldalor.model.Control;
import com.seldalor.model.Doctor;
import com.seldalor.model.Hour;
import com.seldalor.model.Incontrol;
import com.seldalor.model.Intake;
import com.seldalor.model.Medication;
import com.seldalor.model.User;
import com.seldalor.util.Utils;
import com.dormedor.aam.services.manager.LIViewManager;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.util.ConvertUtils;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.ObjectUtils;
import com.ixvario.cron.CronService;
import com.ixvario.cron.db.CronOpenHelper;
import com.ixvario.cron.model.Cron;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExpertCronService extends CronService {
	private static final String CLASSTAG = ExpertCronService.class.getSimpleName();

	@Override
	protected CronOpenHelper initCronOpenHelper(Context context) {
		// Returns the same helper type that ExpertCronReceiver supplies. processCron24Hour casts
		// its helper to CronOpenHelper, which an ExpertOpenHelper satisfies.
		return new ExpertOpenHelper(context);
	}

	@Override
	protected void onCronLaunched(SQLiteOpenHelper oh, Cron cron) {
		// A null cron is ignored; otherwise the id picks the route: id 1 is the daily rebuild and
		// any other id is a single reminder.
		if (cron != null) {
			Log.d(CLASSTAG, "[onCronLaunched] " + ObjectUtils.dump(cron));
			Log.d(CLASSTAG, "[onCronLaunched] now: " + new Date().toString() + " cron: " + new Date(cron.getTriggerAtTime()).toString());
			if (cron.getId() == 1L) {
				this.processCron24Hour(oh);
			} else {
				this.processCron(oh, cron);
			}
		}
	}

	/**
	 * Looks up the intake, incontrol or doctor linked to the cron and shows its notification once the user session is checked.
	 */
	private void processCron(final SQLiteOpenHelper ch, final Cron cron) {
		// All three lookups run in turn with no early return, so a cron id present in more than
		// one table produces one notification per match. The cursor variable is reused: each
		// branch closes it before the next select, and the finally block closes whatever is still
		// open. The session callbacks use only the objects built here, not db.
		Log.d(CLASSTAG, "[processCron] ");
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = ch.getWritableDatabase();
			db.beginTransaction();

			// The intake_cron row holds only ids and a date, so the Intake is built from those ids
			// first and the medication row is then read to replace the id-only Medication.
			c = DBManager.select(db, "intake_cron", "intake_cron_id=?", new String[] { Long.toString(cron.getId()) });
			if (c != null && c.moveToFirst()) {
				final Intake intake = new Intake();
				intake.medication = new Medication(c.getLong(c.getColumnIndex("intake_medication_id")));
				intake.hour = new Hour(c.getLong(c.getColumnIndex("intake_hour_id")));
				intake.date = c.getLong(c.getColumnIndex("intake_date"));
				if (intake != null) {
					// Find medication
					c.close();
					c = DBManager.select(db, "medication", "medication_id=?", new String[] { Long.toString(intake.medication.id) });
					if (c != null && c.moveToFirst()) {
						intake.medication = new Medication(c);
						// An intake whose medication has no user is skipped entirely: no
						// notification row is removed and nothing is shown.
						if (intake.medication != null && intake.medication.user != null) {
							// Load medication dependencies
							MedicationManager.findDependencies(db, intake.medication);
							// The stored notification row is removed before the session check,
							// so a failed check (e.g. no network) still shows the reminder.
							NotificationExpertManager.removeIntakeNotification(db, cron);
							APIUser apiUser = new APIUser();
							// The User passed to dataSessionChecked is not used;
							// handleNotification reads intake.medication.user, so the state that
							// object holds when the callback runs decides whether anything is
							// shown.
							apiUser.checkSession(this, intake.medication.user, new APIUser.APICheckUserCallbacks() {

								@Override
								public void dataError(APIError error) {
									handleNotification(cron, intake);
								}

								@Override
								public void dataSessionChecked(User user) {
									handleNotification(cron, intake);
								}
							});
						}
					}

				}
			}

			if (c != null) {
				c.close();
			}
			// Controls follow the same steps as intakes: incontrol_cron gives the ids and date,
			// the control row replaces the id-only Control, its dependencies are loaded and the
			// stored notification is removed before the session check.
			c = DBManager.select(db, "incontrol_cron", "incontrol_cron_id=?", new String[] { Long.toString(cron.getId()) });
			if (c != null && c.moveToFirst()) {
				final Incontrol incontrol = new Incontrol();
				incontrol.control = new Control(c.getLong(c.getColumnIndex("incontrol_control_id")));
				incontrol.hour = new Hour(c.getLong(c.getColumnIndex("incontrol_hour_id")));
				incontrol.date = c.getLong(c.getColumnIndex("incontrol_date"));
				if (incontrol != null) {
					// Find control
					c.close();
					c = DBManager.select(db, "control", "control_id=?", new String[] { Long.toString(incontrol.control.id) });
					if (c != null && c.moveToFirst()) {
						incontrol.control = new Control(c);
						if (incontrol.control != null) {
							// Load control dependencies
							ControlManager.findDependencies(db, incontrol.control);
							NotificationExpertManager.removeIncontrolNotification(db, cron);
							APIUser apiUser = new APIUser();
							// As for intakes, both outcomes lead to handleNotification, so a
							// failed check still shows the reminder when the control's own flags
							// allow it.
							apiUser.checkSession(this, incontrol.control.user, new APIUser.APICheckUserCallbacks() {

								@Override
								public void dataError(APIError error) {
									handleNotification(cron, incontrol);
								}

								@Override
								public void dataSessionChecked(User user) {
									handleNotification(cron, incontrol);
								}
							});
						}
					}

				}
			}

			if (c != null) {
				c.close();
			}
			// Doctors have no separate cron table; the doctor row itself stores the cron id, which
			// ExpertCronLaterReceiver.processDoctor writes when it reschedules a doctor reminder.
			c = DBManager.select(db, "doctor", "doctor_cron_id=?", new String[] { Long.toString(cron.getId()) });
			if (c != null && c.moveToFirst()) {
				final Doctor doctor = new Doctor(c);
				if (doctor != null) {
					// Load doctor dependencies
					DoctorManager.findDependencies(db, doctor);
					NotificationExpertManager.removeNotification(db, doctor);
					APIUser apiUser = new APIUser();
					apiUser.checkSession(this, doctor.user, new APIUser.APICheckUserCallbacks() {

						@Override
						public void dataError(APIError error) {
							handleNotification(cron, doctor);
						}

						@Override
						public void dataSessionChecked(User user) {
							handleNotification(cron, doctor);
						}
					});
				}
			}

			// Reached only when none of the lookups threw. On an exception it is logged and
			// endTransaction rolls back every removal made so far.
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e(CLASSTAG, ex.getMessage(), ex);
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	private void handleNotification(Cron cron, Doctor doctor) {
		Log.d(CLASSTAG, "[handleNotification][doctor] " + ObjectUtils.dump(doctor));
		// Shown only when the doctor's user is logged in. Doctor reminders always use the default
		// sound, with no per-record flag, and the body joins the doctor name with doctor.date
		// formatted as dd/MM/yyyy HH:mm:ss.
		if (doctor.user.logged) {
			// The cron id, narrowed to int, becomes the request code; ExpertCronLaterReceiver
			// cancels by the cron id cast to int.
			int requestCode = ConvertUtils.longToInt(cron.getId());
			String title = doctor.user.name;
			String information = "";
			String content = doctor.name + " - " + DateFormatUtils.dateToString(doctor.date, "dd/MM/yyyy HH:mm:ss");
			String tickerText = this.getString(R.string.app_name) + ": " + content;
			Bitmap largeIcon = Utils.getIconApp(this.getResources());
			// Intent to view item
			Intent intent = LIViewManager.getView(this, "HomeView");
			intent.putExtra("doctor", doctor);
			intent.putExtra("cron", cron);
			// Intent Later 1
			Intent ia1 = new Intent(this, ExpertCronLaterReceiver.class);
			ia1.putExtra("icon", android.R.drawable.ic_menu_info_details);
			ia1.putExtra("label", "15 min.");
			ia1.putExtra("delay", 15);
			ia1.putExtra("doctor", doctor);
			ia1.putExtra("cron", cron);
			// Intent Later 2
			Intent ia2 = new Intent(this, ExpertCronLaterReceiver.class);
			ia2.putExtra("icon", android.R.drawable.ic_menu_info_details);
			ia2.putExtra("label", "1 hora.");
			ia2.putExtra("delay", 60);
			ia2.putExtra("doctor", doctor);
			ia2.putExtra("cron", cron);
			Intent[] imsActions = { ia1, ia2 };
			Utils.showNotification(this, intent, imsActions, requestCode, title, content, information, tickerText, largeIcon, R.drawable.ic_notification,
					Notification.DEFAULT_SOUND);
		}
	}

	private void handleNotification(Cron cron, Intake intake) {
		Log.d(CLASSTAG, "[handleNotification][intake] " + ObjectUtils.dump(intake));
		// Requires both the medication's notification flag and a logged-in user; otherwise nothing
		// is shown, although processCron has already removed the stored notification.
		if (intake.medication.notification && intake.medication.user.logged) {
			Resources res = this.getApplicationContext().getResources();
			int requestCode = ConvertUtils.longToInt(cron.getId());
			String title = intake.medication.user.name;
			String information = "";
			String content;
			// A non-empty anonymize text replaces all medication details. Otherwise, e.g. name
			// "A", amount 2 and amount type label "B" give "A - " plus the getLabelPill text, then
			// ", 2 B.".
			if (LIUtils.hasValue(intake.medication.anonymize)) {
				content = intake.medication.anonymize + ".";
			} else {
				content = intake.medication.name + " - " + intake.medication.getLabelPill(res) + ", " + intake.medication.amount + " " + intake.medication.amountType.label + ".";
			}
			String tickerText = this.getString(R.string.app_name) + ": " + content;
			Bitmap largeIcon = Utils.getIconApp(this.getResources());
			// Intent to view item
			Intent intent = LIViewManager.getView(this, "HomeView");
			intent.putExtra("intake", intake);
			intent.putExtra("cron", cron);
			// Intent Later 1
			Intent ia1 = new Intent(this, ExpertCronLaterReceiver.class);
			ia1.putExtra("icon", android.R.drawable.ic_menu_info_details);
			ia1.putExtra("label", "15 min.");
			ia1.putExtra("delay", 15);
			ia1.putExtra("intake", intake);
			ia1.putExtra("cron", cron);
			// Intent Later 2
			Intent ia2 = new Intent(this, ExpertCronLaterReceiver.class);
			ia2.putExtra("icon", android.R.drawable.ic_menu_info_details);
			ia2.putExtra("label", "1 hora.");
			ia2.putExtra("delay", 60);
			ia2.putExtra("intake", intake);
			ia2.putExtra("cron", cron);
			Intent[] imsActions = { ia1, ia2 };
			// Appended after tickerText is built, so the snooze prompt appears in the notification
			// body but not in the ticker.
			content += " Retrasa la notificación en:";
			// Sound follows the medication's notificationSound flag; 0 requests none of the
			// notification defaults.
			Utils.showNotification(this, intent, imsActions, requestCode, title, content, information, tickerText, largeIcon, R.drawable.ic_notification,
					(intake.medication.notificationSound ? Notification.DEFAULT_SOUND : 0));
		}
	}

	private void handleNotification(Cron cron, Incontrol incontrol) {
		Log.d(CLASSTAG, "[handleNotification][incontrol] " + ObjectUtils.dump(incontrol));
		// Uses the same gate as intakes, applied to the control's flags and user.
		if (incontrol.control.notification && incontrol.control.user.logged) {
			Resources res = this.getApplicationContext().getResources();
			int requestCode = ConvertUtils.longToInt(cron.getId());
			String title = incontrol.control.user.name;
			String information = "";
			String content;
			// When anonymize is present it replaces the default title. Unlike intakes, no period
			// or snooze prompt is added, so the ticker and the body carry the same text.
			if (LIUtils.hasValue(incontrol.control.anonymize)) {
				content = incontrol.control.anonymize;
			} else {
				content = incontrol.control.getDefaultTitle(res);
			}
			String tickerText = this.getString(R.string.app_name) + ": " + content;
			Bitmap largeIcon = Utils.getIconApp(this.getResources());
			// Intent to view item
			Intent intent = LIViewManager.getView(this, "HomeView");
			intent.putExtra("incontrol", incontrol);
			intent.putExtra("cron", cron);
			// Intent Later 1
			Intent ia1 = new Intent(this, ExpertCronLaterReceiver.class);
			ia1.putExtra("icon", android.R.drawable.ic_menu_info_details);
			ia1.putExtra("label", "15 min.");
			ia1.putExtra("delay", 15);
			ia1.putExtra("incontrol", incontrol);
			ia1.putExtra("cron", cron);
			// Intent Later 2
			Intent ia2 = new Intent(this, ExpertCronLaterReceiver.class);
			ia2.putExtra("icon", android.R.drawable.ic_menu_info_details);
			ia2.putExtra("label", "1 hora.");
			ia2.putExtra("delay", 60);
			ia2.putExtra("incontrol", incontrol);
			ia2.putExtra("cron", cron);
			Intent[] imsActions = { ia1, ia2 };
			Utils.showNotification(this, intent, imsActions, requestCode, title, content, information, tickerText, largeIcon, R.drawable.ic_notification,
					(incontrol.control.notificationSound ? Notification.DEFAULT_SOUND : 0));
		}
	}

	/**
	 * Replaces the previous intake and incontrol notifications with today's ones.
	 */
	private void processCron24Hour(final SQLiteOpenHelper ch) {
		// Both lists start empty, so stopCrons and startCrons receive a list even when the
		// transaction throws before the lists are assigned.
		Log.d(CLASSTAG, "[processCron24Hour] ");
		List<Cron> todayNotifications = new ArrayList<Cron>();
		List<Cron> removedNotifications = new ArrayList<Cron>();
		SQLiteDatabase db = null;
		try {
			db = ch.getWritableDatabase();
			db.beginTransaction();
			// Removal runs before creation inside one transaction. The day's notifications are
			// replaced as a whole, or on an exception the rollback leaves the stored ones in
			// place.
			removedNotifications = this.removeNotifications(db);
			todayNotifications = this.createTodayNotifications(db);
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e(CLASSTAG, ex.getMessage(), ex);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
		// The scheduler is updated only after the transaction has ended. The cast requires the
		// helper given to this service to be a CronOpenHelper.
		ExpertApplication.stopCrons(this.getApplicationContext(), (CronOpenHelper) ch, removedNotifications);
		ExpertApplication.startCrons(this.getApplicationContext(), (CronOpenHelper) ch, todayNotifications);
	}

	private List<Cron> removeNotifications(SQLiteDatabase db) {
		List<Cron> removedNotifications = new ArrayList<Cron>();
		// Intake crons come first in the returned list, followed by incontrol crons.
		List<Cron> intakes = NotificationExpertManager.removeIntakeNotifications(db);
		List<Cron> incontrols = NotificationExpertManager.removeIncontrolNotifications(db);
		removedNotifications.addAll(intakes);
		removedNotifications.addAll(incontrols);
		return removedNotifications;
	}

	protected List<Cron> createTodayNotifications(SQLiteDatabase db) {
		List<Cron> crons = new ArrayList<Cron>();
		// Todays calendar
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		// Create medications notifications for today
		List<Cron> intakes = NotificationExpertManager.createIntakeNotifications(db, calendar.getTimeInMillis());
		// Create controls notifications for today
		List<Cron> incontrols = NotificationExpertManager.createIncontrolNotifications(db, calendar.getTimeInMillis());
		// Add crons to list
		crons.addAll(intakes);
		crons.addAll(incontrols);
		// Show crons to save
		if (Log.isDebugEnabled()) {
			for (Cron cron : crons) {
				Log.d(CLASSTAG, "[createTodayNotifications] cron to save...: " + ObjectUtils.dump(cron));
			}
		}
		return crons;
	}
}
