/*
 * Maps keys to values in two parallel arrays: hashes holds the key hash codes sorted ascending,
 * and array holds each key at slot 2i with its value at 2i+1. Lookups binary-search the hash and
 * then scan the run of equal hashes for an equal key. put and removeAt shift entries to keep that
 * order, and they grow or shrink the arrays. allocArrays and freeArrays recycle arrays of capacity
 * 4 and 8 through two static pools that every instance shares and that are guarded by the class
 * lock. Instance methods take no lock; several compare size before and after their work and throw
 * ConcurrentModificationException if it changed underneath them.
 */
package unnamed;

import java.util.ConcurrentModificationException;
import java.util.Map;

public class ArrayMap<K, V> {
    /**
     * Number of recycled arrays in the capacity-4 pool; freeArrays stops adding at 10.
     */
    public static int poolSize = 0;
    /**
     * Head of a linked stack of recycled Object arrays for capacity 4: slot 0 of each points to
     * the next one, and slot 1 holds its matching int array of hashes.
     */
    public static Object[] poolArray;
    /**
     * Count for the capacity-8 pool, with the same limit of 10.
     */
    public static int poolSizeLarge = 0;
    /**
     * Head of the capacity-8 pool, linked the same way as poolArray.
     */
    public static Object[] poolArrayLarge;
    /**
     * Only the first size slots of hashes and array are meaningful; array always has two slots per
     * hash slot.
     */
    public int[] hashes;
    public Object[] array;
    /**
     * Number of live entries; it bounds every search, scan and copy.
     */
    public int size;

    /**
     * Searches the first count hashes. An index past the end of the array means another thread
     * shrank the map meanwhile, so it is reported as a ConcurrentModificationException.
     */
    public static int binarySearch(int[] hashArray, int count, int hash) {
        try {
            return ArrayHelpers.binarySearch(hashArray, count, hash);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Returns a pair of arrays to a pool when the hash array has length 4 or 8 and that pool holds
     * fewer than 10; otherwise the pair is dropped. The Object array itself becomes the pool node,
     * so its slots 0 and 1 are overwritten, and count says how many entries need clearing.
     */
    public static void freeArrays(int[] hashArray, Object[] arrayToFree, int count) {
        int i;
        if(hashArray.length == 8) {
            synchronized(ArrayMap.class) {
                if(poolSizeLarge < 10) {
                    arrayToFree[0] = poolArrayLarge;
                    arrayToFree[1] = hashArray;

                    // Clears slots 2 through 2*count-1 so the pooled array keeps no keys or values
                    // alive; for example, count 3 clears slots 5 down to 2.
                    for(i = (count << 1) - 1; i >= 2; --i) {
                        arrayToFree[i] = null;
                    }

                    poolArrayLarge = arrayToFree;
                    ++poolSizeLarge;
                }
            }
        } else if(hashArray.length == 4) {
            synchronized(ArrayMap.class) {
                if(poolSize < 10) {
                    arrayToFree[0] = poolArray;
                    arrayToFree[1] = hashArray;

                    for(i = (count << 1) - 1; i >= 2; --i) {
                        arrayToFree[i] = null;
                    }

                    poolArray = arrayToFree;
                    ++poolSize;
                }
            }
        }

    }

    /**
     * Starts with the shared empty arrays, so the first put always allocates.
     */
    public ArrayMap() {
        this.hashes = ArrayHelpers.EMPTY_INTS;
        this.array = ArrayHelpers.EMPTY_OBJECTS;
        this.size = 0;
    }

    /**
     * Replaces hashes and array with arrays sized for capacity entries. It takes a pooled pair
     * when capacity is 4 or 8 and one is available. Old contents are not copied, so callers must
     * keep references to the previous arrays and copy from them.
     */
    public final void allocArrays(int capacity) {
        Object[] pooled;
        if(capacity == 8) {
            synchronized(ArrayMap.class) {
                if(poolArrayLarge != null) {
                    pooled = poolArrayLarge;
                    this.array = pooled;
                    // Pops the node: its slot 0 is the next pooled array. Both link slots are then
                    // nulled so the new owner starts with empty slots.
                    poolArrayLarge = (Object[]) pooled[0];
                    this.hashes = (int[]) pooled[1];
                    pooled[1] = null;
                    pooled[0] = null;
                    --poolSizeLarge;
                    return;
                }
            }
        } else if(capacity == 4) {
            synchronized(ArrayMap.class) {
                if(poolArray != null) {
                    pooled = poolArray;
                    this.array = pooled;
                    poolArray = (Object[]) pooled[0];
                    this.hashes = (int[]) pooled[1];
                    pooled[1] = null;
                    pooled[0] = null;
                    --poolSize;
                    return;
                }
            }
        }

        // Any other capacity, or an empty pool, gets fresh arrays with two object slots per entry.
        this.hashes = new int[capacity];
        this.array = new Object[capacity << 1];
    }

    /**
     * Reallocates only when capacity exceeds the current length; it never shrinks.
     */
    public void ensureCapacity(int capacity) {
        int oldSize = this.size;
        int[] oldHashes = this.hashes;
        if(oldHashes.length < capacity) {
            Object[] oldArray = this.array;
            this.allocArrays(capacity);
            // Copies the live entries before the old pair goes to the pool, because freeArrays
            // overwrites slots of the old arrays.
            if(this.size > 0) {
                System.arraycopy(oldHashes, 0, this.hashes, 0, oldSize);
                System.arraycopy(oldArray, 0, this.array, 0, oldSize << 1);
            }

            freeArrays(oldHashes, oldArray, oldSize);
        }

        if(this.size != oldSize) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Swaps in the empty arrays and sets size to 0 before recycling, so the map no longer
     * references the old pair once it is in the pool.
     */
    public void clear() {
        int oldSize = this.size;
        if(oldSize > 0) {
            int[] oldHashes = this.hashes;
            Object[] oldArray = this.array;
            this.hashes = ArrayHelpers.EMPTY_INTS;
            this.array = ArrayHelpers.EMPTY_OBJECTS;
            this.size = 0;
            freeArrays(oldHashes, oldArray, oldSize);
        }

        if(this.size > 0) {
            throw new ConcurrentModificationException();
        }
    }

    public boolean containsKey(Object key) {
        return this.indexOfKey(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return this.indexOfValue(value) >= 0;
    }

    /**
     * Returns the entry index for key, or a negative value whose bitwise complement is the
     * insertion point that put uses. Several keys can share a hash, so a binary-search hit may
     * land anywhere in that run. The method checks that slot, then scans forward, then scans
     * backward through the run.
     */
    public int indexOfHashed(Object key, int hash) {
        int count = this.size;
        if(count == 0) {
            return -1;
        } else {
            int index = binarySearch(this.hashes, count, hash);
            if(index < 0) {
                return index;
            } else if(key.equals(this.array[index << 1])) {
                return index;
            } else {
                int end;
                // Leaves end just past the run, so ~end inserts a new key after the existing keys
                // with the same hash. For example, hashes [5,7,7,9] with a miss on 7 give end 3
                // and a return of -4.
                for(end = index + 1; end < count && this.hashes[end] == hash; ++end) {
                    if(key.equals(this.array[end << 1])) {
                        return end;
                    }
                }

                for(int i = index - 1; i >= 0 && this.hashes[i] == hash; --i) {
                    if(key.equals(this.array[i << 1])) {
                        return i;
                    }
                }

                // not found: insertion point after the run of equal hashes
                return ~end;
            }
        }
    }

    /**
     * Compares against another ArrayMap or any Map, first by size and then by looking up each of
     * this map's keys in the other map. A null value matches only if the other map also contains
     * the key, which tells it apart from a missing key. A NullPointerException or
     * ClassCastException from the other map's lookup counts as not equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof ArrayMap) {
            ArrayMap arrayMap = (ArrayMap) object;
            if (this.size() != arrayMap.size()) {
                return false;
            }
            int n = 0;
            while (n < this.size) {
                try {
                    Object k = this.keyAt(n);
                    Object value = this.valueAt(n);
                    Object otherValue = arrayMap.get(k);
                    if (value == null) {
                        if (otherValue != null || !arrayMap.containsKey(k)) {
                            return false;
                        }
                        ++n;
                    } else {
                        if (value.equals(otherValue)) {
                            ++n;
                            continue;
                        }
                        return false;
                    }
                }
                catch (NullPointerException e) {
                    return false;
                }
                catch (ClassCastException e) {
                    return false;
                }
                continue;
            }
            return true;
        }
        if (object instanceof Map) {
            Map map = (Map) object;
            if (this.size() != map.size()) {
                return false;
            }
            int n = 0;
            while (n < this.size) {
                try {
                    Object k = this.keyAt(n);
                    Object value = this.valueAt(n);
                    Object otherValue = map.get(k);
                    if (value == null) {
                        if (otherValue != null || !map.containsKey(k)) {
                            return false;
                        }
                        ++n;
                    } else {
                        if (value.equals(otherValue)) {
                            ++n;
                            continue;
                        }
                        return false;
                    }
                }
                catch (NullPointerException e) {
                    return false;
                }
                catch (ClassCastException e) {
                    return false;
                }
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Null keys take a separate path because they have no hashCode; they are stored with hash 0.
     */
    public int indexOfKey(Object key) {
        return key == null?this.indexOfNull():this.indexOfHashed(key, key.hashCode());
    }

    /**
     * Runs the same search as indexOfHashed for hash 0, but tests keys for identity with null,
     * because non-null keys whose hashCode is 0 share that run.
     */
    public int indexOfNull() {
        int count = this.size;
        if(count == 0) {
            return -1;
        } else {
            int index = binarySearch(this.hashes, count, 0);
            if(index < 0) {
                return index;
            } else if(this.array[index << 1] == null) {
                return index;
            } else {
                int end;
                for(end = index + 1; end < count && this.hashes[end] == 0; ++end) {
                    if(this.array[end << 1] == null) {
                        return end;
                    }
                }

                for(int i = index - 1; i >= 0 && this.hashes[i] == 0; --i) {
                    if(this.array[i << 1] == null) {
                        return i;
                    }
                }

                // not found: insertion point after the run of zero hashes
                return ~end;
            }
        }
    }

    public V get(Object obj) {
        return this.getOrDefault(obj, null);
    }

    /**
     * A key that is present with a null value returns null, not defaultValue.
     */
    public V getOrDefault(Object key, V defaultValue) {
        int index = this.indexOfKey(key);
        return (V)(index >= 0?this.array[(index << 1) + 1]:defaultValue);
    }

    /**
     * Scans the odd slots linearly and returns the first match; i >> 1 turns a slot back into an
     * entry index, so slot 5 is entry 2.
     */
    public int indexOfValue(Object value) {
        int end = this.size * 2;
        Object[] values = this.array;
        int i;
        if(value == null) {
            for(i = 1; i < end; i += 2) {
                if(values[i] == null) {
                    return i >> 1;
                }
            }
        } else {
            for(i = 1; i < end; i += 2) {
                if(value.equals(values[i])) {
                    return i >> 1;
                }
            }
        }

        return -1;
    }

    /**
     * Sums key hash XOR value hash over all entries, using the stored key hashes instead of
     * calling hashCode on the keys again; a null value contributes 0.
     */
    @Override
    public int hashCode() {
        int[] hashArray = this.hashes;
        Object[] values = this.array;
        int result = 0;
        int i = 0;
        int valueIndex = 1;
        int count = this.size;
        while (i < count) {
            Object obj = values[valueIndex];
            int hash = hashArray[i];
            int hc = hash ^ (obj == null ? 0 : obj.hashCode());
            i++;
            valueIndex+=2;
            result += hc;
        }
        return result;
    }

    public K keyAt(int i) {
        return (K) array[i << 1];
    }

    public boolean isEmpty() {
        return size <= 0;
    }

    /**
     * Removes the entry at index and returns its value; index is not range-checked here. Removing
     * the only entry frees both arrays to the pool and falls back to the shared empty arrays.
     */
    public V removeAt(int index) {
        V val = (V) array[(index << 1) + 1];
        int osize = size;
        int nsize;
        if(osize <= 1) {
            freeArrays(hashes, array, osize);
            hashes = ArrayHelpers.EMPTY_INTS;
            array = ArrayHelpers.EMPTY_OBJECTS;
            nsize = 0;
        } else {
            nsize = osize - 1;
            int[] ohashes = hashes;
            Object[] oarrays = array;
            int hashSize = hashes.length;
            // Shrinks only when capacity exceeds 8 and fewer than a third of it is used. For
            // example, capacity 36 with 11 entries reallocates to 11 + 5 = 16 slots, while 8 or
            // fewer entries get capacity 8.
            if(hashSize > 8 && osize < ohashes.length / 3) {
                int n = osize > 8 ? osize + (osize >> 1) : 8;
                allocArrays(n);
                if(osize != size) {
                    throw new ConcurrentModificationException();
                }

                // The new arrays start empty, so the entries before index and the entries after it
                // are copied separately, skipping the removed one.
                if(index > 0) {
                    System.arraycopy(ohashes, 0, hashes, 0, index);
                    System.arraycopy(oarrays, 0, array, 0, index << 1);
                }

                if(index < nsize) {
                    System.arraycopy(ohashes, index + 1, hashes, index, nsize - index);
                    // In index + 1 << 1 the addition happens first, so this is (index + 1) * 2.
                    System.arraycopy(oarrays, index + 1 << 1, array, index << 1, nsize - index << 1);
                }
            } else {
                // With no shrink, later entries move down one slot in place.
                if(index < nsize) {
                    System.arraycopy(ohashes, index + 1, ohashes, index, nsize - index);
                    System.arraycopy(array, index + 1 << 1, array, index << 1, nsize - index << 1);
                }

                // Clears the vacated last pair so the arrays hold no stale key or value.
                array[nsize << 1] = null;
                array[(nsize << 1) + 1] = null;
            }
        }

        // size is written only after this check, so a concurrent change is detected rather than
        // silently overwritten.
        if(osize != size) {
            throw new ConcurrentModificationException();
        } else {
            size = nsize;
            return val;
        }
    }

    /**
     * Overwrites the value in place and returns the old one; order and hashes stay as they are
     * because the key is unchanged.
     */
    public V setValueAt(int index, V value) {
        int vindex = (index << 1) + 1;
        V old = (V)this.array[vindex];
        this.array[vindex] = value;
        return old;
    }


    public V valueAt(int index) {
        return (V) array[(index << 1) + 1];
    }


    /**
     * Replaces the value and returns the old one if the key exists; otherwise it inserts at the
     * insertion point from the search and returns null.
     */
    public V put(K key, V value) {
        int hash;
        int found;
        int oldSize = this.size;
        if (key == null) {
            hash = 0;
            found = this.indexOfNull();
        } else {
            hash = key.hashCode();
            found = this.indexOfHashed(key, hash);
        }
        if (found >= 0) {
            int index;
            Object old = this.array[index = (found << 1) + 1];
            array[index] = value;
            return (V) old;
        }
        int index = ~found;
        // Grows only when full: fewer than 4 entries give capacity 4, 4 to 7 entries give 8, and
        // from 8 entries it grows by half, for example 8 to 12 and 12 to 18.
        if (oldSize >= hashes.length) {
            int newCapacity = 4;
            if (oldSize >= 8) {
                newCapacity = oldSize + (oldSize >> 1);
            } else if (oldSize >= 4) {
                newCapacity = 8;
            }
            Object[] oldArray = array;
            int[] oldHashes = hashes;
            allocArrays(newCapacity);
            if (oldSize != size) {
                throw new ConcurrentModificationException();
            }
            // Copies the whole old arrays, which are full at this point, then frees them; the
            // initial empty pair has length 0 and is never pooled.
            if (hashes.length > 0) {
                System.arraycopy(oldHashes, 0, hashes, 0, oldHashes.length);
                System.arraycopy(oldArray, 0, array, 0, oldArray.length);
            }
            freeArrays(oldHashes, oldArray, oldSize);
        }
        // Opens slot index by shifting later entries up one place. In size - index << 1 the
        // subtraction happens first, so size - index pairs are moved.
        if (index < oldSize) {
            System.arraycopy(hashes, index, hashes, index + 1, oldSize - index);
            System.arraycopy(array, index << 1, array, index + 1 << 1, size - index << 1);
        }
        // Writes the new entry only if no other thread changed size and index fits; otherwise it
        // throws.
        if (oldSize == size && index < hashes.length) {
            hashes[index] = hash;
            array[index << 1] = key;
            array[(index << 1) + 1] = value;
            ++size;
            return null;
        }
        throw new ConcurrentModificationException();
    }

    /**
     * A key mapped to null counts as absent here, so its value is replaced.
     */
    public V putIfAbsent(K key, V value) {
        Object ret = get(key);
        if (ret == null) {
            return put(key, value);
        }
        return (V) ret;
    }


    /**
     * Returns null both when the key is missing and when its value was null.
     */
    public V remove(Object dev) {
        int idx = indexOfKey(dev);
        if (idx >= 0) {
            return removeAt(idx);
        }
        return null;
    }

    /**
     * Returns null when the key is missing; it never inserts.
     */
    public V replace(K key, V value) {
        int i = this.indexOfKey(key);
        if(i >= 0) {
            return this.setValueAt(i, value);
        }
        return null;
    }

    public int size() {
        return size;
    }

    @Override
    public String toString() {
        if (this.isEmpty()) {
            return "{}";
        }
        // The builder starts at an estimated 28 characters per entry. A key or value that is this
        // map itself prints as "(this Map)", so toString does not recurse endlessly.
        StringBuilder buffer = new StringBuilder(this.size * 28);
        buffer.append('{');
        int n = 0;
        while (n < this.size) {
            if (n > 0) {
                buffer.append(", ");
            }
            Object key = this.keyAt(n);
            if (key != this) {
                buffer.append(key);
            } else {
                buffer.append("(this Map)");
            }
            buffer.append('=');
            Object value = this.valueAt(n);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
            ++n;
        }
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * Removes the key only if its current value equals value, with null matching null, and reports
     * whether it removed anything.
     */
    public boolean remove(Object obj, Object value) {
        int i = this.indexOfKey(obj);
        if(i >= 0) {
            Object v = this.valueAt(i);
            if(value == v || value != null && value.equals(v)) {
                this.removeAt(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Sets newValue only if the current value equals old, treating two nulls as equal.
     */
    public boolean replace(K key, V old, V newValue) {
        int i = this.indexOfKey(key);
        if(i >= 0) {
            Object v = this.valueAt(i);
            if(v == old || old != null && old.equals(v)) {
                this.setValueAt(i, newValue);
                return true;
            }
        }

        return false;
    }
}
