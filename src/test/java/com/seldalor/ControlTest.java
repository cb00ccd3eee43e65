/*
 * Exercises the controls tab of the main activity, opened from HomeView's menu at its black
 * region. Add, edit and check forms open as their own activities through opened(). The pickers
 * these forms would launch are skipped: their results go straight in with callOnActivityResult,
 * using the request codes and extras the forms read. After each save, back() passes the form's
 * result to the main activity so its list reloads. Stored controls are read back through
 * ControlManager on the main activity's open helper. Values sent to the health-data service are
 * checked in the backend's record for a CIP made unique per run.
 */
package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldalor.activity.ExpertMainActivity;
import com.seldalor.api.APIDoctor;
import com.seldalor.api.APIRestore;
import com.seldalor.api.model.APIError;
import com.seldalor.db.ControlManager;
import com.seldalor.db.DoctorManager;
import com.seldalor.fragment.control.ControlsView;
import com.seldalor.model.Control;
import com.seldalor.model.Doctor;
import com.seldalor.model.Incontrol;
import com.ixvario.commons.util.DateFormatUtils;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Controls: add, edit, check now (its variables sent to the health-data service when connected), delete. */
public class ControlTest extends AppTest {

    @Test
    public void addsEditsChecksAndDeletesAControl() throws Exception {
        home();
        newUser();
        ExpertMainActivity main = (ExpertMainActivity) openTab(Color.BLACK);
        ListView list = main.getCurrentFragment().getView().findViewById(android.R.id.list);

        // The request code 1005 is used with the dateToStart extra, formatted dd-MMM-yyyy; the
        // start is today at 00:00.
        FragmentActivity form = form(main, R.id.btn_add, Control.TYPE_PRESION);
        picked(form, 1005, "dateToStart", DateFormatUtils.dateToString(at(0, 0), "dd-MMM-yyyy"));
        // Hours come back as strings under hoursSelected with request code 1006; two are given, so
        // two hours are expected after saving.
        Intent hours = new Intent().putStringArrayListExtra("hoursSelected", new ArrayList<>(Arrays.asList("08.00", "20.00")));
        Shadows.shadowOf(form).callOnActivityResult(1006, Activity.RESULT_OK, hours);
        // Frequency type 1 with an empty value list comes back under request code 1007; the saved
        // control must then report frequency.type 1.
        Intent daily = new Intent().putExtra("frequencyTypeSelected", 1).putStringArrayListExtra("frequencyValuesSelected", new ArrayList<>());
        Shadows.shadowOf(form).callOnActivityResult(1007, Activity.RESULT_OK, daily);
        // Clicking the button turns notifications on, and the saved control must have notification
        // set.
        form.findViewById(R.id.btn_notification).performClick();
        idle(200);
        form.findViewById(R.id.btn_guardar).performClick();
        back(main, form);
        until("the control listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Control saved = stored(main).get(0);
        // A positive id shows the control was stored with an id; mmHg is the unit expected for
        // this type.
        assertTrue(saved.id > 0 && saved.notification && saved.frequency.type == 1 && "mmHg".equals(saved.measure));
        assertEquals(2, saved.hours.size());

        // Tapping the row opens the edit form, where a single hour is returned, so the stored
        // hours drop from two to one.
        list.performItemClick(null, 0, 0); // edit: only the morning
        FragmentActivity edit = opened(main);
        Shadows.shadowOf(edit).callOnActivityResult(1006, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("hoursSelected", new ArrayList<>(Arrays.asList("08.00"))));
        idle(200);
        edit.findViewById(R.id.btn_guardar).performClick();
        back(main, edit);
        until("the control edited", () -> stored(main).get(0).hours.size() == 1);

        // A CIP derived from nanoTime gives this run its own list of health-data records on the
        // backend, empty at the start.
        String cip = "CIP" + System.nanoTime();
        connectHealthData(main, cip);
        // The row's edit button opens the check form (two value fields), unlike the row tap, which
        // opened the control's edit form.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_item_edit).performClick();
        FragmentActivity check = opened(main);
        ((TextView) check.findViewById(R.id.value_1)).setText("120");
        ((TextView) check.findViewById(R.id.value_2)).setText("80");
        check.findViewById(R.id.btn_guardar).performClick();
        back(main, check);
        // The two values reach the backend as two separate records; the next assertion fixes their
        // order and each one's variable code.
        until("both values sent", () -> backend.Backend.healthData(cip).size() == 2);
        assertEquals("72313002=120 271650006=80", backend.Backend.healthData(cip).get(0).getString("variable") + "="
                + backend.Backend.healthData(cip).get(0).getString("value") + " " + backend.Backend.healthData(cip).get(1).getString("variable")
                + "=" + backend.Backend.healthData(cip).get(1).getString("value"));
        // The check is also stored locally, its two values joined with a dash (120 and 80 give
        // "120-80"), and a positive apiId shows it got a backend id.
        until("the check stored", () -> !TodayTest.incontrols(main).isEmpty());
        List<Incontrol> checks = TodayTest.incontrols(main);
        assertEquals("120-80", checks.get(0).value);
        assertTrue(checks.get(0).apiId > 0);

        // The row's accessory image deletes the control after the confirmation dialog is accepted.
        list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_accessory_image_container).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        until("the control deleted", () -> stored(main).isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * A new control starts with each of the user's doctors, which the picker takes off; no type, or a type
     * that needs a name without one: the form says so and returns nothing.
     */
    @Test
    public void formWithoutRequiredValuesSavesNothing() throws Exception {
        home();
        newUser();
        ExpertMainActivity main = (ExpertMainActivity) openTab(Color.BLACK);
        Doctor doctor = new Doctor();
        doctor.name = "Laura Vidal";
        doctor.user = app().user;
        AtomicReference<Doctor> saved = new AtomicReference<>();
        // The doctor is saved locally only, through DoctorManager, and the form picks it up from
        // there.
        new DoctorManager(main.getOpenHelper()).save(doctor, saved::set);
        until("the doctor saved", () -> saved.get() != null);
        FragmentActivity form = form(main, R.id.btn_add, Control.TYPE_NONE);
        TextView doctors = form.findViewById(R.id.input_doctors);
        // The form shows the name with only its first letter upper-case, so the second word
        // appears lower-cased.
        until("the doctor drawn", () -> doctors.getText().toString().equals("Laura vidal"));
        doctors.performClick();
        until("the picker", () -> dialog() != null);
        // Clicking the only item in the picker unticks the doctor the form had preselected; after
        // OK the field falls back to the picker's title text.
        dialog().getListView().performItemClick(dialog().getListView(), 0, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(form.getString(R.string.medications_select_doctors_title), doctors.getText().toString());
        // With no type chosen, saving is refused and the form stays open.
        form.findViewById(R.id.btn_guardar).performClick();
        assertFalse(form.isFinishing());
        // The name is cleared, and the type chosen next needs a name, so a save must fail again on
        // the name alone.
        type(form.findViewById(R.id.input_type).getRootView(), R.id.input_name, "");
        ((Spinner) form.findViewById(R.id.input_type)).setSelection(position(Control.TYPE_DOLOR));
        idle(200);
        assertTrue(form.findViewById(R.id.input_name).isShown());
        assertEquals(form.getString(R.string.label_name), ((TextView) form.findViewById(R.id.input_name)).getHint().toString());
        form.findViewById(R.id.btn_guardar).performClick();
        assertFalse(form.isFinishing());
        // A refused save swaps the name field's hint to the required-field text.
        assertEquals(form.getString(R.string.form_nombre_required_label), ((TextView) form.findViewById(R.id.input_name)).getHint().toString());
    }

    /** The doctors a new control is saved with show on reopening it and, after the log-in restore, in the doctors tab. */
    @Test
    public void controlKeepsItsDoctors() throws Exception {
        home();
        newUser();
        ExpertMainActivity main = (ExpertMainActivity) openTab(Color.BLACK);
        for (String name : new String[] {"Laura Vidal", "Pau Soler"}) {
            Doctor doctor = new Doctor();
            doctor.name = name;
            doctor.user = app().user;
            // send creates each doctor on the backend, so the restore further down can read them
            // back.
            send(new APIDoctor(), main, main.getOpenHelper(), doctor);
        }
        FragmentActivity form = form(main, R.id.btn_add, Control.TYPE_PESO);
        // Every doctor of the user is picked by default and listed joined by ", ".
        until("both doctors picked", () -> text(screen(form).getView(), R.id.input_doctors).equals("Laura vidal, Pau soler"));
        form.findViewById(R.id.btn_guardar).performClick();
        back(main, form);
        ListView list = main.getCurrentFragment().getView().findViewById(android.R.id.list);
        until("the control listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        FragmentActivity edit = opened(main);
        until("its doctors shown", () -> text(screen(edit).getView(), R.id.input_doctors).equals("Laura vidal, Pau soler"));
        // The edit form is closed without saving, so the control keeps the doctors it was created
        // with.
        edit.finish();

        AtomicReference<Object> restored = new AtomicReference<>();
        // restoreBD reloads the user's data from the backend into the local database; the doctors
        // tab opened next shows what was restored.
        new APIRestore().restoreBD(main, main.getOpenHelper(), app().user, new APIRestore.APIRestoreBDCallbacks() {
            public void dataRestored() { restored.set(true); }
            public void dataError(APIError e) { restored.set(e); }
        });
        until("restored", () -> restored.get() != null);
        FragmentActivity doctors = openTab(Color.WHITE);
        // The label is "Control de " followed by the lower-cased type name, the same for both
        // doctors.
        String label = "Control de " + Control.mapTypes.get(Control.TYPE_PESO).toLowerCase();
        until("the doctors' rows", () -> DoctorTest.row(doctors, "LAURA VIDAL") != null && DoctorTest.row(doctors, "PAU SOLER") != null);
        assertEquals(label, text(DoctorTest.row(doctors, "LAURA VIDAL"), R.id.control_labels));
        assertEquals(label, text(DoctorTest.row(doctors, "PAU SOLER"), R.id.control_labels));
    }

    /** An end day set and then taken back in the day picker is saved as no end. */
    @Test
    public void endDayTakenBackIsNotSaved() throws Exception {
        home();
        newUser();
        ExpertMainActivity main = (ExpertMainActivity) openTab(Color.BLACK);
        FragmentActivity form = form(main, R.id.btn_add, Control.TYPE_PESO);
        String today = DateFormatUtils.dateToString(at(0, 0), "dd-MMM-yyyy");
        // The first picker result sets today as the end; the second returns an empty end, which
        // must clear it.
        Shadows.shadowOf(form).callOnActivityResult(1005, Activity.RESULT_OK, new Intent().putExtra("dateToStart", today).putExtra("dateToEnd", today));
        Shadows.shadowOf(form).callOnActivityResult(1005, Activity.RESULT_OK, new Intent().putExtra("dateToStart", today).putExtra("dateToEnd", ""));
        form.findViewById(R.id.btn_guardar).performClick();
        back(main, form);
        until("the control saved", () -> stored(main).size() == 1);
        // An end day taken back is stored as 0.
        assertEquals(0, stored(main).get(0).dateToEnd);
    }

    /**
     * The index of the type in mapTypes' key order, which the test takes as the spinner's order;
     * it gives -1 for a type not in the map.
     */
    static int position(int type) {
        return new ArrayList<>(Control.mapTypes.keySet()).indexOf(type);
    }

    /** Opens AddControlView with that button and picks the type. */
    static FragmentActivity form(ExpertMainActivity main, int button, int type) throws Exception {
        main.getCurrentFragment().getView().findViewById(button).performClick();
        FragmentActivity form = opened(main);
        Spinner types = form.findViewById(R.id.input_type);
        // The spinner is filled later, so selecting before its adapter exists would have no
        // effect; the idle lets the selection change the form.
        until("the types", () -> types.getAdapter() != null);
        types.setSelection(position(type));
        idle(200);
        return form;
    }

    /**
     * Returns a single string extra as a successful result for that request code.
     */
    static void picked(FragmentActivity form, int request, String key, String value) {
        Shadows.shadowOf(form).callOnActivityResult(request, Activity.RESULT_OK, new Intent().putExtra(key, value));
    }

    static List<Control> stored(ExpertMainActivity main) {
        AtomicReference<List<Control>> found = new AtomicReference<>();
        // The query's result goes to found through a callback; TodayTest.stored turns it into the
        // list returned.
        new ControlManager(main.getOpenHelper()).findAllByUser(app().user, found::set);
        return TodayTest.stored(found);
    }
}
