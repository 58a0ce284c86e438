/*
 * Broadcasts track metadata with the action "com.android.music.metachanged" and extras for artist,
 * album, track, playing, duration and position. A single shared instance holds no other state, so
 * each call just builds one intent and sends it through the given Context. The three senders
 * differ only in the values they put in. sendMessage puts a status line in the track slot,
 * clearData blanks every field, and notifyOfChange copies the fields of a player session.
 */
package com.ixrelin.retune.ui.widgets;

import android.content.Context;
import android.content.Intent;

import com.ixrelin.retune.R;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.enums.PlayerState;

public final class AVRCPHandler {
    private final static String AVRCP_META_CHANGED = "com.android.music.metachanged";
    @SuppressWarnings("unused")
    private final static String AVRCP_PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
    
    private final static String ARTIST = "artist";
    private final static String ALBUM = "album";
    private final static String TRACK = "track";
    private final static String DURATION = "duration";
    private final static String POSITION = "position";
    private final static String PLAYING = "playing";
    
    /**
     * Created lazily by getInstance.
     */
    private static AVRCPHandler s_instance;
    
    private AVRCPHandler() {
    }
    
    public static AVRCPHandler getInstance() {
        // Locking on the class stops two first callers from each creating an instance.
        synchronized(AVRCPHandler.class) {
            if (s_instance == null) {
                s_instance = new AVRCPHandler();
            }
            
            return s_instance;
        }        
    }
    
    public void updateWithConnecting(Context context, Library library) {
        // Fills the connecting_to_library format with the library's name and sends it as a status
        // message.
        String connectingTo = context.getString(
                R.string.connecting_to_library, library.getLibraryName());
        sendMessage(context, connectingTo);
    }
    
    public void sendMessage(Context context, String message) {
        Intent i = new Intent(AVRCP_META_CHANGED);
        i.putExtra(ARTIST, "");
        i.putExtra(ALBUM, "");
        // The message goes in the track slot, with empty artist and album, playing false, and
        // duration and position 0. Receivers therefore see a stopped entry titled with the
        // message.
        i.putExtra(TRACK, message);
        i.putExtra(PLAYING, false);
        i.putExtra(DURATION, 0);
        i.putExtra(POSITION, 0);
        context.sendBroadcast(i);
    }
    
    public void clearData(Context context) {
        Intent i = new Intent(AVRCP_META_CHANGED);
        i.putExtra(ARTIST, "");
        i.putExtra(ALBUM, "");
        // Every text field is empty and every number is 0, which leaves no track described.
        i.putExtra(TRACK, "");
        i.putExtra(PLAYING, false);
        i.putExtra(DURATION, 0);
        i.putExtra(POSITION, 0);
        context.sendBroadcast(i);
    }
    
    public void notifyOfChange(Context context, PlayerSession session) {
        Intent i = new Intent(AVRCP_META_CHANGED);
        i.putExtra(ARTIST, session.getArtist());
        i.putExtra(ALBUM, session.getAlbum());
        i.putExtra(TRACK, session.getSong());
        // True only for PlayerState.PLAYING; every other state is sent as false.
        i.putExtra(PLAYING, session.getPlayerStatus() == PlayerState.PLAYING);
        // Duration and position come from getTotal and getElapsed, in whatever units the session
        // stores.
        i.putExtra(DURATION, session.getTotal());
        i.putExtra(POSITION, session.getElapsed());
        context.sendBroadcast(i);
    }
}
