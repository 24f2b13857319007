/*
 * Robolectric tests of the settings tab, reached as main's second tab. Helpers tap preference rows
 * through the list adapter, pick list entries, press dialog buttons and move sliders, and most of
 * them idle the main looper so posted work runs before the assertions. Most tests first start the
 * service with Host.service. Each change is then checked in up to three places: the default
 * preferences the screen writes, the app's own settings file, and the service's static or instance
 * fields. The preview overlay Preferences.mView and the service's SimpleService.mView are found
 * through the window manager's view list. Teardown stops the service and resets its leftover
 * static.
 */
package alex.munteanu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alex.munteanu.totalscreencontrol.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	@After
	public void tearDown()
	{
		Host.stop();
	}

	/** The settings as the second tab of main shows them. */
	private static Preferences open() throws Exception
	{
		return Host.open(Host.launch(), 1);
	}

	/** Taps a preference's row and returns the dialog it opens, if any. */
	private static Dialog click(Preferences screen, String key)
	{
		ListView list = screen.getListView();
		ListAdapter rows = list.getAdapter();
		Preference preference = screen.findPreference(key);
		for (int i = 0; i < rows.getCount(); i++)
		{
			// Matched by identity, since the adapter's items are the Preference objects
			// themselves.
			if (rows.getItem(i) == preference)
			{
				// performItemClick takes the list's normal click path, so the preference's own
				// click handling runs as it would for a user's tap.
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				// Returns the newest dialog, which may be one from an earlier step if this click
				// opened none.
				return ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError(key);
	}

	/** Picks a value of a list preference in its dialog. */
	private static void choose(Preferences screen, String key, String value)
	{
		click(screen, key);
		ListPreference preference = (ListPreference) screen.findPreference(key);
		// The item index is the value's position in entryValues, which lines up with the entries
		// the dialog shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(preference.getEntryValues()).indexOf(value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(Dialog dialog, int id)
	{
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * SeekBar.setProgress with fromUser false still calls onProgressChanged, so the dialog reacts
	 * as it would to a drag.
	 */
	private static void slide(Dialog dialog, int id, int progress)
	{
		((SeekBar) dialog.findViewById(id)).setProgress(progress);
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static boolean previewShown()
	{
		// Counts as shown only while the static view exists and is still held by the window
		// manager.
		return Preferences.mView != null && Host.overlays().contains(Preferences.mView);
	}

	@Test
	public void serviceSwitchStartsAndStopsTheService() throws Exception
	{
		Preferences screen = open();
		// No service was started before this point, so the start comes from opening the screen
		// with the switch on.
		assertEquals("opening starts an enabled service", SimpleService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		// The first tap turns the switch off and stops the service; the second turns it on and
		// starts it again.
		click(screen, "EnableService");
		assertFalse(Host.defaults().getBoolean("EnableService", true));
		assertEquals(SimpleService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
		click(screen, "EnableService");
		assertEquals(SimpleService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());

		// A running service plus a switch saved off: opening the screen again must stop it.
		Host.service();
		Host.defaults().edit().putBoolean("EnableService", false).commit();
		open();
		assertEquals("opening stops a disabled service", SimpleService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void defaultBrightnessSavesTheLevelOrAutoAndCancelRestores() throws Exception
	{
		SimpleService service = Host.service();
		Preferences screen = open();
		Dialog dialog = click(screen, "DefBright");
		// With no DefaultBrightness saved, the dialog opens on Auto.
		assertEquals("Auto", text(dialog, R.id.seekbarvalue));
		// Unticking Auto lets the slider choose a level.
		tap(dialog, R.id.autobright_checkbox);
		slide(dialog, R.id.seekbar, 200);
		tap(dialog, R.id.ButtonOK);
		assertEquals(200, Host.shared().getInt("DefaultBrightness", 0));
		// The running service's field is updated along with the file.
		assertEquals(200, service.DefaultBrightness);

		dialog = click(screen, "DefBright");
		slide(dialog, R.id.seekbar, 90);
		// Cancel keeps 200; reopening shows 200, not 90.
		tap(dialog, R.id.ButtonCancel);
		dialog = click(screen, "DefBright");
		assertEquals("200", text(dialog, R.id.seekbarvalue));
		tap(dialog, R.id.autobright_checkbox);
		// Ticking Auto again saves -2, the same auto marker the app lists use.
		tap(dialog, R.id.ButtonOK);
		assertEquals(-2, Host.shared().getInt("DefaultBrightness", 0));
	}

	@Test
	public void checkIntervalStartsAtThreeSecondsAndRestartsTheTimer() throws Exception
	{
		// A 600 s no-move period, used below to derive the tick count.
		Host.defaults().edit().putString("NoMovePeriod", "600").commit();
		Host.service();
		AlertDialog dialog = (AlertDialog) click(open(), "CheckInterval");
		// With no CheckIntervalValue saved, the dialog opens at 10 seconds.
		assertEquals("10 seconds", text(dialog, R.id.seekbarvalue));
		// Slider position 0 maps to 3 seconds.
		slide(dialog, R.id.seekbar, 0);
		assertEquals("3 seconds", text(dialog, R.id.seekbarvalue));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, Host.shared().getInt("CheckIntervalValue", 0));
		assertEquals(3, SimpleService.CheckIntervalValue);
		// Ticks are period divided by interval: 600 / 3 = 200.
		assertEquals("600 s of no move at 3 s a check", 200, (int) ReflectionHelpers.getField(SimpleService.getIService(), "LockON_Timeout_Ticks"));
		assertTrue("the restarted timer runs", ReflectionHelpers.getField(SimpleService.getIService(), "timer") != null);
	}

	@Test
	public void screenFilterDialogCapsTheLevelChecksTheScheduleAndSaves() throws Exception
	{
		SimpleService service = Host.service();
		Dialog dialog = click(open(), "ScreenFilter");
		// Opening the dialog adds the preview overlay.
		assertTrue(previewShown());
		slide(dialog, R.id.seekbar, 250);
		// The slider stops at 240 even when set to 250.
		assertEquals(240, ((SeekBar) dialog.findViewById(R.id.seekbar)).getProgress());
		tap(dialog, R.id.global_filter);
		// Turning the schedule on shows the time fields.
		tap(dialog, R.id.screenfilter_schedule);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.schedule_layout).getVisibility());
		((EditText) dialog.findViewById(R.id.editFROM_hour)).setText("25");
		assertEquals("hours over 23 reset", "00", text(dialog, R.id.editFROM_hour));
		((EditText) dialog.findViewById(R.id.editFROM_minutes)).setText("75");
		assertEquals("minutes over 59 reset", "00", text(dialog, R.id.editFROM_minutes));
		((EditText) dialog.findViewById(R.id.editFROM_minutes)).setText("7");
		((EditText) dialog.findViewById(R.id.editTO_hour)).setText("6");
		((EditText) dialog.findViewById(R.id.editTO_minutes)).setText("");
		// The times are 00:07 to 06:00. Single digits and empty fields are padded to two digits,
		// so sFROM is 0007 and sTO is 0600.
		tap(dialog, R.id.ButtonOK);
		assertFalse(previewShown());
		assertEquals(240, Host.shared().getInt("FilterBrightness", 0));
		assertTrue(Host.shared().getBoolean("GlobalFilter", false));
		assertTrue(Host.shared().getBoolean("ScreenFilter_Schedule", false));
		assertEquals("0007", Host.shared().getString("sFROM", null));
		assertEquals("0600", Host.shared().getString("sTO", null));
		// The service's statics take the saved values at once.
		assertEquals(240, SimpleService.ScreenFilterValue);
		assertEquals("0600", SimpleService.sTO);
		assertTrue(SimpleService.GlobalFilter);
	}

	@Test
	public void screenFilterDialogHidesTheServiceFilterUntilCancel() throws Exception
	{
		// With GlobalFilter on, the service's check lays its filter over the screen.
		Host.shared().edit().putBoolean("GlobalFilter", true).commit();
		SimpleService service = Host.service();
		Host.tick(service);
		assertTrue(Host.overlays().contains(SimpleService.mView));
		Dialog dialog = click(open(), "ScreenFilter");
		// While editing, the service overlay is removed and is_in_edit_mode is set, so only the
		// preview shows.
		assertFalse(Host.overlays().contains(SimpleService.mView));
		assertTrue(SimpleService.is_in_edit_mode);
		slide(dialog, R.id.seekbar, 200);
		tap(dialog, R.id.ButtonCancel);
		assertFalse(previewShown());
		assertTrue(Host.overlays().contains(SimpleService.mView));
		assertFalse(SimpleService.is_in_edit_mode);
		// Cancel saves no level, so the key stays absent.
		assertFalse(Host.shared().contains("FilterBrightness"));
	}

	@Test
	public void presetsSaveTheSliderLevelAndSetTheFilterLevel() throws Exception
	{
		Dialog dialog = click(open(), "ScreenFilterPresets");
		assertTrue(previewShown());
		// Preset 2 holds 102, shown as 102 / 255, which is 40%.
		assertEquals("40%", text(dialog, R.id.set2_text));
		slide(dialog, R.id.seekbar, 100);
		tap(dialog, R.id.save1);
		assertEquals(100, Host.shared().getInt("ScreenFilter_Preset_1", 0));
		// 100 / 255 is 39.2%, shown rounded as 39%.
		assertEquals("39%", text(dialog, R.id.set1_text));
		tap(dialog, R.id.set2);
		// Tapping set2 applies preset 2's 102 as the filter level, both in the file and in the
		// service.
		assertEquals(102, Host.shared().getInt("FilterBrightness", 0));
		assertEquals(102, SimpleService.ScreenFilterValue);
		tap(dialog, R.id.ButtonClose);
		assertFalse(previewShown());
	}

	private static int previewColor()
	{
		// Reads the colour of the preview view's private paint.
		return ReflectionHelpers.<android.graphics.Paint> getField(Preferences.mView, "mLoadPaint").getColor();
	}

	@Test
	public void filterColourFollowsThePickAndOkSavesIt() throws Exception
	{
		Preferences screen = open();
		AlertDialog dialog = (AlertDialog) click(screen, "ScreenFilterColor");
		assertTrue(dialog instanceof ColorPickerDialog);
		// Back must neither dismiss the dialog nor remove its preview.
		dialog.onBackPressed();
		assertTrue("Back leaves no preview behind", dialog.isShowing() && previewShown());
		View picker = dialog.findViewById(R.id.color_picker_view);
		// A touch at the top edge a third of the way across gives hue 120 at full saturation and
		// brightness, which the next assertion expects as opaque green.
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, picker.getWidth() / 3f, 0, 0));
		int picked = ((ColorPickerDialog) dialog).getColor();
		assertEquals("an opaque green", 0xFF00FF00, picked);
		// Only RGB is compared; the alpha byte is masked off on both sides.
		assertEquals("the preview follows", picked & 0xFFFFFF, previewColor() & 0xFFFFFF);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// OK saves the picked colour and removes the preview.
		assertEquals(picked, Host.shared().getInt("FilterColor", 0));
		assertFalse(previewShown());

		dialog = (AlertDialog) click(screen, "ScreenFilterColor");
		picker = dialog.findViewById(R.id.color_picker_view);
		// x 0 and y at half the height give hue 0 at brightness about 0.5, a dark red. Cancel then
		// leaves the saved green in place.
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, picker.getHeight() / 2f, 0));
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(picked, Host.shared().getInt("FilterColor", 0));
		assertFalse(previewShown());
	}

	@Test
	public void brightLightCalibrationSavesTheSensorReading() throws Exception
	{
		// The light sensor is added before the service and screen start, so their sensor lookups
		// find it.
		Sensor light = Host.sensor(Sensor.TYPE_LIGHT);
		Host.service();
		Preferences screen = open();
		click(screen, "BrightLight");
		// Confirming the first alert opens the calibration dialog.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.onBackPressed();
		assertTrue("Back leaves the calibration and its listener together", dialog.isShowing());
		assertEquals("Not set", text(dialog, R.id.value_current));
		// OK stays disabled until a reading arrives.
		assertFalse(dialog.findViewById(R.id.ButtonOK).isEnabled());
		Host.sense(light, 250.7f);
		assertEquals("250.7", text(dialog, R.id.value_sensor));
		tap(dialog, R.id.ButtonOK);
		// The saved threshold is the reading cut to an int: 250.7 gives 250.
		assertEquals(250, Host.shared().getInt("bright_light_threshold", 0));
		assertEquals(250, SimpleService.bright_light_threshold);
		assertTrue(SimpleService.BrightLight);

		// Tapping the switch again turns Bright light off and must leave no light listener
		// registered.
		click(screen, "BrightLight");
		assertFalse(SimpleService.BrightLight);
		assertTrue("no light listener is left", shadowOf((SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
	}

	@Test
	public void dynamicFilterAcquiresLevelsSetsTheirFilterAndEnables() throws Exception
	{
		Sensor light = Host.sensor(Sensor.TYPE_LIGHT);
		SimpleService service = Host.service();
		// Bright light is on here to check that cancelling the acquisition leaves it on.
		Host.defaults().edit().putBoolean("BrightLight", true).commit();
		Preferences screen = open();
		Dialog dialog = click(screen, "dyn_filter_calibrate");
		dialog.onBackPressed();
		assertTrue("Back leaves the acquisition and its listener together", dialog.isShowing());
		tap(dialog, R.id.ButtonCancel);
		assertTrue("Cancel leaves Bright light alone", Host.defaults().getBoolean("BrightLight", false));
		dialog = click(screen, "dyn_filter_calibrate");
		// 12.7 and 12.6 both round to 13, which is kept once; 40 is added after it.
		Host.sense(light, 12.7f);
		Host.sense(light, 12.6f);
		Host.sense(light, 40f);
		assertEquals("13,40", text(dialog, R.id.values_aquired));
		// ClearLast removes the most recent value, 40.
		tap(dialog, R.id.ButtonClearLast);
		assertEquals("13", text(dialog, R.id.values_aquired));
		tap(dialog, R.id.ButtonOK);
		assertEquals(Collections.singletonList("13"), Host.list("light_values_list"));
		// Each light level gets a filter level, saved as -1 until one is set.
		assertEquals(Collections.singletonList("-1"), Host.list("dyn_filter_values_list"));

		dialog = click(screen, "dyn_filter_conf");
		assertTrue(previewShown());
		// With one light level, only the first set button shows.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.set1).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.set2).getVisibility());
		// 250 is stored as 245 for these levels.
		slide(dialog, R.id.seekbar, 250);
		tap(dialog, R.id.set1);
		assertEquals(Collections.singletonList("245"), Host.list("dyn_filter_values_list"));
		// 245 / 255 is 96.1%, shown as 96%.
		assertEquals("96%", text(dialog, R.id.fil1_text));
		assertEquals(Collections.singletonList("245"), service.dyn_filter_values_list);
		tap(dialog, R.id.ButtonClose);
		assertFalse(previewShown());
		dialog = click(screen, "ScreenFilter");
		// 19.61% is 50 of 255 to two decimals; the levels' slider changed none of it.
		assertEquals("the saved level, not the levels' slider", "19.61%", text(dialog, R.id.seekbarvalue));
		tap(dialog, R.id.ButtonCancel);

		// Enabling the dynamic filter sets the service's static flag.
		click(screen, "dyn_filter_en");
		assertTrue(SimpleService.DynFilter);
	}

	@Test
	public void portraitRangeCapturesTheTiltKeepsItsGapAndSaves() throws Exception
	{
		// An orientation sensor, whose second value is the pitch the portrait range captures.
		Sensor orientation = Host.sensor(Sensor.TYPE_ORIENTATION);
		Host.service();
		Preferences screen = open();
		Dialog dialog = click(screen, "ScreenOn_portrait");
		slide(dialog, R.id.seekbar_min, 2);
		// The minimum cannot go below 5.
		assertEquals(5, ((SeekBar) dialog.findViewById(R.id.seekbar_min)).getProgress());
		slide(dialog, R.id.seekbar_min, 70);
		assertEquals("30 degrees below the maximum of 80", 50, ((SeekBar) dialog.findViewById(R.id.seekbar_min)).getProgress());
		tap(dialog, R.id.checkbox_set_min);
		// A pitch of -44.6 is captured as its size, rounded: 45 degrees.
		Host.sense(orientation, 0, -44.6f, 0);
		assertEquals("45\u00B0", text(dialog, R.id.seekbarvalue_min));
		// The set button copies the captured value into the minimum.
		tap(dialog, R.id.button_set_min);
		assertEquals("Minimum value:45\u00B0", text(dialog, R.id.text_min));
		tap(dialog, R.id.ButtonOK);
		assertEquals(45, Host.shared().getInt("ScreenOn_Portrait_min", 0));
		// The untouched maximum saves as 80.
		assertEquals(80, Host.shared().getInt("ScreenOn_Portrait_max", 0));
		assertEquals(45, SimpleService.ScreenOn_Portrait_min);

		dialog = click(screen, "ScreenOn_landscape");
		// With no landscape reading, ticking capture shows a toast and leaves the box unticked.
		tap(dialog, R.id.checkbox_set_max);
		assertEquals("Hold the device in landscape to capture a value", ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBox) dialog.findViewById(R.id.checkbox_set_max)).isChecked());
	}

	@Test
	public void switchesAndListsReachOnlyARunningService() throws Exception
	{
		Preferences screen = open();
		// Saved to the preferences even with no service running.
		click(screen, "ShowText");
		assertTrue(Host.defaults().getBoolean("ShowText", false));
		assertFalse("no service, nothing pushed", SimpleService.ShowPopupMsg);

		SimpleService service = Host.service();
		// Two taps end back on, and now the change reaches the running service.
		click(screen, "ShowText");
		click(screen, "ShowText");
		assertTrue(SimpleService.ShowPopupMsg);
		click(screen, "DefBrightReturn");
		assertFalse(SimpleService.DefBrightReturn);
		click(screen, "DebugEnabled");
		assertTrue(service.DebugEnabled);
		click(screen, "RangeMirror");
		assertFalse(SimpleService.RangeMirror);
		click(screen, "NoMoveDetection");
		assertTrue(service.LockON_Timeout);
		click(screen, "DisableSoftkey");
		assertTrue(SimpleService.DisableSoftkey);
		// An accelerometer is added first, so the device has one when the ScreenOn_sensor switch
		// turns on.
		Host.sensor(Sensor.TYPE_ACCELEROMETER);
		click(screen, "ScreenOn_sensor");
		assertTrue(SimpleService.ScreenOn_sensor);
		click(screen, "AutoStart");
		assertFalse(Host.defaults().getBoolean("AutoStart", true));

		// Picking a delay saves the string, turns DelayOff on and sets its number.
		choose(screen, "DelayOffVal", "5");
		assertEquals("5", Host.defaults().getString("DelayOffVal", null));
		assertTrue(SimpleService.DelayOff);
		assertEquals(5, SimpleService.DelayOff_value);
		// List values are strings in the preferences and numbers in the service.
		choose(screen, "NoMovePeriod", "120");
		assertEquals(120, service.LockON_Timeout_Time);
		choose(screen, "NoMoveSensitivity", "5");
		assertEquals(5, service.LockON_Timeout_Sensitivity);
		choose(screen, "ScreenOn_freq", "2");
		assertEquals(2, service.ScreenOn_freq);
	}

	@Test
	public void hidingTheNotificationIconAsksFirst() throws Exception
	{
		SimpleService service = Host.service();
		Preferences screen = open();
		click(screen, "ShowNotification");
		// Negative keeps the icon, so the switch stays on.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Host.defaults().getBoolean("ShowNotification", false));
		click(screen, "ShowNotification");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(SimpleService.ShowNotification_Pref);
		// Positive hides the icon, and the service leaves the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void menuOpensAboutWithAContactMailAndQuits() throws Exception
	{
		Preferences screen = open();
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(R.id.about));
		Dialog about = ShadowDialog.getLatestDialog();
		// About opens a CustomizeDialog.
		assertTrue(about instanceof CustomizeDialog);
		tap(about, R.id.Contact);
		// Contact starts a VIEW intent whose URI uses the mailto scheme.
		Intent mail = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		tap(about, R.id.OkButton);
		assertFalse(about.isShowing());
		screen.onOptionsItemSelected(menu.findItem(R.id.quit));
		assertTrue(screen.isFinishing());
	}
}
