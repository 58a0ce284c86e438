/*
 * Tests the playback screens through a connected StandInSession: now playing, the mini bar, up
 * next, the play queue, speakers and video devices. Most tests call startPlaying() first, which
 * connects, presses play on the bar and waits for the first song. They then drive controls by
 * clicks, direct listener calls or popup entry clicks. Results are checked against what the
 * session's server reports. await() requires a condition to hold on three checks in a row, so a
 * state that flickers back does not pass.
 */
package com.ixrelin.retune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrelin.retune.data.CueMusicOptions;
import com.ixrelin.retune.data.Genre;
import com.ixrelin.retune.data.LibraryDatabase;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.LibraryNamedObject;
import com.ixrelin.retune.data.enums.UpNextMode;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.ixrelin.retune.ui.fragments.MiniNowPlayingViewFragment;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Jobs 9 to 13 run from the start against the stand-in library: now playing, up next, play queue, speakers, video devices. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest {

    private StandInSession session;
    /**
     * Set by startPlaying() or connect() in each test; the helpers themed() and click() rely on
     * it.
     */
    private LibraryViewActivity library;

    @Before
    public void startStandIn() throws Exception {
        session = new StandInSession();
    }

    @After
    public void stop() {
        session.stop();
    }

    @Test
    public void nowPlayingShowsWhatPlaysAndDrivesIt() {
        startPlaying();
        assertTrue(RetuneHost.visibleText(library).contains("Blue Morning"));
        assertImagesWhole(library, R.id.btnBack, R.id.btnPlay, R.id.btnNext);
        library.findViewById(R.id.info_holder).performClick();
        Activity nowPlaying = session.host.waitFor(NowPlayingViewActivity.class, 5000);
        assertTrue(session.host.waitForText("Nora Vale", 5000));
        // Artwork may load after the screen opens; the test waits for a bitmap 300 pixels wide.
        await(() -> artworkWidth(nowPlaying) == 300);
        assertImagesWhole(nowPlaying, R.id.btnShuffle, R.id.btnBack, R.id.btnPlay, R.id.btnNext, R.id.btnRepeat, R.id.btnVisualizer);

        click(nowPlaying, R.id.btnNext);
        await(() -> "Quiet Streets".equals(session.server.nowPlaying()));
        assertTrue(session.host.waitForText("Quiet Streets", 5000));
        click(nowPlaying, R.id.btnBack);
        await(() -> "Blue Morning".equals(session.server.nowPlaying()));
        click(nowPlaying, R.id.btnPlay);
        // Pressing play again must move the server's play state from the 4 reached in
        // startPlaying() to 3.
        await(() -> session.server.playState() == 3);

        SeekBar time = nowPlaying.findViewById(R.id.progress);
        time.setProgress(60000);
        // setProgress alone sends no seek, so the stop-tracking callback is called as a finished
        // drag would call it.
        shadowOf(time).getOnSeekBarChangeListener().onStopTrackingTouch(time);
        await(() -> session.server.positionMs() == 60000);
        // 60000 ms is shown as "1:00".
        assertTrue(session.host.waitForText("1:00", 5000));

        click(nowPlaying, R.id.btnVisualizer);
        await(() -> session.server.visualizer());
        RatingBar rating = nowPlaying.findViewById(R.id.ratingBar);
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 3f, true);
        // 3 stars are stored as 60, at 20 per star.
        await(() -> session.server.rating("Blue Morning") == 60);

        nowPlaying.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // One volume-up key press raises the master volume from 50 to 55.
        await(() -> session.server.volume() == 55);
        // The key press also shows a volume popup whose slider must match the new volume.
        PopupWindow toaster = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(toaster.isShowing());
        assertEquals(55, ((SeekBar) toaster.getContentView().findViewById(R.id.masterVol)).getProgress());

        shadowOf(nowPlaying).clickMenuItem(R.id.go_to_album);
        assertNotNull(session.host.waitFor(SongsViewActivity.class, 5000));
        assertTrue(session.host.waitForText("Late Tram", 5000));
    }

    @Test
    public void miniBarCyclesRepeatAndTogglesShuffle() {
        startPlaying();
        // The mini bar is added by hand with commitNow, so its view exists before the communicator
        // is set on it.
        MiniNowPlayingViewFragment mini = new MiniNowPlayingViewFragment();
        library.getFragmentManager().beginTransaction().add(R.id.library_view, mini).commitNow();
        mini.setLibraryServiceCommunicator(service());
        View bar = mini.getView();
        assertEquals("Blue Morning", ((TextView) bar.findViewById(R.id.lblSongName)).getText().toString());
        // each tap asks for the next state and the button shows the state the library reports
        int[][] steps = {{R.id.btnRepeat, 2, R.attr.repeat_on_button}, {R.id.btnRepeat, 1, R.attr.repeat_one_button},
                {R.id.btnRepeat, 0, R.attr.repeat_button}, {R.id.btnShuffle, 1, R.attr.shuffle_on}, {R.id.btnShuffle, 0, R.attr.shuffle_button}};
        // Each step holds a button id, the value the server must then report and the theme
        // attribute whose drawable the button must show.
        for (int[] step : steps) {
            ImageButton button = bar.findViewById(step[0]);
            button.performClick();
            // The drawable is matched by the resource id the theme resolves for the attribute.
            await(() -> (step[0] == R.id.btnRepeat ? session.server.repeat() : session.server.shuffle()) == step[1]
                    && shadowOf(button.getDrawable()).getCreatedFromResId() == themed(step[2]));
        }
    }

    @Test
    public void upNextPlaysRemovesReordersAndClears() {
        startPlaying();
        library.findViewById(R.id.queue).performClick();
        UpNextViewActivity upNext = session.host.waitFor(UpNextViewActivity.class, 5000);
        assertTrue(session.host.waitForText("Late Tram", 5000));
        ListView list = upNext.findViewById(R.id.media_list);

        // Position 2 is clicked as the third row; afterwards "7 Bridges" must stand at position 1.
        list.performItemClick(list.getChildAt(2), 2, 0);
        await(() -> "Late Tram".equals(session.server.nowPlaying()) && "7 Bridges".equals(row(list, 1)));
        // Entry 1 of a row's play drop-down removes that song from up next.
        choose(list.getChildAt(1).findViewById(R.id.playSpinner), 1);
        await(() -> !session.server.upNext().contains("7 Bridges") && "Paper Boats".equals(row(list, 1)));

        // The up-next fragment, found by its tag, is itself the drop listener, so drags are
        // simulated by calling drop directly.
        DragSortListView.DropListener dragEnd = (DragSortListView.DropListener)
                upNext.getFragmentManager().findFragmentByTag(upNext.getString(R.string.up_next));
        dragEnd.drop(0, 2);
        // drop(0, 2) moves the top song to third place, so "Paper Boats" moves from first to
        // third.
        await(() -> session.server.upNext().subList(0, 3).equals(Arrays.asList("Glass Garden", "Northbound", "Paper Boats"))
                && "Glass Garden".equals(row(list, 1)));
        // drop(2, 0) moves it back, restoring the earlier order.
        dragEnd.drop(2, 0);
        await(() -> session.server.upNext().subList(0, 3).equals(Arrays.asList("Paper Boats", "Glass Garden", "Northbound")));

        // Entry 0 of the header drop-down clears up next.
        choose(upNext.findViewById(R.id.spinner), 0);
        await(() -> session.server.upNext().isEmpty());

        // Navigation item 1 is the history tab.
        upNext.getActionBar().setSelectedNavigationItem(1);
        assertTrue(session.host.waitForText("Previously Played", 5000));
        ListView history = (ListView) upNext.getFragmentManager().findFragmentByTag(upNext.getString(R.string.history))
                .getView().findViewById(R.id.media_list);
        assertEquals("Blue Morning", row(history, 0));
        history.performItemClick(history.getChildAt(0), 0, 0);
        await(() -> "Blue Morning".equals(session.server.nowPlaying()));
    }

    @Test
    public void upNextHeaderClearsTheSectionNowOnTop() {
        startPlaying();
        // Cueing the genre adds its two songs to up next.
        service().cueMusic(new CueMusicOptions(new Genre("Classical"), UpNextMode.ADD_TO_UP_NEXT));
        await(() -> session.server.upNext().subList(0, 2).equals(Arrays.asList("Sonata in Grey", "Snowfall Etude")));
        library.findViewById(R.id.queue).performClick();
        UpNextViewActivity upNext = session.host.waitFor(UpNextViewActivity.class, 5000);
        ListView list = upNext.findViewById(R.id.media_list);
        await(() -> "Sonata in Grey".equals(row(list, 1)));

        // played on past the up-next songs, the top header names what continues
        service().moveForward();
        await(() -> "Sonata in Grey".equals(session.server.nowPlaying()));
        service().moveForward();
        // Once the genre songs have played, row 1 must show what the server now lists first.
        await(() -> "Snowfall Etude".equals(session.server.nowPlaying()) && session.server.upNext().get(0).equals(row(list, 1)));
        choose(upNext.findViewById(R.id.spinner), 0);
        await(() -> session.server.upNext().isEmpty());
    }

    @Test
    public void playQueueListsPlaysRatesAndClears() {
        // Play-queue mode makes the queue button open the play queue screen instead of up next.
        session.server.setPlayQueueMode(true);
        startPlaying();
        library.findViewById(R.id.queue).performClick();
        PlayQueueViewActivity queue = session.host.waitFor(PlayQueueViewActivity.class, 5000);
        assertTrue(session.host.waitForText("Dust and Chrome", 5000));
        ListView list = queue.findViewById(R.id.media_list);

        // the queue is listed by album: Desert Lines first, then Harbour Lights
        list.performItemClick(list.getChildAt(2), 2, 0);
        await(() -> "Quiet Streets".equals(session.server.nowPlaying()) && "Late Tram".equals(row(list, 0)));

        // Entry 0 of a row's content drop-down opens the rating dialog.
        choose(list.getChildAt(0).findViewById(R.id.content_spinner), 0);
        DialogFragment dialog = (DialogFragment) queue.getFragmentManager().findFragmentByTag("ratingDialog");
        RatingBar stars = dialog.getDialog().findViewById(R.id.ratingBar);
        // 2 stars are stored as 40.
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 2f, true);
        await(() -> session.server.rating("Late Tram") == 40);

        choose(list.getChildAt(0).findViewById(R.id.spinner), 0);
        // Clearing must empty both the server's list and the shown list.
        await(() -> session.server.upNext().isEmpty() && list.getCount() == 0);
    }

    @Test
    public void speakersChooseWhichPlayAndTheirVolume() {
        library = session.connect();
        shadowOf(library).clickMenuItem(R.id.speakers);
        SpeakersViewActivity speakers = session.host.waitFor(SpeakersViewActivity.class, 5000);
        assertTrue(session.host.waitForText("Kitchen", 5000));
        ViewGroup rows = speakers.findViewById(R.id.speakerList);
        // Three speaker rows are expected.
        assertEquals(3, rows.getChildCount());

        rows.getChildAt(1).findViewById(R.id.enableSpeaker).performClick();
        // Enabling the second row adds "Kitchen" next to "Computer".
        await(() -> session.server.activeSpeakers().equals(Arrays.asList("Computer", "Kitchen")));
        await(() -> rows.getChildAt(1).findViewById(R.id.speakerVol).getVisibility() == View.VISIBLE);

        SeekBar kitchen = rows.getChildAt(1).findViewById(R.id.speakerVol);
        // The per-speaker slider is relative to the master volume, so its value is converted
        // before it reaches the server.
        shadowOf(kitchen).getOnSeekBarChangeListener().onProgressChanged(kitchen, 20, true);
        // 20 of the master volume 50 is 40 percent
        await(() -> session.server.speakerVolume("Kitchen") == 40);
        SeekBar master = speakers.findViewById(R.id.volumeSeekBar);
        // Moving the master slider sets the server volume to the same number.
        shadowOf(master).getOnSeekBarChangeListener().onProgressChanged(master, 80, true);
        await(() -> session.server.volume() == 80);

        // the last speaker on stays on
        rows.getChildAt(1).findViewById(R.id.enableSpeaker).performClick();
        await(() -> session.server.activeSpeakers().equals(Arrays.asList("Computer")) && rows.getChildAt(0).findViewById(R.id.enableSpeaker).isEnabled());
        // Tapping the only active speaker must leave it on and checked.
        rows.getChildAt(0).findViewById(R.id.enableSpeaker).performClick();
        await(() -> session.server.activeSpeakers().equals(Arrays.asList("Computer"))
                && ((CompoundButton) rows.getChildAt(0).findViewById(R.id.enableSpeaker)).isChecked());
    }

    @Test
    public void videoDevicesChooseOne() {
        library = session.connect();
        // Movies are loaded through the service before one can be cued.
        LibraryDatabase database = LibraryInformation.getInstance().getCurrentDatabase();
        service().getAllMovies();
        await(database::isMoviesLoaded);
        // The first loaded movie is "Red Canyon", which the server must then be playing.
        service().cueMovie(database.getMovies().get(0));
        await(() -> LibraryInformation.getInstance().getPlayerSession().isVideo());
        assertEquals("Red Canyon", session.server.nowPlaying());
        // the bar's back button goes back 30 seconds in a video
        service().seek(90000);
        await(() -> LibraryInformation.getInstance().getPlayerSession().getElapsed() >= 90000);
        click(library, R.id.btnBack);
        // 90000 ms minus 30000 ms is 60000 ms, so the position must land between 60000 and 70000.
        await(() -> session.server.positionMs() < 70000);
        assertTrue(session.server.positionMs() >= 60000);
        shadowOf(library).clickMenuItem(R.id.speakers);
        VideoDeviceViewActivity devices = session.host.waitFor(VideoDeviceViewActivity.class, 5000);
        assertTrue(session.host.waitForText("Living Room TV", 5000));
        ViewGroup rows = devices.findViewById(R.id.speakerList);
        // Two video device rows are expected.
        assertEquals(2, rows.getChildCount());

        rows.getChildAt(1).findViewById(R.id.enableSpeaker).performClick();
        // Choosing the second device makes "Living Room TV" the only active one, and the first row
        // stays enabled for the switch back.
        await(() -> session.server.activeSpeakers().equals(Arrays.asList("Living Room TV"))
                && rows.getChildAt(0).findViewById(R.id.enableSpeaker).isEnabled());
        rows.getChildAt(0).findViewById(R.id.enableSpeaker).performClick();
        // Choosing the first row switches output back to "Computer" alone.
        await(() -> session.server.activeSpeakers().equals(Arrays.asList("Computer")));
    }

    /** Connects, starts the library playing from the nano bar and waits for the status to show it. */
    private void startPlaying() {
        // connect() returns null if the library view never opens, which the next line rejects.
        library = session.connect();
        assertNotNull(library);
        click(library, R.id.btnPlay);
        await(() -> session.server.playState() == 4);
        assertTrue(session.host.waitForText("Blue Morning", 5000));
    }

    /**
     * Returns the running communicator service, or null if none has started.
     */
    private LibraryCommunicatorService service() {
        return session.host.service(LibraryCommunicatorService.class);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Opens a drop-down and picks an entry, as a tap on the button and then on the entry does. */
    private void choose(View dropDown, int entry) {
        // The popup is the latest one shown, so the drop-down must open one before the entry is
        // clicked.
        dropDown.performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(entry);
        session.host.step();
    }

    private static String row(ListView list, int position) {
        // Returns null past the end of the list; any shown item is cast to LibraryNamedObject.
        return position < list.getCount() ? ((LibraryNamedObject) list.getItemAtPosition(position)).getName() : null;
    }

    /** Each control's art, and the word on it, lies whole inside its button. */
    private static void assertImagesWhole(Activity activity, int... buttons) {
        for (int id : buttons) {
            ImageView button = activity.findViewById(id);
            // The drawable's bounds are mapped through the image matrix into view coordinates.
            RectF image = new RectF(button.getDrawable().getBounds());
            button.getImageMatrix().mapRect(image);
            // The mapped image must fit in the view's size minus its padding on each axis.
            assertTrue(button.getContentDescription() + " cut off: " + image, image.left >= 0 && image.top >= 0
                    && image.right <= button.getWidth() - button.getPaddingLeft() - button.getPaddingRight()
                    && image.bottom <= button.getHeight() - button.getPaddingTop() - button.getPaddingBottom());
        }
    }

    private static int artworkWidth(Activity activity) {
        ImageView artwork = activity.findViewById(R.id.nowPlayingArtwork);
        // Returns 0 while the artwork is not a bitmap, for example before the real artwork
        // arrives.
        return artwork.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) artwork.getDrawable()).getBitmap().getWidth() : 0;
    }

    private int themed(int attr) {
        TypedValue value = new TypedValue();
        // Resolves the theme attribute to the drawable resource it points to, following
        // references.
        library.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    /** Runs the host until the condition holds on three checks in a row, failing after about ten seconds. */
    private void await(BooleanSupplier condition) {
        // held counts consecutive passing checks and drops to 0 on any failure; x counts all
        // checks.
        for (int x = 0, held = 0; held < 3; x++) {
            // 200 checks with 50 ms runs between them give about 10 s before the test fails.
            assertTrue("timed out", x < 200);
            held = condition.getAsBoolean() ? held + 1 : 0;
            // The host runs only while more passing checks are needed, so a condition that already
            // holds three times ends at once.
            if (held < 3) session.host.run(50);
        }
    }
}
