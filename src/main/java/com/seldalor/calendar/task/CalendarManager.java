/*
 * Saves and deletes events in the device calendar through the ContentResolver. saveCalendarEvent
 * first tries an update when the event carries a positive id. If no row changes, it inserts the
 * event into the calendar that findCalendarId returns, then writes the reminders for whichever id
 * it ended with. Provider failures turn into a return of 0 or false instead of propagating.
 */
package com.seldalor.calendar.task;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.dormedor.aam.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Writes doctor visits into the device calendar (CalendarContract). Runs on the callers' database
 * threads, so it touches no UI; a missing calendar permission only logs.
 */
public class CalendarManager {

	private static final String CLASSTAG = CalendarManager.class.getSimpleName();

	public static class CalendarEvent {
		/**
		 * Values of 0 or less always lead to an insert.
		 */
		public long eventId;
		public String title;
		public String description;
		public String location;
		/**
		 * Start and end are in epoch milliseconds, as DTSTART and DTEND expect.
		 */
		public long eventStart;
		public long eventEnd;
		public List<CalendarReminder> reminders = new ArrayList<CalendarReminder>();
	}

	public static class CalendarReminder {
		/**
		 * Holds one of the CalendarContract.Reminders METHOD values; minutes is how long before
		 * the start the reminder fires.
		 */
		public int method;
		public int minutes;
	}

	/**
	 * Inserts the event (or updates it when eventId names a stored one) and replaces its reminders.
	 * Returns the event id, or 0 when no calendar could take it.
	 */
	public static long saveCalendarEvent(Context context, CalendarEvent event) {
		try {
			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(CalendarContract.Events.DTSTART, event.eventStart);
			values.put(CalendarContract.Events.DTEND, event.eventEnd);
			values.put(CalendarContract.Events.TITLE, event.title);
			values.put(CalendarContract.Events.DESCRIPTION, event.description);
			values.put(CalendarContract.Events.EVENT_LOCATION, event.location);
			values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			// An empty reminder list gives 0, so the event is flagged as having alarms only when
			// reminders will be written.
			values.put(CalendarContract.Events.HAS_ALARM, event.reminders.isEmpty() ? 0 : 1);
			long eventId = 0;
			// A positive id whose row is gone updates 0 rows and falls through to the insert
			// branch. For example, a deleted event 42 is recreated, and the caller gets the new id
			// instead of 42.
			if (event.eventId > 0 && cr.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
					event.eventId), values, null, null) > 0) {
				eventId = event.eventId;
				// Old reminders are removed first, so the loop below replaces them rather than
				// adding to them. An update with an empty list leaves the event with none.
				cr.delete(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.EVENT_ID + " = ?",
						new String[] { Long.toString(eventId) });
			} else {
				long calendarId = findCalendarId(cr);
				if (calendarId <= 0) {
					return 0;
				}
				// Only inserts need a calendar id; an update keeps the event in its current
				// calendar.
				values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
				Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
				if (uri == null) {
					return 0;
				}
				// parseId reads the last path segment of the returned URI, which is the new row's
				// id.
				eventId = ContentUris.parseId(uri);
			}
			for (CalendarReminder reminder : event.reminders) {
				ContentValues rv = new ContentValues();
				rv.put(CalendarContract.Reminders.EVENT_ID, eventId);
				rv.put(CalendarContract.Reminders.METHOD, reminder.method);
				rv.put(CalendarContract.Reminders.MINUTES, reminder.minutes);
				cr.insert(CalendarContract.Reminders.CONTENT_URI, rv);
			}
			return eventId;
		} catch (RuntimeException e) {
			Log.e(CLASSTAG, "Calendar event not saved: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * Returns true only when a row was removed; an unknown id gives false.
	 */
	public static boolean deleteCalendarEvent(Context context, long eventId) {
		try {
			return context.getContentResolver().delete(
					ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null) > 0;
		} catch (RuntimeException e) {
			Log.e(CLASSTAG, "Calendar event not deleted: " + e.getMessage());
			return false;
		}
	}

	/** The first writable calendar, primary ones first; 0 when there is none. */
	private static long findCalendarId(ContentResolver cr) {
		// CAL_ACCESS_CONTRIBUTOR is the lowest access level that may add events, so read-only
		// calendars are excluded.
		Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[] { CalendarContract.Calendars._ID },
				CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
				new String[] { Integer.toString(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) },
				CalendarContract.Calendars.IS_PRIMARY + " DESC");
		// ContentResolver.query returns null when the provider is unavailable.
		if (c == null) {
			return 0;
		}
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}
}
