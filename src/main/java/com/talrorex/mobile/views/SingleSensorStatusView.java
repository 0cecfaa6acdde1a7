/*
 * Draws one sensor's status as an icon with its label, colored and marked by the sensor state, by
 * handing the chosen paint and bitmap to EEGView.drawSensorIcon. setLabel shrinks the text until
 * the label fits the width EEGView allows and requests a new layout, after which onMeasure sizes
 * the view from that label and EEGView's sensor view size. Nothing is drawn while the scaling is
 * zero or below, the state is Off, or no label is set.
 */
package com.talrorex.mobile.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.talrorex.mobile.us.R;

import unnamed.ByteUtils;
import androidx.core.content.ContextCompat;

public class SingleSensorStatusView extends View
{
	public SingleSensorStatusView(Context context)
	{ super(context); initialize(context); }
	
	public SingleSensorStatusView(Context context, AttributeSet attrs)
	{ super(context, attrs); initialize(context); }
	
	public SingleSensorStatusView(Context context, AttributeSet attrs, int defines)
	{ super(context, attrs, defines); initialize(context); }
	
	public double getScaling()
	{ return scaling; }

	@Override
	public void onDraw(Canvas canvas)
	{
		Paint paint;
		Bitmap bitmap;

		if (scaling <= 0)
			return;
		
		drawBounds.set(0, 0, canvas.getWidth(), canvas.getHeight());
		// Bounds come from a fixed string rather than the label, so every icon gets the same text
		// height whatever characters its label holds.
		textPaint.getTextBounds("EFMCO1234", 0, 9, labelBounds);
	
		// Green and Yellow show the check bitmap, Red and Disconnected the cross bitmap; any other
		// state draws nothing.
		switch (sensorState)
		{
			case Off:
				return;
				
			case Green:
				paint = greenPaint;
				bitmap = checkBitmap;
				break;
			case Yellow:
				paint = yellowPaint;
				bitmap = checkBitmap;
				break;
			case Red:
				paint = redPaint;
				bitmap = crossBitmap;
				break;
			case Disconnected:
				paint = blackPaint;
				bitmap = crossBitmap;
				break;
			default:
				return;
		}

		if (label == null)
			return;
		
		EEGView.drawSensorIcon(context, canvas, label, 0.5f, 0.5f, null,
			drawBounds, labelBounds.height(), textPaint, paint, bitmap);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int width = EEGView.measureLabelWidth(context,
			ByteUtils.sanitizeLabel(label), textPaint);
		final int height = EEGView.getSensorViewSize(context);

		setMeasuredDimension(width, height);
	}

	public void setLabel(String label)
	{
		this.label = label;

		final int maxLabelWidth = EEGView.getLabelWidth(context, label);
		// The loop tries sizes from textSizePx downward one step at a time and stops at the first
		// whose measured label width is strictly below the limit; if none fits, the paint keeps
		// the last size tried, textSizeFor(1).
		final int textSizePx = ByteUtils.dpToPx(context, textPaint.getTextSize());

		// Shrink the text until the label fits
		for (int ix = 0; ix < textSizePx; ++ix)
		{
			final float textSize = ByteUtils.textSizeFor(context, textSizePx - ix);

			textPaint.setTextSize(textSize);

			if (textPaint.measureText(label) < maxLabelWidth)
				break;
		}

		// The label width drives onMeasure, so a new layout pass is needed after it changes.
		this.requestLayout();
	}

	/**
	 * Only stored; no redraw is requested here.
	 */
	public void setScaling(double scale)
	{ this.scaling = scale; }

	public void setSensorState(EEGView.SensorState sensorState)
	{
		// Only stored; no redraw is requested here.
		this.sensorState = sensorState;
	}

	public final void initialize(Context context)
	{
		// The guard lets initialize run once even if it is called again after construction.
		if (initialized)
			return;

		this.context = context;
		initialized = true;

		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(ByteUtils.dpToPx(context, 14));
		greenPaint.setColor(ContextCompat.getColor(context, R.color.indicator_green));
		yellowPaint.setColor(ContextCompat.getColor(context, R.color.indicator_yellow));
		redPaint.setColor(ContextCompat.getColor(context, R.color.indicator_red));
		blackPaint.setColor(ContextCompat.getColor(context, R.color.black));

		final Resources resources = context.getResources();
		crossBitmap = BitmapFactory.decodeResource(resources, R.drawable.cross);
		checkBitmap = BitmapFactory.decodeResource(resources, R.drawable.check);

		// Sample values for the layout editor
		if (isInEditMode())
		{
			label = "A1";
			scaling = 2.0f / 3.0f;
		}
	}
	
	public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public Bitmap checkBitmap = null;
	public Bitmap crossBitmap = null;
	
	public String label = null;
	
	public final Rect drawBounds = new Rect();
	public final Rect labelBounds = new Rect();
	
	public double scaling = 0;
	
	public boolean initialized = false;

	public EEGView.SensorState sensorState = EEGView.SensorState.Off;
	
	public Context context = null;
}
