package app.data;

import b.i.e.k_2;

import cz.cybenix.alihistory.service.PushNotificationService;

/**
 * Holds a reference to the {@link PushNotificationService}.
 */
public class NotificationHolder implements k_2 {

    /**
     * Final field, assigned only once by the constructor.
     */
    public final PushNotificationService service;

    public NotificationHolder(PushNotificationService service) {
        this.service = service;
    }

}
