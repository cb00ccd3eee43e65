/*
 * Wraps the pathology table and its link table medication_pathology in asynchronous task objects.
 * Each public operation builds a DeleteDBTask, SelectDBTask or SaveDBTask with an anonymous
 * callbacks object and calls execute. Link-table work (loading, writing or removing medication
 * links) runs in onPreFinalizeTransaction on the task's own database handle, before onCompletion
 * reports to the caller. For that reason the three helpers at the bottom take that db handle as a
 * parameter. Caller callbacks may be null, and every report to them is then skipped.
 */
package com.seldalor.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldalor.model.Medication;
import com.seldalor.model.Pathology;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.db.task.DBTask;
import com.ixvario.commons.db.task.DeleteDBTask;
import com.ixvario.commons.db.task.SaveDBTask;
import com.ixvario.commons.db.task.SelectDBTask;
import com.ixvario.commons.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class PathologyManager extends DBManager<Pathology> {

    /**
     * Tag passed to every Log.d call in this class.
     */
    private static final String CLASSTAG = PathologyManager.class.getSimpleName();

    public PathologyManager(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

    /**
     * Deletes the row whose pathology_id matches the object's id. The callback gets the same
     * object when at least one row was deleted, or null when none matched; for example, an id with
     * no stored row gives 0 deleted rows and dataDeleted(null).
     */
    @Override
    public void delete(final Pathology pathology, final DBDeleteCallbacks<Pathology> callbacks) {
        new DeleteDBTask(
                this.getOpenHelper(),
                "pathology",
                "pathology_id=?",
                new String[]{Long.toString(pathology.id)},
                new DBTask.DBTaskCallbacks<Integer>() {
                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Integer deletedRows) {
                        // Link rows are removed only when the pathology row itself was deleted,
                        // and on the same db handle, so both changes run inside one task.
                        if (deletedRows > 0) {
                            removeDependencies(db, pathology);
                        }
                    }

                    @Override
                    public void onCompletion(Integer deletedRows) {
                        if (deletedRows > 0) {
                            Log.d(CLASSTAG, "pathology deleted: " + pathology.toString());
                            if (callbacks != null) callbacks.dataDeleted(pathology);
                        } else {
                            Log.d(CLASSTAG, "pathology not deleted: " + pathology.toString());
                            if (callbacks != null) callbacks.dataDeleted(null);
                        }
                    }
                }
        ).execute();
    }

    @Override
    public void deleteAll(DBDeleteAllCallbacks<Pathology> callbacks) {
    }

    /**
     * The id string is passed straight in as the bind argument. Only the first matching row is
     * read, and medications are not loaded here, unlike findAllByUser.
     */
    @Override
    public void find(String id, final DBFindCallbacks<Pathology> callbacks) {
        new SelectDBTask(
                this.getOpenHelper(),
                "pathology",
                "pathology_id=?",
                new String[]{id},
                new DBTask.DBTaskCallbacks<Cursor>() {
                    // Set in onPreFinalizeTransaction and read in onCompletion, so it carries the
                    // result between the two callbacks; it stays null when no row matched.
                    private Pathology pathology = null;

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
                        // moveToFirst returns false on an empty cursor, so a missing row leaves
                        // pathology null and dataFound(null) is sent.
                        if (null != cursor && cursor.moveToFirst()) {
                            pathology = new Pathology(cursor);
                        }
                    }

                    @Override
                    public void onCompletion(Cursor cursor) {
                        if (null != pathology) {
                            Log.d(CLASSTAG, "pathology found: " + ObjectUtils.dump(pathology));
                        } else {
                            Log.d(CLASSTAG, "pathology not found");
                        }
                        if (callbacks != null) callbacks.dataFound(pathology);
                    }
                }
        ).execute();
    }

    /**
     * Reads every pathology row with no filter and without medications. The list handed to
     * dataFound is empty, not null, when the table has no rows.
     */
    @Override
    public void findAll(final DBFindAllCallbacks<Pathology> callbacks) {
        new SelectDBTask(
                this.getOpenHelper(),
                "pathology",
                new DBTask.DBTaskCallbacks<Cursor>() {
                    private List<Pathology> pathologies = new ArrayList<Pathology>();

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
                        if (null != cursor && cursor.moveToFirst()) {
                            do {
                                Pathology pathology = new Pathology(cursor);
                                pathologies.add(pathology);
                            } while (cursor.moveToNext());
                        }
                    }

                    @Override
                    public void onCompletion(Cursor cursor) {
                        if (pathologies != null && !pathologies.isEmpty()) {
                            // Checking isDebugEnabled first avoids building one log string per row
                            // when debug output is off.
                            if (Log.isDebugEnabled()) {
                                for (Pathology pathology : pathologies) {
                                    Log.d(CLASSTAG, "pathology found: " + pathology.toString());
                                }
                            }
                        } else {
                            Log.d(CLASSTAG, "pathologies not found");
                        }
                        if (callbacks != null) callbacks.dataFound(pathologies);
                    }
                }
        ).execute();
    }

    /**
     * Filters on pathology_user_id and loads each row's medications through findDependencies while
     * the cursor is still open, so every returned Pathology has its medications list filled.
     * user.id is read right away, so user must not be null.
     */
    public void findAllByUser(User user, final DBFindAllCallbacks<Pathology> callbacks) {
        new SelectDBTask(
                this.getOpenHelper(),
                "pathology",
                "pathology_user_id=?",
                new String[]{Long.toString(user.id)},
                new DBTask.DBTaskCallbacks<Cursor>() {
                    private List<Pathology> pathologies = new ArrayList<Pathology>();

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
                        if (null != cursor && cursor.moveToFirst()) {
                            do {
                                Pathology pathology = new Pathology(cursor);
                                // Runs a second query on the same db handle inside the row loop,
                                // so a user with N pathologies costs N+1 queries.
                                findDependencies(db, pathology);
                                pathologies.add(pathology);
                            } while (cursor.moveToNext());
                        }
                    }

                    @Override
                    public void onCompletion(Cursor cursor) {
                        if (pathologies != null && !pathologies.isEmpty()) {
                            if (Log.isDebugEnabled()) {
                                for (Pathology pathology : pathologies) {
                                    Log.d(CLASSTAG, "pathology found: " + pathology.toString());
                                }
                            }
                        } else {
                            Log.d(CLASSTAG, "pathologies not found");
                        }
                        if (callbacks != null) callbacks.dataFound(pathologies);
                    }
                }
        ).execute();
    }

    /**
     * SaveDBTask receives the content values together with a where clause on pathology_id.
     * onCompletion accepts a Long or an Integer result and counts it as success only when it is
     * above zero; any other type, or null, leaves the operation marked as failed.
     */
    @Override
    public void save(final Pathology pathology, final DBSaveCallbacks<Pathology> callbacks) {
        new SaveDBTask(
                this.getOpenHelper(),
                "pathology",
                pathology.getContentValues(),
                "pathology_id=?",
                new String[]{Long.toString(pathology.id)},
                new DBTask.DBTaskCallbacks<Object>() {
                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {
                    }

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Object result) {
                        // an insert returns the new row id
                        if (result instanceof Long) {
                            // A failed insert returns a non-positive id; nothing is linked then.
                            if (((Long) result).longValue() <= 0) return;
                            // The new id must be stored before saveDependencies runs, so the link
                            // rows point at the inserted row and not at the id the object held
                            // before.
                            pathology.id = (Long) result;
                        }
                        // For a non-Long result the links are written with the pathology's
                        // existing id.
                        saveDependencies(db, pathology);
                    }

                    @Override
                    public void onCompletion(Object result) {
                        // Worked cases: Long 12 → saved and dataSaved(pathology); Integer 1 →
                        // saved; Integer 0 or null → NOT saved and dataSaved(null).
                        boolean operation = false;
                        if (result instanceof Long) operation = (((Long) result).intValue() > 0) ? true : false;
                        else if (result instanceof Integer) operation = (((Integer) result).intValue() > 0) ? true : false;
                        if (operation) {
                            Log.d(CLASSTAG, "pathology saved: " + ObjectUtils.dump(pathology));
                            if (callbacks != null) callbacks.dataSaved(pathology);
                        } else {
                            Log.d(CLASSTAG, "pathology NOT saved: " + ObjectUtils.dump(pathology));
                            if (callbacks != null) callbacks.dataSaved(null);
                        }
                    }
                }
        ).execute();
    }

    /**
     * Joins medication_pathology to medication on the medication id and adds one Medication per
     * linked row. Entries already in pathology.medications are kept, so calling this twice for one
     * object appends the same medications again.
     */
    public void findDependencies(SQLiteDatabase db, Pathology pathology) {
        String sql = "SELECT medication.* FROM medication_pathology INNER JOIN medication ON medication.medication_id = medication_pathology.medication_pathology_medication_id WHERE medication_pathology.medication_pathology_pathology_id = ?";
        Cursor cursorMedications = DBManager.select(db, sql, new String[]{ Long.toString(pathology.id) });
        if (null != cursorMedications && cursorMedications.moveToFirst()) {
            do {
                pathology.medications.add(new Medication(cursorMedications));
            } while (cursorMedications.moveToNext());
        }
        // The cursor comes from DBManager.select inside this method, so it is closed here once all
        // rows are copied.
        if (null != cursorMedications) {
            cursorMedications.close();
        }
    }

    /**
     * For each medication, DBManager.save gets a where clause on both the medication id and the
     * pathology id, so that pair picks out one link row; an empty medications list writes nothing.
     * pathology.id must already be the stored row id, which is why save sets it first.
     */
    public void saveDependencies(SQLiteDatabase db, Pathology pathology) {
        for (Medication medication : pathology.medications) {
            DBManager.save(
                    db,
                    "medication_pathology",
                    pathology.getMPContentValues(medication),
                    "medication_pathology_medication_id = ? AND medication_pathology_pathology_id = ?",
                    new String[]{ Long.toString(medication.id), Long.toString(pathology.id) });
        }
    }

    /**
     * Deletes every link row for this pathology id; the medication rows themselves stay in their
     * table.
     */
    public void removeDependencies(SQLiteDatabase db, Pathology pathology) {
        DBManager.delete(
                db,
                "medication_pathology",
                "medication_pathology_pathology_id=?",
                new String[]{ Long.toString(pathology.id) });
    }

}
