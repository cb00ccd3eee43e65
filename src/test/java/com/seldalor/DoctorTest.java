/*
 * Drives the doctors tab of the main activity, opened from HomeView's menu at its white region. It
 * covers the add and edit form, the calendar event and reminder, deleting, chats with a doctor and
 * connecting to the health-data service. doctors() registers a user and opens the tab, setting
 * main, which addForm and chats() then use, so it runs first in every test. Rows are found by
 * their title, shown upper-case, after the ListView is made to build its children. Calendar
 * inserts, alarms and dialogs are read through Robolectric shadows, and the doctor's side of a
 * chat comes from Backend.answer.
 */
package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.api.APIBase;
import com.seldalor.api.APIChat;
import com.seldalor.api.model.APIError;
import com.seldalor.model.Chat;
import com.seldalor.model.Control;
import com.seldalor.fragment.doctor.ChatsView;
import com.seldalor.fragment.doctor.DoctorsView;

import backend.Backend;
import es.in2.ticsalut.services.PSDService;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Doctors: add (code lookup, visit, notice, calendar), edit, delete; a form without a name. */
public class DoctorTest extends AppTest {

    /**
     * Set by doctors(); null until it runs.
     */
    protected FragmentActivity main;

    /** A new user's doctors tab. */
    protected DoctorsView doctors() throws Exception {
        home();
        newUser();
        main = openTab(Color.WHITE);
        return (DoctorsView) screen(main);
    }

    protected static ListView list(FragmentActivity activity) {
        ListView list = screen(activity).getView().findViewById(android.R.id.list);
        // Makes the list build its rows as children, so getChildAt in row finds them.
        shadowOf(list).populateItems();
        return list;
    }

    protected static View row(FragmentActivity activity, String title) {
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.list_item_title);
            // The title must match exactly, so looking up "ANA EJEMPLO" does not find "ANA EJEMPLO
            // PUIG"; null is returned when nothing matches.
            if (t != null && t.getText().toString().equals(title)) return list.getChildAt(i);
        }
        return null;
    }

    /** Opens the add form from the doctors tab; a code typed and left looks the professional up. */
    protected FragmentActivity addForm(String code) throws Exception {
        screen(main).getView().findViewById(R.id.btn_add).performClick();
        FragmentActivity form = opened(main);
        View v = screen(form).getView();
        ((TextView) v.findViewById(R.id.input_codigo)).setText(code);
        // Calling the focus listener with false stands for the user leaving the code field, which
        // is when the form looks the code up.
        v.findViewById(R.id.input_codigo).getOnFocusChangeListener().onFocusChange(v.findViewById(R.id.input_codigo), false);
        return form;
    }

    @Test
    public void addEditAndDeleteDoctor() throws Exception {
        doctors();
        ShadowContentResolver calendar = shadowOf(app().getContentResolver());
        // The calendar query gets one calendar row, so the app has a calendar to put the visit in.
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(java.util.Arrays.asList(CalendarContract.Calendars._ID));
        calendars.setResults(new Object[][] {{3L}});
        calendar.setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);

        // a centre's code switches to the centre form, a doctor's code back to the doctor form
        FragmentActivity form = addForm("cen001");
        View v = screen(form).getView();
        // A centre's code hides the appointment part of the form.
        until("the centre form", () -> v.findViewById(R.id.datos_cita_container).getVisibility() == View.GONE);
        idle(300);
        ((TextView) v.findViewById(R.id.input_codigo)).setText("DOC001");
        v.findViewById(R.id.input_codigo).getOnFocusChangeListener().onFocusChange(v.findViewById(R.id.input_codigo), false);
        until("the doctor form", () -> v.findViewById(R.id.datos_cita_container).getVisibility() == View.VISIBLE);
        idle(300);
        // Switching back to a doctor's code resets the professional type to the first entry.
        assertEquals("the professional type is to be chosen again", 0, ((Spinner) v.findViewById(R.id.input_profesional)).getSelectedItemPosition());
        ((Spinner) v.findViewById(R.id.input_profesional)).setSelection(2);
        ((TextView) v.findViewById(R.id.input_nombre)).setText("Ana Ejemplo");

        // a new control, made from the form, is authorised for the doctor
        v.findViewById(R.id.input_controls).performClick();
        // The neutral button of the controls dialog leads to a new control form, opened from the
        // doctor form, so its result goes back to form.
        answer(DialogInterface.BUTTON_NEUTRAL);
        FragmentActivity control = opened(form);
        ((Spinner) screen(control).getView().findViewById(R.id.input_type)).setSelection(new ArrayList<>(Control.mapTypes.keySet()).indexOf(1));
        idle(300);
        screen(control).getView().findViewById(R.id.btn_guardar).performClick();
        back(form, control);
        // The label expected for type 1, which must appear in the doctor form once the new control
        // is authorised.
        String weight = "Control de " + Control.mapTypes.get(1);
        until("the control authorised", () -> ((TextView) v.findViewById(R.id.input_controls)).getText().toString().equals(weight));

        // visit in three days at 10:30, in the calendar, notice the day before
        Calendar visit = Calendar.getInstance();
        visit.add(Calendar.DAY_OF_YEAR, 3);
        v.findViewById(R.id.input_date).performClick();
        // Picking the date opens the time dialog next, read as the latest dialog after a short
        // idle.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(visit.get(Calendar.YEAR), visit.get(Calendar.MONTH), visit.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        answer(DialogInterface.BUTTON_NEGATIVE); // yes, put it in the calendar
        v.findViewById(R.id.notificaciones).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE); // ok
        String[] notices = form.getResources().getStringArray(R.array.notificaciones_entries);
        assertEquals(notices[1] + " - 10:30", ((TextView) v.findViewById(R.id.input_notificaciones)).getText().toString());
        v.findViewById(R.id.btn_guardar).performClick();
        back(main, form);

        until("the doctor listed", () -> row(main, "ANA EJEMPLO") != null);
        assertEquals(View.VISIBLE, row(main, "ANA EJEMPLO").findViewById(R.id.chat_btn_container).getVisibility());
        // In the row, only the "Control de" part keeps its capital; the type name is lower-cased.
        assertEquals(weight.toLowerCase().replace("control de", "Control de"), ((TextView) row(main, "ANA EJEMPLO").findViewById(R.id.control_labels)).getText().toString());
        // Exactly one insert into the events table.
        assertEquals("calendar event", 1, calendar.getInsertStatements().stream()
                .filter(s -> s.getUri().equals(CalendarContract.Events.CONTENT_URI)).count());
        visit.set(Calendar.HOUR_OF_DAY, 10);
        visit.set(Calendar.MINUTE, 30);
        visit.add(Calendar.DAY_OF_YEAR, -1);
        // The reminder is expected one day before the visit at 10:30; visit keeps the seconds and
        // milliseconds from when it was made, so both sides are compared in whole minutes.
        long notice = visit.getTimeInMillis() / 60000;
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertTrue("reminder set", shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() / 60000 == notice));

        // edit: the form opens with the stored doctor
        ListView list = list(main);
        // The list holds this one doctor, so position 0 is its row.
        list.performItemClick(row(main, "ANA EJEMPLO"), 0, 0);
        form = opened(main);
        View e = screen(form).getView();
        assertEquals("DOC001", ((TextView) e.findViewById(R.id.input_codigo)).getText().toString());
        ((TextView) e.findViewById(R.id.input_nombre)).setText("Ana Ejemplo Puig");
        e.findViewById(R.id.btn_guardar).performClick();
        back(main, form);
        until("the doctor renamed", () -> row(main, "ANA EJEMPLO PUIG") != null);

        // delete: server, row, reminder and calendar event
        row(main, "ANA EJEMPLO PUIG").findViewById(R.id.list_item_accessory_image_container).performClick();
        // The confirmation leads to the deletion, which is checked by the row disappearing and by
        // a calendar delete.
        answer(DialogInterface.BUTTON_POSITIVE);
        until("the doctor gone", () -> row(main, "ANA EJEMPLO PUIG") == null && !calendar.getDeletedUris().isEmpty());
        // The alarm at the notice minute computed above must be gone.
        assertFalse("reminder cancelled", shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() / 60000 == notice));
    }

    @Test
    public void formWithoutNameSavesNothing() throws Exception {
        doctors();
        // An empty code, so no lookup changes the form.
        FragmentActivity form = addForm("");
        View v = screen(form).getView();
        assertEquals(form.getString(R.string.label_name), ((TextView) v.findViewById(R.id.input_nombre)).getHint().toString());
        v.findViewById(R.id.btn_guardar).performClick();
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.form_nombre_required_label), ((TextView) v.findViewById(R.id.input_nombre)).getHint().toString());
    }

    @Test
    public void connectAndDisconnectHealthData() throws Exception {
        doctors();
        CheckBox box = screen(main).getView().findViewById(R.id.ticsalut_connect_btn);
        box.performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        WebView terms = login.findViewById(R.id.webView);
        // The login dialog loads the terms page into its WebView first.
        assertTrue(shadowOf(terms).getLastLoadedUrl().startsWith("https://health-data.example/mobile/termsAndConditions/"));
        Button accept = login.findViewById(R.id.accept);
        assertFalse("terms not read yet", accept.isEnabled());
        // Accept stays disabled until the page reports finished; the test calls the client's
        // onPageFinished itself to mark the terms read.
        shadowOf(terms).getWebViewClient().onPageFinished(terms, shadowOf(terms).getLastLoadedUrl());
        assertTrue(accept.isEnabled());
        accept.performClick();
        ((TextView) login.findViewById(R.id.dialogloginCip)).setText("CIP0001");
        ((TextView) login.findViewById(R.id.dialogLogineToken)).setText("123456");
        login.findViewById(R.id.dialogLoginButton).performClick();
        // Both the box and the user's flag must switch; the login ends in a callback on the
        // looper.
        until("connected", () -> box.isChecked() && app().user.ticSalut);
        assertTrue(PSDService.isLogged());

        // A second click on the checked box disconnects; AppTest's @After still logs out anything
        // a test leaves connected.
        box.performClick();
        until("disconnected", () -> !box.isChecked() && !app().user.ticSalut);
        assertFalse(PSDService.isLogged());
    }

    @Test
    public void chatWithDoctor() throws Exception {
        FragmentActivity chats = chats("Dudas");
        assertTrue(screen(chats) instanceof ChatsView);

        // send a message, the doctor answers; a new screen on the chat reads both back from the server
        list(chats).performItemClick(row(chats, "DUDAS"), 0, 0);
        FragmentActivity detail = opened(chats);
        type(screen(detail).getView(), R.id.message, "¿Tomo la dosis con comida?");
        screen(detail).getView().findViewById(R.id.send_message).performClick();
        idle(1000);
        // The chat id comes from the detail screen's "chat" argument; the backend stores the
        // doctor's answer under it.
        Backend.answer(((Chat) screen(detail).getArguments().getParcelable("chat")).id, "Sí, con comida");
        // Closing and reopening the chat makes the new screen read both messages back from the
        // server.
        detail.finish();
        list(chats).performItemClick(row(chats, "DUDAS"), 0, 0);
        detail = opened(chats);
        LinearLayout messages = screen(detail).getView().findViewById(R.id.content_messages_container);
        until("both messages read", () -> messages.getChildCount() == 2);
        // Messages are keyed by their text, so the test does not depend on their order.
        Map<String, LinearLayout> shown = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            LinearLayout view = (LinearLayout) messages.getChildAt(i);
            shown.put(((TextView) view.findViewById(R.id.comment_text)).getText().toString(), view);
        }
        LinearLayout message = shown.get("¿Tomo la dosis con comida?");
        assertEquals(app().user.userName, ((TextView) message.findViewById(R.id.comment_name)).getText().toString());
        // The status text of a sent message, including its leading " - ".
        assertEquals(" - Enviado", ((TextView) message.findViewById(R.id.comment_status)).getText().toString());
        // The user's message is right-aligned and the doctor's left-aligned; the mask drops the
        // vertical gravity bits before comparing.
        assertEquals(Gravity.RIGHT, message.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.LEFT, shown.get("Sí, con comida").getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        detail.finish();

        // The chat's remove button deletes it, and its row must go from the list.
        row(chats, "DUDAS").findViewById(R.id.remove_chat).performClick();
        until("the chat deleted", () -> row(chats, "DUDAS") == null);
    }

    /** The chats screen of a new doctor, with a chat of each title added through its form. */
    protected FragmentActivity chats(String... titles) throws Exception {
        doctors();
        // DOC001 brings up the doctor form, the one with the chat button, unlike a centre's code.
        FragmentActivity form = addForm("DOC001");
        ((TextView) screen(form).getView().findViewById(R.id.input_nombre)).setText("Ana Ejemplo");
        screen(form).getView().findViewById(R.id.btn_guardar).performClick();
        back(main, form);
        until("the doctor listed", () -> row(main, "ANA EJEMPLO") != null);
        row(main, "ANA EJEMPLO").findViewById(R.id.chat_btn_container).performClick();
        FragmentActivity chats = opened(main);
        for (String title : titles) {
            screen(chats).getView().findViewById(R.id.btn_add).performClick();
            FragmentActivity add = opened(chats);
            type(screen(add).getView(), R.id.input_title, title);
            type(screen(add).getView(), R.id.input_text, "Sobre la dosis");
            screen(add).getView().findViewById(R.id.btn_guardar).performClick();
            back(chats, add);
            // Each title is listed upper-cased, so the lookup upper-cases it.
            until("the chat listed", () -> row(chats, title.toUpperCase()) != null);
        }
        return chats;
    }

    /** A chat added to a list that has chats opens at once, before the list is read again from the server. */
    @Test
    public void newChatOpensAtOnce() throws Exception {
        FragmentActivity chats = chats("Dudas", "Receta");
        // Position 1 is used because "Receta" is added after "Dudas".
        list(chats).performItemClick(row(chats, "RECETA"), 1, 0); // appended after "Dudas"
        FragmentActivity detail = opened(chats);
        assertEquals("Receta", text(screen(detail).getView(), R.id.list_item_title));
    }

    /** A message the server refuses (its chat was deleted meanwhile) is taken off and its text put back to send again. */
    @Test
    public void refusedMessageGoesBackToTheInput() throws Exception {
        FragmentActivity chats = chats("Dudas");
        list(chats).performItemClick(row(chats, "DUDAS"), 0, 0);
        FragmentActivity detail = opened(chats);
        AtomicBoolean deleted = new AtomicBoolean();
        // The chat is deleted on the server behind the open detail screen, so the message sent
        // next is refused.
        new APIChat().delete(detail, ((ExpertViewActivity) detail).getOpenHelper(), screen(detail).getArguments().getParcelable("chat"),
                new APIBase.APIDeleteCallbacks<Chat>() {
                    public void dataDeleted(Chat chat) { deleted.set(true); }
                    public void dataError(APIError error) { }
                });
        until("the chat deleted", deleted::get);
        type(screen(detail).getView(), R.id.message, "¿Tomo la dosis con comida?");
        screen(detail).getView().findViewById(R.id.send_message).performClick();
        until("the text back", () -> text(screen(detail).getView(), R.id.message).equals("¿Tomo la dosis con comida?"));
        // The refused message is not kept on screen: no message view remains.
        assertEquals(0, ((LinearLayout) screen(detail).getView().findViewById(R.id.content_messages_container)).getChildCount());
    }
}
