/*
 * Converts an object into ContentValues for a database write, and its Creator rebuilds an object
 * from a Cursor row.
 */
package com.ixvario.commons.db;

import android.content.ContentValues;
import android.database.Cursor;

public interface DatabaseParcelable {

    ContentValues readContentValues();

    interface Creator<T> {
        T createFromCursor(Cursor c);
    }

}
