/*
 * Checks that a long press on the first row of the Up Next list, dragged one row down, reorders
 * the library's up-next queue on the server. Playback is started so the server has a queue, and
 * the first two entries are swapped to form the expected order. The UpNextViewActivity is then
 * shown, and touch events go through the activity's window while the clock is stepped by hand. The
 * result is read from the server, not the list, so the move must have been sent to the library.
 */
package com.ixrelin.retune.ui.components;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixrelin.retune.R;
import com.ixrelin.retune.StandInSession;
import com.ixrelin.retune.UpNextViewActivity;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpecificDragSortControllerTest {
    private StandInSession session;

    @After
    public void stop() {
        if (session != null) session.stop();
    }

    @Test
    public void longPressAndDragMovesTheSongInTheLibrarysUpNext() throws Exception {
        session = new StandInSession();
        assertNotNull(session.connect());
        session.host.service(LibraryCommunicatorService.class).togglePlayPause();
        List<String> expected = new ArrayList<>();
        // Polls up to 100 times at 50 ms for at least three queued songs, so after swapping the
        // first two a third entry shows the rest kept its place.
        for (int t = 0; t < 100 && expected.size() < 3; t++) {
            session.host.run(50);
            expected = session.server.upNext();
        }
        Collections.swap(expected, 0, 1);
        Activity activity = session.host.start(new Intent(RuntimeEnvironment.getApplication(), UpNextViewActivity.class));
        DragSortListView list = activity.findViewById(R.id.media_list);
        // Waits until the list has laid out at least three rows before touching them.
        for (int t = 0; t < 100 && list.getChildCount() < 3; t++) session.host.run(50);
        // Zero drag-scroll regions keep the list from scrolling while the finger moves, so the row
        // lands where the touches say.
        list.setDragScrollStarts(0f, 0f);

        // long press the first song, drag it one row down, let go
        View row = list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.highlightArea);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        // Every event reuses this down time, so the system sees one gesture.
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        // Holding for a second with the clock advanced makes the press long enough to start the
        // drag.
        animate(1000);
        // Five steps of a fifth of a row take the finger one row down; a 100 px row gives 20, 40,
        // 60, 80 and 100 px.
        for (int k = 1; k <= 5; k++) {
            touch(activity, down, MotionEvent.ACTION_MOVE, x, y + k * row.getHeight() / 5f);
            animate(50);
        }
        touch(activity, down, MotionEvent.ACTION_UP, x, y + row.getHeight());
        animate(1000);

        for (int t = 0; t < 100 && !expected.equals(session.server.upNext()); t++) session.host.run(50);
        assertEquals(expected, session.server.upNext());
    }

    /** Sends a touch at the screen position through the activity's window. */
    private static void touch(Activity activity, long down, int action, float x, float y) {
        // Metadata state 0 means no modifier keys; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Steps the clock and the main looper; the list's drag and drop animations re-post at the same time, so idle() would not return. */
    private static void animate(long millis) {
        // Steps in 10 ms ticks. Only tasks already due run, and at most 20 per tick, so animations
        // posting again for the same time cannot hold up the loop.
        for (long t = 0; t < millis; t += 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (int n = 0; n < 20 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); n++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }
}
