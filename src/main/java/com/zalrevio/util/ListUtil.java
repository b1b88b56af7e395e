package com.zalrevio.util;

import java.util.Collection;
import java.util.List;

/**
 * Null-safe list checks.
 */
public class ListUtil {

    /**
     * True for null or an empty collection.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * True when position is a valid index of list (false for a null list).
     */
    public static boolean isNotOutOfBounds(List<?> list, int position) {
        return list != null && position >= 0 && position < list.size();
    }

}
