// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (the push
// service cannot be had here, and no push server is rebuilt): a() gives the shared instance and
// b(topic) subscribes to a topic, which is recorded in topics.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    /** The topics subscribed to, in the order of their first subscription. */
    public final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    /** getInstance(): the shared instance. */
    public static synchronized FirebaseMessaging a() {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    /** subscribeToTopic(topic): records the subscription. */
    public void b(String topic) {
        topics.add(topic);
    }
}
