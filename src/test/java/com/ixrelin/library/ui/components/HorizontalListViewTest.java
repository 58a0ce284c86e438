package com.ixrelin.library.ui.components;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {
    private Activity activity;
    private HorizontalListView strip;
    private final List<Integer> tapped = new ArrayList<>();

    @Test
    public void aTapReportsTheItemUnderTheFingerAfterSwipesThatStopAtTheEnd() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        strip = new HorizontalListView(activity, null);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 10; i++) items.add("Station " + i);
        // each item 100 px wide, the strip as wide as the screen
        strip.setAdapter(new ArrayAdapter<String>(activity, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView == null ? new TextView(getContext()) : (TextView) convertView;
                view.setText(getItem(position));
                view.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
                return view;
            }
        });
        strip.setOnItemClickListener((parent, view, position, id) -> tapped.add(position));
        FrameLayout content = new FrameLayout(activity);
        content.addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();
        int width = strip.getWidth();

        tap(60);
        swipe(250);
        tap(60);
        swipe(5000);
        tap(width - 10);
        tap(width - 110);
        swipe(-5000);
        tap(10);
        // each tap reported once: the first item, the one 250 px further, the last two, the first
        assertEquals(List.of(0, 3, 9, 8, 0), tapped);
    }

    /** Drags the strip left by dx pixels (right if negative) slowly, holding still before letting go so it does not fling. */
    private void swipe(int dx) {
        long down = SystemClock.uptimeMillis();
        int x = strip.getWidth() - 10;
        touch(down, MotionEvent.ACTION_DOWN, x);
        for (int k = 1; k <= 10; k++) {
            pass(20);
            touch(down, MotionEvent.ACTION_MOVE, x - dx * k / 10);
        }
        pass(200);
        touch(down, MotionEvent.ACTION_MOVE, x - dx);
        touch(down, MotionEvent.ACTION_UP, x - dx);
        pass(400);
    }

    private void tap(int x) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x);
        pass(50);
        touch(down, MotionEvent.ACTION_UP, x);
        // a single tap is confirmed once no second tap can follow
        pass(400);
    }

    /** Sends a touch at the strip's x (and its middle) through the activity's window, at the screen position. */
    private void touch(long down, int action, int x) {
        int[] at = new int[2];
        strip.getLocationOnScreen(at);
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + strip.getHeight() / 2f, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void pass(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
