/*
 * A clickable text span that, when tapped, asks its accessibility node to perform the stored
 * action id, passing its own span id in a Bundle under a fixed key so the receiver can tell which
 * span fired.
 */
package unnamed;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibilitySpan extends ClickableSpan {
    public final int spanId;
    public final AccessibilityNodeInfoCompat callback;
    public final int actionId;

    public AccessibilitySpan(int id, AccessibilityNodeInfoCompat callback, int actionId) {
        this.spanId = id;
        this.callback = callback;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View widget) {
        Bundle bundle = new Bundle();
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.callback.performAction(this.actionId, bundle);
    }
}
