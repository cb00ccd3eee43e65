/*
 * Restores one user's local SQLite data from a JSON object on a background task and reports the
 * outcome through a callback interface. The task first parses the JSON arrays into model lists. It
 * then links those objects to each other through maps keyed by id. In a single transaction it
 * deletes the user's existing data and writes the parsed objects, collecting the crons returned
 * along the way. Only after the commit are the removed crons stopped and the new ones started. The
 * link step must run before the writes, because the save loops and managers receive the same
 * mutated objects.
 */
package com.seldalor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTaskImproved;

import com.seldalor.ExpertApplication;
import com.seldalor.api.model.APIToma;
import com.seldalor.model.Control;
import com.seldalor.model.Doctor;
import com.seldalor.model.Incontrol;
import com.seldalor.model.Intake;
import com.seldalor.model.Medication;
import com.seldalor.model.Pathology;
import com.seldalor.model.User;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.db.DBManager;
import com.ixvario.cron.db.CronOpenHelper;
import com.ixvario.cron.model.Cron;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the open helper. The parsing and linking helpers are instance methods, so the inner
 * task can call them directly. getDoctors, getPathologies and getAPITomas are also public.
 */
public class RestoreManager {

    /**
     * Tag prefixed to every log line written by this class and its inner task.
     */
    private static final String CLASSTAG = RestoreManager.class.getSimpleName();

    /**
     * Used to open the writable database. It is also cast to ExpertOpenHelper for the debug dumps
     * and to CronOpenHelper for stopping and starting crons. Any cast that fails throws, and the
     * task's catch blocks turn that into a failed restore.
     */
    private SQLiteOpenHelper oh;

    public RestoreManager(SQLiteOpenHelper oh) {
        this.oh = oh;
    }

    /**
     * Creates a fresh task for each call and sets the callbacks before execute, so onPostExecute
     * can see them. The method returns at once, and the result arrives only through dataRestored
     * or dataError.
     */
    public void restoreBD(Context context, User user, JSONObject data, DBRestoreCallbacks callbacks) {
        RestoreBDTask task = new RestoreBDTask(context, user, data);
        task.setCallbacks(callbacks);
        task.execute();
    }

    /**
     * A non-static inner class, so doInBackground can reach the enclosing open helper and the
     * parsing and linking methods.
     */
    public class RestoreBDTask extends AsyncTaskImproved<Void, Void, Boolean> {

        private User user;
        /**
         * When this is null, doInBackground skips all work and returns false, which becomes a
         * dataError callback without touching the database.
         */
        private JSONObject data;
        private Context context;
        /**
         * May stay null. Both callback calls in onPostExecute check for it.
         */
        private DBRestoreCallbacks callbacks;

        public RestoreBDTask(Context context, User user, JSONObject data) {
            this.context = context;
            this.user = user;
            this.data = data;
        }

        /**
         * doInBackground always returns a boxed primitive, so unboxing here cannot meet null. True
         * calls dataRestored, and false calls dataError.
         */
        @Override
        protected void onPostExecute(Boolean operation) {
            super.onPostExecute(operation);
            if (operation) {
                if (callbacks != null) callbacks.dataRestored();
            } else {
                if (callbacks != null) callbacks.dataError();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts false and becomes true only after the transaction is marked successful. The
            // cron step can turn it back to false.
            boolean operation = false;
            if (data != null) {
                Date start = new Date();
                Log.d(CLASSTAG, "[restoreBD] ============ Se inicia el proceso de restauracin de la base de datos de la aplicacin del usuario " + user.id + " ============");
                // cronsToCreate gathers the crons returned while saving medications, controls and
                // doctors. cronsToRemove is replaced by the list that removeDependencies returns.
                List<Cron> cronsToCreate = new ArrayList<Cron>();
                List<Cron> cronsToRemove = new ArrayList<Cron>();

                Log.d(CLASSTAG, "[restoreBD] Leyendo datos del servidor...");
                // Parsing runs before the database is opened. Intakes and incontrols need the
                // medication and control lists, because each check-in is matched to its parent by
                // id and dropped when none matches. Each getter catches its own JSONException, so
                // a malformed array gives a shorter or empty list rather than a failed restore.
                List<Medication> medications = getMedications(user, data);
                List<Pathology> pathologies = getPathologies(user, data);
                List<Control> controls = getControls(context, user, data);
                List<Doctor> doctors = getDoctors(user, data);
                List<Intake> intakes = getIntakes(context, medications, data);
                List<Incontrol> incontrols = getIncontrols(context, controls, data);
                // These four calls mutate the parsed objects in place: pathology lists, hours and
                // frequencies, and the doctors' medication and control lists. The save loops below
                // pass these same objects on, so the calls must finish before any write.
                relatedMedicationPathology(data, medications, pathologies);
                relatedFrequency(context, data, medications, controls);
                relatedDoctorMedication(data, doctors, medications);
                relatedDoctorControl(data, doctors, controls);

                SQLiteDatabase db = null;
                Log.d(CLASSTAG, "[restoreBD] Inicio de la transaccin...");
                try {
                    // Opening the database is inside the try, so a failure here is reported as an
                    // error. db then stays null and the finally block skips endTransaction.
                    db = oh.getWritableDatabase();
                    db.beginTransaction();

                    Log.d(CLASSTAG, "[restoreBD] Se elimina toda informacin asociada al usuario...");
                    // The deletion runs inside the same transaction as the writes, so an exception
                    // in any later save rolls it back. The crons it returns are stopped only after
                    // a successful commit.
                    cronsToRemove = UserManager.removeDependencies(context, db, user);

                    // Both dumps happen only with debug logging on and run inside the open
                    // transaction. They show the state after the deletion and after the writes.
                    if (Log.isDebugEnabled()) {
                        Log.d(CLASSTAG, "[restoreBD] Estado de la base de datos antes del volcado...");
                        ((ExpertOpenHelper) oh).dumbDB(db, user);
                    }

                    Log.d(CLASSTAG, "[restoreBD] Se inicia el volcado...");
                    // Pathologies are written first. When save returns a Long, that value replaces
                    // pathology.id in the shared object, which the medications also reference.
                    for (Pathology pathology : pathologies) {
                        Object o = DBManager.save(db, "pathology", pathology.getContentValues(),
                                "pathology_id=?", new String[]{Long.toString(pathology.id)});
                        if (o instanceof Long) pathology.id = (long) o;
                    }
                    // The frequency row is saved first, matched on its id and type. Its returned
                    // Long is stored on the medication's frequency before
                    // medication.readContentValues is called, so the medication row is built with
                    // that value. If save returns anything but a Long, the medication, its
                    // dependencies and its notifications are all skipped.
                    for (Medication medication : medications) {
                        Object o = DBManager.save(db, "frequency", medication.frequency.readContentValues(),
                                "frequency_id=? AND frequency_type_id=?", new String[]{Long.toString(medication.frequency.id), Long.toString(medication.frequency.type)});
                        if (o instanceof Long) {
                            medication.frequency.id = (long) o;
                            Object ob = DBManager.save(db, "medication", medication.readContentValues(),
                                    "medication_id=?", new String[]{Long.toString(medication.id)});
                            // Dependencies, then frequency dependencies, then notifications are
                            // written only when the medication save returns non-null. The crons
                            // from createNotifications join the list that is started after commit.
                            if (ob != null) {
                                MedicationManager.saveDependencies(db, medication);
                                MedicationManager.saveFrequencyDependencies(db, medication);
                                cronsToCreate.addAll(NotificationExpertManager.createNotifications(db, medication));
                            }
                        }
                    }
                    // Controls follow the same steps as medications: frequency first, then the id
                    // written back, then the control row, dependencies and notifications.
                    for (Control control : controls) {
                        Object o = DBManager.save(db, "frequency", control.frequency.readContentValues(),
                                "frequency_id=? AND frequency_type_id=?", new String[]{Long.toString(control.frequency.id), Long.toString(control.frequency.type)});
                        if (o instanceof Long) {
                            control.frequency.id = (long) o;
                            Object ob = DBManager.save(db, "control", control.getContentValues(),
                                    "control_id=?", new String[]{Long.toString(control.id)});
                            if (ob != null) {
                                ControlManager.saveDependencies(db, control);
                                ControlManager.saveFrequencyDependencies(db, control);
                                cronsToCreate.addAll(NotificationExpertManager.createNotifications(db, control));
                            }
                        }
                    }
                    // Doctors are saved after medications and controls because
                    // relatedDoctorMedication and relatedDoctorControl attached those objects to
                    // them. The notification and the calendar event are made before the doctor row
                    // is saved, so the row keeps their ids.
                    // saveGoogleCalendar writes outside the SQLite transaction, so a later
                    // rollback does not undo it.
                    for (Doctor doctor : doctors) {
                        cronsToCreate.add(NotificationExpertManager.createNotification(db, doctor));
                        DoctorManager.saveGoogleCalendar(context, doctor);

                        Object ob = DBManager.save(db, "doctor", doctor.readContentValues(),
                                "doctor_id=?", new String[]{Long.toString(doctor.id)});
                        // Dependencies are written only when the doctor save returns non-null. The
                        // cron created above stays in cronsToCreate either way.
                        if (ob != null) {
                            DoctorManager.saveDependencies(db, doctor);
                        }
                    }
                    // Rows are matched on medication id, hour id and date, and the save result is
                    // not checked. intake.medication is the same Medication instance as in the
                    // list, set in getIntakes, so this uses whatever id that object holds now.
                    for (Intake intake : intakes) {
                        DBManager.save(db, "intake", intake.getContentValues(),
                                "intake_medication_id=? AND intake_hour_id=? AND intake_date=?",
                                new String[]{Long.toString(intake.medication.id), Long.toString(intake.hour.id), Long.toString(intake.date)});
                    }
                    // Matched on control id, time and date. incontrol.control is the shared
                    // Control instance set in getIncontrols.
                    for (Incontrol incontrol : incontrols) {
                        DBManager.save(db, "incontrol", incontrol.getContentValues(),
                                "incontrol_control_id=? AND incontrol_time=? AND incontrol_date=?",
                                new String[]{Long.toString(incontrol.control.id), Long.toString(incontrol.time), Long.toString(incontrol.date)});
                    }

                    if (Log.isDebugEnabled()) {
                        Log.d(CLASSTAG, "[restoreBD] Estado final de la base de datos despues del volcado...");
                        ((ExpertOpenHelper) oh).dumbDB(db, user);
                    }
                    Log.d(CLASSTAG, "[restoreBD] Fin de volcado...");

                    // This is the last step in the try. Any exception before it leaves the
                    // transaction unmarked, so endTransaction rolls back the deletion and every
                    // write together.
                    db.setTransactionSuccessful();
                    operation = true;
                } catch (Exception e) {
                    Log.e(CLASSTAG, e.getMessage(), e);
                    Log.d(CLASSTAG, "[restoreBD] Ha ocurrido un error en el proceso de restauracin de la base de datos de la aplicacin...");
                    operation = false;
                } finally {
                    // Runs on both paths. It commits when setTransactionSuccessful was reached and
                    // rolls back otherwise.
                    if (db != null) db.endTransaction();
                }
                // Crons change only after a commit, so a rolled-back restore leaves the existing
                // crons untouched. A failure here returns false, and the caller gets dataError
                // even though the database changes are already committed.
                if (operation) {
                    try {
                        Log.d(CLASSTAG, "[restoreBD] Parando e iniciando notificaciones...");
                        // Old crons are stopped before the new ones are started. Both calls cast
                        // the open helper to CronOpenHelper.
                        ExpertApplication.stopCrons(context, (CronOpenHelper) oh, cronsToRemove);
                        ExpertApplication.startCrons(context, (CronOpenHelper) oh, cronsToCreate);
                        // Elapsed time is the current time minus start. For example, if
                        // start.getTime() is 5000 and now is 5750, the log shows 750ms.
                        Log.d(CLASSTAG, "[restoreBD][" + (new Date().getTime() - start.getTime()) + "ms] ============ Fin del proceso de restauracin de la base de datos de la aplicacin del usuario " + user.id + " ============");
                    } catch (Exception e) {
                        Log.e(CLASSTAG, e.getMessage(), e);
                        Log.d(CLASSTAG, "[restoreBD] Ha ocurrido un error en el proceso de restauracin de las notificaciones de la aplicacin...");
                        operation = false;
                    }
                }
            }
            return operation;
        }

        /**
         * restoreBD calls this before execute. onPostExecute reads the field only when the task
         * finishes.
         */
        public void setCallbacks(DBRestoreCallbacks callbacks) {
            this.callbacks = callbacks;
        }
    }

	/**
	 * Each doctor and control is indexed by id; if two share an id, the later one is the one kept.
	 * Each autorizado_dato entry with both doctor_id and dato_id appends that control to the
	 * doctor's controls. For example, {doctor_id: 7, dato_id: 3} links control 3 to doctor 7 when
	 * both were parsed. Controls dropped by isControlTypeValid are absent from the map, so their
	 * links are logged as not found. A JSONException ends the loop but keeps the links already
	 * added.
	 */
	private void relatedDoctorControl(JSONObject data, List<Doctor> doctors, List<Control> controls) {
        Map<Long, Doctor> dm = new HashMap<Long, Doctor>();
        for (Doctor doctor : doctors) {
            dm.put(doctor.id, doctor);
        }
        Map<Long, Control> cm = new HashMap<Long, Control>();
        for (Control control : controls) {
            cm.put(control.id, control);
        }
		try {
            if (data.has("autorizado_dato")) {
                JSONArray adArray = data.getJSONArray("autorizado_dato");
                if (adArray != null && adArray.length() > 0) {
                    for (int i=0; i<adArray.length(); i++) {
                        JSONObject adObject = adArray.getJSONObject(i);
                        if (adObject != null && adObject.has("doctor_id") && adObject.has("dato_id")) {
                            Doctor doctor = dm.get(adObject.getLong("doctor_id"));
                            Control control = cm.get(adObject.getLong("dato_id"));
                            if (doctor != null && control != null) {
                                doctor.controls.add(control);
                            } else {
                                Log.e(CLASSTAG, "[restoreBD] No se ha encontrado la relacin entre control y doctor... [" + adObject.getLong("dato_id") + "," + adObject.getLong("doctor_id") + "]");
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }
	}

    /**
     * Mirrors relatedDoctorControl for the autorizado_medicamento array, appending each matched
     * medication to the doctor's medications. Unmatched pairs are logged, and a JSONException
     * keeps the links made so far.
     */
    private void relatedDoctorMedication(JSONObject data, List<Doctor> doctors, List<Medication> medications) {
        Map<Long, Doctor> dm = new HashMap<Long, Doctor>();
        for (Doctor doctor : doctors) {
            dm.put(doctor.id, doctor);
        }
        Map<Long, Medication> mm = new HashMap<Long, Medication>();
        for (Medication medication : medications) {
            mm.put(medication.id, medication);
        }
        try {
            if (data.has("autorizado_medicamento")) {
                JSONArray adArray = data.getJSONArray("autorizado_medicamento");
                if (adArray != null && adArray.length() > 0) {
                    for (int i=0; i<adArray.length(); i++) {
                        JSONObject adObject = adArray.getJSONObject(i);
                        if (adObject != null && adObject.has("doctor_id") && adObject.has("medicamento_id")) {
                            Doctor doctor = dm.get(adObject.getLong("doctor_id"));
                            Medication medication = mm.get(adObject.getLong("medicamento_id"));
                            if (doctor != null && medication != null) {
                                doctor.medications.add(medication);
                            } else {
                                Log.e(CLASSTAG, "[restoreBD] No se ha encontrado la relacin entre medicamento y doctor... [" + adObject.getLong("medicamento_id") + "," + adObject.getLong("doctor_id") + "]");
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }
    }

    /**
     * Makes two passes over the toma array, calling getAPITomas once per pass. The array is
     * therefore parsed twice into separate APIToma objects. The first pass collects hours, and the
     * second fills frequency details. A toma with a medication is applied to that medication even
     * if it also has a control.
     */
    private void relatedFrequency(Context context, JSONObject data, List<Medication> medications, List<Control> controls) {
        Map<Long, Medication> mm = new HashMap<Long, Medication>();
        for (Medication medication : medications) {
            mm.put(medication.id, medication);
        }
        Map<Long, Control> cm = new HashMap<Long, Control>();
        for (Control control : controls) {
            cm.put(control.id, control);
        }
        // Each toma appends its hour to the matching medication or control. For example, three
        // tomas for medication 5 give it three hours. Tomas whose parent id is unknown are logged
        // and skipped.
        for (APIToma apiToma : getAPITomas(context, data)) {
            if (apiToma.medication != null) {
                Medication medication = mm.get(apiToma.medication.id);
                if (medication != null) {
                    medication.hours.add(apiToma.hour);
                } else {
                    Log.e(CLASSTAG, "[restoreBD] No se ha encontrado la relacin entre medicamento y frecuencia... [" + apiToma.medication.id + "," + apiToma.medication.frequency + "]");
                }
            } else if (apiToma.control != null) {
                Control control = cm.get(apiToma.control.id);
                if (control != null) {
                    control.hours.add(apiToma.hour);
                } else {
                    Log.e(CLASSTAG, "[restoreBD] No se ha encontrado la relacin entre control y frecuencia... [" + apiToma.control.id + "," + apiToma.control.frequency + "]");
                }
            }
        }
        // Frequency types 1 and 2 store a day interval, 3 collects week days and 4 days of the month
        for (APIToma apiToma : getAPITomas(context, data)) {
            if (apiToma.medication != null) {
                Medication medication = mm.get(apiToma.medication.id);
                if (medication != null) {
                    // A frequency of type 0 is replaced by the frequency object from this toma's
                    // second parse. Later tomas replace it again only while the type is still 0.
                    // The replacement can be null, which the next check guards.
                    if (medication.frequency.type == 0)
                        medication.frequency = apiToma.medication.frequency;
                    if (medication.frequency != null) {
                        // For types 1 and 2, each toma overwrites everyNDay, so the last one wins:
                        // values 2 then 3 leave 3. Types 3 and 4 store values as strings and skip
                        // any already present, so values 1, 3 and 1 add "1" and "3" once each.
                        // Other types only receive the hours from the first pass.
                        if (medication.frequency.type == 1 || medication.frequency.type == 2) {
                            medication.frequency.everyNDay = apiToma.value;
                        } else if (medication.frequency.type == 3) {
                            if (!medication.frequency.weekly.contains(Integer.toString(apiToma.value)))
                                medication.frequency.weekly.add(Integer.toString(apiToma.value));
                        } else if (medication.frequency.type == 4) {
                            if (!medication.frequency.monthly.contains(Integer.toString(apiToma.value)))
                                medication.frequency.monthly.add(Integer.toString(apiToma.value));
                        }
                    }
                } else {
                    Log.e(CLASSTAG, "[restoreBD] No se ha encontrado la relacin entre medicamento y frecuencia... [" + apiToma.medication.id + "," + apiToma.medication.frequency + "]");
                }
            } else if (apiToma.control != null) {
                Control control = cm.get(apiToma.control.id);
                if (control != null) {
                    // Same steps as for medications: a type-0 frequency takes the toma's
                    // frequency, and the value is applied by type.
                    if (control.frequency.type == 0)
                        control.frequency = apiToma.control.frequency;
                    if (control.frequency != null) {
                        if (control.frequency.type == 1 || control.frequency.type == 2) {
                            control.frequency.everyNDay = apiToma.value;
                        } else if (control.frequency.type == 3) {
                            if (!control.frequency.weekly.contains(Integer.toString(apiToma.value)))
                                control.frequency.weekly.add(Integer.toString(apiToma.value));
                        } else if (control.frequency.type == 4) {
                            if (!control.frequency.monthly.contains(Integer.toString(apiToma.value)))
                                control.frequency.monthly.add(Integer.toString(apiToma.value));
                        }
                    }
                } else {
                    Log.e(CLASSTAG, "[restoreBD] No se ha encontrado la relacin entre control y frecuencia... [" + apiToma.control.id + "," + apiToma.control.frequency + "]");
                }
            }
        }
    }

    /**
     * Reads the same checkin array as getIntakes, but keeps only entries with a non-null dato_id.
     * An entry that holds both ids yields an intake and an incontrol. A JSONException ends the
     * loop and keeps the entries read so far.
     */
    private List<Incontrol> getIncontrols(Context context, List<Control> controls, JSONObject data) {
        List<Incontrol> incontrols = new ArrayList<Incontrol>();
        Map<Long, Control> cm = new HashMap<Long, Control>();
        for (Control control : controls) {
            cm.put(control.id, control);
        }
        try {
            if (data.has("checkin")) {
                JSONArray checkinArray = data.getJSONArray("checkin");
                if (checkinArray != null && checkinArray.length() > 0) {
                    for (int i=0; i<checkinArray.length(); i++) {
                        JSONObject checkinObject = checkinArray.getJSONObject(i);
                        if (checkinObject != null && checkinObject.has("dato_id") && !checkinObject.isNull("dato_id")) {
                            Incontrol incontrol = new Incontrol(context.getResources(), checkinObject);
                            if (incontrol != null) {
                                // The Incontrol built from JSON carries a control holding only
                                // what its constructor reads. Its id is looked up among the parsed
                                // controls, and the match replaces it, so the save loop uses the
                                // shared instance. Unmatched check-ins are logged and dropped.
                                Control control = cm.get(incontrol.control.id);
                                if (control != null) {
                                    incontrol.control = control;
                                    incontrols.add(incontrol);
                                } else {
                                    Log.e(CLASSTAG, "[restoreBD] No se ha encontrado la relacin entre el check y el control... [" + incontrol.control.id + "]");
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }
        Log.d(CLASSTAG, "[restoreBD] Se leen " + incontrols.size() + " incontrols...");
        return incontrols;
    }

    /**
     * Keeps only checkin entries with a non-null medicamento_id. The parsed intake's medication id
     * selects the listed Medication, which then replaces the intake's own medication object.
     * Unmatched entries are logged and left out.
     */
    private List<Intake> getIntakes(Context context, List<Medication> medications, JSONObject data) {
        List<Intake> intakes = new ArrayList<Intake>();
        Map<Long, Medication> mm = new HashMap<Long, Medication>();
        for (Medication medication : medications) {
            mm.put(medication.id, medication);
        }
        try {
            if (data.has("checkin")) {
                JSONArray checkinArray = data.getJSONArray("checkin");
                if (checkinArray != null && checkinArray.length() > 0) {
                    for (int i=0; i<checkinArray.length(); i++) {
                        JSONObject checkinObject = checkinArray.getJSONObject(i);
                        if (checkinObject != null && checkinObject.has("medicamento_id") && !checkinObject.isNull("medicamento_id")) {
                            Intake intake = new Intake(context.getResources(), checkinObject);
                            if (intake != null) {
                                Medication medication = mm.get(intake.medication.id);
                                if (medication != null) {
                                    intake.medication = medication;
                                    intakes.add(intake);
                                } else {
                                    Log.e(CLASSTAG, "[getIntakes] No se ha encontrado la relacin entre la toma y el medicamento... [" + intake.medication.id + "]");
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }
        Log.d(CLASSTAG, "[restoreBD] Se leen " + intakes.size() + " intakes...");
        return intakes;
    }

    /**
     * Keeps every medicamento entry that has an id and attaches the user. A JSONException from the
     * array access ends the loop, keeping the medications already added.
     */
    private List<Medication> getMedications(User user, JSONObject data) {
        List<Medication> medications = new ArrayList<Medication>();
        try {
            if (data.has("medicamento")) {
                JSONArray medicationArray = data.getJSONArray("medicamento");
                if (medicationArray != null && medicationArray.length() > 0) {
                    for (int i=0; i<medicationArray.length(); i++) {
                        JSONObject medicationObject = medicationArray.getJSONObject(i);
                        if (medicationObject != null && medicationObject.has("id")) {
                            Medication medication = new Medication(medicationObject);
                            medication.user = user;
                            medications.add(medication);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }
        Log.d(CLASSTAG, "[restoreBD] Se leen " + medications.size() + " medicamentos...");
        return medications;
    }

    /**
     * Keeps only controls whose type passes isControlTypeValid. Rejected ones are then missing
     * from every later map, so their check-ins, tomas and doctor links are logged as not found.
     */
    private List<Control> getControls(Context context, User user, JSONObject data) {
        List<Control> controls = new ArrayList<Control>();
        try {
            if (data.has("dato")) {
                JSONArray controlArray = data.getJSONArray("dato");
                if (controlArray != null && controlArray.length() > 0) {
                    for (int i=0; i<controlArray.length(); i++) {
                        JSONObject controlObject = controlArray.getJSONObject(i);
                        if (controlObject != null && controlObject.has("id")) {
                            Control control = new Control(context.getResources(), controlObject);
                            if (control.isControlTypeValid()) {
                                control.user = user;
                                controls.add(control);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }
        Log.d(CLASSTAG, "[restoreBD] Se leen " + controls.size() + " controles...");
        return controls;
    }

	/**
	 * Links both sides: the pathology is added to the medication's pathologies, and the medication
	 * to the pathology's medications. For example, {medicamento_id: 4, patologia_id: 9} with both
	 * parsed gives each object the other. Unmatched pairs are logged.
	 */
	private void relatedMedicationPathology(JSONObject data, List<Medication> medications, List<Pathology> pathologies) {
        Map<Long, Medication> mm = new HashMap<Long, Medication>();
        for (Medication medication : medications) {
            mm.put(medication.id, medication);
        }
        Map<Long, Pathology> mp = new HashMap<Long, Pathology>();
        for (Pathology pathology : pathologies) {
            mp.put(pathology.id, pathology);
        }
		try {
            if (data.has("medicamento_patologia")) {
                JSONArray mpArray = data.getJSONArray("medicamento_patologia");
                if (mpArray != null && mpArray.length() > 0) {
                    for (int i=0; i<mpArray.length(); i++) {
                        JSONObject mpObject = mpArray.getJSONObject(i);
                        if (mpObject != null && mpObject.has("medicamento_id") && mpObject.has("patologia_id")) {
                            Medication medication = mm.get(mpObject.getLong("medicamento_id"));
                            Pathology pathology = mp.get(mpObject.getLong("patologia_id"));
                            if (medication != null && pathology != null) {
                                medication.pathologies.add(pathology);
                                pathology.medications.add(medication);
                            } else {
                                Log.e(CLASSTAG, "[restoreBD] No se ha encontrado la relacin entre medicamento y patologa... [" + mpObject.getLong("medicamento_id") + "," + mp.get(mpObject.getLong("patologia_id")) + "]");
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }
	}

    /**
     * Keeps doctor entries that have an id and attaches the user. The doctors' medication and
     * control lists are filled later by the two related methods.
     */
    public List<Doctor> getDoctors(User user, JSONObject data) {
        List<Doctor> doctors = new ArrayList<Doctor>();
        try {
            if (data.has("doctor")) {
                JSONArray doctorArray = data.getJSONArray("doctor");
                if (doctorArray != null && doctorArray.length() > 0) {
                    for (int i=0; i<doctorArray.length(); i++) {
                        JSONObject doctorObject = doctorArray.getJSONObject(i);
                        if (doctorObject != null && doctorObject.has("id")) {
                            Doctor doctor = new Doctor(doctorObject);
                            doctor.user = user;
                            doctors.add(doctor);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }
        Log.d(CLASSTAG, "[restoreBD] Se leen " + doctors.size() + " doctores...");
        return doctors;
    }

    /**
     * Keeps patologia entries that have an id and attaches the user. The ids here are the keys
     * used by relatedMedicationPathology.
     */
    public List<Pathology> getPathologies(User user, JSONObject data) {
        List<Pathology> pathologies = new ArrayList<Pathology>();
        try {
            if (data.has("patologia")) {
                JSONArray pathologyArray = data.getJSONArray("patologia");
                if (pathologyArray != null && pathologyArray.length() > 0) {
                    for (int i=0; i<pathologyArray.length(); i++) {
                        JSONObject pathologyObject = pathologyArray.getJSONObject(i);
                        if (pathologyObject != null && pathologyObject.has("id")) {
                            Pathology pathology = new Pathology(pathologyObject);
                            pathology.user = user;
                            pathologies.add(pathology);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }
        Log.d(CLASSTAG, "[restoreBD] Se leen " + pathologies.size() + " patologias...");
        return pathologies;
    }

    /**
     * Builds APIToma objects from toma entries that have an id, with no lookup against other
     * lists. Each call returns new objects, which is why the two passes in relatedFrequency work
     * on separate instances.
     */
    public List<APIToma> getAPITomas(Context context, JSONObject data) {
        List<APIToma> apiTomas = new ArrayList<APIToma>();
        try {
            if (data.has("toma")) {
                JSONArray apiTomaArray = data.getJSONArray("toma");
                if (apiTomaArray != null && apiTomaArray.length() > 0) {
                    for (int i=0; i<apiTomaArray.length(); i++) {
                        JSONObject apiTomaObject = apiTomaArray.getJSONObject(i);
                        if (apiTomaObject != null && apiTomaObject.has("id")) {
                            apiTomas.add(new APIToma(context.getResources(), apiTomaObject));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(CLASSTAG, e.getMessage(), e);
        }
        Log.d(CLASSTAG, "[restoreBD] Se leen " + apiTomas.size() + " apiTomas...");
        return apiTomas;
    }

    /**
     * onPostExecute calls exactly one of these per task run, and only when callbacks were set.
     */
    public static interface DBRestoreCallbacks {
        public void dataRestored();
        public void dataError();
    }

}
