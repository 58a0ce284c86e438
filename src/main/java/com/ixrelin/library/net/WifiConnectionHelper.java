/*
 * Turns Wi-Fi network-state broadcasts into connected and disconnected callbacks. startMonitoring
 * registers the receiver through the stored context. onReceive compares each reported state with
 * the last one and calls the listener only on a change or on the first broadcast after starting.
 * stopMonitoring unregisters the receiver.
 */
package com.ixrelin.library.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

public class WifiConnectionHelper extends BroadcastReceiver {
    private WifiConnectionListener listener;
    private Context context;

    private boolean connected = false;
    /**
     * Forces a callback for the first broadcast after startMonitoring, so the listener learns the
     * initial state even when it matches the default of false.
     */
    private boolean beforeFirstReceive = true;

    public WifiConnectionHelper(Context context, WifiConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            //Theres no extras on this intent so ignore it. We just want status updates.
            return;
        }

        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        boolean nowConnected = info.isConnected();

        //if the connection has changed or this is our first receipt of info, we want to alert the listeners.
        if(nowConnected != connected || beforeFirstReceive) {
            connected = nowConnected;
            beforeFirstReceive = false;

            if (connected) {
                listener.wifiConnected();
            } else {
                listener.wifiDisconnected();
            }
        }
    }

    public void startMonitoring(){
        beforeFirstReceive = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(this, intentFilter);
    }

    public void stopMonitoring(){
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // must follow startMonitoring.
        context.unregisterReceiver(this);
    }

    public interface WifiConnectionListener {
        public void wifiConnected();
        public void wifiDisconnected();
    }
}
