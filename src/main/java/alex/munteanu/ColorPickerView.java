/*
 * Keeps the chosen colour as HSV in mHsv plus a separate alpha, and builds the int colour from
 * them only when getColor is called. onDraw paints the field as two stacked gradients, plus the
 * alpha strip below it when that strip is shown. onTouchEvent maps the touch point back onto hue
 * and brightness, or onto alpha, then redraws and tells the listener. setColor and
 * setAlphaSliderVisible change state without notifying anyone.
 */
package alex.munteanu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour field of ColorPickerDialog: hue runs across, brightness runs down, at full saturation; a
 * touch picks the colour under it. With the alpha slider visible, a strip at the bottom sets the
 * transparency; hidden, every pick is opaque.
 */
public class ColorPickerView extends View
{
	public interface OnColorChangedListener
	{
		void onColorChanged(int color);
	}

	/**
	 * Height in pixels of the alpha strip, taken from the bottom of the view only while the slider
	 * is visible.
	 */
	private static final int	ALPHA_STRIP	= 30;
	/**
	 * Seven stops with red at both ends, so hue 0 at the left edge and hue 360 at the right draw
	 * the same colour, matching the 360 * x mapping in onTouchEvent.
	 */
	private static final int[]	HUES		= {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
	private Paint				mPaint		= new Paint();
	private float[]				mHsv		= new float[3];
	/**
	 * Held apart from mHsv because HSV carries no alpha; 255 is opaque.
	 */
	private int					mAlpha		= 255;
	private boolean				mShowAlpha;
	private OnColorChangedListener	mListener;

	public ColorPickerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener)
	{
		mListener = listener;
	}

	public void setAlphaSliderVisible(boolean visible)
	{
		mShowAlpha = visible;
		// Hiding the slider forces alpha back to opaque, so getColor and later picks return full
		// alpha.
		if (!visible)
			mAlpha = 255;
		invalidate();
	}

	public void setColor(int color)
	{
		Color.colorToHSV(color, mHsv);
		mAlpha = Color.alpha(color);
		invalidate();
	}

	public int getColor()
	{
		return Color.HSVToColor(mAlpha, mHsv);
	}

	private int fieldHeight()
	{
		// Example: a 300 px tall view with the slider shown gives a 270 px field and a 30 px
		// strip.
		return mShowAlpha ? getHeight() - ALPHA_STRIP : getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int w = getWidth(), h = fieldHeight();
		mPaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, w, h, mPaint);
		// The second pass runs from transparent at the top to black at the bottom over the hues,
		// so drawn brightness falls from 1 to 0 going down, as onTouchEvent reads it.
		mPaint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, w, h, mPaint);
		if (mShowAlpha)
		{
			// The strip shows the current colour's RGB, from fully transparent at the left to
			// opaque at the right.
			int rgb = getColor() & 0xFFFFFF;
			mPaint.setShader(new LinearGradient(0, 0, w, 0, rgb, Color.BLACK | rgb, Shader.TileMode.CLAMP));
			canvas.drawRect(0, h, w, getHeight(), mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// x is the touch's share of the width, clamped so it never reaches 1. A touch a third of
		// the way across gives x about 0.333 and hue 120, pure green.
		float x = Math.max(0, Math.min(event.getX(), getWidth() - 1)) / getWidth();
		int h = fieldHeight();
		// Only a touch inside the strip changes alpha. Any other point, even one above the view,
		// sets hue and brightness.
		if (mShowAlpha && event.getY() >= h)
		{
			mAlpha = Math.round(255 * x);
		}
		else
		{
			mHsv[0] = 360 * x;
			// Saturation is fixed at 1. Brightness is 1 at the top of the field and 0 at its
			// bottom; for example, y at half the field gives 0.5.
			mHsv[1] = 1;
			mHsv[2] = 1 - Math.max(0, Math.min(event.getY(), h)) / h;
		}
		invalidate();
		// The listener hears every touch event, moves included, with the colour already built from
		// the new state.
		mListener.onColorChanged(getColor());
		return true;
	}
}
