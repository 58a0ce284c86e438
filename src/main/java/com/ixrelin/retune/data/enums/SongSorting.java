/*
 * Sort orders for songs. Each one pairs the sort text that getSort returns with a numeric position
 * from getSortValue and a display string resource.
 */
package com.ixrelin.retune.data.enums;

import com.ixrelin.retune.R;

public enum SongSorting {
    NAME("name", 0),
    ABLUM("album", 1),
    ARTIST("artist", 2),
    PHYSICAL("physical", 3),
    /**
     * Unlike the others, this sort text also holds a second &-joined parameter,
     * invert-sort-order=1, so getSort returns more than a bare key here.
     */
    DATE_ADDED("dateadded&invert-sort-order=1", 4);

    private String sort;
    private int sortValue;

    private SongSorting(String sort, int sortValue) {
        this.sort = sort;
        this.sortValue = sortValue;
    }

    public String getSort() {
        return this.sort;
    }

    public int getSortValue() {
        return this.sortValue;
    }

    /**
     * PHYSICAL has no branch of its own and falls through to the final physical resource, as would
     * any constant added later without its own test.
     */
    public int getSortNameResource() {
        return this == NAME ? R.string.name :
                this == ABLUM ? R.string.albums :
                this == ARTIST ? R.string.artists :
                this == DATE_ADDED ? R.string.date_added : R.string.physical;
    }
}
