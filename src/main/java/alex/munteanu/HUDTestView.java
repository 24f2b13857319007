/*
 * Draws a preview of the screen filter: a circle centred on the top-left corner, so only a quarter
 * of it shows, filled with the filter colour, plus a white label and a red warning line. The
 * constructor builds the three paints, setAlpha later retints the circle and turns the warning on
 * or off, and onDraw paints them all.
 */
package alex.munteanu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;

class HUDTestView extends ViewGroup
{
	private Paint		mLoadPaint;
	private Paint		mLoadPaintText, mLoadPaintTextWarning;
	private int			ScreenHeight, ScreenWidth;

	public HUDTestView(Context context, int WH, int WW, int ScreenFilterValue, int FilterColor)
	{
		super(context);
		ScreenHeight = WH;
		ScreenWidth = WW;
		mLoadPaint = new Paint();
		mLoadPaint.setAntiAlias(true);
		mLoadPaint.setARGB(ScreenFilterValue, Color.red(FilterColor), Color.green(FilterColor), Color.blue(FilterColor));
		
		mLoadPaintText = new Paint();
		mLoadPaintText.setARGB(255, 255, 255, 255);
		mLoadPaintText.setAntiAlias(true);
		if (ScreenWidth < 250)
			mLoadPaintText.setTextSize(20);
		else
			mLoadPaintText.setTextSize(30);
		
		mLoadPaintTextWarning = new Paint();
		mLoadPaintTextWarning.setARGB(0, 255, 0, 0);
		mLoadPaintTextWarning.setAntiAlias(true);
		if (ScreenWidth < 250)
			mLoadPaintTextWarning.setTextSize(10);
		else
			mLoadPaintTextWarning.setTextSize(16);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{

	}

	protected void setAlpha(int ScreenFilterValue, int FilterColor)
	{
		mLoadPaint.setARGB(ScreenFilterValue, Color.red(FilterColor), Color.green(FilterColor), Color.blue(FilterColor));
		// Alpha 0 hides the warning, and any value above 200, such as 201, makes it opaque red.
		// Nothing here calls invalidate(), so the change shows on the next redraw.
		if (ScreenFilterValue > 200)
			mLoadPaintTextWarning.setARGB(255, 255, 0, 0);
		else
			mLoadPaintTextWarning.setARGB(0, 255, 0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawCircle(0, 0, ScreenHeight / 3, mLoadPaint);
		canvas.drawText("Test Area", 10, ScreenHeight / 8, mLoadPaintText);
		canvas.drawText("Warning, this value might be too high !", 10, 15, mLoadPaintTextWarning);
	}
}
