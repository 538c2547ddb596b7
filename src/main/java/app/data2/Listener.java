package app.data2;

/**
 * Marker interface.
 */
public interface Listener {
}
