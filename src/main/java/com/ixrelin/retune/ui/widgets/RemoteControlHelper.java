/*
 * Hands the platform RemoteControlClient inside a RemoteControlClientCompat to an AudioManager, or
 * takes it back; the same wrapper gives the same client for both calls.
 */
package com.ixrelin.retune.ui.widgets;

import android.media.AudioManager;

/**
 * Registers a RemoteControlClientCompat with the AudioManager, so the lock screen shows it.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHelper {

    /**
     * The AudioManager gets the unwrapped client, made by the wrapper from its media-button
     * PendingIntent.
     */
    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }
}
