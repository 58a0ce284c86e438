package com.ixrelin.retune.ui.components;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

/**
 * Starts up next drags the way the library's controller does; the fragment picks the drag init
 * mode and the drag handle. Removing by fling or click stays off.
 */
public class SpecificDragSortController extends DragSortController {

    public SpecificDragSortController(DragSortListView listView) {
        super(listView);
    }
}
