package com.ixrelin.retune;

import android.widget.SearchView;
import android.widget.ListView;
import android.widget.AdapterView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class I10ScratchTest {
    StandInSession s;
    @After public void stop() { if (s != null) s.stop(); }

    @Test public void search() throws Exception {
        s = new StandInSession();
        LibraryViewActivity lib = s.connect();
        System.out.println("LIB " + lib);
        lib.onOptionsItemSelected(new RoboMenuItem(R.id.search));
        SearchViewActivity search = s.host.waitFor(SearchViewActivity.class, 5000);
        System.out.println("SEARCH " + search);
        SearchView sv = (SearchView) search.getActionBar().getCustomView();
        sv.setQuery("a", false);
        s.host.run(3000);
        System.out.println("TEXT:\n" + RetuneHost.visibleText(search));
    }
}
