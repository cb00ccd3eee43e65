/*
 * Drives the day list end to end. Each test first calls the inherited home() and newUser(), stores
 * a medication or control with save, opens the yellow tab and finds today's ListView with day.
 * Rows are found by their section caption through rows and cell. Actions are confirmed with
 * answer, and conditions are waited on with until, which takes a description and a check. Results
 * are read back from the local database through IntakeManager and IncontrolManager, whose
 * callbacks fill an AtomicReference that stored waits on.
 */
package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seldalor.activity.ExpertMainActivity;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIControl;
import com.seldalor.api.APIMedication;
import com.seldalor.api.model.APIError;
import com.seldalor.db.ExpertOpenHelper;
import com.seldalor.db.IncontrolManager;
import com.seldalor.db.IntakeManager;
import com.seldalor.fragment.today.ControlCheckView;
import com.seldalor.fragment.today.TodayView;
import com.seldalor.model.Control;
import com.seldalor.model.Hour;
import com.seldalor.model.Incontrol;
import com.seldalor.model.IntakeConfig;
import com.seldalor.model.Intake;
import com.seldalor.model.Medication;
import com.dormedor.aam.model.list.feed.LIFeedItem;
import com.ixvario.commons.db.DBManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Today: the day's doses and control checks, marked, recorded and undone; check-ins kept offline sent later. */
public class TodayTest extends AppTest {

    @Test
    public void marksDosesTakenOrNotAndUndoes() throws Exception {
        home();
        newUser();
        save(new Medication(), "Paracetamol 1 g", 0);
        ExpertMainActivity main = (ExpertMainActivity) openTab(Color.YELLOW);
        ListView list = day(main);
        // There are two pending rows because save schedules the medication at 08.00 and 20.00.
        until("two pending doses", () -> rows(list, R.string.today_pending).size() == 2);

        // cell builds a fresh view for the first pending row through the adapter, with no recycled
        // view, and clicks that view's accept button.
        cell(list, R.string.today_pending, R.id.btn_item_accept).performClick();
        until("one dose taken", () -> rows(list, R.string.today_complete).size() == 1);
        // After the first dose is taken, the first pending row is the other dose, so this cancels
        // the second one.
        cell(list, R.string.today_pending, R.id.btn_item_cancel).performClick();
        until("the comment dialog", () -> dialog() != null);
        // The comment typed here is checked on the stored intake below.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("me mareo");
        answer(DialogInterface.BUTTON_POSITIVE);
        until("both doses done", () -> rows(list, R.string.today_complete).size() == 2);

        List<Intake> done = intakes(main);
        assertEquals(2, done.size());
        // The taken dose has check set, a server id and sync 0. The offline test below shows that
        // sync is 1 until the intake is sent.
        assertTrue(done.get(0).check && done.get(0).apiId > 0 && done.get(0).sync == 0);
        assertTrue(!done.get(1).check && done.get(1).apiId > 0 && "me mareo".equals(done.get(1).comment));

        int taken = rows(list, R.string.today_complete).get(0);
        // Clicking a completed row asks to undo it. The positive answer removes that stored
        // intake, leaving only the cancelled one, whose check is false.
        list.performItemClick(null, taken, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        until("the taken dose pending again", () -> rows(list, R.string.today_pending).size() == 1);
        assertEquals(1, intakes(main).size());
        assertTrue(!intakes(main).get(0).check);
    }

    @Test
    public void recordsAControlValueAndUndoesIt() throws Exception {
        home();
        newUser();
        Control weight = new Control();
        weight.measure = "Kg";
        // For any type other than TYPE_TEST, save adds both hours, so the weight check appears
        // twice.
        save(weight, null, Control.TYPE_PESO);
        ExpertMainActivity main = (ExpertMainActivity) openTab(Color.YELLOW);
        ListView list = day(main);
        // The check form opens in its own activity, and back returns to main before the list is
        // read.
        FragmentActivity form = firstPendingCheck(main, list);
        ControlCheckView check = (ControlCheckView) screen(form);
        ((TextView) check.getView().findViewById(R.id.value)).setText("72.5");
        ((TextView) check.getView().findViewById(R.id.input_observations)).setText("en ayunas");
        check.getView().findViewById(R.id.btn_guardar).performClick();
        back(main, form);
        until("the check recorded", () -> rows(list, R.string.today_complete).size() == 1);
        LIFeedItem row = (LIFeedItem) list.getAdapter().getItem(rows(list, R.string.today_complete).get(0));
        // The row's subtitle joins the saved value and the control's measure: 72.5 and Kg give
        // "72.5 Kg".
        assertEquals("72.5 Kg", row.getSubtitle());
        Incontrol saved = incontrols(main).get(0);
        assertTrue(saved.apiId > 0 && "en ayunas".equals(saved.comment));

        list.performItemClick(null, rows(list, R.string.today_complete).get(0), 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Once the recorded check is undone, both checks are pending again and no incontrol is
        // stored for today.
        until("the check pending again", () -> rows(list, R.string.today_pending).size() == 2);
        assertTrue(incontrols(main).isEmpty());
    }

    /** A visual score at the scale's top is saved as 10, the last of the scale's pictures. */
    @Test
    public void visualScaleTopIsSavedAsTen() throws Exception {
        home();
        newUser();
        Control pain = new Control();
        pain.numeric = false;
        pain.visual = true;
        save(pain, null, Control.TYPE_DOLOR);
        ExpertMainActivity main = (ExpertMainActivity) openTab(Color.YELLOW);
        ListView list = day(main);
        FragmentActivity form = firstPendingCheck(main, list);
        SeekBar eva = screen(form).getView().findViewById(R.id.eva);
        // The bar's maximum is the scale's top, and the stored value is compared as the string
        // "10.0".
        eva.setProgress(eva.getMax());
        screen(form).getView().findViewById(R.id.btn_guardar).performClick();
        back(main, form);
        until("the check recorded", () -> !incontrols(main).isEmpty());
        assertEquals("10.0", incontrols(main).get(0).value);
    }

    /** The adherence test: four yes/no questions over two pages, its result given by the server. */
    @Test
    public void answersTheAdherenceTest() throws Exception {
        home();
        newUser();
        save(new Control(), null, Control.TYPE_TEST);
        ExpertMainActivity main = (ExpertMainActivity) openTab(Color.YELLOW);
        ListView list = day(main);
        FragmentActivity form = adherenceTest(main, list);
        View test = screen(form).getView();
        ViewPager pager = test.findViewById(R.id.view_pager);
        // The values are used as view ids of the radio buttons inside each group.
        int[] answers = {2, 1, 2, 2}; // no, yes, no, no
        List<RadioGroup> questions = all(pager, RadioGroup.class); // both pages
        assertEquals(4, questions.size());
        for (int q = 0; q < 4; q++) {
            ((RadioButton) questions.get(q).findViewById(answers[q])).setChecked(true);
            // Each answer is given time to take effect before the next one.
            idle(500);
        }
        assertEquals(View.VISIBLE, test.findViewById(R.id.btn_enviar).getVisibility());
        test.findViewById(R.id.btn_enviar).performClick();
        back(main, form);
        until("the test recorded", () -> rows(list, R.string.today_complete).size() == 1);
        LIFeedItem row = (LIFeedItem) list.getAdapter().getItem(rows(list, R.string.today_complete).get(0));
        assertEquals("Adherente", row.getSubtitle());
        // The comment pairs each question index with the chosen button id: answers {2, 1, 2, 2}
        // give [[0,2],[1,1],[2,2],[3,2]].
        assertEquals("[[0,2],[1,1],[2,2],[3,2]]", incontrols(main).get(0).comment);
    }

    /** Offline a taken dose is kept to send; when the network comes back the main activity sends it. */
    @Test
    public void sendsOfflineCheckInsWhenTheNetworkReturns() throws Exception {
        home();
        newUser();
        save(new Medication(), "Omeprazol 20 mg", 0);
        ExpertMainActivity main = (ExpertMainActivity) openTab(Color.YELLOW);
        ListView list = day(main);
        until("two pending doses", () -> rows(list, R.string.today_pending).size() == 2);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Activity.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be restored for the resend.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A disconnected wifi info makes the app see no active connection while the dose is taken.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        cell(list, R.string.today_pending, R.id.btn_item_accept).performClick();
        until("the dose taken offline", () -> rows(list, R.string.today_complete).size() == 1);
        // Taken offline, the intake is stored with sync 1 and no server id (apiId 0).
        assertEquals(1, intakes(main).get(0).sync);
        assertEquals(0, intakes(main).get(0).apiId);

        shadowOf(cm).setActiveNetworkInfo(online);
        // Restoring the info alone broadcasts nothing, so the connectivity change is announced
        // explicitly.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until("the dose sent", () -> intakes(main).get(0).sync == 0);
        assertTrue(intakes(main).get(0).apiId > 0);
    }

    /** Swiped to the adherence test's second page, the answers there complete that page: send shows. */
    @Test
    public void adherenceTestFollowsASwipe() throws Exception {
        home();
        newUser();
        save(new Control(), null, Control.TYPE_TEST);
        ExpertMainActivity main = (ExpertMainActivity) openTab(Color.YELLOW);
        View test = screen(adherenceTest(main, day(main))).getView();
        ViewPager pager = test.findViewById(R.id.view_pager);
        pager.beginFakeDrag();
        // A fake drag of one full pager width to the left moves to the second page, as a swipe
        // would.
        pager.fakeDragBy(-pager.getWidth());
        pager.endFakeDrag();
        idle(500);
        assertEquals(1, pager.getCurrentItem());
        List<RadioGroup> questions = all(pager, RadioGroup.class);
        // Only questions 2 and 3, those on the second page, are answered, each with button id 2.
        for (int q = 2; q < 4; q++) {
            ((RadioButton) questions.get(q).findViewById(2)).setChecked(true);
            idle(500);
        }
        assertEquals(View.VISIBLE, test.findViewById(R.id.btn_enviar).getVisibility());
    }

    /** A row recycled from an overdue pending dose (a day late, orange) shows the next pending dose's own colour. */
    @Test
    public void recycledPendingRowLosesTheOverdueColour() throws Exception {
        home();
        newUser();
        save(new Medication(), "Paracetamol 1 g", 0);
        ListView list = day((ExpertMainActivity) openTab(Color.YELLOW));
        until("two pending doses", () -> rows(list, R.string.today_pending).size() == 2);
        List<Integer> pending = rows(list, R.string.today_pending);
        ((LIFeedItem) list.getAdapter().getItem(pending.get(0))).getAttributes().put("24h", "true");
        View row = list.getAdapter().getView(pending.get(0), null, list);
        // The first row's view is passed back as the recycled view for the second position. The
        // assertion then checks that the second item's own background replaces the overdue one.
        row = list.getAdapter().getView(pending.get(1), row, list);
        assertEquals(R.drawable.ico_mismedicamentos_fet,
                shadowOf(row.findViewById(R.id.bt_mismedicamentos).getBackground()).getCreatedFromResId());
    }

    // ---- helpers

    /** Saves a medication (given a name) or a control (given its type), daily at 08:00 and 20:00 from today, the way their lists do (create, then update). */
    void save(IntakeConfig item, String name, int type) throws Exception {
        // The helper is built on homeActivity, which must already be set when save runs.
        ExpertOpenHelper oh = new ExpertOpenHelper(homeActivity);
        item.user = app().user;
        item.frequency.type = 1;
        item.hours.add(new Hour(17, "08.00"));
        // The adherence test gets only the 08.00 hour, so it shows a single pending row.
        if (type != Control.TYPE_TEST) item.hours.add(new Hour(41, "20.00"));
        // at(0, 0) is the same value that day, intakes and incontrols use for today.
        item.dateToStart = at(0, 0);
        // done holds either the updated item or the APIError; whichever arrives first ends the
        // wait.
        AtomicReference<Object> done = new AtomicReference<>();
        APIBase.APIUpdateCallbacks updated = new APIBase.APIUpdateCallbacks() {
            public void dataUpdated(Object data) { done.set(data); }
            public void dataError(APIError error) { done.set(error); }
        };
        APIBase.APICreateCallbacks created = new APIBase.APICreateCallbacks() {
            // Creating alone does not complete done. The created item is then updated, and only
            // the update's result or an error fills done.
            public void dataSaved(Object data) {
                if (data instanceof Medication) new APIMedication().update(homeActivity, oh, (Medication) data, updated);
                else new APIControl().update(homeActivity, oh, (Control) data, updated);
            }
            public void dataError(APIError error) { done.set(error); }
        };
        if (item instanceof Medication) {
            ((Medication) item).name = name;
            new APIMedication().create(homeActivity, oh, (Medication) item, created);
        } else {
            ((Control) item).type = type;
            new APIControl().create(homeActivity, oh, (Control) item, created);
        }
        until("saved", () -> done.get() != null);
        // An APIError also ends the wait, so this assertion separates success from failure and
        // shows the error in its message.
        assertTrue("saved: " + done.get(), done.get() instanceof IntakeConfig);
    }

    /** The list of the day that TodayView shows. */
    /** Shows the list's controls, due at 08.00 and 20.00, and opens the first one's check form. */
    static FragmentActivity firstPendingCheck(ExpertMainActivity main, ListView list) throws Exception {
        // controls switches the page first, so the pending rows counted here are control checks.
        controls(list);
        until("the pending checks", () -> rows(list, R.string.today_pending).size() == 2);
        // The edit button of the first pending row opens the check form, and opened returns the
        // activity it starts.
        cell(list, R.string.today_pending, R.id.btn_item_edit).performClick();
        return opened(main);
    }

    /** Shows the list's controls and opens the pending adherence test, its questions built. */
    static FragmentActivity adherenceTest(ExpertMainActivity main, ListView list) throws Exception {
        controls(list);
        until("the pending test", () -> rows(list, R.string.today_pending).size() == 1);
        cell(list, R.string.today_pending, R.id.btn_item_edit).performClick();
        FragmentActivity form = opened(main);
        ViewPager pager = screen(form).getView().findViewById(R.id.view_pager);
        until("the questions", () -> pager.getAdapter() != null);
        idle(500);
        return form;
    }

    static ListView day(ExpertMainActivity main) throws Exception {
        TodayView today = (TodayView) main.getCurrentFragment();
        ViewPager pager = today.getView().findViewById(R.id.today_view_pager);
        // Each page of the today pager is tagged with its Date. Today's page is the one whose tag
        // equals at(0, 0) as a Date.
        Object date = new java.util.Date(at(0, 0));
        AtomicReference<ListView> list = new AtomicReference<>();
        // The search is repeated inside until, because the page or its list's adapter may not
        // exist yet.
        until("today's page", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (date.equals(pager.getChildAt(i).getTag())) list.set(pager.getChildAt(i).findViewById(android.R.id.list));
            }
            return list.get() != null && list.get().getAdapter() != null;
        });
        return list.get();
    }

    /** Switches the day's page to its control checks. */
    static void controls(ListView list) {
        View page = list;
        while (!(page.getTag() instanceof java.util.Date)) page = (View) page.getParent();
        page.findViewById(R.id.btn_controls).performClick();
    }

    /** Positions of the rows under that section. */
    static List<Integer> rows(ListView list, int section) {
        // section is a string resource id. Only LIFeedItem rows whose category equals its text are
        // counted; any other item is skipped.
        String caption = list.getContext().getString(section);
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof LIFeedItem && caption.equals(((LIFeedItem) item).getCategory())) rows.add(i);
        }
        return rows;
    }

    /** The view with that id in the first row of that section. */
    static View cell(ListView list, int section, int id) {
        // rows(...).get(0) throws IndexOutOfBoundsException when the section has no rows.
        return list.getAdapter().getView(rows(list, section).get(0), null, list).findViewById(id);
    }

    static List<Intake> intakes(ExpertMainActivity main) {
        AtomicReference<List<Intake>> found = new AtomicReference<>();
        // The manager reports through a callback, so found::set captures the list and stored waits
        // for it.
        new IntakeManager(main.getOpenHelper()).findAllByDate(app().user, at(0, 0), true, found::set);
        return stored(found);
    }

    static List<Incontrol> incontrols(ExpertMainActivity main) {
        AtomicReference<List<Incontrol>> found = new AtomicReference<>();
        new IncontrolManager(main.getOpenHelper()).findAllByDate(app().user, at(0, 0), found::set);
        return stored(found);
    }

    static <T> T stored(AtomicReference<T> found) {
        try {
            until("the stored rows", () -> found.get() != null);
        } catch (InterruptedException e) {
            // The checked exception is wrapped so that intakes and incontrols can be called inside
            // until's lambdas without a throws clause.
            throw new AssertionError(e);
        }
        return found.get();
    }

    static <T extends View> T find(View root, Class<T> type) {
        List<T> found = all(root, type);
        // Returns the first match in depth-first order, or null when there is none.
        return found.isEmpty() ? null : found.get(0);
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The walk is pre-order and ignores visibility, so it returns views on every page of a
        // pager in layout order, which is why the adherence test sees both pages' questions.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }
}
