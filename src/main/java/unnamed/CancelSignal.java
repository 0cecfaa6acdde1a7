/*
 * Tracks a one-shot cancel flag and passes it on to an optional listener and an optional platform
 * CancellationSignal. All state is guarded by this object's monitor. While cancel2 notifies, it
 * keeps running set to true. setOnCancelListener waits for that flag to clear, so a listener swap
 * never overlaps a notification in progress.
 */
package unnamed;

import android.os.Build;
import android.os.CancellationSignal;

public final class CancelSignal
{
    public boolean cancelled;
    public CancelListener onCancelListener;
    /**
     * Stored as Object and cast to android.os.CancellationSignal only on API 16 or later.
     */
    public Object cancellationSignal;
    public boolean running;

    public void cancel2() {
        CancelListener listener;
        Object cancellationSignal;

        synchronized(this) {
            // Only the first call notifies; each later call returns at once.
            if (this.cancelled) {
                return;
            }
            this.cancelled = true;
            this.running = true;

            listener = this.onCancelListener;
            cancellationSignal = this.cancellationSignal;
        }

        // Notify outside the lock; waiters are released once this is done
        try {
            if (listener != null) {
                listener.onCancel();
            }

            if (cancellationSignal != null && Build.VERSION.SDK_INT >= 16) {
                CancellationSignal signal = (CancellationSignal)cancellationSignal;
                signal.cancel();
            }
        }
        finally {
            // Runs even if a callback throws, so threads blocked in waitForRunning are woken
            // either way.
            synchronized(this) {
                this.running = false;
                this.notifyAll();
            }
        }
    }

    public boolean isCanceled() {
        synchronized(this) {
            return this.cancelled;
        }
    }

    public void setOnCancelListener(CancelListener listener) {
        synchronized(this) {
            this.waitForRunning();
            if (this.onCancelListener == listener) {
                return;
            }
            this.onCancelListener = listener;
            // A non-null listener set after cancellation is called at once, outside the lock;
            // setting the same listener again returned earlier without a call.
            if (!this.cancelled || listener == null) {
                return;
            }
        }

        listener.onCancel();
    }

    /**
     * The caller must hold this monitor, since wait() requires it; interrupts are swallowed and
     * waiting continues.
     */
    public final void waitForRunning() {
        while(this.running) {
            try {
                this.wait();
            } catch (InterruptedException ignored) {
            }
        }

    }

    public interface CancelListener {
        void onCancel();
    }
}
