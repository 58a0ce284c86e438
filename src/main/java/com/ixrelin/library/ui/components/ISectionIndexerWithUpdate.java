/*
 * SectionIndexer that can recompute its sections on demand. ItemsDisplayer calls it on a
 * background thread.
 */
package com.ixrelin.library.ui.components;

import android.widget.SectionIndexer;

public interface ISectionIndexerWithUpdate extends SectionIndexer {
	public void updateSectionIndexes();
}
