/*
 * Draws a vertical line for each timed packet whose timestamp lies strictly inside the current
 * time window, placed to the right of a y-axis whose width comes from SingleTraceView. setData
 * replaces the window and packet array under the write lock while onDraw reads them under the read
 * lock, so a draw never sees a half-updated window.
 */
package com.talrorex.mobile.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talrorex.mobile.us.R;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import androidx.core.content.ContextCompat;
import unnamed.PacketDispatcher;

public class EventOverlayView extends View
{
	public EventOverlayView(Context context)
	{ super(context); initialize(context); }
	
	public EventOverlayView(Context context, AttributeSet attrs)
	{ super(context, attrs); initialize(context); }
	
	public EventOverlayView(Context context, AttributeSet attrs, int defines)
	{ super(context, attrs, defines); initialize(context); }
	
	public void setData(final long windowStart, final long windowEnd,
		PacketDispatcher.TimedPacket[] events)
	{
		lock.writeLock().lock();
		try
		{
			// The dirty flag is raised only when the window bounds or the packet count change; a
			// different array of the same length leaves it as it was.
			if (windowEnd != this.windowEnd
				|| windowStart != this.windowStart
				|| events.length != this.events.length)
				dirty = true;

			this.windowStart = windowStart;
			this.windowEnd = windowEnd;
			this.events = events;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		lock.readLock().lock();
		try
		{
			if (dirty)
				dirty = false;

			final int width = canvas.getWidth() - yAxisWidth;

			for (int ix = 0; ix < events.length; ++ix)
			{
				final long eventStart = events[ix].timestamp;

				// Both bounds are exclusive, so a packet exactly at windowStart or windowEnd gets
				// no line.
				if (windowStart < eventStart && windowEnd > eventStart)
				{
					final float x = yAxisWidth
						+ timeToX(windowStart, windowEnd, eventStart, width);

					canvas.drawLine(x, 0, x, getHeight(), linePaint);
				}
			}
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	public final void initialize(Context context)
	{
		if (initialized)
			return;

		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(ContextCompat.getColor(context, R.color.biocal_line_green));
		linePaint.setStrokeCap(Paint.Cap.BUTT);

		yAxisWidth = SingleTraceView.getYAxisWidth(context);

		// Sample events for the layout editor
		if (isInEditMode())
		{
			// With windowStart after the first sample event, only the second and third fall inside
			// the window in the editor preview.
			events = new PacketDispatcher.TimedPacket[3];
			events[0] = new PacketDispatcher.TimedPacket(1392726312000000L, new byte[0]);
			events[1] = new PacketDispatcher.TimedPacket(1392726316000000L, new byte[0]);
			events[2] = new PacketDispatcher.TimedPacket(1392726319000000L, new byte[0]);
			windowStart = 1392726315000000L;
			windowEnd = events[2].timestamp + 11000000L;
		}
	}

	/**
	 * Maps a time linearly onto 0..width: with a window of 0 to 1000, time 250 and width 400 the
	 * result is 100. Times outside the window give values below 0 or above width.
	 */
	public static int timeToX(final long windowStart, final long windowEnd,
			final long time, final int width) 
	{
		return (int) ( width * ((time - windowStart) / (double) (windowEnd - windowStart)) );
	}
	
	public boolean initialized = false;

	public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final ReentrantReadWriteLock lock
		= new ReentrantReadWriteLock();
	
	public long windowStart = 0;
	public long windowEnd = 0;
	public PacketDispatcher.TimedPacket[] events = new PacketDispatcher.TimedPacket[0];
	
	public boolean dirty = true;

	public int yAxisWidth = 0;
}
