/*
 * Wraps ColorPickerView in an alert dialog and relays every pick to two places: the new-colour
 * panel and Preferences.ChangeColorFilter, together with the filter value fixed at construction.
 * The dialog registers itself as the view's listener, so picks reach it only after the constructor
 * has finished. getColor reads the view's current colour each time rather than a copy stored here.
 */
package alex.munteanu;

import alex.munteanu.totalscreencontrol.R;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Picks the screen filter colour. The old panel keeps the colour the dialog opened with, the new
 * panel follows each pick, and so does the preview overlay of Preferences, drawn at filterValue.
 */
public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener
{
	private ColorPickerView	mColorPicker;
	private View			mNewColor;
	/**
	 * Handed unchanged to Preferences.ChangeColorFilter with each pick, so the preview keeps one
	 * level while only its colour changes.
	 */
	private int				mFilterValue;

	public ColorPickerDialog(Context context, int initialColor, int theme, int filterValue)
	{
		super(context, theme);
		mFilterValue = filterValue;
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
		setView(layout);
		setTitle("Screen filter colour");
		// Not cancellable, so Back leaves the dialog and its preview in place; only its buttons
		// close it.
		setCancelable(false);

		mColorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
		mNewColor = layout.findViewById(R.id.new_color_panel);
		layout.findViewById(R.id.old_color_panel).setBackgroundColor(initialColor);
		mNewColor.setBackgroundColor(initialColor);
		// setColor only stores the colour and redraws, and it calls no listener, so opening the
		// dialog changes no filter.
		mColorPicker.setColor(initialColor);
		mColorPicker.setOnColorChangedListener(this);
	}

	public void onColorChanged(int color)
	{
		mNewColor.setBackgroundColor(color);
		Preferences.ChangeColorFilter(mFilterValue, color);
	}

	public void setAlphaSliderVisible(boolean visible)
	{
		mColorPicker.setAlphaSliderVisible(visible);
	}

	public int getColor()
	{
		return mColorPicker.getColor();
	}
}
