/*
 * Launches main as the launcher would, waits for the first tab's installed-package list to load,
 * and prints each tab label and the four text fields of each row. Nothing is asserted, so the test
 * fails only when launching, loading or building a row throws.
 */
package alex.munteanu;

import static org.robolectric.Shadows.shadowOf;

import alex.munteanu.totalscreencontrol.R;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: main as the launcher starts it, the app list loaded, and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		main screen = Host.launch();
		for (TabHost.TabSpec tab : Host.tabs(screen))
		{
			System.out.println("[tab] " + shadowOf(tab).getIndicatorLabel());
		}
		InstalledPackagesView list = Host.open(screen, 0);
		ListAdapter rows = Host.loaded(list);
		for (int i = 0; i < rows.getCount(); i++)
		{
			// Passing null as the recycled view makes the adapter build every row fresh.
			View row = rows.getView(i, null, list.getListView());
			System.out.println("[row] " + text(row, R.id.toptext) + " | " + text(row, R.id.bottomtext) + " | " + text(row, R.id.bottomtext2) + " | " + text(row, R.id.orientation_text));
		}
	}

	private static CharSequence text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText();
	}
}
