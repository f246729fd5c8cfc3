package com.mingle.twine.utils;

import java.util.Collection;

public class CollectionUtils {

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean isEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean isEqualValue(String first, String second) {
        return isEqual(first, second);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
