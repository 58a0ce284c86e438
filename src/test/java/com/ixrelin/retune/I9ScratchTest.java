package com.ixrelin.retune;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class I9ScratchTest {
    StandInSession s;

    @Before public void up() throws Exception { s = new StandInSession(); }
    @After public void down() { s.stop(); }

    @Test
    public void nowPlaying() {
        assertNotNull(s.connect());
        Activity a = s.host.start(new Intent(RuntimeEnvironment.getApplication(), NowPlayingViewActivity.class));
        s.host.run(500);
        System.out.println("TEXT1:\n" + RetuneHost.visibleText(s.host.current()));
        a.findViewById(R.id.btnPlay).performClick();
        s.host.run(1500);
        System.out.println("server: " + s.server.nowPlaying() + " " + s.server.playState());
        System.out.println("TEXT2:\n" + RetuneHost.visibleText(s.host.current()));
    }
}
