/*
 * Stand-in for the native engine: the engine's objects (a contact, an event, a response body, a
 * file stream) live here under the long handles the engine hands to the Java side.
 */
package engine;

import java.util.HashMap;
import java.util.Map;

public final class Handles {
    private static final Map<Long, Object> objects = new HashMap<>();
    private static long next = 1;

    private Handles() {
    }

    /** Keeps an object and answers its new handle. */
    public static synchronized long put(Object object) {
        long handle = next++;
        objects.put(handle, object);
        return handle;
    }

    public static synchronized void put(long handle, Object object) {
        objects.put(handle, object);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(long handle) {
        return (T) objects.get(handle);
    }

    public static synchronized void remove(long handle) {
        objects.remove(handle);
    }
}
