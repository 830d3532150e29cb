// Stand-in for the Firebase Realtime Database client (in-process data tree), written from the app's calls and the public documentation of behaviour.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    private static final Object NONE = new Object();

    final List<String> path;
    private final List<String> orderBy;
    private final Object start;
    private final Object end;
    private final int limit;

    Query(List<String> path) {
        this(path, null, NONE, NONE, 0);
    }

    private Query(List<String> path, List<String> orderBy, Object start, Object end, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    public Query orderByChild(String path) {
        if (path == null) throw new NullPointerException("Key can't be null");
        // Calling orderByChild twice just replaces the earlier order in this stub, whereas
        // Firebase throws IllegalArgumentException when several orderBy calls are combined on one
        // query.
        return new Query(this.path, Repo.parse(path), start, end, limit);
    }

    public Query startAt(double value) {
        return new Query(path, orderBy, value, end, limit);
    }

    public Query endAt(double value) {
        return new Query(path, orderBy, start, value, limit);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value, value, limit);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        return new Query(path, orderBy, start, end, limit);
    }

    /**
     * Does nothing in this stub; in Firebase it keeps the data at this location downloaded and
     * fresh even when no listener is attached.
     */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.add(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.add(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Repo.add(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.remove(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Repo.remove(this, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    boolean isPlain() {
        return orderBy == null && start == NONE && end == NONE && limit == 0;
    }

    boolean sameAs(Query q) {
        return path.equals(q.path) && Objects.equals(orderBy, q.orderBy) && Objects.equals(start, q.start)
                && Objects.equals(end, q.end) && limit == q.limit;
    }

    /** The children of node that this query selects, in query order. */
    @SuppressWarnings("unchecked")
    List<Map.Entry<String, Object>> window(Object node) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (!(node instanceof Map)) return list;
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            Object v = sortValue(e);
            if ((start == NONE || Repo.compareValues(v, start) >= 0) && (end == NONE || Repo.compareValues(v, end) <= 0)) {
                list.add(e);
            }
        }
        if (orderBy != null) {
            list.sort((a, b) -> {
                int c = Repo.compareValues(sortValue(a), sortValue(b));
                return c != 0 ? c : Repo.KEY_ORDER.compare(a.getKey(), b.getKey());
            });
        }
        return limit > 0 && list.size() > limit ? new ArrayList<>(list.subList(list.size() - limit, list.size())) : list;
    }

    private Object sortValue(Map.Entry<String, Object> child) {
        return orderBy == null ? null : Repo.at(child.getValue(), orderBy);
    }
}
