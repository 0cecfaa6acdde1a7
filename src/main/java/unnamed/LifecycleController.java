/*
 * Drives a LifecycleRegistry from explicit calls and delivers each event through a Handler, posted
 * at the front of its queue. Only one DispatchRunnable is pending at a time. dispatch first runs
 * any earlier pending runnable on the spot, so events reach the registry in the order they were
 * called, even if the handler has not run them yet.
 */
package unnamed;

import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

public class LifecycleController {

    public static class DispatchRunnable implements Runnable {

        public final LifecycleRegistry registry;
        public final Lifecycle.Event event;
        public boolean dispatched = false;

        public DispatchRunnable(LifecycleRegistry registry, Lifecycle.Event event) {
            this.registry = registry;
            this.event = event;
        }

        @Override
        public void run() {
            // The same runnable can run twice: once directly from dispatch and once from the
            // handler queue. This flag turns the second run into a no-op.
            if (dispatched) {
                return;
            }
            registry.handleLifecycleEvent(event);
            dispatched = true;
        }
    }

    public final LifecycleRegistry registry;
    public final Handler handler;
    public DispatchRunnable pendingDispatch;

    public LifecycleController(ConfigProvider configProvider) {
        registry = new LifecycleRegistry(configProvider);
        handler = new Handler();
    }

    public Lifecycle getLifecycle() {
        return registry;
    }

    public void onStart() {
        dispatch(Lifecycle.Event.ON_START);
    }

    public void onCreate() {
        dispatch(Lifecycle.Event.ON_CREATE);
    }

    /**
     * The second dispatch runs ON_STOP at once and leaves only ON_DESTROY posted.
     */
    public void onStopAndDestroy() {
        dispatch(Lifecycle.Event.ON_STOP);
        dispatch(Lifecycle.Event.ON_DESTROY);
    }

    public void onRestart() {
        dispatch(Lifecycle.Event.ON_START);
    }

    public final void dispatch(Lifecycle.Event event) {
        if (pendingDispatch != null) {
            pendingDispatch.run();
        }
        pendingDispatch = new DispatchRunnable(registry, event);
        handler.postAtFrontOfQueue(pendingDispatch);
    }
}
