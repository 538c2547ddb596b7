/*
 * Tracks whether the device is online and tells registered listeners about each change. A shared
 * instance reads the state at construction. It then re-checks the state from a network callback on
 * API 24 and up, or from the connectivity broadcast on older versions. notifyConnectivity fires
 * listeners only when the connected flag changes, and addListener replays the current state to
 * each new listener.
 */
package app.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectivityMonitor extends BroadcastReceiver {

public static ConnectivityMonitor instance;

	public ConnectivityManager connectivityManager;
	/**
	 * Null before the first check, so the first result of either kind notifies listeners; after
	 * that, repeated reports of the same state fire nothing.
	 */
	public Boolean connected = null;
	/**
	 * Copy-on-write, so notification iterates a snapshot and a listener added meanwhile is not
	 * called in that pass.
	 */
	public CopyOnWriteArrayList<ConnectivityListener> listeners = new CopyOnWriteArrayList<>();

	@androidx.annotation.RequiresApi(api = Build.VERSION_CODES.M)
	public ConnectivityManager.NetworkCallback networkCallback;

	public boolean isOnline() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			Network network = connectivityManager.getActiveNetwork();
			NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

			// On API 23 and up, online means an active network with internet capability that has
			// also been validated; a connected but unvalidated network counts as offline.
			return network != null && networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

		} else {
			//noinspection deprecation
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			//noinspection deprecation
			return networkInfo != null && networkInfo.isConnected();
		}
	}

	public ConnectivityMonitor(Context context) {
		// Must be set before notifyConnectivity, which reads it through isOnline.
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// check if we are connected
		notifyConnectivity();

		// register for connection changes
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

			// Both capability changes and lost networks trigger a full re-check instead of using
			// the callback's arguments.
			networkCallback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
					super.onCapabilitiesChanged(network, networkCapabilities);
					notifyConnectivity();
				}

				@Override
				public void onLost(Network network) {
					super.onLost(network);
					notifyConnectivity();
				}
			};

			NetworkRequest request = new NetworkRequest.Builder().build();

			connectivityManager.registerNetworkCallback(request, networkCallback);
		} else {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// Before API 24 this object receives the connectivity broadcast itself, handled in
			// onReceive.
			context.registerReceiver(this, intentFilter);
		}
	}

	public static ConnectivityMonitor getInstance(Context context) {
		if (instance == null)
			instance = new ConnectivityMonitor(context);

		return instance;
	}

	public synchronized void addListener(ConnectivityListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);

			// A new listener immediately gets the current state; a listener already in the list is
			// neither added nor called again.
			if (connected)
				listener.onConnected();
			else
				listener.onDisconnected();
		}
	}

	public final synchronized void notifyConnectivity() {
		if (isOnline() && (connected == null || !connected)) {
			connected = true;
			Log.d("Connectivity", "Connectivity is ok.");
			for (ConnectivityListener listener : listeners) {
				listener.onConnected();
			}
		}

		if (!isOnline() && (connected == null || connected)) {
			connected = false;
			Log.d("Connectivity", "Connectivity is not working.");
			for (ConnectivityListener listener : listeners) {
				listener.onDisconnected();
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null)
			return;

		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			notifyConnectivity();
		}
	}
}
