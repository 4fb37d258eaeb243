/*
 * Stand-in for the native engine: one engine-side object (a contact, a contact's phone or address,
 * a calendar event, a calendar, an account) as named values, kept in Handles under its handle.
 * The shadows' setters fill it and their getters answer what was set.
 */
package engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class EngineObject extends HashMap<String, Object> {
    /** The object under a handle; an empty one is made there if the handle holds none yet. */
    public static synchronized EngineObject of(long handle) {
        Object object = Handles.get(handle);
        if (!(object instanceof EngineObject)) {
            object = new EngineObject();
            Handles.put(handle, object);
        }
        return (EngineObject) object;
    }

    /** A new element (a phone, an e-mail...) appended to a list of this object; answers it. */
    public EngineObject add(String list) {
        EngineObject element = new EngineObject();
        handleList(list).add(Handles.put(element));
        return element;
    }

    /** The handles of a list's elements, empty when nothing was added. */
    public long[] handles(String list) {
        List<Long> handles = handleList(list);
        long[] result = new long[handles.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = handles.get(i);
        return result;
    }

    /** The elements of a list, in order. */
    public List<EngineObject> elements(String list) {
        List<EngineObject> elements = new ArrayList<>();
        for (long handle : handles(list))
            elements.add(of(handle));
        return elements;
    }

    @SuppressWarnings("unchecked")
    private List<Long> handleList(String list) {
        return (List<Long>) computeIfAbsent(list, name -> new ArrayList<Long>());
    }

    public String string(String key) {
        return (String) get(key);
    }

    public long date(String key) {
        Object value = get(key);
        return value == null ? Long.MIN_VALUE : (Long) value;
    }

    /** The project's class that a shadow stands for, by name (for package-private classes). */
    static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
