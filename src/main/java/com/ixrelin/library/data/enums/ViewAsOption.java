/*
 * Two display modes, list and grid, each pairing a string key and an integer value with a
 * localized label resource.
 */
package com.ixrelin.library.data.enums;

import com.ixrelin.library.R;

public enum ViewAsOption {
    LIST("list", 0), GRID("grid", 1);

    private String viewAs;
    private int viewAsValue;

    private ViewAsOption(String viewAs, int viewAsValue){
        this.viewAs = viewAs;
        this.viewAsValue = viewAsValue;
    }

    public String getViewAs() {
        return viewAs;
    }

    public int getViewAsValue() {
        return viewAsValue;
    }

    public int getViewAsNameResource(){
        // Only LIST maps to the list label; every other constant, currently just GRID, gets the
        // grid label.
        return (this == LIST) ? R.string.list : R.string.grid;
    }
}
