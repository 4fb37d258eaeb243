/*
 * Tests CalendarManagerImpl against the calendar provider from Providers.install. Engine events
 * are EngineObject handles filled through EventImpl setters, the same way the engine fills them.
 * It covers adding, reading, searching, updating and deleting events, the default time zone, the
 * compatibility mode that stores timed events in UTC, choosing and creating a default calendar,
 * calendar search and edits, and the account list. setUp and tearDown reset cachedResolver and
 * compatibility mode and restore the default time zone, so no test sees state left by another.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.CalendarContract;

import engine.EngineLog;
import engine.EngineObject;
import engine.Handles;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import provider.Providers;

@RunWith(RobolectricTestRunner.class)
public class CalendarManagerImplTest {
    private static final long HOUR = 3600 * 1000L;
    /**
     * START is 20000 days plus 9 hours in milliseconds, 1,728,032,400,000. In a zone at UTC+9 its
     * UTC form lands exactly on 20000 whole days.
     */
    private static final long START = 20000 * 24 * HOUR + 9 * HOUR;
    private static final String LOCAL = CalendarContract.ACCOUNT_TYPE_LOCAL;

    /**
     * Keeps the JVM default zone, which some tests change, so tearDown can restore it.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        Providers.install();
        App.sActivity = Robolectric.buildActivity(App.class).get();
        CalendarManagerImpl.cachedResolver = null;
        CalendarManagerImpl.setCompatibilityMode(false);
        EngineLog.clear();
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        App.sActivity = null;
        CalendarManagerImpl.cachedResolver = null;
        TimeZone.setDefault(zone);
        CalendarManagerImpl.setCompatibilityMode(false);
    }

    /** The engine's event, filled as the engine fills it. */
    private static long engineEvent(String subject, long start, long end) {
        // Handles.put returns the handle through which the setters and CalendarManagerImpl reach
        // the new object.
        long event = Handles.put(new EngineObject());
        EventImpl.setSubject(event, subject, "");
        EventImpl.setStartDate(event, start, "");
        EventImpl.setEndDate(event, end, "");
        return event;
    }

    private static EngineObject read(String eventId, long calendar) {
        long event = Handles.put(new EngineObject());
        // Fails the test at once if the event is not found, so callers can read fields directly.
        assertTrue(CalendarManagerImpl.getEvent(eventId, event, calendar));
        return EngineObject.of(event);
    }

    private static long stored(String eventId, String column) {
        // Queries the Events table directly, so the raw stored value is seen without the
        // conversion that getEvent applies.
        try (Cursor cursor = App.sActivity.getContentResolver().query(CalendarManagerImpl.EventsTable.getUri(),
                new String[] {column}, "_id=?", new String[] {eventId}, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void eventAddedReadFoundUpdatedAndDeleted() {
        String calendarId = CalendarManagerImpl.addCalendar("ann@example.org", "com.example", "Work", Color.BLUE);
        long event = engineEvent("Review", START, START + HOUR);
        EventImpl.setLocation(event, "Room 1", "");
        EventImpl.setDescription(event, "quarterly", "");
        EventImpl.setReminders(event, new int[] {10, 60}, "");
        EventImpl.setRecurrence(event, 2, "");
        EventImpl.setOrganizer(event, "ann@example.org", "");
        EventImpl.setTimeZone(event, "Europe/Berlin", "");
        EventImpl.setAttendees(event, new String[] {"bob@example.org", "ann@example.org"}, "");

        // The event is saved with two reminders, a recurrence, an organizer who is also listed as
        // an attendee, and an explicit zone.
        String eventId = CalendarManagerImpl.addEvent(calendarId, event);
        long account = Handles.put(new EngineObject());
        // The second handle receives the calendar's account, whose type must be the one given to
        // addCalendar.
        EngineObject read = read(eventId, account);
        assertEquals("Review", read.string("Subject"));
        assertEquals(START, read.date("StartDate"));
        assertEquals("end from the recurring event's duration", START + HOUR, read.date("EndDate"));
        assertEquals("Room 1", read.string("Location"));
        assertEquals("quarterly", read.string("Description"));
        assertEquals(false, read.get("AllDay"));
        assertArrayEquals(new int[] {10, 60}, (int[]) read.get("Reminders"));
        assertEquals(2, read.get("Recurrence"));
        assertEquals("ann@example.org", read.string("Organizer"));
        assertEquals("Europe/Berlin", read.string("TimeZone"));
        // The organizer's address is filtered out, leaving only the other attendee.
        assertArrayEquals("the account owner is no attendee", new String[] {"bob@example.org"}, (String[]) read.get("Attendees"));
        assertEquals("com.example", EngineObject.of(account).string("AccountType"));
        assertEquals(calendarId, CalendarManagerImpl.getEventCalendar(eventId));

        // A raw selection over dtstart for [START-1h, START+1h) that matches only this event.
        // After the move to START+2h, the same search returns null rather than an empty array.
        String inRange = "dtstart>=" + (START - HOUR) + " AND dtstart<" + (START + HOUR);
        assertArrayEquals(new String[] {eventId}, CalendarManagerImpl.findEvents(inRange));

        long changed = engineEvent("Review moved", START + 2 * HOUR, START + 4 * HOUR);
        EventImpl.setReminders(changed, new int[] {5}, "");
        CalendarManagerImpl.updateEvent(eventId, changed);
        read = read(eventId, Handles.put(new EngineObject()));
        assertEquals("Review moved", read.string("Subject"));
        assertEquals(START + 4 * HOUR, read.date("EndDate"));
        // The update replaces every field from the new object: the recurrence drops to 0 and
        // attendees become null, because the changed event sets none.
        assertEquals(0, read.get("Recurrence"));
        assertArrayEquals(new int[] {5}, (int[]) read.get("Reminders"));
        assertNull(read.get("Attendees"));
        assertNull(CalendarManagerImpl.findEvents(inRange));

        CalendarManagerImpl.deleteEvent(eventId);
        // Once the event is deleted, getEvent returns false and its calendar lookup returns null.
        assertFalse(CalendarManagerImpl.getEvent(eventId, Handles.put(new EngineObject()), 0));
        assertNull(CalendarManagerImpl.getEventCalendar(eventId));
    }

    @Test
    public void eventWithoutZoneGetsTheDefaultZoneId() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        String eventId = CalendarManagerImpl.addEvent(CalendarManagerImpl.getDefaultCalendar(), engineEvent("Call", START, START + HOUR));
        // An event saved with no zone is read back with the default zone's id.
        assertEquals("Europe/Moscow", read(eventId, 0).string("TimeZone"));
    }

    @Test
    public void compatibilityModeStoresUtcAndReadsLocalTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        CalendarManagerImpl.setCompatibilityMode(true);
        String calendarId = CalendarManagerImpl.getDefaultCalendar();
        String timed = CalendarManagerImpl.addEvent(calendarId, engineEvent("Call", START, START + HOUR));
        long allDayEvent = engineEvent("Holiday", START, START + 24 * HOUR);
        EventImpl.setAllDay(allDayEvent, true, "");
        String allDay = CalendarManagerImpl.addEvent(calendarId, allDayEvent);

        // Tokyo is UTC+9, so the timed event is stored as START-9h, which is 20000 whole days, and
        // is read back as START.
        assertEquals(START - 9 * HOUR, stored(timed, CalendarContract.Events.DTSTART));
        assertEquals(START, read(timed, 0).date("StartDate"));
        // The all-day event is stored unshifted.
        assertEquals("all-day events are not shifted", START, stored(allDay, CalendarContract.Events.DTSTART));
    }

    @Test
    public void defaultCalendarIsMadeWhenNoneAndPrefersBusyNonLocalOnes() {
        // With no calendars, a local calendar is created, and the next call returns that same
        // calendar.
        String local = CalendarManagerImpl.getDefaultCalendar();
        long account = Handles.put(new EngineObject());
        assertTrue(CalendarManagerImpl.getCalendar(local, account, Handles.put(new EngineObject())));
        assertEquals(LOCAL, EngineObject.of(account).string("AccountType"));
        assertEquals(local, CalendarManagerImpl.getDefaultCalendar());

        String quiet = CalendarManagerImpl.addCalendar("ann@example.org", "com.example", "Home", Color.RED);
        // Any non-local calendar is preferred over the local one, even before it has events.
        assertEquals("first non-local calendar", quiet, CalendarManagerImpl.getDefaultCalendar());
        String busy = CalendarManagerImpl.addCalendar("ann@example.org", "com.example", "Work", Color.BLUE);
        CalendarManagerImpl.addEvent(quiet, engineEvent("a", START, START + HOUR));
        CalendarManagerImpl.addEvent(busy, engineEvent("b", START, START + HOUR));
        CalendarManagerImpl.addEvent(busy, engineEvent("c", START, START + HOUR));
        CalendarManagerImpl.addEvent(local, engineEvent("d", START, START + HOUR));
        CalendarManagerImpl.addEvent(local, engineEvent("e", START, START + HOUR));
        CalendarManagerImpl.addEvent(local, engineEvent("f", START, START + HOUR));
        // busy has 2 events against quiet's 1. The local calendar's 3 events do not count, because
        // local calendars are not among the candidates.
        assertEquals("most events among non-local calendars", busy, CalendarManagerImpl.getDefaultCalendar());
        for (String name : new String[] {"Gym", "Club"})
            CalendarManagerImpl.addEvent(CalendarManagerImpl.addCalendar("ann@example.org", "com.example", name, Color.GREEN), engineEvent("g", START, START + HOUR));
        // Gym and Club share an account with busy but have only 1 event each, so busy, with 2,
        // stays the default.
        assertEquals("each calendar's events counted apart", busy, CalendarManagerImpl.getDefaultCalendar());
    }

    @Test
    public void calendarsFoundUpdatedAndDeleted() {
        String work = CalendarManagerImpl.addCalendar("ann@example.org", "com.example", "Work", Color.BLUE);
        String home = CalendarManagerImpl.addCalendar(LOCAL, LOCAL, "Home", Color.RED);
        assertArrayEquals(new String[] {work}, CalendarManagerImpl.findCalendarsByName("Work"));
        // A null name lists every calendar, in the order they were added.
        assertArrayEquals(new String[] {work, home}, CalendarManagerImpl.findCalendarsByName(null));
        assertArrayEquals(new String[] {home}, CalendarManagerImpl.findCalendarsByQuery("account_type='" + LOCAL + "'"));

        // Changes the name and colour while leaving the account untouched.
        CalendarManagerImpl.updateCalendar(work, "Office", Color.GREEN);
        long calendar = Handles.put(new EngineObject());
        long account = Handles.put(new EngineObject());
        assertTrue(CalendarManagerImpl.getCalendar(work, account, calendar));
        assertEquals("Office", EngineObject.of(calendar).string("Name"));
        assertEquals(Color.GREEN, EngineObject.of(calendar).get("Color"));
        assertEquals("ann@example.org", EngineObject.of(account).string("AccountName"));

        CalendarManagerImpl.deleteCalendar(work);
        // After deletion the calendar cannot be read, and a name search returns null.
        assertFalse(CalendarManagerImpl.getCalendar(work, account, calendar));
        assertNull(CalendarManagerImpl.findCalendarsByName("Office"));
    }

    @Test
    public void accountsGetALocalOneWhenTheDeviceHasNone() {
        AccountManager accounts = AccountManager.get(App.sActivity);
        shadowOf(accounts).addAccount(new Account("ann@example.org", "com.example"));
        shadowOf(accounts).addAccount(new Account("bob", "org.example"));
        // The two device accounts plus a local account that is appended give 3, and the local one
        // comes last at index 2.
        assertEquals(3, CalendarManagerImpl.getCalendarAccountsNum());
        long[] handles = {Handles.put(new EngineObject()), Handles.put(new EngineObject()), Handles.put(new EngineObject())};
        CalendarManagerImpl.getCalendarAccounts(handles);
        assertEquals("bob", EngineObject.of(handles[1]).string("AccountName"));
        assertEquals(LOCAL, EngineObject.of(handles[2]).string("AccountType"));

        shadowOf(accounts).addAccount(new Account(LOCAL, LOCAL));
        // When the device already has a local account, no extra one is appended, so the count
        // stays at 3.
        assertEquals(3, CalendarManagerImpl.getCalendarAccountsNum());
        long local = Handles.put(new EngineObject());
        CalendarManagerImpl.getLocalCalendarAccount(local);
        assertEquals(LOCAL, EngineObject.of(local).string("AccountName"));
    }
}
