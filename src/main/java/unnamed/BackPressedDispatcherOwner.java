package unnamed;

import androidx.activity.OnBackPressedDispatcher;

public interface BackPressedDispatcherOwner extends ConfigProvider{

    /**
     * Returns the dispatcher that handles back presses.
     */
    OnBackPressedDispatcher getBackPressedDispatcher();
}
