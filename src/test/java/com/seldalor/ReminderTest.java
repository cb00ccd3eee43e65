package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;

import com.seldalor.activity.ExpertMainActivity;
import com.seldalor.cron.ExpertCronService;
import com.seldalor.api.APIMedication;
import com.seldalor.db.ControlManager;
import com.seldalor.db.DoctorManager;
import com.seldalor.db.ExpertOpenHelper;
import com.seldalor.fragment.HomeView;
import com.seldalor.fragment.today.TodayView;
import com.seldalor.model.Control;
import com.seldalor.model.Doctor;
import com.seldalor.model.Hour;
import com.seldalor.model.Medication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

/** Reminders: the daily rebuild (cron 1), a reminder's notification and its snooze actions. */
public class ReminderTest extends AppTest {

    @Test
    public void dailyCronRebuildsTodaysReminders() throws Exception {
        home();
        newUser();
        // Cron 1 is the daily rebuild alarm that newUser's setup leaves scheduled.
        ScheduledAlarm daily = alarm(1);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        medication("Ibuprofeno", true);
        long before = cronOf("intake");
        // The medication's hour "18.00" gives an alarm at 18:00.
        assertEquals(at(18, 0), alarm(before).triggerAtTime);

        alarms().fireAlarm(daily);
        // The rebuild deletes the old intake row and its alarm and makes a new one, leaving two
        // alarms: the daily one and the new intake.
        runCronService(() -> find(before) == null && alarms().getScheduledAlarms().size() == 2); // its alarm gone, a new one set
        long after = cronOf("intake");
        // A new row, so a new id.
        assertNotEquals(before, after);
        assertEquals(at(18, 0), alarm(after).triggerAtTime);
    }

    @Test
    public void reminderNotifiesAndOpensToday() throws Exception {
        home();
        newUser();
        medication("Ibuprofeno", true);
        long cron = cronOf("intake");
        Notification n = fire(cron);
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Ibuprofeno - "));
        assertEquals("15 min.", n.actions[0].title.toString());
        assertEquals("1 hora.", n.actions[1].title.toString());
        // Firing deletes the intake_cron row.
        assertEquals("the reminder row is used up", 0, count("intake_cron"));

        // The tap opens home first, which then opens the main activity on the today tab.
        n.contentIntent.send(); // the tap
        FragmentActivity homeAgain = next(homeActivity);
        assertEquals(HomeView.class, screen(homeAgain).getClass());
        ExpertMainActivity main = (ExpertMainActivity) next(homeAgain);
        until("today shown", () -> main.getCurrentFragment() instanceof TodayView);
    }

    /** With no network the session check fails, and the reminder still shows. */
    @Test
    public void reminderShowsWithoutNetwork() throws Exception {
        home();
        newUser();
        medication("Ibuprofeno", true);
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // Reports the active network as disconnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertTrue(fire(cronOf("intake")).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Ibuprofeno - "));
    }

    @Test
    public void snoozeStoresAndSchedulesANewReminder() throws Exception {
        home();
        newUser();
        medication("Ibuprofeno", true);
        long cron = cronOf("intake");
        Notification n = fire(cron);

        // actions[1] is "1 hora.".
        n.actions[1].actionIntent.send();
        idle(100);
        // The notification id is the cron id cast to int.
        assertNull("the notification goes", notifications().getNotification((int) cron));
        long later = cronOf("intake");
        // The expected trigger is now plus 60 minutes at minute precision: a snooze at 10:47
        // should fire at 11:47.
        Calendar hour = Calendar.getInstance();
        hour.add(Calendar.MINUTE, 60);
        assertEquals(at(hour.get(Calendar.HOUR_OF_DAY), hour.get(Calendar.MINUTE)), alarm(later).triggerAtTime);
    }

    @Test
    public void controlAndDoctorVisitRemindersNotify() throws Exception {
        home();
        newUser();
        Control control = new Control();
        control.type = Control.TYPE_PESO;
        control.notification = true;
        control.user = app().user;
        // Same frequency and hour as the medication helper, so the control's reminder is also at
        // 18:00.
        control.frequency.type = 1;
        control.hours.add(new Hour(37, "18.00"));
        control.dateToStart = at(0, 0);
        AtomicReference<Control> savedControl = new AtomicReference<>();
        new ControlManager(new ExpertOpenHelper(app())).save(control, savedControl::set);
        until("control saved", () -> savedControl.get() != null);
        // Control reminders live in the incontrol_cron table.
        Notification n = fire(cronOf("incontrol"));
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(control.getDefaultTitle(app().getResources()), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A notice at 18:30 for a visit at 19:00.
        Doctor doctor = doctor(at(18, 30));
        // The doctor's cron id is the one its alarm carries.
        assertEquals(at(18, 30), alarm(doctor.cron.getId()).triggerAtTime);
        n = fire(doctor.cron.getId());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Dra. Vidal - "));
        assertEquals("15 min.", n.actions[0].title.toString());
    }

    @Test
    public void snoozedDoctorVisitReminderShowsAgain() throws Exception {
        home();
        newUser();
        Doctor doctor = doctor(at(18, 30));
        // actions[0] is the 15-minute snooze.
        fire(doctor.cron.getId()).actions[0].actionIntent.send(); // "15 min."
        idle(100);
        long later;
        // The doctor row keeps the id of its current reminder, so after snoozing it points to the
        // new row.
        try (Cursor c = new ExpertOpenHelper(app()).getReadableDatabase().rawQuery("SELECT doctor_cron_id FROM doctor", null)) {
            c.moveToFirst();
            later = c.getLong(0);
        }
        assertNotEquals("the doctor takes the new reminder", doctor.cron.getId(), later);
        assertTrue(fire(later).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Dra. Vidal - "));
    }

    @Test
    public void doctorWithoutNoticeSchedulesNoReminder() throws Exception {
        home();
        newUser();
        doctor(0);
        // A notifyDate of 0 means no notice, so no alarm is added beyond the daily one.
        assertEquals("only the daily cron", 1, alarms().getScheduledAlarms().size());
    }

    /** The daily rebuild schedules every medication's intakes; only those with notifications on are shown. */
    @Test
    public void reminderShowsOnlyWhenItsMedicationHasNotificationsOn() throws Exception {
        home();
        newUser();
        Medication silent = medication("Omeprazol", false);
        Medication loud = medication("Ibuprofeno", true);
        alarms().fireAlarm(alarm(1));
        // The rebuild sets an alarm for both medications, the silent one included.
        runCronService(() -> alarms().getScheduledAlarms().size() == 3); // the daily one and both intakes
        // cronOf appends the WHERE clause to pick each medication's row.
        long silentCron = cronOf("intake WHERE intake_medication_id=" + silent.id);
        long loudCron = cronOf("intake WHERE intake_medication_id=" + loud.id);
        alarms().fireAlarm(alarm(silentCron));
        // The silent one's row is used up, leaving only the loud one's row.
        runCronService(() -> count("intake_cron") == 1);
        fire(loudCron); // session checks run in order: the silent one is done once this shows
        // Nothing is ever shown for the medication with notifications off.
        assertNull(notifications().getNotification((int) silentCron));
        assertEquals(1, notifications().size());
    }

    // ---- helpers

    private Medication medication(String name, boolean notification) throws Exception {
        // Builds a medication taken at 18.00 from today, with the given notification flag.
        Medication m = new Medication();
        m.name = name;
        m.amount = "1";
        m.amountType.id = 1;
        m.notification = notification;
        m.user = app().user;
        m.frequency.type = 1;
        m.hours.add(new Hour(37, "18.00"));
        m.dateToStart = at(0, 0);
        return save(homeActivity, m);
    }

    /** Stores a visit to "Dra. Vidal" at 19:00 with that notice (0: none), as the doctor form does. */
    private static Doctor doctor(long notifyDate) throws Exception {
        // Visit at 19:00 with the given notice time.
        Doctor doctor = new Doctor();
        doctor.name = "Dra. Vidal";
        doctor.user = app().user;
        doctor.date = at(19, 0);
        doctor.notifyDate = notifyDate;
        AtomicReference<Doctor> saved = new AtomicReference<>();
        new DoctorManager(new ExpertOpenHelper(app())).save(doctor, saved::set);
        // DoctorManager.save answers through a callback, so this waits for it.
        until("doctor saved", () -> saved.get() != null);
        return doctor;
    }

    /** Creates the medication on the backend and stores it here, as the medication form does. */
    static Medication save(FragmentActivity activity, Medication m) throws Exception {
        // The same object m is returned; callers read its id afterwards.
        send(new APIMedication(), activity, new ExpertOpenHelper(app()), m);
        return m;
    }

    /** Fires the reminder's alarm, runs the cron service and returns the notification it shows. */
    private Notification fire(long cron) throws Exception {
        // The alarm must exist, or alarm() fails the test.
        alarms().fireAlarm(alarm(cron));
        // Waits for the notification whose id is the cron id cast to int.
        runCronService(() -> notifications().getNotification((int) cron) != null);
        return notifications().getNotification((int) cron);
    }

    /** Starts the service the alarm's receiver asked for, as the system would, and waits for its work. */
    private void runCronService(java.util.function.BooleanSupplier done) throws Exception {
        // Lets the alarm's receiver run and request the service.
        idle(100);
        Intent start = shadowOf(app()).getNextStartedService();
        assertNotNull("the cron receiver starts the service", start);
        // The requested service must be ExpertCronService.
        assertEquals(ExpertCronService.class.getName(), start.getComponent().getClassName());
        // Built and started by hand, since Robolectric does not start requested services.
        Robolectric.buildService(ExpertCronService.class, start).create().startCommand(0, 1);
        until("the cron service's work", done);
    }

    /** The one reminder cron of "intake" or "incontrol", optionally followed by a WHERE clause. */
    private static long cronOf(String item) {
        // Splits at the first space only: "intake WHERE intake_medication_id=5" gives "SELECT
        // intake_cron_id FROM intake_cron WHERE intake_medication_id=5".
        String[] table = item.split(" ", 2);
        try (Cursor c = new ExpertOpenHelper(app()).getReadableDatabase().rawQuery("SELECT " + table[0] + "_cron_id FROM " + table[0]
                + "_cron" + (table.length > 1 ? " " + table[1] : ""), null)) {
            // Exactly one matching row is required; zero or several fail the test.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static int count(String table) {
        // Number of rows in the table.
        try (Cursor c = new ExpertOpenHelper(app()).getReadableDatabase().rawQuery("SELECT * FROM " + table, null)) {
            return c.getCount();
        }
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    private static ScheduledAlarm find(long cron) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (("cron://" + cron).equals(i.getDataString())) return a;
        }
        // null when no alarm carries that cron.
        return null;
    }

    private static ScheduledAlarm alarm(long cron) {
        ScheduledAlarm a = find(cron);
        // Fails with the cron id in the message when no alarm matches.
        assertNotNull("alarm of cron " + cron, a);
        return a;
    }
}
