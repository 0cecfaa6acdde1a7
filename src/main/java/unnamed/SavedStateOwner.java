/*
 * A ConfigProvider that also supplies a SavedStateRegistry.
 */
package unnamed;

import androidx.savedstate.SavedStateRegistry;

public interface SavedStateOwner extends ConfigProvider {
    SavedStateRegistry getSavedStateRegistry();
}
