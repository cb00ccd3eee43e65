/*
 * Reads the pathology_type table through SelectDBTask objects, following the same callback pattern
 * as the pathology manager. Rows are turned into PathologyType objects in onPreFinalizeTransaction
 * and kept in a field of the anonymous callbacks object. That field is then handed to the caller
 * in onCompletion. Besides lookup by id and a full listing, FIND_ALL_NOT_USED lists the types a
 * given user has not yet tied to any medication.
 */
package com.seldalor.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldalor.model.PathologyType;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.db.task.DBTask;
import com.ixvario.commons.db.task.SelectDBTask;
import com.ixvario.commons.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class PathologyTypeManager extends DBManager<PathologyType> {

    private static final String CLASSTAG = PathologyTypeManager.class.getSimpleName();

    /**
     * Returns types whose pt_id is not among the pathology_type_id values of this user's
     * pathologies that have at least one medication_pathology row. The inner join drops
     * pathologies with no links, so their type still counts as not used. GROUP BY folds the
     * several links of one pathology into one row. Example: pathology A (type 3) with two
     * medications and pathology B (type 5) with none give a subquery result of 3 once, so type 5
     * is still listed.
     */
    private static final String FIND_ALL_NOT_USED = "SELECT pathology_type.* " +
            "FROM pathology_type " +
            "WHERE pathology_type.pt_id " +
            "NOT IN (" +
                "SELECT pathology.pathology_type_id " +
                "FROM medication_pathology INNER JOIN pathology " +
                "ON pathology.pathology_id = medication_pathology.medication_pathology_pathology_id " +
                "WHERE pathology.pathology_user_id = ? " +
                "GROUP BY medication_pathology.medication_pathology_pathology_id" +
            ")";

    public PathologyTypeManager(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

    /**
     * The id string is the bind argument for pt_id. Only the first matching row is read, and
     * dataFound(null) is sent when nothing matched.
     */
    @Override
    public void find(String id, final DBFindCallbacks<PathologyType> callbacks) {
        new SelectDBTask(
                this.getOpenHelper(),
                "pathology_type",
                "pt_id=?",
                new String[]{ id },
                new DBTask.DBTaskCallbacks<Cursor>() {
                    // Carries the row read in onPreFinalizeTransaction over to onCompletion; it
                    // stays null on an empty cursor.
                    private PathologyType pathologyType = null;

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {}

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
                        if (null != cursor && cursor.moveToFirst()) {
                            pathologyType = new PathologyType(cursor);
                        }
                    }

                    @Override
                    public void onCompletion(Cursor cursor) {
                        if (null != pathologyType) {
                            Log.d(CLASSTAG, "pathologyType found: " + ObjectUtils.dump(pathologyType));
                            if (callbacks != null) callbacks.dataFound(pathologyType);
                        } else {
                            Log.d(CLASSTAG, "pathologyType not found");
                            if (callbacks != null) callbacks.dataFound(null);
                        }
                    }
                }
        ).execute();
    }

    /**
     * Lists every pathology_type row with no filter. The list passed to dataFound is empty, not
     * null, when the table is empty.
     */
    @Override
    public void findAll(final DBFindAllCallbacks<PathologyType> callbacks) {
        new SelectDBTask(
                this.getOpenHelper(),
                "pathology_type",
                new DBTask.DBTaskCallbacks<Cursor>() {
                    private List<PathologyType> pathologyTypes = new ArrayList<PathologyType>();

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {}

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
                        if (null != cursor && cursor.moveToFirst()) {
                            do {
                                PathologyType pathologyType = new PathologyType(cursor);
                                pathologyTypes.add(pathologyType);
                            } while (cursor.moveToNext());
                        }
                    }

                    @Override
                    public void onCompletion(Cursor cursor) {
                        if (pathologyTypes != null && !pathologyTypes.isEmpty()) {
                            // Checking isDebugEnabled first skips building per-row log strings
                            // when debug output is off.
                            if (Log.isDebugEnabled()) {
                                for (PathologyType pathologyType : pathologyTypes) {
                                    Log.d(CLASSTAG, "pathologyType found: " + pathologyType.toString());
                                }
                            }
                        } else {
                            Log.d(CLASSTAG, "pathologyType not found");
                        }
                        if (callbacks != null) callbacks.dataFound(pathologyTypes);
                    }
                }
        ).execute();
    }

    /**
     * Passes the raw FIND_ALL_NOT_USED query and its bind arguments to SelectDBTask instead of a
     * table name. The single placeholder sits inside the subquery and takes user.id, so user must
     * not be null.
     */
    public void findAllNotUsed(User user, final DBFindAllCallbacks<PathologyType> callbacks) {
        new SelectDBTask(
                this.getOpenHelper(),
                FIND_ALL_NOT_USED,
                new String[]{ Long.toString(user.id) },
                new DBTask.DBTaskCallbacks<Cursor>() {
                    // Collects the rows across the two callbacks; it is created empty, so the
                    // caller receives an empty list rather than null when every type is in use.
                    private List<PathologyType> pathologyTypes = new ArrayList<PathologyType>();

                    @Override
                    public void onBeginTransaction(SQLiteDatabase db) {}

                    @Override
                    public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
                        if (null != cursor && cursor.moveToFirst()) {
                            do {
                                PathologyType pathologyType = new PathologyType(cursor);
                                pathologyTypes.add(pathologyType);
                            } while (cursor.moveToNext());
                        }
                    }

                    @Override
                    public void onCompletion(Cursor cursor) {
                        if (pathologyTypes != null && !pathologyTypes.isEmpty()) {
                            if (Log.isDebugEnabled()) {
                                for (PathologyType pathologyType : pathologyTypes) {
                                    Log.d(CLASSTAG, "pathologyType found: " + pathologyType.toString());
                                }
                            }
                        } else {
                            Log.d(CLASSTAG, "pathologyType not found");
                        }
                        if (callbacks != null) callbacks.dataFound(pathologyTypes);
                    }
                }
        ).execute();
    }

    @Override
    public void delete(final PathologyType pathologyType, final DBDeleteCallbacks<PathologyType> callbacks) {
    }

    @Override
    public void deleteAll(DBDeleteAllCallbacks<PathologyType> callbacks) {
    }

    @Override
    public void save(final PathologyType pathologyType, final DBSaveCallbacks<PathologyType> callbacks) {
    }

}
