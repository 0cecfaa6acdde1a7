/*
 * Draws a head diagram as the base bitmap, with a ring-shaped badge over it for each sensor whose
 * state has been set, coloured and marked by that state. Sensor states live in a map that
 * setSensorState and clearSensorStates write and onDraw reads, all under one read-write lock. Each
 * badge is placed by fixed fractions of the diagram rectangle that the parent's onDraw records, so
 * the head is drawn before the badges. Bitmaps load on demand through loadBitmap and are cached
 * only while setIsNeeded(true) is in effect. Static helpers give the state thresholds, the mapping
 * from a reading to a state and the pixel sizes of a badge.
 */
package com.talrorex.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.talrorex.mobile.us.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import unnamed.ByteUtils;
import androidx.core.content.ContextCompat;
import unnamed.DeviceSettings;
import unnamed.Logger;
import unnamed.Sensor;
import unnamed.SignalType;

public class EEGView extends DynamicallyResizableView {

    /**
     * Decoded bitmaps by kind; filled only while isNeeded is true and emptied when it turns false.
     */
    public Map<ImageKind, Bitmap> bitmapCache;

    /**
     * Static and shared; draws the check and cross glyphs inside the status badge.
     */
    public static final Paint bitmapPaint2 = new Paint(
            Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public final Paint textPaint;
    /**
     * This and the yellow, red, black and gray paints fill a badge's outer circle; drawSensor
     * picks one from the sensor's state.
     */
    public final Paint greenPaint;
    public final Paint yellowPaint;
    public final Paint redPaint;
    public final Paint blackPaint;
    public final Paint grayPaint;
    /**
     * Template for the coloured underline paints in sensorPaints; init sets its cap, style and
     * width before they copy it.
     */
    public final Paint strokePaint;

    /**
     * Controls caching in loadBitmap; false by default, so a bitmap is decoded on every request
     * until this is set.
     */
    public boolean isNeeded = false;

    /**
     * Reused on each draw to hold the measured height of the label text.
     */
    public final Rect textBounds;

    /**
     * Guards init so paints and maps are set up once per instance.
     */
    public boolean initialized;
    public Context context;

    /**
     * Only sensors with an entry here are drawn; reads and writes go through lock.
     */
    public HashMap<SignalType, SensorState> sensorStates;
    /**
     * Badge centres as fractions of the drawn diagram rectangle's width and height.
     */
    public HashMap<SignalType, Position> sensorPositions;
    /**
     * Underline colour for some sensors, with each pair sharing one Paint; a sensor with no entry
     * gets no underline.
     */
    public HashMap<SignalType, Paint> sensorPaints;

    /**
     * The write lock covers changes to sensorStates; the read lock covers the loop in onDraw.
     */
    public final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Pixel size of the head diagram, read once in init; feeds measuring and scaling through
     * getBitmapWidth and getBitmapHeight.
     */
    public int baseWidth = 0;
    public int baseHeight = 0;

    public enum ImageKind {
        Head,
        Check,
        Cross
    }

    public static class Position {
        public float x;
        public float y;

        public Position(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Off is never drawn, and Acquiring draws a gray badge with no glyph.
     */
    public enum SensorState {
        Off,
        Red,
        Yellow,
        Green,
        Disconnected,
        Acquiring
    }

    /**
     * The paint fields are final, so each constructor creates them before init sets their colours
     * and styles.
     */
    public EEGView(Context context) {
        super(context);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textBounds = new Rect();

        initialized = false;
        this.context = null;

        init(context);
    }

    public EEGView(Context context, AttributeSet attrs) {
        super(context, attrs);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textBounds = new Rect();

        initialized = false;
        this.context = null;

        init(context);
    }

    public EEGView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textBounds = new Rect();

        initialized = false;
        this.context = null;

        init(context);
    }

    public final void init(Context context) {

        if (!initialized) {
            initialized = true;
            this.context = context;

            float strokeWidth;

            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.CENTER);

            // These colours come from app resources, which is why init stores the context before
            // this point.
            greenPaint.setColor(ContextCompat.getColor(this.context, R.color.indicator_green));
            yellowPaint.setColor(ContextCompat.getColor(this.context, R.color.indicator_yellow));
            redPaint.setColor(ContextCompat.getColor(this.context, R.color.indicator_red));
            blackPaint.setColor(ContextCompat.getColor(this.context, R.color.black));
            grayPaint.setColor(ContextCompat.getColor(this.context, R.color.gray));

            bitmapCache = new HashMap<>();

            // Only the dimensions of the head diagram are read here; the bitmap itself is loaded on demand.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(this.context.getResources(), R.drawable.head_diagram, opt);
            baseWidth = opt.outWidth;
            baseHeight = opt.outHeight;

            sensorStates = new HashMap<>();
            sensorPositions = new HashMap<>();
            sensorPaints = new HashMap<>();

            // Sensor positions as fractions of the head diagram's width and height
            sensorPositions.put(DeviceSettings.emgSubmental1, new Position(0.36542442f, 0.11437247f));
            // Left and right pairs mirror each other about the centre line: the two x values of a
            // pair add to 1, and midline sensors sit at 0.5.
            sensorPositions.put(DeviceSettings.emgSubmental2, new Position(0.63457555f, 0.11437247f));
            sensorPositions.put(DeviceSettings.emgSubmentalF, new Position(0.5f, 0.0708502f));

            sensorPositions.put(DeviceSettings.eogE1, new Position(0.2515528f, 0.22267206f));
            sensorPositions.put(DeviceSettings.eogE2, new Position(0.7484472f, 0.22267206f));

            sensorPositions.put(DeviceSettings.eegFp1, new Position(0.4099379f, 0.3006073f));
            sensorPositions.put(DeviceSettings.eegFp2, new Position(0.59006214f, 0.3006073f));

            sensorPositions.put(DeviceSettings.eegF3, new Position(0.36853004f, 0.4352227f));
            sensorPositions.put(DeviceSettings.eegF4, new Position(0.63146996f, 0.4352227f));
            sensorPositions.put(DeviceSettings.eegFz, new Position(0.5f, 0.4352227f));

            sensorPositions.put(DeviceSettings.eegF7, new Position(0.24430642f, 0.4180162f));
            sensorPositions.put(DeviceSettings.eegF8, new Position(0.75569355f, 0.4180162f));

            sensorPositions.put(DeviceSettings.eegM1, new Position(0.06832298f, 0.5951417f));
            sensorPositions.put(DeviceSettings.eegM2, new Position(0.93167704f, 0.5951417f));

            sensorPositions.put(DeviceSettings.eegC3, new Position(0.33126295f, 0.5951417f));
            sensorPositions.put(DeviceSettings.eegC4, new Position(0.66873705f, 0.5951417f));
            sensorPositions.put(DeviceSettings.eegCz, new Position(0.5f, 0.5951417f));

            sensorPositions.put(DeviceSettings.eegT3, new Position(0.19668737f, 0.5951417f));
            sensorPositions.put(DeviceSettings.eegT4, new Position(0.8033126f, 0.5951417f));

            sensorPositions.put(DeviceSettings.eegP3, new Position(0.36853004f, 0.75303644f));
            sensorPositions.put(DeviceSettings.eegP4, new Position(0.63146996f, 0.75303644f));
            sensorPositions.put(DeviceSettings.eegPz, new Position(0.5f, 0.75303644f));

            sensorPositions.put(DeviceSettings.eegT5, new Position(0.24430642f, 0.7712551f));
            sensorPositions.put(DeviceSettings.eegT6, new Position(0.75569355f, 0.7712551f));

            sensorPositions.put(DeviceSettings.eegO1, new Position(0.42443064f, 0.92105263f));
            sensorPositions.put(DeviceSettings.eegO2, new Position(0.57556933f, 0.92105263f));

            strokePaint.setStrokeCap(Paint.Cap.BUTT);
            strokePaint.setStyle(Paint.Style.STROKE);
            // The 6 dp tablet and 3 dp phone widths match the ring thickness in drawSensorIcon, so
            // the underline is as thick as the ring.
            if (this.context.getResources().getBoolean(R.bool.is_tablet)) {
                strokeWidth = ByteUtils.dpToPx(this.context, 6.0f);
                strokePaint.setStrokeWidth(strokeWidth);
            } else {
                strokeWidth = ByteUtils.dpToPx(this.context, 3.0f);
                strokePaint.setStrokeWidth(strokeWidth);
            }

            // Each colour gets its own copy of strokePaint, inheriting cap, style and width; the
            // two sensors of a pair share that copy.
            Paint paint = new Paint(strokePaint);
            paint.setColor(ContextCompat.getColor(this.context, R.color.sensor_green));
            sensorPaints.put(DeviceSettings.eogE1, paint);
            sensorPaints.put(DeviceSettings.eogE2, paint);

            paint = new Paint(strokePaint);
            paint.setColor(ContextCompat.getColor(this.context, R.color.sensor_blue));
            sensorPaints.put(DeviceSettings.eegF3, paint);
            sensorPaints.put(DeviceSettings.eegF4, paint);

            paint = new Paint(strokePaint);
            paint.setColor(ContextCompat.getColor(this.context, R.color.sensor_yellow));
            sensorPaints.put(DeviceSettings.eegC3, paint);
            sensorPaints.put(DeviceSettings.eegC4, paint);

            paint = new Paint(strokePaint);
            paint.setColor(ContextCompat.getColor(this.context, R.color.sensor_red));
            sensorPaints.put(DeviceSettings.eegM1, paint);
            sensorPaints.put(DeviceSettings.eegM2, paint);

            paint = new Paint(strokePaint);
            paint.setColor(ContextCompat.getColor(this.context, R.color.sensor_gray));
            sensorPaints.put(DeviceSettings.eegO1, paint);
            sensorPaints.put(DeviceSettings.eegO2, paint);

            // Sample states for the layout editor preview only; at run time the map starts empty.
            if (isInEditMode()) {
                setSensorState(DeviceSettings.emgSubmental1, SensorState.Green);
                setSensorState(DeviceSettings.emgSubmental2, SensorState.Green);
                setSensorState(DeviceSettings.emgSubmentalF, SensorState.Green);

                setSensorState(DeviceSettings.eogE1, SensorState.Disconnected);
                setSensorState(DeviceSettings.eogE2, SensorState.Yellow);

                setSensorState(DeviceSettings.eegF3, SensorState.Red);
                setSensorState(DeviceSettings.eegF4, SensorState.Red);

                setSensorState(DeviceSettings.eegM1, SensorState.Green);
                setSensorState(DeviceSettings.eegM2, SensorState.Red);

                setSensorState(DeviceSettings.eegC3, SensorState.Green);
                setSensorState(DeviceSettings.eegC4, SensorState.Green);

                setSensorState(DeviceSettings.eegO1, SensorState.Red);
                setSensorState(DeviceSettings.eegO2, SensorState.Green);
            }
        }
    }

    /**
     * Calls with the current value do nothing. Turning caching off frees the cache at once.
     * Turning it on loads nothing, and bitmaps are cached from their next load.
     */
    public void setIsNeeded(boolean isNeeded) {
        if (this.isNeeded == isNeeded) {
            return;
        }

        if (!isNeeded) {
            bitmapCache.clear();
            Logger.log("Unloaded EEGView bitmaps");
        }

        this.isNeeded = isNeeded;
    }

    public void clearSensorStates() {
        // Held while clearing so a draw in progress never iterates the map mid-clear.
        lock.writeLock().lock();
        try {
            sensorStates.clear();
        } finally {
            lock.writeLock().unlock();
        }

    }

    /**
     * Fills the inner circle of each badge, leaving only a ring of the state colour.
     */
    public static final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        whitePaint.setColor(Color.WHITE);
    }

    /**
     * Draws one sensor badge centred at fractions x and y of base, and returns base as passed.
     * Each shape is first computed as insets from the four sides of base, then made absolute by
     * adding base.left and base.top and subtracting insets from base.right and base.bottom. With a
     * ring radius of 15 px, base (0,0,300,600) and x = y = 0.5, the outer insets are
     * (135,285,135,285) and the outer circle spans (135,285,165,315), centred at (150,300).
     */
    public static Rect drawSensorIcon(Context context, Canvas canvas, String text, float x, float y, Paint paint, Rect base, float textHeight,
                               Paint textPaint, Paint backgroundPaint, Bitmap bitmap) {

        int padding = getIconPadding(context);

        int outerRadius, innerRadius;
        int lineWidth;

        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            outerRadius = ByteUtils.dpToPx(context, 18.0f);
            lineWidth = ByteUtils.dpToPx(context, 6.0f);
        } else {
            outerRadius = ByteUtils.dpToPx(context, 12.0f);
            lineWidth = ByteUtils.dpToPx(context, 3.0f);
        }

        // The inner radius bounds the white centre and the outer one adds the line width, so the
        // ring is lineWidth thick.
        innerRadius = outerRadius;
        outerRadius = outerRadius + lineWidth;

        int offsetX = (int) (base.width() * x) - outerRadius;
        int offsetY = (int) (base.height() * y) - outerRadius;

        Rect outerInsets = new Rect(offsetX, offsetY, base.width() - offsetX - 2 * outerRadius,
                base.height() - offsetY - 2 * outerRadius);

        offsetX = (int) (base.width() * x) - innerRadius;
        offsetY = (int) (base.height() * y) - innerRadius;

        Rect innerInsets = new Rect(offsetX, offsetY, base.width() - offsetX - 2 * innerRadius,
                base.height() - offsetY - 2 * innerRadius);

        // Status badge, centred horizontally on the sensor and overlapping the top of the outer circle
        int iconSize = padding * 2;
        offsetX = outerInsets.left + outerRadius - iconSize / 2;
        offsetY = (int) (outerInsets.top - 0.25f * iconSize);

        Rect iconInsets = new Rect(offsetX, offsetY, base.width() - offsetX - iconSize,
                base.height() - offsetY - iconSize);

        Rect inner = new Rect(base.left + innerInsets.left, base.top + innerInsets.top,
                base.right - innerInsets.right, base.bottom - innerInsets.bottom);
        Rect outer = new Rect(base.left + outerInsets.left, base.top + outerInsets.top,
                base.right - outerInsets.right, base.bottom - outerInsets.bottom);
        Rect icon = new Rect(base.left + iconInsets.left, base.top + iconInsets.top,
                base.right - iconInsets.right, base.bottom - iconInsets.bottom);

        float ox = outer.left + outerRadius;
        float oy = outer.top + outerRadius;

        // Underline below the badge: for an outer width of 30 it sits 18.75 below the centre and
        // runs 7.5 to each side, half the diameter.
        if (paint != null) {
            float length = outer.width();
            float strokeY = length / 2 + oy + length / 8;
            float strokeMargin = length / 4;
            canvas.drawLine(ox - strokeMargin, strokeY, ox + strokeMargin,
                    strokeY, paint);
        }

        // Drawing order matters: the state-coloured disc goes first, the white disc over it leaves
        // a ring, and the label goes on top.
        canvas.drawCircle(ox, oy, outer.width() / 2, backgroundPaint);
        canvas.drawCircle(ox, oy, inner.width() / 2, whitePaint);
        // textPaint is centre-aligned, so ox centres the text across; putting the baseline half
        // the text height below the centre roughly centres it down.
        canvas.drawText(text, ox, oy + (textHeight / 2), textPaint);

        canvas.drawCircle(icon.left + icon.width() / 2, icon.top + icon.height() / 2,
                icon.width() / 2, backgroundPaint);

        if (bitmap != null) {

            // The glyph spans 60% of the badge width, with its height scaled to keep the bitmap's
            // ratio.
            int width = (int) (iconSize * 0.6f);
            int height = width * bitmap.getHeight() / bitmap.getWidth();

            offsetX = iconInsets.left + (iconSize - width) / 2;
            offsetY = iconInsets.top + (iconSize - height) / 2;
            icon = new Rect(base.left + offsetX, base.top + offsetY, base.right - (base.width() - offsetX - width),
                    base.bottom - (base.height() - offsetY - height));

            canvas.drawBitmap(bitmap, null, icon, bitmapPaint2);
        }

        return base;
    }

    // Lower bound of the given state
    public static int getLowerThreshold(Sensor.Polarity polarity, SensorState sensorState) {
        switch (sensorState) {
        case Green:
            return 0;
        case Yellow:
            return (polarity == Sensor.Polarity.Unipolar ? 5000 : 10000) + 1;
        case Red:
            return (polarity == Sensor.Polarity.Unipolar ? 20000 : 40000) + 1;
        case Disconnected:
            return 250000 + 1;
        };

        return 0;
    }

    // Upper bound of the given state
    public static int getUpperThreshold(Sensor.Polarity polarity, SensorState sensorState) {
        switch (sensorState) {
        case Green:
            return polarity == Sensor.Polarity.Unipolar ? 5000 : 10000;
        case Yellow:
            return polarity == Sensor.Polarity.Unipolar ? 20000 : 40000;
        case Red:
            return 250000;
        case Disconnected:
            return Integer.MAX_VALUE;
        };

        return 0;
    }

    /**
     * Half the badge's size, since drawSensorIcon makes the badge 2 * padding wide.
     */
    public static int getIconPadding(Context context) {

        int padding;

        if (context.getResources().getBoolean(R.bool.is_tablet))
            padding = ByteUtils.dpToPx(context, 10.0f);
        else
            padding = ByteUtils.dpToPx(context, 6.0f);

        return padding;
    }

    public static int getSensorViewSize(Context circleContext) {

        int lineWidth;
        int outerRadius, padding;

        if (circleContext.getResources().getBoolean(R.bool.is_tablet)) {
            outerRadius = ByteUtils.dpToPx(circleContext, 18.0f);
            lineWidth = ByteUtils.dpToPx(circleContext, 6.0f);
            padding = ByteUtils.dpToPx(circleContext, 10.0f);
        } else {
            outerRadius = ByteUtils.dpToPx(circleContext, 12.0f);
            lineWidth = ByteUtils.dpToPx(circleContext, 3.0f);
            padding = ByteUtils.dpToPx(circleContext, 6.0f);
        }

        return (outerRadius + lineWidth) * 2 + ((int) (padding * 2 * 0.25f)) * 2;
    }

    /**
     * Returns the larger of the text width and the outer ring diameter, so a label wider than the
     * ring sets the width.
     */
    public static int measureLabelWidth(Context circleContext, String text, Paint textPaint) {

        int outerRadius;
        int lineWidth;

        if (circleContext.getResources().getBoolean(R.bool.is_tablet)) {
            outerRadius = ByteUtils.dpToPx(circleContext, 18.0f);
            lineWidth = ByteUtils.dpToPx(circleContext, 6.0f);
        } else {
            outerRadius = ByteUtils.dpToPx(circleContext, 12.0f);
            lineWidth = ByteUtils.dpToPx(circleContext, 3.0f);
        }

        outerRadius = outerRadius + lineWidth;

        int txtWidth = (int) textPaint.measureText(text);

        outerRadius = Math.max(txtWidth, 2 * outerRadius);

        Logger.log("txt width: %d, outerWidth: %d", txtWidth, outerRadius);

        return outerRadius;
    }

    public static int getLabelWidth(Context circleContext, String text) {

        int outerRadius;

        if (circleContext.getResources().getBoolean(R.bool.is_tablet)) {
            outerRadius = ByteUtils.dpToPx(circleContext, 18.0f);
        } else {
            outerRadius = ByteUtils.dpToPx(circleContext, 12.0f);
        }

        // Diameter of the inner circle only, without the ring.
        return 2 * outerRadius;
    }

    /**
     * Uses a strict less-than at each limit: a bipolar 25000 is Yellow, a unipolar 25000 is Red,
     * and any negative reading is Off.
     */
    public static SensorState signalStateFor(Sensor.Polarity polarity, double v) {

        if (v < 0)
            return SensorState.Off;
        else if (v < (polarity == Sensor.Polarity.Unipolar ? 5000 : 10000))
            return SensorState.Green;
        else if (v < (polarity == Sensor.Polarity.Unipolar ? 20000 : 40000))
            return SensorState.Yellow;
        else if (v < 250000.0)
            return SensorState.Red;
        else
            return SensorState.Disconnected;
    }

    public final Rect drawSensor(SignalType sensor, SensorState state, Canvas canvas, Rect bitmapRect,
                            double scaling, float textHeight) {

        Position p = sensorPositions.get(sensor);
        Paint paint = sensorPaints.get(sensor);

        // A sensor without a position, or with state Off, draws nothing and returns null.
        if (p == null || state == SensorState.Off)
            return null;

        Bitmap bitmap;
        Paint background;

        switch (state) {
        case Green:
            bitmap = loadBitmap(ImageKind.Check);
            background = greenPaint;
            break;
        case Yellow:
            bitmap = loadBitmap(ImageKind.Check);
            background = yellowPaint;
            break;
        case Red:
            bitmap = loadBitmap(ImageKind.Cross);
            background = redPaint;
            break;
        case Disconnected:
            bitmap = loadBitmap(ImageKind.Cross);
            background = blackPaint;
            break;
        case Acquiring:
            bitmap = null;
            background = grayPaint;
            break;
        default:
            return null;
        }

        // paint is null for sensors without an underline colour, and drawSensorIcon then skips the
        // line.
        return drawSensorIcon(context, canvas, sensor.getSubType(), p.x, p.y, paint, bitmapRect, textHeight, textPaint,
                background, bitmap);
    }

    public void setSensorState(SignalType sensor, SensorState state) {
        lock.writeLock().lock();
        try {
            // Replaces any earlier state for the sensor; nothing is redrawn here, and the new
            // state shows on the next onDraw.
            sensorStates.put(sensor, state);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        // The parent draws the head and updates baseBitmapRect, so getBaseBitmapRect in the loop
        // returns this frame's rectangle.
        super.onDraw(canvas);

        final double scaling = getPictureScaling();

        textPaint.setTextSize(ByteUtils.dpToPx(context, 14.0f));
        // Measuring one fixed sample string gives every label the same height, so all labels share
        // one vertical centre whatever their characters.
        textPaint.getTextBounds("EFMCO1234", 0, 9, textBounds);

        // Held across the whole loop, so setSensorState and clearSensorStates wait until iteration
        // ends.
        lock.readLock().lock();
        try {
            for (SignalType sensor : sensorStates.keySet()) {
                drawSensor(sensor, sensorStates.get(sensor), canvas, getBaseBitmapRect(), scaling,
                        textBounds.height());
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public int getMaxHeight() {
        // No cap here, so resolveDimension limits size only by the parent's spec.
        return Integer.MAX_VALUE;
    }

    @Override
    public int getMaxWidth() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Bitmap getBaseBitmap() {
        return loadBitmap(ImageKind.Head);
    }

    @Override
    public int getBitmapHeight() {
        return baseHeight;
    }

    @Override
    public int getBitmapWidth() {
        return baseWidth;
    }

    /**
     * Returns the cached bitmap when present. Otherwise it decodes the resource without density
     * scaling, so the bitmap keeps the file's pixel size, and caches it only while isNeeded is
     * true.
     */
    public final Bitmap loadBitmap(ImageKind kind) {
        Bitmap bitmap;
        if (bitmapCache.containsKey(kind)) {
            bitmap = bitmapCache.get(kind);
        } else {
            int id = -1;
            switch (kind) {
                case Head:
                    id = R.drawable.head_diagram;
                    break;
                case Cross:
                    id = R.drawable.cross;
                    break;
                case Check:
                    id = R.drawable.check;
                    break;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
            if (isNeeded) {
                bitmapCache.put(kind, bitmap);
            }
            Logger.log("Loaded EEGView bitmap (%s), isNeeded: %b", kind.toString(), isNeeded);
        }

        return bitmap;
    }
}
