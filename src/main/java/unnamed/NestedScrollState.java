/*
 * Tracks which scroll axes are active during nested scrolling. Touch and non-touch scrolls are
 * kept separately, so stopping one type leaves the other type's axes in place.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public class NestedScrollState {
  public int touchAxes, nonTouchAxes;

  /**
   * The view argument is not used.
   */
  public NestedScrollState(ViewGroup view) {}

  public int getAxes() {
    return touchAxes | nonTouchAxes;
  }

  public void onNestedScrollAccepted(View child,
                                     View target,
                                     int axes,
                                     int type) {
    // type 1 is the non-touch scroll type
    if (type == 1)
      nonTouchAxes = axes;
    else
      touchAxes = axes;
  }

  public void onStopNestedScroll(View target, int type) {
    if (type == 1)
      nonTouchAxes = 0;
    else
      touchAxes = 0;
  }
}
