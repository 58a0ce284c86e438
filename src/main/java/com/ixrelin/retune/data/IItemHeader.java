package com.ixrelin.retune.data;

/**
 * Section label for an item in a sorted list; ignoreArticles affects the first-character lookup.
 */
public interface IItemHeader {
	public String getHeader(boolean ignoreArticles);
}
