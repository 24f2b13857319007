/*
 * onUpdate builds one RemoteViews for all the given widget ids from SimpleService's static state.
 * It wires a tap on the layout to a broadcast sent back to this same provider. onReceive turns
 * that broadcast into a start of presets_activity, then passes every intent on to the base class,
 * which routes the system's update broadcasts to onUpdate.
 */
package alex.munteanu;

import alex.munteanu.totalscreencontrol.R;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen widget that shows the screen filter state; a tap opens the presets popup, which
 * applies the choice and refreshes this widget.
 */
public class Widget_P extends AppWidgetProvider
{
	/**
	 * Action of the tap broadcast; onReceive compares against it to tell a tap apart from the
	 * system's widget intents.
	 */
	public static String	ACTION_WIDGET_RECEIVER	= "ActionReceiverWidget";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_p);
		Intent active = new Intent(context, Widget_P.class);
		active.setAction(ACTION_WIDGET_RECEIVER);
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
		views.setOnClickPendingIntent(R.id.wg_layout, actionPendingIntent);

		// The filter shows as on only while the service runs and reports its filter on; every
		// other case shows the off state.
		if (SimpleService.ServiceIsRunning && SimpleService.is_ScreenFilterON())
		{
			views.setImageViewResource(R.id.wg_screen_filter, R.drawable.brightness_filter);
			// ScreenFilterValue as a percentage of 255, rounded; for example, 102 gives 40%.
			float filter_perc = ((float) SimpleService.ScreenFilterValue / 255) * 100;
			views.setTextViewText(R.id.wg_screen_filter_text, String.valueOf(Math.round(filter_perc)) + "%");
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
		if (ACTION_WIDGET_RECEIVER.equals(intent.getAction()))
		{
			Intent presets = new Intent(context, presets_activity.class);
			// A receiver's context has no activity task, so the activity must be started in a new
			// task.
			presets.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(presets);
		}
		// Runs for every intent, so the standard update broadcasts still reach onUpdate.
		super.onReceive(context, intent);
	}
}
