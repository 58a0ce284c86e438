/*
 * Keeps the lock screen remote control client, the home screen widgets and the Bluetooth AVRCP
 * handler in step with the player's connection and playback state. A single lazily created
 * instance holds the shared state: the current remote control client, the last PlayerSession and a
 * flag for permanent audio focus loss. Callers drive it through handleConnecting, then
 * handleUpdate for each new session, then handleDisconnect. Each of those fans out to the lock
 * screen, widget and AVRCP helpers. Every public method is synchronized, so these steps never
 * interleave on the shared fields.
 */
package com.ixrelin.retune.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ixrelin.library.helpers.DisplayInformation;
import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneApplication;
import com.ixrelin.retune.data.Library;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.PlayerSession;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.prefs.RetunePreferencesData;
import com.ixrelin.retune.ui.widgets.homescreen.BaseHomeScreenWidget;
import com.ixrelin.retune.ui.widgets.homescreen.BaseHomescreenWidgetUpdater;
import com.ixrelin.retune.ui.widgets.homescreen.HomeScreenUpdaterFactory;
import com.ixrelin.retune.ui.widgets.homescreen.dark.DarkLargeHomeScreenWidget;
import com.ixrelin.retune.ui.widgets.homescreen.dark.DarkSmallHomeScreenWidget;
import com.ixrelin.retune.ui.widgets.homescreen.light.LightLargeHomeScreenWidget;
import com.ixrelin.retune.ui.widgets.homescreen.light.LightSmallHomeScreenWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the focus listener because the instance passes itself to requestAudioFocus and
 * abandonAudioFocus, so it is told when another app takes playback.
 */
public class WidgetUpdater implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Created on first getInstance call and kept for the life of the process; s_lock guards its
     * creation.
     */
    private static WidgetUpdater s_instance = null;
    private static Lock s_lock = new ReentrantLock();

    /**
     * Null means no client is set up; the lock screen methods build it on demand and reuse it, and
     * closeLockscreenControls resets it to null except on JELLY_BEAN_MR1.
     */
    private RemoteControlClientCompat remoteControlClient = null;
    private AudioManager audioManager = null;
    /**
     * Points media button events and the remote client's PendingIntent at MusicIntentReceiver, so
     * lock screen button presses arrive there as broadcasts.
     */
    private ComponentName remoteClientComponentName = null;

    /**
     * Set only on AUDIOFOCUS_LOSS and cleared only by moveToForeground; while it is true, all
     * three lock screen update methods skip their work entirely.
     */
    private boolean lostAudioFocus = false;
    /**
     * Latest session passed to handleUpdate; null before the first update and after
     * handleDisconnect, and read by updateLockscreenWidget and updateBluetoothAVRCP.
     */
    private PlayerSession playerSession = null;

    /**
     * Uses the application context so the singleton does not hold on to any activity.
     */
    private WidgetUpdater() {
        Context context = RetuneApplication.getAppContext();

        remoteClientComponentName = new ComponentName(context, MusicIntentReceiver.class.getName());

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Taking the lock around the null check and creation means two threads calling at once cannot
     * both construct an instance.
     */
    public static WidgetUpdater getInstance() {
        s_lock.lock();

        if (s_instance == null) {
            s_instance = new WidgetUpdater();
        }

        s_lock.unlock();
        return s_instance;
    }

    /**
     * Puts the lock screen into a connecting state whose title names the library being connected
     * to, before any song metadata exists.
     */
    public synchronized void updateLockscreenWidgetWithConnecting() {
        LibraryInformation libraryInfo = LibraryInformation.getInstance();
        Library library = libraryInfo.getLibrary();

        Context context = RetuneApplication.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean useLockscreenControls = prefs.getBoolean("useLockscreenControls", RetunePreferencesData.USE_LOCKSCREEN_CONTROLS_DEFAULT);

        //We do not want to show lockscreen controls after we lose audio focus, however we want them to be in effect otherwise
        if (useLockscreenControls && !lostAudioFocus) {
            // First-time setup only: focus is requested and the receiver registered once, and the
            // resulting client is reused by later calls until closeLockscreenControls clears it.
            if (remoteControlClient == null) {
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                audioManager.registerMediaButtonEventReceiver(remoteClientComponentName);

                //build the PendingIntent for the remote control client
                Intent remoteClientIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                remoteClientIntent.setComponent(remoteClientComponentName);

                // A broadcast PendingIntent with request code 0, so pressing a lock screen control
                // sends ACTION_MEDIA_BUTTON straight to MusicIntentReceiver.
                PendingIntent remoteClientPendingIntent = PendingIntent.getBroadcast(context, 0, remoteClientIntent, 0);

                //create the remote control client
                remoteControlClient = new RemoteControlClientCompat(remoteClientPendingIntent);
            }

            // Registered first: registering hands the media session only the transport flags.
            RemoteControlHelper.registerRemoteControlClient(audioManager, remoteControlClient);
            // Reports playing so the lock screen keeps the panel visible, while a zero flag mask
            // enables no transport buttons during connection.
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            remoteControlClient.setTransportControlFlags(0x0);

            Bitmap emptyArtwork;
            // 10-inch tablets get the HD placeholder artwork and every other device the MD one;
            // both come from the current theme attribute.
            if (DisplayInformation.is10InTablet(RetuneApplication.getAppContext())) {
                emptyArtwork = ((BitmapDrawable) RetuneApplication.getThemedDrawable(R.attr.bg_empty_albums_hd)).getBitmap();
            }
            else {
                emptyArtwork = ((BitmapDrawable) RetuneApplication.getThemedDrawable(R.attr.bg_empty_albums_md)).getBitmap();
            }

            // Passing true to editMetadata starts from empty metadata, so no previous song's
            // album, artist or duration survives alongside the connecting title; the artwork is an
            // immutable copy so the client does not share the themed drawable's bitmap.
            remoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, String.format(context.getString(R.string.connecting_to_library_widget), library.getLibraryName()))
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, emptyArtwork.copy(emptyArtwork.getConfig(), false))
                    .apply();
        }
    }

    /**
     * Used on JELLY_BEAN_MR1 in place of unregistering: the client stays registered and in the
     * playing state with no transport buttons, but its metadata is overwritten with the
     * placeholder artwork. It obeys the same preference and focus-loss checks as the other lock
     * screen methods.
     */
    public synchronized void closeLockscreenControlsOnJellyBean42() {
        Context context = RetuneApplication.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean useLockscreenControls = prefs.getBoolean("useLockscreenControls", RetunePreferencesData.USE_LOCKSCREEN_CONTROLS_DEFAULT);

        //We do not want to show lockscreen controls after we lose audio focus, however we want them to be in effect otherwise
        if (useLockscreenControls && !lostAudioFocus) {
            if (remoteControlClient == null) {
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                audioManager.registerMediaButtonEventReceiver(remoteClientComponentName);

                //build the PendingIntent for the remote control client
                Intent remoteClientIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                remoteClientIntent.setComponent(remoteClientComponentName);

                PendingIntent remoteClientPendingIntent = PendingIntent.getBroadcast(context, 0, remoteClientIntent, 0);

                //create the remote control client
                remoteControlClient = new RemoteControlClientCompat(remoteClientPendingIntent);
            }

            // Registration happens on every call, including calls that reuse an existing client.
            RemoteControlHelper.registerRemoteControlClient(audioManager, remoteControlClient);
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            remoteControlClient.setTransportControlFlags(0x0);

            Bitmap emptyArtwork;
            // Same tablet check as the connecting state, so placeholder artwork size matches
            // across both paths.
            if (DisplayInformation.is10InTablet(RetuneApplication.getAppContext())) {
                emptyArtwork = ((BitmapDrawable) RetuneApplication.getThemedDrawable(R.attr.bg_empty_albums_hd)).getBitmap();
            }
            else {
                emptyArtwork = ((BitmapDrawable) RetuneApplication.getThemedDrawable(R.attr.bg_empty_albums_md)).getBitmap();
            }

            remoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "")
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, emptyArtwork.copy(emptyArtwork.getConfig(), false))
                    .apply();
        }
    }

    /**
     * Full lock screen refresh from the stored playerSession; a missing session or one without a
     * song tears the controls down instead of showing stale data.
     */
    public synchronized void updateLockscreenWidget() {
        Context context = RetuneApplication.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useLockscreenControls = prefs.getBoolean("useLockscreenControls", RetunePreferencesData.USE_LOCKSCREEN_CONTROLS_DEFAULT);

        //We do not want to show lockscreen controls after we lose audio focus, however we want them to be in effect otherwise
        if (useLockscreenControls && !lostAudioFocus) {
            if (playerSession != null && playerSession.getSong() != null) {
                if (remoteControlClient == null) {
                    audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                    audioManager.registerMediaButtonEventReceiver(remoteClientComponentName);

                    //build the PendingIntent for the remote control client
                    Intent remoteClientIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    remoteClientIntent.setComponent(remoteClientComponentName);

                    PendingIntent remoteClientPendingIntent = PendingIntent.getBroadcast(context, 0, remoteClientIntent, 0);

                    //create the remote control client
                    remoteControlClient = new RemoteControlClientCompat(remoteClientPendingIntent);
                }

                RemoteControlHelper.registerRemoteControlClient(audioManager, remoteControlClient);
                // Any state other than PLAYING, including stopped or buffering values, is shown as
                // paused.
                if (playerSession.getPlayerStatus() == PlayerState.PLAYING) {
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }
                else {
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                }

                //If we are playing T-Radio and we have one or fewer skips left, do not allow skipping
                if (playerSession.isPlayingTunesRadioStation() && playerSession.getRadioSkipsLefts() <= 1) {
                    //Only watch for play and pause actions
                    remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
                }
                else if (playerSession.isPlayingTunesRadioStation()) {
                    //Can skip forward for T-Radio
                    remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PLAY);
                }
                else {
                    //Allow play, pause, next and previous for normal sources
                    remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                            RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
                }

                // The session must supply non-null large artwork here, since copy is called on it
                // directly; an immutable copy is handed to the client so later changes to the
                // session's bitmap do not reach the lock screen.
                Bitmap artwork = playerSession.getLargeAlbumArtwork();

                artwork = artwork.copy(artwork.getConfig(), false);

                // Artist fills both the album artist and artist keys; starting empty clears any
                // connecting title or previous song's fields.
                remoteControlClient.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, playerSession.getAlbum())
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, playerSession.getArtist())
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, playerSession.getArtist())
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, playerSession.getSong())
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, playerSession.getTotal())
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork)
                        .apply();
            }
            else {
                // Reached when there is no session or song, for example after handleDisconnect set
                // playerSession to null and moveToForeground calls this method.
                closeLockscreenControls();
            }
        }
    }

    /**
     * Teardown runs in reverse order of setup: the media button receiver, then the client, then
     * audio focus, and finally the field is nulled so the next update rebuilds everything. Nothing
     * happens when no client exists.
     */
    public synchronized void closeLockscreenControls() {
        if (this.remoteControlClient != null) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR1) {
                audioManager.unregisterMediaButtonEventReceiver(remoteClientComponentName);
                RemoteControlHelper.unregisterRemoteControlClient(audioManager, remoteControlClient);
                audioManager.abandonAudioFocus(this);

                remoteControlClient = null;
            }
            else {
                // On JELLY_BEAN_MR1 the client is kept and only blanked, so remoteControlClient
                // stays non-null and later updates reuse it without requesting focus again.
                closeLockscreenControlsOnJellyBean42();
            }
        }
    }

    @Override
    public synchronized void onAudioFocusChange(int focusChange) {
        // Only permanent loss reacts; transient losses leave the controls in place. Closing runs
        // before the flag is set so that, on JELLY_BEAN_MR1, the blanking method still passes its
        // lostAudioFocus check.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            closeLockscreenControls();
            lostAudioFocus = true;
        }
    }

    /**
     * Clears the focus-loss block and re-shows the controls for the stored session; focus is
     * requested again only if the client had been torn down.
     */
    public synchronized void moveToForeground() {
        lostAudioFocus = false;

        updateLockscreenWidget();
    }

    public synchronized void moveToBackground() {

    }

    /**
     * The AVRCP disconnect step also resets the home screen widgets, so every target is cleared;
     * the session is dropped last, so any later lock screen update closes the controls rather than
     * showing old data.
     */
    public synchronized void handleDisconnect(boolean closeLockscreen) {
        updateBluetoothAVRCPWithDisconnect();

        if (closeLockscreen) {
            closeLockscreenControls();
        }

        playerSession = null;
    }

    /**
     * Order is AVRCP, then home screen widgets, then lock screen, each told which library is being
     * connected to.
     */
    public synchronized void handleConnecting() {
        updateBluetoothAVRCPWithConnecting();
        updateHomeScreenWidgets();

        updateLockscreenWidgetWithConnecting();
    }

    /**
     * The session must be non-null, since getSong is called on it. It is stored first, so
     * updateBluetoothAVRCP and updateLockscreenWidget both read this session rather than the
     * previous one.
     */
    public synchronized void handleUpdate(PlayerSession session) {
        playerSession = session;

        updateBluetoothAVRCP();

        if (session.getSong() != null) {
            updateLockscreenWidget();
        }
        else {
            closeLockscreenControls();
        }

        updateHomeScreenWidgets();
    }

    /**
     * Builds a new list on each call holding the four widget providers; both update loops and the
     * existence check iterate it, so a widget type missing here is never updated.
     */
    public synchronized List<Class<? extends BaseHomeScreenWidget>> getWidgetClasses() {
        List<Class<? extends BaseHomeScreenWidget>> classes = new ArrayList<Class<? extends BaseHomeScreenWidget>>();

        classes.add(LightSmallHomeScreenWidget.class);
        classes.add(LightLargeHomeScreenWidget.class);
        classes.add(DarkSmallHomeScreenWidget.class);
        classes.add(DarkLargeHomeScreenWidget.class);

        return classes;
    }

    /**
     * The result comes from the loop below: true as soon as any of the four provider classes has
     * at least one placed widget, otherwise false.
     */
    public synchronized boolean homeScreenWidgetsExists() {
        boolean widgetsFound = true;

        Context context = RetuneApplication.getAppContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        boolean widgetsExist = true;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RetuneApplication.getAppContext());

        if (widgetsExist == true && prefs.getBoolean(LightLargeHomeScreenWidget.class.getSimpleName(), false) == true) {
            widgetsExist = true;
        }
        else {
            widgetsExist = false;
        }

        if (widgetsExist == true && prefs.getBoolean(LightSmallHomeScreenWidget.class.getSimpleName(), false) == true) {
            widgetsExist = true;
        }
        else {
            widgetsExist = false;
        }

        if (widgetsExist == true && prefs.getBoolean(DarkLargeHomeScreenWidget.class.getSimpleName(), false) == true) {
            widgetsExist = true;
        }
        else {
            widgetsExist = false;
        }

        if (widgetsExist == true && prefs.getBoolean(DarkSmallHomeScreenWidget.class.getSimpleName(), false) == true) {
            widgetsExist = true;
        }

        //Check whether any widget of a known type is actually placed
        List<Class<? extends BaseHomeScreenWidget>> widgetClasses = getWidgetClasses();

        // Returns on the first class with a non-empty id array, so with only a dark large widget
        // placed the first three classes are checked and the fourth returns true.
        for (Class<? extends BaseHomeScreenWidget> widgetClass : widgetClasses) {
            ComponentName componentName = new ComponentName(context, widgetClass);

            int[] ids = manager.getAppWidgetIds(componentName);

            if (ids.length > 0) {
                return widgetsFound;
            }
        }

        // Reached only when all four classes report zero placed widgets.
        widgetsFound = false;

        return widgetsFound;
    }

    /**
     * Each widget type gets its own updater from the factory and the ids currently placed for that
     * provider; the updater is called even when the id array is empty.
     */
    public synchronized void updateHomeScreenWidgets() {
        Context context = RetuneApplication.getAppContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        //Loop through all the widget classes and get an updater for each type of widget. This
        //will update all the widgets even if all the preferences on the setting screen are off.
        List<Class<? extends BaseHomeScreenWidget>> widgetClasses = getWidgetClasses();

        for (Class<? extends BaseHomeScreenWidget> widgetClass : widgetClasses) {
            ComponentName componentName = new ComponentName(context, widgetClass);

            int[] ids = manager.getAppWidgetIds(componentName);

            BaseHomescreenWidgetUpdater updater = HomeScreenUpdaterFactory.getUpdater(context, widgetClass);

            updater.updateWidgetsWithIds(ids);
        }
    }

    /**
     * Same loop as updateHomeScreenWidgets but asks each updater for its disconnected appearance;
     * it runs from updateBluetoothAVRCPWithDisconnect during handleDisconnect.
     */
    public synchronized void updateHomeScreenWidgetsWithDisconnect() {
        Context context = RetuneApplication.getAppContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        //Loop through all the widget classes and get an updater for each type of widget. This
        //will update all the widgets even if all the preferences on the setting screen are off.
        List<Class<? extends BaseHomeScreenWidget>> widgetClasses = getWidgetClasses();

        for (Class<? extends BaseHomeScreenWidget> widgetClass : widgetClasses) {
            ComponentName componentName = new ComponentName(context, widgetClass);

            int[] ids = manager.getAppWidgetIds(componentName);

            BaseHomescreenWidgetUpdater updater = HomeScreenUpdaterFactory.getUpdater(context, widgetClass);

            updater.updateWithDisconnect(ids);
        }
    }

    /**
     * Only called from handleUpdate, after playerSession has been set to the new session.
     */
    private synchronized void updateBluetoothAVRCP() {
        Context context = RetuneApplication.getAppContext();

        AVRCPHandler.getInstance().notifyOfChange(context, playerSession);
    }

    /**
     * Reads the library from LibraryInformation so AVRCP can describe the connection target,
     * matching the lock screen connecting title.
     */
    private void updateBluetoothAVRCPWithConnecting() {
        Context context = RetuneApplication.getAppContext();
        LibraryInformation libraryInfo = LibraryInformation.getInstance();
        Library library = libraryInfo.getLibrary();

        AVRCPHandler.getInstance().updateWithConnecting(context, library);
    }

    /**
     * Home screen widgets are reset before the AVRCP data is cleared, so one disconnect call
     * covers both targets.
     */
    private void updateBluetoothAVRCPWithDisconnect() {
        Context context = RetuneApplication.getAppContext();

        updateHomeScreenWidgetsWithDisconnect();

        AVRCPHandler.getInstance().clearData(context);
    }

}
