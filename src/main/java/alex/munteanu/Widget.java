/*
 * Runs a home-screen widget that toggles the service's screen filter. onUpdate wires a tap on the
 * widget to a broadcast back to this class with ACTION_WIDGET_RECEIVER and draws the filter state.
 * onReceive handles that tap by calling SetScreenFilter, redrawing every instance and flashing a
 * notification, then hands all broadcasts to the superclass. Filter state lives in static fields
 * of SimpleService, which is read only after ServiceIsRunning is checked; while the service is
 * stopped the widget shows the filter as off and a tap only shows a toast.
 */
package alex.munteanu;

import alex.munteanu.totalscreencontrol.R;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

public class Widget extends AppWidgetProvider
{
	/**
	 * Custom action carried by the tap PendingIntent; onReceive matches it to tell a tap apart
	 * from the system's widget broadcasts.
	 */
	public static String	ACTION_WIDGET_RECEIVER			= "ActionReceiverWidget";
	public static String	ACTION_WIDGET_CONFIGURE			= "ConfigureWidget";
	public static final String	SHARED_PREFS_FILE			= "shared_prefs_file";
	public static boolean	ServiceEnabled;
	public static boolean	Original_GlobalScreenFilter;
	public static boolean	Original_ScreenFilterSchedule;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		Intent active = new Intent(context, Widget.class);
		active.setAction(ACTION_WIDGET_RECEIVER);
		// Request code 0 with the same explicit intent yields the same PendingIntent each time, so
		// building it here and again in onReceive keeps one tap target.
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
		// Attach an on-click listener to the icon
		views.setOnClickPendingIntent(R.id.wg_layout, actionPendingIntent);

		if (SimpleService.ServiceIsRunning)
		{
			if (SimpleService.is_ScreenFilterON())
			{
				views.setImageViewResource(R.id.wg_screen_filter, R.drawable.brightness_filter);
				// The filter value is on a 0 to 255 scale and shown as a percentage: 128 gives
				// 50.2, rounded to 50%.
				float filter_perc = ((float) SimpleService.ScreenFilterValue / 255) * 100;
				views.setTextViewText(R.id.wg_screen_filter_text, String.valueOf(Math.round(filter_perc)) + "%");
			}
			else
			{
				views.setImageViewResource(R.id.wg_screen_filter, R.drawable.brightness_white);
				views.setTextViewText(R.id.wg_screen_filter_text, "Filter off");
			}
		}
		else
		{
			views.setImageViewResource(R.id.wg_screen_filter, R.drawable.brightness_white);
			views.setTextViewText(R.id.wg_screen_filter_text, "Filter off");
		}
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A fresh RemoteViews is built on every broadcast and the tap intent is attached again,
		// because updateAppWidget replaces the widget's whole view description.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName project_widget = new ComponentName(context, Widget.class);
		Intent active = new Intent(context, Widget.class);
		active.setAction(ACTION_WIDGET_RECEIVER);
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
		// attach an on-click listener to the icon
		views.setOnClickPendingIntent(R.id.wg_layout, actionPendingIntent);

		if (intent.getAction().equals(ACTION_WIDGET_RECEIVER))
		{

			SetScreenFilter(context);
			float filter_perc = ((float) SimpleService.ScreenFilterValue / 255) * 100;

			// Wraps the received broadcast intent and is used only as the notification's content
			// intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification noty;
			String Text;
			// These checks run after SetScreenFilter, so the widget and the notification show the
			// state just switched to.
			if (SimpleService.ServiceIsRunning)
			{
				if (SimpleService.is_ScreenFilterON())
				{
					Text = "Screen Filter enabled - " + String.valueOf(Math.round(filter_perc)) + "%";
					noty = new Notification(R.drawable.brightness, Text, System.currentTimeMillis());
					views.setImageViewResource(R.id.wg_screen_filter, R.drawable.brightness_filter);
					views.setTextViewText(R.id.wg_screen_filter_text, String.valueOf(Math.round(filter_perc)) + "%");
				}
				else
				{
					Text = "Screen Filter disabled ";
					noty = new Notification(R.drawable.brightness_grey, Text, System.currentTimeMillis());
					views.setImageViewResource(R.id.wg_screen_filter, R.drawable.brightness_white);
					views.setTextViewText(R.id.wg_screen_filter_text, "Filter off");
				}
				appWidgetManager.updateAppWidget(project_widget, views);
				noty.setLatestEventInfo(context, context.getString(R.string.app_name), Text, pendingIntent);

				// the notification only shows its ticker text and is removed right away
				notificationManager.notify(1, noty);
				notificationManager.cancel(1);
			}
			else
			{
				Toast.makeText(context, context.getString(R.string.Service_not_running), Toast.LENGTH_SHORT).show();
			}
		}
		// Runs for every action, the tap included, so the superclass still dispatches update and
		// delete broadcasts to onUpdate and onDeleted.
		super.onReceive(context, intent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Flips the filter through SimpleService and keeps the related flags and saved preferences in
	 * step; it does nothing while the service is stopped.
	 */
	private void SetScreenFilter(Context context)
	{
		if (SimpleService.ServiceIsRunning)
		{
			if (!SimpleService.is_ScreenFilterON())
			{
				SimpleService.enable_ScreenFilter();
				SimpleService IService = SimpleService.getIService();
				IService.updateNotification();
				IService.Set_Backlight(true);
				SimpleService.GlobalFilter = true;
				IService.Set_SharedPreference("GlobalFilter", true);
				// When VerifySchedule returns true, the schedule flag is cleared and saved as
				// false, and FilterFromWidget is left unchanged.
				if (IService.VerifySchedule())
				{
					SimpleService.ScreenFilter_Schedule = false;
					IService.Set_SharedPreference("ScreenFilter_Schedule", false);
				}
				else
					SimpleService.FilterFromWidget = true;//only set this flag if no schedule filter is in effect
			}
			else
			{
				SimpleService.disable_ScreenFilter();
				SimpleService IService = SimpleService.getIService();
				IService.updateNotification();
				IService.Set_Backlight(false);
				SimpleService.FilterFromWidget = false;//filter is off, no way for it to be triggered from the widget
				// A dynamic filter is switched off as well, and its light-sensor listener is
				// unregistered.
				if (SimpleService.DynFilter)
				{
					SimpleService.DynFilter = false;
					IService.UnRegisterLightSensor();
				}
				// GlobalFilter is cleared and saved as false only when VerifySchedule returns
				// true; otherwise it keeps its previous value.
				if (IService.VerifySchedule())
				{
					SimpleService.GlobalFilter = false;
					IService.Set_SharedPreference("GlobalFilter", false);
				}
			}
		}

	}

}
