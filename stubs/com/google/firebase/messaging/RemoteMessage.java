// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage (the push
// message handed to FirebaseMessagingService.onMessageReceived); FCMService reads nothing of it.
package com.google.firebase.messaging;

/**
 * Empty here; FCM's RemoteMessage carries the data payload, the sender and the notification.
 */
public class RemoteMessage {
}
