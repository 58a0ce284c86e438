package com.ixrelin.retune.ui;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.LibraryViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.RetuneHost;
import com.ixrelin.retune.StandInSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class I8ExploreTest {
    @Test
    public void explore() throws Exception {
        StandInSession s = new StandInSession();
        try {
            LibraryViewActivity a = s.connect();
            System.out.println("ACT " + a);
            for (int i = 0; i < 15; i++) {
                try {
                    a.selectView(i);
                    s.host.run(1500);
                    System.out.println("VIEW " + i + " title=" + a.getTitle());
                    ItemsDisplayer d = (ItemsDisplayer) a.findViewById(R.id.media_displayer);
                    if (d == null) { System.out.println("  no displayer"); continue; }
                    Adapter ad = d.getListAdapter();
                    System.out.println("  items=" + (d.getItems() == null ? null : d.getItems().size()) + " adapter=" + (ad == null ? null : ad.getClass().getSimpleName() + " n=" + ad.getCount()));
                    System.out.println("  text: " + RetuneHost.visibleText(a).replace('\n', '|'));
                } catch (Throwable t) { t.printStackTrace(System.out); }
            }
        } finally {
            s.stop();
        }
    }
}
