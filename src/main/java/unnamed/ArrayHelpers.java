package unnamed;

import java.util.Arrays;

/**
 * Shared empty arrays and the sorted-array search used by ArrayMap.
 */
public class ArrayHelpers {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * Index of value among the first size entries, or ~insertionPoint when absent.
     */
    public static int binarySearch(int[] array, int size, int value) {
        return Arrays.binarySearch(array, 0, size, value);
    }
}
