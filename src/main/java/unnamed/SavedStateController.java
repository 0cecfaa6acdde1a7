package unnamed;

import android.os.Bundle;

import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;

/**
 * Class allows to perform save and restore operations for {@link androidx.savedstate.SavedStateRegistry}.
 *
 * After instantiation, you must call {@link #performRestore(Bundle)} or {@link #performSave(Bundle)} according
 * to your needs. {@code performRestore(Bundle)} <strong>must</strong> be called only during owner's initialization stage,
 * see {@link ComponentLifecycle.State#INITIALIZED}.
 */

public final class SavedStateController {

    public final SavedStateOwner owner;
    public final SavedStateRegistry savedStateRegistry;

    public SavedStateController(SavedStateOwner owner) {
        this.owner = owner;
        // Each controller owns its own registry; nothing else creates or replaces it.
        this.savedStateRegistry = new SavedStateRegistry();
    }

    /**
     * Instantiates {@link SavedStateController}, associated with the given {@code owner}.
     *
     * @param owner a {@link SavedStateOwner owner} for this controller.
     *
     * @return an instance of {@link SavedStateController}
     */
    public static SavedStateController create(SavedStateOwner owner) {
        return new SavedStateController(owner);
    }

    /**
     * @return {@link SavedStateRegistry} instance associated with this controller
     */
    public SavedStateRegistry getSavedStateRegistry() {
        return savedStateRegistry;
    }

    /**
     * Restores previously saved state and attach {@link androidx.savedstate.Recreator} to
     * the owner's lifecycle. Call this method only during initialization stage of
     * your owner, see {@link ComponentLifecycle.State#INITIALIZED}.
     *
     * @param savedState A previously stored state or {@code null}
     */
    public void performRestore(Bundle savedState) {
        // Restore is only allowed while the owner is still INITIALIZED, so call this before its
        // lifecycle moves on. A later call throws IllegalStateException.
        ComponentLifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() != ComponentLifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during "
                    + "owner's initialization stage");
        }
        // The Recreator observer is added before the registry restores, so both are attached to
        // the same lifecycle at the same stage.
        lifecycle.addObserver(new Recreator(owner));
        // savedState may be null when there is nothing to restore.
        savedStateRegistry.performRestore(lifecycle, savedState);
    }

    /**
     * Saves state to {@code outBundle}
     *
     * @param outBundle a bundle to store state to.
     */
    public void performSave(Bundle outBundle) {
        // Writes the registry's state into outBundle, which the caller supplies.
        savedStateRegistry.performSave(outBundle);
    }
}
