/*
 * Stand-in for the native engine: EventImpl's natives. The engine's calendar event lives in Handles
 * as an EngineObject: the setters fill it, the getters answer what was set (empty arrays, and
 * Long.MIN_VALUE for no date). Every call is recorded in the engine log.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.EventImpl")
public class ShadowEventImpl {
    private static final Class<?> CLS = EngineObject.type("com.e1c.mobile.EventImpl");

    private static EngineObject log(String method, Object... args) {
        EngineLog.record(CLS, method, args);
        return EngineObject.of((Long) args[0]);
    }

    @Implementation
    protected static void setGlobalKey(long eventId, String key) {
        log("setGlobalKey", eventId, key).put("GlobalKey", key);
    }

    @Implementation
    protected static boolean getAllDay(long eventId) {
        return (Boolean) log("getAllDay", eventId).getOrDefault("AllDay", false);
    }

    @Implementation
    protected static void setAllDay(long eventId, boolean value, String key) {
        log("setAllDay", eventId, value, key).put("AllDay", value);
    }

    @Implementation
    protected static String getDescription(long eventId) {
        return log("getDescription", eventId).string("Description");
    }

    @Implementation
    protected static void setDescription(long eventId, String value, String key) {
        log("setDescription", eventId, value, key).put("Description", value);
    }

    @Implementation
    protected static long getEndDate(long eventId) {
        return log("getEndDate", eventId).date("EndDate");
    }

    @Implementation
    protected static void setEndDate(long eventId, long value, String key) {
        log("setEndDate", eventId, value, key).put("EndDate", value);
    }

    @Implementation
    protected static String getLocation(long eventId) {
        return log("getLocation", eventId).string("Location");
    }

    @Implementation
    protected static void setLocation(long eventId, String value, String key) {
        log("setLocation", eventId, value, key).put("Location", value);
    }

    @Implementation
    protected static String getSubject(long eventId) {
        return log("getSubject", eventId).string("Subject");
    }

    @Implementation
    protected static void setSubject(long eventId, String value, String key) {
        log("setSubject", eventId, value, key).put("Subject", value);
    }

    @Implementation
    protected static long getStartDate(long eventId) {
        return log("getStartDate", eventId).date("StartDate");
    }

    @Implementation
    protected static void setStartDate(long eventId, long value, String key) {
        log("setStartDate", eventId, value, key).put("StartDate", value);
    }

    @Implementation
    protected static int getRecurrence(long eventId) {
        return (Integer) log("getRecurrence", eventId).getOrDefault("Recurrence", 0);
    }

    @Implementation
    protected static void setRecurrence(long eventId, int value, String key) {
        log("setRecurrence", eventId, value, key).put("Recurrence", value);
    }

    @Implementation
    protected static int[] getReminders(long eventId) {
        return (int[]) log("getReminders", eventId).getOrDefault("Reminders", new int[0]);
    }

    @Implementation
    protected static void setReminders(long eventId, int[] minutes, String key) {
        log("setReminders", eventId, minutes, key).put("Reminders", minutes);
    }

    @Implementation
    protected static String getOrganizer(long eventId) {
        return log("getOrganizer", eventId).string("Organizer");
    }

    @Implementation
    protected static void setOrganizer(long eventId, String value, String key) {
        log("setOrganizer", eventId, value, key).put("Organizer", value);
    }

    @Implementation
    protected static String getTimeZone(long eventId) {
        return log("getTimeZone", eventId).string("TimeZone");
    }

    @Implementation
    protected static void setTimeZone(long eventId, String value, String key) {
        log("setTimeZone", eventId, value, key).put("TimeZone", value);
    }

    @Implementation
    protected static String[] getAttendees(long eventId) {
        return (String[]) log("getAttendees", eventId).getOrDefault("Attendees", new String[0]);
    }

    @Implementation
    protected static void setAttendees(long eventId, String[] attendees, String key) {
        log("setAttendees", eventId, attendees, key).put("Attendees", attendees);
    }
}
