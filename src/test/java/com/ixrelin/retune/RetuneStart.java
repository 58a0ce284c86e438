package com.ixrelin.retune;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README.md): runs the app under Robolectric as its host for
 * -Dretune.seconds (default 60) and prints each screen's visible text as it changes.
 * Not named like a test, so the suite does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class RetuneStart {

    @Test
    public void run() {
        RetuneHost host = new RetuneHost();
        host.launch();
        long end = System.currentTimeMillis() + Long.getLong("retune.seconds", 60) * 1000;
        String shown = "";
        while (System.currentTimeMillis() < end) {
            host.run(200);
            Activity activity = host.current();
            String screen = activity == null ? "(no screen)"
                    : "== " + activity.getClass().getSimpleName() + "\n" + RetuneHost.visibleText(activity);
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
            }
        }
        host.shutdown();
    }
}
