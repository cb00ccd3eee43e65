/*
 * Stores doctors in SQLite along with their medication and control links and their user, and
 * mirrors each doctor's appointment into the device calendar. The find methods run a SelectDBTask
 * whose callbacks build Doctor objects inside the transaction and then load their links through
 * findDependencies. Save and delete run tasks that rewrite join rows, notification crons and
 * calendar events around the doctor row itself. During save, join rows are rebuilt as a whole:
 * removeDependencies clears them and saveDependencies writes them back from the doctor's lists.
 * Results reach the caller only through the callbacks passed in, from onCompletion.
 */
package com.seldalor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CalendarContract;

import com.seldalor.ExpertApplication;
import com.seldalor.R;
import com.seldalor.calendar.task.CalendarManager;
import com.seldalor.model.Control;
import com.seldalor.model.Doctor;
import com.seldalor.model.Medication;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.db.task.DBTask.DBTaskCallbacks;
import com.ixvario.commons.db.task.SaveDBTask;
import com.ixvario.commons.db.task.SelectDBTask;
import com.ixvario.commons.util.ObjectUtils;
import com.ixvario.cron.model.Cron;

import java.util.ArrayList;
import java.util.List;

/**
 * Each asynchronous method builds a task against the helper given to the constructor. The context
 * for calendar and cron work is read from that helper cast to ExpertOpenHelper, so a helper of
 * another type fails with a ClassCastException at that cast.
 */
public class DoctorManager extends DBManager<Doctor> {

	// Debugging
	private static final String CLASSTAG = DoctorManager.class.getSimpleName();

	public DoctorManager(SQLiteOpenHelper openHelper) {
		super(openHelper);
	}

	/**
	 * Fills in a doctor already read from the doctor table. Medications and controls are appended
	 * to the existing lists through their join tables. doctor.user must be non-null with its id
	 * set, and it is replaced by the full user row. If no user row matches, the old user object
	 * stays. Each call runs three queries, so loading N doctors costs 3N extra queries.
	 */
	public static void findDependencies(SQLiteDatabase db, Doctor doctor) {
		String sql_med = ""
				+ "SELECT medication.* FROM doctor_medication "
				+ "INNER JOIN medication "
				+ "ON medication.medication_id = doctor_medication.doctor_medication_medication_id "
				+ "WHERE doctor_medication.doctor_medication_doctor_id = ?";
		// The doctor id is bound as a string argument, and each cursor is closed after reading,
		// including when it has no rows.
		Cursor cursorMedications = DBManager.select(db, sql_med, new String[] { Long.toString(doctor.id) });
		if (cursorMedications != null && cursorMedications.moveToFirst()) {
			do {
				doctor.medications.add(new Medication(cursorMedications));
			} while (cursorMedications.moveToNext());
		}
		if (cursorMedications != null) {
			cursorMedications.close();
		}
		String sql_ctrl = "SELECT control.* FROM doctor_control "
				+ "INNER JOIN control ON control.control_id = doctor_control.doctor_control_control_id "
				+ "WHERE doctor_control.doctor_control_doctor_id = ?";
		Cursor cursorControls = DBManager.select(db, sql_ctrl, new String[] { Long.toString(doctor.id) });
		if (cursorControls != null && cursorControls.moveToFirst()) {
			do {
				doctor.controls.add(new Control(cursorControls));

			} while (cursorControls.moveToNext());
		}
		if (cursorControls != null) {
			cursorControls.close();
		}
		// Get user
		Cursor cursorUser = DBManager.select(db, "user", "user_id=?",
				new String[] { Long.toString(doctor.user.id) });
		if (cursorUser != null && cursorUser.moveToFirst()) {
			doctor.user = new User(cursorUser);
		}
		if (cursorUser != null) {
			cursorUser.close();
		}
	}

	/**
	 * Deletes only the join rows linking this doctor to medications and controls; the medication
	 * and control rows themselves stay.
	 */
	public static void removeDependencies(SQLiteDatabase db, Doctor doctor) {
		// delete doctor's medications
		DBManager.delete(db, "doctor_medication", "doctor_medication_doctor_id=?", new String[] { Long.toString(doctor.id) });
		// delete doctor's controls
		DBManager.delete(db, "doctor_control", "doctor_control_doctor_id=?", new String[] { Long.toString(doctor.id) });
	}

	/**
	 * Writes one join row per listed medication and control, matched on the doctor and item id
	 * pair. doctor.id must already hold the saved id; save calls this only after it has copied a
	 * new insert id onto the doctor.
	 */
	public static void saveDependencies(SQLiteDatabase db, Doctor doctor) {
		for (Medication medication : doctor.medications) {
			DBManager.save(db, "doctor_medication", medication.getDMContentValues(doctor),
					"doctor_medication_doctor_id = ? AND doctor_medication_medication_id = ?", new String[] {
							Long.toString(doctor.id), Long.toString(medication.id) });
		}
		for (Control control : doctor.controls) {
			DBManager.save(db, "doctor_control", control.getDCContentValues(doctor),
					"doctor_control_doctor_id = ? AND doctor_control_control_id = ?", new String[] {
							Long.toString(doctor.id), Long.toString(control.id) });
		}
	}

	/**
	 * With the calendar flag set, creates or updates a one-hour event at doctor.date and stores
	 * the returned event id back on the doctor. With the flag cleared, it deletes any existing
	 * event but leaves doctor.eventId as it was.
	 */
	public static void saveGoogleCalendar(Context context, Doctor doctor) {
		if (null != doctor) {
			if (doctor.calendar) {
				CalendarManager.CalendarEvent calendarEvent = new CalendarManager.CalendarEvent();
				calendarEvent.eventId = doctor.eventId;
				// The title argument is the type name and the doctor's name joined by a space. For
				// a type of 0 or below the type name is skipped, so the argument starts with a
				// space.
				calendarEvent.title = String.format(context.getResources().getString(R.string.date_doctor_title),
						(new StringBuilder()).append( doctor.type > 0 ? doctor.getTypeName() : "").append(" ").append(doctor.name).toString());
				calendarEvent.description = context.getResources().getString(R.string.date_doctor_message);
				calendarEvent.location = "seldaLor";
				calendarEvent.eventStart = doctor.date;
				// 3600000 ms is 60 × 60 × 1000, which places the end one hour after the start.
				calendarEvent.eventEnd = doctor.date + 3600000L;
				// Two alert reminders are added: one at the start time (0 minutes) and one 15
				// minutes before it.
				CalendarManager.CalendarReminder reminder1 = new CalendarManager.CalendarReminder();
				reminder1.method = CalendarContract.Reminders.METHOD_ALERT;
				reminder1.minutes = 0;
				CalendarManager.CalendarReminder reminder2 = new CalendarManager.CalendarReminder();
				reminder2.method = CalendarContract.Reminders.METHOD_ALERT;
				reminder2.minutes = 15;
				calendarEvent.reminders.add(reminder1);
				calendarEvent.reminders.add(reminder2);
				doctor.eventId = CalendarManager.saveCalendarEvent(context, calendarEvent);
			} else {
				if (doctor.eventId > 0) {
					CalendarManager.deleteCalendarEvent(context, doctor.eventId);
				}
			}
		}
	}

	/**
	 * Unlike saveGoogleCalendar, this ignores the calendar flag and deletes whenever an event id
	 * above zero is stored.
	 */
	public static void removeGoogleCalendar(Context context, Doctor doctor) {
		if (null != doctor && doctor.eventId > 0) {
			CalendarManager.deleteCalendarEvent(context, doctor.eventId);
		}
	}

	@Override
	public void delete(final Doctor doctor, final DBDeleteCallbacks<Doctor> callbacks) {
		// Reads the doctor row first, so the callbacks can report, unschedule and unlink the
		// stored doctor rather than the caller's copy.
		new SelectDBTask(getOpenHelper(), "doctor", "doctor_id=?", new String[] { Long.toString(doctor.id) },
				new DBTaskCallbacks<Cursor>() {

					// Both fields are filled inside the transaction and read later in
					// onCompletion.
					private Cron cronToRemove = null;
					private Doctor doctorDeleted = null;

					@Override
					public void onBeginTransaction(SQLiteDatabase db) {
					}

					@Override
					public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
						if (cursor != null && cursor.moveToFirst()) {
							this.doctorDeleted = new Doctor(cursor);
						}
						// Links and the notification are removed only when the doctor row delete
						// reports at least one row. The returned cron is kept so it can be stopped
						// after the transaction ends.
						if (DBManager.delete(db, "doctor", "doctor_id=?", new String[] { Long.toString(doctor.id) }) > 0) {
							DoctorManager.removeDependencies(db, doctorDeleted);
							this.cronToRemove = NotificationExpertManager.removeNotification(db, doctorDeleted);
						}
					}

					@Override
					public void onCompletion(Cursor result) {
						// A null here means the select found no row, and the callback then
						// receives null.
						if (null != doctorDeleted) {
							Context context = ((ExpertOpenHelper) getOpenHelper()).getContext();
							if (null != context) {
								// Stop cron notifications
								ExpertApplication.stopCron(context, (ExpertOpenHelper) getOpenHelper(),
										this.cronToRemove);
							}
							// Remove google calendar if needed
							DoctorManager.removeGoogleCalendar(((ExpertOpenHelper) getOpenHelper()).getContext(),doctorDeleted);
							Log.d(CLASSTAG, "doctor deleted: " + doctorDeleted.toString());
							if (null != callbacks) {
								callbacks.dataDeleted(doctorDeleted);
							}
						} else {
							Log.d(CLASSTAG, "doctor NOT deleted");
							if (null != callbacks) {
								callbacks.dataDeleted(null);
							}
						}
					}
				}).execute();
	}

	@Override
	public void deleteAll(DBDeleteAllCallbacks<Doctor> callbacks) {
	}

	@Override
	public void find(String id, final DBFindCallbacks<Doctor> callbacks) {
		// The id string is bound unchanged as the doctor_id argument.
		new SelectDBTask(getOpenHelper(), "doctor", "doctor_id=?", new String[] { id },
				new DBTaskCallbacks<Cursor>() {

					private Doctor doctor = null;

					@Override
					public void onBeginTransaction(SQLiteDatabase db) {
					}

					@Override
					public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor data) {
						if (data != null && data.moveToFirst()) {
							doctor = new Doctor(data);

							// Dependencies are loaded on the same database handle, inside the
							// task's transaction.
							DoctorManager.findDependencies(db, doctor);
						}
					}

					@Override
					public void onCompletion(Cursor result) {
						if (null != doctor) {
							Log.d(CLASSTAG, "doctor found: " + doctor.toString());
						} else {
							Log.d(CLASSTAG, "doctor not found: " + id);
						}
						if (null != callbacks) {
							// Receives null when no row matched.
							callbacks.dataFound(doctor);
						}
					}
				}).execute();
	}

	@Override
	public void findAll(final DBFindAllCallbacks<Doctor> callbacks) {
		// No filter is given, so every doctor row is read, each with its dependencies.
		new SelectDBTask(getOpenHelper(), "doctor", new DBTaskCallbacks<Cursor>() {

			private List<Doctor> doctors = new ArrayList<Doctor>();

			@Override
			public void onBeginTransaction(SQLiteDatabase db) {
			}

			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor data) {
				if (data != null && data.moveToFirst()) {
					do {
						Doctor doctor = new Doctor(data);
						DoctorManager.findDependencies(db, doctor);
						doctors.add(doctor);
					} while (data.moveToNext());
				}
			}

			@Override
			public void onCompletion(Cursor result) {
				if (null != doctors && !doctors.isEmpty()) {
					if (Log.isDebugEnabled()) {
						for (Doctor doctor : doctors) {
							Log.d(CLASSTAG, "doctor found: " + doctor.toString());
						}
					}
				} else {
					Log.d(CLASSTAG, "doctors not found");
				}
				if (null != callbacks) {
					// The list is never null; an empty list means no doctors were found.
					callbacks.dataFound(doctors);
				}
			}
		}).execute();
	}
	
	public void findAllByUser(User user, final DBFindAllCallbacks<Doctor> callbacks) {
		// Works like findAll but is limited to rows whose doctor_user_id equals user.id.
		new SelectDBTask(getOpenHelper(), "doctor", "doctor_user_id=?",
				new String[] { Long.toString(user.id) }, new DBTaskCallbacks<Cursor>() {

					private List<Doctor> doctors = new ArrayList<Doctor>();

					@Override
					public void onBeginTransaction(SQLiteDatabase db) {
					}

					@Override
					public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor data) {
						if (null != data && data.moveToFirst()) {
							do {
								Doctor doctor = new Doctor(data);
								DoctorManager.findDependencies(db, doctor);
								doctors.add(doctor);
							} while (data.moveToNext());
						}
					}

					@Override
					public void onCompletion(Cursor result) {
						if (null != doctors && !doctors.isEmpty()) {
							if (Log.isDebugEnabled()) {
								for (Doctor doctor : doctors) {
									Log.d(CLASSTAG, "doctor found: " + doctor.toString());
								}
							}
						} else {
							Log.d(CLASSTAG, "doctors not found");
						}
						if (null != callbacks) {
							callbacks.dataFound(doctors);
						}
					}
				}).execute();
	}

	@Override
	public void save(final Doctor doctor, final DBSaveCallbacks<Doctor> callbacks) {
		// The result handed to the callbacks decides the outcome. A Long result is taken as the
		// doctor's new id, and a Long or Integer above zero means success.
		new SaveDBTask(getOpenHelper(), "doctor", doctor, "doctor_id=?", new String[] { Long.toString(doctor.id) },
				new DBTaskCallbacks<Object>() {

					Cron cronToRemove = null;
					Cron cronToCreate = null;

					@Override
					public void onBeginTransaction(SQLiteDatabase db) {
						Context context = ((ExpertOpenHelper) getOpenHelper()).getContext();
						if (null != context) {
							DoctorManager.saveGoogleCalendar(context, doctor);
						}
						cronToRemove = NotificationExpertManager.removeNotification(db, doctor);
						cronToCreate = NotificationExpertManager.createNotification(db, doctor);
						DoctorManager.removeDependencies(db, doctor);
					}

					@Override
					public void onPreFinalizeTransaction(SQLiteDatabase db, Object result) {
						if (result instanceof Long) {
							// Copying the new id here is what lets saveDependencies write join
							// rows for a doctor that was just inserted.
							doctor.id = (Long) result;
						}
						DoctorManager.saveDependencies(db, doctor);
					}

					@Override
					public void onCompletion(Object result) {
						// For example, a Long 5 or an Integer 1 counts as success. A value of 0, a
						// negative value or any other result type counts as failure, and the
						// callback then receives null.
						boolean operation = false;
						if (result instanceof Long) {
							operation = ((Long) result).intValue() > 0 ? true : false;
						} else if (result instanceof Integer) {
							operation = ((Integer) result).intValue() > 0 ? true : false;
						}
						if (operation) {
							Log.d(CLASSTAG, "doctor saved: " + ObjectUtils.dump(doctor));
							Context context = ((ExpertOpenHelper) getOpenHelper()).getContext();
							// Crons change only after a successful save and only when a context
							// exists. The old cron is stopped first, then the new one is started.
							if (null != context) {
								// Stop old doctor cron if exists
								ExpertApplication.stopCron(context, (ExpertOpenHelper) getOpenHelper(),
										this.cronToRemove);
								// Start new doctor cron
								ExpertApplication.startCron(context, (ExpertOpenHelper) getOpenHelper(),
										this.cronToCreate);
							}
							if (null != callbacks) {
								callbacks.dataSaved(doctor);
							}
						} else {
							Log.d(CLASSTAG, "doctor NOT saved: " + ObjectUtils.dump(doctor));
							if (null != callbacks) {
								callbacks.dataSaved(null);
							}
						}
					}
				}).execute();
	}

}
