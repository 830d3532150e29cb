// Stand-in for the Firebase Realtime Database client (in-process data tree), written from the app's calls and the public documentation of behaviour.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;
    private final List<Map.Entry<String, Object>> ordered;

    DataSnapshot(DatabaseReference ref, Object node, List<Map.Entry<String, Object>> ordered) {
        this.ref = ref;
        this.node = node;
        this.ordered = ordered;
    }

    public boolean exists() {
        return node != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return Mapper.plain(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.toObject(Mapper.plain(node), valueType);
    }

    public long getChildrenCount() {
        return children().size();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : children()) {
            list.add(new DataSnapshot(ref.child(e.getKey()), e.getValue(), null));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private Collection<Map.Entry<String, Object>> children() {
        if (ordered != null) return ordered;
        return node instanceof Map ? ((Map<String, Object>) node).entrySet() : Collections.<Map.Entry<String, Object>>emptyList();
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
