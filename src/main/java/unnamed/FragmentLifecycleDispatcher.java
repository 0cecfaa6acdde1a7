/*
 * Fans fragment lifecycle events out to callbacks registered with one fragment manager and to
 * those of each enclosing manager. Every dispatch method first forwards the event to the
 * dispatcher reached through the parent fragment with onlyRecursive set to true. So ancestors,
 * outermost first, are called before the local callbacks. At ancestor levels only records marked
 * recursive fire, while the manager where the event began calls all of its own. The list is
 * copy-on-write, so callbacks added or removed during a dispatch do not disturb the loop.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.concurrent.CopyOnWriteArrayList;

public class FragmentLifecycleDispatcher {
    public static final class CallbackRecord {
        public final ActivityFragmentManager.FragmentLifecycleCallbacks callback;
        /**
         * When true, the callback also hears events of fragments in nested managers below its own.
         */
        public final boolean recursive;

        public CallbackRecord(ActivityFragmentManager.FragmentLifecycleCallbacks callback, boolean recursive) {
            this.callback = callback;
            this.recursive = recursive;
        }
    }

    public final ActivityFragmentManager host;

    // List of callbacks and whether they should be recursive or not
    public final CopyOnWriteArrayList<CallbackRecord> callbacks = new CopyOnWriteArrayList<>();

    public FragmentLifecycleDispatcher(ActivityFragmentManager fragmentManager) {
        this.host = fragmentManager;
    }

    public void dispatchOnFragmentPreAttached(Fragment f, Bundle savedInstanceState, boolean onlyRecursive) {
        // The recursion stops at a manager with no parent fragment.
        Fragment parent = this.host.getParentFragment();
        if (parent != null) {
            parent.N().getLifecycleDispatcher().dispatchOnFragmentPreAttached(f, savedInstanceState, true);
        }

        for (CallbackRecord cbh : callbacks) {
            // onlyRecursive is false only at the manager where the event began, so every callback
            // there fires. Higher up, only recursive records do.
            if (!onlyRecursive || cbh.recursive) {
                cbh.callback.onFragmentPreAttached(host, f, savedInstanceState);
            }
        }
    }

    public void dispatchOnFragmentAttached(Fragment f, boolean onlyRecursive) {
        // Each level reads its own host's context before notifying ancestors and passes it to its
        // own callbacks.
        Context context = host.getHostHolder().getContext();
        Fragment parent = host.getParentFragment();
        if (parent != null) {
            parent.N().getLifecycleDispatcher().dispatchOnFragmentAttached(f, true);
        }

        for (CallbackRecord cbh : callbacks) {
            if (!onlyRecursive || cbh.recursive) {
                cbh.callback.onFragmentAttached(host, f, context);
            }
        }
    }

    public void dispatchOnFragmentPreCreated(Fragment f, Bundle savedInstanceState, boolean onlyRecursive) {
        Fragment parent = this.host.getParentFragment();
        if (parent != null) {
            parent.N().getLifecycleDispatcher().dispatchOnFragmentPreCreated(f, savedInstanceState, true);
        }

        for (CallbackRecord cbh : callbacks) {
            if (!onlyRecursive || cbh.recursive) {
                cbh.callback.onFragmentPreCreated(host, f, savedInstanceState);
            }
        }
    }

    public void dispatchOnFragmentCreated(Fragment f, boolean onlyRecursive) {
        Fragment parent = this.host.getParentFragment();
        if (parent != null) {
            parent.N().getLifecycleDispatcher().dispatchOnFragmentCreated(f, true);
        }

        for (CallbackRecord cbh : callbacks) {
            if (!onlyRecursive || cbh.recursive) {
                cbh.callback.onFragmentCreated(host, f);
            }
        }
    }

    public void dispatchOnFragmentActivityCreated(Fragment f, boolean onlyRecursive) {
        Fragment parent = this.host.getParentFragment();
        if (parent != null) {
            parent.N().getLifecycleDispatcher().dispatchOnFragmentActivityCreated(f, true);
        }

        for (CallbackRecord cbh : callbacks) {
            if (!onlyRecursive || cbh.recursive) {
                cbh.callback.onFragmentActivityCreated(host, f);
            }
        }
    }

    public void dispatchOnFragmentViewCreated(Fragment f, boolean onlyRecursive) {
        Fragment parent = this.host.getParentFragment();
        if (parent != null) {
            parent.N().getLifecycleDispatcher().dispatchOnFragmentViewCreated(f, true);
        }

        for (CallbackRecord cbh : callbacks) {
            if (!onlyRecursive || cbh.recursive) {
                cbh.callback.onFragmentViewCreated(host, f);
            }
        }
    }

    public void dispatchOnFragmentStarted(Fragment f, boolean onlyRecursive) {
        // As with attach, the callback gets the context of the manager doing the dispatch at this
        // level.
        Context context = host.getHostHolder().getContext();
        Fragment parent = host.getParentFragment();
        if (parent != null) {
            parent.N().getLifecycleDispatcher().dispatchOnFragmentStarted(f, true);
        }

        for (CallbackRecord cbh : callbacks) {
            if (!onlyRecursive || cbh.recursive) {
                cbh.callback.onFragmentStarted(host, f, context);
            }
        }
    }

    /**
     * The bundle is passed through unchanged to every level that fires.
     */
    public void dispatchOnFragmentResumed(Fragment f, Bundle savedInstanceState, boolean onlyRecursive) {
        Fragment parent = this.host.getParentFragment();
        if (parent != null) {
            parent.N().getLifecycleDispatcher().dispatchOnFragmentResumed(f, savedInstanceState, true);
        }

        for (CallbackRecord cbh : callbacks) {
            if (!onlyRecursive || cbh.recursive) {
                cbh.callback.onFragmentResumed(host, f, savedInstanceState);
            }
        }
    }

    public void dispatchOnFragmentPaused(Fragment f, boolean onlyRecursive) {
        Fragment parent = this.host.getParentFragment();
        if (parent != null) {
            parent.N().getLifecycleDispatcher().dispatchOnFragmentPaused(f, true);
        }

        for (CallbackRecord cbh : callbacks) {
            if (!onlyRecursive || cbh.recursive) {
                cbh.callback.onFragmentPaused(host, f);
            }
        }
    }

    public void dispatchOnFragmentStopped(Fragment f, Bundle savedInstanceState, boolean onlyRecursive) {
        Fragment parent = this.host.getParentFragment();
        if (parent != null) {
            parent.N().getLifecycleDispatcher().dispatchOnFragmentStopped(f, savedInstanceState, true);
        }

        for (CallbackRecord cbh : callbacks) {
            if (!onlyRecursive || cbh.recursive) {
                cbh.callback.onFragmentStopped(host, f, savedInstanceState);
            }
        }
    }

    public void dispatchOnFragmentSaveInstanceState(Fragment f, boolean onlyRecursive) {
        Fragment parent = this.host.getParentFragment();
        if (parent != null) {
            parent.N().getLifecycleDispatcher().dispatchOnFragmentSaveInstanceState(f, true);
        }

        for (CallbackRecord cbh : callbacks) {
            if (!onlyRecursive || cbh.recursive) {
                cbh.callback.onFragmentSaveInstanceState(host, f);
            }
        }
    }

    public void dispatchOnFragmentViewDestroyed(Fragment f, boolean onlyRecursive) {
        Fragment parent = this.host.getParentFragment();
        if (parent != null) {
            parent.N().getLifecycleDispatcher().dispatchOnFragmentViewDestroyed(f, true);
        }

        for (CallbackRecord cbh : callbacks) {
            if (!onlyRecursive || cbh.recursive) {
                cbh.callback.onFragmentViewDestroyed(host, f);
            }
        }
    }

    /**
     * Forwards the created view and saved state unchanged up the parent chain before notifying
     * local callbacks.
     */
    public void dispatchOnFragmentViewCreatedWithView(Fragment f, View view, Bundle savedInstanceState, boolean onlyRecursive) {
        Fragment parent = this.host.getParentFragment();
        if (parent != null) {
            parent.N().getLifecycleDispatcher().dispatchOnFragmentViewCreatedWithView(f, view, savedInstanceState, true);
        }

        for (CallbackRecord cbh : callbacks) {
            if (!onlyRecursive || cbh.recursive) {
                cbh.callback.onFragmentViewCreatedWithView(host, f, view, savedInstanceState);
            }
        }
    }

    public void dispatchOnFragmentDestroyed(Fragment f, boolean onlyRecursive) {
        Fragment parent = this.host.getParentFragment();
        if (parent != null) {
            parent.N().getLifecycleDispatcher().dispatchOnFragmentDestroyed(f, true);
        }

        for (CallbackRecord cbh : callbacks) {
            if (!onlyRecursive || cbh.recursive) {
                cbh.callback.onFragmentDestroyed(host, f);
            }
        }
    }

    /**
     * Register a {@link ActivityFragmentManager.FragmentLifecycleCallbacks} callback for lifecycle events of fragments
     *
     * @param callback The FragmentLifecycleCallbacks to register
     * @param recursive Whether the fragment details should continue to be reported
     *                  in child FragmentManager
     */
    public void register(ActivityFragmentManager.FragmentLifecycleCallbacks callback, boolean recursive) {
        // Duplicates are not checked, so registering the same callback twice adds two records that
        // both fire.
        this.callbacks.add(new CallbackRecord(callback, recursive));
    }

    /**
     * Unregister a previously registered {@link ActivityFragmentManager.FragmentLifecycleCallbacks} callback
     *
     * @param callback The FragmentLifecycleCallbacks to unregister
     */
    public void unregister(ActivityFragmentManager.FragmentLifecycleCallbacks callback) {
        // Removes only the first record whose callback is the same object, compared by identity
        // rather than equals. A callback added twice stays registered once.
        synchronized (this.callbacks) {
            int size = this.callbacks.size();
            for (int i = 0; i < size; i++) {
                ActivityFragmentManager.FragmentLifecycleCallbacks found = this.callbacks.get(i)
                        .callback;
                if (found == callback) {
                    this.callbacks.remove(i);
                    break;
                }
            }
        }
    }
}
