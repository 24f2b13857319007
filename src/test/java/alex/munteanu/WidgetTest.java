/*
 * Places the three home-screen widgets and the presets popup under Robolectric, clicks their
 * views, and checks the toasts, labels, overlay, stored filter settings and the components started
 * or stopped. The place, tap and text helpers stand in for the launcher and the user; tap idles
 * the main looper so the work a click posts has finished before any assert. A boot broadcast test
 * covers the AutoStart preference.
 */
package alex.munteanu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alex.munteanu.totalscreencontrol.R;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
	@After
	public void tearDown()
	{
		// Tests here start the service and read SimpleService's static fields such as mView, so
		// each test ends with Host.stop.
		Host.stop();
	}

	/** A widget placed on the home screen, as the launcher binds it. */
	static View place(Class<? extends AppWidgetProvider> provider, int layout)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(Host.app());
		// createWidget binds the provider to a new widget id with the given layout; the tests keep
		// reading this same view after later taps, so it reflects the widget's updates.
		return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(provider, layout));
	}

	static void tap(View widget, int id)
	{
		widget.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View widget, int id)
	{
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void filterWidgetSaysTheServiceIsNotRunning() throws Exception
	{
		View widget = place(Widget.class, R.layout.widget);
		// With no service running, the widget shows Filter off, and a tap only shows a toast.
		assertEquals("Filter off", text(widget, R.id.wg_screen_filter_text));
		tap(widget, R.id.wg_layout);
		assertEquals("The service is not running", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void filterWidgetTogglesTheGlobalFilter() throws Exception
	{
		View widget = place(Widget.class, R.layout.widget);
		Host.service();
		tap(widget, R.id.wg_layout);
		assertTrue(Host.overlays().contains(SimpleService.mView));
		assertTrue(Host.shared().getBoolean("GlobalFilter", false));
		// The first tap turns the global filter on and saves GlobalFilter, and the label shows the
		// level 20% in place of Filter off.
		assertEquals("20%", text(widget, R.id.wg_screen_filter_text));
		tap(widget, R.id.wg_layout);
		assertFalse(Host.overlays().contains(SimpleService.mView));
		assertFalse(Host.shared().getBoolean("GlobalFilter", true));
		assertEquals("Filter off", text(widget, R.id.wg_screen_filter_text));
	}

	@Test
	public void wideWidgetTogglesFilterAndServiceAndOpensSettings() throws Exception
	{
		View widget = place(Widget_2x1.class, R.layout.widget_2x1);
		assertEquals("Service off", text(widget, R.id.wg_service_on));
		// The status icon is checked by the resource it was created from.
		assertEquals(R.drawable.off_status, shadowOf(((ImageView) widget.findViewById(R.id.wg_statusicon)).getDrawable()).getCreatedFromResId());
		// With the service off, tapping wg_layout2 starts it; after Host.service, the same tap
		// stops it.
		tap(widget, R.id.wg_layout2);
		assertEquals(SimpleService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

		Host.service();
		assertEquals("Service on", text(widget, R.id.wg_service_on));
		tap(widget, R.id.wg_layout);
		assertTrue(Host.overlays().contains(SimpleService.mView));
		// With the filter on, the service label moves from Service on to Service active.
		assertEquals("Service active", text(widget, R.id.wg_service_on));
		tap(widget, R.id.wg_layout2);
		assertEquals(SimpleService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());

		tap(widget, R.id.wg_settings);
		assertEquals(main.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void presetsWidgetOpensThePresetsPopup() throws Exception
	{
		View widget = place(Widget_P.class, R.layout.widget_p);
		assertEquals("Filter off", text(widget, R.id.wg_screen_filter_text));
		tap(widget, R.id.wg_layout);
		Intent presets = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(presets_activity.class.getName(), presets.getComponent().getClassName());
		// NEW_TASK is needed because the widget starts the popup from outside any activity.
		assertTrue((presets.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	static presets_activity presets()
	{
		return Robolectric.buildActivity(presets_activity.class, new Intent(Host.app(), presets_activity.class)).setup().get();
	}

	@Test
	public void presetsPopupSaysTheServiceIsNotRunning()
	{
		// Set before the popup is built, so its buttons find no service even if an earlier test
		// ran one.
		SimpleService.iService = null; // a process where the service never ran
		presets_activity popup = presets();
		assertEquals("25%", ((Button) popup.findViewById(R.id.set1)).getText().toString());
		popup.findViewById(R.id.set1).performClick();
		assertEquals("The service is not running", ShadowToast.getTextOfLatestToast());
		// A preset click closes the popup even when it can't apply, so set_off is tried on a fresh
		// popup after ShadowToast.reset clears the earlier toast.
		assertTrue(popup.isFinishing());
		ShadowToast.reset();
		presets().findViewById(R.id.set_off).performClick();
		assertEquals("The service is not running", ShadowToast.getTextOfLatestToast());
	}

	static int lightListeners()
	{
		// Counts every listener the shadow SensorManager holds, whatever its sensor type.
		return shadowOf((SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE)).getListeners().size();
	}

	@Test
	public void presetsPopupAppliesAPresetTurnsOffAndOpensSettings() throws Exception
	{
		View widget = place(Widget_P.class, R.layout.widget_p);
		Host.sensor(Sensor.TYPE_LIGHT);
		Host.service();
		presets().findViewById(R.id.set3).performClick();
		// set3 applies level 140 both to the running service and to the stored FilterBrightness,
		// and the widget label reads 55%.
		assertEquals(140, SimpleService.ScreenFilterValue);
		assertEquals(140, Host.shared().getInt("FilterBrightness", 0));
		assertTrue(Host.overlays().contains(SimpleService.mView));
		assertEquals("55%", text(widget, R.id.wg_screen_filter_text));

		presets().findViewById(R.id.set_off).performClick();
		assertFalse(Host.overlays().contains(SimpleService.mView));
		assertEquals("Filter off", text(widget, R.id.wg_screen_filter_text));

		// set_dyn toggles: the first click saves dyn_filter_en and adds exactly one listener, and
		// the second click removes it.
		presets().findViewById(R.id.set_dyn).performClick();
		assertTrue(Host.defaults().getBoolean("dyn_filter_en", false));
		assertTrue(SimpleService.DynFilter);
		assertEquals("one light listener", 1, lightListeners());
		presets().findViewById(R.id.set_dyn).performClick();
		assertFalse(SimpleService.DynFilter);
		assertEquals(0, lightListeners());

		// Drops activities started earlier so the next one read comes from the settings button.
		shadowOf(Host.app()).clearNextStartedActivities();
		presets().findViewById(R.id.wg_settings).performClick();
		assertEquals(main.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bootStartsTheServiceWhenAutoStartAndEnabled()
	{
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// AutoStart was never saved, yet boot starts the service, so an unset AutoStart counts as
		// on.
		assertEquals(SimpleService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

		Host.defaults().edit().putBoolean("AutoStart", false).commit();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The first start was already consumed at the earlier check, so null here means the second
		// boot started nothing.
		assertEquals(null, shadowOf(Host.app()).getNextStartedService());
	}
}
