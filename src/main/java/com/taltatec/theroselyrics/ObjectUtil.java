/*
 * Holds a single static helper comparing two possibly null references.
 */
package com.taltatec.theroselyrics;

public final class ObjectUtil {

    // Null-safe equality.
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
