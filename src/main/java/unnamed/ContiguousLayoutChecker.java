package unnamed;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Class used to determine whether a RecyclerView is in an "unstable" position where laying out
 * the children may produce a gap.
 */
public final class ContiguousLayoutChecker {
  /**
   * Shared zero-margin params used when a child's layout params carry no margins, so margins then
   * add nothing to its extent.
   */
  public static final ViewGroup.MarginLayoutParams EMPTY_MARGIN_PARAMS =
      new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
  static {
    EMPTY_MARGIN_PARAMS.setMargins(0, 0, 0, 0);
  }
  public LinearLayoutManager layoutManager;

  /**
   * Constructor
   *
   * @param layoutManager layout manager associated with this recycler view
   */
  public ContiguousLayoutChecker(LinearLayoutManager layoutManager) {
    this.layoutManager = layoutManager;
  }

  /**
   * Returns whether the given View or its children contain child view that is currently in
   * a layout transition.
   *
   * @param v view to inspect
   * @return true if the view has a descendant that is still changing location, false otherwise
   */
  public static boolean hasChangingLayoutChild(View v) {
    // Only ViewGroups are inspected; a plain View never counts as changing.
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      LayoutTransition transition = g.getLayoutTransition();
      // Depth-first: stops at the first group in the subtree whose transition reports a layout
      // change.
      if (transition != null && transition.isChangingLayout()) {
        return true;
      }
      int childCount = g.getChildCount();
      for (int i = 0; i < childCount; ++i) {
        if (hasChangingLayoutChild(g.getChildAt(i))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns whether the current RecyclerView children are laid out in a contiguous manner (with no
   * gaps or overlaps) along the scrolling axis.
   *
   * @return true if the view is laid out contiguously, false if layout has a gap
   */
  public final boolean isLaidOutContiguously() {
    int childCount = layoutManager.getChildCount();

    // With no children there is nothing to leave a gap, so an empty layout counts as contiguous.
    if (childCount == 0) {
      return true;
    }

    boolean isHorizontal = layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL;

    // Each row holds a child's start and end along the scroll axis, widened by its margins, e.g.
    // top 100, bottom 250, margins 8 and 8 give [92, 258].
    int[][]arr = new int[childCount][2];
    for (int i = 0; i < childCount; ++i) {
      View v = layoutManager.getChildAt(i);
      if (v == null) {
        throw new IllegalStateException("null view contained in the view hierarchy");
      }
      ViewGroup.MarginLayoutParams params;
      ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
      if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
        params = (ViewGroup.MarginLayoutParams) layoutParams;
      } else {
        params = EMPTY_MARGIN_PARAMS;
      }
      arr[i][0] = (isHorizontal ? v.getLeft() : v.getTop()) - (isHorizontal ? params.leftMargin
          : params.topMargin);
      arr[i][1] =
          (isHorizontal ? v.getRight() : v.getBottom()) + (isHorizontal ? params.rightMargin
              : params.bottomMargin);
    }

    // sort by start coordinate ascending
    Arrays.sort(arr, new Comparator<int[]>() {
      @Override
      public int compare(int[] lhs, int[] rhs) {
        return lhs[0] - rhs[0];
      }
    });

    // make sure that the start coordinate of the right segment is equal to the end coordinate of
    // the left segment
    for (int i = 1; i < childCount; ++i) {
      // Each segment must end exactly where the next begins; any gap or overlap, even one pixel,
      // fails the check.
      if (arr[i - 1][1] != arr[i][0]) {
        return false;
      }
    }

    // finally, make sure that the coordinates fully cover the container view
    int coordSpan = arr[0][1] - arr[0][0];
    return !(arr[0][0] > 0 || arr[childCount - 1][1] < coordSpan);
  }

  /**
   * Returns true if any of the layout's children is in a layout transition state.
   */
  public final boolean anyChildChangingLayout() {
    int childCount = layoutManager.getChildCount();
    for (int i = 0; i < childCount; ++i) {
      if (hasChangingLayoutChild(layoutManager.getChildAt(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns whether the RecyclerView is currently in an unstable state where laying out its
   * subsequent children may produce a gap (e.g. view has children that are being animated).
   *
   * @return true if the View is currently in unstable state, false otherwise
   */
  public boolean isLayoutUnstable() {
    // The result is true only when some child is mid-transition and the layout is either not
    // contiguous or has at most one child.
    boolean contiguousLayout = isLaidOutContiguously();
    // if there's only one child in the RecyclerView, don't worry about it
    return (!(contiguousLayout && layoutManager.getChildCount() > 1)) && anyChildChangingLayout();
  }
}
