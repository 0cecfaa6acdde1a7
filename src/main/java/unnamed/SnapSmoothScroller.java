/*
 * Smooth-scrolls a RecyclerView to a target position and snaps the target into view. Until the
 * target is laid out, onSeekTargetStep counts down remainingDx and remainingDy, and once both
 * reach zero, seekTarget schedules another linear run toward it. When the target is found,
 * onTargetFound measures its distance from the padded edges and ends with a decelerating scroll.
 * targetVector is set by seekTarget and cleared in onStop, and it gives the snap direction.
 */
package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.RecyclerView;

public class SnapSmoothScroller extends RecyclerView.SmoothScroller {
    private static final float MILLISECONDS_PER_INCH = 25.0f;
    public int remainingDx = 0;
    public int remainingDy = 0;

    public PointF targetVector;
    public final DisplayMetrics displayMetrics;
    public final LinearInterpolator linearInterpolator = new LinearInterpolator();
    public final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    public boolean speedCalculated = false;
    public float speedPerPixel;

    public SnapSmoothScroller(Context context) {
        this.displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        remainingDy = 0;
        remainingDx = 0;
        targetVector = null;
    }

    public final float getSpeedPerPixel() {
        if (!this.speedCalculated) {
            speedPerPixel = this.computeSpeedPerPixel(displayMetrics);
            this.speedCalculated = true;
        }
        return this.speedPerPixel;
    }

    @Override
    public void onTargetFound(View targetView, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
        // The direction of the last seek vector is the snap preference: toward the end aligns the
        // view's end, toward the start aligns its start, and with no vector yet the view makes
        // only the minimal move.
        int dx = this.getHorizontalSnapDelta(targetView, getHorizontalDirection());
        int dy = this.getVerticalSnapDelta(targetView, getVerticalDirection());

        // Euclidean distance; dx 300 and dy 400 give 500.
        int distance = (int) Math.sqrt(dx * dx + dy * dy);

        int time = this.getDecelerationTime(distance);
        // A zero distance gives a zero time, so no final action is set.
        if (time > 0) {
            // Negated because the delta is how far the view must move, and the content moves
            // opposite to the scroll.
            action.update(-dx, -dy, time, decelerateInterpolator);
        }
    }

    @Override
    public void onSeekTargetStep(int dx, int dy, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
        if (this.getChildCount() == 0) {
            this.stop();
            return;
        }
        this.remainingDx = this.reduceTowardZero(this.remainingDx, dx);
        this.remainingDy = this.reduceTowardZero(this.remainingDy, dy);
        // The next seek step is issued only once both axes are used up.
        if (this.remainingDx == 0 && this.remainingDy == 0) {
            this.seekTarget(action);
        }
    }

    public void seekTarget(RecyclerView.SmoothScroller.Action action) {
        PointF vector;
        // The base class returns null when the layout manager provides no scroll vector, which
        // leads to the jump below.
        vector = this.computeScrollVectorForPosition(this.getTargetPosition());
        if (vector != null && (vector.x != 0 || vector.y != 0)) {
            this.normalize(vector);
            this.targetVector = vector;
            // Runs 10000 px along the unit vector; a vector of (0, 1) sets remainingDy to 10000
            // and remainingDx to 0.
            this.remainingDx = (int) (10000.0F * vector.x);
            this.remainingDy = (int) (10000.0F * vector.y);
            // At 160 dpi this is ceil(10000 * 0.15625) = 1563 ms, and 1875 ms after the 1.2
            // stretch.
            int time = this.getScrollTime(10000);
            // Aim 20% past the interim target so the scroll keeps moving until the target view is laid out
            int dx = (int) ((float) this.remainingDx * 1.2F);
            int dy = (int) ((float) this.remainingDy * 1.2F);
            int clampedTime = (int) ((float) time * 1.2F);
            action.update(dx, dy, clampedTime, this.linearInterpolator);
        } else {
            action.jumpTo(this.getTargetPosition());
            this.stop();
        }
    }

    /**
     * Subtracts difference but returns 0 once the sign flips or value is 0; value 100 with
     * difference 30 gives 70, and value 20 with difference 30 gives 0.
     */
    public final int reduceTowardZero(int value, int difference) {
        int intermediate = value - difference;
        return value * intermediate > 0 ? intermediate : 0;
    }

    /**
     * Returns how far the view must shift to fit the box: -1 aligns starts, 1 aligns ends, and 0
     * moves only if needed; a view at 50..250 in a box at 0..200 with preference 0 gives -50.
     */
    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        switch (snapPreference) {
            case 0: {
                int diff1 = boxStart - viewStart;
                if (diff1 > 0) {
                    return diff1;
                }

                int diff2 = boxEnd - viewEnd;
                if (diff2 < 0) {
                    return diff2;
                }

                return 0;
            }

            case -1: {
                return boxStart - viewStart;
            }

            case 1: {
                return boxEnd - viewEnd;
            }
        }

        throw new IllegalArgumentException("snap preference should be one of the constants defined in SmoothScroller, starting with SNAP_");
    }

    /**
     * Returns 0 with no layout manager or when its canScrollHorizontally() check fails. Margins
     * widen the view's span so they also end up inside the box.
     */
    public int getHorizontalSnapDelta(View view, final int snapPreference) {
        final RecyclerView.LayoutManager layoutManager = this.getLayoutManager();
        if (layoutManager == null || !layoutManager.canScrollHorizontally()) {
            return 0;
        } else {
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            return this.calculateDtToFit(
                layoutManager.getDecoratedLeft(view) - params.leftMargin,
                layoutManager.getDecoratedRight(view) + params.rightMargin,
                layoutManager.getPaddingLeft(),
                layoutManager.getWidth() - layoutManager.getPaddingRight(),
                snapPreference
            );
        }
    }

    public int getVerticalSnapDelta(View view, final int snapPreference) {
        RecyclerView.LayoutManager layoutManager = this.getLayoutManager();
        if (layoutManager == null || !layoutManager.canScrollVertically()) {
            return 0;
        } else {
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            return this.calculateDtToFit(
                layoutManager.getDecoratedTop(view) - params.topMargin,
                layoutManager.getDecoratedBottom(view) + params.bottomMargin,
                layoutManager.getPaddingTop(),
                layoutManager.getHeight() - layoutManager.getPaddingBottom(),
                snapPreference
            );
        }
    }

    public float computeSpeedPerPixel(final DisplayMetrics displayMetrics) {
        // Milliseconds per pixel; at 160 dpi this is 0.15625.
        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
    }

    public int getScrollTime(final int forPixels) {
        // Rounded up, so any nonzero distance takes at least 1 ms; the sign is ignored.
        return (int) Math.ceil(Math.abs(forPixels) * this.getSpeedPerPixel());
    }

    public int getDecelerationTime(final int forPixels) {
        final int scrollTime = this.getScrollTime(forPixels);
        // Stretches the linear time by dividing it by 0.3356; 100 ms becomes 298.
        return (int) Math.ceil(scrollTime / 0.3356);
    }

    /**
     * Sign of the seek vector's y component, or 0 when there is no vector or the component is
     * zero.
     */
    public int getVerticalDirection() {
        if (this.targetVector != null) {
            final float targetY = this.targetVector.y;
            if (targetY != 0) {
                return targetY > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    public int getHorizontalDirection() {
        if (this.targetVector != null) {
            final float targetX = this.targetVector.x;
            if (targetX != 0) {
                return targetX > 0 ? 1 : -1;
            }
        }
        return 0;
    }
}
