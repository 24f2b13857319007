/*
 * Paints one rectangle over the whole given screen size in the filter colour to tint everything
 * beneath it; setAlpha retints the paint for the next draw.
 */
package alex.munteanu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;

class HUDView extends ViewGroup
{
	private Paint	mLoadPaint;
	private int		ScreenHeight,ScreenWidth;
	
	public HUDView(Context context, int WH, int WW,int ScreenFilterValue, int FilterColor)
	{
		super(context);
		ScreenHeight=WH;
		ScreenWidth=WW;
		mLoadPaint = new Paint();
		// Only the RGB parts of FilterColor are kept and ScreenFilterValue becomes the alpha, so
		// 128 over opaque black gives a roughly half-transparent black.
		mLoadPaint.setARGB(ScreenFilterValue, Color.red(FilterColor), Color.green(FilterColor), Color.blue(FilterColor));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{

	}
	
	protected void setAlpha(int ScreenFilterValue, int FilterColor)
	{
		mLoadPaint.setARGB(ScreenFilterValue, Color.red(FilterColor), Color.green(FilterColor), Color.blue(FilterColor));
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawRect(0, 0, ScreenWidth, ScreenHeight, mLoadPaint);
	}
}
