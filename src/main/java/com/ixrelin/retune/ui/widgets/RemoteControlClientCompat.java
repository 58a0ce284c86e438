package com.ixrelin.retune.ui.widgets;

import android.app.PendingIntent;
import android.media.RemoteControlClient;
import android.os.Build;

/**
 * The lock screen's remote control client: playback state, transport flags and metadata of what
 * plays.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {
    private final RemoteControlClient remoteControlClient;

    /**
     * Remote control clients exist from Android 4.0 (ICE_CREAM_SANDWICH) on.
     */
    public static boolean supportsRemoteControlClient() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * mediaButtonIntent is broadcast when a transport control of the lock screen is pressed.
     */
    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        remoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    public void setPlaybackState(int state) {
        remoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        remoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * With startEmpty true the previous metadata is dropped; nothing changes until apply().
     */
    public RemoteControlClient.MetadataEditor editMetadata(boolean startEmpty) {
        return remoteControlClient.editMetadata(startEmpty);
    }

    public RemoteControlClient getActualRemoteControlClient() {
        return remoteControlClient;
    }
}
