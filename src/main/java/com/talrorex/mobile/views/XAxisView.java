/*
 * Draws the time axis under the traces: a baseline, second ticks and clock labels for the range
 * set through setRange, or a centered no-signals message when the range is empty. Rendering goes
 * into a cached bitmap, which onDraw rebuilds only when the range or the graph width changes and
 * then copies to the screen. A read-write lock keeps setRange from altering the range while a
 * rebuild reads it.
 */
package com.talrorex.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.talrorex.mobile.us.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import unnamed.ByteUtils;
import androidx.core.content.ContextCompat;

public class XAxisView extends View {
    public int minorTickLength = 0;
    public int majorTickLength = 0;
    public int leftMargin = 0;
    public int labelSpacing = 0;
    public final Paint axisPaint = new Paint();
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bitmapPaint = new Paint();
    public final Paint noSignalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Rect textBounds = new Rect();
    public boolean initialized = false;
    public long rangeStart = 0;
    public long rangeEnd = 0;
    public boolean needsRedraw = true;
    public int cachedWidth = 0;
    public Bitmap cacheBitmap = null;
    public final Canvas cacheCanvas = new Canvas();
    public int textHeight = 0;
    public int backgroundColor = 0;
    public String noSignalsText;
    public int minLabelSpacing = 0;
    public final ReentrantReadWriteLock rangeLock = new ReentrantReadWriteLock();

    /**
     * Maps pos in 0..1 onto the microsecond range and rounds to whole seconds. It then subtracts
     * the default zone's offset so the calendar's fields read the UTC time of day. With start 0,
     * end 60,000,000 and pos 0.5, the timestamp is 30,000,000, or 30 seconds; a zone one hour
     * ahead shifts it back 3600 seconds.
     */
    public static Calendar timeAt(long rangeStart, long rangeEnd, double pos) {
        Calendar time = Calendar.getInstance();
        long timestamp = rangeStart + ((long) ((rangeEnd - rangeStart) * pos));
        timestamp = Math.round(timestamp / 1000000.0);
        time.setTimeInMillis(timestamp * 1000);
        TimeZone tz = TimeZone.getDefault();
        int gmtOffset = (-tz.getOffset(time.getTimeInMillis())) / 1000;
        time.add(Calendar.SECOND, gmtOffset);
        return time;
    }

    /**
     * Sizes are converted from dp once; the guard keeps repeated constructor calls from redoing
     * it.
     */
    public final void initView(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        this.axisPaint.setColor(Color.BLACK);
        this.labelPaint.setColor(Color.BLACK);
        this.labelPaint.setTextSize(ByteUtils.dpToPx(context, 10.0f));
        this.backgroundColor = ContextCompat.getColor(context, R.color.trace_bg_color);
        setBackgroundColor(this.backgroundColor);
        this.minorTickLength = ByteUtils.dpToPx(context, 5.0f);
        this.majorTickLength = ByteUtils.dpToPx(context, 10.0f);
        this.minLabelSpacing = ByteUtils.dpToPx(context, 60.0f);
        // Matches the traces' y-axis width so the ticks line up with the plotted data.
        this.leftMargin = SingleTraceView.getYAxisWidth(context);
        this.labelSpacing = ByteUtils.dpToPx(context, 3.0f);
        this.rangeEnd = 0L;
        this.rangeStart = 0L;
        Rect bounds = new Rect();
        // The bounds of the digits and colon give the label height that onMeasure reserves for two
        // rows.
        this.labelPaint.getTextBounds("0123456789:", 0, 11, bounds);
        this.textHeight = bounds.height();
        this.noSignalsText = context.getString(R.string.no_signals_indicator);
        this.noSignalPaint.setColor(Color.BLACK);
        this.noSignalPaint.setTextSize(ByteUtils.dpToPx(context, 10.0f));
        this.noSignalPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * An unchanged range leaves needsRedraw alone, so the cached bitmap is reused.
     */
    public void setRange(long rangeStart, long rangeEnd) {
        this.rangeLock.writeLock().lock();
        try {
            if (rangeEnd != this.rangeEnd || rangeStart != this.rangeStart)
                this.needsRedraw = true;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        } finally {
            this.rangeLock.writeLock().unlock();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int graphWidth = getWidth() - this.leftMargin;
        // Rebuilds on the first draw, after a range change, or when the width changes.
        if ((this.cacheBitmap == null) || (this.needsRedraw) || (this.cachedWidth != graphWidth)) {
            this.cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            this.cacheBitmap.setHasAlpha(false);
            this.cacheBitmap.eraseColor(this.backgroundColor);
            this.cacheCanvas.setBitmap(this.cacheBitmap);
            Canvas canvas2 = this.cacheCanvas;
            this.rangeLock.readLock().lock();
            try {
                // A rangeEnd that is not above rangeStart, as with the 0/0 range, falls through to
                // the no-signals text.
                if (this.rangeEnd > this.rangeStart) {
                    int startX = this.leftMargin;
                    int endX = startX + graphWidth;
                    canvas2.drawLine(startX, 0.0f, endX - 1, 0.0f, this.axisPaint);
                    Calendar rangeStartTime = timeAt(this.rangeStart, this.rangeEnd, 0.0);
                    Calendar rangeEndTime = timeAt(this.rangeStart, this.rangeEnd, 1.0);
                    long timeRangeMS = rangeEndTime.getTimeInMillis() - rangeStartTime.getTimeInMillis();
                    // Ranges that round to the same second end the draw here: the finally block
                    // unlocks, but nothing is copied to the screen and needsRedraw stays set, so
                    // the next draw tries again.
                    if (timeRangeMS == 0) {
                        return;
                    }
                    float graphWidthF = graphWidth;
                    float pixelsPerSecond = graphWidthF / (timeRangeMS / 1000.0f);
                    // Example: 600 px over 30 s gives 20 px per second. A 120 px minimum spacing
                    // needs 6 seconds, which the loop raises to 10 with minor ticks every 2, while
                    // 61 would rise to 120 with minor ticks every 20. Likewise 1 to 4 become 5, 11
                    // to 14 become 15, 16 to 29 become 30, and 31 to 59 become 60.
                    int labelIntervalSecond = (int) Math.ceil((double) this.minLabelSpacing / pixelsPerSecond);
                    // round the label interval up to a supported step and pick the matching minor tick interval
                    int minorIntervalSecond;
                    while (true) {
                        minorIntervalSecond = 5;
                        if (labelIntervalSecond % 60 == 0) {
                            minorIntervalSecond = labelIntervalSecond * 10 / 60;
                            break;
                        }
                        if (labelIntervalSecond == 30) {
                            break;
                        }
                        if (labelIntervalSecond == 15) {
                            minorIntervalSecond = 3;
                            break;
                        }
                        if (labelIntervalSecond == 10) {
                            minorIntervalSecond = 2;
                            break;
                        }
                        if (labelIntervalSecond == 5) {
                            minorIntervalSecond = 1;
                            break;
                        }
                        labelIntervalSecond++;
                    }

                    // labels alternate between two rows
                    boolean secondRow = false;
                    // cx counts whole seconds from the range start, so ticks are spaced from that
                    // start rather than from clock boundaries; the loop runs while the tick still
                    // lies within the graph's right edge.
                    for (int cx = 0; (this.leftMargin + cx * pixelsPerSecond) <= (this.leftMargin + graphWidth); cx++) {
                        float x = this.leftMargin + cx * pixelsPerSecond;
                        if (cx % labelIntervalSecond == 0) {
                            canvas2.drawLine(x, 0.0f, x, this.majorTickLength, this.axisPaint);
                        } else if (cx % minorIntervalSecond == 0) {
                            canvas2.drawLine(x, 0.0f, x, this.minorTickLength, this.axisPaint);
                        }

                        if (cx % labelIntervalSecond == 0) {
                            // The time comes from the tick's fraction across the graph, taken
                            // before x is shifted to center the text.
                            Calendar time = timeAt(this.rangeStart, this.rangeEnd, (x - this.leftMargin) / graphWidthF);
                            // Locale.US keeps the digits ASCII whatever the device locale.
                            String text = String.format(Locale.US, "%d:%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND));
                            this.labelPaint.getTextBounds(text, 0, text.length(), this.textBounds);
                            x = x - this.textBounds.width() / 2;
                            // Labels that would cross the right edge are dropped, and the row
                            // toggles only for drawn labels, so neighbouring labels alternate and
                            // don't overlap.
                            if (x + this.textBounds.width() < this.leftMargin + graphWidth) {
                                int height = 0;
                                if (secondRow)
                                    height += this.textBounds.height() + labelSpacing;

                                canvas2.drawText(text, x, this.majorTickLength + this.textBounds.height() + height, this.labelPaint);
                                secondRow = !secondRow;
                            }
                        }
                    }
                } else {
                    // The paint's CENTER alignment centers the text horizontally; y is the text
                    // baseline.
                    canvas2.drawText(this.noSignalsText, this.cacheCanvas.getWidth() / 2, this.cacheCanvas.getHeight() / 2, this.noSignalPaint);
                }

                this.needsRedraw = false;
                this.cachedWidth = graphWidth;
            } finally {
                this.rangeLock.readLock().unlock();
            }
        }
        // Every draw copies the cached bitmap to the screen.
        canvas.drawBitmap(this.cacheBitmap, 0.0f, 0.0f, this.bitmapPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits the major tick, two label rows, the gap between them and one pixel for
        // the baseline; the width follows the parent's spec.
        int height = this.majorTickLength;
        height += (this.textHeight * 2);
        height += this.labelSpacing;
        height++;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    public XAxisView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initView(context);
    }

    public XAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public XAxisView(Context context) {
        super(context);
        initView(context);
    }
}
