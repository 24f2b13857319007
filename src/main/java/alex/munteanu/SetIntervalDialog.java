/*
 * Shows an alert dialog with a seek bar for choosing an interval in seconds, at least 3. The bar's
 * progress is the interval minus 3, the label and IntervalValue follow each change, and getValue
 * returns the latest choice, or the starting value if the bar was never moved.
 */
package alex.munteanu;

import alex.munteanu.totalscreencontrol.R;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SetIntervalDialog extends AlertDialog
{
	private int	IntervalValue;

	protected SetIntervalDialog(Context context, int value)
	{
		super(context);
		IntervalValue = value;
		init(value);
	}

	private void init(int value)
	{
		setUp(value);
	}

	private void setUp(int value)
	{
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.check_interval, null);
		setView(layout);

		final SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seekbar);
		final TextView seekBarValue = (TextView) layout.findViewById(R.id.seekbarvalue);

		seekBarValue.setText(String.valueOf(IntervalValue) + " seconds");

		// The seek bar starts at the 3-second minimum interval
		seekBar.setProgress(IntervalValue - 3);

		setTitle("Select the interval");

		// The listener is attached after setProgress, so the initial position does not fire it;
		// that is why the label is filled in by hand above.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				seekBarValue.setText(String.valueOf(progress + 3) + " seconds");
				IntervalValue = (progress + 3);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	public int getValue()
	{
		return IntervalValue;
	}
}
