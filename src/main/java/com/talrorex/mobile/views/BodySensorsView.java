/*
 * Draws a body illustration with sensor images placed on it, a labelled quality indicator next to
 * each sensor, and an optional overall status box at the bottom. Callers store per-sensor bit
 * flags through the setters, which turn a SignalType into a SensorKind with toSensorKind first.
 * onDraw then reads those flags in a fixed sensor order. It draws each visible sensor image at a
 * fractional offset inside the base illustration rect, works out a SensorState from the flag bits,
 * and passes the drawn rect to drawSensorQuality as the anchor for the leader line and label.
 * Bitmaps are decoded lazily by loadBitmap and kept only while isNeeded is true. Each constructor
 * runs initialize, so paints, sizes and the cache exist before the first draw.
 */
package com.talrorex.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.talrorex.mobile.us.R;

import java.util.HashMap;
import java.util.Map;

import unnamed.ByteUtils;
import androidx.core.content.ContextCompat;
import unnamed.DeviceSettings;
import unnamed.Logger;
import unnamed.SignalType;

/**
 * Shows an illustration of a person with the sensors attached and indicators for their quality.
 */
public class BodySensorsView extends DynamicallyResizableView {
    // Sensor flag bits: 1 visible, 2 quality displayed, 4 good quality, 8 indicator displayed,
    // 0x10 impedance based, 0x20 impedance measured, 0x40 impedance good, 0x80 impedance acceptable.
    public final HashMap<SensorKind, Integer> sensorFlags = new HashMap<>();
    /**
     * Set once by initialize; used for resources, colors, dp conversion and the alternate-signal
     * setting.
     */
    public Context context = null;
    /**
     * Guards initialize so a second call cannot reset the paints, sizes or the bitmap cache.
     */
    public boolean initialized = false;
    /**
     * textPaint draws left-aligned labels; rightTextPaint is a right-aligned copy used for labels
     * that sit left of a right-hand indicator circle.
     */
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG),
            rightTextPaint = new Paint(), backgroundPaint = new Paint(), greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG), yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            redPaint = new Paint(Paint.ANTI_ALIAS_FLAG), blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG), linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * calculateOverallQuality derives the status from the sensors; displayOverallQuality instead
     * shows the value given through setOverallQuality.
     */
    public boolean calculateOverallQuality = false, overallQuality = false, displayOverallQuality = false;

    /**
     * A null text suppresses the whole status box in onDraw.
     */
    public String statusText = null;
    /**
     * textHeight is measured from the glyph "A"; the other three are dp sizes chosen for tablet or
     * phone in initialize.
     */
    public int textHeight = 0, labelLineLength = 0, labelGap = 0, qualityOffset = 0;

    /**
     * While false, loadBitmap decodes on every call and caches nothing.
     */
    public boolean isNeeded = false;
    /**
     * Reused on each draw so onDraw allocates no new Rects for measuring and placing the status
     * box.
     */
    public final Rect textBounds = new Rect(), statusBox = new Rect(), indicatorRect = new Rect();

    /**
     * Created in initialize rather than here; it must exist before loadBitmap or setIsNeeded run.
     */
    public Map<BitmapKind, Bitmap> bitmapCache;
    /**
     * Rebuilt on each onDraw and keyed by BitmapKind, so sensor kinds sharing one image draw it
     * once and share its rect.
     */
    public final Map<BitmapKind, Rect> rectCache;
    /**
     * Width and height are the base illustration's bounds read in initialize; the max sizes stay
     * unbounded unless changed.
     */
    public int bitmapWidth = 0, bitmapHeight = 0, maxWidth = Integer.MAX_VALUE, maxHeight = Integer.MAX_VALUE;

    /**
     * All three constructors run initialize first and then create rectCache, which is empty until
     * onDraw fills it.
     */
    public BodySensorsView(Context context) {
        super(context);
        initialize(context);

        rectCache = new HashMap<>();
    }

    public BodySensorsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);

        rectCache = new HashMap<>();
    }

    public BodySensorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);

        rectCache = new HashMap<>();
    }

    /**
     * Resolves the signal to a SensorKind using the context's alternate-signal setting, then
     * returns that kind's label.
     */
    public static String getSensorLabelFor(Context context, SignalType sensor) {
        return getSensorLabel(context, toSensorKind(sensor, ByteUtils.useAlternateSignals(context)));
    }

    /**
     * Kinds without a string resource, namely Recorder and Unknown, leave id at -1 and yield an
     * empty label.
     */
    public static String getSensorLabel(Context context, SensorKind sensor) {
        int id = -1;

        switch (sensor) {
            case Cannula:         id = R.string.sensorname_cannula; break;
            case Mask:            id = R.string.sensorname_mask; break;
        case EMGSubmentalRight:
            id = R.string.impedancecheck_chin_right_signalname;
            break;
        case EMGSubmentalFront:
            id = R.string.impedancecheck_chin_front_signalname;
            break;
        case EMGSubmentalLeft:
            id = R.string.impedancecheck_chin_left_signalname;
            break;
        case FeetRight:       id = R.string.sensorname_emg_tibialis_right; break;
            case FeetLeft:        id = R.string.sensorname_emg_tibialis_left; break;
            case FeetGround:      id = R.string.sensorname_ground; break;
            case Finger:          id = R.string.sensorname_wristox; break;
            case Thorax:          id = R.string.sensorname_thorax_rip; break;
            case Abdomen:         id = R.string.sensorname_abdomen_rip; break;
            case Sound:           id = R.string.sensorname_sound; break;
            case EEG:             id = R.string.sensorname_head_eeg; break;
            case ECG:             id = R.string.sensorname_ecg; break;
        }

        if (id > -1) {
            return context.getResources().getString(id);
        } else {
            return "";
        }
    }

    /**
     * Checks run in order and the first match wins. In alternate mode the raw nasal and raw mask
     * pressure channels, plus the plain raw pressure channel, map to Cannula and Mask instead of
     * the processed ones. Any signal whose main type is "EEG" maps to EEG. A signal that matches
     * nothing is logged and returned as Unknown. The sensor must be non-null, since the EEG and
     * finger checks call methods on it.
     */
    public static SensorKind toSensorKind(SignalType sensor, boolean alternateSignals) {
        SensorKind s = SensorKind.Unknown;

        if (DeviceSettings.respMovementAbdomen.equals(sensor) || DeviceSettings.respRipAbdomenRaw.equals(sensor)) {
            s = SensorKind.Abdomen;
        } else if (DeviceSettings.respMovementThorax.equals(sensor) || DeviceSettings.respRipThoraxRaw.equals(sensor)) {
            s = SensorKind.Thorax;
        } else if (( !alternateSignals && DeviceSettings.respPressureNasalCannula.equals(sensor) ) ||
                   (  alternateSignals && DeviceSettings.respPressureRawNasal.equals(sensor) ) ) {
            s = SensorKind.Cannula;
        } else if (( !alternateSignals && DeviceSettings.respPressureMask.equals(sensor) ) ||
                   (  alternateSignals && DeviceSettings.respPressureRawMask.equals(sensor) ) ||
                   (  alternateSignals && DeviceSettings.respPressureRaw.equals(sensor) ) ) {
            s = SensorKind.Mask;
        } else if (DeviceSettings.audioRespiratory.equals(sensor)) {
            s = SensorKind.Sound;
        } else if (DeviceSettings.emgTibialisLeftLeg.equals(sensor)) {
            s = SensorKind.FeetLeft;
        } else if (DeviceSettings.emgTibialisRightLeg.equals(sensor)) {
            s = SensorKind.FeetRight;
        } else if (DeviceSettings.ecg.equals(sensor) || DeviceSettings.ekg.equals(sensor)) {
            s = SensorKind.ECG;
        } else if ("EEG".equals(sensor.getMainType())) {
            s = SensorKind.EEG;
        } else if (DeviceSettings.emgSubmental1.equals(sensor)) {
            s = SensorKind.EMGSubmentalLeft;
        } else if (DeviceSettings.emgSubmental2.equals(sensor)) {
            s = SensorKind.EMGSubmentalRight;
        } else if (DeviceSettings.emgSubmentalF.equals(sensor)) {
            s = SensorKind.EMGSubmentalFront;
        } else if (sensor.toString().equals("Oximeter") || sensor.toString().equals("WristOx-Pulse")) {
            s = SensorKind.Finger;
        } else {
            Logger.log("Unknown sensor: %s", sensor.toString());
        }

        return s;
    }

    /**
     * After clearing, onDraw draws only the body and the recorder until flags are stored again.
     */
    public void clearSensorFlags() {
        sensorFlags.clear();
    }

    /**
     * Places the sensor image inside focusRect at (width × leftRatio, height × topRatio) and
     * scales it by focusRect height over the illustration height, so it keeps the same scale as
     * the body. Example: a 400×800 rect at the origin with bitmapHeight 1600 gives ratio 0.5;
     * Cannula gives keptWidth 121 and keptHeight 61, and a 100×50 image lands at
     * (121,61)-(171,86). Returns the drawn rect so onDraw can anchor the quality indicator to it.
     */
    public final Rect drawSensor(SensorKind sensor, Canvas canvas, Rect focusRect, float scale) {
        float leftRatio = 0f, topRatio = 0f;

        // toBitmapKind throws for Unknown before the switch below is reached.
        final Bitmap bitmap = loadBitmap(toBitmapKind(sensor));

        switch (sensor) {
            case Cannula:
                leftRatio = 0.30434782608695652173913043478261f; topRatio = 0.076875f;
                break;
            case Mask:
                leftRatio = 0.019762845849802371541501976284585f; topRatio = 0.059375f;
                break;
            case EMGSubmentalRight:
            case EMGSubmentalFront:
            case EMGSubmentalLeft:
                leftRatio = 0.34189723320158102766798418972332f; topRatio = 0.149375f;
                break;
            case FeetRight:
                leftRatio = 0.24110671936758893280632411067194f; topRatio = 0.186875f;
                break;
            case FeetLeft:
                leftRatio = 0.36758893280632411067193675889328f; topRatio = 0.190625f;
                break;
            case FeetGround:
                leftRatio = 0.2608695652173913043478260869565f; topRatio = 0.184375f;
                break;
            case Finger:
                leftRatio = 0.81027667984189723320158102766798f; topRatio = 0.47f;
                break;
            case Thorax:
                leftRatio = 0.20355731225296442687747035573123f; topRatio = 0.24875f;
                break;
            case Abdomen:
                leftRatio = 0.22332015810276679841897233201581f; topRatio = 0.276875f;
                break;
            case Sound:
                leftRatio = 0.46837944664031620553359683794466f; topRatio = 0.22625f;
                break;
            case EEG:
                leftRatio = 0.28853754940711462450592885375494f; topRatio = 0.005f;
                break;
            case ECG:
                leftRatio = 0.28458498023715415019762845849802f; topRatio = 0.184375f;
                break;
            case Recorder:
                leftRatio = 0.35177865612648221343873517786561f; topRatio = 0.19375f;
                break;
            default:
                throw new RuntimeException(String.format("Unknown visible sensor: %s", sensor.toString()));
        }

        final int keptWidth = (int) (focusRect.width() * leftRatio);
        final int keptHeight = (int) (focusRect.height() * topRatio);

        float scaledBitmapWidth, scaledBitmapHeight;
        double ratio = (double) focusRect.height() / bitmapHeight;

        // The editor preview uses a fixed ratio, because its illustration height is replaced with
        // a placeholder in initialize.
        if (isInEditMode()) {
            ratio = 0.56;
        }

        // Truncated to whole pixels, so the rect below has integer edges.
        scaledBitmapWidth = (int) (bitmap.getWidth() * ratio);
        scaledBitmapHeight = (int) (bitmap.getHeight() * ratio);

        Rect bm = new Rect(focusRect.left + keptWidth, focusRect.top + keptHeight, focusRect.left + keptWidth + (int) scaledBitmapWidth, focusRect.top + keptHeight + (int) scaledBitmapHeight);

        drawBitmap(canvas, bitmap, bm);

        return bm;
    }

    /**
     * Draws a diagonal leader line from an anchor point on the sensor rect to a horizontal line
     * just outside the body. It then draws a colored circle with a check or cross at the line's
     * outer end and the sensor label between that circle and the body. On every path the result is
     * null, and onDraw ignores it.
     */
    public final Rect drawSensorQuality(Canvas canvas, SensorKind sensor, Rect focusRect, EEGView.SensorState quality, boolean displayCheckCross, float scale, Rect baseBitmapRect) {
        // Green and Yellow get the check image; Red, Disconnected and any other state get the
        // cross.
        final Bitmap imageBitmap = loadBitmap(quality == EEGView.SensorState.Green || quality == EEGView.SensorState.Yellow ? BitmapKind.Check : BitmapKind.Cross);
        float x = 0f, y = 0f;

        Paint paint;
        // Any state other than these four returns before anything is drawn.
        switch (quality) {
            case Red:          paint = redPaint; break;
            case Yellow:       paint = yellowPaint; break;
            case Green:        paint = greenPaint; break;
            case Disconnected: paint = blackPaint; break;
            default: return null;
        }

        // lift is how far the horizontal line sits below the anchor point; the per-sensor factors
        // spread nearby labels apart, and a negative lift puts the line above the anchor.
        int lift = qualityOffset;
        // true sends the label line to the right of the illustration; false sends it to the left.
        boolean breakLine = true;

        switch (sensor) {
            case Cannula:
                y = focusRect.top + (int) (focusRect.height() * 0.25);
                x = focusRect.centerX() + (int) (focusRect.width() * 0.15);
                break;
            case Mask:
                y = focusRect.top + (int) (focusRect.height() * 0.35);
                x = focusRect.centerX() + (int) (focusRect.width() * 0.4);
                lift *= 3;
                break;
            case EMGSubmentalRight:
                y = focusRect.top + (int) (focusRect.height() * 2.0 / 163.0);
                x = focusRect.left + (int) (focusRect.width() * 59.0 / 98.0);
                lift *= -1;
                breakLine = false;
                break;
            case EMGSubmentalFront:
                y = focusRect.top + (int) (focusRect.height() * 8.0 / 163.0);
                x = focusRect.left + (int) (focusRect.width() * 71.0 / 98.0);
                // Compound assignment truncates back to int, e.g. a qualityOffset of 45 becomes 9
                // here and 67 for the 1.5 factor below.
                lift *= 0.2;
                breakLine = false;
                break;
            case EMGSubmentalLeft:
                y = focusRect.top + (int) (focusRect.height() * 8.0 / 163.0);
                x = focusRect.left + (int) (focusRect.width() * 86.0 / 98.0);
                lift *= 1.5;
                breakLine = false;
                break;
            case FeetRight:
                y = focusRect.bottom - (float) (focusRect.height() * 0.01);
                x = focusRect.left;
                breakLine = false;
                break;
            case FeetLeft:
                y = focusRect.bottom - (float) (focusRect.height() * 0.01);
                x = focusRect.right;
                break;
            // Leaves x and y at zero, so the check below skips drawing anything for the ground
            // electrode.
            case FeetGround: break;
            case Finger:
                y = focusRect.bottom - (int) (focusRect.height() * 0.04);
                // The added term is zero, so x is exactly the rect's horizontal center.
                x = focusRect.centerX()  +  (int) (focusRect.width() * 0.F / 95.F);
                break;
            case Thorax:
                y = focusRect.bottom  -  (int) (focusRect.height() * 0.25);
                x = focusRect.left  +  (int) (focusRect.width() * 0.005);
                breakLine = false;
                break;
            case Abdomen:
                y = focusRect.bottom - (int) (focusRect.height() * 0.12);
                x = focusRect.left + (int) (focusRect.width() * 0.F / 95.F);
                breakLine = false;
                break;
            case Sound:
                y = focusRect.bottom + (float) (focusRect.height() * 0.F / 184.F);
                x = focusRect.right - (int) (focusRect.width() * 0.F / 95.F);
                lift *= 2;
                break;
            case EEG:
                y = focusRect.top + (float) (focusRect.height() * 0.1);
                x = focusRect.right - (int) (focusRect.width() * 0.05);
                break;
            case ECG:
                y = focusRect.bottom + (float) (focusRect.height() * 0.F / 184.F);
                x = focusRect.right - (int) (focusRect.width() * 0.F / 95.F);
                break;
            default:
                return null;
        }

        // A zero or negative anchor coordinate skips the indicator; a sensor rect starting at the
        // left or top edge of the view also lands here.
        if (x > 0 && y > 0) {
            final float lineY = y + lift;

            // xEnd sits 10% of the illustration's width beyond its right or left edge, truncated
            // to whole pixels.
            final float xEnd = (int) (breakLine ?
                    baseBitmapRect.right + baseBitmapRect.width() * 0.1 :
                    baseBitmapRect.left - baseBitmapRect.width() * 0.1);
            // The horizontal line runs labelLineLength away from xEnd and is clamped to the view,
            // so near the edge it becomes shorter.
            final float lineStart = Math.max(0, breakLine ? xEnd : xEnd - labelLineLength);
            final float lineEnd = Math.min(breakLine ? labelLineLength + xEnd : xEnd, getWidth());

            final String label = getSensorLabel(context, sensor);

            // The leader line is drawn before the horizontal line so both meet at (xEnd, lineY).
            canvas.drawLine(x, y, xEnd, lineY, linePaint);
            canvas.drawLine(lineStart, lineY, lineEnd, lineY, linePaint);

            // The circle diameter is 1.5 text heights; the text sits labelGap from the circle, on
            // the side toward the body.
            final int circleSize = (int) (textHeight * 1.5);
            RectF statusRect, scaledImageRect;
            final float textX = breakLine ? lineEnd - circleSize - labelGap : circleSize + lineStart + labelGap;
            final float textY = lineY - labelGap;
            final int circleLeft = breakLine ? (int) (lineEnd - circleSize) : (int) lineStart;
            final float circleWidth = circleSize;

            // This centers the circle on the text: with textHeight 20 the circle is 30, (30-20)/2
            // = 5, so the circle spans textY-25 to textY+5 with its center at textY-10, halfway up
            // a capital letter.
            final float b_top = (int) ((circleSize - textHeight) / 2 + textY - circleWidth);
            final float b_left = circleLeft, b_right = circleSize + circleLeft;
            final float b_bottom = b_top + circleWidth;
            // The check or cross fills 60% of the circle's width, keeps its aspect ratio, and is
            // centered in the circle.
            final float imageSize = 0.6f*circleWidth;
            final float imageHeight = imageBitmap.getHeight() * imageSize / imageBitmap.getWidth();

            scaledImageRect = new RectF(b_left + (circleWidth - imageSize)/2.f,  b_top + (circleWidth - imageHeight)/2.f,
                    b_right - (circleWidth - imageSize)/2.f,  b_bottom - (circleWidth - imageHeight)/2.f);

            statusRect = new RectF(b_left, b_top, b_right, b_bottom);

            // Flag bit 8 controls only the circle and image; the line and label are drawn either
            // way.
            if (displayCheckCross) {
                canvas.drawCircle(statusRect.left + statusRect.width() / 2, statusRect.top + statusRect.height() / 2, statusRect.width() / 2, paint);
                canvas.drawBitmap(imageBitmap, null, scaledImageRect, bitmapPaint);
            }

            if (breakLine) {
                canvas.drawText(label, textX, textY, rightTextPaint);
            } else {
                canvas.drawText(label, textX, textY, textPaint);
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * The body illustration, taken from the cache while isNeeded is true.
     */
    @Override
    public Bitmap getBaseBitmap() {
        return loadBitmap(BitmapKind.Person);
    }

    @Override
    public int getBitmapWidth() {
        return bitmapWidth;
    }

    @Override
    public int getBitmapHeight() {
        return bitmapHeight;
    }

    @Override
    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * Returns the cached bitmap if present; otherwise it decodes the drawable for this kind. Every
     * BitmapKind value has a case, so resId is always set. The decoded bitmap is stored only while
     * isNeeded is true, and each load is logged.
     */
    public final Bitmap loadBitmap(BitmapKind draw) {
        Bitmap toReturn;

        if (bitmapCache.containsKey(draw)) {
            toReturn = bitmapCache.get(draw);
        } else {
            int resId = -1;

            switch (draw) {
                case Person:             resId = R.drawable.body_illustration; break;
                case Cannula:            resId = R.drawable.sensors_cannula; break;
                case Mask:               resId = R.drawable.sensors_mask; break;
                case Finger:             resId = R.drawable.sensors_nonin; break;
                case FeetRight:          resId = R.drawable.sensors_electrodes_rightleg; break;
                case FeetLeft:           resId = R.drawable.sensors_electrodes_leftleg; break;
                case FeetGround:         resId = R.drawable.sensors_electrodes_gnd; break;
                case Sound:              resId = R.drawable.sensors_sound; break;
                case EEG:                resId = R.drawable.sensors_eeg; break;
                case EMGSubmental:       resId = R.drawable.sensors_emg_submental; break;
                case ECG:                resId = R.drawable.sensors_electrodes_ekg; break;
                case Cross:              resId = R.drawable.cross; break;
                case Check:              resId = R.drawable.check; break;
                case Recorder:           resId = R.drawable.sensors_recorder; break;
                case Abdomen:            resId = R.drawable.sensors_rip_abdomen; break;
                case Thorax:             resId = R.drawable.sensors_rip_thorax; break;
            }


            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decodes at the resource's own pixel size, without density scaling.
            opts.inScaled = false;

            toReturn = BitmapFactory.decodeResource(context.getResources(), resId, opts);

            if (isNeeded) {
                bitmapCache.put(draw, toReturn);
            }

            Logger.log("Loaded BodySensorsView bitmap (%s), isNeeded: %b", draw.toString(), isNeeded);
        }

        return toReturn;
    }

    /**
     * The three submental EMG kinds share one image, so rectCache draws it once per frame. Unknown
     * throws.
     */
    public final BitmapKind toBitmapKind(SensorKind sensor) {
        BitmapKind b;

        switch (sensor) {
            case Cannula:          b = BitmapKind.Cannula; break;
            case Mask:             b = BitmapKind.Mask; break;
            case EMGSubmentalRight:
            case EMGSubmentalFront:
            case EMGSubmentalLeft:
                b = BitmapKind.EMGSubmental; break;
            case FeetRight:        b = BitmapKind.FeetRight; break;
            case FeetLeft:         b = BitmapKind.FeetLeft; break;
            case FeetGround:       b = BitmapKind.FeetGround; break;
            case Finger:           b = BitmapKind.Finger; break;
            case Thorax:           b = BitmapKind.Thorax; break;
            case Abdomen:          b = BitmapKind.Abdomen; break;
            case Sound:            b = BitmapKind.Sound; break;
            case EEG:              b = BitmapKind.EEG; break;
            case ECG:              b = BitmapKind.ECG; break;
            case Recorder:         b = BitmapKind.Recorder; break;
            default:
                throw new RuntimeException(String.format("Unknown visible sensor: %s", sensor.toString()));
        }

        return b;
    }

    /**
     * Runs once per view and stores the context. It sizes text, label line length, gap and lift
     * from the is_tablet resource, sets the paint colors, and measures textHeight. It also creates
     * the bitmap cache and reads the illustration's dimensions without decoding its pixels.
     */
    public void initialize(Context context) {
        if (!initialized) {
            initialized = true;
            this.context = context;

            textPaint.setColor(Color.BLACK);
            textPaint.setStyle(Paint.Style.FILL);
            if ( this.context.getResources().getBoolean(R.bool.is_tablet) ) {
                // tablet
                textPaint.setTextSize(ByteUtils.dpToPx(this.context, 16f)); labelLineLength = ByteUtils.dpToPx(this.context, 160f); labelGap = ByteUtils.dpToPx(this.context, 10f); qualityOffset = ByteUtils.dpToPx(this.context, 30f);
            } else {
                // phone
                textPaint.setTextSize(ByteUtils.dpToPx(this.context, 10f)); labelLineLength = ByteUtils.dpToPx(this.context, 85f); labelGap = ByteUtils.dpToPx(this.context, 5f); qualityOffset = ByteUtils.dpToPx(this.context, 15f);
            }
            textPaint.setAntiAlias(true);
            // Must follow the textPaint setup so the copy picks up its size, color and
            // anti-aliasing before only its alignment is changed.
            rightTextPaint.set(textPaint);
            rightTextPaint.setTextAlign(Paint.Align.RIGHT);
            backgroundPaint.setColor(Color.rgb(232, 232, 232)); backgroundPaint.setStrokeWidth(0);
            greenPaint.setColor(ContextCompat.getColor(context, R.color.indicator_green)); greenPaint.setStyle(Paint.Style.FILL);
            redPaint.setColor(ContextCompat.getColor(context, R.color.indicator_red)); redPaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(Color.BLACK);
            yellowPaint.setColor(ContextCompat.getColor(context, R.color.indicator_yellow)); yellowPaint.setStyle(Paint.Style.FILL);
            blackPaint.setColor(ContextCompat.getColor(context, R.color.black)); blackPaint.setStyle(Paint.Style.FILL);
            Rect temp = new Rect();
            // textHeight drives the indicator circle size in drawSensorQuality.
            textPaint.getTextBounds("A", 0, 1, temp);
            textHeight = temp.height();

            // Created before the edit-mode block below, whose setIsNeeded call relies on it.
            bitmapCache = new HashMap<>();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds the decode returns no bitmap and only fills outWidth and
            // outHeight.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(this.context.getResources(), R.drawable.body_illustration, opts);

            bitmapWidth = opts.outWidth;
            bitmapHeight = opts.outHeight;

            // Preview-only values: quality 100 stores flags 15 (green with circle) and 0 stores 11
            // (red with circle).
            if (isInEditMode()) {
                bitmapWidth = 70;
                bitmapHeight = 220;

                // this code only runs in the layout editor preview

                setIsNeeded(true);
                setCalculateOverallQuality(false);
                setSensorQuality(SensorKind.Mask, 100);
                setSensorQuality(SensorKind.Finger, 0);
                setSensorQuality(SensorKind.FeetLeft, 0);
                setSensorQuality(SensorKind.FeetRight, 100);
                setSensorQuality(SensorKind.Abdomen, 100);
                setSensorQuality(SensorKind.Thorax, 100);
                setSensorQuality(SensorKind.EEG, 100);
                setSensorQuality(SensorKind.ECG, 100);
                setSensorQuality(SensorKind.Sound, 100);
            }
        }
    }

    /**
     * Replaces the sensor's whole flag value rather than merging bits, so a later setSensorVisible
     * drops any quality bits set earlier.
     */
    public final void putSensorFlags(SensorKind sensor, int flags) {
        sensorFlags.put(sensor, flags);
    }

    /**
     * Walks a fixed list of sensor kinds, so flags stored for kinds outside it, such as FeetGround
     * or the submental EMG kinds, are not read here. For each sensor with bit 1, it draws the
     * image (reusing the rect when the bitmap kind was already drawn). With bit 2 it also draws
     * the quality indicator. It then draws the recorder and the optional status box.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float scale = (float)getPictureScaling();

        final SensorKind[] sensors = new SensorKind[] { SensorKind.Cannula, SensorKind.Mask,
                SensorKind.Finger, SensorKind.FeetRight, SensorKind.FeetLeft, SensorKind.Abdomen, SensorKind.Thorax, SensorKind.EEG,
                SensorKind.ECG, SensorKind.Sound };

        boolean foundSensors = false;
        boolean foundImpedanceProblems = false;

        // Cleared each frame so the rects follow the current layout.
        rectCache.clear();
        for (SensorKind sensor : sensors) {
            if (sensorFlags.get(sensor) != null) {
                int flags = sensorFlags.get(sensor);

                if ((flags & 1) > 0) { // is sensor visible?
                    Rect sensorRect;

                    BitmapKind lookupKey = toBitmapKind(sensor);
                    if (rectCache.containsKey(lookupKey)) {
                        sensorRect = rectCache.get(lookupKey);
                    } else {
                        sensorRect = drawSensor(sensor, canvas, getBaseBitmapRect(), scale);
                        rectCache.put(lookupKey, sensorRect);
                    }

                    if ((flags & 2) > 0) { // is quality displayed for sensor?
                        foundSensors = true;
                        // Without bit 0x10 the state is Green if bit 4 is set, else Red. With 0x10
                        // it is Red unless 0x20 marks a measurement, then Green for 0x40, Yellow
                        // for 0x80, else Red. Example: an impedance Yellow stores 187, which has
                        // 0x10, 0x20 and 0x80 set but not 0x40, giving Yellow.
                        EEGView.SensorState quality = (flags & 0x10) == 0 ? ((flags & 4) > 0 ? EEGView.SensorState.Green : EEGView.SensorState.Red) :
                                              (flags & 0x20) > 0 ? ((flags & 0x40) > 0 ? EEGView.SensorState.Green : (flags & 0x80) > 0 ? EEGView.SensorState.Yellow : EEGView.SensorState.Red) :  EEGView.SensorState.Red;

                        drawSensorQuality(canvas, sensor, sensorRect, quality,
                                (flags & 8) > 0, scale, getBaseBitmapRect());

                        // Any Red latches the flag for the rest of the loop; later sensors cannot
                        // clear it.
                        if (quality == EEGView.SensorState.Red || foundImpedanceProblems) {
                            foundImpedanceProblems = true;
                        }
                    }
                }

            }
        }

        // The recorder has no flag and is drawn on every frame, after the sensors.
        drawSensor(SensorKind.Recorder, canvas, getBaseBitmapRect(), scale);

        // The box needs at least one sensor showing quality and one of the two modes on. Automatic
        // mode is OK only with no Red; manual mode uses overallQuality; otherwise it is false.
        final boolean displayQuality = foundSensors && (calculateOverallQuality || displayOverallQuality);
        final boolean qualityOk = calculateOverallQuality ? !foundImpedanceProblems : displayOverallQuality ? overallQuality : false;

        if (displayQuality && statusText != null) {
            Paint paint = textPaint;
            Bitmap statusBitmap;

            paint.getTextBounds(statusText, 0, statusText.length(), textBounds);

            // A 50dp box whose bottom sits 5dp above the view's bottom edge, centered
            // horizontally, holding the text, a 20dp gap and a 30dp icon. At density 1 with a
            // 1000px view and 200px text, labelWidth is 250, x is 375 and the box spans 365 to
            // 635.
            final int imgWidth = ByteUtils.dpToPx(context, 30f);
            final int gap = ByteUtils.dpToPx(context, 20f);
            final int padding =  ByteUtils.dpToPx(context, 10f);
            final int boxHeight =  ByteUtils.dpToPx(context, 50f);
            final int ypos =  getHeight() - ByteUtils.dpToPx(context, 5f);
            final int labelWidth = gap + textBounds.width() + imgWidth;
            final int x =  (int)(getWidth() / 2.f - labelWidth / 2.f);
            final float boxCenterY =  ypos - boxHeight / 2.f;
            final int y = (int) (boxCenterY + textBounds.height()/2.f);

            statusBitmap = loadBitmap(qualityOk ? BitmapKind.Check : BitmapKind.Cross);

            final RectF node = new RectF(x - padding, ypos, x + labelWidth + padding, ypos - boxHeight);

            statusBox.set((int)node.left, (int)node.top, (int)node.right, (int)node.bottom);

            canvas.drawRect(statusBox, backgroundPaint); // status space

            canvas.drawText(statusText, x, y, paint); // status text

            // The icon is 30dp wide with a height that keeps the bitmap's aspect ratio, centered
            // vertically on the box.
            final int newHeight =  (int) (statusBitmap.getHeight() / (float) statusBitmap.getWidth() * imgWidth);

            final int x1 =  x + textBounds.width() + gap;
            final int y1 =  (int) (boxCenterY + newHeight/2.f);

            indicatorRect.set(x1, y1 - newHeight, x1 + imgWidth, y1);

            drawBitmap(canvas, statusBitmap, indicatorRect);
        }
    }

    /**
     * When true, onDraw derives the status from the sensor states, and the two manual setters
     * below throw.
     */
    public void setCalculateOverallQuality(boolean b) {
        calculateOverallQuality = b;
    }

    /**
     * Throws while automatic calculation is on, so setCalculateOverallQuality(false) must come
     * first.
     */
    public void setDisplayOverallQuality(boolean b) {
        if (calculateOverallQuality)
            throw new RuntimeException("quality is being calculated automatically and thus displayed. setCalculateOverallQuality(false) should be called before calling this.");

        displayOverallQuality = b;
    }

    /**
     * Does nothing when the value is unchanged. Turning it off empties the cache; turning it on
     * only lets later loads be cached.
     */
    public void setIsNeeded(boolean b) {
        if (isNeeded == b) {
            return;
        }

        if (!b) {
            bitmapCache.clear();

            Logger.log("Unloaded BodySensors bitmaps");
        }

        isNeeded = b;
    }

    /**
     * Same rule as setDisplayOverallQuality: throws while automatic calculation is on.
     */
    public void setOverallQuality(boolean b) {
        if (calculateOverallQuality)
            throw new RuntimeException("quality is being calculated automaticall. setCalculateOverallQuality(false) should be called before calling this.");

        overallQuality = b;
    }

    /**
     * Green stores 120 (0x40, 0x20, 0x10, 8), Yellow 184 (0x80, 0x20, 0x10, 8), Red 56 (0x20,
     * 0x10, 8), and any other state 24 (0x10, 8), which onDraw reads as Red because 0x20 is clear.
     * OR-ing 3 marks the sensor visible with quality shown.
     */
    public void setSensorImpedanceQuality(SignalType sensor, EEGView.SensorState quality) {
        int flags;

        switch (quality) {
            case Green:        flags = 120; break;
            case Yellow:       flags = 184; break;
            case Red:          flags = 56; break;
            default:           flags = 24; break;
        }

        putSensorFlags(toSensorKind(sensor, ByteUtils.useAlternateSignals(context)), flags | 3);
    }

    /**
     * Displays the specified sensor in good or bad quality
     * @param sensor the sensor to display
     * @param quality 75 or above counts as good; a negative value hides the indicator
     */
    public void setSensorQuality(SignalType sensor, int quality) {
        // An unmapped signal is stored under Unknown, which onDraw never reads.
        setSensorQuality(toSensorKind(sensor, ByteUtils.useAlternateSignals(context)), quality);
    }

    /**
     * Like the quality setter, this goes through toSensorKind with the context's alternate-signal
     * setting.
     */
    public void setSensorVisible(SignalType sensor, boolean visible) {
        setSensorVisible(toSensorKind(sensor, ByteUtils.useAlternateSignals(context)), visible);
    }

    /**
     * null hides the status box even when overall quality would be shown.
     */
    public void setStatusText(String s) {
        statusText = s;
    }

    /**
     * Example: 80 gives 4|2|1|8 = 15, green with circle. 50 gives 11, red with circle. -1 gives 3,
     * drawn as Red with line and label but no circle, and it still counts as a problem for the
     * automatic status.
     */
    public void setSensorQuality(SensorKind sensor, int quality) {
        int flags = (quality >= 75 ? 4 : 0) | 2 | 1;
        if (quality >= 0)
            flags |= 8;

        putSensorFlags(sensor, flags);
    }

    /**
     * true stores 1, so the sensor image is drawn with no indicator; false stores 0, and the
     * sensor is skipped.
     */
    public void setSensorVisible(SensorKind sensor, boolean visible) {
        putSensorFlags(sensor, (visible ? 1 : 0));
    }

    /**
     * Person is the base illustration; Check and Cross serve both the per-sensor circles and the
     * status box icon.
     */
    public enum BitmapKind {
        Person, Cannula, Mask, Finger, Check, Cross, FeetRight,
        FeetLeft, FeetGround, Sound, EEG, ECG, EMGSubmental,
        Recorder, Abdomen, Thorax
    }

    /**
     * Recorder is drawn on every frame without flags; Unknown marks unmapped signals and has no
     * image, so drawing it throws.
     */
    public enum SensorKind {
        Cannula, Mask, Finger, FeetLeft, FeetRight, FeetGround,
        Abdomen, Thorax, Recorder, Sound, EEG, ECG,
        EMGSubmentalLeft, EMGSubmentalFront, EMGSubmentalRight, Unknown
    }
}
