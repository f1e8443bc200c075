/*
 * Orders byte arrays by length, shortest first, returning the difference of the two array lengths.
 */
package com.renronix.interstellar;

import java.util.Comparator;

final class BytesSizeComparator implements Comparator<byte[]> {
    public int compareSize(byte[] lhs, byte[] rhs) {
        return lhs.length - rhs.length;
    }

    @Override
    public int compare(byte[] object1, byte[] object2) {
        return compareSize(object1, object2);
    }
}
