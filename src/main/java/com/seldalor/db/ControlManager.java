/*
 * Loads, saves and deletes controls together with their hour and doctor links, user, frequency
 * rows and notifications, keeping the link and child tables in step with the control row. Each
 * public operation runs a DB task whose anonymous callbacks do the table work inside the
 * transaction hooks, then in onCompletion start or stop crons through ExpertApplication and report
 * to the caller. The static helpers are shared: findDependencies fills a freshly read Control, the
 * remove helpers clear child rows before the save helpers insert new ones, and
 * filterControlByFrequency decides whether a control is due on a given instant.
 */
package com.seldalor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldalor.ExpertApplication;
import com.seldalor.model.Control;
import com.seldalor.model.Doctor;
import com.seldalor.model.Frequency;
import com.seldalor.model.Hour;
import com.seldalor.model.Incontrol;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.db.task.DBTask;
import com.ixvario.commons.db.task.SaveDBTask;
import com.ixvario.commons.db.task.SelectDBTask;
import com.ixvario.commons.util.ObjectUtils;
import com.ixvario.cron.model.Cron;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ControlManager extends DBManager<Control> {

	private final static String CLASSTAG = ControlManager.class.getSimpleName();
	/**
	 * The same date is bound twice: a control qualifies when it started at or before the date and
	 * either ends at or after it or has an end of 0, which the query treats as open-ended. One row
	 * comes back per linked hour, so a control with three hours yields three rows.
	 */
	private static final String QUERY_FIND_INCONTROLS_BY_USER_AND_DATE = "SELECT control.*, hour.* FROM control_hour INNER JOIN control ON control.control_id = control_hour.control_hour_control_id " +
													"INNER JOIN hour ON hour.hour_id = control_hour.control_hour_hour_id WHERE control.control_user_id=? AND control.control_resource_date_to_start<=? AND " +
													"(control_resource_date_to_end>=? OR control_resource_date_to_end==0) ORDER BY hour.hour_id";

	public ControlManager(SQLiteOpenHelper openHelper) {
		super(openHelper);
	}

	@Override
	public void delete(final Control control, final DBDeleteCallbacks<Control> callbacks) {
		// The control row is read before deleting so a full copy is available for the dependency
		// cleanup and the callback; a missing row leaves controlDeleted null.
		SelectDBTask task = new SelectDBTask(this.getOpenHelper(), "control", "control_id=?", new String[] { Long.toString(control.id) }, new DBTask.DBTaskCallbacks<Cursor>() {
			private List<Cron> cronsToRemove = new ArrayList<Cron>();
			private Control controlDeleted = null;

			@Override
			public void onBeginTransaction(SQLiteDatabase db) {}

			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
				if ( (cursor != null) && (cursor.moveToFirst()) ) {
					this.controlDeleted = new Control(cursor);
				}
				// Dependent rows are removed only when the control row was actually deleted;
				// removeNotifications returns the crons that must be stopped once the transaction
				// is done.
				Integer result = DBManager.delete(db, "control", "control_id=?", new String[] { Long.toString(control.id) });
				if (result > 0) {
					ControlManager.removeDependencies(db, this.controlDeleted);
					this.cronsToRemove = NotificationExpertManager.removeNotifications(db, this.controlDeleted);
					ControlManager.removeFrequencyDependencies(db, this.controlDeleted);
					ControlManager.removeIncontrols(db, control);
				}
			}

			@Override
			public void onCompletion(Cursor cursor) {
				if (this.controlDeleted != null) {
					Context context = ((ExpertOpenHelper)getOpenHelper()).getContext();
					// Crons are stopped only after the database work, and only when the open
					// helper has a Context.
					if (context != null) ExpertApplication.stopCrons(context, ((ExpertOpenHelper)getOpenHelper()), this.cronsToRemove);
					Log.d(CLASSTAG, "control deleted: " + this.controlDeleted.toString());
				} else {
					Log.d(CLASSTAG, "control NOT deleted");
				}
				if (callbacks != null) callbacks.dataDeleted(this.controlDeleted);
			}
		});
		// Required because this select task also deletes rows inside onPreFinalizeTransaction.
		task.setWritableDatabase(true);
		task.execute();
	}

	@Override
	public void deleteAll(DBDeleteAllCallbacks<Control> callbacks) {
	}

	@Override
	public void find(final String id, final DBFindCallbacks<Control> callbacks) {
		new SelectDBTask(this.getOpenHelper(), "control", "control_id=?", new String[] { id }, new DBTask.DBTaskCallbacks<Cursor>() {
			private Control control = null;
			@Override
			public void onBeginTransaction(SQLiteDatabase db) {}
			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
				if ( (cursor != null) && (cursor.moveToFirst()) ) {
					this.control = new Control(cursor);
					// Dependencies are loaded inside the same transaction, while the cursor still
					// points at the control row.
					ControlManager.findDependencies(db, this.control);
					Log.d(CLASSTAG, "control found: " + this.control.toString());
				}
			}
			@Override
			public void onCompletion(Cursor cursor) {
				if (this.control != null) {
					Log.d(CLASSTAG, "control found: " + this.control.toString());
				} else {
					Log.d(CLASSTAG, "control not found: " + id);
				}
				if (callbacks != null) callbacks.dataFound(this.control);
			}
		}).execute();
	}

	@Override
	public void findAll(final DBFindAllCallbacks<Control> callbacks) {
		new SelectDBTask(this.getOpenHelper(), "control", new DBTask.DBTaskCallbacks<Cursor>() {
			private List<Control> controls = new ArrayList<Control>();
			@Override
			public void onBeginTransaction(SQLiteDatabase db) {}
			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
				if ( (cursor != null) && (cursor.moveToFirst()) ) {
					do {
						Control control = new Control(cursor);
						// Each control triggers several extra queries through findDependencies
						// (hours, doctors, frequency, day rows, user), so a large table means many
						// queries.
						ControlManager.findDependencies(db, control);
						this.controls.add(control);
					} while (cursor.moveToNext());
				}
			}
			@Override
			public void onCompletion(Cursor cursor) {
				if ( (controls != null) && (!controls.isEmpty()) ) {
					if (Log.isDebugEnabled()) {
						for (Control control : controls) {
							Log.d(CLASSTAG, "control found: " + control.toString());
						}
					}
				} else {
					Log.d(CLASSTAG, "controls not found");
				}
				if (callbacks != null) callbacks.dataFound(this.controls);
			}
		}).execute();
	}

	public void findAllByUser(User user, final DBFindAllCallbacks<Control> callbacks) {
		// Same as findAll but restricted by control_user_id; only user.id is read from the
		// argument.
		new SelectDBTask(this.getOpenHelper(), "control", "control_user_id=?", new String[] { Long.toString(user.id) }, new DBTask.DBTaskCallbacks<Cursor>() {
			private List<Control> controls = new ArrayList<Control>();
			@Override
			public void onBeginTransaction(SQLiteDatabase db) {}
			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
				if ( (cursor != null) && (cursor.moveToFirst()) ) {
					do {
						Control control = new Control(cursor);
						ControlManager.findDependencies(db, control);
						this.controls.add(control);
					} while (cursor.moveToNext());
				}
			}
			@Override
			public void onCompletion(Cursor cursor) {
				if ( (controls != null) && (!controls.isEmpty()) ) {
					if (Log.isDebugEnabled()) {
						for (Control control : controls) {
							Log.d(CLASSTAG, "control found: " + control.toString());
						}
					}
				} else {
					Log.d(CLASSTAG, "controls not found");
				}
				if (callbacks != null) callbacks.dataFound(this.controls);
			}
		}).execute();
	}

	public void findIncontrolByDate(User user, final long date, final DBFindAllCallbacks<Incontrol> callbacks) {
		new SelectDBTask(this.getOpenHelper(), QUERY_FIND_INCONTROLS_BY_USER_AND_DATE, new String[] { Long.toString(user.id), Long.toString(date), Long.toString(date) }, new DBTask.DBTaskCallbacks<Cursor>() {
			private List<Incontrol> incontrols = new ArrayList<Incontrol>();
			@Override
			public void onBeginTransaction(SQLiteDatabase db) {}
			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
				if ( (cursor != null) && (cursor.moveToFirst()) ) {
					do {
						Control control = new Control(cursor);
						ControlManager.findDependencies(db, control);
						// Every joined row rebuilds its own Control and dependencies, even when
						// rows repeat one control for different hours; rows whose frequency does
						// not fall on date are dropped here. Hour(cursor) reads the hour columns
						// from the same joined row.
						if(ControlManager.filterControlByFrequency(control, date)) {
							Incontrol incontrol = new Incontrol();
							incontrol.control = control;
							incontrol.hour = new Hour(cursor);
							this.incontrols.add(incontrol);
						}
					} while (cursor.moveToNext());
				}
			}
			@Override
			public void onCompletion(Cursor cursor) {
				if ( (incontrols != null) && (!incontrols.isEmpty()) ) {
					if (Log.isDebugEnabled()) {
						for (Incontrol incontrol : incontrols) {
							Log.d(CLASSTAG, "incontrol found: " + ObjectUtils.dump(incontrol));
						}
					}
				} else {
					Log.d(CLASSTAG, "incontrols not found");
				}
				if (callbacks != null) callbacks.dataFound(this.incontrols);
			}
		}).execute();
	}

	@Override
	public void save(final Control control, final DBSaveCallbacks<Control> callbacks) {
		// The frequency row is written first, keyed on both its id and its type, so
		// control.frequency must be non-null.
		new SaveDBTask(this.getOpenHelper(), "frequency", control.frequency, "frequency_id=? AND frequency_type_id=?", new String[] { Long.toString(control.frequency.id), Long.toString(control.frequency.type)}, new DBTask.DBTaskCallbacks<Object>() {
			List<Cron> cronsToRemove = new ArrayList<Cron>();
			List<Cron> cronsToCreate = new ArrayList<Cron>();

			@Override
			public void onBeginTransaction(SQLiteDatabase db) {
				// Old notifications, frequency child rows and hour/doctor links are cleared before
				// anything is written, so the plain inserts below do not pile up duplicates; the
				// removed crons are kept so they can be stopped afterwards.
				this.cronsToRemove = NotificationExpertManager.removeNotifications(db, control);
				ControlManager.removeFrequencyDependencies(db, control);
				ControlManager.removeDependencies(db, control);
			}

			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Object result) {
				// A Long result is taken as the new frequency id; any other result leaves the
				// existing id untouched.
				if (result instanceof Long) {
					control.frequency.id = (Long)result;
				}
				// The control is saved by its id the same way, and a Long result replaces
				// control.id, which the link rows and notifications below then use.
				Object savedId = DBManager.save(db, "control", control.getContentValues(), "control_id=?", new String[] { Long.toString(control.id) });
				if (savedId instanceof Long) {
					control.id = (Long) savedId;
				}
				ControlManager.saveDependencies(db, control);
				ControlManager.saveFrequencyDependencies(db, control);
				this.cronsToCreate = NotificationExpertManager.createNotifications(db, control);
			}

			@Override
			public void onCompletion(Object result) {
				// Success is judged from the frequency save result: a Long 5 or an Integer 1
				// counts, while 0 or any other type reports dataSaved(null).
				boolean operation = false;
				if (result instanceof Long) {
					operation = ((Long) result).intValue() > 0;
				} else if (result instanceof Integer) {
					operation = ((Integer) result).intValue() > 0;
				}
				if (operation == true) {
					Log.d(CLASSTAG, "control saved: " + ObjectUtils.dump(control));
					Context context = ((ExpertOpenHelper)getOpenHelper()).getContext();
					if (context != null) {
						// The old cron set is stopped before the new set is started.
						ExpertApplication.stopCrons(context, ((ExpertOpenHelper)getOpenHelper()), this.cronsToRemove);
						ExpertApplication.startCrons(context, ((ExpertOpenHelper)getOpenHelper()), this.cronsToCreate);
					}
					if (callbacks != null) callbacks.dataSaved(control);
				} else {
					Log.d(CLASSTAG, "control NOT saved: " + ObjectUtils.dump(control));
					if (callbacks != null) callbacks.dataSaved(null);
				}
			}
		}).execute();
	}

	/**
	 * Fills the control in place: hours and doctors are appended, not replaced, so calling this
	 * twice on one object duplicates them; frequency and user are replaced only when a row is
	 * found.
	 */
	public static void findDependencies(SQLiteDatabase db, Control control) {
		String sql = "SELECT hour.* FROM control_hour INNER JOIN hour ON hour.hour_id = control_hour.control_hour_hour_id WHERE control_hour.control_hour_control_id = ?";
		Cursor cursor_hours = DBManager.select(db, sql, new String[] { Long.toString(control.id) });
		if ( (cursor_hours != null) && (cursor_hours.moveToFirst()) ) {
			do {
				control.hours.add(new Hour(cursor_hours));
			} while (cursor_hours.moveToNext());
		}
		if (cursor_hours != null) cursor_hours.close();

		String sql_doc = "SELECT doctor.* FROM doctor_control INNER JOIN doctor ON doctor.doctor_id = doctor_control.doctor_control_doctor_id WHERE doctor_control.doctor_control_control_id = ?";
		Cursor cursor_doctors = DBManager.select(db, sql_doc, new String[] { Long.toString(control.id) });
		if ( (cursor_doctors != null) && (cursor_doctors.moveToFirst()) ) {
			do {
				control.doctors.add(new Doctor(cursor_doctors));
			} while (cursor_doctors.moveToNext());
		}
		if (cursor_doctors != null) cursor_doctors.close();

		String sqlFrequency = "SELECT frequency.* FROM control INNER JOIN frequency ON frequency.frequency_id = control.control_frequency_id WHERE control.control_id = ?";
		Cursor cursor_frequency = DBManager.select(db, sqlFrequency, new String[] { Long.toString(control.id) });
		if ( (cursor_frequency != null) && (cursor_frequency.moveToFirst()) ) {
			control.frequency = new Frequency(cursor_frequency);
			cursor_frequency.close();
		}

		if (control.frequency != null) {
			// Type 3 loads weekday numbers, type 4 month days, types 1 and 2 one every-N-days
			// count taken from the first frequency_days row; other types load nothing extra.
			// Column index 1 is the second column of each day table, read as the stored value.
			switch (control.frequency.type) {
				case 3: {
					String sql_fdow = "SELECT * FROM frequency_days_of_week WHERE frequency_days_of_week_frequency_id = ?";
					Cursor cursor_fdow = DBManager.select(db, sql_fdow, new String[] { Long.toString(control.frequency.id) });
					if ( (cursor_fdow != null) && (cursor_fdow.moveToFirst()) ) {
						do {
							control.frequency.weekly.add(Integer.toString(cursor_fdow.getInt(1)));
						} while (cursor_fdow.moveToNext());
					}
					if (cursor_fdow != null) cursor_fdow.close();
					break;
				}
				case 4: {
					String sql_fdom = "SELECT * FROM frequency_days_of_month WHERE frequency_days_of_month_frequency_id = ?";
					Cursor cursor_fdom = DBManager.select(db, sql_fdom, new String[] { Long.toString(control.frequency.id) });
					if ( (cursor_fdom != null) && (cursor_fdom.moveToFirst()) ) {
						do {
							control.frequency.monthly.add(Integer.toString(cursor_fdom.getInt(1)));
						} while (cursor_fdom.moveToNext());
					}
					if (cursor_fdom != null) cursor_fdom.close();
					break;
				}
				case 1:
				case 2: {
					String sql_fd = "SELECT * FROM frequency_days WHERE frequency_days_frequency_id = ?";
					Cursor cursor_fd = DBManager.select(db, sql_fd, new String[] { Long.toString(control.frequency.id) });
					if ( (cursor_fd != null) && (cursor_fd.moveToFirst()) ) {
						control.frequency.everyNDay = cursor_fd.getInt(1);
					}
					if (cursor_fd != null) cursor_fd.close();
					break;
				}
			}
		}

		// control.user must already hold an id, since that id selects the user row that replaces
		// it.
		Cursor cursor_user = DBManager.select(db, "user", "user_id=?", new String[] { Long.toString(control.user.id) });
		if ( (cursor_user != null) && (cursor_user.moveToFirst()) ) {
			control.user = new User(cursor_user);
		}
		if (cursor_user != null) cursor_user.close();
	}

	/**
	 * Each hour and doctor link is saved with a where clause on its pair of ids, the control id
	 * plus the hour or doctor id.
	 */
	public static void saveDependencies(SQLiteDatabase db, Control control) {
		for (Hour hour : control.hours) {
			DBManager.save(db, "control_hour", control.getCHContentValues(hour), "control_hour_control_id = ? AND control_hour_hour_id = ?", new String[] { Long.toString(control.id), Long.toString(hour.id) });
		}
		for (Doctor doctor : control.doctors) {
			DBManager.save(db, "doctor_control", control.getDCContentValues(doctor), "doctor_control_doctor_id = ? AND doctor_control_control_id = ?", new String[] { Long.toString(doctor.id), Long.toString(control.id) });
		}
	}

	/**
	 * Uses plain inserts, so callers clear old rows first with removeFrequencyDependencies, as
	 * save does; types outside 1 to 4 write nothing.
	 */
	public static void saveFrequencyDependencies(SQLiteDatabase db, Control control) {
		if (control.frequency != null) {
			switch (control.frequency.type) {
				case 3: {
					for (String day : control.frequency.weekly) {
						DBManager.insert(db, "frequency_days_of_week", control.frequency.getFDOWContentValues(day));
					}
					break;
				}
				case 4: {
					for (String day : control.frequency.monthly) {
						DBManager.insert(db, "frequency_days_of_month", control.frequency.getFDOMContentValues(day));
					}
					break;
				}
				case 1:
				case 2: {
					DBManager.insert(db, "frequency_days", control.frequency.getFDContentValues());
					break;
				}
			}
		}
	}

	/**
	 * Only the link rows go; the hour and doctor rows themselves stay.
	 */
	public static void removeDependencies(SQLiteDatabase db, Control control) {
		DBManager.delete(db, "control_hour", "control_hour_control_id=?", new String[] { Long.toString(control.id) });
		DBManager.delete(db, "doctor_control", "doctor_control_control_id=?", new String[] { Long.toString(control.id) });
	}

	public static void removeIncontrols(SQLiteDatabase db, Control control) {
		DBManager.delete(db, "incontrol", "incontrol_control_id=?", new String[] { Long.toString(control.id) });
	}

	public static void removeFrequencyDependencies(SQLiteDatabase db, Control control) {
		// An id of 0 or less means the frequency was never stored, so nothing is deleted; the day
		// tables are cleared before the frequency row itself.
		if ( (control.frequency != null) && (control.frequency.id > 0) ) {
			DBManager.delete(db, "frequency_days", "frequency_days_frequency_id=?", new String[] { Long.toString(control.frequency.id) });
			DBManager.delete(db, "frequency_days_of_week", "frequency_days_of_week_frequency_id=?", new String[] { Long.toString(control.frequency.id) });
			DBManager.delete(db, "frequency_days_of_month", "frequency_days_of_month_frequency_id=?", new String[] { Long.toString(control.frequency.id) });
			DBManager.delete(db, "frequency", "frequency_id=?", new String[] { Long.toString(control.frequency.id) });
		}
	}

	/**
	 * Type 1, or type 2 with everyNDay 1, always matches; type 2 otherwise steps from dateToStart;
	 * type 3 checks the weekday; type 4 checks the day of month; any other type fails.
	 * control.frequency must be non-null.
	 */
	public static boolean filterControlByFrequency(Control control, long date) {
		boolean matches = true;

		Calendar now = Calendar.getInstance(Locale.getDefault());
		now.setTimeInMillis(date);

		if (control.frequency.type == 1 || (control.frequency.type == 2 && control.frequency.everyNDay == 1)) {
			// EVERYDAY
			// NOTHING TO CHECK - ALWAYS MATCH
		} else if (control.frequency.type == 2) {
			// EVERY N DAYS
			Calendar calStart = Calendar.getInstance(Locale.getDefault());
			calStart.setTimeInMillis(control.dateToStart);
			// Steps forward everyNDay days from dateToStart until it passes date, and matches only
			// on the exact same instant. With everyNDay 3 and date six days after the start at the
			// same time, the steps are 0, 3, 6, and day 6 matches; at seven days the steps go 0,
			// 3, 6, 9 and fail. A date at another time of day never matches.
			while(calStart.compareTo(now) != 1) {
				if(calStart.compareTo(now) == 0) {
					// MATCH
					return matches;
				}
				calStart.add(Calendar.DAY_OF_MONTH, control.frequency.everyNDay);
			}
			// NOT MATCH
			matches = false;
		} else if (control.frequency.type == 3) {
			// WEEKLY
			for (String dayOfWeek : control.frequency.weekly) {
				// Calendar.DAY_OF_WEEK counts Sunday as 1 through Saturday as 7, so a stored "2"
				// matches a Monday; a non-numeric entry makes parseInt throw
				// NumberFormatException.
				if (now.get(Calendar.DAY_OF_WEEK) == Integer.parseInt(dayOfWeek)) {
					// MATCH
					return matches;
				}
			}
			// NOT MATCH
			matches = false;
		} else if (control.frequency.type == 4) {
			// MONTHLY
			for (String dayOfMonth : control.frequency.monthly) {
				// The day of month runs from 1 to 31, so a stored "31" never matches in a 30-day
				// month.
				if (now.get(Calendar.DAY_OF_MONTH) == Integer.parseInt(dayOfMonth)) {
					// MATCH
					return matches;
				}
			}
			// NOT MATCH
			matches = false;
		} else {
			// UNKNOWN FREQUENCY TYPE - NOT MATCH
			matches = false;
		}

		return matches;
	}

}
