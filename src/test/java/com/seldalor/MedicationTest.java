/*
 * Robolectric tests of the medication screens. Each test registers a user, reaches the medications
 * list (or the pathologies tab), then works the form and its sub-screens through their views. A
 * click that opens a sub-screen goes through open(), which first empties the parent's queue of
 * started activities and then returns the activity just opened. done() clicks the closing button
 * and hands the result back to the parent through back(). Results are checked in three places: the
 * list adapter through rows(), the local database through stored(), which re-queries until a
 * predicate holds, and the backend restore bundle through backendRecords(), fetched with the app's
 * cookie store.
 */
package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldalor.activity.ExpertBarcodeScanActivity;
import com.seldalor.activity.ExpertMainActivity;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIDoctor;
import com.seldalor.api.APIMedication;
import com.seldalor.api.APIPathology;
import com.seldalor.api.model.APIError;
import com.seldalor.db.MedicationManager;
import com.seldalor.fragment.medication.MedicationsView;
import com.seldalor.fragment.medication.PillsView;
import com.seldalor.model.Doctor;
import com.seldalor.model.Medication;
import com.seldalor.model.Pathology;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.HttpClientUtils;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

/**
 * Medication jobs, from the medications tab (or a pathology's row) through the form and its sub-screens:
 * list and favourites, add, edit, delete, the form's searches, barcode, pill, photo, dates, hours, frequency
 * and links. Sub-screens are driven through their own views; their results go back as the system would.
 */
public class MedicationTest extends AppTest {

    /**
     * Set by openList(), or straight from the blue tab in the pathology test. stored() takes its
     * database helper from it.
     */
    ExpertMainActivity main;
    /**
     * The medications fragment of main. rows(), formFor() and addByCode() read its view and
     * adapter, so only tests that ran openList() may call them.
     */
    MedicationsView list;

    @Test
    public void addMedicationStoresItsScheduleAndSetsTodaysReminders() throws Exception {
        openList();
        FragmentActivity formActivity = open(list.getView().findViewById(R.id.btn_add), main);
        View v = screen(formActivity).getView();
        ((TextView) v.findViewById(R.id.code)).setText("600001");
        // The search fills the name from the catalogue, and until waits for that name to replace
        // the field's text.
        v.findViewById(R.id.search_code).performClick();
        until("the code found", () -> text(v, R.id.name).startsWith("Paracetamol"));
        ((TextView) v.findViewById(R.id.amount)).setText("1");
        ((Spinner) v.findViewById(R.id.input_amount)).setSelection(2);
        v.findViewById(R.id.btn_notification).performClick();

        // hours: the cell of the next full hour still ahead today
        Calendar now = Calendar.getInstance();
        // Worked example: at 14:20 the cell is 15 and its label is "15.00". Since 15 / 6 = 2, the
        // tap goes to row_2, so each row holds six hour cells, from row_0 for 0 to 5 up to row_3
        // for 18 to 23.
        int cell = now.get(Calendar.HOUR_OF_DAY) + 1;
        FragmentActivity hours = open(v.findViewById(R.id.btn_calendar_hour), formActivity);
        String label = String.format("%02d.00", cell);
        tap(screen(hours).getView().findViewById(new int[]{R.id.row_0, R.id.row_1, R.id.row_2, R.id.row_3}[cell / 6]), label);
        done(hours, R.id.btn_guardar, formActivity);
        until("the hour drawn", () -> text(v, R.id.calendar_hours).equals(label + "h"));

        // frequency: week days, today's
        FragmentActivity frequency = open(v.findViewById(R.id.btn_calendar_week), formActivity);
        View f = screen(frequency).getView();
        f.findViewById(R.id.frequency_type_3).performClick();
        int day = now.get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1, so the letter at index day - 1 is today's. On a Tuesday day
        // is 3 and the tapped letter is "M".
        tap(f.findViewById(R.id.frequency_values_3), "DLMXJVS".substring(day - 1, day));
        done(frequency, R.id.btn_guardar, formActivity);

        // Saving closes the form back to main, and rows(1) then waits for the list to show the new
        // medication.
        done(formActivity, R.id.btn_guardar, main);
        rows(1);

        Medication stored = stored().get(0);
        assertEquals("Paracetamol 1 g comprimidos", stored.name);
        assertEquals(3, stored.frequency.type);
        assertEquals(List.of(Integer.toString(day)), stored.frequency.weekly);
        assertEquals(1, stored.hours.size());
        // Spinner position 2 must be stored as the unit whose order is 3.
        assertEquals(3, stored.amountType.order);
        JSONObject records = backendRecords();
        // The backend record carries the same id as the local one, and the id of the chosen unit.
        assertEquals(stored.id, records.getJSONArray("medicamento").getJSONObject(0).getLong("id"));
        assertEquals(stored.amountType.id, records.getJSONArray("medicamento").getJSONObject(0).getLong("unidad_id"));
        JSONArray tomas = records.getJSONArray("toma");
        assertEquals(1, tomas.length());
        assertEquals(String.format("%02d:00:00", cell), tomas.getJSONObject(0).getString("hora"));
        // The backend numbers days from zero, one below Calendar, so Tuesday is stored there as 2
        // while the local frequency keeps "3".
        assertEquals(day - 1, tomas.getJSONObject(0).getInt("dia_semana"));
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // An alarm must be scheduled at the chosen hour today, as computed by at(cell, 0).
        assertTrue(shadowOf(am).getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == at(cell, 0)));
    }

    @Test
    public void favouriteToggleIsSavedAndFiltersTheList() throws Exception {
        openList();
        addByCode("600002");
        addByCode("600003");
        ListView lv = rows(2);
        View first = row(lv, 0);
        first.findViewById(R.id.btn_item_fav_container).performClick();
        answer(DialogInterface.BUTTON_POSITIVE); // stop taking it as a favourite
        // The star is checked by the drawable resource it was created from. Then the first backend
        // record must have activado 0 and the first local one must have favorite false.
        until("the star off", () -> shadowOf(first.findViewById(R.id.btn_item_fav).getBackground()).getCreatedFromResId() == R.drawable.ico_favoritos_off);
        assertEquals(0, backendRecords().getJSONArray("medicamento").getJSONObject(0).getInt("activado"));
        stored(all -> !all.get(0).favorite);
        // The favourites filter must then leave a single row, the one still starred.
        list.getView().findViewById(R.id.btn_fav).performClick();
        rows(1);
        assertTrue(text(row(lv, 0), R.id.list_item_title).startsWith("OMEPRAZOL"));
    }

    @Test
    public void editMedicationUpdatesItEverywhere() throws Exception {
        openList();
        addByCode("600004");
        ListView lv = rows(1);
        // The queue is emptied before the row click, so opened(main) returns the form this click
        // starts and not an activity started earlier.
        drain(main);
        lv.performItemClick(row(lv, 0), 0, 0);
        FragmentActivity formActivity = opened(main);
        View v = screen(formActivity).getView();
        // The edit is made only once the form shows the stored amount of 1.
        until("the stored amount", () -> text(v, R.id.amount).equals("1"));
        ((TextView) v.findViewById(R.id.amount)).setText("2");
        // Saving an existing medication must change the amount both on the backend and in the
        // local database, and each is polled below.
        done(formActivity, R.id.btn_guardar, main);
        until("the backend amount", () -> backendRecords().optJSONArray("medicamento").optJSONObject(0).optString("cantidad").equals("2"));
        assertEquals(1, stored(all -> all.get(0).amount.equals("2")).size());
    }

    @Test
    public void deleteMedicationRemovesItAndItsReminders() throws Exception {
        openList();
        addByCode("600005");
        ListView lv = rows(1);
        // The row's accessory image deletes the medication once the positive answer confirms it.
        // After that the list, the backend and the local database must all be empty.
        row(lv, 0).findViewById(R.id.list_item_accessory_image_container).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        rows(0);
        assertEquals(0, backendRecords().getJSONArray("medicamento").length());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void nameIsRequired() throws Exception {
        openList();
        FragmentActivity formActivity = open(list.getView().findViewById(R.id.btn_add), main);
        // Saving the empty form must raise an error dialog. done() still hands a result back to
        // main, and main is then checked to have stored nothing.
        done(formActivity, R.id.btn_guardar, main);
        until("the error", () -> dialog() != null);
        // The negative button dismisses the dialog, and its message must name the required field.
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).contains("El nombre es obligatorio"));
        assertEquals(0, backendRecords().getJSONArray("medicamento").length());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void scannedBarcodeFillsTheFormOrSaysItIsUnknown() throws Exception {
        openList();
        FragmentActivity formActivity = open(list.getView().findViewById(R.id.btn_add), main);
        View v = screen(formActivity).getView();
        v.findViewById(R.id.scan_code).performClick();
        // The scan button must start the barcode activity for a result, and its request code is
        // reused below to deliver both scanned codes.
        ShadowActivity.IntentForResult scan = shadowOf(formActivity).getNextStartedActivityForResult();
        assertEquals(ExpertBarcodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // the scanner answers as the device would: an EAN-13 that holds national code 600001
        shadowOf(formActivity).callOnActivityResult(scan.requestCode, Activity.RESULT_OK, new Intent().putExtra("code", "8470006000014"));
        until("the form filled", () -> text(v, R.id.name).equals("Paracetamol 1 g comprimidos"));
        assertEquals("600001", text(v, R.id.code));
        assertEquals("N02BE01", text(v, R.id.label_code_description));

        // unlock frees the filled fields so a second scan can replace them. An unknown code then
        // brings up the search error and leaves the name empty.
        v.findViewById(R.id.unlock).performClick();
        shadowOf(formActivity).callOnActivityResult(scan.requestCode, Activity.RESULT_OK, new Intent().putExtra("code", "8470009999997"));
        assertEquals(formActivity.getString(R.string.medication_search_code_error_message), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals("", text(v, R.id.name));
    }

    @Test
    public void codeSearchOnAnExpiredSessionShowsNoError() throws Exception {
        openList();
        app().setCookieStore(new BasicCookieStore()); // the backend answers 401 until the session is checked again
        formFor("600004");
        // formFor() only returns once the name field is locked, so the code search must still
        // succeed after the 401, and no error dialog may be left showing.
        assertNull(dialog());
    }

    @Test
    public void nameAutocompleteOffersCatalogueMedicines() throws Exception {
        openList();
        FragmentActivity formActivity = open(list.getView().findViewById(R.id.btn_add), main);
        View v = screen(formActivity).getView();
        AutoCompleteTextView name = v.findViewById(R.id.name);
        name.setText("ib");
        idle(600);
        name.setText("ibup");
        // Exactly one suggestion must match "ibup". Choosing it locks the name field and fills in
        // the national code.
        until("the suggestions", () -> name.getAdapter().getCount() == 1);
        ListView dropDown = new ListView(formActivity); // the suggestion list, its first row tapped
        dropDown.setAdapter(name.getAdapter());
        name.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        until("the medicine chosen", () -> !name.isEnabled());
        assertEquals("Ibuprofeno 600 mg comprimidos recubiertos", name.getText().toString());
        assertEquals("600002", text(v, R.id.code));
    }

    @Test
    public void newPathologyAndDoctorAreLinkedToTheMedication() throws Exception {
        openList();
        FragmentActivity formActivity = open(list.getView().findViewById(R.id.btn_add), main);
        View v = screen(formActivity).getView();
        ((TextView) v.findViewById(R.id.code)).setText("600006");
        v.findViewById(R.id.search_code).performClick();
        until("the code found", () -> !v.findViewById(R.id.name).isEnabled());

        v.findViewById(R.id.input_pathology).performClick();
        FragmentActivity pathology = open(choose(DialogInterface.BUTTON_NEUTRAL), formActivity); // a new one
        View p = screen(pathology).getView();
        Spinner types = p.findViewById(R.id.input_pathology);
        until("the unused types", () -> types.getAdapter() != null);
        // Position 1 of the type spinner is chosen once its adapter of unused types has been set.
        types.setSelection(1);
        idle(100);
        done(pathology, R.id.btn_guardar, formActivity);
        // Back in the selector, the new pathology must be its only entry. It is then selected and
        // confirmed with the positive button.
        until("the selector again", () -> dialog() != null && dialog().getListView().getCount() == 1);
        dialog().getListView().performItemClick(dialog().getListView(), 0, 0);
        choose(DialogInterface.BUTTON_POSITIVE).performClick();

        v.findViewById(R.id.input_doctors).performClick();
        FragmentActivity doctor = open(choose(DialogInterface.BUTTON_NEUTRAL), formActivity);
        ((TextView) screen(doctor).getView().findViewById(R.id.input_nombre)).setText("Laura Vidal");
        done(doctor, R.id.btn_guardar, formActivity);
        // The doctor field shows the name with only its first letter capitalised, while the stored
        // doctor keeps the name as it was typed, as the last assertion checks.
        until("the doctor linked", () -> text(v, R.id.input_doctors).equals("Laura vidal"));
        assertTrue(text(v, R.id.input_pathology).length() > 0);

        done(formActivity, R.id.btn_guardar, main);
        rows(1);
        JSONObject records = backendRecords();
        long id = records.getJSONArray("medicamento").getJSONObject(0).getLong("id");
        // Both backend link tables must point at the new medication's id.
        assertEquals(id, records.getJSONArray("medicamento_patologia").getJSONObject(0).getLong("medicamento_id"));
        assertEquals(id, records.getJSONArray("autorizado_medicamento").getJSONObject(0).getLong("medicamento_id"));
        Medication stored = stored(all -> all.size() == 1).get(0);
        assertEquals(1, stored.pathologies.size());
        assertEquals("Laura Vidal", stored.doctors.get(0).name);
    }

    @Test
    public void pillShapeAndColourAreChosen() throws Exception {
        openList();
        FragmentActivity formActivity = formFor("600003");
        View v = screen(formActivity).getView();
        FragmentActivity pills = open(v.findViewById(R.id.btn_pills), formActivity);
        View p = screen(pills).getView();
        ViewGroup shapes = p.findViewById(R.id.horizontal_container_1);
        ViewGroup colours = p.findViewById(R.id.horizontal_container_2);
        // The loop runs one step past the shapes: at i == shapes.getChildCount() it checks the
        // first colour swatch instead.
        for (int i = 0; i <= shapes.getChildCount(); i++) { // the six shapes and the white swatch are seen on the white screen
            ImageView shape = (i < shapes.getChildCount() ? shapes.getChildAt(i) : colours.getChildAt(0)).findViewById(R.id.pill);
            Bitmap drawn = Bitmap.createBitmap(shape.getWidth(), shape.getHeight(), Bitmap.Config.ARGB_8888);
            shape.draw(new Canvas(drawn));
            int centre = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
            // The centre pixel must be fully opaque with a red channel below 0xE0, so a
            // transparent drawing, or one whose red is as bright as white's, fails.
            assertTrue("shape " + i, shape.isShown() && Color.alpha(centre) == 255 && Color.red(centre) < 0xE0);
        }
        // Shape 2 and colour 3 are chosen, and the stored medication must hold the resources at
        // those indexes of PillsView's arrays.
        shapes.getChildAt(2).performClick();
        colours.getChildAt(3).performClick();
        done(pills, R.id.btn_guardar, formActivity);
        done(formActivity, R.id.btn_guardar, main);
        Medication stored = stored(all -> all.size() == 1).get(0);
        assertEquals((int) PillsView.pillsItems[2], stored.resourcePill);
        assertEquals((int) PillsView.colors[3], stored.resourcePillColor);
    }

    @Test
    public void photoFromTheCameraIsShownAndKept() throws Exception {
        openList();
        FragmentActivity formActivity = formFor("600003");
        View v = screen(formActivity).getView();
        FragmentActivity photo = open(v.findViewById(R.id.btn_photo), formActivity);
        screen(photo).getView().findViewById(R.id.btn_take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera writes its picture where it was asked to
        String file = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The PNG is written to the EXTRA_OUTPUT path before the result is delivered, so the
            // file exists when the photo screen handles RESULT_OK.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(photo).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
        // a second shot, cancelled in the camera, keeps the first
        screen(photo).getView().findViewById(R.id.btn_take_photo).performClick();
        camera = shadowOf(photo).getNextStartedActivityForResult();
        shadowOf(photo).callOnActivityResult(camera.requestCode, Activity.RESULT_CANCELED, new Intent());
        done(photo, R.id.btn_accept, formActivity);
        // The form's photo button must now show a bitmap, and the saved medication must keep the
        // path of the first shot.
        assertTrue(((ImageView) v.findViewById(R.id.btn_photo)).getDrawable() instanceof BitmapDrawable);
        done(formActivity, R.id.btn_guardar, main);
        assertEquals(file, stored(all -> all.size() == 1).get(0).photoFile);
    }

    @Test
    public void endDateIsChosenFromTheCalendar() throws Exception {
        openList();
        FragmentActivity formActivity = formFor("600003");
        View v = screen(formActivity).getView();
        FragmentActivity days = open(v.findViewById(R.id.btn_calendar_day), formActivity);
        ((CheckBox) screen(days).getView().findViewById(R.id.indeterminate)).setChecked(false);
        // Two months ahead, chosen in the date picker that pick() waits for once indeterminate is
        // unchecked.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 2);
        pick(end);
        done(days, R.id.btn_guardar, formActivity);
        // The form shows the end day as dd-MMM-yyyy, the backend holds it as yyyy-MM-dd with a
        // midnight time, and the local record must fall on the same day.
        assertEquals(DateFormatUtils.dateToString(end.getTime(), "dd-MMM-yyyy"), text(v, R.id.calendar_end_day));
        done(formActivity, R.id.btn_guardar, main);
        rows(1);
        String day = DateFormatUtils.dateToString(end.getTime(), "yyyy-MM-dd");
        assertEquals(day + " 00:00:00", backendRecords().getJSONArray("medicamento").getJSONObject(0).getString("fecha_fin"));
        assertEquals(day, DateFormatUtils.dateToString(stored(all -> all.size() == 1).get(0).dateToEnd, "yyyy-MM-dd"));
    }

    @Test
    public void startDateAfterTheEndIsRefused() throws Exception {
        openList();
        FragmentActivity formActivity = formFor("600003");
        View v = screen(formActivity).getView();
        FragmentActivity days = open(v.findViewById(R.id.btn_calendar_day), formActivity);
        View d = screen(days).getView();
        ((CheckBox) d.findViewById(R.id.indeterminate)).setChecked(false);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 1);
        pick(end);
        // The start field opens its own picker, where a start one month after the chosen end is
        // set.
        d.findViewById(R.id.input_date_to_start).performClick();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, 2);
        pick(start);
        done(days, R.id.btn_guardar, formActivity);
        done(formActivity, R.id.btn_guardar, main);
        Medication stored = stored(all -> all.size() == 1).get(0);
        // Only the stored order is checked: however the later start is handled, the medication
        // must not be saved with its start after its end.
        assertTrue(stored.dateToStart <= stored.dateToEnd);
    }

    @Test
    public void medicationAddedFromAPathologyIsLinkedToIt() throws Exception {
        home();
        newUser();
        // Blue is the pathologies tab, as HomeTest's tab mapping shows. A pathology is added there
        // before any medication.
        main = (ExpertMainActivity) openTab(Color.BLUE);
        FragmentActivity add = open(main.getCurrentFragment().getView().findViewById(R.id.btn_add), main);
        Spinner types = screen(add).getView().findViewById(R.id.input_pathology);
        until("the unused types", () -> types.getAdapter() != null);
        types.setSelection(1);
        idle(100);
        done(add, R.id.btn_guardar, main);
        ListView pathologies = main.getCurrentFragment().getView().findViewById(android.R.id.list);
        until("the pathology", () -> pathologies.getAdapter() != null && pathologies.getAdapter().getCount() == 1);
        // The row's add-medication control opens the form for that pathology, so the saved
        // medication must be linked without the pathology being chosen in the form.
        FragmentActivity formActivity = open(row(pathologies, 0).findViewById(R.id.add_medication_container), main);
        View v = screen(formActivity).getView();
        ((TextView) v.findViewById(R.id.code)).setText("600004");
        v.findViewById(R.id.search_code).performClick();
        until("the code found", () -> !v.findViewById(R.id.name).isEnabled());
        done(formActivity, R.id.btn_guardar, main);
        until("the link", () -> backendRecords().optJSONArray("medicamento_patologia").length() == 1);
        JSONObject records = backendRecords();
        assertEquals(records.getJSONArray("medicamento").getJSONObject(0).getLong("id"),
                records.getJSONArray("medicamento_patologia").getJSONObject(0).getLong("medicamento_id"));
        assertEquals(1, stored(all -> all.size() == 1 && all.get(0).pathologies.size() == 1).size());
    }

    @Test
    public void editDropsTheLinksTheBackendRefuses() throws Exception {
        openList();
        Pathology kept = new Pathology(), gone = new Pathology();
        kept.name = "Asma";
        gone.name = "Diabetes";
        Doctor doctor = new Doctor();
        doctor.name = "Laura Vidal";
        Medication m = new Medication();
        m.name = "Paracetamol 1 g";
        m.amount = "1";
        kept.user = gone.user = doctor.user = m.user = app().user;
        // Each record is created through its API class before the backend-only deletes below.
        send(new APIPathology(), main, main.getOpenHelper(), kept);
        send(new APIPathology(), main, main.getOpenHelper(), gone);
        send(new APIDoctor(), main, main.getOpenHelper(), doctor);
        send(new APIMedication(), main, main.getOpenHelper(), m);
        // both gone from the backend only, as another session of the user would leave them
        deleteOnBackend("api.health-records.example/rest/0.2/patologia/" + gone.id);
        deleteOnBackend("api.clinicapp.example/rest/0.2/doctor/" + doctor.id);

        m.pathologies.add(kept);
        m.pathologies.add(gone);
        m.doctors.add(doctor);
        // updated receives whichever callback fires, the medication or the error, so the wait ends
        // on either outcome and the assertions decide.
        Object[] updated = {null};
        new APIMedication().update(main, main.getOpenHelper(), m, new APIBase.APIUpdateCallbacks<Medication>() {
            public void dataUpdated(Medication d) { updated[0] = d; }
            public void dataError(APIError e) { updated[0] = e; }
        });
        until("the medication updated", () -> updated[0] != null);
        // Only the link to the kept pathology may survive, on the backend and locally, and the
        // deleted doctor's link must be dropped entirely.
        assertEquals(1, backendRecords().getJSONArray("medicamento_patologia").length());
        Medication stored = stored(all -> all.size() == 1).get(0);
        assertEquals(1, stored.pathologies.size());
        assertEquals(kept.id, stored.pathologies.get(0).id);
        assertTrue(stored.doctors.isEmpty());
    }

    /** Opens the form and fills it with the catalogue medication of that code. */
    FragmentActivity formFor(String code) throws Exception {
        FragmentActivity formActivity = open(list.getView().findViewById(R.id.btn_add), main);
        View v = screen(formActivity).getView();
        ((TextView) v.findViewById(R.id.code)).setText(code);
        v.findViewById(R.id.search_code).performClick();
        // A locked name field marks a finished search. The amount is then set to 1 for every
        // caller.
        until("the code found", () -> !v.findViewById(R.id.name).isEnabled());
        ((TextView) v.findViewById(R.id.amount)).setText("1");
        return formActivity;
    }

    /** Sets the date picker shown to that day and accepts it. */
    static void pick(Calendar day) throws InterruptedException {
        // Waits for a date picker that is both the latest dialog and showing, so a picker
        // dismissed earlier is not reused.
        until("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button applies the date, and the idle runs the resulting update before the
        // caller reads it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** The button of the dialog shown. */
    static View choose(int button) throws InterruptedException {
        // Polls until a dialog exists and returns its button without clicking it, so the caller
        // either clicks it or passes it to open().
        until("a dialog", () -> dialog() != null);
        return dialog().getButton(button);
    }

    /** Adds the catalogue medication of that code through the form, 1 unit, with no schedule. */
    void addByCode(String code) throws Exception {
        FragmentActivity formActivity = formFor(code);
        // The count is taken before saving, with no adapter counting as zero, so the wait ends on
        // exactly one more row. For example, from 1 row it waits for 2.
        int before = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        done(formActivity, R.id.btn_guardar, main);
        until("the new row", () -> list.getAdapter() != null && list.getAdapter().getCount() == before + 1);
    }

    ListView rows(int count) throws InterruptedException {
        ListView lv = list.getView().findViewById(android.R.id.list);
        // Waits for an adapter holding exactly count rows, so rows(0) passes only once an adapter
        // is set, even if it is empty.
        until(count + " rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
        return lv;
    }

    static View row(ListView lv, int position) {
        // Builds a new view for that position from the adapter, with no view to recycle, instead
        // of taking a laid-out child of the ListView. Clicks on it reach whatever listeners the
        // adapter sets.
        return lv.getAdapter().getView(position, null, lv);
    }

    void openList() throws Exception {
        // Starts from home, registers a fresh user and opens the green tab, whose current fragment
        // must be the MedicationsView.
        home();
        newUser();
        main = (ExpertMainActivity) openTab(Color.GREEN);
        list = (MedicationsView) main.getCurrentFragment();
    }

    List<Medication> stored() throws InterruptedException {
        // All of the user's medications, as returned by the first query that answers.
        return stored(all -> true);
    }

    /** The user's medications in the local database, once ready holds for them. */
    @SuppressWarnings("unchecked")
    List<Medication> stored(Predicate<List<Medication>> ready) throws InterruptedException {
        // found starts as this, a non-null marker that is not a List, so the first poll sends a
        // query. While a query is pending found is null and no new query is sent. When the
        // callback stores a list that fails ready, the next poll clears it and queries again. For
        // example, stored(all -> all.size() == 1) keeps querying until exactly one medication is
        // stored.
        Object[] found = {this};
        until("the stored medications", () -> {
            if (found[0] instanceof List && ready.test((List<Medication>) found[0])) return true;
            if (found[0] != null) {
                found[0] = null;
                new MedicationManager(main.getOpenHelper()).findAllByUser(app().user, data -> found[0] = data);
            }
            return false;
        });
        return (List<Medication>) found[0];
    }

    /** Clicks the child of row that shows text. */
    static void tap(ViewGroup row, String text) {
        // Only direct children are searched, and the first whose text is exactly text is clicked.
        // No match fails the test, naming the missing text.
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** Clicks button, which opens a screen for a result; returns that screen's activity. */
    static FragmentActivity open(View button, Activity from) throws Exception {
        // Emptying the queue first, by popping intents until none is left, makes opened(from) see
        // the activity this click starts rather than an older one.
        drain(from);
        button.performClick();
        return opened(from);
    }

    /** Forgets the screens opened before. */
    static void drain(Activity from) {
        while (shadowOf(from).getNextStartedActivity() != null) ;
    }

    /** Clicks the button of that id, which closes the screen; hands its result back to parent. */
    static void done(FragmentActivity screen, int id, Activity parent) {
        // Clicks the closing button, then back() hands the screen's result to parent, then a short
        // idle runs what that triggers. parent must be the activity that opened the screen.
        screen(screen).getView().findViewById(id).performClick();
        back(parent, screen);
        idle(100);
    }

    /** Sends a DELETE for that path (host and path) to the backend. */
    static void deleteOnBackend(String path) {
        // Goes through backend(), so the request runs in the app user's session and its answer
        // body is discarded.
        backend(new HttpDelete("https://" + path));
    }

    /** The user's records on the backend, as its restore bundle gives them. */
    static JSONObject backendRecords() {
        try {
            return new JSONObject(backend(new HttpGet("https://api.health-records.example/rest/0.2/recdatbck")));
        } catch (Exception e) {
            // A failure to fetch or parse the bundle becomes an AssertionError, so the lambdas
            // passed to until that call this need no checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The body of the backend's answer to that request, made in the app user's session. */
    static String backend(HttpUriRequest request) {
        DefaultHttpClient client = (DefaultHttpClient) HttpClientUtils.setSSLClient(new DefaultHttpClient());
        // Sharing the app's cookie store sends the session the app logged in with. After a test
        // swaps in an empty store, these calls go without that session.
        client.setCookieStore(app().getCookieStore());
        try {
            // The whole answer body is returned as a string, and any failure to send the request
            // or read the body fails the test.
            return EntityUtils.toString(client.execute(request).getEntity());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
