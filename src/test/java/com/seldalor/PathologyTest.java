/*
 * Robolectric tests that drive the pathology screen of ExpertMainActivity. They open the add form,
 * pick a type in its spinner and save, then check the result in two places: the local database,
 * read through PathologyManager, and the fake backend's health-data records for the same CIP. form
 * opens the add screen and returns only once the type spinner has an adapter. add builds on form
 * to select a named type and save it. stored gathers the current user's pathologies through a
 * callback.
 */
package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldalor.activity.ExpertMainActivity;
import com.seldalor.db.PathologyManager;
import com.seldalor.fragment.pathology.PathologiesView;
import com.seldalor.model.Pathology;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Pathologies: add one of the types not yet used (sent to the health-data service when connected), delete. */
public class PathologyTest extends AppTest {

    @Test
    public void addsPathologiesAndDeletesOne() throws Exception {
        home();
        newUser();
        ExpertMainActivity main = (ExpertMainActivity) openTab(Color.BLUE);
        ListView list = ((PathologiesView) main.getCurrentFragment()).getView().findViewById(android.R.id.list);

        add(main, "Asma"); // not connected to the health-data service: nothing sent, still added
        until("the first pathology", () -> stored(main).size() == 1);
        // The CIP is made unique with System.nanoTime so this run's health-data records on the
        // backend never mix with those of another run.
        String cip = "CIP" + System.nanoTime();
        connectHealthData(main, cip);
        add(main, "Diabetes");
        until("the second pathology", () -> stored(main).size() == 2 && list.getAdapter().getCount() == 2);
        // Asma was added before connecting, so only Diabetes should reach the backend, giving
        // exactly one record.
        until("its variable sent", () -> backend.Backend.healthData(cip).size() == 1);
        JSONObject sent = backend.Backend.healthData(cip).get(0);
        // The sent variable must be the code that Pathology.mapPSDCodes gives for the stored type
        // id; index 1 is taken to be Diabetes, the second one added.
        assertEquals(Pathology.mapPSDCodes.get((int) stored(main).get(1).type.id), sent.getString("variable"));
        assertEquals("informat", sent.getString("value"));

        // Clicking the accessory of row 0 (Asma) asks for confirmation, which the next line
        // accepts.
        list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_accessory_image_container).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        until("one pathology left", () -> stored(main).size() == 1);
        // The survivor being Diabetes shows that row 0 held Asma.
        assertEquals("Diabetes", stored(main).get(0).name);
    }

    /** A new type with no name: the server's message is shown and nothing is saved. */
    @Test
    public void newTypeWithoutNameIsRefused() throws Exception {
        home();
        newUser();
        ExpertMainActivity main = (ExpertMainActivity) openTab(Color.BLUE);
        FragmentActivity form = form(main);
        Spinner types = form.findViewById(R.id.input_pathology);
        // The last spinner entry is the "add new" choice; picking it hides the spinner, which the
        // assertion below checks.
        types.setSelection(types.getCount() - 1); // "add new"
        idle(200);
        assertFalse(types.isShown());
        // Saves with no name typed for the new type.
        form.findViewById(R.id.btn_guardar).performClick();
        back(main, form);
        // The refusal dialog shows up on the main activity after the form has been left.
        until("the error", () -> dialog() != null);
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("El nombre es obligatorio"));
        assertTrue(stored(main).isEmpty());
    }

    /**
     * Clicks the add button on the current fragment and returns the activity it opens.
     */
    static FragmentActivity form(ExpertMainActivity main) throws Exception {
        main.getCurrentFragment().getView().findViewById(R.id.btn_add).performClick();
        FragmentActivity form = opened(main);
        Spinner types = form.findViewById(R.id.input_pathology);
        // The adapter is set only once the unused types are loaded, so callers must not select
        // anything before this wait ends.
        until("the unused types", () -> types.getAdapter() != null);
        return form;
    }

    /** Picks that type in AddPathologyView and saves it. */
    static void add(ExpertMainActivity main, String name) throws Exception {
        FragmentActivity form = form(main);
        Spinner types = form.findViewById(R.id.input_pathology);
        // Linear scan by text. With a duplicate, the last match wins. If no entry matches, nothing
        // is selected and the assertion below fails.
        for (int i = 0; i < types.getCount(); i++) if (name.equals(types.getItemAtPosition(i))) types.setSelection(i);
        // Gives the spinner's selection listener time to run before saving.
        idle(200);
        assertEquals(name, types.getSelectedItem());
        form.findViewById(R.id.btn_guardar).performClick();
        back(main, form);
    }

    static List<Pathology> stored(ExpertMainActivity main) {
        AtomicReference<List<Pathology>> found = new AtomicReference<>();
        // findAllByUser answers through a callback, so the list is caught in an AtomicReference.
        new PathologyManager(main.getOpenHelper()).findAllByUser(app().user, found::set);
        // TodayTest.stored turns the reference into the list.
        return TodayTest.stored(found);
    }
}
