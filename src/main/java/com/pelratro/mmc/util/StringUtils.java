package com.pelratro.mmc.util;

import com.pelratro.mmc.persistence.model.ListModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class StringUtils {

    /**
     * Searches for the {@code keyword} inside the {@code value}, if it is a match it returns true.
     *
     */

    public static boolean match(String value, String keyword) {
        boolean result = false;
        // Null input, or a keyword longer than the value, gives false without searching.
        if ((value != null) && (keyword != null) && (keyword.length() <= value.length())) {
            int i = 0;
            int j = 0;
            // Case-sensitive substring search. For value "aab" and keyword "ab", the mismatch at
            // i=1, j=1 restarts at i=1, and the match then ends with j=2. An empty keyword
            // matches at once.
            while ((i < value.length()) && (j < keyword.length())) {
                if (keyword.charAt(j) == value.charAt(i)) {
                    i++;
                    j++;
                } else if (j > 0) {
                    // Partial match failed, retry from the position after where it started
                    i = i - j + 1;
                    j = 0;
                } else {
                    i++;
                }
            }
            if (j == keyword.length()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the distinct uppercased first characters of the names. All non-letters collapse into
     * "#", and blank or null names are skipped. A null or empty list gives an empty array.
     */
    public static String[] getSectionLetters(List<ListModel> elements) {
        String[] sections;
        List<String> values = new ArrayList<String>();
        if ((elements != null) && !elements.isEmpty()) {
            char c = '\0';
            for (ListModel s : elements) {
                String name = s.getName();
                if ((name != null) && (name.length() > 0)) {
                    c = name.toUpperCase().charAt(0);
                    if (Character.isLetter(c)) {
                        if (!values.contains(String.valueOf(c))) {
                            values.add(String.valueOf(c));
                        }
                    } else {
                        if (!values.contains("#")) {
                            values.add("#");
                        }
                    }
                }
            }
        }
        sections = new String[values.size()];
        // Natural String order puts "#" before the letters "A" to "Z".
        Collections.sort(values);
        int i = 0;
        for (String s : values) {
            sections[i++] = s;
        }
        return sections;
    }

}
