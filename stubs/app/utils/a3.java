package app.utils;

/**
 * Stand-in for the push-notification SDK's second player-state record (not served here); the
 * code only creates it.
 */
public class a3 {
}
