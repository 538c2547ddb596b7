// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (the push
// service cannot be had here, and no push server is rebuilt): getInstance() gives the shared
// instance and subscribeToTopic(topic) records the topic in topics.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    /** The topics subscribed to, in the order of their first subscription. */
    public final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    /** The shared instance. */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    /** Records the subscription. */
    public void subscribeToTopic(String topic) {
        // Only recorded here; FCM returns a Task and registers the topic with its server.
        topics.add(topic);
    }
}
