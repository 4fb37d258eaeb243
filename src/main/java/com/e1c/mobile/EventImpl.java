/*
 * Passes calendar event fields to native code, keyed by a long eventId, and converts recurrence
 * between integer codes and RRULE strings. Codes 1 to 4 mean daily, weekly, monthly and yearly.
 * Code 0, and any other value, means no recurrence. Each setter takes an extra key string, and
 * setRecurrenceFromRule passes "rrule" as that key.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

class EventImpl {
    // getters
    public static native boolean getAllDay(long eventId);
    public static native String getDescription(long eventId);
    public static native long getEndDate(long eventId);
    public static native String getLocation(long eventId);
    public static native String getSubject(long eventId);
    public static native long getStartDate(long eventId);
    public static native int getRecurrence(long eventId);
    public static native int[] getReminders(long eventId);
    public static native String getOrganizer(long eventId);
    public static native String getTimeZone(long eventId);
    public static native String[] getAttendees(long eventId);

    // setters
    public static native void setGlobalKey(long eventId, String key);
    public static native void setSubject(long eventId, String value, String key);
    public static native void setStartDate(long eventId, long value, String key);
    public static native void setEndDate(long eventId, long value, String key);
    public static native void setLocation(long eventId, String value, String key);
    public static native void setDescription(long eventId, String value, String key);
    public static native void setAllDay(long eventId, boolean value, String key);
    public static native void setReminders(long eventId, int[] minutes, String key);
    public static native void setRecurrence(long eventId, int value, String key);
    public static native void setOrganizer(long eventId, String value, String key);
    public static native void setTimeZone(long eventId, String value, String key);
    public static native void setAttendees(long eventId, String[] attendees, String key);

    /**
     * Turns a code into an RRULE FREQ value; for example, 3 returns "FREQ=MONTHLY". Code 0 and any
     * unknown code return null, meaning no rule.
     */
    @Keep
    public static String getRecurrenceFromInt(int recurrence)
    {
        switch (recurrence)
        {
            case 0:
                return null;
            case 1:
                return "FREQ=DAILY";
            case 2:
                return "FREQ=WEEKLY";
            case 3:
                return "FREQ=MONTHLY";
            case 4:
                return "FREQ=YEARLY";
        }

        return null;
    }

    /**
     * Returns 1 for true and 0 for false.
     */
    public static int booleanToInt(boolean value)
    {
        return value ? 1 : 0;
    }

    /**
     * Works as the reverse of getRecurrenceFromInt but tests only the prefix. For example,
     * "FREQ=WEEKLY;INTERVAL=2" stores 2 and loses the interval. A null rule or one that matches no
     * prefix stores 0.
     */
    public static void setRecurrenceFromRule(long eventId, String rrule)
    {
        int recurrence = 0;
        if (rrule != null)
        {
            // The order of these tests does not matter, because none of the four prefixes is a
            // prefix of another.
            if (rrule.startsWith("FREQ=DAILY"))
                recurrence = 1;
            else if (rrule.startsWith("FREQ=WEEKLY"))
                recurrence = 2;
            else if (rrule.startsWith("FREQ=MONTHLY"))
                recurrence = 3;
            else if (rrule.startsWith("FREQ=YEARLY"))
                recurrence = 4;
        }

        setRecurrence(eventId, recurrence, "rrule");
    }
}
