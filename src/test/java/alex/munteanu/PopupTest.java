/*
 * Starts the service's popup activities the way the system does, by resolving an implicit VIEW
 * intent with a custom category against the manifest. Each test checks what the popup applies, and
 * two of them check that it then closes itself. The brightness popup writes the system brightness
 * settings and its own window level; the backlight popup writes the window's button brightness.
 */
package alex.munteanu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupTest
{
	/** Starts the activity that the manifest resolves for the intent, as the service's startActivity does. */
	private static Activity popup(String category, String extra, int value) throws Exception
	{
		// The category alone selects which popup starts; the extra carries its value.
		Intent intent = new Intent(Intent.ACTION_VIEW).addCategory(category).putExtra(extra, value);
		ResolveInfo info = Host.app().getPackageManager().resolveActivity(intent, 0);
		return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
	}

	private static void assertClosesItself(Activity popup) throws InterruptedException
	{
		// The popups finish on their own after a delay; idleUntil polls until isFinishing turns
		// true or about 10 s pass.
		Host.idleUntil(popup::isFinishing);
		assertTrue(popup.isFinishing());
	}

	@Test
	public void brightnessPopupAppliesTheLevelAndClosesItself() throws Exception
	{
		Activity popup = popup("screenon.popup.activity", "BrightnessLevel", 102);
		assertEquals(popup_activity.class, popup.getClass());
		// Mode 0 is manual brightness, so the fixed level applies.
		assertEquals(0, Settings.System.getInt(popup.getContentResolver(), "screen_brightness_mode"));
		assertEquals(102, Settings.System.getInt(popup.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		// The window level is the system level scaled to 0..1: 102 / 255 = 0.4.
		assertEquals(0.4f, popup.getWindow().getAttributes().screenBrightness, 0.001f);
		assertClosesItself(popup);
	}

	@Test
	public void brightnessPopupTurnsAutoOnForMinusTwo() throws Exception
	{
		Activity popup = popup("screenon.popup.activity", "BrightnessLevel", -2);
		// -2 switches the mode to automatic, 1, instead of setting a level.
		assertEquals(1, Settings.System.getInt(popup.getContentResolver(), "screen_brightness_mode"));
	}

	@Test
	public void backlightPopupAppliesDimButtonsAndClosesItself() throws Exception
	{
		Activity popup = popup("backlight.popup.activity", "dimButtons", 0);
		assertEquals(backlight_activity.class, popup.getClass());
		// The int extra arrives in the float field unchanged: 0 stays 0.
		assertEquals(0f, popup.getWindow().getAttributes().buttonBrightness, 0f);
		assertClosesItself(popup);
	}
}
