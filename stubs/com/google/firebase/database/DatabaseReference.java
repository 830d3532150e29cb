// Stand-in for the Firebase Realtime Database client (in-process data tree), written from the app's calls and the public documentation of behaviour.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(List<String> path) {
        super(path);
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        List<String> p = new ArrayList<>(path);
        p.addAll(Repo.parse(pathString));
        return new DatabaseReference(Collections.unmodifiableList(p));
    }

    public DatabaseReference push() {
        return child(Repo.pushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return Repo.write(this, Collections.singletonMap(path, Mapper.toTree(value)), null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(child(e.getKey()).path, Mapper.toTree(e.getValue()));
        }
        return Repo.write(this, writes, null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        Repo.write(this, Collections.singletonMap(path, null), listener);
    }

    public void runTransaction(Transaction.Handler handler) {
        Repo.transaction(this, handler);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
