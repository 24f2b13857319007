/*
 * Drives SimpleService under Robolectric and checks what it does for the app in front: the screen
 * wake lock, the rotation setting, the brightness popup, the filter overlay and its toasts. Most
 * tests save preferences through Host, start the service, pick the front app with Host.front and
 * run one check with Host.tick. They then read the result from the shadow PowerManager, the system
 * settings, the started activities or Host.overlays. Sensor tests feed readings with Host.sense
 * instead of ticks. The tests also write SimpleService's static fields directly, so tearDown stops
 * the service after every test.
 */
package alex.munteanu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alex.munteanu.totalscreencontrol.R;

import android.content.Intent;
import android.hardware.Sensor;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SimpleServiceTest
{
	/**
	 * A package that tests put in an app list and then bring to the front; com.android.launcher
	 * plays the unlisted app.
	 */
	private static final String	READER	= "com.example.reader";

	@After
	public void tearDown()
	{
		// As the second test shows, Host.stop clears ServiceIsRunning, the wake lock and
		// EnableService; running it after each test keeps one test's service from carrying into
		// the next.
		Host.stop();
	}

	private static boolean locked()
	{
		// Only the most recently created wake lock counts; a lock never created and one already
		// released both read as unlocked.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		return lock != null && lock.isHeld();
	}

	@Test
	public void startedAsAUserWouldTheExpiredTrialSetsNothingUp()
	{
		// Built straight through Robolectric rather than Host.start, so no trial is set up;
		// creation alone must neither mark the service running nor write EnableService.
		Robolectric.buildService(SimpleService.class).create();
		assertFalse(SimpleService.ServiceIsRunning);
		assertFalse(Host.defaults().contains("EnableService"));
	}

	@Test
	public void startBehindTheTrialRunsTheTimerAndStopClearsAll() throws Exception
	{
		Host.putList("selected_apps", "com.android.launcher");
		SimpleService service = Host.start();
		assertTrue(SimpleService.ServiceIsRunning);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(Host.defaults().getBoolean("EnableService", false));
		// The lock comes from the timer's first check, not from start itself, hence idleUntil
		// rather than a tick.
		Host.idleUntil(SimpleServiceTest::locked);
		assertTrue("the timer's first check locks the listed app in front", locked());

		Host.stop();
		assertFalse(SimpleService.ServiceIsRunning);
		assertFalse(locked());
		assertFalse(Host.defaults().getBoolean("EnableService", true));
	}

	@Test
	public void screenLockFollowsTheAppInFront() throws Exception
	{
		Host.putList("selected_apps", READER);
		SimpleService service = Host.service();
		Host.front(READER);
		Host.tick(service);
		assertTrue(locked());
		// The notification icon follows the lock: tsc_lock while it is held, tsc once it is
		// released.
		assertEquals(R.drawable.tsc_lock, shadowOf(service).getLastForegroundNotification().icon);
		Host.front("com.android.launcher");
		Host.tick(service);
		assertFalse(locked());
		assertEquals(R.drawable.tsc, shadowOf(service).getLastForegroundNotification().icon);
	}

	@Test
	public void rotationIsLockedForListedAppsOnly() throws Exception
	{
		Host.putList("Apps_Rotation", READER);
		SimpleService service = Host.service();
		Host.front(READER);
		Host.tick(service);
		// 0 means rotation is locked while the listed app is in front; 1 means auto-rotation is
		// back once another app takes over.
		assertEquals(0, Settings.System.getInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
		Host.front("com.android.launcher");
		Host.tick(service);
		assertEquals(1, Settings.System.getInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
	}

	@Test
	public void appBrightnessGoesThroughThePopupAndBackToTheDefault() throws Exception
	{
		// Names and values pair by index, so READER, the second name, takes the second value 120.
		Host.putList("Apps_Bright_Name", "com.example.other", READER);
		Host.putList("Apps_Bright_Value", "30", "120");
		SimpleService service = Host.service();
		Host.front(READER);
		Host.tick(service);
		Intent popup = shadowOf(Host.app()).getNextStartedActivity();
		assertTrue(popup.hasCategory("screenon.popup.activity"));
		assertEquals(120, popup.getIntExtra("BrightnessLevel", 0));

		// the popup itself in front keeps the app's brightness
		Host.front(Host.app().getPackageName());
		Host.tick(service);
		assertNull(shadowOf(Host.app()).getNextStartedActivity());

		Host.front("com.android.launcher");
		Host.tick(service);
		// Once no listed app is in front, the popup starts again with -2, the level this test
		// expects for the default brightness.
		assertEquals(-2, shadowOf(Host.app()).getNextStartedActivity().getIntExtra("BrightnessLevel", 0));
	}

	@Test
	public void globalFilterCoversEveryAppButTheExcludedOnes() throws Exception
	{
		Host.shared().edit().putBoolean("GlobalFilter", true).commit();
		Host.defaults().edit().putBoolean("DisableSoftkey", true).commit();
		Host.putList("Apps_Screen_Filter_Off", READER, "com.example.other");
		Host.putList("Apps_Rotation", "com.example.other");
		SimpleService service = Host.service();
		// No front app is set, yet the global filter adds the overlay, and DisableSoftkey starts
		// the backlight popup with dimButtons 0.
		Host.tick(service);
		assertTrue(Host.overlays().contains(SimpleService.mView));
		Intent backlight = shadowOf(Host.app()).getNextStartedActivity();
		assertTrue(backlight.hasCategory("backlight.popup.activity"));
		assertEquals(0, backlight.getIntExtra("dimButtons", -1));
		Host.front(READER);
		Host.tick(service);
		// An app in Apps_Screen_Filter_Off removes the global overlay while it is in front.
		assertFalse(Host.overlays().contains(SimpleService.mView));
		Host.front("com.example.other");
		Host.tick(service);
		assertEquals("a second excluded app still gets its rotation lock", 0, Settings.System.getInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
	}

	@Test
	public void appFilterKeepsToTheScheduleAndLeavesEditModeAlone() throws Exception
	{
		Host.putList("Apps_Screen_Filter", READER);
		SimpleService service = Host.service();
		Host.front(READER);
		// Edit mode blocks the per-app filter even with a listed app in front.
		SimpleService.is_in_edit_mode = true;
		Host.tick(service);
		assertTrue(Host.overlays().isEmpty());

		SimpleService.is_in_edit_mode = false;
		SimpleService.ScreenFilter_Schedule = true;
		// FROM and TO both two hours back make a one-minute window that excludes now; moving TO
		// two hours ahead then spans now.
		SimpleService.sFROM = SimpleService.sTO = hhmm(-120);
		Host.tick(service);
		assertTrue("outside the schedule", Host.overlays().isEmpty());

		SimpleService.sTO = hhmm(120);
		Host.tick(service);
		assertTrue(Host.overlays().contains(SimpleService.mView));
	}

	@Test
	public void showTextToastsWhenAnAppTurnsAFeatureOn() throws Exception
	{
		Host.defaults().edit().putBoolean("ShowText", true).commit();
		Host.putList("selected_apps", READER);
		SimpleService service = Host.service();
		Host.front(READER);
		Host.tick(service);
		assertEquals("Screen Control changed the screen settings", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Formats the local time shifted by minutesFromNow as four digits HHmm; Calendar rolls over
	 * the day, so at 23:30 hhmm(60) gives "0030", and at 14:05 hhmm(-120) gives "1205".
	 */
	private static String hhmm(int minutesFromNow)
	{
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.MINUTE, minutesFromNow);
		return String.format("%02d%02d", c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE));
	}

	@Test
	public void scheduleCountsItsBoundaryMinutesAndWrapsOverMidnight() throws Exception
	{
		SimpleService service = Host.service();
		SimpleService.ScreenFilter_Schedule = true;
		// Both ends count as inside (hhmm(0) as FROM or as TO), and FROM later than TO wraps past
		// midnight: {-60, -120} covers everything except the hour between two hours ago and one
		// hour ago, so now is inside.
		String[][] inside = {{hhmm(-60), hhmm(60)}, {hhmm(0), hhmm(60)}, {hhmm(-60), hhmm(0)}, {hhmm(-60), hhmm(-120)}};
		// {60, -60} wraps the other way and leaves out the two hours around now; the other two
		// windows lie wholly ahead or wholly behind.
		String[][] outside = {{hhmm(60), hhmm(120)}, {hhmm(60), hhmm(-60)}, {hhmm(-120), hhmm(-60)}};
		for (String[] window : inside)
		{
			SimpleService.sFROM = window[0];
			SimpleService.sTO = window[1];
			assertTrue(window[0] + "-" + window[1], service.VerifySchedule());
		}
		for (String[] window : outside)
		{
			SimpleService.sFROM = window[0];
			SimpleService.sTO = window[1];
			assertFalse(window[0] + "-" + window[1], service.VerifySchedule());
		}
		// A one-digit FROM can't be read as HHmm, and VerifySchedule then lets the filter run;
		// with the schedule off, any window passes.
		SimpleService.sFROM = "7";
		assertTrue("a malformed window does not block the filter", service.VerifySchedule());
		SimpleService.ScreenFilter_Schedule = false;
		SimpleService.sFROM = hhmm(60);
		assertTrue(service.VerifySchedule());
	}

	@Test
	public void tiltHoldsTheLockInsideTheRangeOrItsMirror() throws Exception
	{
		Host.defaults().edit().putBoolean("ScreenOn_sensor", true).putString("ScreenOn_freq", "2").commit();
		// The angle is taken between the reading and the z axis: (0, 6.9, 6.9) has length about
		// 9.76 and z/length 0.707, which is 45 degrees.
		Sensor accelerometer = Host.sensor(Sensor.TYPE_ACCELEROMETER);
		Host.service();
		Host.sense(accelerometer, 0, 6.9f, 6.9f); // 45 degrees, inside 10..80
		assertTrue(locked());
		// Readings are spaced 750 ms apart in real time rather than sent back to back.
		Thread.sleep(750);
		Host.sense(accelerometer, 0, 0, 9.8f); // flat
		assertFalse(locked());
		Thread.sleep(750);
		Host.sense(accelerometer, 0, 6.9f, -6.9f); // 135 degrees, the mirror of 45
		assertTrue(locked());
		// With RangeMirror off, 135 degrees lies outside 10..80 and the mirrored range 100..170 no
		// longer applies, so the lock drops.
		SimpleService.RangeMirror = false;
		Thread.sleep(750);
		Host.sense(accelerometer, 0, 6.9f, -6.9f);
		assertFalse(locked());
	}

	@Test
	public void noMoveTimeoutDropsTheLockAfterItsTicks() throws Exception
	{
		// NoMovePeriod 30 at 10 s per check means three ticks without movement release the lock.
		Host.defaults().edit().putBoolean("ScreenOn_sensor", true).putString("ScreenOn_freq", "2").putBoolean("NoMoveDetection", true).putString("NoMovePeriod", "30").commit();
		Sensor accelerometer = Host.sensor(Sensor.TYPE_ACCELEROMETER);
		SimpleService service = Host.service();
		Host.sense(accelerometer, 0, 6.9f, 6.9f);
		assertTrue(locked());
		Host.tick(service);
		Host.tick(service);
		Thread.sleep(750);
		Host.sense(accelerometer, 0, 6.0f, 7.6f); // moved a few degrees: the count starts again
		// (0, 6.0, 7.6) is about 38 degrees against the earlier 45, still inside 10..80; after the
		// restart two ticks make only 20 s, so the lock is still held.
		Host.tick(service);
		Host.tick(service);
		assertTrue(locked());
		Host.tick(service); // 30 s at 10 s a check
		assertFalse(locked());
	}

	@Test
	public void delayOffHoldsTheLockForTheSavedDelay() throws Exception
	{
		Host.defaults().edit().putString("DelayOffVal", "1").commit();
		Host.putList("selected_apps", READER);
		SimpleService service = Host.service();
		Host.front(READER);
		Host.tick(service);
		Host.front("com.android.launcher");
		Host.tick(service);
		// Leaving the listed app does not drop the lock at once; the lock is held for the saved
		// delay, and idleUntil waits for its release.
		assertTrue(locked());
		Host.idleUntil(() -> !locked());
		assertFalse(locked());
	}

	@Test
	public void brightLightTakesTheFilterOff() throws Exception
	{
		Host.defaults().edit().putBoolean("BrightLight", true).commit();
		Host.shared().edit().putBoolean("GlobalFilter", true).putInt("bright_light_threshold", 100).commit();
		Sensor light = Host.sensor(Sensor.TYPE_LIGHT);
		SimpleService service = Host.service();
		Host.tick(service);
		assertTrue(Host.overlays().contains(SimpleService.mView));
		// 731 is above threshold 100, so the overlay goes even though GlobalFilter is on.
		Host.sense(light, 731);
		assertFalse(Host.overlays().contains(SimpleService.mView));
		Host.tick(service);
		assertFalse("stays off while the light is bright", Host.overlays().contains(SimpleService.mView));
	}

	@Test
	public void dimLightBelowTheThresholdTurnsTheFilterOn() throws Exception
	{
		Host.defaults().edit().putBoolean("BrightLight", true).commit();
		Host.shared().edit().putInt("bright_light_threshold", 100).commit();
		Sensor light = Host.sensor(Sensor.TYPE_LIGHT);
		Host.service();
		// 31 is below 100, which adds the overlay without GlobalFilter or any app list.
		Host.sense(light, 31);
		assertTrue(Host.overlays().contains(SimpleService.mView));
	}

	@Test
	public void dynamicFilterTakesTheLevelOfTheLightLevel() throws Exception
	{
		Host.defaults().edit().putBoolean("dyn_filter_en", true).commit();
		Host.putList("light_values_list", "20", "43");
		Host.putList("dyn_filter_values_list", "-1", "150");
		Sensor light = Host.sensor(Sensor.TYPE_LIGHT);
		Host.service();
		// Light levels and filter values pair by index; the reading 42.6 lies between 20 and 43,
		// and the test expects the value paired with 43, which is 150.
		Host.sense(light, 42.6f);
		assertEquals(150, SimpleService.ScreenFilterValue);
		assertTrue(Host.overlays().contains(SimpleService.mView));
	}

	@Test
	public void screenOffReleasesTheLockAndScreenOnRestartsTheChecks() throws Exception
	{
		Host.putList("selected_apps", READER);
		SimpleService service = Host.service();
		Host.front(READER);
		Host.tick(service);
		// Screen off releases the lock even with the listed app still in front; screen on restarts
		// the checks, which take the lock again without a manual tick.
		service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idleUntil(() -> !locked());
		assertFalse(locked());
		service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idleUntil(SimpleServiceTest::locked);
		assertTrue(locked());
	}
}
