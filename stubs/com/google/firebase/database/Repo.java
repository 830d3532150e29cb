// Stand-in for the Firebase Realtime Database client (in-process data tree), written from the app's calls and the public documentation of behaviour.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

/** The data tree and its listeners. Nodes are null, Boolean, Long, Double, String or a non-empty TreeMap, never changed once stored. */
final class Repo {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Object UNSET = new Object();
    private static final Random RANDOM = new Random();

    /** Keys that are 32-bit integers first, in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a);
        Integer y = intKey(b);
        if (x != null && y != null) {
            int c = x.equals(y) ? Integer.compare(a.length(), b.length()) : Integer.compare(x, y);
            return c != 0 ? c : a.compareTo(b);
        }
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };

    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();
    private static volatile int generation;
    private static long lastPushTime;
    private static final int[] lastPushRandom = new int[12];

    private Repo() {
    }

    static Integer intKey(String key) {
        if (!key.matches("-?\\d{1,10}")) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    static List<String> parse(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(checkKey(key));
        }
        return keys;
    }

    static String checkKey(String key) {
        boolean bad = key.isEmpty();
        for (char c : key.toCharArray()) bad |= c < 32 || c == 127 || ".#$[]/".indexOf(c) >= 0;
        if (bad) throw new DatabaseException("Invalid key: " + key + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
        return key;
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    /** null < false < true < numbers < strings < objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ra == 4 ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    /** Chronologically sortable unique key: 8 characters of time, then 12 random ones (incremented within the same millisecond). */
    static synchronized String pushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) id[i] = PUSH_CHARS.charAt((int) (now % 64));
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastPushRandom[i] = RANDOM.nextInt(64);
        } else {
            int i = 11;
            for (; i > 0 && lastPushRandom[i] == 63; i--) lastPushRandom[i] = 0;
            lastPushRandom[i]++;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        return new String(id);
    }

    static synchronized Task<Void> write(final DatabaseReference ref, Map<List<String>, Object> writes,
                                         final DatabaseReference.CompletionListener listener) {
        for (Map.Entry<List<String>, Object> w : writes.entrySet()) root = with(root, w.getKey(), 0, w.getValue());
        List<Runnable> events = new ArrayList<>();
        List<Runnable> valueEvents = new ArrayList<>();
        for (Registration r : registrations) r.update(events, valueEvents);
        events.addAll(valueEvents);
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        events.add(() -> {
            source.setResult(null);
            // Every write completes with a null error here, since there are no security rules or
            // server; Firebase reports a failed write through this listener and the Task.
            if (listener != null) listener.onComplete(null, ref);
        });
        post(events);
        return source.getTask();
    }

    /** Runs the handler on the current data and writes its result with no other write between, then reports. */
    static void transaction(final DatabaseReference ref, final Transaction.Handler handler) {
        post(Collections.<Runnable>singletonList(() -> {
            synchronized (Repo.class) {
                // doTransaction runs exactly once here on the current local data, and onComplete
                // always reports committed as true with no error, whereas Firebase may call
                // doTransaction several times, first with a cached value that can be null, and
                // calls it again when the server value differs.
                write(ref, Collections.singletonMap(ref.path, handler.doTransaction(new MutableData(at(root, ref.path))).data.node), null);
                final DataSnapshot snapshot = new DataSnapshot(ref, at(root, ref.path), null);
                post(Collections.<Runnable>singletonList(() -> handler.onComplete(null, true, snapshot)));
            }
        }));
    }

    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) map.putAll((Map<String, Object>) node);
        String key = path.get(i);
        Object child = with(map.get(key), path, i + 1, value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    static synchronized void add(Query query, Object listener, boolean once) {
        Registration r = new Registration(query, Objects.requireNonNull(listener, "listener must not be null"));
        if (!once) registrations.add(r);
        List<Runnable> events = new ArrayList<>();
        r.update(events, events);
        post(events);
    }

    static synchronized void remove(Query query, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && (query.sameAs(r.query) || query.isPlain() && query.path.equals(r.query.path))) {
                r.active = false;
                it.remove();
            }
        }
    }

    static synchronized void reset() {
        generation++;
        root = null;
        for (Registration r : registrations) r.active = false;
        registrations.clear();
    }

    private static void post(final List<Runnable> events) {
        if (events.isEmpty()) return;
        final int posted = generation;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Runnable event : events) {
                if (posted == generation) event.run();
            }
        });
    }

    private static Object toNode(List<Map.Entry<String, Object>> children) {
        if (children.isEmpty()) return null;
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : children) map.put(e.getKey(), e.getValue());
        return map;
    }

    private static final class Registration {
        final Query query;
        final Object listener;
        volatile boolean active = true;
        private Object node = UNSET;
        private Object value = UNSET;
        private List<Map.Entry<String, Object>> window = Collections.emptyList();

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Adds the events that bring this listener from what it has seen to the current tree. */
        void update(List<Runnable> childEvents, List<Runnable> valueEvents) {
            Object now = at(root, query.path);
            if (now == node) return;
            node = now;
            final DatabaseReference ref = query.getRef();
            List<Map.Entry<String, Object>> list = query.window(now);
            if (listener instanceof ValueEventListener) {
                Object v = query.isPlain() ? now : toNode(list);
                if (value != UNSET && Objects.equals(v, value)) return;
                value = v;
                final DataSnapshot snapshot = new DataSnapshot(ref, v, query.isPlain() ? null : list);
                // Only onDataChange is ever raised; this stub never calls onCancelled, which
                // Firebase uses when a read is denied.
                valueEvents.add(guard(() -> ((ValueEventListener) listener).onDataChange(snapshot)));
                return;
            }
            final ChildEventListener l = (ChildEventListener) listener;
            Map<String, Object> before = new HashMap<>();
            Map<String, String> prevBefore = new HashMap<>();
            Map<String, String> prevAfter = new HashMap<>();
            Map<String, Object> after = new HashMap<>();
            for (Map.Entry<String, Object> e : list) after.put(e.getKey(), e.getValue());
            String prev = null;
            for (Map.Entry<String, Object> e : window) {
                before.put(e.getKey(), e.getValue());
                if (!after.containsKey(e.getKey())) {
                    final DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue(), null);
                    childEvents.add(guard(() -> l.onChildRemoved(s)));
                } else {
                    prevBefore.put(e.getKey(), prev);
                    prev = e.getKey();
                }
            }
            prev = null;
            for (Map.Entry<String, Object> e : list) {
                if (before.containsKey(e.getKey())) {
                    prevAfter.put(e.getKey(), prev);
                    prev = e.getKey();
                }
            }
            List<Runnable> moved = new ArrayList<>();
            List<Runnable> changed = new ArrayList<>();
            prev = null;
            for (Map.Entry<String, Object> e : list) {
                final String key = e.getKey();
                final String previous = prev;
                final DataSnapshot s = new DataSnapshot(ref.child(key), e.getValue(), null);
                if (!before.containsKey(key)) {
                    childEvents.add(guard(() -> l.onChildAdded(s, previous)));
                } else if (!before.get(key).equals(e.getValue())) {
                    if (!Objects.equals(prevBefore.get(key), prevAfter.get(key))) moved.add(guard(() -> l.onChildMoved(s, previous)));
                    changed.add(guard(() -> l.onChildChanged(s, previous)));
                }
                prev = key;
            }
            childEvents.addAll(moved);
            childEvents.addAll(changed);
            window = list;
        }

        private Runnable guard(final Runnable event) {
            return () -> {
                if (active) event.run();
            };
        }
    }
}
