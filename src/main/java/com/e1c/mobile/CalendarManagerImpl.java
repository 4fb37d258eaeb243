/*
 * Connects native code to the Android calendar provider. Its static methods query and change
 * calendars, events, reminders and attendees through one lazily cached ContentResolver. Results go
 * back either as string IDs or through native callbacks (initAccount, setCalendarName,
 * setCalendarColor and the EventImpl setters) that fill objects identified by long handles. Event
 * times are read into and written from those handles, and when compatibilityMode is on,
 * non-all-day start and end times are shifted between UTC and the device time zone. The nested
 * table classes hold the provider URIs that every query uses.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/*
 * Implementation of system calendar operations
 * */
class CalendarManagerImpl {
  /**
   * When true, getEvent, addEvent and updateEvent shift non-all-day start and end times between
   * UTC and the default time zone; it is set through setCompatibilityMode.
   */
  public static boolean compatibilityMode = false;
  /**
   * Filled on the first getResolver call and reused for every later call.
   */
  public static ContentResolver cachedResolver;


  /**
   * Takes the resolver from App.sActivity on first use, so that activity must already be set
   * before any calendar call; later calls return the cached instance even if the activity changes.
   */
  public static ContentResolver getResolver() {
    if (cachedResolver == null) {
      cachedResolver = App.sActivity.getContentResolver();
    }
    return cachedResolver;
  }

  //area RT_BACK-CALLS
  public native static void initAccount(long accountHandle, String accountName, String accountType);

  /**
   * These native callbacks copy a value into the native object behind the handle, passing the
   * provider column name along with the raw value.
   */
  public native static void setCalendarName(long calendarHandle, String rawValue, String columnName);

  public native static void setCalendarColor(long calendarHandle, int rawValue, String columnName);
  //endarea

  @Keep
  public static String getDefaultCalendar() {
    // Two passes choose the ID. The calendars pass, in ascending ID order, takes the first
    // non-local calendar, or the first calendar if all are local. The events pass walks events
    // sorted by calendar ID, counting only events of known non-local calendars (or all events if
    // every calendar is local), and moves res to another calendar when the running count exceeds
    // maxCount. Example: res 5 is non-local and events fall in calendars 3, 3, 5. The first 3
    // makes count 1 > -1, so res=3 and maxCount=1; the second 3 raises maxCount to 2; for 5, count
    // starts again at 1, which is not > 2, so 3 is returned.
    ContentResolver resolver = getResolver();
    Cursor cursor = resolver.query(CalendarsTable.getUri(),
      new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_TYPE},
      null, null, CalendarContract.Calendars._ID + " ASC");

    long res = 0;
    boolean wasLocal = true;
    // Maps each calendar ID to whether its account type is local; the events pass uses it to skip
    // events of local or unlisted calendars.
    final Map<Long, Boolean> usedCalendars = new HashMap<>();

    if ((null != cursor) && (cursor.getCount() > 0)) {
      int idColumnIndex = cursor.getColumnIndex(CalendarContract.Calendars._ID);
      int typeColumnIndex = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE);
      cursor.moveToFirst();
      do {
        long resId = cursor.getLong(idColumnIndex);
        boolean isLocal = cursor.getString(typeColumnIndex)
          .equalsIgnoreCase(CalendarContract.ACCOUNT_TYPE_LOCAL);
        usedCalendars.put(resId, isLocal);

        // The first non-local calendar wins over local ones
        if (!isLocal && wasLocal) {
          wasLocal = false;
          res = resId;
        } else if (0 == res) {
          res = resId;
        }
      } while (cursor.moveToNext());
      cursor.close();
    }

    // Events are read only when at least one calendar exists; with none, res stays 0.
    if (false == usedCalendars.isEmpty()) {
      cursor = resolver.query(EventsTable.getUri(), new String[]{CalendarContract.Events.CALENDAR_ID},
        null, null, CalendarContract.Events.CALENDAR_ID + " ASC");

      if (null != cursor) {

        if (cursor.getCount() > 0) {
          // maxCount starts at -1 so the first counted event of another calendar always takes
          // over; each event of the current pick raises maxCount by one.
          long maxCount = -1;
          int count = 0;
          long countedId = 0;
          int idColumnIndex = cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID);
          cursor.moveToFirst();
          do {
            long resId = cursor.getLong(idColumnIndex);
            // count holds the events of one calendar at a time
            if (resId != countedId) {
              countedId = resId;
              count = 0;
            }
            Boolean isLocal = usedCalendars.get(resId);
            // isLocal is null for an event whose calendar ID was not listed, so such events are
            // skipped unless no non-local calendar was found.
            if (wasLocal || Boolean.FALSE.equals(isLocal)) {
              if (resId == res) {
                maxCount++;
              } else if (++count > maxCount) {
                maxCount = count;
                res = resId;
                wasLocal = Boolean.TRUE.equals(isLocal);
              }
            }
          } while (cursor.moveToNext());
        }
        cursor.close();
      }
    }

    // When no calendar exists, a local calendar is created with ACCOUNT_TYPE_LOCAL as its account
    // name, type and display name and a black color, and its new ID is returned.
    return res != 0 ? String.valueOf(res) :
      addCalendar(CalendarContract.ACCOUNT_TYPE_LOCAL,
        CalendarContract.ACCOUNT_TYPE_LOCAL,
        CalendarContract.ACCOUNT_TYPE_LOCAL,
        Color.BLACK);
  }


  /**
   * Reports the local account to the native handle, using ACCOUNT_TYPE_LOCAL for both name and
   * type.
   */
  @Keep
  public static void getLocalCalendarAccount(long accountHandle) {
    initAccount(accountHandle, CalendarContract.ACCOUNT_TYPE_LOCAL, CalendarContract.ACCOUNT_TYPE_LOCAL);
  }

  /**
   * Returns how many handles getCalendarAccounts will fill: all device accounts, plus one when no
   * account has both name and type equal to ACCOUNT_TYPE_LOCAL (compared case-insensitively).
   * Example: two accounts, neither local, gives 3.
   */
  @Keep
  public static int getCalendarAccountsNum() {
    boolean needAddLocal = true;
    Account[] accounts = AccountManager.get(App.sActivity).getAccounts();

    // The loop ends as soon as a local account is found, because needAddLocal turns false.
    for (int i = 0; (i < accounts.length) && (needAddLocal); i++) {
      needAddLocal = !accounts[i].name.equalsIgnoreCase(CalendarContract.ACCOUNT_TYPE_LOCAL)
        || !accounts[i].type.equalsIgnoreCase(CalendarContract.ACCOUNT_TYPE_LOCAL);
    }

    return needAddLocal ? accounts.length + 1 : accounts.length;
  }

  /**
   * The caller must pass an array sized by getCalendarAccountsNum. Handle i receives device
   * account i, and when the device lists no local account, the extra last slot receives one.
   */
  @Keep
  public static void getCalendarAccounts(long[] accountHandle) {
    String name, type;
    Account[] accounts = AccountManager.get(App.sActivity).getAccounts();
    boolean hasLocal = false;

    for (int i = 0; i < accounts.length; i++) {
      name = accounts[i].name;
      type = accounts[i].type;
      hasLocal |= (name.equalsIgnoreCase(CalendarContract.ACCOUNT_TYPE_LOCAL) && type.equalsIgnoreCase(CalendarContract.ACCOUNT_TYPE_LOCAL));
      initAccount(accountHandle[i], name, type);
    }

    if (false == hasLocal) {
      // Writes to the slot just past the device accounts, which exists only if the array was sized
      // with the extra entry.
      initAccount(accountHandle[accounts.length], CalendarContract.ACCOUNT_TYPE_LOCAL, CalendarContract.ACCOUNT_TYPE_LOCAL);
    }
  }

  /**
   * Looks up one calendar by ID and, if it is found, pushes its display name, color and account to
   * the native handles; returns false when no row matches or the query gives no cursor.
   */
  @SuppressLint("Range")
  @Keep
  public static boolean getCalendar(String calendarId, long accountHandle, long pCalendar) {
    boolean result = false;

    ContentResolver resolver = getResolver();
    Cursor cursor = resolver.query(CalendarsTable.getUri(),
      new String[]{
        CalendarContract.Calendars.ACCOUNT_NAME,
        CalendarContract.Calendars.ACCOUNT_TYPE,
        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        CalendarContract.Calendars.CALENDAR_COLOR},
      CalendarContract.Calendars._ID + "=?",
      new String[]{calendarId},
      null);

    if (null != cursor) {
      if (cursor.moveToFirst()) {
        result = true;
        setCalendarName(pCalendar, cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)), CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
        setCalendarColor(pCalendar, cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR)), CalendarContract.Calendars.CALENDAR_COLOR);
        initAccount(accountHandle, cursor.getString(
          cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)),
          cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE)));
      }
      cursor.close();
    }

    return result;
  }

  /**
   * Returns the IDs of calendars whose display name equals displayName exactly, or of all
   * calendars when displayName is null; returns null rather than an empty array when nothing
   * matches.
   */
  @Keep
  public static String[] findCalendarsByName(String displayName) {

    String[] calendars = null;
    ContentResolver resolver = getResolver();
    Cursor cursor = resolver.query(CalendarsTable.getUri(),
      new String[]{CalendarContract.Calendars._ID},
      displayName != null ? CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "=?" : null,
      displayName != null ? new String[]{displayName} : null, null);

    if (null != cursor) {

      if (cursor.moveToFirst()) {
        int idIndex = cursor.getColumnIndex(CalendarContract.Calendars._ID);
        calendars = new String[cursor.getCount()];
        int i = 0;

        do {
          calendars[i++] = String.valueOf(cursor.getLong(idIndex));
        } while (cursor.moveToNext());
      }

      cursor.close();
    }

    return calendars;
  }

  /**
   * Passes selection to the provider unchanged and with no arguments, so any values must already
   * be written into it; a null selection returns every calendar, and no match gives null.
   */
  @Keep
  public static String[] findCalendarsByQuery(String selection) {

    String[] calendars = null;
    Cursor cursor = getResolver().query(CalendarsTable.getUri(), new String[]{CalendarContract.Calendars._ID},
      selection, null, null);

    if (null != cursor) {

      if (cursor.moveToFirst()) {
        int idIndex = cursor.getColumnIndex(CalendarContract.Calendars._ID);
        calendars = new String[cursor.getCount()];
        int i = 0;

        do {
          calendars[i++] = String.valueOf(cursor.getLong(idIndex));
        } while (cursor.moveToNext());
      }

      cursor.close();
    }

    return calendars;
  }

  /**
   * Most of the sync-only operations require the
   * {@link CalendarContract#CALLER_IS_SYNCADAPTER} query parameter.
   */
  public static Uri buildSyncAdapterUri(Uri uri, String accountName, String accountType) {
    // These three parameters mark the call as coming from a sync adapter for that account, which
    // the calendar provider requires before it will insert a calendar.
    return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
      .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
      .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
      .build();
  }

  /**
   * Creates a calendar under the given account through a sync-adapter URI, using displayName for
   * both NAME and CALENDAR_DISPLAY_NAME. Returns the new row ID, parsed from the last segment of
   * the returned URI.
   */
  @Keep
  public static String addCalendar(
    String accountName,
    String accountType,
    String displayName,
    int color) {

    ContentValues values = new ContentValues();

    values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
    values.put(CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
    values.put(CalendarContract.Calendars.NAME, displayName);
    values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
    values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);

    Uri uri = getResolver().insert(
      buildSyncAdapterUri(CalendarsTable.getUri(), accountName, accountType),
      values);

    assert uri != null;
    return String.valueOf(ContentUris.parseId(uri));
  }

  /**
   * Changes only the display name and color of the calendar with that ID; a NullPointerException
   * from the update is logged rather than thrown.
   */
  @Keep
  public static void updateCalendar(String calendarId, String displayName, int color) {

    ContentValues values = new ContentValues();

    values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
    values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);

    try {
      getResolver().update(CalendarsTable.getUri(),
        values,
        CalendarContract.Calendars._ID + "=?",
        new String[]{calendarId});
    } catch (NullPointerException e) {
      Utils.e("CalendarManagerImpl.updateCalendar() error = " + e.getMessage());
    }
  }

  /**
   * Deletes the calendar row by ID; a NullPointerException is logged and swallowed, while other
   * exceptions still propagate.
   */
  @Keep
  public static void deleteCalendar(String calendarId) {

    try {
      getResolver().delete(CalendarsTable.getUri(),
        CalendarContract.Calendars._ID + "=?",
        new String[]{calendarId});
    } catch (NullPointerException e) {
      Utils.e("CalendarManagerImpl.deleteCalendar() error = " + e.getMessage());
    }
  }

  /**
   * Fills the native event from its row, then loads reminder minutes, the calendar's account (also
   * passed to the pCalendar handle) and the attendee emails. When the event ID matches nothing, it
   * returns false without running the later queries.
   */
  @SuppressLint("Range")
  @Keep
  public static boolean getEvent(String eventId, long pEvent, long pCalendar) {

    boolean res = false;
    ContentResolver resolver = getResolver();
    long calendarId = 0;
    boolean isAllDay;
    long start, end;

    Cursor cursor = resolver.query(EventsTable.getUri(),
      new String[]{
        CalendarContract.Events.CALENDAR_ID,
        CalendarContract.Events.TITLE,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.DTEND,
        CalendarContract.Events.EVENT_LOCATION,
        CalendarContract.Events.DESCRIPTION,
        CalendarContract.Events.ALL_DAY,
        CalendarContract.Events.RRULE,
        CalendarContract.Events.ORGANIZER,
        CalendarContract.Events.EVENT_TIMEZONE,
        CalendarContract.Events.DURATION,
        "_sync_id"},
      CalendarContract.Events._ID + "=?",
      new String[]{eventId},
      null);

    if (null != cursor) {
      if (cursor.moveToFirst()) {
        res = true;
        calendarId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID));
        // The "_sync_id" column is read by its raw name and stored as the event's global key.
        EventImpl.setGlobalKey(pEvent, cursor.getString(cursor.getColumnIndex("_sync_id")));
        EventImpl.setSubject(pEvent, cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE)), CalendarContract.Events.TITLE);
        isAllDay = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)) != 0;
        start = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
        end = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND));
        String duration = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DURATION));
        // A DURATION value, which recurring events use, replaces DTEND: end becomes start plus the
        // parsed length, so DTSTART 0 with "P3600S" gives an end of 3,600,000.
        if (duration != null) {
          end = start + parseDuration(duration);
        }
        // Reverses the shift made in addEvent: for non-all-day events, stored values are moved
        // from UTC to the default zone.
        if (!isAllDay && compatibilityMode) {
          start = convertTimeZone(start, "UTC", TimeZone.getDefault().getID());
          end = convertTimeZone(end, "UTC", TimeZone.getDefault().getID());
        }
        EventImpl.setStartDate(pEvent, start, CalendarContract.Events.DTSTART);
        EventImpl.setEndDate(pEvent, end, CalendarContract.Events.DTEND);
        EventImpl.setLocation(pEvent, cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)), CalendarContract.Events.EVENT_LOCATION);
        EventImpl.setDescription(pEvent, cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)), CalendarContract.Events.DESCRIPTION);
        EventImpl.setAllDay(pEvent, cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)) != 0, CalendarContract.Events.ALL_DAY);
        EventImpl.setRecurrenceFromRule(pEvent, cursor.getString(cursor.getColumnIndex(CalendarContract.Events.RRULE)));
        EventImpl.setOrganizer(pEvent, cursor.getString(cursor.getColumnIndex(CalendarContract.Events.ORGANIZER)), CalendarContract.Events.ORGANIZER);
        EventImpl.setTimeZone(pEvent, cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE)), CalendarContract.Events.EVENT_TIMEZONE);
      }
      cursor.close();
    }

    if (res) {
      cursor = resolver.query(RemindersTable.getUri(),
        new String[]{CalendarContract.Reminders.MINUTES},
        CalendarContract.Reminders.EVENT_ID + "=?",
        new String[]{eventId},
        null);

      if (null != cursor) {

        if (cursor.moveToFirst()) {
          // The array is sized from the cursor count so each reminder row fills one slot;
          // setReminders is not called when the event has no reminders.
          int[] minutes = new int[cursor.getCount()];
          int minsIndex = cursor.getColumnIndex(CalendarContract.Reminders.MINUTES);
          int i = 0;

          do {
            minutes[i++] = cursor.getInt(minsIndex);
          } while (cursor.moveToNext());

          EventImpl.setReminders(pEvent, minutes, CalendarContract.Reminders.MINUTES);
        }

        cursor.close();
      }

      // Stays empty if the calendar row is not found, in which case the attendee filter below
      // excludes only empty emails.
      String accountName = "";
      cursor = resolver.query(CalendarsTable.getUri(), new String[]{CalendarContract.Events.ACCOUNT_NAME, CalendarContract.Events.ACCOUNT_TYPE},
        CalendarContract.Events._ID + "=?", new String[]{String.valueOf(calendarId)},
        null);

      if (null != cursor) {
        if (cursor.moveToFirst()) {
          accountName = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.ACCOUNT_NAME));
          initAccount(pCalendar, accountName, cursor.getString(cursor.getColumnIndex(CalendarContract.Events.ACCOUNT_TYPE)));
        }
        cursor.close();
      }

      // Attendees whose email equals the calendar's account name are left out, so the account
      // owner is not returned as an attendee.
      cursor = resolver.query(AttendeesTable.getUri(),
        new String[]{CalendarContract.Attendees.ATTENDEE_EMAIL},
        CalendarContract.Attendees.EVENT_ID + "=? AND " + CalendarContract.Attendees.ATTENDEE_EMAIL + "<>?",
        new String[]{eventId, accountName},
        null);

      if (null != cursor) {
        if (cursor.moveToFirst()) {
          String[] attendeeEmails = new String[cursor.getCount()];
          int emailIndex = cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL);
          int i = 0;

          do {
            attendeeEmails[i++] = cursor.getString(emailIndex);
          } while (cursor.moveToNext());
          EventImpl.setAttendees(pEvent, attendeeEmails, CalendarContract.Attendees.ATTENDEE_EMAIL);
        }
        cursor.close();
      }
    }
    return res;
  }

  /**
   * Converts an iCalendar-style duration to milliseconds. Digits build up in num until a
   * designator W, D, H, M or S stores the value and resets num; T is skipped, so M always means
   * minutes. Returns 0 when the input is shorter than two characters, has no P after an optional
   * minus, or contains any other character. Example: "P1DT2H" gives 1*86400 + 2*3600 = 93600 s, so
   * 93,600,000; "-PT15M" gives -900,000.
   */
  public static long parseDuration(final String duration) {
    int index = 0;
    int length = duration.length();
    int sign = 1;

    if (length < 2) {
      return 0;
    }
    if (duration.charAt(index) == '-') {
      sign = -1;
      index++;
    }
    if (duration.charAt(index) != 'P') {
      return 0;
    }
    index++;

    int num = 0;
    int weeks = 0, days = 0, hours = 0, minutes = 0, seconds = 0;
    while (index < length) {
      char c = duration.charAt(index);
      if (c >= '0' && c <= '9') {
        num = (num * 10) + (c - '0');
      } else if (c == 'W') {
        weeks = num;
        num = 0;
      } else if (c == 'H') {
        hours = num;
        num = 0;
      } else if (c == 'M') {
        minutes = num;
        num = 0;
      } else if (c == 'S') {
        seconds = num;
        num = 0;
      } else if (c == 'D') {
        days = num;
        num = 0;
      } else if (c == 'T') {
        // time part designator, nothing to store
      } else {
        return 0;
      }
      index++;
    }

    // The L literals make each term a long before it is multiplied; any digits left over without a
    // designator are dropped.
    return sign * 1000 * (weeks * 7L * 24 * 60 * 60 +
      days * 24L * 60 * 60 +
      hours * 60L * 60 +
      minutes * 60L +
      seconds);
  }

  /**
   * Returns the IDs of events matching a raw selection string, ordered by ascending start time, or
   * null when nothing matches.
   */
  @Keep
  public static String[] findEvents(String selection) {

    String[] events = null;
    Cursor cursor = getResolver().query(EventsTable.getUri(),
      new String[]{CalendarContract.Events._ID},
      selection,
      null,
      CalendarContract.Events.DTSTART + " ASC");

    if (null != cursor) {
      if (cursor.moveToFirst()) {
        int idIndex = cursor.getColumnIndex(CalendarContract.Events._ID);
        events = new String[cursor.getCount()];
        int i = 0;
        do {
          events[i++] = String.valueOf(cursor.getLong(idIndex));
        } while (cursor.moveToNext());
      }
      cursor.close();
    }

    return events;
  }
  
  /**
   * Falls back to the default zone's ID when the event has no zone or an empty one.
   */
  public static String getEventTimeZone(long pEvent) {
    String tz = EventImpl.getTimeZone(pEvent);
    if (tz == null || tz.isEmpty()) {
      tz = TimeZone.getDefault().getID();
    }
    return tz;
  }


  /**
   * Converts the event's recurrence value to a rule string; addEvent and updateEvent treat a null
   * result as a one-off event.
   */
  public static String getRecurrenceString(long pEvent) {
    return EventImpl.getRecurrenceFromInt(EventImpl.getRecurrence(pEvent));
  }

  /**
   * Shifts a time between zones using each zone's offset at timeMs. Example: from UTC to a zone at
   * +3h gives timeMs - (0 - 10,800,000) = timeMs + 3h, and the reverse call subtracts 3h.
   */
  public static long convertTimeZone(long timeMs, String fromTzId, String toTzId) {
    TimeZone fromTz = TimeZone.getTimeZone(fromTzId);
    TimeZone toTz = TimeZone.getTimeZone(toTzId);
    return timeMs - (fromTz.getOffset(timeMs) - toTz.getOffset(timeMs));
  }

  /**
   * Inserts the event into the given calendar, then adds one reminder row per minutes value and
   * one attendee row per email. Returns the new event ID as a string, or null when the parsed ID
   * is -1.
   */
  @Keep
  public static String addEvent(String calendarId, long pEvent) {

    String res = null;
    ContentResolver resolver = getResolver();
    long start = EventImpl.getStartDate(pEvent);
    long end = EventImpl.getEndDate(pEvent);
    boolean allDay = EventImpl.getAllDay(pEvent);
    // In compatibility mode, non-all-day times are moved from the default zone to UTC; getEvent
    // undoes this on read.
    if (!allDay && compatibilityMode) {
      end = convertTimeZone(end, TimeZone.getDefault().getID(), "UTC");
      start = convertTimeZone(start, TimeZone.getDefault().getID(), "UTC");
    }
    ContentValues values = new ContentValues();
    values.put(CalendarContract.Events.CALENDAR_ID, Long.valueOf(calendarId));
    values.put(CalendarContract.Events.TITLE, EventImpl.getSubject(pEvent));
    values.put(CalendarContract.Events.DTSTART, start);
    String rrule = getRecurrenceString(pEvent);
    if (null != rrule) {
      // Use DTEND for one-off events, not for RRULE
      values.putNull(CalendarContract.Events.DTEND);
      // Recurring events store a length instead of an end: one hour (3,600,000 ms) becomes
      // "P3600S", which parseDuration reads back as 3,600,000. The division drops any sub-second
      // remainder.
      long duration = (end - start) / 1000;
      String durationStr = "P" + duration + "S";
      values.put(CalendarContract.Events.DURATION, durationStr);
    } else {
      // Add also DTEND for one-off events
      values.putNull(CalendarContract.Events.DURATION);
      values.put(CalendarContract.Events.DTEND, end);
    }
    values.put(CalendarContract.Events.EVENT_LOCATION, EventImpl.getLocation(pEvent));
    values.put(CalendarContract.Events.DESCRIPTION, EventImpl.getDescription(pEvent));
    values.put(CalendarContract.Events.ALL_DAY, EventImpl.booleanToInt(allDay));
    values.put(CalendarContract.Events.RRULE, rrule);
    values.put(CalendarContract.Events.ORGANIZER, EventImpl.getOrganizer(pEvent));
    values.put(CalendarContract.Events.EVENT_TIMEZONE, getEventTimeZone(pEvent));

    Uri uri = resolver.insert(EventsTable.getUri(), values);
    assert uri != null;
    long eventId = ContentUris.parseId(uri);

    // Child rows are written only after the insert yields an event ID, because they refer to the
    // event through EVENT_ID.
    if (eventId != -1) {
      for (int min : EventImpl.getReminders(pEvent)) {
        values.clear();
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        values.put(CalendarContract.Reminders.MINUTES, min);
        resolver.insert(RemindersTable.getUri(), values);
      }

      for (String email : EventImpl.getAttendees(pEvent)) {
        values.clear();
        values.put(CalendarContract.Attendees.EVENT_ID, eventId);
        values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
        resolver.insert(AttendeesTable.getUri(), values);
      }

      res = String.valueOf(eventId);
    }

    return res;
  }

  /**
   * Rewrites every event field except CALENDAR_ID, so the event stays in its calendar. When no row
   * matches the ID, it returns without touching reminders or attendees.
   */
  @Keep
  public static void updateEvent(String eventId, long pEvent) {

    final ContentResolver resolver = getResolver();
    final long start, end;
    boolean allDay = EventImpl.getAllDay(pEvent);
    if (!allDay && compatibilityMode) {
      start = convertTimeZone(EventImpl.getStartDate(pEvent),
        TimeZone.getDefault().getID(), "UTC");
    } else {
      start = EventImpl.getStartDate(pEvent);
    }


    if (!allDay && compatibilityMode) {
      end = convertTimeZone(EventImpl.getEndDate(pEvent),
        TimeZone.getDefault().getID(), "UTC");
    } else {
      end = EventImpl.getEndDate(pEvent);
    }
    final ContentValues values = new ContentValues();

    values.put(CalendarContract.Events.TITLE, EventImpl.getSubject(pEvent));
    values.put(CalendarContract.Events.DTSTART, start);
    String rrule = getRecurrenceString(pEvent);

    if (null != rrule) {
      // Use DTEND for one-off events, not for RRULE
      values.putNull(CalendarContract.Events.DTEND);
      long duration = (end - start) / 1000;
      String durationStr = "P" + duration + "S";
      values.put(CalendarContract.Events.DURATION, durationStr);
    } else {
      // Add also DTEND for one-off events
      values.putNull(CalendarContract.Events.DURATION);
      values.put(CalendarContract.Events.DTEND, end);
    }
    values.put(CalendarContract.Events.EVENT_LOCATION, EventImpl.getLocation(pEvent));
    values.put(CalendarContract.Events.DESCRIPTION, EventImpl.getDescription(pEvent));
    values.put(CalendarContract.Events.ALL_DAY, EventImpl.booleanToInt(EventImpl.getAllDay(pEvent)));
    values.put(CalendarContract.Events.RRULE, getRecurrenceString(pEvent));
    values.put(CalendarContract.Events.ORGANIZER, EventImpl.getOrganizer(pEvent));
    values.put(CalendarContract.Events.EVENT_TIMEZONE, getEventTimeZone(pEvent));

    // The returned row count decides whether the child tables are rewritten.
    boolean updated = resolver.update(
      EventsTable.getUri(),
      values,
      CalendarContract.Events._ID + "=?",
      new String[]{eventId}) != 0;
    if (!updated) {
      return;
    }
    // Delete and insert reminders and attendees

    resolver.delete(RemindersTable.getUri(),
      CalendarContract.Reminders.EVENT_ID + "=?", new String[]{eventId});
    // The existing reminders were deleted just above, so the event ends up with exactly the
    // current list; attendees below are replaced the same way.
    for (int min : EventImpl.getReminders(pEvent)) {
      // values is reused for each child row, so it is cleared to drop the event columns before
      // each insert.
      values.clear();
      values.put(CalendarContract.Reminders.EVENT_ID, Long.valueOf(eventId));
      values.put(CalendarContract.Reminders.MINUTES, min);
      resolver.insert(RemindersTable.getUri(), values);
    }

    resolver.delete(AttendeesTable.getUri(),
      CalendarContract.Attendees.EVENT_ID + "=?", new String[]{eventId});
    for (String email : EventImpl.getAttendees(pEvent)) {
      values.clear();
      values.put(CalendarContract.Attendees.EVENT_ID, Long.valueOf(eventId));
      values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
      resolver.insert(AttendeesTable.getUri(), values);
    }
  }

  /**
   * Removes the event and then any reminders and attendees still keyed by its ID, using one shared
   * argument array.
   */
  @Keep
  public static void deleteEvent(String eventId) {

    final String[] arg = {eventId};
    final ContentResolver resolver = getResolver();

    resolver.delete(EventsTable.getUri(),
      CalendarContract.Events._ID + "=?",
      arg);

    resolver.delete(RemindersTable.getUri(),
      CalendarContract.Reminders.EVENT_ID + "=?",
      arg);

    resolver.delete(AttendeesTable.getUri(),
      CalendarContract.Attendees.EVENT_ID + "=?",
      arg);
  }

  /**
   * Returns the event's calendar ID as a string, or null when the event does not exist.
   */
  @SuppressLint("Range")
  @Keep
  public static String getEventCalendar(String eventId) {
    String res = null;
    Cursor cursor = getResolver().query(
      EventsTable.getUri(),
      new String[]{CalendarContract.Events.CALENDAR_ID},
      CalendarContract.Events._ID + "=?",
      new String[]{eventId},
      null);

    if (null != cursor) {
      if (cursor.moveToFirst()) {
        res = String.valueOf(cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID)));
      }
      cursor.close();
    }
    return res;
  }

  @Keep
  public static boolean calendarEditingSupported() {
    return true;
  }

  /**
   * Affects every later read and write; events already stored keep their stored times and are not
   * converted.
   */
  @Keep
  public static void setCompatibilityMode(boolean mode) {
    compatibilityMode = mode;
  }

  /**
   * Abstract holder for the provider's events URI, reached through getUri; the other table classes
   * below follow the same pattern for reminders, calendars and attendees.
   */
  public abstract static class EventsTable {

    public final static Uri uri = Uri.parse("content://com.android.calendar/events");

    public static Uri getUri() {
      return uri;
    }
  }

  public abstract static class RemindersTable {

    public final static Uri uri = Uri.parse("content://com.android.calendar/reminders");

    public static Uri getUri() {
      return uri;
    }
  }

  public abstract static class CalendarsTable {

    public final static Uri uri = Uri.parse("content://com.android.calendar/calendars");

    public static Uri getUri() {
      return uri;
    }
  }

  public abstract static class AttendeesTable {

    public final static Uri uri = Uri.parse("content://com.android.calendar/attendees");

    public static Uri getUri() {
      return uri;
    }
  }

}
