/*
 * Declares a callback that receives a view and an action, with marker action types for drag,
 * swipe, tap, pinch, scroll, fling and hold that share one optional Bundle of extras.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

public interface ActionListener {

    boolean onAction(View view, ActionBase action);

    final class DragAction extends ActionBase {}

    final class SwipeAction extends ActionBase {}

    final class TapAction extends ActionBase {}

    final class PinchAction extends ActionBase {}

    final class ScrollAction extends ActionBase {}

    final class FlingAction extends ActionBase {}

    final class HoldAction extends ActionBase {}

    abstract class ActionBase {

        public Bundle extras;

        public void setExtras(Bundle extras) {
            this.extras = extras;
        }
        
    }
}
