/*
 * Reports whether the device is plugged into power, read from the current battery-status
 * broadcast.
 */
package com.ixrelin.library.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PowerInformation {

    public static boolean isConnectedToPower(Context context) {
        boolean isConnectedToPower = false;
        Intent intent = context.registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Zero means running on battery; any positive plug type, such as AC or USB, counts as
        // connected.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        if(plugged > 0) {
            isConnectedToPower = true;
        }

        return isConnectedToPower;
    }

}
