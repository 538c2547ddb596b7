/*
 * Subclasses its base type without adding or overriding any member.
 */
package cz.cybenix.alihistory.service;

import app.utils.c0;

public class PushNotificationService extends c0 {
}
