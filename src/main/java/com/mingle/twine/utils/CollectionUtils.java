/*
 * Small null-tolerant helpers for equality and emptiness.
 */
package com.mingle.twine.utils;

import java.util.Collection;
import java.util.Objects;

public class CollectionUtils {

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean isEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /**
     * String-typed entry to isEqual, with the same null handling.
     */
    public static boolean isEqualValue(String first, String second) {
        return isEqual(first, second);
    }

    public static boolean isEmpty(Collection<?> collection) {
        // The null check comes first, so isEmpty is never called on null.
        return collection == null || collection.isEmpty();
    }
}
