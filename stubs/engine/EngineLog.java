/*
 * Stand-in for the native engine (not available here): the one log of every call that the
 * project's Java code makes to the engine through its native methods. The shadows in this
 * package record each call here; tests and the start read it to see what a job reported.
 */
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EngineLog {
    /** One native call: the class that declares it, the method and its arguments. */
    public static final class Call {
        public final String cls;
        public final String method;
        public final Object[] args;

        Call(String cls, String method, Object[] args) {
            this.cls = cls;
            this.method = method;
            this.args = args;
        }

        public Object arg(int i) {
            return args[i];
        }

        @Override
        public String toString() {
            return cls + "." + method + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private EngineLog() {
    }

    public static synchronized void record(Class<?> cls, String method, Object... args) {
        calls.add(new Call(cls.getSimpleName(), method, args));
    }

    /** The same, for a class that a shadow names by its name (a package-private class). */
    public static synchronized void record(String cls, String method, Object... args) {
        calls.add(new Call(cls, method, args));
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The calls of one native method, oldest first. */
    public static synchronized List<Call> calls(String method) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls)
            if (call.method.equals(method))
                found.add(call);
        return found;
    }

    /** The newest call of one native method, or null. */
    public static synchronized Call last(String method) {
        List<Call> found = calls(method);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static synchronized void clear() {
        calls.clear();
    }

    public static synchronized String dump() {
        StringBuilder text = new StringBuilder();
        for (Call call : calls)
            text.append(call).append('\n');
        return text.toString();
    }
}
