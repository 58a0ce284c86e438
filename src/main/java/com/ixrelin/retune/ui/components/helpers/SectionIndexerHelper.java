package com.ixrelin.retune.ui.components.helpers;

import com.ixrelin.retune.data.LibraryNamedObject;
import com.ixrelin.retune.helpers.SortFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Builds and looks up fast-scroll sections from the header text of library items.
 */
public class SectionIndexerHelper
{
    //region SectionIndexerHelper Functions
    public static String[] fillInSectionIndexer(List<? extends LibraryNamedObject> items, HashMap<String, Integer> alphaIndexer)
    {
        return fillInSectionIndexer(items,alphaIndexer,false);
    }

    /**
     * Fills alphaIndexer with the index of the first item for each uppercased header and returns
     * the headers sorted. Keys already in the map are kept, so an earlier index wins. Any
     * exception, such as null items, gives an empty array, and the map may be left partly filled.
     */
    public static String[] fillInSectionIndexer(List<? extends LibraryNamedObject> items, HashMap<String, Integer> alphaIndexer, boolean ignoreAAndThe)
    {
        String [] sections;

        try
        {
            // Save each object
            int size = items.size();
            for(int x = 0; x < size; ++x)
            {
                LibraryNamedObject s = items.get(x);

                // Get the first character (since we are sorting by name)
                String ch = s.getHeader(ignoreAAndThe);
                // Uppercasing merges "a" and "A" into one section.
                ch = ch.toUpperCase(); // Uppercase names

                // Save the first instance of the character
                if(!alphaIndexer.containsKey(ch))
                    alphaIndexer.put(ch, x);
            }

            // Sort titles
            Set<String> sectionLetters = alphaIndexer.keySet();
            ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
            Collections.sort(sectionList, SortFunctions.stringSort());
            sections = new String[sectionList.size()];
            sectionList.toArray(sections);
        }
        catch(Exception e)
        {
            sections = new String[0];
        }

        return sections;
    }

    public static int getSectionForPosition(List<? extends LibraryNamedObject> items, Object[] sections, int position)
    {
        return getSectionForPosition(items,sections,position,false);
    }

    /**
     * Matches the item's header against sections with equals and returns the index of the first
     * match.
     */
    public static int getSectionForPosition(List<? extends LibraryNamedObject> items, Object[] sections, int position, boolean ignoreAAndThe)
    {
        // Get the object at the provided position
        LibraryNamedObject s = items.get(position);

        // Get the first character (since we are sorting by name)
        String ch = s.getHeader(ignoreAAndThe);
        ch = ch.toUpperCase(); // Sections are built from uppercased headers

        // Find the character, starting from the beginning (0)
        int x = 0;
        for(Object section : sections)
        {
            if(section.equals(ch))
                return x;

            // Otherwise increment the index counter
            ++x;
        }

        return 0; // Not found: fall back to the first section
    }
    //endregion
}
