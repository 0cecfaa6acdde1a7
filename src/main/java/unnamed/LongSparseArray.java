/*
 * Maps long keys to values in two parallel arrays kept sorted by key and searched by binary
 * search. Removal marks a slot with TOMBSTONE and sets garbage instead of shifting the arrays, and
 * gc() later squeezes those slots out. size, keyAt, valueAt and indexOfKey run gc() first, so the
 * indexes they use count only live entries. put either reuses a tombstoned slot in place or grows
 * and shifts the arrays.
 */
package unnamed;

public class LongSparseArray<E> implements Cloneable {
    // Marks a removed slot until the arrays are compacted.
    public static final Object TOMBSTONE = new Object();
    /**
     * Number of used slots, with tombstoned ones still counted until gc() runs.
     */
    public int count;
    /**
     * True when at least one slot has held TOMBSTONE since the last gc() or clear().
     */
    public boolean garbage = false;
    public long[] keys;
    public Object[] values;

    public LongSparseArray() {
        this(10);
    }

    /**
     * A capacity of 0 shares the helper's empty arrays; any other value goes through
     * idealCapacity, so the arrays may end up larger than asked.
     */
    public LongSparseArray(int initialCapacity) {
        if (initialCapacity == 0) {
            this.keys = SparseArrayHelpers.EMPTY_LONGS;
            this.values = SparseArrayHelpers.EMPTY_OBJECTS;
            return;
        }
        int initialCapacity2 = SparseArrayHelpers.idealCapacity(initialCapacity);
        this.keys = new long[initialCapacity2];
        this.values = new Object[initialCapacity2];
    }

    public void clear() {
        int n = this.count;
        Object[] values = this.values;
        // Only values are nulled so they can be collected; old keys stay in place but lie past
        // count and are never read.
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }
        this.count = 0;
        this.garbage = false;
    }

    @Override
    public LongSparseArray<E> clone() {
        try {
            // super.clone copies count and garbage; the arrays are cloned next so the copies do
            // not share storage, though the stored values themselves are shared.
            LongSparseArray<E> clone = (LongSparseArray) super.clone();
            clone.keys = (long[]) this.keys.clone();
            clone.values = (Object[]) this.values.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public boolean containsKey(long key) {
        return indexOfKey(key) >= 0;
    }

    // Compacts the arrays by dropping tombstoned entries.
    public final void gc() {
        int n = this.count;
        int o = 0;
        long[] keys = this.keys;
        Object[] values = this.values;
        // Example: keys [1,2,3] with values [a,TOMBSTONE,c] and count 3 become keys [1,3] with
        // values [a,c] and count 2; each vacated value slot is nulled.
        for (int i = 0; i < n; i++) {
            Object val = values[i];
            if (val != TOMBSTONE) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                o++;
            }
        }
        this.garbage = false;
        this.count = o;
    }

    public E get(long key) {
        return getOrDefault(key, null);
    }

    public E getOrDefault(long key, E valueIfKeyNotFound) {
        // No gc() runs here: tombstoned slots keep their keys, so the arrays stay sorted and the
        // search still works; a hit on a tombstone counts as missing.
        int i = SparseArrayHelpers.binarySearch(this.keys, this.count, key);
        if (i < 0 || this.values[i] == TOMBSTONE) {
            return valueIfKeyNotFound;
        }
        return (E) this.values[i];
    }

    public int indexOfKey(long key) {
        if (this.garbage) {
            gc();
        }
        return SparseArrayHelpers.binarySearch(this.keys, this.count, key);
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public long keyAt(int index) {
        if (this.garbage) {
            gc();
        }
        return this.keys[index];
    }

    public void put(long key, E value) {
        int i = SparseArrayHelpers.binarySearch(this.keys, this.count, key);
        // An existing key, live or tombstoned, is overwritten in place.
        if (i >= 0) {
            this.values[i] = value;
            return;
        }
        // A negative search result is complemented to get the insertion point, for example -2
        // gives index 1.
        int index = i ^ (-1);
        int size = this.count;
        if (index < size) {
            Object[] currentValues = this.values;
            // When the slot at the insertion point is a tombstone, the new key sorts between that
            // slot's neighbours, so it can take the slot without any shifting.
            if (currentValues[index] == TOMBSTONE) {
                this.keys[index] = key;
                currentValues[index] = value;
                return;
            }
        }
        // When the arrays are full but hold tombstones, compacting may free room; the insertion
        // point must then be searched again because the indexes have moved.
        if (this.garbage && size >= this.keys.length) {
            gc();
            index = SparseArrayHelpers.binarySearch(this.keys, this.count, key) ^ (-1);
        }
        int compactedSize = this.count;
        long[] currentKeys = this.keys;
        if (compactedSize >= currentKeys.length) {
            // Growth happens only when every slot is in use; idealCapacity picks the new size for
            // count + 1 entries.
            int newCapacity = SparseArrayHelpers.idealCapacity(compactedSize + 1);
            long[] nkeys = new long[newCapacity];
            Object[] nvalues = new Object[newCapacity];
            long[] oldKeys = this.keys;
            System.arraycopy(oldKeys, 0, nkeys, 0, oldKeys.length);
            Object[] oldValues = this.values;
            System.arraycopy(oldValues, 0, nvalues, 0, oldValues.length);
            this.keys = nkeys;
            this.values = nvalues;
        }
        int finalSize = this.count;
        // Example: for keys [3,7,9], put(5) gives index 1, so 7 and 9 move one slot right and 5
        // lands at index 1.
        if (finalSize - index != 0) {
            long[] shiftedKeys = this.keys;
            System.arraycopy(shiftedKeys, index, shiftedKeys, index + 1, finalSize - index);
            Object[] shiftedValues = this.values;
            System.arraycopy(shiftedValues, index, shiftedValues, index + 1, this.count - index);
        }
        this.keys[index] = key;
        this.values[index] = value;
        this.count++;
    }

    public void delete(long key) {
        // A missing key or an already tombstoned slot leaves the array unchanged; the key stays in
        // place so the sort order is kept.
        int i = SparseArrayHelpers.binarySearch(this.keys, this.count, key);
        if (i >= 0) {
            Object[] currentValues = this.values;
            Object current = currentValues[i];
            Object tombstone = TOMBSTONE;
            if (current != tombstone) {
                currentValues[i] = tombstone;
                this.garbage = true;
            }
        }
    }

    public void removeAt(int index) {
        // The index refers to the current raw slots and no gc() runs first, so indexes from keyAt
        // or indexOfKey stay valid only until a later call compacts.
        Object[] currentValues = this.values;
        Object current = currentValues[index];
        Object tombstone = TOMBSTONE;
        if (current != tombstone) {
            currentValues[index] = tombstone;
            this.garbage = true;
        }
    }

    public int size() {
        if (this.garbage) {
            gc();
        }
        return this.count;
    }

    public E valueAt(int index) {
        if (this.garbage) {
            gc();
        }
        return (E) this.values[index];
    }

    public String toString() {
        if (size() <= 0) {
            return "{}";
        }
        // The buffer starts at about 28 characters per entry; size() above has already compacted,
        // so count covers live entries only.
        StringBuilder buffer = new StringBuilder(this.count * 28);
        buffer.append('{');
        for (int i = 0; i < this.count; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            long key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // A map that contains itself prints "(this Map)" instead of recursing into its own
            // toString.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
