package com.ixrelin.retune.data;

import com.ixrelin.retune.helpers.LetterNotificationHelper;
import com.ixrelin.retune.net.LibraryResponse;

/**
 * A library object with a name (minm) and an index, its position in the list it is shown in. The
 * header groups it in sorted lists by the first character of its name.
 */
public class LibraryNamedObject extends LibraryObject implements IItemHeader {
    protected String name = "";
    protected int index = 0;

    LibraryNamedObject() {
    }

    public LibraryNamedObject(LibraryResponse.LibraryResponseObject response) {
        super(response);
        name = response.getString("minm");
    }

    public String getName() { return name; }

    public int getIndex() { return index; }

    public void setIndex(int index) { this.index = index; }

    @Override
    public String getHeader(boolean ignoreArticles) {
        return LetterNotificationHelper.getFirstCharacter(name, ignoreArticles);
    }
}
