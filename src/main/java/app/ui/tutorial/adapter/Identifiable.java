package app.ui.tutorial.adapter;

/**
 * Marker interface.
 */
public interface Identifiable {
}
