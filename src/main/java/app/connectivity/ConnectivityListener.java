/*
 * Callbacks the connectivity monitor fires when its online state flips.
 */
package app.connectivity;

public interface ConnectivityListener {
	void onConnected();
	void onDisconnected();
}
