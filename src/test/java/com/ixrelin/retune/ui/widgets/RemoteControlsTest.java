/*
 * Exercises the places outside the app's own screens that show or control playback: the four
 * home-screen widget classes, the background notification, the lock-screen RemoteControlClient
 * held by the WidgetUpdater singleton, media-button key events, and the metachanged broadcast.
 * start clears the singleton and opens a new session, and every test calls connectAndPlay, which
 * waits until the lock screen names the server's playing song. Results are checked on both sides:
 * the server's play state, rating and volume, and what widgets, notification and client show, some
 * of it read through reflection. waitUntil advances the host in 50 ms steps and fails after 10
 * seconds.
 */
package com.ixrelin.retune.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrelin.retune.LibraryViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.StandInSession;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.ConnectionStatus;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.ixrelin.retune.ui.widgets.homescreen.dark.DarkLargeHomeScreenWidget;
import com.ixrelin.retune.ui.widgets.homescreen.dark.DarkSmallHomeScreenWidget;
import com.ixrelin.retune.ui.widgets.homescreen.light.LightLargeHomeScreenWidget;
import com.ixrelin.retune.ui.widgets.homescreen.light.LightSmallHomeScreenWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Home-screen widgets, notification bar, lock screen, media buttons and the now-playing broadcast. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlsTest {

    /**
     * Play-state codes as the session's server reports them.
     */
    private static final int PLAYING = 4, PAUSED = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow creates widgets and returns their rendered views, so titles, stars and buttons
     * can be read and clicked.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private StandInSession session;
    private LibraryViewActivity libraryView;
    private String song;

    @Before
    public void start() throws Exception {
        // the singleton lives as long as the process, and each test is a fresh start of the app
        ReflectionHelpers.setStaticField(WidgetUpdater.class, "s_instance", null);
        session = new StandInSession();
    }

    @After
    public void stop() {
        session.stop();
    }

    /** Connects as a user does, plays the library's first song and waits until the app shows it. */
    private void connectAndPlay() {
        libraryView = session.connect();
        assertNotNull(libraryView);
        session.host.service(LibraryCommunicatorService.class).togglePlayPause();
        waitUntil(() -> session.server.playState() == PLAYING && lockScreenShows(session.server.nowPlaying()));
        // song is taken only after the lock screen has shown it, so later checks compare against a
        // title the app has already displayed.
        song = session.server.nowPlaying();
    }

    /** The app's last update reached the lock screen (and, under the same lock, the widgets and the broadcast). */
    private boolean lockScreenShows(String title) {
        synchronized (WidgetUpdater.getInstance()) {
            return lockScreen() != null && title != null && title.equals(lockScreenText(MediaMetadataRetriever.METADATA_KEY_TITLE));
        }
    }

    private String lockScreenText(int key) {
        // The client keeps its metadata in a private bundle keyed by the MediaMetadataRetriever
        // key written as a string.
        return ((Bundle) ReflectionHelpers.getField(lockScreen(), "mMetadata")).getString(String.valueOf(key));
    }

    private void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each step, so a condition already true returns at
            // once and a stuck one fails after 10 seconds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            session.host.run(50);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String widgetTitle(int id) {
        return text(widgets.getViewFor(id), R.id.title);
    }

    /**
     * Counts stars whose drawable came from the filled dark-star resource, giving 0 to 5.
     */
    private int filledStars(int widget) {
        int filled = 0;
        for (int id : new int[] {R.id.btn_rating_1, R.id.btn_rating_2, R.id.btn_rating_3, R.id.btn_rating_4, R.id.btn_rating_5}) {
            ImageView star = widgets.getViewFor(widget).findViewById(id);
            if (shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.star_filled_button_dark) filled++;
        }
        return filled;
    }

    private RemoteControlClient lockScreen() {
        // A private field read by reflection; it is null before any client exists and after focus
        // is lost, as the lock-screen test shows.
        RemoteControlClientCompat client = ReflectionHelpers.getField(WidgetUpdater.getInstance(), "remoteControlClient");
        return client == null ? null : client.getActualRemoteControlClient();
    }

    private int lockScreenState() {
        return ReflectionHelpers.getField(lockScreen(), "mPlaybackState");
    }

    /** A headset or the lock screen presses a media key: down and up go out through the client's intent. */
    private void press(int keyCode) throws Exception {
        // Both events go out through the client's media-button PendingIntent, as the system would
        // deliver them, and step then lets the app handle them.
        PendingIntent mediaButton = lockScreen().getRcMediaIntent();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            mediaButton.send(app, 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
        session.host.step();
    }

    @Test
    public void widgetsShowWhatPlaysAndTheirButtonsControlTheLibrary() throws Exception {
        int lightSmall = widgets.createWidget(LightSmallHomeScreenWidget.class, R.layout.light_small_widget_layout);
        int darkLarge = widgets.createWidget(DarkLargeHomeScreenWidget.class, R.layout.dark_large_widget_layout);
        // Before connecting, a widget shows the not-connected text.
        assertEquals(app.getString(R.string.not_connected), widgetTitle(lightSmall));
        // no status poll that merely times out redraws the widgets
        session.server.setPollSeconds(60);
        connectAndPlay();
        assertEquals(song, widgetTitle(lightSmall));
        assertEquals(song, widgetTitle(darkLarge));
        // placed while it plays, a widget shows it at once
        int lightLarge = widgets.createWidget(LightLargeHomeScreenWidget.class, R.layout.light_large_widget_layout);
        int darkSmall = widgets.createWidget(DarkSmallHomeScreenWidget.class, R.layout.dark_small_widget_layout);
        assertEquals(song, widgetTitle(lightLarge));
        assertEquals(song, widgetTitle(darkSmall));

        // the playing item's rating is read once it plays: a star tapped before then could be overwritten
        int stars = session.server.rating(song) / 20;
        waitUntil(() -> filledStars(darkLarge) == stars);
        widgets.getViewFor(lightLarge).findViewById(R.id.btn_rating_2).performClick();
        waitUntil(() -> session.server.rating(song) == 40);
        // rated on the library itself, the playing item's rating is read again as after a change of item: the stars follow
        int item = LibraryInformation.getInstance().getPlayerSession().getItemId();
        // Sets the rating to 100 on the server with the app's item id and session id.
        new URL("http://127.0.0.1:" + session.server.getPort() + "/ctrl-int/1/setproperty?dacp.userrating=100&song-spec='dmap.itemid:"
                + item + "'&session-id=" + LibraryInformation.getInstance().getSessionId()).openStream().close();
        session.host.run(1000);
        // The stars still show 2 after a second because nothing has read the rating again.
        // getRating with true forces that read, and 100 / 20 gives 5 stars.
        assertEquals(2, filledStars(darkLarge));
        session.host.service(LibraryCommunicatorService.class).getRating(item, true);
        waitUntil(() -> filledStars(darkLarge) == 5);
        widgets.getViewFor(lightSmall).findViewById(R.id.btn_playpause).performClick();
        waitUntil(() -> session.server.playState() == PAUSED);
        widgets.getViewFor(darkSmall).findViewById(R.id.btn_next).performClick();
        // Next must change the server's song, and the large widget must follow it.
        waitUntil(() -> !song.equals(session.server.nowPlaying()) && session.server.nowPlaying().equals(widgetTitle(darkLarge)));
        int volume = session.server.volume();
        widgets.getViewFor(darkLarge).findViewById(R.id.btn_volume_up).performClick();
        // One tap raises the server volume by exactly 10.
        waitUntil(() -> session.server.volume() == volume + 10);
    }

    @Test
    public void inTheBackgroundTheNotificationShowsWhatPlaysAndItsButtonsWork() {
        connectAndPlay();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Going home puts the app in the background, where the notification appears.
        session.host.home();
        waitUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // Inflates the notification's RemoteViews into a real view so its buttons can be clicked.
        View bar = shadowOf(notifications).getAllNotifications().get(0).contentView.apply(app, new FrameLayout(app));
        assertEquals(song, text(bar, R.id.title));

        bar.findViewById(R.id.btn_playpause).performClick();
        waitUntil(() -> session.server.playState() == PAUSED);
        // closed with no widget on the home screen, nothing shows the library any more: it disconnects
        bar.findViewById(R.id.btn_close).performClick();
        // Either the service is gone or it reports NOT_CONNECTED; both count as disconnected.
        waitUntil(() -> session.host.service(LibraryCommunicatorService.class) == null
                || session.host.service(LibraryCommunicatorService.class).getConnectionStatus() == ConnectionStatus.NOT_CONNECTED);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void lockScreenClientGetsWhatPlaysAndTheTransportFlagsUntilFocusIsLost() {
        connectAndPlay();
        RemoteControlClient client = lockScreen();
        // A non-null media session shows the client was registered with the audio manager.
        assertNotNull("registered with the audio manager", client.getMediaSession());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The WidgetUpdater asked for audio focus as its own listener, which is why the loss below
        // is delivered to it.
        assertSame(WidgetUpdater.getInstance(), shadowOf(audio).getLastAudioFocusRequest().listener);
        assertEquals("Nora Vale", lockScreenText(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        assertEquals("Harbour Lights", lockScreenText(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, lockScreenState());
        // the media session behind the client, which the system reads, was handed them too
        assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) ReflectionHelpers.getField(client, "mSessionPlaybackState")).getState());
        assertEquals(song, ((MediaMetadata) ReflectionHelpers.getField(client, "mMediaMetadata")).getString(MediaMetadata.METADATA_KEY_TITLE));
        // Exact equality means play, pause, next and previous are the only transport flags set.
        assertEquals(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                        | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS,
                (int) ReflectionHelpers.getField(client, "mTransportControlFlags"));

        session.host.service(LibraryCommunicatorService.class).togglePlayPause();
        waitUntil(() -> lockScreenState() == RemoteControlClient.PLAYSTATE_PAUSED && session.server.playState() == PAUSED);

        // another player takes the audio focus: the controls go and stay away while the app plays on
        WidgetUpdater.getInstance().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(lockScreen());
        assertNull(client.getMediaSession());
        session.host.service(LibraryCommunicatorService.class).togglePlayPause();
        // Playback resumes on both the server and the app, yet no new client is created.
        waitUntil(() -> session.server.playState() == PLAYING && LibraryInformation.getInstance().getPlayerSession().getPlayerStatus() == PlayerState.PLAYING);
        assertNull(lockScreen());
    }

    @Test
    public void mediaButtonsReachTheService() throws Exception {
        connectAndPlay();
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitUntil(() -> !song.equals(session.server.nowPlaying()) && lockScreenShows(session.server.nowPlaying()));
        // play acts only while paused and pause only while playing; a press toggles once, on its down
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        waitUntil(() -> session.server.playState() == PAUSED && lockScreenState() == RemoteControlClient.PLAYSTATE_PAUSED);
        // PLAY_PAUSE toggles back from paused to playing.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitUntil(() -> session.server.playState() == PLAYING && lockScreenState() == RemoteControlClient.PLAYSTATE_PLAYING);
    }

    @Test
    public void nowPlayingBroadcastGoesOut() {
        connectAndPlay();
        List<Intent> sent = nowPlayingBroadcasts();
        // The first broadcast carries the connecting text for the library's name, sent before
        // anything plays.
        assertEquals(app.getString(R.string.connecting_to_library, "Stand-in Library"), sent.get(0).getStringExtra("track"));
        Intent last = sent.get(sent.size() - 1);
        assertEquals(song, last.getStringExtra("track"));
        assertEquals("Nora Vale", last.getStringExtra("artist"));
        assertTrue(last.getBooleanExtra("playing", false));

        // disconnecting clears what receivers show
        libraryView.onOptionsItemSelected(new RoboMenuItem(R.id.disconnect_from_library));
        session.host.step();
        // Only broadcasts sent after the ones already seen are searched, and one of them must
        // carry an empty track and playing false.
        assertTrue(nowPlayingBroadcasts().subList(sent.size(), nowPlayingBroadcasts().size()).stream()
                .anyMatch(intent -> "".equals(intent.getStringExtra("track")) && !intent.getBooleanExtra("playing", true)));
    }

    private List<Intent> nowPlayingBroadcasts() {
        // Keeps, in send order, only the broadcasts with the metachanged action.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.android.music.metachanged".equals(intent.getAction())).collect(Collectors.toList());
    }
}
