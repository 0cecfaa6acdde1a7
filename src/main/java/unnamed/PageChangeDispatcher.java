/*
 * Forwards each ViewPager2 page-change event to every registered callback in registration order.
 * The callbacks sit in a plain ArrayList, so they must be added or removed outside a dispatch. If
 * a callback changes the list mid-loop, the iterator's ConcurrentModificationException is rethrown
 * as an IllegalStateException that wraps it.
 */
package unnamed;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * A {@link ViewPager2.OnPageChangeCallback} dispatcher that dispatches events to a list of registered
 * callbacks. Use {@link #addCallback(ViewPager2.OnPageChangeCallback)} and
 * {@link #removeCallback(ViewPager2.OnPageChangeCallback)} to register and unregister callbacks.
 */
public final class PageChangeDispatcher extends ViewPager2.OnPageChangeCallback {
    /**
     * A callback added twice is called twice per event, and removeCallback deletes only its first
     * occurrence.
     */
    public final List<ViewPager2.OnPageChangeCallback> callbacks;

    public PageChangeDispatcher(int initialCapacity) {
        callbacks = new ArrayList<>(initialCapacity);
    }

    @Override
    public void onPageSelected(int position) {
        // The catch turns a list change made by a callback during the loop into an
        // IllegalStateException; callbacks after the failing point do not receive the event.
        try {
            for (ViewPager2.OnPageChangeCallback c : callbacks) {
                c.onPageSelected(position);
            }
        } catch (ConcurrentModificationException e) {
            rethrowConcurrentModification(e);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        try {
            for (ViewPager2.OnPageChangeCallback c : callbacks) {
                c.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        } catch (ConcurrentModificationException e) {
            rethrowConcurrentModification(e);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        try {
            for (ViewPager2.OnPageChangeCallback c : callbacks) {
                c.onPageScrollStateChanged(state);
            }
        } catch (ConcurrentModificationException e) {
            rethrowConcurrentModification(e);
        }
    }

    public void addCallback(ViewPager2.OnPageChangeCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(ViewPager2.OnPageChangeCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Always throws, so a dispatch that hits a concurrent change ends here with the original
     * exception as its cause.
     */
    public final void rethrowConcurrentModification(ConcurrentModificationException parent) {
        throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", parent);
    }
}
