package unnamed;

import android.os.Build;
import android.widget.EdgeEffect;

/**
 * Helper for accessing features in {@link EdgeEffect} in a backwards compatible fashion.
 */
public final class EdgeEffectHelper {
    /**
     * Call {@link EdgeEffect#onPull(float, float)} if available,
     * or fall back to {@link EdgeEffect#onPull(float)} on older devices.
     */
    public static void pullEdge(EdgeEffect edgeEffect, float deltaDistance,
                                float displacement) {
        // The two-argument onPull exists only from Lollipop. Older releases get the distance
        // alone, without where the pull happened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            edgeEffect.onPull(deltaDistance, displacement);
        } else {
            edgeEffect.onPull(deltaDistance);
        }
    }
}
