/*
 * Static helpers that drive the app inside Robolectric the way a device would. They resolve and
 * start activities, run posted work, read and write both settings files, and stage the running
 * task, sensors and overlay windows. The static field running holds the one service a test
 * started, so start and stop go in pairs; stop also resets a service static that outlives the
 * service. Test classes call stop from their teardown so one test's service never carries into the
 * next.
 */
package alex.munteanu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What the Android host does for the app here: the launcher's start, the tab host starting a
 * tab's activity, the main looper running what other threads post to it.
 */
class Host
{
	/** Starts the manifest's MAIN/LAUNCHER activity as the launcher does. */
	static main launch() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// Resolved through the package manager, so the helper follows whatever activity the
		// manifest marks as launcher; the cast to main fails if it is another class.
		ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(context, info.activityInfo.name);
		// setup runs create, start and resume before the activity is returned.
		return (main) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
	}

	/** The tabs that main added, in order. */
	static List<TabHost.TabSpec> tabs(main screen)
	{
		// Reads the shadow's private tabSpecs field, since TabHost itself offers no list of its
		// tabs.
		return ReflectionHelpers.getField(shadowOf(screen.getTabHost()), "tabSpecs");
	}

	/** Starts a tab's activity from the tab's Intent, as the tab host does when the tab shows. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(main screen, int tab) throws ClassNotFoundException
	{
		// The shadow keeps the intent given to setContent; the class named in its component is
		// then built with that same intent.
		Intent intent = shadowOf(tabs(screen).get(tab)).getContentAsIntent();
		return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Runs what other threads posted to the main looper until the condition holds, at most 10 s. */
	static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// At most 200 rounds of 50 ms, about 10 s. The loop ends silently when time runs out,
		// leaving the caller's assertion to fail.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the app list's background load, which holds itself back five seconds. */
	static ListAdapter loaded(InstalledPackagesView list) throws InterruptedException
	{
		// The adapter counts 0 until the load posts its rows, so a non-empty count marks the load
		// as done.
		idleUntil(() -> list.getListAdapter().getCount() > 0);
		return list.getListAdapter();
	}

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** The app's own settings file. */
	static SharedPreferences shared()
	{
		// Mode 0 is MODE_PRIVATE.
		return app().getSharedPreferences(SimpleService.SHARED_PREFS_FILE, 0);
	}

	/** The settings screen's preferences. */
	static SharedPreferences defaults()
	{
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	@SuppressWarnings("unchecked")
	static ArrayList<String> list(String key) throws Exception
	{
		// A missing key gives null from getString, and so null from deserialize.
		return (ArrayList<String>) ObjectSerializer.deserialize(shared().getString(key, null));
	}

	static void putList(String key, String... items) throws Exception
	{
		// commit writes before it returns, so the app sees the list at once.
		shared().edit().putString(key, ObjectSerializer.serialize(new ArrayList<String>(Arrays.asList(items)))).commit();
	}

	/** Puts pkg in front, as ActivityManager.getRunningTasks reports it. */
	static void front(String pkg)
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Only topActivity is filled, naming pkg as the package of the front task's top activity.
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private static ServiceController<SimpleService>	running;

	/** The service as started by Intent, then set up behind its trial check as the tests begin. */
	static SimpleService start() throws Exception
	{
		// Stages a package that no test puts in any app list, before the service makes its first
		// look at the front app.
		front("com.android.launcher");
		// Only create runs, with no start command; setUpService is then called directly on the
		// instance.
		running = Robolectric.buildService(SimpleService.class).create();
		running.get().setUpService();
		return running.get();
	}

	/** A started service whose timer is cancelled after its first check: tick runs the checks. */
	static SimpleService service() throws Exception
	{
		SimpleService service = start();
		// Cancelling the private timer stops further automatic checks. The 200 ms sleep lets the
		// first run finish, and idle then runs whatever it posted to the main looper.
		ReflectionHelpers.<java.util.Timer> getField(service, "timer").cancel();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** Stops a service that a test started and clears what the service keeps past its life. */
	static void stop()
	{
		// destroy runs only while the static flag says the service is still up, so a service a
		// test already stopped is not destroyed twice.
		if (running != null && SimpleService.ServiceIsRunning)
			running.destroy();
		running = null;
		// A static field, so without this reset it would carry into the next test.
		SimpleService.FilterFromWidget = false;
	}

	/** One check of the app in front, as the service's timer runs it. */
	static void tick(SimpleService service) throws Exception
	{
		// Calls the private method the timer would run, then idles so its posted work lands before
		// the caller asserts.
		ReflectionHelpers.callInstanceMethod(service, "action");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A sensor of the device, as SensorManager.getDefaultSensor finds it. */
	static Sensor sensor(int type)
	{
		Sensor sensor = ShadowSensor.newInstance(type);
		// Added to the shadow SensorManager so getDefaultSensor returns it; it must be added
		// before the code that looks it up starts.
		shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		return sensor;
	}

	static void sense(Sensor sensor, float... values)
	{
		// Delivers one event to every listener registered on the shadow manager, then runs what
		// they posted.
		shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The views laid over the screen, as the window manager holds them. */
	static List<View> overlays()
	{
		return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app().getSystemService(Context.WINDOW_SERVICE))).getViews();
	}
}
