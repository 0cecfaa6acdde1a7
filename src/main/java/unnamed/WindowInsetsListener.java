package unnamed;

import android.view.View;

public interface WindowInsetsListener {
    /**
     * Receives the insets for v and returns the insets to pass on.
     */
    ViewInsets onApplyWindowInsets(View v, ViewInsets insets);
}
