/*
 * Abstract contract for posting or removing Runnables and reporting whether busy.
 */
package unnamed;

public abstract class TaskScheduler {
    public abstract boolean isBusy();

    public abstract void remove(Runnable runnable);

    public abstract void post(Runnable runnable);
}
