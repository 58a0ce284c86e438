/*
 * Checks both outcomes of launching the app. With no default library stored, the launch reaches
 * PairLibraryActivity, which fills four one-digit boxes with a pairing code. With a default
 * library stored, the launcher activity starts ConnectingActivity for that library by name and
 * finishes itself.
 */
package com.ixrelin.retune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private RetuneHost host;

    @After
    public void stop() {
        // Only the first test builds a host; the second runs its activity without one.
        if (host != null) host.shutdown();
    }

    @Test
    public void withoutDefaultLibraryLaunchShowsPairingCode() {
        host = new RetuneHost();
        host.launch();
        PairLibraryActivity pairing = host.waitFor(PairLibraryActivity.class, 5000);
        assertTrue(pairing != null);
        int[] boxes = {R.id.pair_number_0, R.id.pair_number_1, R.id.pair_number_2, R.id.pair_number_3};
        long end = System.currentTimeMillis() + 10000;
        // The fourth box being non-empty is taken as the sign that the code has been filled in,
        // within a ten-second cap.
        while (((TextView) pairing.findViewById(boxes[3])).getText().length() == 0 && System.currentTimeMillis() < end) {
            host.run(50);
        }
        for (int box : boxes) {
            // Each box must hold exactly one digit.
            assertTrue(((TextView) pairing.findViewById(box)).getText().toString().matches("\\d"));
        }
    }

    @Test
    public void withDefaultLibraryLaunchConnectsToIt() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("defaultLibrary", "Home Library").commit();
        // Built directly rather than through a host, so the activity it starts is not run but read
        // back as the next started intent.
        Activity launcher = Robolectric.buildActivity(RetuneAndroidActivity.class).setup().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConnectingActivity.class.getName(), next.getComponent().getClassName());
        // The name extra carries the stored preference value unchanged.
        assertEquals("Home Library", next.getStringExtra("name"));
        assertTrue(launcher.isFinishing());
    }
}
