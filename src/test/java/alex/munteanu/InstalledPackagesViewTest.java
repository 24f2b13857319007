/*
 * Robolectric tests of the app-list tab, reached through main's first tab as a user would reach
 * it. Each test installs three packages with mixed-case labels and stores per-app settings as
 * hex-serialized lists through Host.putList. It then opens the list, waits for the background
 * load, and reads rows back through the adapter. Taps, row icons, the brightness dialog and the
 * menu are checked against the saved lists and, where a service runs, its in-memory copy. Teardown
 * stops any service a test started.
 */
package alex.munteanu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alex.munteanu.totalscreencontrol.R;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class InstalledPackagesViewTest
{
	private static final String	BETA	= "com.example.beta";

	@Before
	public void install()
	{
		// Labels differ in case and are not in sorted order, so the expected row order shows that
		// sorting ignores case.
		for (String label : new String[] {"zeta", "Alpha", "beta"})
		{
			PackageInfo info = new PackageInfo();
			// The package name is the lowercased label; for example, Alpha installs
			// com.example.alpha.
			info.packageName = "com.example." + label.toLowerCase();
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			// nonLocalizedLabel is what the package manager returns as the label, so it becomes
			// the row's app name.
			info.applicationInfo.nonLocalizedLabel = label;
			shadowOf(Host.app().getPackageManager()).installPackage(info);
		}
	}

	@After
	public void tearDown()
	{
		Host.stop();
	}

	/** The app list as the first tab of main shows it, loaded. */
	private static InstalledPackagesView open() throws Exception
	{
		// Tab 0 of the launched main is the app list; returns only after its rows have loaded.
		InstalledPackagesView list = Host.open(Host.launch(), 0);
		Host.loaded(list);
		return list;
	}

	private static int row(InstalledPackagesView list, String pkg)
	{
		ListAdapter rows = list.getListAdapter();
		for (int i = 0; i < rows.getCount(); i++)
		{
			if (((InstalledPkg) rows.getItem(i)).getPkgName().equals(pkg))
				return i;
		}
		throw new AssertionError(pkg);
	}

	private static View view(InstalledPackagesView list, String pkg)
	{
		// Builds a fresh row view from the adapter instead of reading an on-screen child, so it
		// always reflects the current state after each click.
		return list.getListAdapter().getView(row(list, pkg), null, list.getListView());
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void saveEverySettingFor(String pkg) throws Exception
	{
		// Apps_Bright_Name and Apps_Bright_Value are parallel lists: the value at an index belongs
		// to the package at that same index.
		Host.putList("selected_apps", pkg);
		Host.putList("Apps_Rotation", pkg);
		Host.putList("Apps_Bright_Name", pkg);
		Host.putList("Apps_Bright_Value", "120");
		Host.putList("Apps_Screen_Filter", pkg);
	}

	@Test
	public void listsAppsByLabelAfterActiveCallWhileAProgressDialogShows() throws Exception
	{
		saveEverySettingFor(BETA);
		// com.android.phone is listed though it is not installed; the list still shows it, as the
		// row named Active call.
		Host.putList("Apps_Rotation", BETA, "com.android.phone");
		Host.putList("Apps_Screen_Filter", BETA, "com.android.phone");
		Host.putList("Apps_Bright_Name", BETA, "com.example.alpha");
		// Index 0 pairs beta with 120, and index 1 pairs alpha with -2, the auto marker.
		Host.putList("Apps_Bright_Value", "120", "-2");
		InstalledPackagesView list = Host.open(Host.launch(), 0);
		// The progress dialog must already be showing right after the tab opens, before the load
		// finishes.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		ListAdapter rows = Host.loaded(list);
		assertFalse(progress.isShowing());

		String[] labels = new String[rows.getCount()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = ((InstalledPkg) rows.getItem(i)).getAppName();
		// Active call comes first, and the rest follow by label ignoring case, so beta sits
		// between Alpha and Screen Control.
		assertEquals(Arrays.asList("Active call", "Alpha", "beta", "Screen Control", "zeta"), Arrays.asList(labels));
		assertEquals("com.android.phone", ((InstalledPkg) rows.getItem(0)).getPkgName());
		View call = rows.getView(0, null, list.getListView());
		// The phone row is set apart by a dark grey background. It carries the rotation mark from
		// Apps_Rotation, and default brightness because it has no entry in Apps_Bright_Name.
		assertEquals(Color.DKGRAY, ((ColorDrawable) call.getBackground()).getColor());
		assertEquals("旋转锁定: 开启", text(call, R.id.orientation_text));
		assertEquals("亮度: 默认/ON", text(call, R.id.bottomtext));

		View beta = view(list, BETA);
		// beta's brightness text pairs its name at index 0 with the value 120 at index 0.
		assertEquals("亮度: 120/ON", text(beta, R.id.bottomtext));
		assertEquals("屏幕常亮锁定: 开启", text(beta, R.id.bottomtext2));
		assertEquals("旋转锁定: 开启", text(beta, R.id.orientation_text));
		assertEquals("屏幕常亮锁定: 关闭", text(view(list, "com.example.alpha"), R.id.bottomtext2));
		// alpha is in neither selected_apps nor Apps_Screen_Filter, and its -2 value shows as
		// auto.
		assertEquals("亮度: 自动/关闭", text(view(list, "com.example.alpha"), R.id.bottomtext));

		// A second list built directly, outside the tab host, to check a destroy during the load.
		ActivityController<InstalledPackagesView> closed = Robolectric.buildActivity(InstalledPackagesView.class).setup();
		progress = ShadowDialog.getLatestDialog();
		// Destroyed before its load finishes; its progress dialog must close with it.
		closed.destroy();
		assertFalse("a list closed while loading takes its progress dialog along", progress.isShowing());
		// Lets the destroyed list's load run out within this test.
		Host.loaded(closed.get());
	}

	@Test
	public void tappingARowTogglesItsScreenLock() throws Exception
	{
		// An empty string deserializes to null, so the first toggle starts from no list at all.
		Host.shared().edit().putString("selected_apps", "").commit(); // a list that reads back as null
		// Started before the list opens, so the tap reaches the running service's Pkg_list.
		SimpleService service = Host.service();
		InstalledPackagesView list = open();
		int beta = row(list, BETA);
		// Position and id are both the row index.
		list.getListView().performItemClick(view(list, BETA), beta, beta);
		assertEquals(Collections.singletonList(BETA), Host.list("selected_apps"));
		// The service's in-memory list changes in step with the stored one.
		assertEquals(Collections.singletonList(BETA), service.Pkg_list);
		assertEquals("屏幕常亮锁定: 开启", text(view(list, BETA), R.id.bottomtext2));
		// A second tap on the same row removes the entry, leaving an empty list rather than null.
		list.getListView().performItemClick(view(list, BETA), beta, beta);
		assertTrue(Host.list("selected_apps").isEmpty());
		assertTrue(service.Pkg_list.isEmpty());
	}

	@Test
	public void rotationIconTogglesTheRotationLock() throws Exception
	{
		InstalledPackagesView list = open();
		// The rotation icon inside the row toggles Apps_Rotation; tapping the row itself would
		// toggle selected_apps instead.
		view(list, BETA).findViewById(R.id.rotation).performClick();
		assertEquals(Collections.singletonList(BETA), Host.list("Apps_Rotation"));
		assertEquals("旋转锁定: 开启", text(view(list, BETA), R.id.orientation_text));
		view(list, BETA).findViewById(R.id.rotation).performClick();
		assertTrue(Host.list("Apps_Rotation").isEmpty());
	}

	private static Dialog brightness(InstalledPackagesView list)
	{
		// Each call builds a fresh row and taps its brightness icon, so every dialog opens on the
		// current saved state.
		view(list, BETA).findViewById(R.id.brightness).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void brightnessDialogKeepsTheParallelListsInStep() throws Exception
	{
		// beta sits at index 1, so an edit must change index 1 and leave other's 30 at index 0.
		Host.putList("Apps_Bright_Name", "com.example.other", BETA);
		Host.putList("Apps_Bright_Value", "30", "60");
		InstalledPackagesView list = open();

		Dialog dialog = brightness(list);
		((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(120);
		((CheckBox) dialog.findViewById(R.id.screenfilter_checkbox)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.screenfilteroff_checkbox)).setChecked(true);
		// Cancel discards the slider and both checkboxes, leaving the values as they were.
		dialog.findViewById(R.id.ButtonCancel).performClick();
		assertEquals(Arrays.asList("30", "60"), Host.list("Apps_Bright_Value"));

		dialog = brightness(list);
		((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(120);
		((CheckBox) dialog.findViewById(R.id.screenfilter_checkbox)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.screenfilteroff_checkbox)).setChecked(true);
		// OK keeps beta at index 1, replaces its value with 120 and adds beta to both filter
		// lists.
		dialog.findViewById(R.id.ButtonOK).performClick();
		assertEquals(Arrays.asList("com.example.other", BETA), Host.list("Apps_Bright_Name"));
		assertEquals(Arrays.asList("30", "120"), Host.list("Apps_Bright_Value"));
		assertEquals(Collections.singletonList(BETA), Host.list("Apps_Screen_Filter"));
		assertEquals(Collections.singletonList(BETA), Host.list("Apps_Screen_Filter_Off"));

		dialog = brightness(list);
		// Ticking Auto saves -2 in place of a level, at the same index.
		dialog.findViewById(R.id.autobright_checkbox).performClick();
		dialog.findViewById(R.id.ButtonOK).performClick();
		assertEquals(Arrays.asList("30", "-2"), Host.list("Apps_Bright_Value"));
		// OK adds beta to a filter list only when it is absent.
		assertEquals("a second OK adds no duplicate", Collections.singletonList(BETA), Host.list("Apps_Screen_Filter"));

		dialog = brightness(list);
		// Clicking Auto again unticks it and leaves the dialog at its default; OK then drops
		// beta's pair, so only other's 30 remains.
		dialog.findViewById(R.id.autobright_checkbox).performClick();
		dialog.findViewById(R.id.ButtonOK).performClick();
		assertEquals("Auto unticked is the Default shown", Collections.singletonList("30"), Host.list("Apps_Bright_Value"));

		// Clear removes beta from the names, the values and both filter lists in one step, leaving
		// other's pair intact.
		brightness(list).findViewById(R.id.ButtonClear).performClick();
		assertEquals(Collections.singletonList("com.example.other"), Host.list("Apps_Bright_Name"));
		assertEquals(Collections.singletonList("30"), Host.list("Apps_Bright_Value"));
		assertTrue(Host.list("Apps_Screen_Filter").isEmpty());
		assertTrue(Host.list("Apps_Screen_Filter_Off").isEmpty());
	}

	@Test
	public void menuClearsWhatEachItemNamesAndReloads() throws Exception
	{
		saveEverySettingFor(BETA);
		InstalledPackagesView list = open();
		RoboMenu menu = new RoboMenu(list);
		// Filling a RoboMenu lets items be selected without a real menu bar.
		list.onCreateOptionsMenu(menu);
		// The four items: clear_bright, clear_lock, clear_all and quit.
		assertEquals(4, menu.size());

		list.onOptionsItemSelected(menu.findItem(R.id.clear_bright));
		// Each clear reloads the list in the background, so the test waits for rows before the
		// next step.
		Host.loaded(list);
		// Clearing brightness empties the name and filter lists but keeps the screen-lock list.
		assertTrue(Host.list("Apps_Bright_Name").isEmpty());
		assertTrue(Host.list("Apps_Screen_Filter").isEmpty());
		assertEquals(Collections.singletonList(BETA), Host.list("selected_apps"));

		list.onOptionsItemSelected(menu.findItem(R.id.clear_lock));
		Host.loaded(list);
		assertTrue(Host.list("selected_apps").isEmpty());
		assertEquals(Collections.singletonList(BETA), Host.list("Apps_Rotation"));

		list.onOptionsItemSelected(menu.findItem(R.id.clear_all));
		// clear_all empties the lists at once, before the reload finishes.
		assertTrue(Host.list("Apps_Rotation").isEmpty());
		Host.loaded(list);
		// After the reload, beta's row reads its rotation state from the emptied list.
		assertEquals("旋转锁定: 关闭", text(view(list, BETA), R.id.orientation_text));

		list.onOptionsItemSelected(menu.findItem(R.id.quit));
		assertTrue(list.isFinishing());
	}
}
