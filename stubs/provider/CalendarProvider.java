/*
 * Stand-in for Android's calendar provider (authority com.android.calendar): calendars, events,
 * reminders and attendees.
 */
package provider;

public class CalendarProvider extends SqlProvider {
    @Override
    protected String[] schema() {
        // Only these columns exist, so projecting other CalendarContract columns fails here,
        // unlike on Android.
        return new String[] {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER, eventLocation TEXT, description TEXT, allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT, organizer TEXT, eventTimezone TEXT, duration TEXT, _sync_id TEXT)",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER)",
            "CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeEmail TEXT)"
        };
    }
}
