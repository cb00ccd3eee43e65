/*
 * Reads amount types from the amount_type table, ordered by amount_type_order, and hands them to
 * caller callbacks; delete, deleteAll and save have empty bodies here. Each query builds an
 * anonymous callback object whose field is filled while the cursor is positioned in
 * onPreFinalizeTransaction and read later in onCompletion, so results reach the caller only
 * through that second hook.
 */
package com.seldalor.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldalor.model.AmountType;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.db.task.DBTask;
import com.ixvario.commons.db.task.SelectDBTask;

import java.util.ArrayList;
import java.util.List;

public class AmountTypeManager extends DBManager<AmountType> {

	private final static String CLASSTAG = AmountTypeManager.class.getSimpleName();

	public AmountTypeManager(SQLiteOpenHelper openHelper) {
		super(openHelper);
	}

	@Override
	public void delete(AmountType data, DBDeleteCallbacks<AmountType> callbacks) {
	}

	@Override
	public void deleteAll(DBDeleteAllCallbacks<AmountType> callbacks) {
	}

	@Override
	public void find(final String id, final DBFindCallbacks<AmountType> callbacks) {
		// Only the first matching row is mapped; when no row matches, amountType stays null and
		// dataFound receives null.
		new SelectDBTask(this.getOpenHelper(), "amount_type", "amount_type_id=?", new String[] { id }, null, null, "amount_type_order", new DBTask.DBTaskCallbacks<Cursor>() {
			private AmountType amountType = null;
			@Override
			public void onBeginTransaction(SQLiteDatabase db) {}
			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
				if ( (cursor != null) && (cursor.moveToFirst()) ) {
					this.amountType = new AmountType(cursor);
				}
			}
			@Override
			public void onCompletion(Cursor cursor) {
				if (this.amountType != null) Log.d(CLASSTAG, "amountType found: " + this.amountType.toString());
				if (callbacks != null) callbacks.dataFound(this.amountType);
			}
		}).execute();

	}

	@Override
	public void findAll(final DBFindAllCallbacks<AmountType> callbacks) {
		new SelectDBTask(this.getOpenHelper(), "amount_type", null, null, null, null, "amount_type_order", new DBTask.DBTaskCallbacks<Cursor>() {
			// Starts empty rather than null, so a table with no rows reaches the caller as an
			// empty list.
			private List<AmountType> amountTypes = new ArrayList<AmountType>();
			@Override
			public void onBeginTransaction(SQLiteDatabase db) {}
			@Override
			public void onPreFinalizeTransaction(SQLiteDatabase db, Cursor cursor) {
				if ( (cursor != null) && (cursor.moveToFirst()) ) {
					// The do/while after moveToFirst copies each row into an AmountType while the
					// cursor sits on it.
					do {
						AmountType amountType = new AmountType(cursor);
						this.amountTypes.add(amountType);
					} while (cursor.moveToNext());
				}
			}
			@Override
			public void onCompletion(Cursor cursor) {
				if ( (this.amountTypes != null) && (!this.amountTypes.isEmpty()) ) {
					// The debug check avoids building a log string for every row when debug output
					// is off.
					if (Log.isDebugEnabled()) {
						for (AmountType amountType : this.amountTypes) {
							Log.d(CLASSTAG, "amountType found: " + amountType.toString());
						}
					}
				}
				if (callbacks != null) callbacks.dataFound(this.amountTypes);
			}
		}).execute();
	}

	@Override
	public void save(AmountType data, DBSaveCallbacks<AmountType> callbacks) {
	}

}
