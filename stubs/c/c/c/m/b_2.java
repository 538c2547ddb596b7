// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage (the push
// message handed to FirebaseMessagingService.e); FCMService reads nothing of it.
package c.c.c.m;

public class b_2 {
}
