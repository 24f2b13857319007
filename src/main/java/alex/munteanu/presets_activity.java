/*
 * Activity offering five preset screen filter strengths, an off button and a dynamic filter
 * toggle. onCreate loads the presets from the named preference file, labels each button with its
 * percentage and reads the dynamic flag from the default preferences. Each preset, the off button
 * and the toggle end by calling SetScreenFilter and finishing. SetScreenFilter saves the value as
 * FilterBrightness, then enables, redraws or disables the filter in the running SimpleService,
 * updating Widget_P instances and posting a transient notification. With the service down it only
 * shows a toast.
 */
package alex.munteanu;

import alex.munteanu.totalscreencontrol.R;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class presets_activity extends Activity{
	public static final String SHARED_PREFS_FILE = "shared_prefs_file";
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
    
	/**
	 * Preset strengths on the same 0 to 255 scale as SimpleService.ScreenFilterValue, loaded once
	 * in onCreate.
	 */
	private int ScreenFilter_Preset_1, ScreenFilter_Preset_2, ScreenFilter_Preset_3;
	private int ScreenFilter_Preset_4, ScreenFilter_Preset_5;
	/**
	 * Local copy of the strength that SetScreenFilter saves and tests against 0; it starts as the
	 * service's current value, so the off button and the toggle act on that value.
	 */
	private int ScreenFilterValue;
	/**
	 * filteroff is set only by the off button and forces SetScreenFilter into its disabling
	 * branch; dyn_filter mirrors the dyn_filter_en entry in the default preferences.
	 */
	private boolean filteroff, dyn_filter;	
	

	
	/**
	 * Reads from the default preference store, which is separate from the SHARED_PREFS_FILE store
	 * that holds the presets and GlobalFilter.
	 */
	private boolean Get_BooleanDefaultSharedPreference(String Preference, boolean default_value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
		return  prefs.getBoolean(Preference, default_value);	
	}
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.presets_activity);
	    SharedPreferences mySharedPreferences;
		// Get a reference to the SharedPreferences
		mySharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE);
	    // Defaults for unsaved presets are 64, 102, 140, 178 and 217, labelled 25%, 40%, 55%, 70%
	    // and 85%; for example 64 / 255 * 100 = 25.1, rounded to 25.
	    ScreenFilter_Preset_1 = mySharedPreferences.getInt("ScreenFilter_Preset_1", 64);
	    ScreenFilter_Preset_2 = mySharedPreferences.getInt("ScreenFilter_Preset_2", 102);
	    ScreenFilter_Preset_3 = mySharedPreferences.getInt("ScreenFilter_Preset_3", 140);
	    ScreenFilter_Preset_4 = mySharedPreferences.getInt("ScreenFilter_Preset_4", 178);
	    ScreenFilter_Preset_5 = mySharedPreferences.getInt("ScreenFilter_Preset_5", 217);
	    
	    ScreenFilterValue = SimpleService.ScreenFilterValue;
	    
		TextView view = (TextView) findViewById(R.id.popup_text);
	    Button Set1 = (Button) findViewById(R.id.set1);
		Set1.setText(String.valueOf(Math.round(((float)ScreenFilter_Preset_1/255)*100))+"%");
	    Button Set2 = (Button) findViewById(R.id.set2);
	    Set2.setText(String.valueOf(Math.round(((float)ScreenFilter_Preset_2/255)*100))+"%");
	    Button Set3 = (Button) findViewById(R.id.set3);
	    Set3.setText(String.valueOf(Math.round(((float)ScreenFilter_Preset_3/255)*100))+"%");
	    Button Set4 = (Button) findViewById(R.id.set4);
	    Set4.setText(String.valueOf(Math.round(((float)ScreenFilter_Preset_4/255)*100))+"%");
	    Button Set5 = (Button) findViewById(R.id.set5);
	    Set5.setText(String.valueOf(Math.round(((float)ScreenFilter_Preset_5/255)*100))+"%");
	    Button Set_OFF = (Button) findViewById(R.id.set_off);
	    ToggleButton Set_DYN = (ToggleButton) findViewById(R.id.set_dyn);
	    ImageView wg_settings = (ImageView) findViewById(R.id.wg_settings);
	    dyn_filter = Get_BooleanDefaultSharedPreference("dyn_filter_en", false);
	    if (dyn_filter){
	    	Set_DYN.setChecked(true);
	    }else{
	    	Set_DYN.setChecked(false);
	    }
	    filteroff = false;
	    
	    wg_settings.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
			     Intent myIntent = new Intent(getBaseContext(), main.class);
			     myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			     startActivity(myIntent);
			     finish();
			}
		});
	    
	    Set1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Both the service's static value and the local copy are set before
				// SetScreenFilter, which uses the static one for the percentage and the local one
				// for saving and the zero test.
				SimpleService.ScreenFilterValue = ScreenFilter_Preset_1;
				ScreenFilterValue = ScreenFilter_Preset_1;
				SetScreenFilter(getBaseContext());
				finish();
			}
		});
	    
	    Set2.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				SimpleService.ScreenFilterValue = ScreenFilter_Preset_2;
				ScreenFilterValue = ScreenFilter_Preset_2;
				SetScreenFilter(getBaseContext());
				finish();
			}
		});

	    Set3.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				SimpleService.ScreenFilterValue = ScreenFilter_Preset_3;
				ScreenFilterValue = ScreenFilter_Preset_3;
				SetScreenFilter(getBaseContext());
				finish();
			}
		});

	    Set4.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				SimpleService.ScreenFilterValue = ScreenFilter_Preset_4;
				ScreenFilterValue = ScreenFilter_Preset_4;
				SetScreenFilter(getBaseContext());
				finish();
			}
		});

	    Set5.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				SimpleService.ScreenFilterValue = ScreenFilter_Preset_5;
				ScreenFilterValue = ScreenFilter_Preset_5;
				SetScreenFilter(getBaseContext());
				finish();
			}
		});
	    
	    Set_OFF.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Marks an explicit off request, so SetScreenFilter disables the filter even when
				// the value is nonzero or dynamic mode is on.
				filteroff = true;
				SimpleService iS = SimpleService.getIService();
            	// GlobalFilter is cleared and saved only while the service runs and VerifySchedule() is
            	// true.
            	if (SimpleService.ServiceIsRunning && iS.VerifySchedule()){
                	SimpleService.GlobalFilter = false;
                	SharedPreferences customSharedPreference = getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = customSharedPreference.edit();
					editor.putBoolean("GlobalFilter", false);
					editor.commit();
    			}
				SetScreenFilter(getBaseContext());
				finish();
			}
		});

	    Set_DYN.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// The toggle's new checked state is saved at once to the default preferences.
				dyn_filter = Set_DYN.isChecked();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				prefs.edit().putBoolean("dyn_filter_en", dyn_filter).commit();
				// Turning dynamic mode off stops the light sensor right away; turning it on is
				// left to SetScreenFilter, which registers the sensor in its enabling branch.
				if (!dyn_filter && SimpleService.ServiceIsRunning){
					SimpleService.DynFilter = false;
					SimpleService.getIService().UnRegisterLightSensor();
				}
				SetScreenFilter(getBaseContext());
				finish();
			}
		});
	}
	
    private void SetScreenFilter(Context context){
		// Saved first, so FilterBrightness is stored even when the service is not running and only
		// the toast follows.
		Save_Preset("FilterBrightness", ScreenFilterValue);
    	RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_p);			
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    		    	
    	ComponentName projectWidget = new ComponentName(context, Widget_P.class);			
    	// Widget_P clicks come back as ACTION_WIDGET_RECEIVER broadcasts; the click is wired again
    	// because updateAppWidget replaces the widget's whole view set.
    	Intent click = new Intent(context, Widget_P.class);
    	click.setAction(ACTION_WIDGET_RECEIVER);		
    	PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, click, 0);
    	remoteViews.setOnClickPendingIntent(R.id.wg_layout, actionPendingIntent);
			
		float filter_perc = ((float)SimpleService.ScreenFilterValue/255)*100;
		// The notification's content intent reuses the intent that started this activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, this.getIntent(), 0);
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (SimpleService.ServiceIsRunning){
			// Enables or redraws when the value is nonzero or dynamic mode is on, unless the off
			// button was used; for example value 0 with dynamic mode off disables the filter,
			// while value 0 with dynamic mode on keeps it on.
			if ((ScreenFilterValue != 0 || dyn_filter) && !filteroff){
				// Full start only when the filter is currently off: enable it, turn the backlight
				// on, set and save GlobalFilter, and either clear the saved schedule flag when
				// VerifySchedule() is true or set FilterFromWidget.
				if (!SimpleService.is_ScreenFilterON()){
					SimpleService.enable_ScreenFilter();
	
	    			SimpleService iS = SimpleService.getIService();
	
	    			iS.updateNotification();
	    			iS.Set_Backlight(true);
	    			
					String message;
				    if (dyn_filter)
				    {
						SimpleService.DynFilter = true;
						iS.RegisterLightSensor();
    					message = "Dynamic Screen Filter enabled";
				    }else{
						message = "Screen Filter enabled - "+String.valueOf(Math.round(filter_perc))+"%";
				    }
					
		    		SimpleService.GlobalFilter = true;
    				iS.Set_SharedPreference("GlobalFilter", true);
    				if (iS.VerifySchedule()){
    					SimpleService.ScreenFilter_Schedule = false;
    					iS.Set_SharedPreference("ScreenFilter_Schedule", false);
    				}else{
    					SimpleService.FilterFromWidget = true;
    				}
		    		
					Notification noty = new Notification(R.drawable.brightness, message, System.currentTimeMillis());
					remoteViews.setImageViewResource(R.id.wg_screen_filter, R.drawable.brightness_filter);
					remoteViews.setTextViewText(R.id.wg_screen_filter_text, String.valueOf(Math.round(filter_perc))+"%");
					appWidgetManager.updateAppWidget(projectWidget, remoteViews);
					noty.setLatestEventInfo(context, context.getString(R.string.app_name), message, contentIntent);
					notificationManager.notify(1, noty);
					notificationManager.cancel(1);
				}
				// Runs whether the filter was already on or was just enabled above, so a new
				// strength is redrawn at once; after a fresh start the widget update and
				// notification are posted a second time.
				SimpleService.Redraw();
				SimpleService iS = SimpleService.getIService();
				iS.updateNotification();
				String message;
		    	if (dyn_filter)
		    	{
					SimpleService.DynFilter = true;
					iS.RegisterLightSensor();
					message = "Dynamic Screen Filter enabled";
		    	}else{
					message = "Screen Filter enabled - "+String.valueOf(Math.round(filter_perc))+"%";
		    	}
				Notification noty = new Notification(R.drawable.brightness, message, System.currentTimeMillis());
				remoteViews.setImageViewResource(R.id.wg_screen_filter, R.drawable.brightness_filter);
				remoteViews.setTextViewText(R.id.wg_screen_filter_text, String.valueOf(Math.round(filter_perc))+"%");
				appWidgetManager.updateAppWidget(projectWidget, remoteViews);
				noty.setLatestEventInfo(context, context.getString(R.string.app_name), message, contentIntent);
				notificationManager.notify(1, noty);
				notificationManager.cancel(1);
			}else{
				// If the filter is already off, nothing changes and no widget update or
				// notification is made.
				if (SimpleService.is_ScreenFilterON()){
					SimpleService.disable_ScreenFilter();
	
	    			SimpleService iS = SimpleService.getIService();
	
    	  			iS.Set_Backlight(false);
	    			iS.updateNotification();
    	  			
					SimpleService.FilterFromWidget = false;
					// DynFilter and the light sensor are stopped here only on the zero-value path;
					// after the off button they are left as they were.
					if (SimpleService.DynFilter && !filteroff){
						SimpleService.DynFilter = false;
						iS.UnRegisterLightSensor();
					}
		      		
					String message = "Screen Filter disabled ";
					Notification noty = new Notification(R.drawable.brightness_grey, message, System.currentTimeMillis());
					remoteViews.setImageViewResource(R.id.wg_screen_filter, R.drawable.brightness_white);
					remoteViews.setTextViewText(R.id.wg_screen_filter_text, "Filter off");
					appWidgetManager.updateAppWidget(projectWidget, remoteViews);
					noty.setLatestEventInfo(context, context.getString(R.string.app_name), message, contentIntent);
					// Same id 1 as Widget_2x1, posted and cancelled at once so no entry remains.
					notificationManager.notify(1, noty);
					notificationManager.cancel(1);
				}
			}
		}else{
			Toast.makeText(context, context.getString(R.string.Service_not_running), Toast.LENGTH_SHORT).show();
		}
			
    }
    
    /**
     * Stores one int in SHARED_PREFS_FILE; commit() writes synchronously before returning.
     */
    private void Save_Preset (String Preset, int Value) {
    	SharedPreferences customSharedPreference = getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		editor.putInt(Preset, Value);
		editor.commit();    	
    }
}
