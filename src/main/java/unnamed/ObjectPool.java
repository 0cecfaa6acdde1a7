/*
 * A fixed-capacity stack of instances: test pushes an instance when there is room and reports
 * false when full, while get pops the most recently added instance or returns null when empty.
 * Membership uses identity, so pushing the same object twice throws. The fields are read and
 * written without locking.
 */
package unnamed;

public class ObjectPool<T> implements Chooser<T> {
    public final Object[] items;
    public int size;

    public ObjectPool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }

    items = new Object[maxPoolSize];
    }

    @Override
    public boolean test(T instance) {
		// The scan is linear in the number of pooled items.
		if (isInPool(instance)) {
			throw new IllegalStateException("Already in the pool!");
		}

		final int currentSize = size;
		final Object[] currentItems = items;
		if (currentSize < currentItems.length) {
			currentItems[currentSize] = instance;
			size = currentSize + 1;
			return true;
		} else {
			return false;
		}
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        final int currentSize = size;
        if (currentSize > 0) {
            int newSize = currentSize - 1;

            final Object[] currentItems = items;
            T item = (T) currentItems[newSize];
            // The freed slot is nulled so the pool no longer holds a reference to the returned
            // item.
            currentItems[newSize] = null;
            size = newSize;

            return item;
        }
        return null;
    }

    public final boolean isInPool(T instance) {
		final Object[] currentItems = items;
		for (int i = 0, size = this.size; i < size; i++) {
			if (currentItems[i] == instance) {
				return true;
			}
		}

		return false;
    }
}
