package com.ixrelin.retune.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LetterNotificationHelper is a helper class to return the notification letter an object should
 * be grouped under.
 *
 */
public class LetterNotificationHelper {

    /**
     * getFirstCharacter gets the skip letter to display for a given text.  The ignoreTheA
     * boolean, when set to true will ignore the words 'The', 'A' and 'An'.
     *
     * @param name String to get first character to display from
     * @param ignoreTheA If set to true, ignore 'The', 'A' and 'An'
     * @return Single character representing which group the text should be grouped by
     */
    public static String getFirstCharacter(String name, boolean ignoreTheA) {
        // "#" is the group for an empty or blank name and for any first character that is not an
        // ASCII letter.
        String firstCharacter = "#";
        String s = name.trim();
        if (s.length() > 0) {
            firstCharacter = Character.toString(s.charAt(0)).toUpperCase();

            // Skips one leading quote or period, so "'Tis" groups under T. A lone "." stays and
            // then becomes "#".
            if ((firstCharacter.equals("\"") || firstCharacter.equals("'") || firstCharacter.equals(".")) && s.length() > 1) {
                firstCharacter = Character.toString(s.charAt(1)).toUpperCase();
                s = s.substring(1);
            }

            if (ignoreTheA) {
                // The article checks are not exclusive: "A The Band" strips both and gives B. If
                // nothing follows the article, the article's own letter is kept.
                if (s.toLowerCase().startsWith("a ")) {
                    s = s.substring(1).trim();
                    if (s.length() > 0) {
                        firstCharacter = Character.toString(s.charAt(0)).toUpperCase();
                    }
                }
                if (s.toLowerCase().startsWith("an ")) {
                    s = s.substring(2).trim();
                    if (s.length() > 0) {
                        firstCharacter = Character.toString(s.charAt(0)).toUpperCase();
                    }
                } else if (s.toLowerCase().startsWith("the ")) {
                    s = s.substring(3).trim();
                    if (s.length() > 0) {
                        firstCharacter = Character.toString(s.charAt(0)).toUpperCase();
                    }
                }
            }

            // Only ASCII letters count, so an accented first letter such as É maps to "#".
            Pattern p  = Pattern.compile("[a-zA-Z]");
            Matcher m = p.matcher(firstCharacter);
            if (!m.find()) {
                firstCharacter = "#";
            }
        }

        return firstCharacter;
    }

}
