package unnamed;

import java.util.Arrays;

/**
 * ArrayHelpers plus the long-keyed pieces LongSparseArray uses.
 */
public final class SparseArrayHelpers extends ArrayHelpers {
    public static final long[] EMPTY_LONGS = new long[0];

    /**
     * Index of value among the first size entries, or ~insertionPoint when absent.
     */
    public static int binarySearch(long[] array, int size, long value) {
        return Arrays.binarySearch(array, 0, size, value);
    }

    /**
     * Capacity for at least need longs, rounded so the array fills a power-of-two byte block
     * less 12 bytes of header.
     */
    public static int idealCapacity(int need) {
        for (int i = 4; i < 32; i++) {
            if (need * 8 <= (1 << i) - 12) {
                return ((1 << i) - 12) / 8;
            }
        }
        return need;
    }
}
