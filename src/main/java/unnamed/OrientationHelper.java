package unnamed;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Helper that gives access to the layout values of a layout manager along one orientation,
 * either horizontal or vertical.
 */
public abstract class OrientationHelper {

    /**
     * The layout manager every value is read from; it is fixed for the helper's lifetime.
     */
    public final RecyclerView.LayoutManager layoutManager;

    /**
     * Integer.MIN_VALUE marks that saveTotalSpace has not run yet, and getTotalSpaceChange then
     * reports 0.
     */
    public int lastKnownSize = Integer.MIN_VALUE;

    /**
     * Scratch rect shared by getDecoratedStartRect and getDecoratedEndRect. Each call overwrites
     * it, so read the wanted edge before the next call.
     */
    public final Rect tempRect = new Rect();

    public OrientationHelper(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * @param layoutManager The LayoutManager to attach to.
     * @param orientation   The orientation to be used, 0 for horizontal or 1 for vertical.
     * @return A new {@link OrientationHelper}
     */
    public static OrientationHelper createOrientationHelper(
            RecyclerView.LayoutManager layoutManager, int orientation) {
        // Only 0 and 1 are accepted; any other value falls through to the exception.
        switch (orientation) {
            case 0:
                return createHorizontalHelper(layoutManager);
            case 1:
                return createVerticalHelper(layoutManager);
        }
        throw new IllegalArgumentException("invalid orientation");
    }

    /**
     * Creates an OrientationHelper for the horizontal orientation.
     *
     * @param layoutManager The LayoutManager to attach to.
     * @return A new {@link OrientationHelper}
     */
    public static OrientationHelper createHorizontalHelper(
            RecyclerView.LayoutManager layoutManager) {
        // Horizontal implementation. Start, end and measurement use the left and right margins,
        // and the "other" values use top and bottom.
        return new OrientationHelper(layoutManager) {
            @Override
            public int getEndAfterPadding() {
                // Same as getEnd() minus getEndPadding(), e.g. 1080 - 24 = 1056.
                return layoutManager.getWidth() - layoutManager.getPaddingRight();
            }

            @Override
            public int getEnd() {
                return layoutManager.getWidth();
            }

            @Override
            public void offsetChildren(int amount) {
                layoutManager.offsetChildrenHorizontal(amount);
            }

            @Override
            public int getEndPadding() {
                return layoutManager.getPaddingRight();
            }

            @Override
            public int getDecoratedMeasurement(View view) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        view.getLayoutParams();
                // getDecoratedMeasuredWidth(view) plus both horizontal margins, e.g. 100 + 8 + 12 = 120.
                return layoutManager.getDecoratedMeasuredWidth(view) + params.leftMargin
                        + params.rightMargin;
            }

            @Override
            public int getDecoratedMeasurementInOther(View view) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        view.getLayoutParams();
                return layoutManager.getDecoratedMeasuredHeight(view) + params.topMargin
                        + params.bottomMargin;
            }

            @Override
            public int getDecoratedEnd(View view) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        view.getLayoutParams();
                // Only the trailing margin is added here and only the leading one is subtracted in
                // getDecoratedStart, so end minus start covers both margins.
                return layoutManager.getDecoratedRight(view) + params.rightMargin;
            }

            @Override
            public int getDecoratedStart(View view) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        view.getLayoutParams();
                return layoutManager.getDecoratedLeft(view) - params.leftMargin;
            }

            @Override
            public int getDecoratedEndRect(View view) {
                // getTransformedBoundingBox is handed tempRect and the right edge is read back; getDecoratedStartRect
                // makes the same call and reads the left edge.
                layoutManager.getTransformedBoundingBox(view, true, tempRect);
                return tempRect.right;
            }

            @Override
            public int getDecoratedStartRect(View view) {
                layoutManager.getTransformedBoundingBox(view, true, tempRect);
                return tempRect.left;
            }

            @Override
            public int getModeInOther() {
                // The two mode values are the same as in the vertical helper, swapped between
                // getMode and getModeInOther.
                return layoutManager.getHeightMode();
            }

            @Override
            public int getMode() {
                return layoutManager.getWidthMode();
            }

            @Override
            public int getStartAfterPadding() {
                return layoutManager.getPaddingLeft();
            }

            @Override
            public int getTotalSpace() {
                // Same as getEnd() - getStartAfterPadding() - getEndPadding(), e.g. 1080 - 16 - 24
                // = 1040.
                return layoutManager.getWidth() - layoutManager.getPaddingLeft() - layoutManager.getPaddingRight();
            }
        };
    }

    /**
     * Returns the end of the layout minus the end padding.
     */
    public abstract int getEndAfterPadding();

    /**
     * Returns the end of the View including its decoration and margin.
     *
     * @param view The view element to check
     * @return The end of the View after its decoration and margins
     */
    public abstract int getDecoratedEnd(View view);

    /**
     * Returns the start of the View including its decoration and margin.
     *
     * @param view The view element to check
     * @return The start of the View after its decoration and margins
     */
    public abstract int getDecoratedStart(View view);

    public abstract int getModeInOther();

    /**
     * Returns the end of the layout.
     */
    public abstract int getEnd();

    /**
     * Returns the end padding of the layout.
     */
    public abstract int getEndPadding();

    /**
     * Offsets all children's positions by the given amount.
     */
    public abstract void offsetChildren(int amount);

    public abstract int getMode();

    /**
     * Returns the start of the layout after its start padding.
     */
    public abstract int getStartAfterPadding();

    /**
     * Returns the size of the layout without its padding.
     */
    public abstract int getTotalSpace();

    /**
     * Returns the end of the view's transformed bounds including decoration in this
     * orientation.
     *
     * @param view The view element to check
     * @return The end of the view in this orientation
     */
    public abstract int getDecoratedEndRect(View view);

    /**
     * Returns the start of the view's transformed bounds including decoration in this
     * orientation.
     *
     * @param view The view element to check
     * @return The start of the view in this orientation
     */
    public abstract int getDecoratedStartRect(View view);

    /**
     * Returns the decorated (including decor and margins) size of the view in
     * this orientation.
     *
     * @param view The view element to check
     * @return The size of the view including decor and margins in this orientation
     */
    public abstract int getDecoratedMeasurement(View view);

    /**
     * Returns the decorated (including decor and margins) size of the view in
     * the perpendicular orientation.
     *
     * @param view The view element to check
     * @return The size of the view including decor and margins in
     * the perpendicular orientation
     */
    public abstract int getDecoratedMeasurementInOther(View view);

    /**
     * Returns the change of the total space since the last call to {@link
     * #saveTotalSpace()}, or 0 if it was never called.
     */
    public int getTotalSpaceChange() {
        // Example: saved 1000, now 1200, change 200. A saved total space of Integer.MIN_VALUE is
        // indistinguishable from never saved and also yields 0.
        return Integer.MIN_VALUE == lastKnownSize ? 0 : getTotalSpace() - lastKnownSize;
    }

    /**
     * Records the total space. Subsequent calls to {@link #getTotalSpaceChange()} will
     * be calculated with respect to this one.
     */
    public void saveTotalSpace() {
        lastKnownSize = getTotalSpace();
    }

    /**
     * Creates an OrientationHelper for the vertical orientation.
     *
     * @param layoutManager The LayoutManager to attach to.
     * @return A new {@link OrientationHelper}
     */
    public static OrientationHelper createVerticalHelper(
            RecyclerView.LayoutManager layoutManager) {
        // Vertical implementation, mirroring the horizontal one: top and bottom margins in this
        // orientation, left and right in the other.
        return new OrientationHelper(layoutManager) {
            @Override
            public int getEndAfterPadding() {
                return layoutManager.getHeight()
                        - layoutManager.getPaddingBottom();
            }

            @Override
            public int getEnd() {
                return layoutManager.getHeight();
            }

            @Override
            public void offsetChildren(int amount) {
                layoutManager.offsetChildrenVertical(amount);
            }

            @Override
            public int getEndPadding() {
                return layoutManager.getPaddingBottom();
            }

            @Override
            public int getDecoratedMeasurement(View view) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        view.getLayoutParams();
                return layoutManager.getDecoratedMeasuredHeight(view)
                        + params.topMargin + params.bottomMargin;
            }

            @Override
            public int getDecoratedMeasurementInOther(View view) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        view.getLayoutParams();
                return layoutManager.getDecoratedMeasuredWidth(view)
                        + params.leftMargin + params.rightMargin;
            }

            @Override
            public int getDecoratedEnd(View view) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        view.getLayoutParams();
                // Only the bottom margin is added; getDecoratedStart subtracts only the top
                // margin.
                return layoutManager.getDecoratedBottom(view)
                        + params.bottomMargin;
            }

            @Override
            public int getDecoratedStart(View view) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        view.getLayoutParams();
                return layoutManager.getDecoratedTop(view) - params.topMargin;
            }

            @Override
            public int getDecoratedEndRect(View view) {
                layoutManager.getTransformedBoundingBox(view, true, tempRect);
                return tempRect.bottom;
            }

            @Override
            public int getDecoratedStartRect(View view) {
                layoutManager.getTransformedBoundingBox(view, true, tempRect);
                return tempRect.top;
            }

            @Override
            public int getModeInOther() {
                // Swapped relative to the horizontal helper: getWidthMode is this helper's "other"
                // mode and getHeightMode its own.
                return layoutManager.getWidthMode();
            }

            @Override
            public int getMode() {
                return layoutManager.getHeightMode();
            }

            @Override
            public int getStartAfterPadding() {
                return layoutManager.getPaddingTop();
            }

            @Override
            public int getTotalSpace() {
                // Same as getEnd() - getStartAfterPadding() - getEndPadding(), e.g. 1920 - 40 - 60
                // = 1820.
                return layoutManager.getHeight()
                        - layoutManager.getPaddingTop() - layoutManager.getPaddingBottom();
            }
        };
    }
}
