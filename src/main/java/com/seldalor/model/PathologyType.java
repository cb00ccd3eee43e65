/*
 * Holds a pathology type's id and name and converts it between server JSON, a request body, a
 * Parcel, a SQLite cursor row, a list item and ContentValues. The Parcel constructor and
 * writeToParcel share the same id-then-name order. The list-item path stores only id and title.
 */
package com.seldalor.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PathologyType implements Parcelable {

    private static final String CLASSTAG = PathologyType.class.getSimpleName();

    public long id;
    public String name;

    public PathologyType(){}

    public PathologyType(long id){
        this.id = id;
    }

    /**
     * Only the id is taken from the JSON, so name stays null.
     */
    public PathologyType(Resources mResources, JSONObject object) throws JSONException {
        this.id = (object.has("id") && !object.isNull("id")) ? object.getLong("id") : 0;
    }

    /**
     * Sends only the name and device details. The id is not included.
     */
    public JSONObject getJSON(Context c) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("nombre", this.name);

            jsonObject.put("device", LIUtils.getDensityPlatform(c));
            jsonObject.put("device_id", LIUtils.getAndroidID(c));
        } catch (JSONException e) {
            Log.d(CLASSTAG, e.getMessage(), e);
        }

        return jsonObject;
    }
    /**
     * Reads id and then name, the same order writeToParcel writes them.
     */
    public PathologyType(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
    }

    /**
     * The cursor must be positioned on a row that has pt_id and pt_name columns.
     */
    public PathologyType(Cursor mCursor) {
        this.id = mCursor.getLong(mCursor.getColumnIndex("pt_id"));
        this.name = mCursor.getString(mCursor.getColumnIndex("pt_name"));
    }

    /**
     * name comes from the title, which writeToListItem sets to the upper-cased name plus a
     * trailing space.
     */
    public PathologyType(LIListItem item) {
        this.id = Long.parseLong(item.getAttribute("id"));
        this.name = item.getTitle();
    }

    public LIListItem writeToListItem() {
        LIListItem item = new LIListItem();
        item.setTitle((this.name + " ").toUpperCase());
        item.getAttributes().put("id", Long.toString(this.id));
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeLong(this.id);
        out.writeString(this.name);
    }

    /**
     * Android uses this static field to rebuild PathologyType instances, including the one nested
     * inside a Pathology parcel.
     */
    public static final Parcelable.Creator<PathologyType> CREATOR
            = new Parcelable.Creator<PathologyType>() {
        public PathologyType createFromParcel(Parcel in) {
            return new PathologyType(in);
        }

        public PathologyType[] newArray(int size) {
            return new PathologyType[size];
        }
    };

    /**
     * pt_id is written only for a positive id, so a type with id 0 produces a row without an
     * explicit key.
     */
    public ContentValues getContentValues(){
        ContentValues contentValues = new ContentValues();
        if( this.id > 0 ) contentValues.put("pt_id", this.id);
        contentValues.put("pt_name", this.name);
        return contentValues;
    }
}
