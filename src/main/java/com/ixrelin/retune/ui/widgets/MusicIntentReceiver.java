/*
 * Turns media-button broadcasts into commands for LibraryCommunicatorService and sends at most one
 * explicit service intent per press. Only the service's single toggle action is sent for play and
 * pause. So the separate play and pause keys check the current player state and act only when it
 * differs.
 */
package com.ixrelin.retune.ui.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.services.LibraryCommunicatorService;

/**
 * Receives the media buttons (headset, Bluetooth, lock screen) and passes play/pause, next and
 * previous to LibraryCommunicatorService.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is sent unless LibraryInformation has a library set.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())
                || LibraryInformation.getInstance().getLibrary() == null) {
            return;
        }

        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // Each press arrives as a down and an up event; only the first down acts.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }

        // Read only for the separate play and pause keys.
        boolean playing = LibraryInformation.getInstance().getPlayerSession().getPlayerStatus() == PlayerState.PLAYING;
        String action = null;

        switch (event.getKeyCode()) {
            // The headset's single button toggles, like the combined play/pause key.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = LibraryCommunicatorService.TOGGLE_PLAY_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // The library only toggles, so play and pause act only in the other state.
                if (!playing) {
                    action = LibraryCommunicatorService.TOGGLE_PLAY_PAUSE;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (playing) {
                    action = LibraryCommunicatorService.TOGGLE_PLAY_PAUSE;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = LibraryCommunicatorService.MOVE_NEXT;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = LibraryCommunicatorService.MOVE_BACK;
                break;
            default:
                break;
        }

        // No intent is sent for other keys, for play while playing or for pause while not playing.
        if (action != null) {
            // Explicit intent to the service; the action string names the command.
            Intent command = new Intent(context, LibraryCommunicatorService.class);
            command.setAction(action);
            context.startService(command);
        }
    }
}
