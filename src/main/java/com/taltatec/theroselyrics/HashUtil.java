package com.taltatec.theroselyrics;

public final class HashUtil {

    // Folds the value's hash into a running hash.
    public static int hash(int hash, Object value) {
        return 31 * hash + (value == null ? 0 : value.hashCode());
    }
}
