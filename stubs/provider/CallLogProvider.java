/*
 * Stand-in for Android's call-log provider (authority call_log): the calls table.
 */
package provider;

public class CallLogProvider extends SqlProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, type INTEGER, duration INTEGER)"
        };
    }
}
