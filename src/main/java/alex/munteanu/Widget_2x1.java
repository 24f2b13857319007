/*
 * Home-screen widget provider that shows whether the screen filter service runs and how strong its
 * filter is, and lets the user toggle the filter or start and stop the service. onUpdate and
 * onReceive both build the same layout with three click targets: the settings icon opens main, and
 * two layout areas send broadcasts back to this provider. onReceive dispatches on the broadcast's
 * action. The first action toggles the filter through SetScreenFilter and reports the result in a
 * notification, or in a toast when the service is down; the second starts or stops SimpleService.
 * State is read from and written to SimpleService's static fields and the service instance
 * returned by getIService().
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

public class Widget_2x1 extends AppWidgetProvider{
		public static final String SHARED_PREFS_FILE = "shared_prefs_file";
		public static String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";
		public static String ACTION_WIDGET_RECEIVER_2x1 = "ActionReceiverWidget_2x1";
		public static String ACTION_WIDGET_RECEIVER2_2x1 = "ActionEnableService_2x1";
		public static String ACTION_WIDGET_RECEIVER2_2x3 = "ActionEnableService_3x1";
		/**
		 * Set to true only when onUpdate sees the service running with its filter on, and set to
		 * the intended service state just before onReceive starts or stops the service.
		 */
		public static boolean ServiceEnabled = false;
		public static boolean Original_GlobalScreenFilter = false;
		public static boolean Original_ScreenFilterSchedule = false;
		public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_2x1);
			Intent active = new Intent(context, Widget_2x1.class);
			active.setAction(ACTION_WIDGET_RECEIVER_2x1);
			Intent active2 = new Intent(context, Widget_2x1.class);
			active2.setAction(ACTION_WIDGET_RECEIVER2_2x1);
			// Both broadcasts use request code 0 but carry different actions, so the system keeps
			// them as two separate PendingIntents: a click on wg_layout arrives as
			// ACTION_WIDGET_RECEIVER_2x1 and one on wg_layout2 as ACTION_WIDGET_RECEIVER2_2x1.
			PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
			PendingIntent actionPendingIntent2 = PendingIntent.getBroadcast(context, 0, active2, 0);
			Intent intent = new Intent(context, main.class);
			intent.setAction(ACTION_WIDGET_CONFIGURE);
			PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.wg_settings, configPendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.wg_layout, actionPendingIntent);
		    remoteViews.setOnClickPendingIntent(R.id.wg_layout2, actionPendingIntent2);
				
			// The filter is shown as on only when the service runs and reports the filter on;
			// every other case shows the white icon, the text Filter off and the service-off
			// string.
			if (SimpleService.ServiceIsRunning){
				if (SimpleService.is_ScreenFilterON()){
					remoteViews.setImageViewResource(R.id.wg_screen_filter, R.drawable.brightness_filter);
					// Converts the 0 to 255 filter value into a percentage, for example 140 / 255
					// * 100 = 54.9, shown as 55%.
					float filter_perc = ((float)SimpleService.ScreenFilterValue/255)*100;
					remoteViews.setTextViewText(R.id.wg_screen_filter_text, String.valueOf(Math.round(filter_perc))+"%");
					remoteViews.setTextViewText(R.id.wg_service_on, context.getString(R.string.SERVICE_ON));
					ServiceEnabled = true;
				}else{
					remoteViews.setImageViewResource(R.id.wg_screen_filter, R.drawable.brightness_white);
					remoteViews.setTextViewText(R.id.wg_screen_filter_text, "Filter off");
					remoteViews.setTextViewText(R.id.wg_service_on, context.getString(R.string.SERVICE_OFF));
					ServiceEnabled = false;
				}
			}else{
				remoteViews.setImageViewResource(R.id.wg_screen_filter, R.drawable.brightness_white);
				remoteViews.setTextViewText(R.id.wg_screen_filter_text, "Filter off");
				remoteViews.setTextViewText(R.id.wg_service_on, context.getString(R.string.SERVICE_OFF));
				ServiceEnabled = false;
			}
		    appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);	    
		}
	
	    public void onReceive(Context context, Intent intent) {
	    	// The views and click targets are built again here because an update replaces the
	    	// widget's views with this RemoteViews, and one without the click intents would leave
	    	// the buttons without actions.
	    	RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_2x1);			
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    	ComponentName projectWidget = new ComponentName(context, Widget_2x1.class);
	
			Intent active = new Intent(context, Widget_2x1.class);
			active.setAction(ACTION_WIDGET_RECEIVER_2x1);
			Intent active2 = new Intent(context, Widget_2x1.class);
			active2.setAction(ACTION_WIDGET_RECEIVER2_2x1);
			PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
			PendingIntent actionPendingIntent2 = PendingIntent.getBroadcast(context, 0, active2, 0);
			Intent intent_settings = new Intent(context, main.class);
			intent_settings.setAction(ACTION_WIDGET_CONFIGURE);
			PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, intent_settings, 0);
			remoteViews.setOnClickPendingIntent(R.id.wg_settings, configPendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.wg_layout, actionPendingIntent);
		    remoteViews.setOnClickPendingIntent(R.id.wg_layout2, actionPendingIntent2);

			// Every broadcast reaching this point must carry an action, since getAction() is
			// dereferenced without a null check.
			if (intent.getAction().equals(Widget_2x1.ACTION_WIDGET_RECEIVER_2x1)){
				SetScreenFilter(context);
    			// Read after SetScreenFilter, so the percentage reflects the value now in use.
    			float filter_perc = ((float)SimpleService.ScreenFilterValue/255)*100;
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (SimpleService.ServiceIsRunning){
					if (SimpleService.is_ScreenFilterON()){
	    				String message = "Screen Filter enabled - "+String.valueOf(Math.round(filter_perc)) +"%";
						Notification noty = new Notification(R.drawable.brightness, message, System.currentTimeMillis());
						remoteViews.setImageViewResource(R.id.wg_screen_filter, R.drawable.brightness_filter);
						remoteViews.setTextViewText(R.id.wg_screen_filter_text, String.valueOf(Math.round(filter_perc))+"%");
						noty.setLatestEventInfo(context, context.getString(R.string.app_name), message, contentIntent);
						// Posts notification id 1 and cancels it at once, so no entry is left
						// behind; presets_activity uses the same id.
						notificationManager.notify(1, noty);
						notificationManager.cancel(1);
	    			}else{
						String message = "Screen Filter disabled ";
						Notification noty = new Notification(R.drawable.brightness_grey, message, System.currentTimeMillis());
						remoteViews.setImageViewResource(R.id.wg_screen_filter, R.drawable.brightness_white);
						remoteViews.setTextViewText(R.id.wg_screen_filter_text, "Filter off");
						noty.setLatestEventInfo(context, context.getString(R.string.app_name), message, contentIntent);
						notificationManager.notify(1, noty);
						notificationManager.cancel(1);
	    			}
				}else{
					// With the service down, SetScreenFilter has already returned without changes,
					// so only this toast appears.
					Toast.makeText(context, context.getString(R.string.Service_not_running), Toast.LENGTH_SHORT).show();
				}
			}else if (intent.getAction().equals(Widget_2x1.ACTION_WIDGET_RECEIVER2_2x1)){
				 // A running service is stopped, otherwise it is started; ServiceEnabled is set
				 // before the call so it already holds the intended state.
				 if (SimpleService.ServiceIsRunning){
					 Intent serviceintent = new Intent(context, SimpleService.class);
					 Widget_2x1.ServiceEnabled = false;
					 context.stopService(serviceintent);
				 }else{
					 Intent serviceintent = new Intent(context, SimpleService.class);
					 Widget_2x1.ServiceEnabled = true;
					 context.startService(serviceintent);
				 }
				// Targets every instance of this provider through its ComponentName rather than a
				// list of ids.
				appWidgetManager.updateAppWidget(projectWidget, remoteViews);
			}
			// AppWidgetProvider's own onReceive still routes the standard widget broadcasts, such
			// as update and delete, to onUpdate and onDeleted.
			super.onReceive(context, intent);
	    	}	  

		public void onDeleted(Context context, int[] appWidgetIds){
			super.onDeleted(context, appWidgetIds);
		}
	    
	    /**
	     * Flips the filter from off to on or from on to off, and does nothing while the service is
	     * not running.
	     */
	    private void SetScreenFilter(Context context){
	    	if (SimpleService.ServiceIsRunning){
	    		if (!SimpleService.is_ScreenFilterON()){

	    			SimpleService.enable_ScreenFilter();

	    			SimpleService iS = SimpleService.getIService();

	    			iS.updateNotification();  			
	    			iS.Set_Backlight(true);
	    			
                	SimpleService.GlobalFilter = true;
					iS.Set_SharedPreference("GlobalFilter", true);
                	// When VerifySchedule() is true the schedule flag is cleared and saved;
                	// otherwise FilterFromWidget records that the widget switched the filter on.
                	if (iS.VerifySchedule()){
                		SimpleService.ScreenFilter_Schedule = false;
	    				iS.Set_SharedPreference("ScreenFilter_Schedule", false);
                	}else{
                		SimpleService.FilterFromWidget = true;
                	}
        			
	    		}else{
	
	    			SimpleService.disable_ScreenFilter();

	    			SimpleService iS = SimpleService.getIService();

	    			iS.updateNotification();
    	  			iS.Set_Backlight(false);
    	  			
    	  			SimpleService.FilterFromWidget = false;
    	  			// Turning off also ends dynamic mode and unregisters the light sensor, but
    	  			// GlobalFilter is cleared only when VerifySchedule() is true.
    	  			if (SimpleService.DynFilter){
            			SimpleService.DynFilter = false;
    	  				iS.UnRegisterLightSensor();
    	  			}

    	  			if (iS.VerifySchedule()){
                    	SimpleService.GlobalFilter = false;
    					iS.Set_SharedPreference("GlobalFilter", false);
                	}
	    		}
	    	}
	    }
}
