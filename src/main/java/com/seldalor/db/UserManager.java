/*
 * Keeps the app's users in the "user" table on top of the shared DBManager base. Most methods
 * build a select, update, save or delete task with an anonymous callbacks object and execute it.
 * Each callbacks object does its database work in the two hooks that receive an SQLiteDatabase,
 * then reports to the caller's callback in onCompletion. When nothing matched, that report is null
 * or an empty list. Both delete paths cascade through removeDependencies, which clears a user's
 * medications, controls, doctors and pathologies and returns the crons of their notifications;
 * those crons are stopped only in onCompletion, and only when a context is available. A few
 * methods have synchronous twins that run on the calling thread.
 */
package com.seldalor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldalor.ExpertApplication;
import com.seldalor.model.Control;
import com.seldalor.model.Doctor;
import com.seldalor.model.Medication;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.db.task.DBTask;
import com.ixvario.commons.db.task.DeleteDBTask;
import com.ixvario.commons.db.task.SaveDBTask;
import com.ixvario.commons.db.task.SelectDBTask;
import com.ixvario.commons.db.task.UpdateDBTask;
import com.ixvario.commons.util.ObjectUtils;
import com.ixvario.cron.model.Cron;

import java.util.ArrayList;
import java.util.List;

/**
 * Data manager for User rows; every query targets the "user" table and identifies a row by the
 * user_id column, bound from User.id as a string.
 */
public class UserManager extends DBManager<User> {
    /**
     * Tag for every Log.d call in this class, taken from the simple class name.
     */
    private final static String CLASSTAG = UserManager.class.getSimpleName();

    /**
     * The delete paths cast this helper to ExpertOpenHelper to reach its context, so deleting
     * through a helper of another type fails with a ClassCastException.
     */
    public UserManager(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

    @Override
    public void delete(final User user, final DBDeleteCallbacks<User> callbacks) {
        // Deletes only the row whose user_id equals user.id; the Integer the task hands to the
        // hooks is the number of deleted rows.
        DeleteDBTask deleteDBTask = new DeleteDBTask(this.getOpenHelper(), "user", "user_id=?", new String[]{Long.toString(user.id)}, new DBTask.DBTaskCallbacks<Integer>() {
            // Starts empty, so onCompletion stops no crons unless the pre-finalize hook found
            // dependencies to remove.
            private List<Cron> cronsToRemove = new ArrayList<Cron>();

            @Override
            public void onBeginTransaction(SQLiteDatabase sqLiteDatabase) {

            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase writableDatabase, Integer deleted) {
                // Dependencies are removed only after the user row is known to be gone, on the
                // same writable database the task passes in; when 0 rows were deleted the
                // medication, control, doctor and pathology tables are left untouched.
                if (deleted > 0) {
                    this.cronsToRemove = UserManager.removeDependencies(((ExpertOpenHelper)getOpenHelper()).getContext(), writableDatabase, user);
                }
            }

            @Override
            public void onCompletion(Integer deleted) {
                if (deleted > 0) {
                    Context context = ((ExpertOpenHelper)getOpenHelper()).getContext();
                    if (context != null) {
                        // Crons are stopped after the task completes, not inside the hooks; a null
                        // context skips this step, but the caller is still told the user was
                        // deleted.
                        ExpertApplication.stopCrons(context, (ExpertOpenHelper)getOpenHelper(), this.cronsToRemove);
                    }
                    Log.d(CLASSTAG, "user deleted: " + user.toString());
                    if (callbacks != null) {
                        callbacks.dataDeleted(user);
                    }
                } else {
                    Log.d(CLASSTAG, "user not deleted: " + user.toString());
                    if (callbacks != null) {
                        // A null argument is how the caller tells "no row deleted" apart from
                        // success, which passes the same user object back.
                        callbacks.dataDeleted(null);
                    }
                }
            }
        });
        deleteDBTask.execute();
    }

    @Override
    public void deleteAll(final DBDeleteAllCallbacks<User> callbacks) {
        // No selection is given, so every row of "user" is deleted.
        DeleteDBTask deleteAllDBTask = new DeleteDBTask(this.getOpenHelper(), "user", new DBTask.DBTaskCallbacks<Integer>() {
            private List<User> usersToRemove = new ArrayList<User>();
            private List<Cron> cronsToRemove = new ArrayList<Cron>();

            @Override
            public void onBeginTransaction(SQLiteDatabase writableDatabase) {
                // Users are read and their dependencies removed at the start, before the delete
                // runs, because afterwards the rows can no longer be read to find each user's id.
                Cursor cursor = UserManager.selectAll(writableDatabase, "user");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            User user = new User(cursor);
                            this.usersToRemove.add(user);
                            // Each user's crons are appended to one shared list, so a single
                            // stopCrons call in onCompletion covers every deleted user.
                            List<Cron> crons = UserManager.removeDependencies(((ExpertOpenHelper)getOpenHelper()).getContext(), writableDatabase, user);
                            for (Cron cron : crons) {
                                this.cronsToRemove.add(cron);
                            }
                        } while (cursor.moveToNext());
                    }
                    // The cursor is closed even when the table was empty and the do-while never
                    // ran.
                    cursor.close();
                }
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase writableDatabase, Integer deleted) {

            }

            @Override
            public void onCompletion(Integer deleted) {
                if (deleted > 0) {
                    Context context = ((ExpertOpenHelper)getOpenHelper()).getContext();
                    if (context != null) {
                        ExpertApplication.stopCrons(context, (ExpertOpenHelper)getOpenHelper(), this.cronsToRemove);
                    }
                    Log.d(CLASSTAG, "user deleted: " + deleted);
                    if (callbacks != null) {
                        // Both branches pass the users read at the start; with an empty table,
                        // deleted is 0 and the list is empty.
                        callbacks.dataDeleted(this.usersToRemove);
                    }
                } else {
                    Log.d(CLASSTAG, "user not deleted: " + deleted);
                    if (callbacks != null) {
                        callbacks.dataDeleted(this.usersToRemove);
                    }
                }
            }
        });
        deleteAllDBTask.execute();
    }

    public void findActiveUser(final DBFindCallbacks<User> callbacks) {
        // The active flag is matched as the string "1" because selection arguments are bound as
        // strings.
        SelectDBTask selectActiveUserDBTask = new SelectDBTask(this.getOpenHelper(), "user", "user_active=?", new String[]{"1"}, new DBTask.DBTaskCallbacks<Cursor>() {

            // Filled in the pre-finalize hook while the cursor is handed over; onCompletion only
            // reports this cached value.
            private User user = null;

            @Override
            public void onBeginTransaction(SQLiteDatabase sqLiteDatabase) {

            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase sqLiteDatabase, Cursor cursor) {
                // Only the first row is turned into a User; the query has no ordering, so with
                // several active rows the returned one is whichever comes first.
                if ((cursor != null) && (cursor.moveToFirst())) {
                    this.user = new User(cursor);
                }
            }

            @Override
            public void onCompletion(Cursor cursor) {
                if (this.user != null) {
                    Log.d(CLASSTAG, "user found: " + ObjectUtils.dump(this.user));
                } else {
                    Log.d(CLASSTAG, "user not found");
                }
                // Receives null when no active user exists.
                if (callbacks != null)
                    callbacks.dataFound(this.user);
            }
        });
        selectActiveUserDBTask.execute();
    }

    @Override
    public void find(String id, final DBFindCallbacks<User> callbacks) {
        // Looks up a single user by the id string the caller passes, with no conversion or
        // validation here.
        SelectDBTask selectDBTask = new SelectDBTask(this.getOpenHelper(), "user", "user_id=?", new String[]{id}, new DBTask.DBTaskCallbacks<Cursor>() {

            private User user = null;

            @Override
            public void onBeginTransaction(SQLiteDatabase sqLiteDatabase) {

            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase sqLiteDatabase, Cursor cursor) {
                if ((cursor != null) && (cursor.moveToFirst())) {
                    this.user = new User(cursor);
                }
            }

            @Override
            public void onCompletion(Cursor cursor) {
                if (this.user != null) {
                    Log.d(CLASSTAG, "user found: " + ObjectUtils.dump(this.user));
                } else {
                    Log.d(CLASSTAG, "user not found");
                }
                if (callbacks != null)
                    callbacks.dataFound(this.user);
            }
        });
        selectDBTask.execute();
    }

    /**
     * Synchronous version of find: it queries on the calling thread and returns the first matching
     * User, or null when there is no row or the select gives no cursor.
     */
    public User findNotAsync(String id)
    {
        User user = null;
        Cursor cursor = DBManager.select(this.getOpenHelper(), "user", "user_id=?", new String[]{id});
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                user = new User(cursor);
            }
            // Closed whether or not a row was read.
            cursor.close();
        }
        return user;
    }

    @Override
    public void findAll(final DBFindAllCallbacks<User> callbacks) {
        // No selection and no ordering: every user row is read, in whatever order the query
        // yields.
        SelectDBTask selectDBTask = new SelectDBTask(this.getOpenHelper(), "user", new DBTask.DBTaskCallbacks<Cursor>() {
            private List<User> users = new ArrayList<User>();

            @Override
            public void onBeginTransaction(SQLiteDatabase sqLiteDatabase) {

            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase sqLiteDatabase, Cursor cursor) {
                // A null or empty cursor leaves the list empty rather than null.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            this.users.add(new User(cursor));
                        } while (cursor.moveToNext());
                    }
                }
            }

            @Override
            public void onCompletion(Cursor cursor) {
                // The list is created at construction and never reassigned, so the callback gets
                // an empty list, never null, when nothing is found.
                if ((this.users != null) && (!this.users.isEmpty())) {
                    // Per-user logging is skipped when debug output is off, which avoids building
                    // a string for every user.
                    if (Log.isDebugEnabled()) {
                        for (User user : this.users) {
                            Log.d(CLASSTAG, "user found: " + user.toString());
                        }
                    }
                } else {
                    Log.d(CLASSTAG, "users not found");
                }
                if (callbacks != null)
                    callbacks.dataFound(this.users);
            }
        });
        selectDBTask.execute();
    }

    public void findLoggedUsers(final DBFindAllCallbacks<User> callbacks)
    {
        // Reads users whose user_logged column is 1, ordered by user_id descending, so the highest
        // id comes first in the list.
        SelectDBTask selectDBTask = new SelectDBTask(
                this.getOpenHelper(),
                "user",
                "user_logged=?", new String[] {"1"},
                null,
                null,
                "user_id DESC",
                new DBTask.DBTaskCallbacks<Cursor>()
                {
                    private List<User> users = new ArrayList<User>();

                    @Override
                    public void onBeginTransaction(SQLiteDatabase sqLiteDatabase)
                    {
                        // This hook only logs; all reading happens in the pre-finalize hook.
                        Log.d(CLASSTAG, "onBeginTransaction");
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase sqLiteDatabase, Cursor cursor)
                    {
                        if (cursor != null)
                        {
                            if (cursor.moveToFirst())
                            {
                                do
                                {
                                    this.users.add(new User(cursor));
                                } while (cursor.moveToNext());
                            }
                        }
                    }

                    @Override
                    public void onCompletion(Cursor cursor)
                    {
                        if ((this.users != null) && (!this.users.isEmpty()))
                        {
                            if (Log.isDebugEnabled())
                            {
                                for (User user : this.users)
                                {
                                    Log.d(CLASSTAG, "user found: " + user.toString());
                                }
                            }
                        }
                        else
                        {
                            Log.d(CLASSTAG, "users not found");
                        }

                        if (callbacks != null)
                        {
                            callbacks.dataFound(this.users);
                        }
                    }
                });

        selectDBTask.execute();
    }

    public void getTicSalutUser(final DBFindCallbacks<User> callbacks) {
        // Same query shape as findLoggedUsers, but on user_ticsalut and reporting a single user.
        // Example: rows with ids 3 and 8 both flagged are read as [8, 3], and user 8 is returned.
        SelectDBTask selectDBTask = new SelectDBTask(this.getOpenHelper(), "user", "user_ticsalut=?", new String[] {"1"}, null, null, "user_id DESC", new DBTask.DBTaskCallbacks<Cursor>() {
            private List<User> users = new ArrayList<User>();

            @Override
            public void onBeginTransaction(SQLiteDatabase sqLiteDatabase) {
                Log.d(CLASSTAG, "onBeginTransaction");
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase sqLiteDatabase, Cursor cursor) {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            this.users.add(new User(cursor));
                        } while (cursor.moveToNext());
                    }
                }
            }

            @Override
            public void onCompletion(Cursor cursor) {
                if ((this.users != null) && (!this.users.isEmpty())) {
                    if (Log.isDebugEnabled()) {
                        for (User user : this.users) {
                            Log.d(CLASSTAG, "user found: " + user.toString());
                        }
                    }
                } else {
                    Log.d(CLASSTAG, "users not found");
                }
                // Only the first element is passed on; with no flagged rows the callback receives
                // null.
                User user = null;
                if ((this.users != null) && (!this.users.isEmpty())) {
                    user = this.users.get(0);
                }
                if (callbacks != null)
                    callbacks.dataFound(user);
            }
        });
        selectDBTask.execute();
    }

    /**
     * Clears the in-memory flag first, so the content values saved later reflect it. The update
     * task then sets user_ticsalut to 0 on every row, because its selection is null, before this
     * user's own row is written.
     */
    public void deactivateTicSalutUser(final User user, final DBSaveCallbacks<User> callbacks) {
        user.ticSalut = false;
        ContentValues values = new ContentValues();
        values.put("user_ticsalut", 0);
        UpdateDBTask updateDBTask = new UpdateDBTask(this.getOpenHelper(), "user", values, null, null, new DBTask.DBTaskCallbacks<Integer>() {
            @Override
            public void onBeginTransaction(SQLiteDatabase sqLiteDatabase) {
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase sqLiteDatabase, Integer integer) {
                // The user's full content values are saved by id inside the update task's hook. A
                // Long result is treated as the row id and written back to user.id, as save does.
                Object result = DBManager.save(sqLiteDatabase, "user", user.getContentValues(), "user_id=?", new String[]{Long.toString(user.id)});
                if (result instanceof Long) {
                    user.id = ((Long)result);
                }
            }

            @Override
            public void onCompletion(Integer integer) {
                // The callback always receives the user, whatever the update or save returned.
                Log.d(CLASSTAG, "user activated: " + ObjectUtils.dump(user));
                if (callbacks != null)
                    callbacks.dataSaved(user);
            }
        });
        updateDBTask.execute();
    }

    /**
     * Sets the in-memory flag, resets user_ticsalut to 0 on every row, then saves this user's
     * content values, built after the flag was set, for its id. The reset must run before the
     * save, or it would overwrite this user's row.
     */
    public void activateTicSalutUser(final User user, final DBSaveCallbacks<User> callbacks) {
        user.ticSalut = true;
        ContentValues values = new ContentValues();
        values.put("user_ticsalut", 0);
        UpdateDBTask updateDBTask = new UpdateDBTask(this.getOpenHelper(), "user", values, null, null, new DBTask.DBTaskCallbacks<Integer>() {
            @Override
            public void onBeginTransaction(SQLiteDatabase sqLiteDatabase) {
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase sqLiteDatabase, Integer integer) {

                // Runs after the column-wide update, on the same database handed to the hook, so
                // this user's row is written last.
                Object result = DBManager.save(sqLiteDatabase, "user", user.getContentValues(), "user_id=?", new String[]{Long.toString(user.id)});
                if (result instanceof Long) {
                    user.id = ((Long)result);
                }
            }

            @Override
            public void onCompletion(Integer integer) {
                Log.d(CLASSTAG, "user activated: " + ObjectUtils.dump(user));
                if (callbacks != null)
                    callbacks.dataSaved(user);
            }
        });
        updateDBTask.execute();
    }

    /**
     * Marks the user both active and logged in memory before the content values are built, so the
     * save in the hook writes both flags.
     */
    public void activateUser(final User user, final DBSaveCallbacks<User> callbacks) {
        user.active = true;
        user.logged = true;
        // Se desactivan todos los demás usuarios
        ContentValues values = new ContentValues();
        values.put("user_active", 0);
        // A null selection makes this update reach every row; saving the user afterwards leaves it
        // as the only row with user_active set, provided its content values carry the active flag.
        UpdateDBTask updateDBTask = new UpdateDBTask(this.getOpenHelper(), "user", values, null, null, new DBTask.DBTaskCallbacks<Integer>() {
            @Override
            public void onBeginTransaction(SQLiteDatabase sqLiteDatabase) {
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase sqLiteDatabase, Integer integer) {
                // If the save yields a Long, it is taken as the row id and copied to user.id, so a
                // caller holding the object sees the stored id.
                Object result = DBManager.save(sqLiteDatabase, "user", user.getContentValues(), "user_id=?", new String[]{Long.toString(user.id)});
                if (result instanceof Long) {
                    user.id = ((Long)result);
                }
            }

            @Override
            public void onCompletion(Integer integer) {
                Log.d(CLASSTAG, "user activated: " + ObjectUtils.dump(user));
                // Reports the same user object whether or not any row changed.
                if (callbacks != null)
                    callbacks.dataSaved(user);
            }
        });
        updateDBTask.execute();
    }

    /**
     * Synchronous counterpart of activateUser: it clears user_active on all rows, then updates
     * this user's row by id.
     */
    public boolean activateUserNotAsync(User user) {
        user.active = true;
        user.logged = true;
        // Se desactivan todos los demás usuarios
        ContentValues values = new ContentValues();
        values.put("user_active", 0);
        // The number of rows cleared is not checked; only the second update decides the return
        // value.
        DBManager.update(this.getOpenHelper(), "user", values, null, null);

        Integer affectedRows = DBManager.update(this.getOpenHelper(), "user", user.getContentValues(), "user_id=?", new String[]{Long.toString(user.id)});
        // True only when exactly one row matched user.id; an id with no row gives 0 and false.
        return (affectedRows.intValue() == 1);
    }

    @Override
    public void save(final User user, final DBSaveCallbacks<User> callbacks) {
        // One save task per call, selecting the row by user_id; the result type decides how
        // success is read.
        SaveDBTask saveDBTask = new SaveDBTask(this.getOpenHelper(), "user", user.getContentValues(), "user_id=?", new String[]{Long.toString(user.id)}, new DBTask.DBTaskCallbacks<Object>() {
            @Override
            public void onBeginTransaction(SQLiteDatabase sqLiteDatabase) {
            }

            @Override
            public void onPreFinalizeTransaction(SQLiteDatabase sqLiteDatabase, Object result) {
                // A Long result is taken as a row id and stored on the user before the transaction
                // finishes.
                if (result instanceof Long) {
                    user.id = ((Long)result);
                }
            }

            @Override
            public void onCompletion(Object result) {
                // Success means a positive count or id. Example: Long 12 gives true and user.id
                // becomes 12; Integer 0 gives false, and the callback receives null; any other
                // result type also counts as a failure.
                boolean operation = false;
                if (result instanceof Long) {
                    operation = (((Long)result).intValue() > 0);
                } else if (result instanceof Integer) {
                    operation = (((Integer)result).intValue() > 0);
                }
                if (operation) {
                    Log.d(CLASSTAG, "user saved: " + ObjectUtils.dump(user));
                    if (callbacks != null)
                        callbacks.dataSaved(user);
                } else {
                    Log.d(CLASSTAG, "user NOT saved: " + ObjectUtils.dump(user));
                    if (callbacks != null)
                        callbacks.dataSaved(null);
                }
            }
        });
        saveDBTask.execute();
    }

    /**
     * Static, and takes the caller's database, so it runs inside whichever task invokes it. For
     * each owned record it removes child data first and the record last, and returns the crons
     * that must be stopped afterwards. The context is needed only for doctors.
     */
    public static List<Cron> removeDependencies(Context context, SQLiteDatabase database, User user) {
        List<Cron> cronsToRemove = new ArrayList<Cron>();

        // Se eliminan todos los medicamentos
        Cursor medicationCursor = DBManager.select(database, "medication", "medication_user_id=?", new String[]{Long.toString(user.id)});
        if (medicationCursor != null) {
            if (medicationCursor.moveToFirst()) {
                // getCount is read only after moveToFirst succeeded, so the log never reports zero
                // medications.
                Log.d(CLASSTAG, "[removeDependencies] - Se van a borrar " + medicationCursor.getCount() + " medicamentos");
                do {
                    Medication medication = new Medication(medicationCursor);

                    // Se eliminan las dependencias
                    MedicationManager.removeDependencies(database, medication);
                    // The crons of removed medication notifications are collected, not stopped,
                    // because stopping happens after the transaction.
                    cronsToRemove.addAll(NotificationExpertManager.removeNotifications(database, medication));
                    MedicationManager.removeFrequencyDependencies(database, medication);
                    // Intakes and frequency data go before the medication row is deleted, since
                    // they are found through the medication object read from this cursor.
                    MedicationManager.removeIntakes(database, medication);

                    // Se elimina el medicamento
                    DBManager.delete(database, "medication", "medication_id=?", new String[]{Long.toString(medication.id)});
                } while (medicationCursor.moveToNext());
            }
            medicationCursor.close();
        }

        // Se eliminan todos los controles
        Cursor controlCursor = DBManager.select(database, "control", "control_user_id=?", new String[]{Long.toString(user.id)});
        if (controlCursor != null) {
            if (controlCursor.moveToFirst()) {
                Log.d(CLASSTAG, "[removeDependencies] - Se van a borrar " + controlCursor.getCount() + " controles");
                do {
                    Control control = new Control(controlCursor);

                    // Se eliminan las dependencias
                    ControlManager.removeDependencies(database, control);
                    // Controls follow the same order as medications: dependencies, notifications
                    // with their crons, frequency data and incontrols, then the control row
                    // itself.
                    cronsToRemove.addAll(NotificationExpertManager.removeNotifications(database, control));
                    ControlManager.removeFrequencyDependencies(database, control);
                    ControlManager.removeIncontrols(database, control);

                    // Se elimina el control
                    DBManager.delete(database, "control", "control_id=?", new String[] {Long.toString(control.id)});
                } while (controlCursor.moveToNext());
            }
            controlCursor.close();
        }

        // Se eliminan todos los doctores
        Cursor doctorCursor = DBManager.select(database, "doctor", "doctor_user_id=?", new String[]{Long.toString(user.id)});
        if (doctorCursor != null) {
            if (doctorCursor.moveToFirst()) {
                Log.d(CLASSTAG, "[removeDependencies] - Se van a borrar " + doctorCursor.getCount() + " doctores");
                do {
                    Doctor doctor = new Doctor(doctorCursor);

                    // The doctor's calendar data is removed with the context, before the doctor's
                    // rows are deleted from the database.
                    DoctorManager.removeGoogleCalendar(context, doctor);

                    // Se eliminan las dependencias
                    DoctorManager.removeDependencies(database, doctor);
                    // Each doctor contributes exactly one entry through add, unlike medications
                    // and controls, which can contribute several through addAll.
                    cronsToRemove.add(NotificationExpertManager.removeNotification(database, doctor));

                    // Se elimina el doctor
                    DBManager.delete(database, "doctor", "doctor_id=?", new String[] {Long.toString(doctor.id)});
                } while (doctorCursor.moveToNext());
            }
            doctorCursor.close();
        }

        // Se eliminan las pathologies
        DBManager.delete(database, "pathology", "pathology_user_id=?", new String[]{Long.toString(user.id)});

        // Holds the crons of every medication, control and doctor removed above, in that order; it
        // is empty when the user owned none of them.
        return cronsToRemove;
    }

}
