package com.ixrelin.retune.data;

/**
 * Section label for an item in a sorted list; useArticles affects the first-character lookup.
 */
public interface IItemHeader {
	public String getHeader(boolean useArticles);
}
