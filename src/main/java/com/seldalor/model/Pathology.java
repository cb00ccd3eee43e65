/*
 * Models a pathology with a name, a type, an owning user and a list of medications. It converts
 * the pathology to and from SQLite rows, list items, server JSON and Parcels, and can turn it into
 * a PSDData entry. writeToListItem packs the medications into four pipe-delimited attributes,
 * which the list-item constructor splits back by position. Several constructors fill only some
 * fields and leave type, user or medications at their defaults. getPSDData looks up the type id in
 * the static mapPSDCodes table to decide whether any entry is added.
 */
package com.seldalor.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.util.LIUtils;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.util.StringUtils;
import com.ixvario.commons.util.Utils;

import es.in2.ticsalut.services.models.PSDData;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Pathology implements Parcelable {

    private static final String CLASSTAG = Pathology.class.getSimpleName();

    public long id;
    public String name;
    public List<Medication> medications = new ArrayList<Medication>();
    public PathologyType type = new PathologyType();
    public Pathology() {
    }
    public User user = new User();

    /**
     * The read order must mirror writeToParcel: id, name, medications, type, user.
     */
    public Pathology(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        // Appends into the already initialised medications list, using Medication.CREATOR to
        // rebuild each element.
        in.readTypedList(this.medications, Medication.CREATOR);
        this.type = in.readParcelable(PathologyType.class.getClassLoader());
        this.user = in.readParcelable(User.class.getClassLoader());
    }

    /**
     * A static, mutable table from pathology type id (1 through 16) to a code string, filled by
     * instance-initialiser blocks. LinkedHashMap keeps insertion order. getPSDData reads it.
     */
    public static Map<Integer, String> mapPSDCodes = new LinkedHashMap<Integer, String>(){
        { put(1,"26929004"); }
        { put(2,"48694002"); }
        { put(3,"69896004"); }
        { put(4,"396275006"); }
        { put(5,"195967001"); }
        { put(6,"35489007"); }
        { put(7,"73211009"); }
        { put(8,"84757009"); }
        { put(9,"13645005"); }
        { put(10,"38341003"); }
        { put(11,"13644009"); }
        { put(12,"84114007"); }
        { put(13,"42399005"); }
        { put(14,"37796009"); }
        { put(15,"64859006"); }
        { put(16,"49049000"); }
    };

    public Pathology(long id){
        this.id = id;
    }

    /**
     * The cursor must already be positioned on a row that has these four columns. Only the ids are
     * set on type and user, and medications stays empty.
     */
    public Pathology(Cursor mCursor) {
        this.id = mCursor.getLong(mCursor.getColumnIndex("pathology_id"));
        this.name = mCursor.getString(mCursor.getColumnIndex("pathology_name"));
        this.type.id = mCursor.getLong(mCursor.getColumnIndex("pathology_type_id"));
        this.user.id = mCursor.getLong(mCursor.getColumnIndex("pathology_user_id"));
    }

    /**
     * Restores id, name and medications, but not type or user. name is taken from the title, and
     * writeToListItem sets the title to the upper-cased name plus a trailing space, so the
     * original case does not come back.
     */
    public Pathology(LIListItem item) {
        this.id = Long.parseLong(item.getAttribute("id"));
        this.name = item.getTitle();
        // split takes a regex, so the pipe is escaped. Trailing empty strings are dropped: "3|7|"
        // splits to ["3", "7"]. The four arrays are read by the same index, so the other three
        // need at least as many entries as arrayIds.
        String[] arrayIds = item.getAttribute("medicationIds").split("\\|");
        String[] arrayNames = item.getAttribute("medicationNames").split("\\|");
        String[] arrayResoucePills = item.getAttribute("resoucePills").split("\\|");
        String[] arrayResoucePillColors = item.getAttribute("resourcePillColors").split("\\|");
        for(int i = 0 ; i < arrayIds.length ; i++){
            // Skips entries that fail Utils.hasValue, such as the single empty string produced
            // when the medicationIds attribute is "".
            if( Utils.hasValue(arrayIds[i]) ){
                Medication medication = new Medication();
                medication.id = Long.parseLong(arrayIds[i]);
                medication.name = arrayNames[i];
                medication.resourcePill = Integer.parseInt(arrayResoucePills[i]);
                medication.resourcePillColor = Integer.parseInt(arrayResoucePillColors[i]);
                this.medications.add(medication);
            }
        }
    }

    /**
     * Reads the server's keys nombre and tipo_patologia_id. Medications and user are left at their
     * defaults.
     */
    public Pathology(JSONObject object) throws JSONException {
        this.id = (object.has("id") && !object.isNull("id")) ? object.getLong("id") : 0;
        this.name = (object.has("nombre") && !object.isNull("nombre")) ? object.getString("nombre") : "";
        this.type.id = (object.has("tipo_patologia_id") && !object.isNull("tipo_patologia_id")) ? object.getLong("tipo_patologia_id") : 0;
    }

    public JSONObject getJSON(Context c) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("nombre", this.name);
            // A type id of 0 is passed as null, and org.json's put removes the key for a null
            // value, so tipo_patologia_id is left out.
            jsonObject.put("tipo_patologia_id", (this.type.id == 0) ? null : this.type.id);
            jsonObject.put("usuario_id", this.user.id);

            jsonObject.put("device", LIUtils.getDensityPlatform(c));
            jsonObject.put("device_id", LIUtils.getAndroidID(c));
        } catch (JSONException e) {
            Log.d(CLASSTAG, e.getMessage(), e);
        }

        return jsonObject;
    }

    /**
     * Medication names are lower-cased and capitalised. Subtitle lines are joined with "\n" but
     * get none after the last name, while each pipe list ends with "|". For example, two
     * medications "ASPIRIN" (id 3) and "IBUPROFEN" (id 7) give medicationIds "3|7|" and
     * medicationNames "Aspirin|Ibuprofen|".
     */
    public LIListItem writeToListItem() {
        LIListItem item = new LIListItem();
        item.setTitle((name + " ").toUpperCase());
        item.getAttributes().put("id", Long.toString(this.id));
        String subtitle = "";
        String medicationIds = "";
        String medicationNames = "";
        String resourcePills = "";
        String resourcePillColors = "";
        for(int i = 0 ; i < medications.size() ; i++){
            subtitle += StringUtils.capitalize((medications.get(i).name + ((i == medications.size() - 1) ? "" : "\n")).toLowerCase());
            medicationIds += medications.get(i).id + "|";
            medicationNames += StringUtils.capitalize(medications.get(i).name.toLowerCase()) + "|";
            resourcePills += medications.get(i).resourcePill + "|";
            resourcePillColors += medications.get(i).resourcePillColor + "|";
        }
        item.setSubtitle(subtitle);
        item.getAttributes().put("medicationIds", medicationIds);
        item.getAttributes().put("medicationNames", medicationNames);
        item.getAttributes().put("resoucePills", resourcePills);
        item.getAttributes().put("resourcePillColors", resourcePillColors);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // This order is what the Parcel constructor expects.
        out.writeLong(this.id);
        out.writeString(this.name);
        out.writeTypedList(medications);
        out.writeParcelable(this.type, 0);
        out.writeParcelable(this.user, 0);
    }

    public static final Parcelable.Creator<Pathology> CREATOR
            = new Parcelable.Creator<Pathology>() {
        public Pathology createFromParcel(Parcel in) {
            return new Pathology(in);
        }

        public Pathology[] newArray(int size) {
            return new Pathology[size];
        }
    };

    /**
     * The pathology_id column is left out when id is 0 or negative, so the row is written without
     * an explicit key.
     */
    public ContentValues getContentValues(){
        ContentValues contentValues = new ContentValues();
        if( this.id > 0 ) contentValues.put("pathology_id", this.id);
        contentValues.put("pathology_name", this.name);
        contentValues.put("pathology_type_id", this.type.id);
        contentValues.put("pathology_user_id", this.user.id);
        return contentValues;
    }

    /**
     * Builds one join-table row linking the given medication to this pathology, so this.id must
     * already hold the stored pathology id.
     */
    public ContentValues getMPContentValues(Medication medication){
        ContentValues contentValues = new ContentValues();
        contentValues.put("medication_pathology_medication_id", medication.id);
        contentValues.put("medication_pathology_pathology_id", this.id);
        return contentValues;
    }

    /**
     * Adds one entry with the fixed value "informat" at the given date, but only when the type id
     * is a key in mapPSDCodes. For example, a type id of 3 adds the code mapped to 3, while 0 or
     * 17 adds nothing. The id is cast to int before the lookup. Any exception is logged and the
     * data built so far is returned.
     */
    public PSDData getPSDData(Context context, Date date){
        PSDData psdData = new PSDData();
        try{
            int typeId = (int) this.type.id;
            if( mapPSDCodes.containsKey(typeId) ) {
                String code = mapPSDCodes.get(typeId);
                String value = "informat";
                psdData.add(code, value, date);
            }
        } catch (Exception e){
            Log.e(CLASSTAG, e.getMessage(), e);
        }
        return psdData;
    }
}
