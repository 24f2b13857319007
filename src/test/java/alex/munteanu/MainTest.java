/*
 * Launches the app as the launcher would and checks main's tabs: exactly two, in order, each with
 * its label and the activity class its intent starts. Labels and classes are read through
 * Robolectric's TabSpec shadow, not from views.
 */
package alex.munteanu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	@Test
	public void launcherStartShowsTheAppListAndTheSettingsTabs() throws Exception
	{
		List<TabHost.TabSpec> tabs = Host.tabs(Host.launch());
		assertEquals(2, tabs.size());
		assertEquals("Applications", shadowOf(tabs.get(0)).getIndicatorLabel());
		assertEquals(InstalledPackagesView.class.getName(), shadowOf(tabs.get(0)).getContentAsIntent().getComponent().getClassName());
		assertEquals("Settings", shadowOf(tabs.get(1)).getIndicatorLabel());
		assertEquals(Preferences.class.getName(), shadowOf(tabs.get(1)).getContentAsIntent().getComponent().getClassName());
	}
}
