/*
 * Connects a RecyclerView's accessibility to its layout manager at two levels: the outer delegate
 * handles the list view itself, and ItemDelegate handles item views. Each outer callback first
 * lets the base class act. It then forwards to the layout manager unless adapter updates are
 * pending or no layout manager is set. ItemDelegate keeps a weak map from each item view to the
 * delegate recorded for it by storeOriginalDelegate. Its callbacks use that stored delegate when
 * present and the base behavior otherwise, and node info and actions also involve the layout
 * manager.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The AccessibilityDelegate used by RecyclerView.
 * <p>
 * This class handles basic accessibility actions and delegates them to LayoutManager.
 */
public class RecyclerViewAccessibilityDelegate extends AccessibilityDelegateCompat {
    public final RecyclerView recyclerView;
    /**
     * A single ItemDelegate shared by all item views of this list. It refers back to this outer
     * delegate for the pending-update check and the layout manager.
     */
    public final ItemDelegate itemDelegate;

    public RecyclerViewAccessibilityDelegate(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        AccessibilityDelegateCompat oldDelegate = getItemDelegate();
        if (oldDelegate != null && oldDelegate instanceof ItemDelegate) {
            itemDelegate = (ItemDelegate) oldDelegate;
        } else {
            itemDelegate = new ItemDelegate(this);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);
        // Events from hosts other than a RecyclerView get only the base behavior. While adapter
        // updates are pending, the layout manager's K0 is not called.
        if (host instanceof RecyclerView && !hasPendingAdapterUpdates()) {
            final RecyclerView rv = (RecyclerView) host;
            if (rv.getLayoutManager() != null) {
                rv.getLayoutManager().K0(event);
            }
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // Node info receives the base fields first, and the layout manager's M0 is called on it
        // only when no updates are pending.
        if (hasPendingAdapterUpdates() || recyclerView.getLayoutManager() == null) {
            return;
        }
        final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        lm.M0(info);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Base handling wins: the layout manager's g1 is tried only when the base returns false. A
        // pending update or a missing layout manager leaves the action unhandled.
        if (super.performAccessibilityAction(host, action, args)) {
            return true;
        }

        if (hasPendingAdapterUpdates() || recyclerView.getLayoutManager() == null) {
            return false;
        }

        final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        return lm.g1(action, args);
    }


    /**
     * Returns the {@link AccessibilityDelegateCompat} that is used by the {@link
     * RecyclerViewAccessibilityDelegate} to delegate item specific operations.
     *
     * @see ItemDelegate
     */
    public AccessibilityDelegateCompat getItemDelegate() {
        return itemDelegate;
    }

    /**
     * A true result blocks every layout-manager call in both delegates; the value comes from the
     * RecyclerView's m0.
     */
    public boolean hasPendingAdapterUpdates() {
        return recyclerView.m0();
    }

    /**
     * The default implementation of an ItemDelegate used by RecyclerView.
     * <p>
     * Forwards calls to the delegate originally set on an item view, if there was one.
     *
     * @see RecyclerViewAccessibilityDelegate
     */
    public static class ItemDelegate extends AccessibilityDelegateCompat {
        public final RecyclerViewAccessibilityDelegate recyclerViewDelegate;

        /**
         * Weak keys let item views be collected without explicit removal. Only views passed to
         * storeOriginalDelegate appear here, and removeItemDelegate takes a view out and returns
         * its stored delegate or null.
         */
        public Map<View, AccessibilityDelegateCompat> delegates = new WeakHashMap<>();

        /**
         * Initializes an ItemDelegate with a host RecyclerViewDelegate.
         *
         * @param recyclerViewDelegate The host RecyclerViewDelegate
         */
        public ItemDelegate(RecyclerViewAccessibilityDelegate recyclerViewDelegate) {
            this.recyclerViewDelegate = recyclerViewDelegate;
        }

        /**
         * Each forwarding callback below follows this pattern: use the view's stored delegate if
         * there is one, otherwise the base implementation.
         */
        @Override
        public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            AccessibilityDelegateCompat delegate = delegates.get(host);
            if (delegate != null)
                return delegate.dispatchPopulateAccessibilityEvent(host, event);
            else
                return super.dispatchPopulateAccessibilityEvent(host, event);
        }

        @Override
        public AccessibilityNodeProviderCompat getAccessibilityNodeProvider(View host) {
            AccessibilityDelegateCompat delegate = delegates.get(host);
            if (delegate != null)
                return delegate.getAccessibilityNodeProvider(host);
            else
                return super.getAccessibilityNodeProvider(host);
        }

        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            AccessibilityDelegateCompat delegate = delegates.get(host);
            if (delegate != null)
                delegate.onInitializeAccessibilityEvent(host, event);
            else
                super.onInitializeAccessibilityEvent(host, event);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
            // The layout manager's O0 fills node info first, and then the stored or base delegate
            // adds to it, so a stored delegate runs after O0 and can overwrite what O0 set. When
            // updates are pending or no layout manager exists, only base info is set and the
            // stored delegate is skipped.
            if (!recyclerViewDelegate.hasPendingAdapterUpdates()
                    && recyclerViewDelegate.recyclerView.getLayoutManager() != null) {
                recyclerViewDelegate.recyclerView.getLayoutManager()
                        .O0(host, info);
                AccessibilityDelegateCompat delegate = delegates.get(host);
                if (delegate != null)
                    delegate.onInitializeAccessibilityNodeInfo(host, info);
                else
                    super.onInitializeAccessibilityNodeInfo(host, info);
            } else
                super.onInitializeAccessibilityNodeInfo(host, info);
        }

        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            AccessibilityDelegateCompat delegate = delegates.get(host);
            if (delegate != null)
                delegate.onPopulateAccessibilityEvent(host, event);
            else
                super.onPopulateAccessibilityEvent(host, event);
        }

        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child,
                                                       AccessibilityEvent event) {
            // The lookup uses the parent host, not the child, so it finds only a delegate stored
            // for the ViewGroup itself.
            AccessibilityDelegateCompat delegate = delegates.get(host);
            if (delegate != null)
                return delegate.onRequestSendAccessibilityEvent(host, child, event);
            else
                return super.onRequestSendAccessibilityEvent(host, child, event);
        }

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle args) {
            // While updates are pending, only the base action runs, even if the view has a stored
            // delegate.
            if (recyclerViewDelegate.hasPendingAdapterUpdates()
                    || recyclerViewDelegate.recyclerView.getLayoutManager() == null) {
                return super.performAccessibilityAction(host, action, args);
            }
            AccessibilityDelegateCompat delegate = delegates.get(host);
            if (delegate != null) {
                if (delegate.performAccessibilityAction(host, action, args))
                    return true;
            } else {
                if (super.performAccessibilityAction(host, action, args))
                    return true;
            }
            // Reached only when neither the stored delegate nor the base handled the action; the
            // layout manager's i1 then decides the result.
            return recyclerViewDelegate.recyclerView.getLayoutManager()
                    .i1(host, action, args);
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            AccessibilityDelegateCompat delegate = delegates.get(host);
            if (delegate != null)
                delegate.sendAccessibilityEvent(host, eventType);
            else
                super.sendAccessibilityEvent(host, eventType);
        }

        @Override
        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
            AccessibilityDelegateCompat delegate = delegates.get(host);
            if (delegate != null)
                delegate.sendAccessibilityEventUnchecked(host, event);
            else
                super.sendAccessibilityEventUnchecked(host, event);
        }

        public AccessibilityDelegateCompat removeItemDelegate(View view) {
            return delegates.remove(view);
        }

        public void storeOriginalDelegate(View itemView) {
            AccessibilityDelegateCompat delegate = ViewCompat.getAccessibilityDelegate(itemView);
            // Skips this ItemDelegate itself, because a stored self-reference would make every
            // forwarding call recurse into itself. A view with no delegate gets no entry, and a
            // later call replaces an earlier entry for the same view.
            if (delegate != null && delegate != this)
                delegates.put(itemView, delegate);
        }
    }
}
