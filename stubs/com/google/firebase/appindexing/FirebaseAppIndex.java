package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Firebase App Indexing's FirebaseAppIndex (com.google.firebase:firebase-appindexing
 * is not served here; there is no on-device search index off-device). update() keeps the items in
 * memory and completes at once.
 */
public abstract class FirebaseAppIndex {
    public static FirebaseAppIndex instance;

    public final List<Indexable> items = new ArrayList<Indexable>();

    public static synchronized FirebaseAppIndex getInstance() {
        if (instance == null) instance = new FirebaseAppIndex() { };
        return instance;
    }

    public Task<Void> update(Indexable... indexables) {
        synchronized (items) {
            items.addAll(Arrays.asList(indexables));
        }
        return Tasks.forResult(null);
    }
}
