/*
 * Holds one medication's display data, pill look and intake schedule, and converts it to and from
 * four forms: database rows (read from a Cursor, written as ContentValues with medication_ column
 * names), feed list items, API JSON with Spanish keys, and Parcels. Schedule data such as id,
 * dates, notification flags, frequency, user and hours lives in the IntakeConfig superclass. The
 * JSON and Parcel conversions call the superclass first and then add this class's fields. Pill
 * shape and color are kept as resource and color values and turned into small API ids by their
 * position in the PillsView arrays. Join-table rows and API intake entries are built from the
 * medication's id, pathologies, doctors and hours.
 */
package com.seldalor.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldalor.R;
import com.seldalor.api.model.APIToma;
import com.seldalor.fragment.medication.PillsView;
import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DatabaseParcelable;
import com.ixvario.commons.util.StringUtils;
import com.ixvario.commons.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Medication extends IntakeConfig implements DatabaseParcelable {

	/**
	 * Log tag for the JSON and drawable errors below.
	 */
	private static final String CLASSTAG = Medication.class.getSimpleName();
	/**
	 * Only its id goes into database rows and API JSON; the Parcel carries the whole object.
	 */
	public AmountType amountType;
	/**
	 * Sent to the API as "activado"; every constructor starts it at true until the source says
	 * otherwise.
	 */
	public boolean favorite;
	public String name;
	public String photoFile;
	public String amount;
	public String anonymize;
	public String notes;
	/**
	 * Drawable resource id of the pill image; its position in PillsView.items or
	 * PillsView.pillsItems decides the API presentation and form ids.
	 */
	public int resourcePill;
	/**
	 * Color value applied as a MULTIPLY filter, and only when PillsView allows color for
	 * resourcePill.
	 */
	public int resourcePillColor;

	/**
	 * Filled by the Parcel constructor; the Cursor, list-item and JSON constructors leave both
	 * lists empty.
	 */
	public List<Pathology> pathologies;
	public List<Doctor> doctors;
	
	/**
	 * Catalogue fields; the JSON constructor reads them only when the "codigo" key is present.
	 */
	public String presentation;
	public String code;
	public String groupDescription;
	public String codeDescription;
	public boolean generic;
	
	/**
	 * Constructor
	 */
	public Medication() {
		// The lists are created here so callers can append to them without null checks.
		this.amountType = new AmountType();
		this.pathologies = new ArrayList<Pathology>();
		this.doctors = new ArrayList<Doctor>();
		this.favorite = true;
	}

	/**
	 * Keeps the given id through the superclass and sets the same defaults as the no-argument
	 * constructor.
	 */
	public Medication(long id) {
		super(id);
		this.amountType = new AmountType();
		this.pathologies = new ArrayList<Pathology>();
		this.doctors = new ArrayList<Doctor>();
		this.favorite = true;
	}

	/**
	 * Reads one row by column name, so the query must select every medication_ column used here.
	 * Pathologies and doctors are not loaded.
	 */
	public Medication(Cursor c) {
		super();
		this.amountType = new AmountType();
		this.pathologies = new ArrayList<Pathology>();
		this.doctors = new ArrayList<Doctor>();
		this.favorite = true;

		this.id = c.getLong(c.getColumnIndex("medication_id"));
		this.name = c.getString(c.getColumnIndex("medication_name"));
		this.photoFile = c.getString(c.getColumnIndex("medication_photo_file"));
		this.amount = c.getString(c.getColumnIndex("medication_amount"));
		this.amountType.id = c.getLong(c.getColumnIndex("medication_amount_type_id"));
		this.anonymize = c.getString(c.getColumnIndex("medication_anonymize"));
		this.notes = c.getString(c.getColumnIndex("medication_notes"));
		this.resourcePill = c.getInt(c.getColumnIndex("medication_resource_pill"));
		this.resourcePillColor = c.getInt(c.getColumnIndex("medication_resource_pill_color"));
		this.dateToStart = c.getLong(c.getColumnIndex("medication_date_to_start"));
		this.dateToEnd = c.getLong(c.getColumnIndex("medication_date_to_end"));
		// Flags are stored as integers: 0 reads as false and any other value as true.
		this.notification = (0 == c.getInt(c.getColumnIndex("medication_notification")) ? false : true);
		this.notificationSound = (0 == c.getInt(c.getColumnIndex("medication_notification_sound")) ? false : true);
		this.favorite = (0 == c.getInt(c.getColumnIndex("medication_favorite")) ? false : true);
		this.code = c.getString(c.getColumnIndex("medication_code"));
		this.presentation = c.getString(c.getColumnIndex("medication_presentation"));
		this.groupDescription = c.getString(c.getColumnIndex("medication_group_description"));
		this.codeDescription = c.getString(c.getColumnIndex("medication_code_description"));
		this.generic = (0 == c.getInt(c.getColumnIndex("medication_generic")) ? false : true);
		// frequency and user come from the superclass; the row keeps only their ids and the
		// frequency type.
		this.frequency.id = c.getInt(c.getColumnIndex("medication_frequency_id"));
		this.frequency.type = c.getInt(c.getColumnIndex("medication_frequency_type_id"));
		this.user.id = c.getInt(c.getColumnIndex("medication_user_id"));
	}

	/**
	 * Rebuilds the copy that writeToListItem wrote, from its string attributes. id, frequency.id
	 * and frequency.type are parsed with no null check, so a missing one throws
	 * NumberFormatException. The other attributes fall back to false, 0 or an empty string.
	 */
	public Medication(LIListItem item) {
		super();
		this.amountType = new AmountType();
		this.pathologies = new ArrayList<Pathology>();
		this.doctors = new ArrayList<Doctor>();
		this.favorite = true;

		this.id = Long.parseLong(item.getAttribute("id"));
		// The title was upper-cased with a trailing space when written, so the name read back
		// differs from the stored one.
		this.name = item.getTitle();
		this.favorite = (item.getAttribute("favorite") != null ? item.getAttribute("favorite").equals("true") : false);
		this.resourcePill = (item.getAttribute("resourcePill") != null ? Integer.parseInt(item.getAttribute("resourcePill")) : 0);
		this.resourcePillColor = (item.getAttribute("resourcePillColor") != null ? Integer.parseInt(item.getAttribute("resourcePillColor")) : 0);
		this.frequency.id = Long.parseLong(item.getAttribute("frequency.id"));
		this.frequency.type = Integer.parseInt(item.getAttribute("frequency.type"));
		this.user.id = (item.getAttribute("user.id") != null ? Long.parseLong(item.getAttribute("user.id")) : 0);
		this.user.userName = (item.getAttribute("user.userName") != null ? item.getAttribute("user.userName") : "");
		this.user.password = (item.getAttribute("user.password") != null ? item.getAttribute("user.password") : "");
	}

	/**
	 * Parses an API object; absent or null keys give empty strings or keep the defaults. Order
	 * matters: presentacion_id sets resourcePill before forma_id and color_id are read, because
	 * both of those setters only act when the pill chosen so far allows color.
	 */
	public Medication(JSONObject json) throws JSONException {
		super(json);
		this.amountType = new AmountType();
		this.pathologies = new ArrayList<Pathology>();
		this.doctors = new ArrayList<Doctor>();
		this.favorite = true;

		this.name = (json.has("nombre") && !json.isNull("nombre") ? json.getString("nombre") : "");
		if (json.has("presentacion_id") && !json.isNull("presentacion_id")) {
			this.setAPIPresentationId(json.getInt("presentacion_id"));
		}
		if (json.has("forma_id") && !json.isNull("forma_id")) {
			this.setAPIFormId(json.getInt("forma_id"));
		}
		if (json.has("color_id") && !json.isNull("color_id")) {
			this.setAPIColorId(json.getInt("color_id"));
		}
		this.amount = (json.has("cantidad") && !json.isNull("cantidad") ? json.getString("cantidad") : "");
		if (json.has("unidad_id") && !json.isNull("unidad_id")) {
			this.setAPIAmountTypeId(json.getInt("unidad_id"));
		}
		this.anonymize = (json.has("anonymize") && !json.isNull("anonymize") ? json.getString("anonymize") : "");
		this.notes = (json.has("observaciones") && !json.isNull("observaciones") ? json.getString("observaciones") : "");
		// A missing activado gives false, which overrides the true default set above.
		this.favorite = (json.has("activado") && !json.isNull("activado") ? json.getInt("activado") == 1 : false);
		this.photoFile = (json.has("foto") && !json.isNull("foto") ? json.getString("foto") : "");
		// Catalogue fields are read only when codigo is present, even if its value is null;
		// otherwise they stay null.
		if (json.has("codigo")) {
			this.code = (json.has("codigo") && !json.isNull("codigo") ? json.getString("codigo") : "");
			this.presentation = (json.has("presentacion") && !json.isNull("presentacion") ? json.getString("presentacion") : "");
			this.groupDescription = (json.has("grupo_descripcion") && !json.isNull("grupo_descripcion") ? json.getString("grupo_descripcion") : "");
			this.codeDescription = (json.has("codigo_interno_descripcion") && !json.isNull("codigo_interno_descripcion") ? json.getString("codigo_interno_descripcion") : "");
			// generico may arrive either as a JSON boolean or as the number 1 or 0.
			if (json.has("generico") && !json.isNull("generico")) {
				if (json.get("generico") instanceof Boolean) {
					this.generic = json.getBoolean("generico");
				} else {
					this.generic = json.getInt("generico") == 1 ? true : false;
				}
			}
		}
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, after the superclass part;
	 * any change must be made in both places.
	 */
	public Medication(Parcel in) {
		super(in);
		this.amountType = new AmountType();
		this.pathologies = new ArrayList<Pathology>();
		this.doctors = new ArrayList<Doctor>();
		this.favorite = true;

		this.name = in.readString();
		this.photoFile = in.readString();
		this.amount = in.readString();
		// Replaces the AmountType created above with the one read from the Parcel.
		this.amountType = in.readParcelable(AmountType.class.getClassLoader());
		this.anonymize = in.readString();
		this.notes = in.readString();
		// readTypedList fills the lists created just above, so they must exist before this call.
		in.readTypedList(this.pathologies, Pathology.CREATOR);
		in.readTypedList(this.doctors, Doctor.CREATOR);
		this.resourcePill = in.readInt();
		this.resourcePillColor = in.readInt();
		this.favorite = in.readInt() == 1;
		this.code = in.readString();
		this.presentation = in.readString();
		this.groupDescription = in.readString();
		this.codeDescription = in.readString();
		this.generic = (in.readInt() == 1 ? true : false);
	}

	/**
	 * Flattens the medication into a feed item whose attributes are what the list-item constructor
	 * reads back. The title is the name plus a space, upper-cased in the default locale.
	 */
	public LIListItem writeToListItem(Resources res) {
		LIListItem item = new LIFeedItem();
		item.setTitle((name + " ").toUpperCase(Locale.getDefault()));

		item.getAttributes().put("id", Long.toString(this.id));
		item.getAttributes().put("favorite", Boolean.toString(favorite));
		item.getAttributes().put("resourcePill", Integer.toString(resourcePill));
		item.getAttributes().put("resourcePillColor", Integer.toString(resourcePillColor));
		String subTitle = "";

		// Joins the pathology names, each run through StringUtils.capitalize, with ", " between
		// them and none after the last; names a and b give "a, b" before capitalizing.
		for (int i = 0; i < pathologies.size(); i++) {
			subTitle = subTitle.concat(StringUtils.capitalize(pathologies.get(i).name + (i == pathologies.size() - 1 ? "" : ", ")));
		}

		// With no pathologies the subtitle is a localized placeholder string.
		if (Utils.hasValue(subTitle)) {
			item.setSubtitle(subTitle);
		} else {
			item.setSubtitle(res.getString(R.string.medications_no_pathologies));

		}

		// The frequency and user attributes let the list-item constructor restore them;
		// frequency.id and frequency.type must be present for it to succeed.
		item.getAttributes().put("frequency.id", Long.toString(this.frequency.id));
		item.getAttributes().put("frequency.type", Integer.toString(this.frequency.type));
		item.getAttributes().put("user.id", Long.toString(this.user.id));
		item.getAttributes().put("user.userName", this.user.userName);
		item.getAttributes().put("user.password", this.user.password);

		return item;
	}

	/**
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass data goes first; the Parcel constructor depends on this order.
		super.writeToParcel(dest, flags);

		dest.writeString(this.name);
		dest.writeString(this.photoFile);
		dest.writeString(this.amount);
		dest.writeParcelable(this.amountType, 0);
		dest.writeString(this.anonymize);
		dest.writeString(this.notes);
		dest.writeTypedList(this.pathologies);
		dest.writeTypedList(this.doctors);
		dest.writeInt(this.resourcePill);
		dest.writeInt(this.resourcePillColor);
		// Booleans are written as the ints 1 and 0.
		dest.writeInt((this.favorite ? 1 : 0));
		dest.writeString(this.code);
		dest.writeString(this.presentation);
		dest.writeString(this.groupDescription);
		dest.writeString(this.codeDescription);
		dest.writeInt(this.generic ? 1 : 0);

	}

	/**
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// No file descriptors are written into the Parcel.
		return 0;
	}

	/**
	 * Builds the medication row for an insert or update. medication_id is included only when id is
	 * positive, so a new medication with id 0 sends no id column. Pathologies, doctors and hours
	 * go into separate join rows through the methods below.
	 */
	@Override
	public ContentValues readContentValues() {
		ContentValues values = new ContentValues();
		if (this.id > 0) {
			values.put("medication_id", id);
		}
		values.put("medication_name", name);
		values.put("medication_photo_file", photoFile);
		values.put("medication_amount", amount);
		values.put("medication_amount_type_id", amountType.id);
		values.put("medication_notes", notes);
		values.put("medication_anonymize", anonymize);
		values.put("medication_resource_pill", resourcePill);
		values.put("medication_resource_pill_color", resourcePillColor);
		values.put("medication_date_to_start", dateToStart);
		values.put("medication_date_to_end", dateToEnd);
		values.put("medication_notification", (notification ? 1 : 0));
		values.put("medication_notification_sound", (notificationSound ? 1 : 0));
		values.put("medication_favorite", (favorite ? 1 : 0));
		values.put("medication_code", code);
		values.put("medication_presentation", presentation);
		values.put("medication_group_description", groupDescription);
		values.put("medication_code_description", codeDescription);
		values.put("medication_generic", generic ? 1 : 0);
		values.put("medication_frequency_id", frequency.id);
		values.put("medication_frequency_type_id", frequency.type);
		values.put("medication_user_id", user.id);
		return values;
	}

	/**
	 * Join row that links this medication to one pathology. It uses this.id as it stands, so the
	 * medication should already have its saved id.
	 */
	public ContentValues getMPContentValues(Pathology pathology) {
		ContentValues values = new ContentValues();
		values.put("medication_pathology_medication_id", this.id);
		values.put("medication_pathology_pathology_id", pathology.id);
		return values;
	}
	
	/**
	 * Join row that links a doctor to this medication; it needs the same saved id.
	 */
	public ContentValues getDMContentValues(Doctor doctor) {
		ContentValues values = new ContentValues();
		values.put("doctor_medication_doctor_id", doctor.id);
		values.put("doctor_medication_medication_id", this.id);
		return values;
	}

	/**
	 * Join row for one intake hour of this medication.
	 */
	public ContentValues getMHContentValues(Hour hour) {
		ContentValues values = new ContentValues();
		values.put("medication_hour_medication_id", this.id);
		values.put("medication_hour_hour_id", hour.id);
		return values;
	}

	/**
	 * Adds the medication fields to the superclass's API body. Form and color go out as mapped
	 * ids, where 0 means no match. A JSONException is logged at debug level and the object built
	 * so far is returned, or null if the failure came before it existed.
	 */
	@Override
	public JSONObject getJSONParams(Context context) {
		JSONObject json = null;
		try {
			json = super.getJSONParams(context);
			json.put("nombre", this.name);
			json.put("presentacion_id", this.getAPIPresentationId());
			json.put("forma_id", this.getAPIFormId());
			json.put("color_id", this.getAPIColorId());
			json.put("cantidad", this.amount);
			json.put("unidad_id", this.getAPIAmountTypeId());
			json.put("anonymize", this.anonymize);
			json.put("observaciones", this.notes);
			json.put("activado", (this.favorite ? 1 : 0));
			json.put("generico", (this.generic ? 1 : 0));
			json.put("foto", this.photoFile);
			json.put("codigo", this.code);
			json.put("presentacion", this.presentation);
			json.put("grupo_descripcion", this.groupDescription);
			json.put("codigo_interno_descripcion", this.codeDescription);
			
		} catch (JSONException e) {
			Log.d(CLASSTAG, e.getMessage(), e);
		}
		return json;
	}

	/**
	 * API body that links one pathology by its id.
	 */
	public JSONObject getJSONParams(Pathology pathology) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("patologia_id", pathology.id);
		} catch (JSONException e) {
			Log.d(CLASSTAG, e.getMessage(), e);
		}
		return json;
	}

	/**
	 * API body that links one doctor by its id.
	 */
	public JSONObject getJSONParams(Doctor doctor) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("doctor_id", doctor.id);
		} catch (JSONException e) {
			Log.d(CLASSTAG, e.getMessage(), e);
		}
		return json;
	}

	/**
	 * Loads the pill image and tints it only when the pill allows color; mutate keeps the tint
	 * from reaching other users of the same drawable. Returns null when resourcePill is not a
	 * known resource.
	 */
	public Drawable getPill(Resources res) {
		Drawable pill = null;
		try {
			pill = res.getDrawable(resourcePill);
			if (PillsView.isColorAllowed(resourcePill)) {
				pill.mutate().setColorFilter(resourcePillColor, PorterDuff.Mode.MULTIPLY);
			}
		} catch (Resources.NotFoundException e) {
			Log.e(CLASSTAG, e.getMessage(), e);
		}
		return pill;
	}

	/**
	 * Finds the small pill image at resourcePill's index in the matching PillsView array.
	 * Colorable pills come from pillsLittleItems and are tinted; other pills come from
	 * items_little and are left untinted. When nothing matches, the full-size image from getPill
	 * is used.
	 */
	public Drawable getLittlePill(Resources res) {
		Drawable pill = null;
		for (int i = 0; i < PillsView.pillsItems.length; i++) {
			if (PillsView.isColorAllowed(resourcePill)) {
				if (PillsView.pillsItems[i] == resourcePill) {
					pill = res.getDrawable(PillsView.pillsLittleItems[i]);
					pill.mutate().setColorFilter(resourcePillColor, PorterDuff.Mode.MULTIPLY);
					break;
				}
			} else {
				if (PillsView.items[i] == resourcePill) {
					pill = res.getDrawable(PillsView.items_little[i]);
					break;
				}
			}
		}
		if (pill == null) {
			pill = this.getPill(res);
		}
		Log.d(CLASSTAG, "getLittlePill: " + this.resourcePill + " " + this.resourcePillColor);

		return pill;
	}

	/**
	 * Returns the label at resourcePill's index in PillsView.items, or the first label when there
	 * is no match.
	 */
	public String getLabelPill(Resources res) {
		String[] labels = res.getStringArray(R.array.pill_labels);
		String label = labels[0];
		for (int i = 0; i < PillsView.items.length; i++) {
			if (PillsView.items[i] == resourcePill) {
				label = labels[i];
				break;
			}
		}
		return label;
	}

	/**
	 * Expands the schedule into API intake entries, one for each hour and scheduled day. Types 1
	 * and 2 give one entry per hour carrying everyNDay; type 3 gives one per hour for each weekly
	 * value and type 4 one for each monthly value. For example, two hours with weekly values
	 * "1","3","5" give six entries. Any other type gives an empty list.
	 */
	public List<APIToma> getAPITomas() {
		List<APIToma> list = new ArrayList<APIToma>();
		for (Hour hour : hours) {
			if ((this.frequency.type == 1) || (this.frequency.type == 2)) {
				APIToma toma = new APIToma();
				toma.hour = hour;
				toma.value = this.frequency.everyNDay;
				toma.medication = this;
				list.add(toma);
			} else if (this.frequency.type == 3) {
				for (String w : this.frequency.weekly) {
					APIToma toma = new APIToma();
					toma.hour = hour;
					// Integer.parseInt throws NumberFormatException for a value that is not
					// numeric.
					toma.value = Integer.parseInt(w);
					toma.medication = this;
					list.add(toma);
				}
			} else if (this.frequency.type == 4) {
				for (String m : this.frequency.monthly) {
					APIToma toma = new APIToma();
					toma.hour = hour;
					toma.value = Integer.parseInt(m);
					toma.medication = this;
					list.add(toma);
				}
			}
		}
		return list;
	}

	/**
	 * Maps resourcePill's index p in PillsView.items to p + 1 for the first nine positions; for
	 * example items[3] gives 4. With no match the result is 1.
	 */
	private int getAPIPresentationId() {
		int i = 1;
		for (int p = 0; p < PillsView.items.length; p++) {
			if (PillsView.items[p] == resourcePill) {
				if (p == 0) i =  1;
				if (p == 1) i =  2;
				if (p == 2) i =  3;
				if (p == 3) i =  4;
				if (p == 4) i =  5;
				if (p == 5) i =  6;
				if (p == 6) i =  7;
				if (p == 7) i =  8;
				if (p == 8) i =  9;
				break;
			}
		}
		return i;
	}
	
	/**
	 * Reverse of getAPIPresentationId: ids 1 to 9 select items[id - 1], and any other id leaves
	 * resourcePill unchanged.
	 */
	private void setAPIPresentationId(int presentacion_id) {
		if (presentacion_id == 1) resourcePill = PillsView.items[0];
		if (presentacion_id == 2) resourcePill = PillsView.items[1];
		if (presentacion_id == 3) resourcePill = PillsView.items[2];
		if (presentacion_id == 4) resourcePill = PillsView.items[3];
		if (presentacion_id == 5) resourcePill = PillsView.items[4];
		if (presentacion_id == 6) resourcePill = PillsView.items[5];
		if (presentacion_id == 7) resourcePill = PillsView.items[6];
		if (presentacion_id == 8) resourcePill = PillsView.items[7];
		if (presentacion_id == 9) resourcePill = PillsView.items[8];
	}
	
	/**
	 * Form id is index + 1 in PillsView.pillsItems for the first six positions, or 0 when the pill
	 * does not allow color or is not found.
	 */
	private int getAPIFormId() {
		int i = 0;
		if (PillsView.isColorAllowed(resourcePill)) {
			for (int p = 0; p < PillsView.pillsItems.length; p++) {
				if (PillsView.pillsItems[p] == resourcePill) {
					if (p == 0) i =  1;
					if (p == 1) i =  2;
					if (p == 2) i =  3;
					if (p == 3) i =  4;
					if (p == 4) i =  5;
					if (p == 5) i =  6;
					break;
				}
			}
		}
		return i;
	}
	
	/**
	 * Acts only when the current resourcePill allows color, which is why setAPIPresentationId must
	 * run first; ids outside 1 to 6 change nothing.
	 */
	private void setAPIFormId(int forma_id) {
		if (PillsView.isColorAllowed(resourcePill)) {
			if (forma_id == 1) resourcePill = PillsView.pillsItems[0];
			if (forma_id == 2) resourcePill = PillsView.pillsItems[1];
			if (forma_id == 3) resourcePill = PillsView.pillsItems[2];
			if (forma_id == 4) resourcePill = PillsView.pillsItems[3];
			if (forma_id == 5) resourcePill = PillsView.pillsItems[4];
			if (forma_id == 6) resourcePill = PillsView.pillsItems[5];
		}
	}
	
	/**
	 * Color id is index + 1 of resourcePillColor in PillsView.colors for the first six colors; it
	 * is 0 for uncolored pills or when there is no match.
	 */
	private int getAPIColorId() {
		int i = 0;
		if (PillsView.isColorAllowed(resourcePill)) {
			for (int c = 0; c < PillsView.colors.length; c++) {
				if (PillsView.colors[c] == resourcePillColor) {
					if (c == 0) i =  1;
					if (c == 1) i =  2;
					if (c == 2) i =  3;
					if (c == 3) i =  4;
					if (c == 4) i =  5;
					if (c == 5) i =  6;
					break;
				}
			}
		}
		return i;
	}
	
	/**
	 * Uses the same guard as setAPIFormId, checked against the pill chosen so far; ids outside 1
	 * to 6 leave the color unchanged.
	 */
	private void setAPIColorId(int color_id) {
		if (PillsView.isColorAllowed(resourcePill)) {
			if (color_id == 1) resourcePillColor = PillsView.colors[0];
			if (color_id == 2) resourcePillColor = PillsView.colors[1];
			if (color_id == 3) resourcePillColor = PillsView.colors[2];
			if (color_id == 4) resourcePillColor = PillsView.colors[3];
			if (color_id == 5) resourcePillColor = PillsView.colors[4];
			if (color_id == 6) resourcePillColor = PillsView.colors[5];
		}
	}
	
	/**
	 * Passes amountType.id through when it is 1 to 9 and sends 0 for any other value.
	 */
	private int getAPIAmountTypeId() {
		int i = 0;
		if (amountType.id == 1) i =  1;
		if (amountType.id == 2) i =  2;
		if (amountType.id == 3) i =  3;
		if (amountType.id == 4) i =  4;
		if (amountType.id == 5) i =  5;
		if (amountType.id == 6) i =  6;
		if (amountType.id == 7) i =  7;
		if (amountType.id == 8) i =  8;
		if (amountType.id == 9) i =  9;
		return i;
	}
	
	/**
	 * Stores the API unit id directly, with no range check.
	 */
	private void setAPIAmountTypeId(int unidad_id) {
		this.amountType.id = unidad_id;
	}

	/**
	 * The {@link Parcelable.Creator} instance
	 */
	public static final Parcelable.Creator<Medication> CREATOR = new Parcelable.Creator<Medication>() {
		// Android calls this to rebuild a Medication from a Parcel through the Parcel constructor.
		@Override
		public Medication createFromParcel(Parcel in) {
			return new Medication(in);
		}

		// Typed array for Parcel readers that need one.
		@Override
		public Medication[] newArray(int size) {
			return new Medication[size];
		}
	};

}
