/*
 * A ListView that sends pinch gestures to the row under the pinch and double taps to a registered
 * listener. Both gesture detectors see every touch first. While a pinch runs, and for half a
 * second after it ends, the list consumes touches itself, so a pinch does not turn into a scroll
 * or a click. Rows opt into pinching by implementing OnScaleListener.
 */
package com.talrorex.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ListView;

import unnamed.Logger;

public class ZoomableCellListView extends ListView {
    /**
     * Holds a System.nanoTime deadline, not a past time: touches are swallowed until it passes.
     */
    public long lastInteractionNanos = 0L;
    public ScaleGestureDetector scaleDetector = null;
    public GestureDetector gestureDetector = null;
    public boolean scaling = false;
    /**
     * The pinch x in list coordinates, taken at gesture start; it is -1 until the first pinch
     * begins.
     */
    public float focusX = -1.0f;
    public boolean initialized = false;
    public OnCellDoubleTapListener doubleTapListener = null;
    public final GestureDetector.OnDoubleTapListener doubleTapDetector = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            View v = ZoomableCellListView.this.childAt(x, y);
            if ((v != null) && (ZoomableCellListView.this.doubleTapListener != null)) {
                ZoomableCellListView.this.doubleTapListener.onCellDoubleTap(v);
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
    };
    public final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
        public OnScaleListener scaleTarget;
        public int childIndex = -1;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if ((this.scaleTarget != null) && (ZoomableCellListView.this.focusX >= 0.0f))
                this.scaleTarget.onScale2(ZoomableCellListView.this.focusX, detector.getScaleFactor());
            Logger.debug("Scaling, index: %d getScaleFactor: %2f", this.childIndex, detector.getScaleFactor());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            int x = (int) detector.getFocusX();
            int y = (int) detector.getFocusY();
            View v = ZoomableCellListView.this.childAt(x, y);
            if ((v instanceof OnScaleListener)) {
                this.scaleTarget = ((OnScaleListener) v);
                ZoomableCellListView.this.scaling = true;
                ZoomableCellListView.this.focusX = detector.getFocusX();
                Logger.debug("onScaleBegin, childIndex: %d", this.childIndex);
                return true;
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Logger.debug("onScaleEnd", new Object[0]);
            // keep swallowing touch events briefly after a scale gesture
            ZoomableCellListView.this.lastInteractionNanos = (System.nanoTime() + 500000000L);
            this.childIndex = -1;
            this.scaleTarget = null;
            ZoomableCellListView.this.scaling = false;
        }
    };

    /**
     * pointToPosition gives an adapter position, or -1 off the rows. Subtracting the first visible
     * position turns it into a child index, and getChildAt returns null for indexes outside the
     * children.
     */
    public final View childAt(int x, int y) {
        int childIndex = pointToPosition(x, y) - getFirstVisiblePosition();
        return (SingleTraceView) getChildAt(childIndex);
    }

    public final void initGestures(Context context) {
        if (!initialized) {
            this.scaleDetector = new ScaleGestureDetector(context, this.scaleListener);
            // The plain listener does nothing itself; it only gives the double-tap callbacks
            // something to attach to.
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
            this.gestureDetector.setOnDoubleTapListener(this.doubleTapDetector);
            initialized = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.scaleDetector.onTouchEvent(event);
        this.gestureDetector.onTouchEvent(event);
        event.getAction();
        // Falls through to ListView scrolling and clicks only when no pinch is running or cooling
        // down.
        if ((this.scaling) || (this.lastInteractionNanos > System.nanoTime()))
            return true;
        return super.onTouchEvent(event);
    }

    public void setOnCellDoubleTabListener(OnCellDoubleTapListener listener) {
        this.doubleTapListener = listener;
    }

    public ZoomableCellListView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initGestures(context);
    }

    public ZoomableCellListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures(context);
    }

    public ZoomableCellListView(Context context) {
        super(context);
        initGestures(context);
    }

    public static abstract interface OnCellDoubleTapListener {
        public abstract void onCellDoubleTap(View view);
    }

    /**
     * Implemented by rows that react to pinching.
     */
    public static abstract interface OnScaleListener {
        public abstract void onScale2(float focalPoint, float scaleFactor);
    }

}
