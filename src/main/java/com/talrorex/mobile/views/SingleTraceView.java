/*
 * Plots one sensor's samples across a time window as a trace with a labeled value axis, resampling
 * the visible samples into per-pixel min/max columns and caching the axis, trace and label as
 * bitmaps. setTimeRange fetches sample readers for the window and setSignal picks the sensor, both
 * under the write lock; onDraw holds the read lock while updateData resamples, renderAxis redraws
 * the axis when needed and the columns are painted into the trace bitmap, then composes the three
 * bitmaps. Per-channel value range and height scaling live in a ScalingDefaults provider, which
 * onScale2 edits. markDirty only raises needsRebuild; the next updateData then clears the caches
 * and the channel and rebuilds everything.
 */
package com.talrorex.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.talrorex.mobile.us.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import unnamed.ByteUtils;
import androidx.core.content.ContextCompat;
import unnamed.Logger;
import unnamed.MetricPrefix;
import unnamed.SampleReader;
import unnamed.ScalingDefaults;
import unnamed.ScalingProviders;
import unnamed.Sensor;

public class SingleTraceView extends View implements ZoomableCellListView.OnScaleListener
{
	public SingleTraceView(Context context)
	{ super(context); initialize(context); }
	
	public SingleTraceView(Context context, AttributeSet attrs)
	{ super(context, attrs); initialize(context); }
	
	public SingleTraceView(Context context, AttributeSet attrs, int defines)
	{ super(context, attrs, defines); initialize(context); }

	@Override
	public void onScale2(float x, float scale) {
		// Only works when a signal is set.
		if (signal == null) { return; }

		int sensor = signal.getCount();
		ScalingDefaults provider = getScalingProvider();

		// Near the axis the value range is zoomed, elsewhere the trace height is scaled.
		if (x < 3 * SingleTraceView.getYAxisWidth(context)) {
			ScalingDefaults.Range channel = provider.getChannelInfo(sensor);
			double diff = channel.maxValue() - channel.minValue();
			// Widening each end by diff*(1-scale)/2 narrows the range for scale above 1: a range
			// of -50..50 with scale 1.5 gives half_diff -25 and a new range of -25..25, while
			// scale 0.5 widens it to -75..75. A scale of 2 or more collapses or inverts the range,
			// which the min < max check refuses.
			double half_diff = diff * (1 - scale) / 2.;

			double min = channel.minValue() - half_diff;
			double max = channel.maxValue() + half_diff;

			if (min < max)
				provider.setChannelRange(sensor, min, max);
		} else {
			// Away from the axis the pinch multiplies the channel's height scaling, which
			// getSignalHeight multiplies into the trace height.
			provider.setScaling(sensor, scale*provider.getScaling(sensor));
		}
	}
	
	public void setTimeRange(long start, long end)
	{
		lock.writeLock().lock();
		
		try
		{
			// Previous values are kept so a rebuild is requested only when the window or the
			// readers change; updatePending is raised regardless so updateData runs on the next
			// draw.
			final SampleReader[] previousReaders = sampleSeries;
			final long previousStart = windowStart;
			final long previousEnd = windowEnd;
	
			windowStart = start;
			windowEnd = end;
			
			updatePending = true;

			if (previousStart != windowStart || previousEnd != windowEnd)
				markDirty();
	
			if (signal != null)
			{
				sampleSeries = signal.getScale().getRange(start, end);
	
				// Arrays.equals compares the readers element by element with equals, so a new
				// array holding equal readers does not force a rebuild.
				if (!Arrays.equals(sampleSeries, previousReaders))
					markDirty();
			}
		}
		finally
		{ lock.writeLock().unlock(); }
	}

	public void setScalingProvider(ScalingDefaults provider)
	{ this.scalingProvider = provider; }

	public void setSignal(Sensor signal)
	{
		// Returning on the same instance before locking avoids a needless rebuild and layout; a
		// new signal can change getSignalHeight, hence the layout request.
		if (signal == this.signal)
			return;

		lock.writeLock().lock();
		
		this.signal = signal;
		
		markDirty();
		
		this.requestLayout();
		
		lock.writeLock().unlock();
	}

	public int getSignalTopMargin() {
		return signalTopMargin;
	}

	/**
	 * Height is the base signalHeight times the channel's scaling, truncated: 100 pixels at
	 * scaling 1.5 give 150.
	 */
	public int getSignalHeight() {
		if (signal == null) {
			return (int)(((float)signalHeight));
		}

		ScalingDefaults provider = getScalingProvider();
		double scaling = provider.getScaling(signal.getCount());
		
		return (int)(((float)signalHeight) * scaling);
	}

	public int getSignalBottomMargin() {
		return signalBottomMargin;
	}

	public int getFullHeight() {
		return getSignalHeight() + signalTopMargin + signalBottomMargin;
	}

	public int getLabelFromAxisMargin() {
		return labelFromAxisMargin;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		lock.readLock().lock();

		// These locals carry the bitmaps out of the locked block, so composing onto the view
		// canvas happens after the read lock is released.
		Bitmap axisBitmap;
		Bitmap labelB;
		Bitmap traceB;
		
		try
		{
			if (signal == null)
				return;

			updateData();
			
			axisBitmap = renderAxis();

            // Created at the trace width once and reused across draws; clearCache drops it so the
            // next draw recreates it at the current size.
            if (traceBitmap == null)
            {
                traceBitmap = createFilledBitmap(context, traceWidth(context, getWidth()),
                        getHeight(), traceBackgroundPaint.getColor());
                traceCanvas.setBitmap(traceBitmap);
            }

			// The label bitmap is cropped to the text bounds; drawing at -left, -top puts the
			// text's top-left corner at the bitmap origin.
			if (labelBitmap == null) {
				Rect rect = new Rect();
				String label = formatLabel(this.signal);
				labelPaint.getTextBounds(label, 0, label.length(), rect);
				labelBitmap = createBitmap(context, rect.width(), rect.height());
				Canvas tempcanvas = new Canvas(labelBitmap);
				tempcanvas.drawText(label, -rect.left, -rect.top, labelPaint);
			}

			labelB = labelBitmap;

			// Resetting the matrix undoes the previous draw's translate, which would otherwise
			// accumulate on the reused canvas.
			matrix.reset();

			traceCanvas.setMatrix(matrix);

			traceB = traceBitmap;
			Canvas traceC = traceCanvas;

			int signal_height = getSignalHeight();
			if (columns != null && signal != null) {
				traceC.translate(0, getSignalTopMargin());

				for (Column column : columns)
				{
					// Redraw from the last drawn pixel, stepping back one stride
					final int redrawStart = Math.max(column.drawnIndex - column.stride, 0);
					final int redrawEnd = column.count;
					final int columnOffset = column.offset;
					
					// The background over the redraw span is cleared first, since the trace bitmap
					// keeps earlier pixels and only this span is repainted.
					traceC.drawRect(columnOffset + redrawStart, signal_height, columnOffset
						+ redrawEnd, 0, traceBackgroundPaint);
					
					for (int ix = 0, end = redrawEnd - redrawStart; ix < end; ++ix)
					{
						final int offset = ix + redrawStart;
						final int x = columnOffset + offset;
						// Normalized values map 0 to the bottom and 1 to the top: with
						// signal_height 100 and a min/max of 0.25/0.75, lastMin is 75 and lastMax
						// 26, the extra pixel keeping a flat column one pixel tall.
						final float lastMin = (float) (signal_height - column.minMax[offset][0]
								* signal_height);
						final float lastMax = (float) (signal_height - column.minMax[offset][1]
								* signal_height + 1);

						if (offset > 0)
						{
							// A joining segment from the previous pixel's maximum to this pixel's
							// minimum keeps the trace continuous between columns.
							final float previousMax = (float) (signal_height
									- column.minMax[offset - 1][1] * signal_height + 1);

							traceC.drawLine(x - 1, previousMax, x, lastMin, tracePaint);
						}

						traceC.drawLine(x, lastMin, x, lastMax, tracePaint);
						// drawnIndex records progress so the next draw resumes near here instead
						// of repainting the whole column.
						column.drawnIndex = offset;
					}
				}
			}
		}
		finally
		{ lock.readLock().unlock(); }

		if (axisBitmap != null && traceB != null && labelB != null)
		{
			canvas.drawBitmap(axisBitmap, 0, 0, null);
			canvas.drawBitmap(traceB, axisBitmap.getWidth(), 0, null);
			// The label sits above the trace, kept apart from it by the label margin.
			canvas.drawBitmap(labelB, 0, getSignalTopMargin() - getLabelFromAxisMargin() - labelB.getHeight(), null);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int defaultWidth = View.getDefaultSize(
			SingleTraceView.this.getSuggestedMinimumWidth(), widthMeasureSpec);
		
		// Height follows getFullHeight capped at 2000 pixels; measuring marks the view dirty so
		// the next draw rebuilds the columns and bitmaps.
		final int defaultHeight = Math.min(getFullHeight(), 2000);
		
		setMeasuredDimension(defaultWidth, defaultHeight);
		
		markDirty();
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		
		// A size change alters the trace width, so the cached bitmaps and columns must be rebuilt.
		markDirty();
	}

	public static int traceWidth(Context context, int viewWidth)
	{ return viewWidth - getYAxisWidth(context); }

	public static int getYAxisWidth(Context context)
	{
		return (int) context.getResources().getDimension(R.dimen.y_axis_width);
	}

	public int getSignalId() {
		return signal != null ? signal.getCount() : -1;
	}

	/**
	 * Gives the sensor label alone when its name is null or empty, otherwise the label followed by
	 * the name in brackets.
	 */
	public String formatLabel(Sensor sensor) {
		return TextUtils.isEmpty(sensor.getName()) ? sensor.getLabel() :
			String.format("%s [%s]", sensor.getLabel(), sensor.getName());
	}

	public final void initialize(Context context) {
		if (initialized) { return; }

		// Margins, text sizes and tick lengths are set once here; layout and axis drawing read
		// them afterwards.
		initialized = true;
		this.context = context;

		signalHeight = ByteUtils.dpToPx(context, 100.0f);
		signalTopMargin = ByteUtils.dpToPx(context, 24.0f);
		signalBottomMargin = ByteUtils.dpToPx(context, 16.0f);
		labelFromAxisMargin = ByteUtils.dpToPx(context, 8.0f);

		labelPaint.setColor(Color.BLACK);
		labelPaint.setTextSize(ByteUtils.dpToPx(context, 13.0f));
		labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

		tracePaint.setColor(ContextCompat.getColor(context, R.color.tracecolor));
		traceBackgroundPaint.setColor(ContextCompat.getColor(context, R.color.trace_bg_color));
		whitePaint.setColor(Color.WHITE);
		whitePaint.setStyle(Paint.Style.FILL);

		axisPaint.setColor(Color.BLACK);

		tickLabelPaint.setColor(Color.BLACK);
		tickLabelPaint.setTextSize(ByteUtils.dpToPx(context, 10.0f));

		minorTickLength = ByteUtils.dpToPx(context, 5.0f);
		majorTickLength = ByteUtils.dpToPx(context, 10.0f);
		labelPadding = ByteUtils.dpToPx(context, 3.0f);
	}

	// Resamples the visible samples into per-pixel min/max columns.
	public final void updateData()
	{
		// A pending rebuild forces both a resample and an axis redraw.
		if (needsRebuild)
		{
			updatePending = true;
			axisDirty = true;
		}

		if (!updatePending)
			return;

		final int traceWidth = traceWidth(context, getWidth());
		
		if (traceWidth == 0)
			return;

		// Without readers from a time range there is nothing to resample yet.
		if (sampleSeries == null)
			return;

		final Sensor sensor = signal;
		final int readerCount = sampleSeries.length;
		final ScalingDefaults scaler = getScalingProvider();
		final int signal = sensor.getCount();

		// Any of these conditions, including a change of the last reader's max value against
		// lastSampleTime, raises needsRebuild, which the check below acts on in this same pass.
		if (readerCount == 0 || columns == null || columnCount != traceWidth
			|| scaler.isChannelEnabled(signal)
			|| sampleSeries[readerCount - 1].getMaxValue()
				!= lastSampleTime)
		{ 
			if (readerCount > 0)
				lastSampleTime = sampleSeries[readerCount - 1].getMaxValue();

			markDirty();
		}

		columnCount = traceWidth;
		
		// Height scaling changes the measured height, so a layout is requested once and the flag
		// cleared.
		if (scaler.isScalingEnabled(signal))
		{
			requestLayout();
			scaler.disableScaling(signal);
		}
		
		// A rebuild discards the columns and bitmaps and clears the stored channel, so a new range
		// is derived just below.
		if (needsRebuild)
		{
			clearCache();
			scaler.disableChannel(signal);
		}

		// The range comes from the sensor's integrate and average values over the window; if they
		// differ, each end is padded by 20% of their difference, so 10 and 20 give 8..22. Equal
		// values are padded on each side by a hundredth of mean minus max instead.
		if (!scaler.hasChannelInfo(signal) && sensor.isEnabled())
		{
			final double sensorMin = sensor.integrate(windowStart, windowEnd);
			final double sensorMax = sensor.average(windowStart, windowEnd);
			double min;
			double max;

			if (sensorMin == sensorMax)
			{
				final double diff = (sensor.getMean() - sensor.getMax()) / 100.0;

				min = sensorMin - diff;
				max = sensorMax + diff;
				Logger.log("max/min trace values are the same for signal %s, determining scale based on signal range",
						sensor.getRange().toString());
			}
			else
			{
				final double padding = absDifference(sensorMax, sensorMin) * 0.2f;

				min = sensorMin - padding;
				max = sensorMax + padding;
			}

			Logger.log("Determining range for signal %s, start: %d, end: %d, diff(sec): %d, low: %f, high: %f",
					  sensor.getRange().toString(), windowStart, windowEnd, (windowEnd - windowStart)/1000000, min, max);

			// An inverted or empty range is not stored, leaving the channel without info.
			if (min < max)
				scaler.setChannelRange(signal, min, max);
		}

		// Without a range nothing can be normalized; updatePending stays set so the next draw
		// tries again.
		if (!scaler.hasChannelInfo(signal))
			return;

		final double minimum = scaler.getMinValue(signal);
		final double maximum = scaler.getMaxValue(signal);

		if (columns == null)
		{
			// One column per reader, each as wide as the trace.
			columns = new Column[readerCount];

			for (int ix = 0; ix < readerCount; ++ix)
			{ columns[ix] = new Column(traceWidth); }
		}

		for (int readerIndex = 0; readerIndex < readerCount; ++readerIndex)
		{
			final Column column = columns[readerIndex];
			final SampleReader reader = sampleSeries[readerIndex];

			// Readers that have not finished are skipped for this pass.
			if (!reader.isFinished())
				continue;

			final int index = reader.findIndex(windowStart);
			final int stop = reader.findIndex(windowEnd);
			// drift is pixels per sample across the window: 400 pixels over 800 samples gives 0.5,
			// so each pixel spans two samples, while 200 samples give 2, so each sample fills two
			// pixels.
			final double drift = traceWidth / (double) (stop - index);
			final int start = reader.findIndex(reader.getSampleCount());
			final int sampleEnd = reader.findIndex(reader.getDuration());
			final int end = Math.min(stop, sampleEnd);
			final int max_start = Math.max(index, start);
			// adjustedStart is clamped between where this column last stopped reading and end, so
			// only samples not yet resampled are read.
			final int adjustedStart = Math.min(Math.max(max_start, column.dataIndex), end);
			final int noOfSamples = end - adjustedStart;

			// An empty read ends the loop for all remaining readers, not just this one.
			if (noOfSamples <= 0)
				break;

			final double[] rawData
				= reader.readSamples(adjustedStart, noOfSamples,
					SampleReader.InvalidDataPolicy.ZeroFillInvalidData);

			// The reader must return exactly the requested count; a mismatch aborts the draw with
			// a RuntimeException.
			if (rawData.length != noOfSamples)
			{
				throw new RuntimeException(String.format(Locale.US,
					"rawData length(%d) should be equal to noOfSamples (%d)",
					rawData.length, noOfSamples));
			}

			// offset is the pixel where this reader's data begins, from the sample gap between
			// start and index times drift, never below 0; endOffset counts pixels after sampleEnd,
			// rounded up, and count is where the column's filling stops.
			column.offset = Math.max((int) ((start - index) * drift), 0);

			int lastSampleDrawn = -1;
			int pictureStart = -1;
			final int endOffset = Math.max((int) Math.ceil((stop - sampleEnd) * drift), 0);
			column.count = column.minMax.length - endOffset - column.offset;
			
			for (int ix = 0, limit = column.count - column.columnStart; ix < limit; ++ix) {
				int pixelOffset = column.columnStart + ix;
				// Dividing the pixel by drift gives the sample counted from max_start, and
				// subtracting adjustedStart makes it an index into rawData: with drift 0.5 and
				// both equal, pixel 10 maps to rawData[20].
				int columnSampleIndex = (int) (pixelOffset / drift) + max_start - adjustedStart;

				if (columnSampleIndex >= rawData.length || columnSampleIndex < 0)
					break;

				// When a pixel holds at most one sample the value is stored as both min and max;
				// stride records how many pixels a sample spans, so onDraw steps back far enough
				// to redraw the joining line.
				if (drift >= 1.0)
				{
					lastSampleDrawn = columnSampleIndex;
					pictureStart = pixelOffset;
					column.stride = (int) Math.ceil(drift);
					
					final double value = normalize(rawData[columnSampleIndex], minimum, maximum);
					column.minMax[pixelOffset][0] = value;
					column.minMax[pixelOffset][1] = value;
				}
				else
				{
					lastSampleDrawn = columnSampleIndex;
					pictureStart = pixelOffset;
					column.stride = 1;
					
					// Otherwise the pixel covers the samples up to the next pixel's first one,
					// capped at the data length, and keeps their normalized minimum and maximum.
					final int nextSampleIndex = Math.min((int) ((pixelOffset + 1) / drift)
						+ max_start - adjustedStart, rawData.length);

					// Extreme starting values make the first sample set both min and max.
					column.minMax[pixelOffset][0] = Double.MAX_VALUE;
					column.minMax[pixelOffset][1] = -Double.MAX_VALUE;
					
					for (int colIndex = columnSampleIndex; colIndex < nextSampleIndex; ++colIndex) {
						final double rawValue = normalize(rawData[colIndex], minimum, maximum);
						
						if ( column.minMax[pixelOffset][0] > rawValue )
							column.minMax[pixelOffset][0] = rawValue;
						
						if ( column.minMax[pixelOffset][1] < rawValue )
							column.minMax[pixelOffset][1] = rawValue;
					}
				}
			}

			// The last pixel and sample reached become the lower bounds for the next pass on this
			// column.
			if (pictureStart > -1 && lastSampleDrawn > -1) {
				column.dataIndex = lastSampleDrawn;
				column.columnStart = pictureStart;
			}
		}

		needsRebuild = false;
		updatePending = false;
	}

	/**
	 * Dropping the columns and bitmaps makes the next draw recreate them at the current size.
	 */
	public final void clearCache()
	{
		columns = null;
		traceBitmap = null;
		labelBitmap = null;
		axisBitmap = null;
	}

	public final Bitmap renderAxis()
	{
		final int yAxisWidth = getYAxisWidth(context);

		// The axis bitmap is rebuilt only when missing or flagged; otherwise the cached one is
		// returned.
		if (axisBitmap == null || axisDirty)
		{
			axisBitmap = createFilledBitmap(context, yAxisWidth, getHeight(), traceBackgroundPaint.getColor());

			axisCanvas.setBitmap(axisBitmap);

			matrix.reset();
			axisCanvas.setMatrix(matrix);

			final Canvas canvas = axisCanvas;

			// ReentrantReadWriteLock read locks are reentrant, so taking it here while onDraw
			// holds it does not block.
			lock.readLock().lock();
			try
			{
				final Sensor sensor = signal;
				canvas.translate(0, getSignalTopMargin());
				canvas.drawLine(yAxisWidth - 1, 0,
						yAxisWidth - 1, getSignalHeight(), axisPaint);

				final ScalingDefaults scaling = getScalingProvider();

				final int signal = sensor.getCount();

				if (scaling.hasChannelInfo(signal))
				{
					// add labels with major tick marks
					final double min = scaling.getMinValue(signal);
					final double max = scaling.getMaxValue(signal);
					final double pixelsPerUnit = pixelsPerUnit(getSignalHeight(), max, min);
					final double range = absDifference(max, min);
					// With min 0 and max 100, niceStep gives 20 and intervals 6, labeling 0 to
					// 100. start is the first step multiple at or above min: for -45 the Java
					// remainder is -5, giving -40, and for 15 it is 15, giving 20.
					final double step = niceStep(range, 3);
					final int intervals = (int) (range / step) + 1;
					final double start = min - min % step + (min % step > 0 ? step : 0);

					for (int ix = 0; ix < intervals; ++ix)
					{
						final double value = start + ix * step;
						final float y = getSignalHeight()
								- valueToPixel(value, pixelsPerUnit, min);
						final MetricPrefix prefix = MetricPrefix
								.fromValue(value);
						final double scaledValue = prefix.scaleDown(value);

						String text;
						// Whole values are shown without decimals
						if (Math.abs(scaledValue - Math.round(scaledValue)) > 0.09) {
							text = String.format(Locale.US, "%.1f %s", scaledValue, prefix.toString());
						} else {
							text = String.format(Locale.US, "%d %s", Math.round(scaledValue), prefix.toString());
						}

						tickLabelPaint.getTextBounds(text, 0, text.length(), labelTextBounds);
						final float ty = labelTextBounds.height() / 2 + y;
						final float tx = yAxisWidth - majorTickLength - labelPadding - labelTextBounds.width();

						// Ticks whose label baseline would fall at or above the top of the signal
						// area are skipped.
						if (ty > 0)
						{
							canvas.drawText(text, tx, ty, tickLabelPaint);
							canvas.drawLine(yAxisWidth - majorTickLength, y, yAxisWidth - 1,
									y, axisPaint);
						}
					}

					// add minor tick marks
					final double minorStep = (float) step / 4f;
					// Minor ticks come every quarter step, from the first multiple of minorStep
					// above min (for min 0 and step 20, at 5) and stopping before max.
					final double minorStepStart = min - min % minorStep + minorStep;

					for (int ix = 0; minorStepStart + minorStep * ix < max; ++ix)
					{
						final float y = getSignalHeight() - valueToPixel((float) (minorStepStart
							+ minorStep * ix), pixelsPerUnit, min);
						canvas.drawLine(yAxisWidth - minorTickLength, y, yAxisWidth - 1,
								y, axisPaint);
					}
				}
			}
			finally
			{ lock.readLock().unlock(); }

			// Cleared only after a full redraw, so the axis is kept until the next rebuild.
			axisDirty = false;
		}

		return axisBitmap;
	}

	/**
	 * Only sets the flag; clearing and resampling happen in the next updateData.
	 */
	public final void markDirty()
	{ needsRebuild = true; }

	/**
	 * Rounds range/segments to 1, 2 or 5 times a power of ten at or below it: a range of 100 in 3
	 * segments gives 33.3, magnitude 10, a mantissa of 3.33 and so a step of 20. Mantissas above 5
	 * give 5, above 2 give 2, else 1.
	 */
	public static double niceStep(double range, int segments)
	{
		final double step = range / (double) segments;
		final double magnitude = Math.pow(10.0, Math.floor(Math.log10(step)));
		final double newStep = step / magnitude;
		double factor = 1;

		if (newStep > 5.0)
			factor = 5.0;
		else if (newStep > 2.0)
			factor = 2.0;

		return factor * magnitude;
	}

	/**
	 * With height 100 over a range of 0 to 50, pixelsPerUnit is 2 and a value of 20 lands 40
	 * pixels above the bottom.
	 */
	public static int valueToPixel(double value, double pixelsPerUnit, double minimum) {
		return (int) Math.round( (value - minimum) * pixelsPerUnit);
	}

	public static double pixelsPerUnit(int height, double max, double min)
	{ return height / absDifference(max, min); }

	public static double absDifference(double num1, double num2)
	{ return Math.abs(num1 - num2); }

	/**
	 * Maps min to 0 and max to 1; values outside the range fall outside 0..1.
	 */
	public static double normalize(double value, double min, double max)
	{ return ((value - min) / (max - min)); }

	public static Bitmap createBitmap(Context context, int width, int height)
	{
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
		bitmap.eraseColor(Color.TRANSPARENT);
		return bitmap;
	}
	
	/**
	 * Unlike createBitmap, this bitmap is marked opaque and filled with the given color.
	 */
	public static Bitmap createFilledBitmap(Context context, int width, int height, int color)
	{
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
		bitmap.setHasAlpha(false);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/**
	 * Falls back to the shared ScalingProviders instance when none has been set, so views without
	 * their own provider share channel ranges and scaling.
	 */
	private ScalingDefaults getScalingProvider()
	{
		final ScalingDefaults provider = scalingProvider;
		
		return provider == null
			? ScalingProviders.getInstance()
			: provider;
	}

	public Context context = null;

	public int columnCount = 0;
	public Column[] columns = null;
	public final Matrix matrix = new Matrix();

	/**
	 * Max value of the last reader at the previous update; a change triggers a rebuild.
	 */
	public double lastSampleTime = -1.0;

	/**
	 * Starts true so the first updateData builds everything.
	 */
	public boolean needsRebuild = true;
	public boolean updatePending = false;
	public boolean axisDirty = false;

	public Bitmap labelBitmap = null;
	public Bitmap traceBitmap = null;
	public Bitmap axisBitmap = null;

	public long windowStart = 0;
	public long windowEnd = 0;

	public final Canvas axisCanvas = new Canvas();
	public final Canvas traceCanvas = new Canvas();

	public final Paint tracePaint = new Paint(Paint.ANTI_ALIAS_FLAG
		| Paint.DITHER_FLAG);
	public final Paint traceBackgroundPaint = new Paint();
	public final Paint whitePaint = new Paint();
	
	public SampleReader[] sampleSeries = null;
	public Sensor signal = null;
	
	public ScalingDefaults scalingProvider = null;

	public final ReentrantReadWriteLock lock
		= new ReentrantReadWriteLock();

	public Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public boolean initialized = false;

	public int signalHeight = 0;
	public int signalTopMargin = 0;
	public int signalBottomMargin = 0;

	public int labelFromAxisMargin = 0;

	public int minorTickLength = 0;
	public int majorTickLength = 0;
	public int labelPadding = 0;

	public final Rect labelTextBounds = new Rect();
	public final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint tickLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	// Normalized per-pixel min/max values of one sample reader
	public static class Column
	{
		public Column(int width)
		{ minMax = new double[width][2]; }
		
		/**
		 * minMax[pixel][0] holds the normalized minimum and [1] the maximum.
		 */
		public final double[][] minMax;
		/**
		 * Last pixel painted by onDraw.
		 */
		public int drawnIndex = 0;
		/**
		 * dataIndex and columnStart are where updateData resumes reading samples and filling
		 * pixels.
		 */
		public int dataIndex = 0;
		public int columnStart = 0;
		/**
		 * offset is the first pixel of this reader's data, count the pixel where its filling
		 * stops, and stride how many pixels onDraw steps back before redrawing.
		 */
		public int offset = 0;
		public int count = 0;
		public int stride = 1;
	}
}
