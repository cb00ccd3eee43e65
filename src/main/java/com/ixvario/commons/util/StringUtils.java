/*
 * Small text helpers for capitalizing, naming the charset of an Xml.Encoding and joining items
 * with a separator.
 */
package com.ixvario.commons.util;

import android.util.Xml;

import java.util.Collection;

public class StringUtils {

    /**
     * Upper-cases the first character only.
     */
    public static String capitalize(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // "hello" gives "Hello"; the rest of the string keeps its case.
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Charset name of the encoding (UTF_8 gives "UTF-8"); null gives UTF-8.
     */
    public static String encodingToString(Xml.Encoding encoding) {
        return encoding == null ? "UTF-8" : encoding.name().replace('_', '-');
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            // The separator goes in only once something has been appended, so leading items that
            // print as empty add nothing: "", "a", "b" joined by "," give "a,b".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
