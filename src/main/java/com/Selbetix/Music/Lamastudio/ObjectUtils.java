/*
 * Tests equality with nulls allowed, without calling equals on a null value.
 */
package com.Selbetix.Music.Lamastudio;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
