/*
 * Lays out and draws one base bitmap so that it keeps its aspect ratio inside the view's padding.
 * onMeasure asks subclasses for the bitmap's pixel size and the size limits. It sizes the view to
 * the bitmap plus padding, then shrinks one side so the content area matches the bitmap's ratio.
 * onDraw gets the fit factor from getPictureScaling and draws the bitmap centred through
 * drawScaledBitmap. It stores the drawn rectangle in baseBitmapRect, which subclasses read through
 * getBaseBitmapRect to place overlays on the bitmap.
 */
package com.talrorex.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public abstract class DynamicallyResizableView extends View {

    /**
     * Shared by every instance and subclass; the filter flag smooths the bitmap when it is scaled.
     */
    public static final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Set by each onDraw to where the base bitmap landed; null until the first draw.
     */
    public Rect baseBitmapRect = null;

    public DynamicallyResizableView(final Context context) {
        super(context);
    }

    public DynamicallyResizableView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicallyResizableView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * EXACTLY takes the spec size and ignores the cap, AT_MOST takes the smallest of size, spec
     * size and cap, and UNSPECIFIED takes the smaller of size and cap; for size 400, cap 1000 and
     * AT_MOST 300 the result is 300.
     */
    public static int resolveDimension(final int size, int maxSize, final int measureSpec) {
        int result = size;
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = Math.min(size, maxSize);
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(Math.min(size, specSize), maxSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    /**
     * The first check fires when the bitmap at full view width would be too tall, so the width is
     * cut back to fit the height. The second check caps a height whose width would overflow. For a
     * 200x400 bitmap in a 300x300 view, 300*2 > 300 gives width 150 and height 300, so the factor
     * is 300/400 = 0.75.
     */
    public static double computeScale(int bitmapWidth, int bitmapHeight, int viewWidth, int viewHeight) {
        final double bitmapRatio = (double) bitmapHeight / (double) bitmapWidth;
        double width  = viewWidth;
        double height = viewHeight;

        if (width * bitmapRatio > viewHeight) {
            width = height / bitmapRatio;
            height = width * bitmapRatio;
        }

        if (height / bitmapRatio > width) {
            height = width * bitmapRatio;
        }

        return height / (double) bitmapHeight;
    }

    public abstract Bitmap getBaseBitmap();
    public abstract int getBitmapHeight();
    public abstract int getBitmapWidth();

    /**
     * Truncates the scaled size to whole pixels and centres it in the area inside the padding.
     * Returns the rectangle it drew into.
     */
    public final Rect drawScaledBitmap(Canvas canvas, double scaling, Bitmap bitmap) {
        final int scaledBitmapHeight = (int) (bitmap.getHeight() * scaling);
        final int scaledBitmapWidth = (int) (bitmap.getWidth() * scaling);
        final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Integer division leaves an odd spare pixel on the right or bottom: content width 301 and
        // bitmap width 150 give left 75 plus the left padding, and 76 pixels to the right.
        final int left = ((viewWidth - scaledBitmapWidth) / 2) + getPaddingLeft();
        final int top = ((viewHeight - scaledBitmapHeight) / 2) + getPaddingTop();
        final Rect bounds = new Rect(left, top, left + scaledBitmapWidth, top + scaledBitmapHeight);
        drawBitmap(canvas, bitmap, bounds);
        return bounds;
    }

    public void drawBitmap(Canvas canvas, Bitmap bitmap, Rect rect) {
        // A null source rectangle draws the whole bitmap, scaled into rect.
        canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
    }

    public abstract int getMaxHeight();
    public abstract int getMaxWidth();

    /**
     * Before the first draw this returns a new empty rectangle rather than null; after it, it
     * returns the stored rectangle object itself.
     */
    public Rect getBaseBitmapRect() {
        if (baseBitmapRect == null) {
            return new Rect(0, 0, 0, 0);
        } else {
            return baseBitmapRect;
        }
    }

    public double getPictureScaling() {
        return computeScale(getBitmapWidth(), getBitmapHeight(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final double scaling = getPictureScaling();

        final Bitmap baseBitmap = getBaseBitmap();
        // Subclass overlays are placed relative to this rectangle, so it must be stored before
        // they read getBaseBitmapRect in their own onDraw.
        baseBitmapRect = drawScaledBitmap(canvas, scaling, baseBitmap);
    }

    /**
     * @see android.view.View#measure(int, int)
     */
    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // A bitmap size of zero or less counts as 1, so the aspect ratio below never divides by
        // zero.
        final int widthSize = getBitmapWidth() > 0 ? getBitmapWidth() : 1;
        final int heightSize = getBitmapHeight() > 0 ? getBitmapHeight() : 1;

        final boolean resizeWidth = widthSpecMode != MeasureSpec.EXACTLY;
        final boolean resizeHeight = heightSpecMode != MeasureSpec.EXACTLY;

        final float viewAspectRatio = (float) widthSize / heightSize;

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        int finalWidth;
        int finalHeight;

        // With both specs EXACTLY, resolveSizeAndState returns the spec sizes, so the bitmap size
        // and suggested minimum do not change the result.
        if (!resizeWidth && !resizeHeight) {
            finalWidth = Math.max(widthSize + paddingWidth, getSuggestedMinimumWidth());
            finalHeight = Math.max(heightSize + paddingHeight, getSuggestedMinimumHeight());
            finalWidth = resolveSizeAndState(finalWidth, widthMeasureSpec, 0);
            finalHeight = resolveSizeAndState(finalHeight, heightMeasureSpec, 0);
        } else {
            finalWidth = resolveDimension(widthSize + paddingWidth, getMaxWidth(), widthMeasureSpec);
            finalHeight = resolveDimension(heightSize + paddingHeight, getMaxHeight(), heightMeasureSpec);

            if (viewAspectRatio != 0.0f) {
                final float actualViewAspectRatio = (float) (finalWidth - paddingWidth) /
                        (finalHeight - paddingHeight);

                // Only one side changes and it only ever shrinks. Width is tried first, and height
                // is shrunk only if the matching width would exceed the one already chosen. For a
                // 200x400 bitmap with no padding and AT_MOST 300 on both sides, the sizes resolve
                // to 200x300, then width becomes 0.5*300 = 150, giving 150x300.
                if (Math.abs(actualViewAspectRatio - viewAspectRatio) > 0.0000001) {
                    boolean done = false;

                    if (resizeWidth) {
                        int newWidth = (int) (viewAspectRatio * (finalHeight - paddingHeight)) +
                                paddingWidth;

                        if (newWidth <= finalWidth) {
                            finalWidth = newWidth;
                            done = true;
                        }
                    }

                    if (!done && resizeHeight) {
                        int newHeight = (int) ((finalWidth - paddingWidth) / viewAspectRatio) +
                                paddingHeight;
                        if (newHeight <= finalHeight) {
                            finalHeight = newHeight;
                        }
                    }
                }
            }
        }

        setMeasuredDimension(finalWidth, finalHeight);
    }
}
