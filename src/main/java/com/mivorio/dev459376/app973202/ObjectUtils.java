/*
 * Holds a static equality helper that defers to the first object's equals when that object is not
 * null.
 */
package com.mivorio.dev459376.app973202;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null-safe equals: two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
