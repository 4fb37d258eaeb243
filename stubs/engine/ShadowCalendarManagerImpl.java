/*
 * Stand-in for the native engine: CalendarManagerImpl's natives, which fill the engine's account and
 * calendar objects (EngineObjects in Handles). Every call is recorded in the engine log.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.CalendarManagerImpl")
public class ShadowCalendarManagerImpl {
    private static final Class<?> CLS = EngineObject.type("com.e1c.mobile.CalendarManagerImpl");

    @Implementation
    protected static void initAccount(long accountHandle, String accountName, String accountType) {
        EngineLog.record(CLS, "initAccount", accountHandle, accountName, accountType);
        EngineObject account = EngineObject.of(accountHandle);
        account.put("AccountName", accountName);
        account.put("AccountType", accountType);
    }

    @Implementation
    protected static void setCalendarName(long calendarHandle, String rawValue, String columnName) {
        EngineLog.record(CLS, "setCalendarName", calendarHandle, rawValue, columnName);
        EngineObject.of(calendarHandle).put("Name", rawValue);
    }

    @Implementation
    protected static void setCalendarColor(long calendarHandle, int rawValue, String columnName) {
        EngineLog.record(CLS, "setCalendarColor", calendarHandle, rawValue, columnName);
        EngineObject.of(calendarHandle).put("Color", rawValue);
    }
}
