/*
 * Song list adapter that also serves as a fast-scroll section indexer, building its sections from
 * the songs with the first character ignored both when building and when looking up.
 * updateSectionIndexes must run after the items change, since the index is not rebuilt anywhere
 * else.
 */
package com.ixrelin.retune.ui.adapters;

import android.content.Context;
import android.widget.AbsListView;

import com.ixrelin.library.ui.components.ISectionIndexerWithUpdate;
import com.ixrelin.library.ui.components.ItemsDisplayer;
import com.ixrelin.retune.data.Song;
import com.ixrelin.retune.ui.components.helpers.SectionIndexerHelper;

import java.util.HashMap;
import java.util.List;

public class SimpleSectionedSongAdapter extends SortedSongAdapter implements ISectionIndexerWithUpdate {

    private HashMap<String, Integer> alphaIndexer = null;
    private String[] sections = new String[0];

    public SimpleSectionedSongAdapter(Context context, ItemsDisplayer mediaDisplayer, AbsListView listView, List<Song> songs) {
        super(context, mediaDisplayer, listView, songs);
    }

    @Override
    protected boolean ignoreFirstCharacter() {
        return true;
    }

    /**
     * Out-of-range sections map to position 0. With the initial empty array, section 0 exceeds -1,
     * so the map, still null at that point, is never read.
     */
    @Override
    public int getPositionForSection(int section) {
        return (section > sections.length - 1) ? 0 : alphaIndexer.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        return SectionIndexerHelper.getSectionForPosition(this.items, sections, position, ignoreFirstCharacter());
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    public void updateSectionIndexes() {
        alphaIndexer = new HashMap<>();
        sections = SectionIndexerHelper.fillInSectionIndexer(this.items, alphaIndexer, ignoreFirstCharacter());
    }
}
