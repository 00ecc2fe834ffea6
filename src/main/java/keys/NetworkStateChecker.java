/*
 * Answers whether an active network is connected, and otherwise keeps at most one default-network
 * callback that calls the given listener when a network comes up, until notifyCompleted
 * unregisters it.
 */
package keys;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import app.keys.ConnectionGate;
import app.keys.Listener;

/**
 * Lets server work start when the device is online; otherwise the listener is called once a
 * network becomes available.
 */
public class NetworkStateChecker implements ConnectionGate {

    private final ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    public NetworkStateChecker(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public boolean isReady() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Replaces any earlier request; the listener stays registered until notifyCompleted.
     */
    @Override
    public synchronized void requestConnection(final Listener listener) {
        // The earlier callback is unregistered first, so only the newest listener is ever called.
        notifyCompleted();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                listener.onEvent();
            }
        };
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    public synchronized void notifyCompleted() {
        // With no request open this does nothing, so it can be called more than once.
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }
}
