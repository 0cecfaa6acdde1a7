package unnamed;

import android.os.Bundle;

/**
 * Callback for result bundles, keyed by request key.
 */
public interface ResultListener {

    // Receives the result bundle delivered for the given request key
    void onResult(String requestKey, Bundle result);
}
