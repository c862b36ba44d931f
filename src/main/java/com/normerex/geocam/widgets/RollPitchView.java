/*
 * Draws a scrolling scale of lines for an angle, either horizontal or vertical, centred on the
 * current degree value. The constructor reads colors, initial degrees and the visible span from
 * XML attributes. setDegrees and the other setters change fields and request a redraw. onDraw maps
 * the window from degrees minus half the range to degrees plus half the range onto the view's
 * width or height, drawing a line at each multiple of 15 degrees. The degree value is saved in a
 * Bundle around the superclass state. onMeasure supplies a 50 by 30 dp default when the parent
 * does not fix the size.
 */
package com.normerex.geocam.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.normerex.geocam.R;

public class RollPitchView extends View
{
	/**
	 * Set only through setIsVertical; XML attributes do not affect it.
	 */
	private boolean isVertical = false;
	private float mDegrees;
	private Paint mPaint;
	private int mBackgroundColor;
	private int mLineColor;
	/**
	 * Degrees spanned by the full width or height, 180 by default.
	 */
	private float mRangeDegrees;

	public RollPitchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.RollPitchView,
				0, 0);

		mBackgroundColor = a.getColor(R.styleable.RollPitchView_backgroundColor, Color.TRANSPARENT);
		mLineColor = a.getColor(R.styleable.RollPitchView_lineColor, Color.WHITE);
		mDegrees = a.getFloat(R.styleable.RollPitchView_degrees, 0.0f);
		mRangeDegrees = a.getFloat(R.styleable.RollPitchView_rangeDegrees, 180.0f);

		a.recycle();

		init();
	}

	private void init(){
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Stroke width is 2 dp converted through dpToPx.
		mPaint.setStrokeWidth(dpToPx(2));
		mPaint.setColor(mLineColor);
	}

	public float dpToPx(float dp) {
		// Scales by the physical horizontal dpi over 160, so 2 dp on a 320 xdpi screen is 4 px;
		// the measure methods use density instead.
		return dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		Bundle bundle = new Bundle();
		// The superclass state is nested under its own key so onRestoreInstanceState can unwrap
		// it.
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		bundle.putFloat("degrees", mDegrees);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		if (state instanceof Bundle)
		{
			Bundle bundle = (Bundle) state;
			mDegrees = bundle.getFloat("degrees", 0.0f);
			// Only the unwrapped inner state reaches super, matching what the superclass saved.
			state = bundle.getParcelable("instanceState");
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int measureWidth(int measureSpec)
	{
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		float density = getResources().getDisplayMetrics().density;
		// Under EXACTLY the spec size wins. Otherwise 50 dp plus horizontal padding is used,
		// capped by the spec size under AT_MOST: density 2, padding 10 and AT_MOST 80 give
		// min(110, 80) = 80.
		int defaultWidth = (int) Math.floor(50*density);

		int result = 0;
		if (specMode == MeasureSpec.EXACTLY)
			result = specSize;
		else
		{
			defaultWidth += getPaddingLeft() + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST)
				result = Math.min(defaultWidth, specSize);
			else
				result = defaultWidth;
		}

		return result;
	}

	private int measureHeight(int measureSpec)
	{
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		float density = getResources().getDisplayMetrics().density;
		int defaultHeight = (int) Math.floor(30*density);

		int result = 0;
		if (specMode == MeasureSpec.EXACTLY)
			result = specSize;
		else
		{
			defaultHeight += getPaddingTop() + getPaddingBottom();
			if (specMode == MeasureSpec.AT_MOST)
				result = Math.min(defaultHeight, specSize);
			else
				result = defaultHeight;
		}

		return result;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawColor(mBackgroundColor);

		int viewWidth = getMeasuredWidth();
		int viewHeight = getMeasuredHeight();

		if (isVertical)
		{

			float middleValue = mRangeDegrees / 2.0f;

			// Pixels per degree, for example 300 px over 180 degrees gives about 1.67.
			float deltaY = (float) viewHeight / mRangeDegrees;
			// Degrees 90 and range 180 give start 0 and end 180. Lines fall at 0, 15, …, 180, at
			// positions deltaY × (i − start).
			int start = Math.round(mDegrees - middleValue);
			int end = Math.round(mDegrees + middleValue);

			// i steps by 5 from −180 to 535, and only multiples of 15 draw; windows reaching
			// outside that span lose their lines there.
			for (int i = -180; i < 540; i += 5)
			{
				if (i < start)
					continue;
				if (i > end)
					continue;

				float y = deltaY * (i - start);
				if (i%15 == 0)
					canvas.drawLine(0, y, viewWidth, y, mPaint);

			}
		}
		else
		{
			float middleValue = mRangeDegrees / 2.0f;

			float deltaX = (float) viewWidth / mRangeDegrees;
			int start = Math.round(mDegrees - middleValue);
			int end = Math.round(mDegrees + middleValue);

			for (int i = -180; i < 540; i += 5)
			{
				if (i < start)
					continue;
				if (i > end)
					continue;
				float x = deltaX * (i - start);
				if (i%15 == 0)
					canvas.drawLine(x, 0, x, viewHeight, mPaint);
			}
		}
	}

	public void setDegrees(float degrees)
	{
		// Clamps to 0..360, so −10 becomes 0 and 400 becomes 360.
		if (degrees < 0)
			degrees = 0;
		if (degrees > 360)
			degrees = 360;

		mDegrees = degrees;

		invalidate();
		requestLayout();
	}

	@Override
	public void setBackgroundColor(int backgroundColor)
	{
		mBackgroundColor = backgroundColor;

		invalidate();
		requestLayout();
	}

	public void setIsVertical(boolean isVertical)
	{
		this.isVertical = isVertical;

		invalidate();
		requestLayout();
	}

	public void setLineColor(int lineColor)
	{
		mLineColor = lineColor;
		mPaint.setColor(mLineColor);

		invalidate();
		requestLayout();
	}

	public void setRangeDegrees(float rangeDegrees)
	{
		mRangeDegrees = rangeDegrees;

		invalidate();
		requestLayout();
	}

}
