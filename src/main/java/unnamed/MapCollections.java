/*
 * Adapts a key/value store addressed by index to the java.util Set and Collection interfaces. A
 * subclass implements the abstract index operations, and the key set, values collection and entry
 * set views read and change the store through them. Column 0 of getColumnValue holds keys and
 * column 1 holds values, so views and iterators walk indexes 0 to size2()-1 and pick a column.
 * Removals go through removeAt, and iterators then adjust their own index and size so iteration
 * continues over the shifted entries. Insertion happens only through the entry set's addAll; add
 * on any view throws.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class MapCollections<K, V> {
    /**
     * Cached views, created on the first call to the matching getter and reused after that; each
     * reads the live store through the abstract methods rather than holding a copy.
     */
    public MapCollections<K, V>.EntrySetView entrySet;
    public MapCollections<K, V>.KeySetView keySet;
    public MapCollections<K, V>.ValuesView values;

    /**
     * Walks the collection and stops at the first element that is not a key of the map. Returns
     * true only when every element is a key, and an empty collection yields true.
     */
    public static <K, V> boolean containsAllKeys(Map<K, V> map, Collection<?> collection) {
        Iterator<?> it = collection.iterator();

        Object key;
        do {
            if (!it.hasNext()) {
                return true;
            }

            key = it.next();
        } while(map.containsKey(key));

        return false;
    }

    /**
     * Equality under the Set contract: the same instance, or another Set of equal size that this
     * set fully contains. A NullPointerException or ClassCastException from containsAll counts as
     * not equal.
     */
    public static <T> boolean setEquals(Set<T> set, Object object) {
        if (set == object) {
            return true;
        } else if (object instanceof Set) {
            Set<?> s = (Set)object;

            try {
                return set.size() == s.size() && set.containsAll(s);
            } catch (NullPointerException | ClassCastException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Removes each element of the collection as a key and reports whether the map size changed.
     * Absent or duplicate elements remove nothing.
     */
    public static <K, V> boolean removeAllKeys(Map<K, V> map, Collection<?> collection) {
        int oldSize = map.size();
        Iterator<?> it = collection.iterator();

        while (it.hasNext())
            map.remove(it.next());

        return oldSize != map.size();
    }

    /**
     * Walks the map's own key set and removes, through that iterator, every key the collection
     * lacks. Reports whether the size changed.
     */
    public static <K, V> boolean retainAllKeys(Map<K, V> map, Collection<?> collection) {
        int oldSize = map.size();
        Iterator<K> it = map.keySet().iterator();

        while (it.hasNext()) {
            if (!collection.contains(it.next()))
                it.remove();
        }

        return oldSize != map.size();
    }

    /**
     * Creates the entry set view on the first call; later calls return the same instance.
     */
    public Set<Entry<K, V>> getEntrySet() {
        if (entrySet == null)
            entrySet = new EntrySetView();

        return entrySet;
    }

    public Set<K> getKeySet() {
        if (keySet == null)
            keySet = new KeySetView();

        return keySet;
    }

    public Collection<V> getValues() {
        if (values == null)
            values = new ValuesView();

        return values;
    }

    /**
     * Copies one column into a new array in index order: offset 0 gives keys and offset 1 gives
     * values.
     */
    public Object[] toObjectArray(int offset) {
        int N = size2();
        Object[] result = new Object[N];

        for (int i = 0; i < N; ++i)
            result[i] = getColumnValue(i, offset);

        return result;
    }

    /**
     * Fills the given array with one column when it is large enough; otherwise it allocates a new
     * array of the same component type and exact length. As Collection.toArray requires, a longer
     * array gets null right after the last element. For example, 2 entries copied into a length-5
     * array fill slots 0 and 1 and set slot 2 to null.
     */
    public <T> T[] toTypedArray(T[] array, int offset) {
        int n = size2();

        if (array.length < n)
            array = (T[]) Array.newInstance(array.getClass().getComponentType(), n);

        for (int i = 0; i < n; ++i)
            array[i] = (T) getColumnValue(i, offset);

        if (array.length > n)
            array[n] = null;

        return array;
    }

    /**
     * Index contract for subclasses. size2 counts entries, and getColumnValue reads column 0 (key)
     * or column 1 (value) at an index. The views treat a negative result from indexOfKey or
     * indexOfValue as absent, and their removal loops assume removeAt moves later entries down one
     * index.
     */
    public abstract Map<K, V> getMap();

    public abstract int size2();

    public abstract Object getColumnValue(int index, int offset);

    public abstract int indexOfKey(Object key);

    public abstract int indexOfValue(Object value);

    public abstract void putInternal(K key, V value);

    public abstract void removeAt(int index);

    public abstract V setValueAt(int index, V value);

    public abstract void clear2();

    /**
     * Values as a Collection backed by column 1. remove deletes only the single entry at the index
     * that indexOfValue returns.
     */
    public final class ValuesView implements Collection<V> {
        public ValuesView() {
        }

        @Override
        public boolean add(V object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends V> arg0) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            clear2();
        }

        public boolean contains(Object object) {
            return indexOfValue(object) >= 0;
        }

        /**
         * Stops at the first element not found; an empty collection yields true.
         */
        public boolean containsAll(Collection<?> collection) {
            Iterator<?> it = collection.iterator();

            Object o;
            do {
                if (!it.hasNext()) {
                    return true;
                }

                o = it.next();
            } while(this.contains(o));

            return false;
        }

        public boolean isEmpty() {
            return size2() == 0;
        }

        public Iterator<V> iterator() {
            return new ArrayIterator<>(1);
        }

        public boolean remove(Object object) {
            int index = indexOfValue(object);
            if (index >= 0) {
                removeAt(index);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Walks the indexes upward. After removeAt, the next entry slides into the current slot,
         * so index and length both step back and that slot is checked again. With values [a,b,a]
         * and collection {a}: slot 0 is removed and length becomes 2, slot 0 now holds b and is
         * kept, then slot 1 holds a and is removed, leaving [b].
         */
        public boolean removeAll(Collection<?> collection) {
            int length = size2();
            boolean changed = false;

            for (int index = 0; index < length; ++index) {
                if (collection.contains(getColumnValue(index, 1))) {
                    removeAt(index);
                    --index;
                    --length;
                    changed = true;
                }
            }

            return changed;
        }

        /**
         * Uses the same step-back walk as removeAll, but keeps only the values the collection
         * contains.
         */
        public boolean retainAll(Collection<?> collection) {
            int length = size2();
            boolean changed = false;

            for (int index = 0; index < length; ++index) {
                if (!collection.contains(getColumnValue(index, 1))) {
                    removeAt(index);
                    --index;
                    --length;
                    changed = true;
                }
            }

            return changed;
        }

        public int size() {
            return size2();
        }

        public Object[] toArray() {
            return toObjectArray(1);
        }

        public <T> T[] toArray(T[] array) {
            return toTypedArray(array, 1);
        }
    }

    /**
     * Keys as a Set backed by column 0. Bulk containment, removal and retention delegate to the
     * static helpers on getMap(), while single lookups and removals use indexOfKey.
     */
    public final class KeySetView implements Set<K> {
        public KeySetView() {
        }

        public boolean add(K object) {
            throw new UnsupportedOperationException();
        }

        public boolean addAll(Collection<? extends K> arg0) {
            throw new UnsupportedOperationException();
        }

        public void clear() {
            clear2();
        }

        public boolean contains(Object object) {
            return indexOfKey(object) >= 0;
        }

        public boolean containsAll(Collection<?> collection) {
            return containsAllKeys(getMap(), collection);
        }

        public boolean equals(Object object) {
            return setEquals(this, object);
        }

        /**
         * Sums the key hash codes, with null counting as 0, which matches the Set hashCode
         * contract so equal sets hash alike.
         */
        public int hashCode() {
            int result = 0;

            for(int i = size2() - 1; i >= 0; --i) {
                Object obj = getColumnValue(i, 0);
                result += obj == null ? 0 : obj.hashCode();
            }

            return result;
        }

        public boolean isEmpty() {
            return size2() == 0;
        }

        public Iterator<K> iterator() {
            return new ArrayIterator<>(0);
        }

        public boolean remove(Object object) {
            int index = indexOfKey(object);
            if (index >= 0) {
                removeAt(index);
                return true;
            } else {
                return false;
            }
        }

        public boolean removeAll(Collection<?> collection) {
            return removeAllKeys(getMap(), collection);
        }

        public boolean retainAll(Collection<?> collection) {
            return retainAllKeys(getMap(), collection);
        }

        public int size() {
            return size2();
        }

        public Object[] toArray() {
            return toObjectArray(0);
        }

        public <T> T[] toArray(T[] array) {
            return toTypedArray(array, 0);
        }
    }

    /**
     * Acts as both the iterator and the entry it returns: next advances the shared index and
     * returns this. The returned entry therefore reflects only the current position until the next
     * call to next or remove, and must not be kept. index starts at -1 and size holds the last
     * valid index, so hasNext stays true while another index remains.
     */
    public final class EntryIterator implements Iterator<Entry<K, V>>, Entry<K, V> {
        public int index;
        public int size;
        /**
         * Set by next and cleared by remove. The entry accessors throw while it is false, since
         * the slot has then been removed or not yet reached.
         */
        public boolean canRemove = false;

        public EntryIterator() {
            index = -1;
            size = size2() - 1;
            canRemove = false;
        }

        @Override
        public K getKey() {
            if (!canRemove)
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            else
                return (K) getColumnValue(index, 0);
        }

        @Override
        public V getValue() {
            if (!canRemove)
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            else
                return (V) getColumnValue(index, 1);
        }

        @Override
        public V setValue(V object) {
            if (!canRemove)
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            else
                return setValueAt(index, object);
        }

        /**
         * Matches any Map.Entry by key and value using equality that tolerates null, as the
         * Map.Entry contract requires.
         */
        @Override
        public final boolean equals(Object object) {
            if (!canRemove)
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            if (!(object instanceof Map.Entry))
                return false;
            else {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;
                return ObjectsCompat.safeEquals(entry.getKey(), getColumnValue(index, 0)) && ObjectsCompat.safeEquals(entry.getValue(), getColumnValue(index, 1));
            }
        }

        /**
         * Returns the key hash XOR the value hash, with nulls as 0, which is the Map.Entry
         * formula, so equal entries from other maps hash alike.
         */
        @Override
        public final int hashCode() {
            if (!canRemove)
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");

            Object key = getColumnValue(index, 0);
            Object value = getColumnValue(index, 1);

            return ((key == null) ? 0 : key.hashCode())
                    ^ ((value == null) ? 0 : value.hashCode());
        }

        @Override
        public final String toString() {
            return getKey() + "=" + getValue();
        }

        public boolean hasNext() {
            return index < size;
        }

        @Override
        public Entry<K, V> next() {
            if (!hasNext())
                throw new NoSuchElementException();

            index++;
            canRemove = true;

            return this;
        }

        /**
         * Steps both index and last index back by one, so the entry that slid into the removed
         * slot comes back from the following next. Example: with 3 entries, after the first next
         * index is 0 and size is 2. remove makes them -1 and 1, and next then returns the former
         * second entry at index 0.
         */
        @Override
        public void remove() {
            if (!canRemove)
                throw new IllegalStateException();

            removeAt(index);

            index--;
            size--;
            canRemove = false;
        }
    }

    /**
     * Entries as a Set. Membership finds the key's index and then compares the stored value.
     * Single and bulk removal and both toArray forms throw UnsupportedOperationException.
     */
    public final class EntrySetView implements Set<Entry<K, V>> {
        public EntrySetView() {
        }

        public boolean add(Entry<K, V> object) {
            throw new UnsupportedOperationException();
        }

        /**
         * Inserts each entry through putInternal and reports only whether size2 changed. Entries
         * that leave the count unchanged therefore do not count as a change.
         */
        public boolean addAll(Collection<? extends Entry<K, V>> collection) {
            int oldSize = size2();
            Iterator<? extends Entry<K, V>> it = collection.iterator();

            while (it.hasNext()) {
                Entry<K, V> entry = it.next();
                putInternal(entry.getKey(), entry.getValue());
            }

            return oldSize != size2();
        }

        public void clear() {
            clear2();
        }

        public boolean contains(Object object) {
            if (!(object instanceof Entry)) {
                return false;
            } else {
                Entry<?, ?> entry = (Entry) object;
                int index = indexOfKey(entry.getKey());
                if (index < 0) {
                    return false;
                } else {
                    Object value = getColumnValue(index, 1);
                    return ObjectsCompat.safeEquals(value, entry.getValue());
                }
            }
        }

        public boolean containsAll(Collection<?> collection) {
            Iterator<?> it = collection.iterator();

            Object obj;
            do {
                if (!it.hasNext()) {
                    return true;
                }

                obj = it.next();
            } while(contains(obj));

            return false;
        }

        public boolean equals(Object object) {
            return setEquals(this, object);
        }

        /**
         * Sums key hash XOR value hash over all entries, which is the hashCode a Set of map
         * entries must produce.
         */
        public int hashCode() {
            int result = 0;

            for(int i = size2() - 1; i >= 0; --i) {
                Object key = getColumnValue(i, 0);
                Object value = getColumnValue(i, 1);
                result += (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
            }

            return result;
        }

        public boolean isEmpty() {
            return size2() == 0;
        }

        public Iterator<Entry<K, V>> iterator() {
            return new EntryIterator();
        }

        public boolean remove(Object object) {
            throw new UnsupportedOperationException();
        }

        public boolean removeAll(Collection<?> collection) {
            throw new UnsupportedOperationException();
        }

        public boolean retainAll(Collection<?> collection) {
            throw new UnsupportedOperationException();
        }

        public int size() {
            return size2();
        }

        public Object[] toArray() {
            throw new UnsupportedOperationException();
        }

        public <T> T[] toArray(T[] array) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Iterates one column by index. size is captured at creation and lowered only by this
     * iterator's own remove, so changes made elsewhere during iteration are not tracked.
     */
    public final class ArrayIterator<T> implements Iterator<T> {
        public final int column;
        public int index;
        public int size;
        public boolean canRemove = false;

        public ArrayIterator(int column) {
            this.column = column;
            index = 0;
            size = size2();
            canRemove = false;
        }

        public boolean hasNext() {
            return index < size;
        }

        public T next() {
            if (!hasNext())
                throw new NoSuchElementException();

            Object result = getColumnValue(index, column);
            index++;
            canRemove = true;

            return (T) result;
        }

        /**
         * After next, index points one past the element just returned, so it steps back to that
         * element before removeAt. The following element then slides into that slot and is
         * returned by the next call. Calling remove twice without next throws.
         */
        public void remove() {
            if (!canRemove)
                throw new IllegalStateException();

            index--;
            size--;
            canRemove = false;
            removeAt(index);
        }
    }
}
