/*
 * Runs in the background and, on a repeating timer, reads the package of the foreground task and
 * applies per-app rules to it: an overlay filter window, turning system auto-rotation off, a
 * brightness popup activity and a screen wake lock. Accelerometer tilt can drive the wake lock
 * instead, and light-sensor readings can switch the filter or set its strength. setUpService loads
 * settings from the default preferences and from SHARED_PREFS_FILE into mostly static fields that
 * other classes share, then startservice loads the app lists and starts the timer that calls
 * action(). action() posts its work to a main-looper handler. Each state change is shown through
 * updateNotification, which also refreshes the three widget layouts. onDestroy calls stopservice,
 * which undoes the setup.
 */
package alex.munteanu;

import alex.munteanu.totalscreencontrol.R;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SimpleService extends Service
{	
	/**
	 * Name of the private preferences file that holds the integer settings, the schedule strings
	 * and the serialized app lists; the boolean switches are read mostly from the default
	 * SharedPreferences.
	 */
	public static final String SHARED_PREFS_FILE = "shared_prefs_file";
	
	private KeyguardManager myKeyGuard;
	
	private SensorManager sensorManager;
	private Sensor sensor;
	private SensorEventListener listener;
	/**
	 * While true, the accelerometer listener decides when the wake lock is held; while false,
	 * action() instead locks the screen for the packages in Pkg_list.
	 */
	public static boolean ScreenOn_sensor;
	
	/**
	 * Count of consecutive timer runs after which a held lock is dropped when no tilt change is
	 * seen, derived from LockON_Timeout_Time and CheckIntervalValue.
	 */
	private int LockON_Timeout_Ticks;
	/**
	 * LockON_Timeout_Time is in seconds (default 60) and LockON_Timeout_Sensitivity is the tilt
	 * change in degrees (default 2) that restarts the no-move count.
	 */
	public int LockON_Timeout_Time, LockON_Timeout_Sensitivity;
	
	/**
	 * BrightLight switches the filter at bright_light_threshold, DynFilter sets the filter
	 * strength from the lux table, and DisableSoftkey gates every intent that Set_Backlight sends.
	 */
	public static boolean BrightLight,DynFilter,DisableSoftkey;
    private Sensor light_sensor;
    private SensorEventListener light_listener;
    /**
     * Lux level at or above which BrightLight removes the filter; with the default of -1, any
     * non-negative reading counts as above it.
     */
    public static int bright_light_threshold;
    /**
     * Set when bright light removed the filter and cleared when darkness re-added it; action()
     * does not re-add the filter while this is true and BrightLight is on.
     */
    private boolean light_threshold_passed;
	/**
	 * Last rounded tilt angle in degrees, used to detect movement for the no-move timeout; it
	 * starts at -1, so the first reading usually counts as movement.
	 */
	private float lastSensorValue = -1;
	
    /**
     * Tracks whether mView is currently attached to the window manager; every addView and
     * removeView in this class is paired with an update of this flag.
     */
    private static Boolean ScreenFilterON;			// tells you if filter is on or off
	/**
	 * ScreenFilterValue is read as a 0-255 level: updateNotification scales it to filter_perc, so
	 * 128 is shown as round(128/255*100) = 50%.
	 */
	public static int ScreenFilterValue,FilterColor;
	public static boolean GlobalFilter,ScreenFilter_Schedule;
	/**
	 * The overlay view, its layout parameters and the window manager are static so that Redraw,
	 * enable_ScreenFilter and disable_ScreenFilter can be called without a service instance.
	 */
	static HUDView mView;
    static WindowManager.LayoutParams params;
    static WindowManager wm;
    private boolean VerifyKeyGuard =false;
    /**
     * Measured from the display for the orientation check, then both overwritten with 1536 before
     * the overlay is built.
     */
    static int ScreenWidth, ScreenHeight;
    private boolean KeyGuardEnabled;
    
    public static boolean ServiceIsRunning;
    /**
     * Schedule bounds stored as four-digit HHMM strings (default "0000"); VerifySchedule reads
     * characters 0-1 as hours and 2-3 as minutes.
     */
    public static String sFROM,sTO;
    
    private String AppName;
    
    /**
     * Minimum gap in ms between accelerometer evaluations; Set_ScreenOn_freq replaces the starting
     * 3000, and LightSensor_MinUpdate is the fixed 5000 ms gap used for the light sensor.
     */
    private static int MaxUpdate_ms = 3000;
    private static int LightSensor_MinUpdate = 5000;
    private long lastUpdate = -1;
    private long lastLightUpdate = -1;
    
    public static boolean ShowNotification_Pref,ShowPopupMsg,DefBrightReturn;
    /**
     * NaturalPortraitMode is computed once in setUpService; PortraitMode is recomputed on every
     * accelerometer evaluation from the current display rotation.
     */
    private boolean PortraitMode, NaturalPortraitMode; 
    /**
     * Inclusive tilt windows in degrees (defaults 10 to 80) inside which Process_sensors holds the
     * wake lock, one pair for portrait and one for landscape.
     */
    public static int ScreenOn_Portrait_min, ScreenOn_Portrait_max, ScreenOn_Landscape_min, ScreenOn_Landscape_max;      
    /**
     * CurrentBrightness is the last brightness read or requested, -2 meaning the setting was not
     * found; DelayOff_value is the lock-release delay in seconds; CheckIntervalValue is the period
     * of action() in seconds (default 10).
     */
    public static int CurrentBrightness,DelayOff_value,CheckIntervalValue;
    public int ScreenOn_freq;
    private static Display mDisplay;
     public static boolean DelayOff;
    

    /**
     * Last rounded lux value, so a reading equal to the previous one is skipped.
     */
    private static int LastLightValue=-1;
    private static int RangeMirrorAdd=90;
     public static boolean RangeMirror;
    
    /**
     * Parameter types used to look up startForeground(int, Notification) and
     * stopForeground(boolean) by reflection in setUpService.
     */
    private static final Class[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    private static final Class[] mStopForegroundSignature = new Class[] {
        boolean.class};
    	
    private static NotificationManager nManager;
    private Notification notification;
    private RemoteViews remoteViews,remoteViews_2x1,remoteViews_p;
    private AppWidgetManager appWidgetManager;
    private ComponentName projectWidget,projectWidget_2x1,projectWidget_p;
  
   /**
    * Static handle set in setUpService and returned by getIService; it stays null until setup has
    * run.
    */
   public static SimpleService iService = null;
    
    public static Prefs AppPrefs;
    private int sdk;
    /**
     * Action strings carried by the widget PendingIntents built in the widget_assign_buttons
     * methods.
     */
    public static String ACTION_WIDGET_RECEIVER_2x1 = "ActionReceiverWidget_2x1";
    public static String ACTION_WIDGET_RECEIVER2_2x1 = "ActionEnableService_2x1";
    public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
    public static String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";
    
    /**
     * Bound to the main looper, because action() runs on a Timer thread and must add or remove
     * windows and start activities from the main thread.
     */
    private Handler handler;
    /**
     * Created here and again by StartTimer whenever ScreenOff_action or stopTimer has cancelled
     * and cleared it.
     */
    private Timer timer =new Timer(); 
    private Context con;
    /**
     * Non-null while a delayed lock release is pending; LockOn treats a non-null timer as a sign
     * that the old wake lock is still held and must be released first.
     */
    private Timer timer_lock;
    private PowerManager.WakeLock wl = null;
    private IntentFilter intentFilter;
    /**
     * FilterFromWidget lets action() apply the filter outside the schedule; is_in_edit_mode stops
     * both action() and the dynamic filter from changing the overlay.
     */
    public static boolean FilterFromWidget=false,is_in_edit_mode;
    /**
     * Filter strength in percent, computed by updateNotification and shown by the widget updaters.
     */
    private float filter_perc;
	/**
	 * Last foreground package acted on; starting empty makes the first action() run count as a
	 * package change.
	 */
	private String packageName="";
	private boolean DisplayPkgName;
    private BroadcastReceiver mReceiver;
    public boolean DebugEnabled; 
    /**
     * IsLockON_Timeout is set when the no-move timeout dropped the lock and blocks Process_sensors
     * until the tilt changes; RotateON mirrors the auto-rotation value this service last wrote.
     */
    private Boolean LockON,IsLockON_Timeout,RotateON; 
    public Boolean LockON_Timeout;
    private int LockON_Timeout_Count,AppBrightness;
    /**
     * Set after a brightness popup is launched; while set, no further popup is launched and
     * action() keeps the previous package name while this app's own package is on top.
     */
    private boolean WasDisplayedBrightnessW;
    	// sample text used to find the notification text color
	private final String COLOR_SEARCH_RECURSE_TIP = "SOME_SAMPLE_TEXT";
    /**
     * Filled by extractColors from a sample notification; the size is converted from pixels to
     * scaled units.
     */
    public Integer notification_text_color = null;
    private float notification_text_size = 11;
	   public int DefaultBrightness;
    
	   /**
	    * Apps_Bright_Name and Apps_Bright_Value are index-aligned, as are light_values_list and
	    * dyn_filter_values_list; all entries are strings and are parsed when used.
	    */
	   public ArrayList<String> Pkg_list, Rotation_list,Apps_Bright_Name,Apps_Bright_Value,ScreenFilter_list,ScreenFilterOff_list,light_values_list,dyn_filter_values_list;
    
    @Override
    public void onCreate(){
    	
	super.onCreate(); 
    // verify_trial returns true when the date has passed or cannot be parsed, and in that case
    // setup is skipped. Any exception from setUpService is caught here and logged, leaving
    // whatever was set up before it in place.
    try{
    		boolean expired = verify_trial();
    	if(!expired){
    		setUpService();
    	}
    }
    catch (Exception ex){
    	Log.d("TSC","SimpleService.OnCreate:"+ex.toString());
    }
    }
	
	/**
	 * Sets the service up: settings, overlay, sensors, notification, timer and widgets. onCreate
	 * runs it only while the trial has not expired.
	 */
    public void setUpService() throws Exception {
    
    	// Build.VERSION.SDK is a string, so it is parsed to an int for the version checks below
    	// and in the accelerometer listener.
    	sdk = new Integer(Build.VERSION.SDK);
    	con = this.getBaseContext();
    	AppPrefs = new Prefs(con);
    
         // Set variables and save the current brightness
	    DefaultBrightness = Get_DefaultBrightness(con);
	    ShowNotification_Pref=AppPrefs.Get_ShowNotification_Pref(con);
	     ShowPopupMsg=AppPrefs.Get_ShowPopupMsg(con);
	    DefBrightReturn = AppPrefs.Get_DefBrightReturn(con);
	    BrightLight = Get_BooleanDefaultSharedPreference("BrightLight",false);
	    DynFilter = Get_BooleanDefaultSharedPreference("dyn_filter_en",false);
	     DisableSoftkey = Get_BooleanDefaultSharedPreference("DisableSoftkey",false);
	    ScreenOn_sensor=AppPrefs.Get_ScreenOn_sensor(con);
	    RangeMirror=AppPrefs.Get_RangeMirror(con); 
	    CurrentBrightness = Get_CurrentBrightness();
	    ScreenFilterValue = Get_ScreenFilterValue(con);
	    FilterColor = Get_FilterColorValue(con);
	    GlobalFilter = Get_GlobalFilter(con);
	    ScreenFilter_Schedule=Get_ScreenFilter_Schedule(con);
	    DebugEnabled=AppPrefs.Get_DebugEnabled(con);
	    CheckIntervalValue=Get_SharedPreference("CheckIntervalValue",10);
	    sFROM=Get_sFROM(con);
	    sTO=Get_sTO(con);
	    
	    // Published before the system services and overlay exist, so getIService can return an
	    // instance whose setup is still running.
	    iService=SimpleService.this ;
	    is_in_edit_mode=false;
	    LockON = false;
	    	RotateON = true;
	    	ScreenFilterON = false;
	    	ServiceIsRunning=true;
	        	WasDisplayedBrightnessW=false;
	        
	        AppName = getString(R.string.app_name);
	        
	        // The handler must exist before startservice, because the timer's first run of
	        // action() is scheduled with no delay and posts to it.
	        handler = new Handler(Looper.getMainLooper());
	        
	        // Use getSystemService to get the System services we will need
	        nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        myKeyGuard=(KeyguardManager)getSystemService(KEYGUARD_SERVICE); 
	    wm = (WindowManager) getSystemService(WINDOW_SERVICE);
	        mDisplay =wm.getDefaultDisplay();
	        ScreenHeight = wm.getDefaultDisplay().getHeight();
	        ScreenWidth = wm.getDefaultDisplay().getWidth();
	        
	        int rotation = 0;
	        
	        Log.e("TSC",String.valueOf(sdk));
	        // Two paths for reading the display rotation: getOrientation up to SDK 7, and
	        // getRotation called through reflection from SDK 8. An exception from the reflective
	        // call is not caught here and ends setUpService.
	        if (sdk <= 7){  		
	                try { 
	                    rotation = mDisplay.getOrientation(); 
	                } catch (Throwable t) { 
	                    Log.e("TSC", "Exception when determining orientation", t); 
	                } 
	        } else {
		        if (sdk >= 8) {
		        	Method m = mDisplay.getClass().getDeclaredMethod("getRotation");
		    	Object o= m.invoke(mDisplay);
		    	rotation = Integer.valueOf(o.toString());
		        }
	        } 
	        // Finds whether the device is portrait in its natural rotation. At 0 or 180 degrees a
	        // wider-than-tall display means natural landscape; at 90 or 270 a taller-than-wide one
	        // means the same. For example, 1280 wide by 800 high at ROTATION_0 gives false.
	        NaturalPortraitMode=true;
	        
	        switch (rotation){ 
		        case Surface.ROTATION_0:
		        	if(ScreenHeight<ScreenWidth){
		        		NaturalPortraitMode=false;
		        	}
		        	break;
		        case Surface.ROTATION_90:
		        	if(ScreenHeight>ScreenWidth){
		        		NaturalPortraitMode=false;
		        	}
		        	break;
		        case Surface.ROTATION_180:
		        	if(ScreenHeight<ScreenWidth){
		        		NaturalPortraitMode=false;
		        	}
		        	break;
		        case Surface.ROTATION_270:
		        	if(ScreenHeight>ScreenWidth){
		        		NaturalPortraitMode=false;
		        	}
		        	break;
	        } 

	        // The measured sizes are no longer needed, so the overlay is built as a 1536 by 1536
	        // square that does not depend on the current orientation.
	        ScreenHeight=ScreenWidth=1536;
	        // create a view 
	        mView = new HUDView(this,ScreenHeight,ScreenWidth,ScreenFilterValue,FilterColor);
	        // A system overlay that takes no focus and no touches, so input passes through to the
	        // app underneath while the translucent view covers it.
	        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,                  
	              WindowManager.LayoutParams.WRAP_CONTENT,          
	              WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
	              WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
  							WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
  							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
  							WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,                                                 
	              PixelFormat.TRANSLUCENT);
	        	
	        // sets the values
	        Set_ScreenOn_freq(Get_ScreenOn_freq(con)); 
	        ScreenOn_Portrait_min= Get_SharedPreference("ScreenOn_Portrait_min",10);	        
	        ScreenOn_Portrait_max= Get_SharedPreference("ScreenOn_Portrait_max",80);	        
	        ScreenOn_Landscape_min= Get_SharedPreference("ScreenOn_Landscape_min",10);	        
	        ScreenOn_Landscape_max= Get_SharedPreference("ScreenOn_Landscape_max",80);
	        
	        // When these methods cannot be found, both fields become null and the compat wrappers
	        // fall back to setForeground.
	        try {
	            mStartForeground = getClass().getMethod("startForeground",mStartForegroundSignature);
	            mStopForeground = getClass().getMethod("stopForeground",mStopForegroundSignature);
	        } catch (NoSuchMethodException e) {
	        	mStopForeground =null;
	        	mStartForeground =null;
	        	Log.d("TSC","StartForeground NoSuchMethodException");
	        }
	        
	          bright_light_threshold=Get_SharedPreference("bright_light_threshold",-1);
			// Listeners are registered only for enabled features; the notification is built before
			// going foreground because startForegroundCompat posts the notification field.
			if(BrightLight||DynFilter) RegisterLightSensor();
		    if(ScreenOn_sensor) RegisterSensor();
		    if(ShowNotification_Pref) {startNotification();startForegroundCompat(R.string.app_name, notification);}
	        //register the broadcast receiver
	        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	        filter.addAction(Intent.ACTION_SCREEN_OFF);
	        mReceiver = new ScreenReceiver();
	        SimpleService.this.registerReceiver(mReceiver, filter);
	        if (DebugEnabled) 
	        	Log.d("TSC","Registered ACTION_SCREEN_ON_OFF listener");   
	        
	        LockON_Timeout=Get_NoMoveDetection(con);
	        LockON_Timeout_Time=Get_NoMovePeriod(con);
	        LockON_Timeout_Sensitivity=Get_NoMoveSensitivity(con);
	        DelayOff_value=Get_ScreenOff_val(con);
	        // Any non-zero stored delay turns on delayed release, which NoLockOn then uses.
	        DelayOff=DelayOff_value!=0;
	        
	        IsLockON_Timeout=false;
	        // The integer division runs before Math.round, so the tick count is truncated: 60 s at
	        // a 10 s interval gives 6 ticks, and 65 s also gives 6. An interval of 0 throws here,
	        // and the outer catch then skips the rest of onCreate.
	        LockON_Timeout_Ticks = Math.round(LockON_Timeout_Time/CheckIntervalValue);
	        LockON_Timeout_Count=0;
	        
	        // startservice loads the app lists before starting the timer, and the first run of
	        // action() comes without delay, so the lists must be loaded first.
	        startservice();
	        // set priority
	        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
	        // RemoteViews for the three widget sizes are built once and reused by the update
	        // methods; only the 2x1 widget is pushed here, showing the service as on.
	        appWidgetManager = AppWidgetManager.getInstance(SimpleService.this);
	        remoteViews = new RemoteViews(SimpleService.this.getPackageName(),R.layout.widget);
	        projectWidget = new ComponentName(SimpleService.this,Widget.class);
	        remoteViews_2x1 = new RemoteViews(SimpleService.this.getPackageName(),R.layout.widget_2x1);
	        projectWidget_2x1 = new ComponentName(SimpleService.this,Widget_2x1.class);
	        remoteViews_p = new RemoteViews(SimpleService.this.getPackageName(),R.layout.widget_p);
	        projectWidget_p = new ComponentName(SimpleService.this,Widget_P.class);
	        remoteViews_2x1.setTextViewText(R.id.wg_service_on,SimpleService.this.getString(R.string.SERVICE_ON));
	        remoteViews_2x1.setImageViewResource(R.id.wg_statusicon, R.drawable.on_status);
			widget_assign_buttons_2x1();
			appWidgetManager.updateAppWidget(projectWidget_2x1, remoteViews_2x1);
	        
	        // Mark the service as enabled in the preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
			// Persists the running state in the default preferences; stopservice writes false to
			// the same key.
			prefs.edit().putBoolean("EnableService", true).commit();
	        // Runs after setup so that updateNotification can use the extracted text color.
	        extractColors();
	        
    }
	
	/**
	 * Advanced recursion method to extract the color of the contentview text (black or white for the notification)
	 * @param gp - the view group to search
	 * @return true if the sample text was found
	 */
	private boolean recurseGroup (ViewGroup gp)
	{
	     // Depth-first search: each TextView is compared with the sample text, and each nested
	     // ViewGroup is searched before the next sibling. The first match ends the whole search.
	     final int count = gp.getChildCount();
	     
	     for (int i = 0; i < count; ++ i)
	     {
	        if (gp.getChildAt (i) instanceof TextView)
	        {
	           final TextView text = (TextView) gp.getChildAt (i);
	           final String szText = text.getText().toString ();

	           if (COLOR_SEARCH_RECURSE_TIP.equals (szText))
	           {
	                 notification_text_color =  text.getTextColors ().getDefaultColor();
	                 notification_text_size = text.getTextSize();
	                 DisplayMetrics metrics = new DisplayMetrics();
	                 WindowManager systemWM = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	                 systemWM.getDefaultDisplay().getMetrics(metrics);
	                 // Converts pixels to scaled units, for example 33 px at a scaledDensity of
	                 // 3.0 gives 11.
	                 notification_text_size /= metrics.scaledDensity;
	              return true;
	           }
	        }
	        else if (gp.getChildAt (i) instanceof ViewGroup && recurseGroup ((ViewGroup) gp.getChildAt (i)))
	        {
	           return true;
	        }
	     }

	     return false;
	}
   
	  
	//  build the notification text color
	@SuppressWarnings("unused")
	private void extractColors (){

		// Runs only while no color is known. It builds a throwaway notification whose title is the
		// sample text, inflates its content view into a temporary layout and searches it; any
		// exception sets the color to black.
		if (notification_text_color == null){

			try {		
				final Notification ntf = new Notification (); 			
				ntf.setLatestEventInfo (this, COLOR_SEARCH_RECURSE_TIP, "Utest", null);			
				final LinearLayout group = new LinearLayout (this);			
				final ViewGroup event = (ViewGroup) ntf.contentView.apply (this, group);

				// forget about binders... just recurse....
				recurseGroup (event);		
				group.removeAllViews ();
			}
			catch (Exception ex) 
			{			
				notification_text_color = Color.BLACK;		
			} 
		}
	}
	
  
   public void Set_Backlight(boolean OnOff)
   {
	   // Only when DisableSoftkey is set does this start the activity in category
	   // backlight.popup.activity, passing dimButtons 0 for true and -1 for false.
	   if(DisableSoftkey)
       {
	      	    Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory("backlight.popup.activity");
				// FLAG_ACTIVITY_NEW_TASK is required when a Service starts an activity, because a
				// service has no task of its own.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // this is needed
				intent.putExtra("dimButtons", OnOff ? 0:-1);
		    
				startActivity(intent); 
       }
   }
   
  // gets the current Brightness
	 public int Get_CurrentBrightness()
	    {
	   	 int mode = -2; // -2 stands for automatic brightness
	   	 try
	   	 {
    			 // Reads the system brightness setting; mode stays -2 only when the setting is
    			 // missing, and updateNotification and startNotification show -2 as Auto.
    			 mode = Settings.System.getInt(getContentResolver(), "screen_brightness");
	   	 }
	   	 catch (Settings.SettingNotFoundException e)
	   	 {
	   		 e.printStackTrace();
	   	 }
		     return mode;
	    }
	 
	 // Reads a boolean from the default Shared Preferences
	    private boolean Get_BooleanDefaultSharedPreference(String Preference, boolean default_value){
	    	
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
   	      	
			// Unlike the other getters, this reads the default preferences, not SHARED_PREFS_FILE.
			return prefs.getBoolean(Preference, default_value);
	    }
	    
	    // get an integer from out preferences
	    private int Get_SharedPreference(String Preference, int default_value)
	    {
	    	// Returns default_value when the key is absent from SHARED_PREFS_FILE.
	    	SharedPreferences mySharedPreferences = this.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		    return mySharedPreferences.getInt(Preference,default_value);
	    }
	    
	    // put a value in a SharedPreference 
	    public void Set_SharedPreference(String Preference,boolean value)
	    {
	    	SharedPreferences customSharedPreference = this.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		        SharedPreferences.Editor editor = customSharedPreference.edit();
		        editor.putBoolean(Preference, value);
		        // commit writes synchronously, so the value is on disk when this method returns.
		        editor.commit();
	 
	    }
	
   // Read the custom Shared Preferences
    public int Get_DefaultBrightness(Context con)
    {
    	SharedPreferences mySharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		// Falls back to -2, the same value Get_CurrentBrightness returns when the setting is
		// missing, so both sides compare as equal when neither is known.
		return mySharedPreferences.getInt("DefaultBrightness",-2);
    }
    
    //method for getting the last saved value for the screen Filter
    public int Get_ScreenFilterValue(Context con)
    {
    	SharedPreferences mySharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		// Default level 50 of 255, about 20% in the notification.
		return mySharedPreferences.getInt("FilterBrightness",50);
    }
    
    // get the last Color values of the screen Filter
    public int Get_FilterColorValue(Context con)
    {
    	SharedPreferences mySharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		// The filter color defaults to black when none has been saved.
		return mySharedPreferences.getInt("FilterColor",Color.BLACK);
    }
    
    //method for getting the last saved global filter setting
     public boolean Get_GlobalFilter(Context con)
     {
     	SharedPreferences mySharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
 		return mySharedPreferences.getBoolean("GlobalFilter",false);
     }
     
     public boolean Get_ScreenFilter_Schedule(Context con)
     {
     	SharedPreferences mySharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
 		return mySharedPreferences.getBoolean("ScreenFilter_Schedule",false);
     }
    // Gets from variables
     public String Get_sFROM(Context con)
     {
     	SharedPreferences mySharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
 		return mySharedPreferences.getString("sFROM","0000");
     }
    // Get to variables
     public String Get_sTO(Context con)
     {
     	SharedPreferences mySharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
 		return mySharedPreferences.getString("sTO","0000");
     }
     
   // Read the default Shared Preferences
      public boolean Get_ShowPopupMsg(Context con)
     {
     	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		return prefs.getBoolean("ShowText",false);
     }
      /**
       * The preference is stored as a string; a value that is not a number leaves i at 1, the same
       * as the default.
       */
      public int Get_ScreenOn_freq(Context con)
      {
      	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
      	int i=1;
      	try{ i= Integer.parseInt(prefs.getString("ScreenOn_freq", "1"));   }catch  (NumberFormatException nfe){}
  		return i;
      }
      
      public boolean Get_NoMoveDetection(Context con)
      {
      	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
  		return prefs.getBoolean("NoMoveDetection",false);
      }
      
      public int Get_NoMovePeriod(Context con)
      {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
  		int i=1;
  		// Default period is 60 seconds, but a non-numeric value yields 1 second.
  		try{ i= Integer.parseInt(prefs.getString("NoMovePeriod", "60"));   }catch  (NumberFormatException nfe){}
  		return i;
      }
      
      public int Get_NoMoveSensitivity(Context con)
      {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
  		int i=1;
  		// Default sensitivity is 2 degrees; a non-numeric value yields 1.
  		try{ i= Integer.parseInt(prefs.getString("NoMoveSensitivity", "2"));   }catch  (NumberFormatException nfe){}
  		return i;
      }
    
      public int Get_ScreenOff_val(Context con)
      {
      	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
      	int i=1;
      	// A non-numeric DelayOffVal yields 1 second, not 0.
      	try{ i= Integer.parseInt(prefs.getString("DelayOffVal", "0"));   }catch  (NumberFormatException nfe){}
  		return i;
      }      
  // End reading Prefs
      
    public void Recalculate_LockON_Timeout_Ticks()
    {
	    // Uses the same truncating division as onCreate. Call this after
	    // LockON_Timeout_Time or CheckIntervalValue changes, or action() keeps counting to the old
	    // limit.
	    LockON_Timeout_Ticks = Math.round(LockON_Timeout_Time/CheckIntervalValue);
    }
    /**
     * Returns null until setUpService has run.
     */
    public static SimpleService getIService(){
	   return iService;
   }

    
	public static void Redraw()
	{
		try{
				// Passes the current level and color to the overlay; postInvalidate may be called
				// from any thread. An exception, such as mView being null after stopservice, is
				// only logged.
				mView.setAlpha(ScreenFilterValue,FilterColor);
				mView.postInvalidate();
				
		}
		catch (Exception ex){
			Log.d("TSC","SimpleService.Redraw:"+ex.toString());
		}
	}
	
	/**
	 * Public entry point so other classes can refresh the notification and widgets.
	 */
	public void UpdateNotif()
	{
		updateNotification();
	}
	
	public static void disable_ScreenFilter(){
		try {
			// The flag is cleared before removeView, so it reads false even when the view was not
			// attached and removal throws.
			ScreenFilterON = false;
			wm.removeView(mView);
			
		} catch (Exception ex) {

			Log.d("TSC", "SimpleService.disable_ScreenFilter:"+ex.toString());

		}
	}
	
	@SuppressWarnings("deprecation")
	public static void enable_ScreenFilter(){
		// The flag is set only after addView succeeds, so a failed add leaves it false.
		try {
			wm.addView(mView, params);
			ScreenFilterON = true;
		} catch (Exception ex) {

			Log.d("TSC", "SimpleService.enable_ScreenFilter:"+ex.toString());

		}

	}
    
    
    /**
     * Binder for in-process clients; getService hands back this instance directly.
     */
    public class LocalBinder extends Binder
    {
    	SimpleService getService() {
            return SimpleService.this;
        }
    }
    @Override
    public IBinder onBind(Intent arg0)
    {
    	return mBinder;
    }
    /**
     * One binder instance is shared by every bind.
     */
    private final IBinder mBinder = new LocalBinder();
    
    public void RegisterLightSensor(){
    	 try{
    		   
    	        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    	        // Unregisters any earlier light listener so that calling this again does not leave
    	        // two listeners running.
    	        if(light_listener!=null) sensorManager.unregisterListener(light_listener);

    	        light_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

    	        light_listener = new SensorEventListener() {

    	            @Override
    	            public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    	            @Override
    	            public void onSensorChanged(SensorEvent event) {

    	                long curTime = System.currentTimeMillis();

    	                // Throttles light handling to one reading per 5 s, whatever the sensor
    	                // delay is.
    	                if((curTime-lastLightUpdate) > LightSensor_MinUpdate){
    	                	lastLightUpdate = curTime;
    	                	// Readings are rounded to whole lux, and a reading equal to the
    	                	// previous one is ignored, so the filter is only touched when the
    	                	// level changes.
    	                	if( Math.round(event.values[0])!=LastLightValue){
    	                		LastLightValue = Math.round(event.values[0]);
    	                		if(BrightLight) {
    	                			// Switches only on a crossing: above the threshold an attached
    	                			// filter is removed; below it a detached filter is added.
    	                			// Nothing happens when the filter is already in the wanted
    	                			// state.
    	                			if(event.values[0]>=bright_light_threshold) {
    	                				/* Light sensor passed from night to day */
    	                				if(ScreenFilterON) {
    	                					disable_ScreenFilter();
    	                					updateNotification();
    	                					light_threshold_passed=true; //day threshold passed
    	                				}
    	                			}
    	                			else{
    	                				/* Light sensor passed from day to night */
    	                				if(!ScreenFilterON) {
    	                					enable_ScreenFilter();
    	                					updateNotification();
    	                					light_threshold_passed=false; //day threshold not passed
    	                				}
    	                			}
    	                		}
    	                		// Looks up the rounded lux as an exact string in
    	                		// light_values_list, so 12.4 lux matches only an entry "12". The
    	                		// value at the same index in dyn_filter_values_list becomes the
    	                		// filter level, and negative values are ignored.
    	                		if(DynFilter &&!is_in_edit_mode) {
    	                			int light_sensor_value = Math.round(event.values[0]);
    	                			if(light_values_list.contains(String.valueOf(light_sensor_value))) {
    	                				int poz = light_values_list.indexOf(String.valueOf(light_sensor_value));
    	                				int tmpFilter = Integer.parseInt(dyn_filter_values_list.get(poz)) ;
	                					if(tmpFilter >=0){
	                						ScreenFilterValue=tmpFilter ;
	                						// Dynamic levels force GlobalFilter on.
	                						GlobalFilter = true;
	                						if(ScreenFilterON){
	                							Redraw();
	                							updateNotification();
	                						}
	                						else{
	                							// A new overlay view is created with the new level
	                							// before it is attached, replacing the shared mView.
	                							mView = new HUDView(getBaseContext(),ScreenHeight,ScreenWidth,ScreenFilterValue,FilterColor);
	                							enable_ScreenFilter();
	                							updateNotification();
	                						}
	                					}
    	                			}
    	                		}
    	                	}
    	                }    	               
    	            }              
    	        }; 	
    			// Registered at normal rate here; ScreenOn_action re-registers the same listener
    			// at the fastest rate, but the 5 s throttle above still applies.
    			sensorManager.registerListener(light_listener, light_sensor, SensorManager.SENSOR_DELAY_NORMAL); 

    	 }
	   	 catch (Exception ex){
		 	Log.d("TSC","SimpleService:RegisterLightSensor:"+ ex.toString(),ex);
		 	Toast.makeText(getBaseContext(), "Error, could not register the Light Sensor!", Toast.LENGTH_LONG).show();
	    }
    }
    
    public void UnRegisterLightSensor(){
    	 try{
    		sensorManager.unregisterListener(light_listener);
         	if(DebugEnabled) Log.d("TSC","UnRegistered Light Receiver");
    	 }
    	 catch (Exception ex){
    		 	Log.d("TSC","SimpleService:UnRegisterLightSensor:"+ ex.toString(),ex);
    	 }
    	
    }
    public void RegisterSensor(){
    	 sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
         sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
         // Set before registration, so it stays true even if the try block below fails.
         ScreenOn_sensor=true;
	    	 try{
   				listener = new SensorEventListener() {	
   					private float[] mGravity;  
   					// A fixed geomagnetic vector lets getRotationMatrix work from the
   					// accelerometer alone; only the tilt read from the gravity vector matters for
   					// the roll angle used below.
   					private float[] mGeomagnetic = new float[]{1,1,1};

   					@Override
   					public void onAccuracyChanged(Sensor sensor, int accuracy) {}

   					@Override
   					public void onSensorChanged(SensorEvent event) {
   				    		/* update every X interval of time */
   				    		long curTime = System.currentTimeMillis();
   				    		// Skips readings that come within MaxUpdate_ms of the last one
   				    		// evaluated.
   				    		if((curTime-lastUpdate) > MaxUpdate_ms){
   				    	        	lastUpdate = curTime;  
   					    	        // The keyguard is checked only after the screen has been off
   					    	        // (ScreenOff_action sets VerifyKeyGuard). While the keyguard
   					    	        // is shown readings are ignored; the first reading without it
   					    	        // clears the flag so later readings skip the check.
   					    	        if(VerifyKeyGuard)
							    	    KeyGuardEnabled = myKeyGuard.inKeyguardRestrictedInputMode();
							    	else KeyGuardEnabled=false;
					    	        
   					    	        if(!KeyGuardEnabled){
   					    	        	VerifyKeyGuard=false;
   					    	        	
   					    	        	if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
   					    	            // Copies the values because the framework may reuse the
   					    	            // event's array after the callback returns.
   					    	            mGravity = event.values.clone();
   					    	            // Rotation matrix based on the accelerometer readings and a fixed geomagnetic vector.
   					    	            if(mGravity!=null){
   						    	            final float[] rotationMatrix = new float[9];
   						    	            float[] inclinationMatrix=new float[9];
   						    	            float[] outR = new float[9];
   						    	            int rotation = 0;
   						    	            boolean success = SensorManager.getRotationMatrix(
   						    	                    rotationMatrix, inclinationMatrix,
   						    	                    mGravity, mGeomagnetic);
   						    	         // Express the updated rotation matrix as three orientation angles.
   						    	        if (success) {
		   						    	        final float[] orientationAngles = new float[3];
		   							    			// Display rotation is read again on each reading,
		   							    			// because the roll axis and sign depend on how the
		   							    			// screen is turned right now.
		   							    			if (sdk <= 7){  		
		   								                try { 
		   								                    rotation = mDisplay.getOrientation(); 
		   								                } catch (Throwable t) { 
		   								                    Log.e("TSC", "Exception when determining orientation", t); 
		   								                } 
		   							    	        } else {
		   								        if (sdk >= 8) {
		   								        	try{
			   								        	Method m = mDisplay.getClass().getDeclaredMethod("getRotation");
			   								    	Object o= m.invoke(mDisplay);
			   								    	rotation = Integer.valueOf(o.toString());
		   								        	}catch (Throwable t) { 
		   								        		
		   								        	}
		   								        }
		   							    	        } 
		   							    	        PortraitMode=true;
		   								                 
		   								        // At 0 and 180 degrees the matrix is remapped before
		   								        // reading angles and PortraitMode follows
		   								        // NaturalPortraitMode; at 90 and 270 the raw matrix
		   								        // is used and PortraitMode is its opposite. The roll
		   								        // sign is flipped at 90 and 180.
		   								        switch (rotation){ 
		   									        case Surface.ROTATION_0:
		   									        	SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outR);
		   									        	SensorManager.getOrientation(outR,orientationAngles);
		   									        	
		   									        	if(!NaturalPortraitMode)
		   									        		PortraitMode=false;
		   									        	break;
		   									        case Surface.ROTATION_90:
		   									        	SensorManager.getOrientation(rotationMatrix,orientationAngles);
		   									        	orientationAngles[2]=-orientationAngles[2];
		   									        	
		   									        	if(NaturalPortraitMode)
		   									        		PortraitMode=false;
		   									        	break;
		   									        case Surface.ROTATION_180:
		   									        	SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outR);
		   									        	SensorManager.getOrientation(outR,orientationAngles);
		   									        	orientationAngles[2]=-orientationAngles[2];
		   									        	if(!NaturalPortraitMode)
		   									        		PortraitMode=false;
		   									        	break;
		   									        case Surface.ROTATION_270:
		   									        	SensorManager.getOrientation(rotationMatrix,orientationAngles);
		   									        	
		   									        	if(NaturalPortraitMode)
		   									        		PortraitMode=false;
		   									        	break;
		   								        } 
		   								        
	   								        // Roll in whole degrees, which Process_sensors
	   								        // compares with the configured windows.
	   								        long y=Math.round(Math.toDegrees(orientationAngles[2]));
   							    	        // Process_sensors runs unless the no-move timeout has
   							    	        // fired, so a timed-out lock is not taken again until
   							    	        // movement is seen.
   							    	        if((LockON_Timeout==true&&IsLockON_Timeout==false)||LockON_Timeout==false)
   								        		Process_sensors(y);
   							    	        if(LockON_Timeout==true)
   							    	        {
   							    	        	// Movement of at least the sensitivity restarts the
   							    	        	// no-move count; for example, with sensitivity 2,
   							    	        	// going from 45 to 48 degrees is a change of 3 and
   							    	        	// resets it.
   							    	        	if(Math.abs(y-lastSensorValue)>=LockON_Timeout_Sensitivity) {
	   							    	        	LockON_Timeout_Count=0;
	   							    	        	IsLockON_Timeout=false;
   							    	        	}
	   							    	       lastSensorValue=y;
   							    	       }
   								        if(DebugEnabled){
   									        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
   									        Date date = new Date();
   									        Log.d("TSC", dateFormat.format(date)+" "+String.valueOf(y));
   								       }
   					    	        }
   					    	            }
   					    	        	}
   					    	        }
   				    		}
   					}
   					};
   				// SENSOR_DELAY_UI sets the delivery rate; the MaxUpdate_ms throttle still limits
   				// how often readings are evaluated.
   				sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
   	         if(DebugEnabled) Log.d("TSC","Registered ORIENTATION sensor");
   	    	}
   		    catch (Exception ex){
   		    	Log.d("TSC","SimpeService:RegisterSensor:"+ex.toString());
   		    	Toast.makeText(this, ex.toString()+" "+ex.getCause(),Toast.LENGTH_LONG).show();
   		    }
    }
    

    public void ScreenOff_action(){
    		
	    	// stop scanning and the sensors while the screen is off
	    	try{
    	 	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The partial lock keeps the CPU awake while the timer and
			// sensors are torn down.
			PowerManager.WakeLock wl_screen = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TSC PartialLock");
			wl_screen.acquire();
				// A cancelled java.util.Timer cannot be scheduled again, so it is cleared here and
				// StartTimer creates a new one when the screen comes back on.
				timer.cancel();
				timer=null;
				// Makes the next sensor reading and the next package check test for the keyguard
				// before acting.
				VerifyKeyGuard=true;
				if(ScreenOn_sensor)	 sensorManager.unregisterListener(listener);
		 	if(LockON) {
		 		// With DelayOff on, NoLockOn starts the delayed-release timer instead of releasing
		 		// at once.
		 		NoLockOn();
		 		updateNotification();
		 	}
		 	if(BrightLight||DynFilter)
		 		sensorManager.unregisterListener(light_listener);
	        if(ShowNotification_Pref)	 	{
	        		// Passing false keeps the notification while the service leaves the
	        		// foreground.
	        		stopForegroundCompat(R.string.app_name);
	        	}
	    wl_screen.release();
	    	}
	     	catch (Exception ex){
	     		Log.d("TSC","SimpleService:ScreenOff_action:"+ex.toString());
	     	}
    }

    public void ScreenOn_action(){
    	try{	
	     	// The new timer runs action() at once, then every CheckIntervalValue seconds.
	     	StartTimer();
	     	if(ScreenOn_sensor){
				sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
			}
     	if(BrightLight||DynFilter){
				// Uses the same listener objects that were unregistered at screen off, so the
				// state they keep, such as the last lux value, carries over.
				sensorManager.registerListener(light_listener, light_sensor, SensorManager.SENSOR_DELAY_FASTEST);
	     }
	     
     	if(ShowNotification_Pref){
     		// Re-posts the notification object last built by startNotification or
     		// updateNotification.
     		startForegroundCompat(R.string.app_name, notification);
     	}
     }
     catch (Exception ex){
     	Log.d("TSC","SimpleService:ScreenOn_action:"+ex.toString());
     }
    }
    
	
    public void UnRegisterSensor(){
    	 try{
    		sensorManager.unregisterListener(listener);
    		 	// Once this is false, action() uses the Pkg_list rule for the lock instead of
    		 	// tilt.
    		 	ScreenOn_sensor = false;
		         if(DebugEnabled) Log.d("TSC","UnRegistered Receivers");
    	 }
    	 catch (Exception ex){
    		 	Log.d("TSC","SimpleService:UnRegisterSensor:"+ ex.toString());
    	 }
    	
    }
    /**
     * Process the sensor coordinates.
     */
    private void Process_sensors(long y){
    	// Four branches from PortraitMode and RangeMirror, all with inclusive bounds. With
    	// mirroring, the window min..max also matches 180-max..180-min: for min 10 and max 80, a
    	// roll of 120 locks and 90 releases. The lock and notification change only on a
    	// transition.
    	try{
		if(PortraitMode) // Portrait mode
		{
		  if(RangeMirror)	// The user wants mirror range values (eg. the sensor will interpret 20 like 160!)
		  {	 
			  if((y>=ScreenOn_Portrait_min && y<=ScreenOn_Portrait_max)||(y>=(180-ScreenOn_Portrait_max)&& y<=(180-ScreenOn_Portrait_min))){
				  if(LockON==false) 
				  {
					  LockOn();
					  updateNotification();
				  }
			  }
			  else if(LockON==true)
			  {
		    	 NoLockOn();
		    	 updateNotification();
			  }
			  
			
		  }
		  else // Normal measurements  (eg. the sensor will interpret 20 like whatever the user said!)
		  {
			 if(y>=ScreenOn_Portrait_min && y<=ScreenOn_Portrait_max)
			 {
				if(LockON==false) 
				{
					LockOn();
					updateNotification();
				}
			 }
			 else if(LockON==true)
			 {
				 NoLockOn();
				 updateNotification();
			 }
		  }
		}	
		else // Landscape Mode
		{
		  if(RangeMirror)	// The user wants mirror range values (eg. the sensor will interpret 20 like 160!)
		  {	
			  if((y>=ScreenOn_Landscape_min && y<=ScreenOn_Landscape_max)||(y>=(180-ScreenOn_Landscape_max)&& y<=(180-ScreenOn_Landscape_min))){
				  if(LockON==false) 
				  {
					  LockOn();
					  updateNotification();
				  }
			  }
			  else if(LockON==true)
			  {
		    	 NoLockOn();
		    	 updateNotification();
			  }
		  }
		  else // Normal measurements  (eg. the sensor will interpret 20 like whatever the user said!)
		  {
			 if(y>=ScreenOn_Landscape_min && y<=ScreenOn_Landscape_max)
			 {
				if(LockON==false) 
				{
					LockOn();
					updateNotification();
				}
			 }
			 else if(LockON==true)
			 {
				 NoLockOn();
				 updateNotification();
			 }
		  }
		}
		}
		catch (Exception ex){
			Log.d("TSC","SimpleService.Process_sensors:"+ex.toString());
		}
    }

 /**
  * Values outside 0 to 2 leave MaxUpdate_ms unchanged, so before any valid call it keeps its
  * starting 3000 ms.
  */
 public void Set_ScreenOn_freq(int freq)
  {
	  ScreenOn_freq=freq;
	  switch(ScreenOn_freq)
	  {
	  	case 0:
	  		MaxUpdate_ms = 2000; // 2 seconds
	  		break;
	  	case 1:
	  		MaxUpdate_ms = 1200;
	  		break;
	  	case 2:
	  		MaxUpdate_ms = 700;
	  		break;

	  }
  }

  
  private void widget_assign_buttons_2x1()
  {
	  try{
		  // The two broadcast intents target the same receiver with request code 0 but different
		  // actions, so they give two distinct PendingIntents.
		  Intent active = new Intent(getApplicationContext(),Widget_2x1.class);
	      active.setAction(ACTION_WIDGET_RECEIVER_2x1);

	      Intent active2 = new Intent(getApplicationContext(),Widget_2x1.class);
	      active2.setAction(ACTION_WIDGET_RECEIVER2_2x1);

	      PendingIntent actionPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, active, 0);
	      PendingIntent actionPendingIntent2 = PendingIntent.getBroadcast(getApplicationContext(), 0, active2, 0);

	      // Tapping the settings area opens the main activity with the configure action.
	      Intent configIntent = new Intent(getApplicationContext(),main.class);
	      configIntent.setAction(ACTION_WIDGET_CONFIGURE);

	      PendingIntent configPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, configIntent, 0);

	      remoteViews_2x1.setOnClickPendingIntent(R.id.wg_settings,configPendingIntent);

	      remoteViews_2x1.setOnClickPendingIntent(R.id.wg_layout,actionPendingIntent);

	      remoteViews_2x1.setOnClickPendingIntent(R.id.wg_layout2,actionPendingIntent2);
	  }
      catch (Exception ex){
      	Log.d("TSC","SimpleService.wiget_assign_buttons_2x1:"+ex.toString());
      }
  }
  private void widget_assign_buttons()
  {
	  try{
		  // Built again on each 1x1 update, because updateWidget_1x1 calls this before pushing the
		  // views.
		  Intent active = new Intent(getApplicationContext(), Widget.class);
	      active.setAction(ACTION_WIDGET_RECEIVER);

	      PendingIntent actionPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, active, 0);
	      remoteViews.setOnClickPendingIntent(R.id.wg_layout,actionPendingIntent);
	  }
      catch (Exception ex){
      	
      	Log.d("TSC","SimpleService.widget_assign_buttons:"+ex.toString());
      }
  }

  private void widget_assign_buttons_p()
  {
	  try{
		  // The portrait widget uses the same action string as the 1x1 widget, sent to Widget_P.
		  Intent active = new Intent(getApplicationContext(), Widget_P.class);
	      active.setAction(ACTION_WIDGET_RECEIVER);

	      PendingIntent actionPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, active, 0);
	      remoteViews_p.setOnClickPendingIntent(R.id.wg_layout,actionPendingIntent);
	  }
      catch (Exception ex){
      	
      	Log.d("TSC","SimpleService.widget_assign_buttons_p:"+ex.toString());
      }
  }

  
  @Override
  public void onDestroy()
  {
	  // Cleared before stopservice so that updateWidget_2x1 shows the service as off.
	  ServiceIsRunning=false;
	  if(DebugEnabled) Log.d("TSC","Service destroyed");
	  stopservice();
	 
	  super.onDestroy();	  
	 
  }
  
  /**
   * Method that verifies if the current time is inside the screen filter schedule
   * @return true if the schedule is off or the current time is inside it
   */

  public boolean VerifySchedule()
  {
	  	// Result is true when the schedule is off or a time field fails to parse.
	  	boolean VALID=true;
		try{
			if(ScreenFilter_Schedule)
			{
				int FROM_hour=Integer.valueOf(sFROM.substring(0, 2)),FROM_minutes=Integer.valueOf(sFROM.substring(2, 4)),TO_hour=Integer.valueOf(sTO.substring(0, 2)),TO_minutes=Integer.valueOf(sTO.substring(2, 4));
				Calendar calendar = Calendar.getInstance();
				// Both bounds are widened by a minute and compared strictly, so the FROM and TO
				// minutes themselves count as inside.
				Calendar dt1 = (Calendar) calendar.clone(), dt2 = (Calendar) calendar.clone();
				dt1.set(Calendar.HOUR_OF_DAY, FROM_hour);dt1.set(Calendar.MINUTE, FROM_minutes);dt1.add(Calendar.MINUTE, -1);dt2.set(Calendar.HOUR_OF_DAY, TO_hour);dt2.set(Calendar.MINUTE, TO_minutes);dt2.add(Calendar.MINUTE, +1);
				// The window crosses midnight when TO is earlier than FROM. For FROM 2200 and TO
				// 0600: at 23:00, dt1 (21:59) is not after now, so dt2 moves to 06:01 tomorrow and
				// the time is inside; at 03:00, dt1 moves to yesterday and the time is inside; at
				// 12:00, dt1 also moves to yesterday but 12:00 is not before 06:01, so it is
				// outside.
				if (TO_hour < FROM_hour ||(TO_hour == FROM_hour && TO_minutes < FROM_minutes))
				{
					  if (dt1.after(calendar)){dt1.add(Calendar.DATE,-1);}
					  else {dt2.add(Calendar.DATE,1);}
				}

				if(calendar.after(dt1) && calendar.before(dt2)) VALID=true;
		        else VALID=false;
			}
		}
		catch (Exception ex){
			Log.d("TSC","SimpleService.VerifySchedule:"+ex.toString());
		}
	     return VALID;
  }
  /**
   * Function that is called after LockON Timeout passed 
   */
  private void LockON_Timeout(){
	  // Drops the lock and shows the change; action() sets IsLockON_Timeout before calling this.
	  NoLockOn();
	  updateNotification();
  }
  
  @SuppressWarnings("deprecation")
private void action() {

	   ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
	   // Runs on the Timer thread and takes the package of the top activity of the most recent
	   // running task.
	   String pkg = am.getRunningTasks(1).get(0).topActivity.getPackageName();
	   DisplayPkgName=false;

	   	// A package change is logged; the stored name is not updated while this app's own package
	   	// shows the brightness popup, so the popup does not count as a new app.
	   	if(!pkg.equals(packageName))
	   	{
	   		DisplayPkgName=true;
	   		// keep the last package name while the brightness popup activity is shown
	   		if((pkg.equals(getPackageName())&&WasDisplayedBrightnessW)==false)
		   		{
		   			// Clearing this lets a brightness popup be launched for the new package.
		   			WasDisplayedBrightnessW=false;
		   			packageName= pkg; // Get the Package Name
		   		}
	   	}
	   	// All rule handling runs on the main thread through the handler, since it adds and removes
	   	// windows, starts activities and shows toasts.
	   	handler.post(new Runnable() {
		    public void run(){

		    	try{

		    	 	// NewStatus marks any change that needs a notification refresh; StatusEnabled
		    	 	// marks changes that turn a feature on and may show the toast.
		    	 	Boolean NewStatus=false,StatusEnabled=false;
		    	    /* lockON timeout macro */
		    		if(ScreenOn_sensor&&LockON_Timeout&&LockON){
		    			
		    				// Counts timer runs while the tilt lock is held; for example, 60 s at
		    				// a 10 s interval gives 6 ticks, so the lock drops on the sixth run
		    				// without movement.
		    				LockON_Timeout_Count++;
		    				
		    				if(LockON_Timeout_Count>=LockON_Timeout_Ticks)
		    				{
		    					IsLockON_Timeout=true;
		    					LockON_Timeout();
		    					 if(DebugEnabled) 
		    						 Log.d("TSC","TIMEOUT:"+String.valueOf(LockON_Timeout_Time)+" "+String.valueOf(LockON_Timeout_Sensitivity)+" i="+String.valueOf(LockON_Timeout_Count));
		    				}
		    				
		    		}
		    		
		    		
		    		 if(DebugEnabled&&DisplayPkgName) Log.d("TSC","Activity changed to:"+packageName);
		 	        
		    		// Verifies Screen Filter
		    		if(!DynFilter){
			    		// The list-based filter applies only when the dynamic filter is off. A
			    		// package in ScreenFilter_list, or any package when GlobalFilter is on,
			    		// needs the schedule or the widget override and no edit mode.
			    		if(((ScreenFilter_list.contains(packageName) ==true) || GlobalFilter)&&(VerifySchedule() ||FilterFromWidget) &&!is_in_edit_mode) {

			    			// With the global filter on, packages in ScreenFilterOff_list are
			    			// excluded and the overlay is removed for them.
			    			if(GlobalFilter==true&&ScreenFilterOff_list.contains(packageName) ==true) {
			    				NewStatus=true;
				    			 if (ScreenFilterON&&mView!=null) 
				    			 	wm.removeView(mView);		
			    				ScreenFilterON=false;
			    			}
			    			else {
			    				// The filter is added only when it is not already attached, and
			    				// with BrightLight on only while bright light has not removed it.
			    				if(!ScreenFilterON&&(!BrightLight||(BrightLight==true&&light_threshold_passed==false)))
			    				{   NewStatus=true;StatusEnabled=true;ScreenFilterON=true;
			    					wm.addView(mView, params);
			    					Set_Backlight(true);
				    				if(DebugEnabled){
					    		         DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
								        Date date = new Date();
								        Log.d("TSC",dateFormat.format(date)+" - Added ScreenFilter in SimpleService.run");
					    	        }
			    				}
			    			}
				    		}
			    		else{
			    			// Outside the rules, an attached filter is removed and the backlight
			    			// intent is sent with false.
			    			if (ScreenFilterON)
			    			{
			    				NewStatus=true;
			    				ScreenFilterON=false;
				    			 if (mView!=null)
				    			 {
				    				 wm.removeView(mView);    	
				    				 Set_Backlight(false);
				    			 }
			    			}
			    		}
		    		}
			    		
			    	// Writes the system auto-rotation setting only on a change of state, tracked
			    	// in RotateON, so a package on the list turns rotation off once and leaving
			    	// the list turns it back on once.
			    	if(Rotation_list.contains(packageName) ==true) // Rotation
			    	{   
			    		if(RotateON==true)
			    		{
			    			NewStatus=true;
			    			StatusEnabled=true;
			    			RotateON=false;
			    			Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
			    		}
			    	}
			    	else
			    	{
			    		if(RotateON==false)
			    		{
			    			NewStatus=true;
			    			RotateON=true;
			    			Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
			    			
			    		}
			    	}
			    	if(Apps_Bright_Name.contains(packageName)==true) // Brightness
			    	{
		    	   		// The brightness value comes from the same index in Apps_Bright_Value, and
		    	   		// the popup activity is started only when that value differs from
		    	   		// CurrentBrightness.
		    	   		if(WasDisplayedBrightnessW==false)
		    	   		{
			    			AppBrightness=Integer.parseInt(Apps_Bright_Value.get(Apps_Bright_Name.indexOf(packageName)));
			    			if(AppBrightness!=CurrentBrightness)
			    			{
				    				Intent intent = new Intent(Intent.ACTION_VIEW);
						    		intent.addCategory("screenon.popup.activity");
						    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // this is needed
									// CurrentBrightness is set to the requested value before the
									// popup runs, so the next comparison uses the requested level.
									CurrentBrightness=AppBrightness;	
									intent.putExtra("BrightnessLevel", AppBrightness);
				    				startActivity(intent);
				    				WasDisplayedBrightnessW=true;
				    				NewStatus=true;
					    			StatusEnabled=true;
			    			}
		    	   		}
			    	}
			    	else
			    	{
			    		// For packages without a brightness rule, DefBrightReturn sends the popup
			    		// back to DefaultBrightness, once per package change.
			    		if((WasDisplayedBrightnessW == false)&&DefBrightReturn==true)
			    		{ // check if is the DEFAULT BRIGHTNESS and apply it!
		    	   			if(CurrentBrightness!=DefaultBrightness)
		    	   			{
			    				Intent intent = new Intent(Intent.ACTION_VIEW);
					    		intent.addCategory("screenon.popup.activity");
					    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // this is needed
					    		intent.putExtra("BrightnessLevel",DefaultBrightness);
		    					startActivity(intent);
		    					WasDisplayedBrightnessW=true;	
		    					CurrentBrightness=DefaultBrightness;	
		    					NewStatus=true;
		    	   			}
		    			}
			    	}
			    	// Only without tilt control: the screen lock follows membership in Pkg_list,
			    	// with the same keyguard check as the accelerometer listener.
			    	if(ScreenOn_sensor==false){//Lock screen	
				    	
				    	if(Pkg_list.contains(packageName))
				    	{  
		            		if(VerifyKeyGuard)
    					    	KeyGuardEnabled = myKeyGuard.inKeyguardRestrictedInputMode();
    					    else KeyGuardEnabled=false;
				    		
    						if(!KeyGuardEnabled){
    							VerifyKeyGuard=false;
	    							if(LockON==false)
		         				   { 
	    								LockOn();
		         			
	    								NewStatus=true;
		       					   		StatusEnabled=true;
		         				   }	
		         			   }}
		         		
		         		else // Turn it OFF!
		         		{
		         			if(LockON==true)
		         			{
		         				NoLockOn();
		         				NewStatus=true;
		         			}
		         		}
		         }
			    	// The toast appears only when a feature was turned on and popup messages are
			    	// enabled.
			    	if(StatusEnabled && ShowPopupMsg)// Toast message!
			    	{
			    		Toast.makeText(getApplicationContext(),getString(R.string.app_name)+" "+getString(R.string.notif_toast), Toast.LENGTH_LONG).show();    	
			    	}
			    	// A single notification and widget refresh covers every change made in this
			    	// run.
			    	if(NewStatus) updateNotification();
			    }
			    catch (Exception ex){
			    	Log.d("TSC","SimpleService.run:"+ex.toString());
			    }
		    	}});

	    }
  
  private void LockOn(){
	    try{
	    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    	// A pending delayed release still holds the previous wake lock, so it is released and
	    	// its timer cancelled before a new lock is made.
	    	if(timer_lock!=null)
	    	{
	    		wl.release();
	    		timer_lock.cancel();
	    		timer_lock=null;
	    	}
	    	// A new wake lock is created on each call; the field then refers to the one that
	    	// NoLockOn or action_lock releases.
	    	wl = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.FULL_WAKE_LOCK), "TSC Lock");
			wl.acquire();
			LockON = true;
	    }
	    catch (Exception ex)
	    {
	    	Log.d("TSC","SimpleService.LockOn:"+ex.toString());
	    }
  }
  public void ReEnableLock(){
	    try
	    {
	      // Only a held lock is renewed. With DelayOff on, NoLockOn schedules a release and LockOn
	      // then cancels it and releases the old lock, so exactly one new lock is held afterwards.
	      if(LockON)
		  	{
	    	NoLockOn();
	    	LockOn();
		  	}
	    	
	    }
	    catch (Exception ex)
	    {
	    	Log.d("TSC","SimpleService.ReEnableLock:"+ex.toString());
	    }
  }
  private void NoLockOn(){
	    
	    try{
	    	// LockON becomes false at once in both branches, but with DelayOff the wake lock stays
	    	// held until StartTimer_Lock's task fires.
	    	if(DelayOff){
	    			LockON=false;
	    			if(timer_lock!=null)
	    			{
	    				timer_lock.cancel();
	    				// Any earlier pending release is cancelled so that the delay restarts from
	    				// now.
	    				timer_lock=null;
	    			}
	    			StartTimer_Lock(); 	
	    	}
		    	else{
		    		wl.release();
		    		LockON=false;
		    	}
	    	}
	    catch (Exception ex)
	    {
	    	Log.d("TSC","SimpleService.NoLockOn:"+ex.toString());

	    }
  }
  
  public void StartTimer_Lock(){
	    // Schedule the timer to release the lock after DelayOff_value seconds
	    try{
	    	if(timer_lock==null) timer_lock=new Timer();
	    	// Uses a fixed-rate schedule, but action_lock cancels the timer on its first run, so
	    	// it fires once; for example, a DelayOff_value of 5 releases the lock about 5 s later.
	    	timer_lock.scheduleAtFixedRate(new TimerTask()
		    {
		       public void run(){
		           action_lock();
		       }
		       
		    }, DelayOff_value*1000,DelayOff_value*1000);
	    }
	    catch (Exception ex)
	    {
	    	Log.d("TSC","SimpleService.StartTimer_lock:"+ex.toString());
	    }
  }
  
  private void action_lock(){
	  // Runs on the timer's thread and releases the wake lock that LockOn acquired.
	  wl.release();
	  LockON=false;
	  	if(timer_lock!=null)
    	{
    		timer_lock.cancel();
    		timer_lock=null;
    	}
  }
  
  
  private void stopservice(){
	  try{
	   // Tear-down mirrors setUpService: notification, screen receiver, timer, wake lock, overlay,
	   // the stored running flag, widgets and sensors.
	   stopNotification();
       unregisterReceiver(mReceiver);
       if(timer!=null) 
		{
       		timer.cancel();
		timer=null;	
		}
       if(LockON) {
    	   wl.release();
    	   LockON=false;
	    	}
	    	if(mView!=null)
			    {
	    		if(ScreenFilterON) 
	    			wm.removeView(mView);
	    		// The flag is cleared before the widgets are updated below, so they show the
	    		// filter as off.
	    		ScreenFilterON=false;
	    		mView=null;
			    }
	    	// puts in the shared preferences memory
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
			prefs.edit().putBoolean("EnableService", false).commit();
	    	updateWidget_1x1();
	    	updateWidget_2x1();
	    	updateWidget_1x1_p();
	    	// UnRegisterSensor already clears ScreenOn_sensor; it is cleared again here as well.
	    	if(ScreenOn_sensor) {UnRegisterSensor();ScreenOn_sensor=false;}
		  if(BrightLight||DynFilter) UnRegisterLightSensor();
	  }
	  catch (Exception ex){
		  Log.d("TSC","SimpleService.stopservice:"+ex.toString());
	  }
  }

  private Method mStartForeground;
  private Method mStopForeground;
  /**
   * Argument arrays are reused across calls; each call overwrites them before invoking.
   */
  private Object[] mStartForegroundArgs = new Object[2];
  private Object[] mStopForegroundArgs = new Object[1];
  /**
   * A failed reflective call is logged and returns without falling back to setForeground.
   */
  void startForegroundCompat(int id, Notification notification) {
      // If we have the new startForeground API, then use it.
      if (mStartForeground != null) {
          mStartForegroundArgs[0] = Integer.valueOf(id);
          mStartForegroundArgs[1] = notification;
          try {
              mStartForeground.invoke(SimpleService.this, mStartForegroundArgs);
          } catch (InvocationTargetException e) {
              Log.w("TSC", "Unable to invoke startForeground", e);
          } catch (IllegalAccessException e) {
              Log.w("TSC", "Unable to invoke startForeground", e);
          }
          return;
      }

      // Fall back on the old API.
      setForeground(true);
      // On the fallback path, the notification is posted directly under the same id.
      nManager.notify(id, notification);
  }

  /**
   * This is a wrapper around the new stopForeground method, using the older
   * APIs if it is not available.
   */
  void stopForegroundCompat(int id) {
      // If we have the new stopForeground API, then use it.
      if (mStopForeground != null) {
          // false keeps the notification visible after leaving the foreground.
          mStopForegroundArgs[0] = Boolean.valueOf(false);
          try {
              mStopForeground.invoke(SimpleService.this, mStopForegroundArgs);
          } catch (InvocationTargetException e) {
              Log.w("TSC", "Unable to invoke stopForeground", e);
          } catch (IllegalAccessException e) {
              Log.w("TSC", "Unable to invoke stopForeground", e);
          }
          return;
      }

      // Fall back on the old API.
      setForeground(false);
    
  }
  /**
   * Same as stopForegroundCompat, but passes true so the notification is removed as well.
   */
  void stopForegroundCompat_NoIcon(int id) {
      // If we have the new stopForeground API, then use it.
      if (mStopForeground != null) {
          mStopForegroundArgs[0] = Boolean.valueOf(true);
          try {
              mStopForeground.invoke(SimpleService.this, mStopForegroundArgs);
          } catch (InvocationTargetException e) {
              Log.w("TSC", "Unable to invoke stopForeground", e);
          } catch (IllegalAccessException e) {
              Log.w("TSC", "Unable to invoke stopForeground", e);
          }
          return;
      }

      // Fall back on the old API, removing the notification first.
      nManager.cancel(id);
      // On the fallback path, the notification is cancelled before the foreground state is
      // dropped.
      setForeground(false);
    
  }
  private void startservice(){
	  	//To start the service and Initialize reading list of Applications
	    Get_Selected_Apps();
	    // The lists must be loaded before the timer starts, because the first task runs at once.
	    StartTimer();    
  }
 
  public void stopTimer()
  {
  	// Clears the field so that StartTimer creates a new timer, since a cancelled one cannot be
  	// used again.
  	if(timer!=null) 
		{
  		timer.cancel();
  		timer=null;	
		}	
  }
  /**
   * Each call adds another repeating task to the current timer; ScreenOff_action cancels and
   * clears the timer first, so ScreenOn_action's call starts from a fresh one. A
   * CheckIntervalValue of 0 makes the schedule call throw, and the exception is logged.
   */
  public void StartTimer(){
	    try{
	    	if(timer==null) timer=new  Timer();
		    timer.scheduleAtFixedRate(new TimerTask()
		    {
		       public void run(){
		           action();
		       }
		       
		    }, 0,CheckIntervalValue*1000);
  		}
	    catch (Exception ex)
	    {
	    	Log.d("TSC","SimpleService.StartTimer:"+ex.toString());
	    }
  }
//** this Function gets the Selected Applications from the shared preferences	    
private void Get_Selected_Apps()
    {
    	 
	     SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
         try {
        	 // Each list is stored as a serialized string; the default is a serialized empty list,
        	 // so a missing key gives an empty list instead of a failure.
        	 Pkg_list = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString("selected_apps", ObjectSerializer.serialize(new ArrayList<String>())));
         	 Rotation_list = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString("Apps_Rotation", ObjectSerializer.serialize(new ArrayList<String>())));
        	 Apps_Bright_Name = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString("Apps_Bright_Name", ObjectSerializer.serialize(new ArrayList<String>())));
        	 Apps_Bright_Value = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString("Apps_Bright_Value", ObjectSerializer.serialize(new ArrayList<String>())));
        	 ScreenFilter_list = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString("Apps_Screen_Filter",ObjectSerializer.serialize(new ArrayList<String>())));
        	 ScreenFilterOff_list = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString("Apps_Screen_Filter_Off",ObjectSerializer.serialize(new ArrayList<String>())));
        	 light_values_list = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString("light_values_list",ObjectSerializer.serialize(new ArrayList<String>())));
        	 dyn_filter_values_list = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString("dyn_filter_values_list",ObjectSerializer.serialize(new ArrayList<String>())));
        	
        	 // Any list that deserialized to null is replaced with an empty one, so the contains
        	 // and indexOf calls in action() work on it.
        	 if(Pkg_list==null) Pkg_list=new ArrayList<String>();
         	 if(Rotation_list==null) Rotation_list=new ArrayList<String>();
         	 if(Apps_Bright_Name==null) Apps_Bright_Name=new ArrayList<String>();
         	 if(Apps_Bright_Value==null) Apps_Bright_Value=new ArrayList<String>();
         	 if(ScreenFilter_list==null) ScreenFilter_list=new ArrayList<String>();
         	 if(ScreenFilterOff_list==null) ScreenFilterOff_list=new ArrayList<String>();
         	 if(light_values_list==null) light_values_list=new ArrayList<String>();
         	 if(dyn_filter_values_list==null) dyn_filter_values_list=new ArrayList<String>();
        	 
         } catch (IOException e) {
             e.printStackTrace();
         } catch (ClassNotFoundException e) {
             e.printStackTrace();
         }  	   	  
     }

    public void updateWidget()
  {
    	int[] appWidgetIds = appWidgetManager.getAppWidgetIds(projectWidget);
    	int n=appWidgetIds.length;
	}
    
	public void updateWidget_1x1()
    {
    	// Pushes an update only when at least one 1x1 widget exists; the percentage is the
    	// filter_perc last computed by updateNotification.
    	int n=appWidgetManager.getAppWidgetIds(projectWidget).length;
    	if(n>0){
    	if(ScreenFilterON)
		{
			remoteViews.setImageViewResource(R.id.wg_screen_filter,R.drawable.brightness_filter);
			remoteViews.setTextViewText(R.id.wg_screen_filter_text,String.valueOf(Math.round(filter_perc))+"%");
		}
		else
		{
			remoteViews.setImageViewResource(R.id.wg_screen_filter,R.drawable.brightness_white);
			remoteViews.setTextViewText(R.id.wg_screen_filter_text,"Filter off");
		}
	widget_assign_buttons();
	appWidgetManager.updateAppWidget(projectWidget, remoteViews);
    	}
   
    }

	public void updateWidget_1x1_p()
    {
    	int n=appWidgetManager.getAppWidgetIds(projectWidget_p).length;
    	if(n>0){
    	if(ScreenFilterON)
		{
			remoteViews_p.setImageViewResource(R.id.wg_screen_filter,R.drawable.brightness_filter);
			remoteViews_p.setTextViewText(R.id.wg_screen_filter_text,String.valueOf(Math.round(filter_perc))+"%");
		}
		else
		{
			remoteViews_p.setImageViewResource(R.id.wg_screen_filter,R.drawable.brightness_white);
			remoteViews_p.setTextViewText(R.id.wg_screen_filter_text,"Filter off");
		}
	widget_assign_buttons_p();
	appWidgetManager.updateAppWidget(projectWidget_p, remoteViews_p);
    	}
   
    }
	public void updateWidget_2x1()
    {
    	int n=appWidgetManager.getAppWidgetIds(projectWidget_2x1).length;
    	if(n>0){
		// The status shows active when any feature is engaged: filter attached, lock held,
		// rotation disabled or brightness away from the default.
		Boolean IconStatus=ScreenFilterON || LockON || !RotateON || (CurrentBrightness!=DefaultBrightness);
	
		if(ScreenFilterON)
		{
			remoteViews_2x1.setImageViewResource(R.id.wg_screen_filter,R.drawable.brightness_filter);
			remoteViews_2x1.setTextViewText(R.id.wg_screen_filter_text,String.valueOf(Math.round(filter_perc))+"%");
		}
		else
		{
			remoteViews_2x1.setImageViewResource(R.id.wg_screen_filter,R.drawable.brightness_white);
			remoteViews_2x1.setTextViewText(R.id.wg_screen_filter_text,"Filter off");
		}
		// ServiceIsRunning selects between the on/active states and off; onDestroy clears it
		// before the final update.
		if(ServiceIsRunning)
		{
			if(IconStatus)
			{
				remoteViews_2x1.setImageViewResource(R.id.wg_statusicon, R.drawable.active_status);
				remoteViews_2x1.setTextViewText(R.id.wg_service_on,getString(R.string.SERVICE_ACTIVE));
			}
			else
			{
				remoteViews_2x1.setImageViewResource(R.id.wg_statusicon, R.drawable.on_status);
				remoteViews_2x1.setTextViewText(R.id.wg_service_on,getString(R.string.SERVICE_ON));
			}
		}
		else
		{
			remoteViews_2x1.setTextViewText(R.id.wg_service_on,getString(R.string.SERVICE_OFF));
			remoteViews_2x1.setImageViewResource(R.id.wg_statusicon, R.drawable.off_status);
		}
		widget_assign_buttons_2x1();
		appWidgetManager.updateAppWidget(projectWidget_2x1, remoteViews_2x1);
    }
}

// Creates or updates the notification message in the status bar
public void updateNotification(){
	try{
	
		 Boolean IconStatus=false;
		 // Computed even when the notification is turned off, because the widgets shown by
		 // updateWidgets read it.
		 filter_perc=((float)ScreenFilterValue/255)*100;
	  if(ShowNotification_Pref)
	  {
		  	notification = new Notification();	       
	    Intent notificationIntent = new Intent(getApplicationContext(),main.class);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0);
	    RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification_layout);
	   IconStatus=ScreenFilterON || LockON || !RotateON || (CurrentBrightness!=DefaultBrightness); 
	   // Set the notification status bar icon and text
		int IconBar = R.drawable.tsc;
		// Picks one of eight icons from the filter, lock and rotation states; with everything off
		// the plain tsc icon is kept.
		if(ScreenFilterON){
			if(LockON&&!RotateON) IconBar = R.drawable.tsc_filter_lock_rotate;
			if(LockON&&RotateON) IconBar = R.drawable.tsc_filter_lock;
			if(!LockON&&!RotateON) IconBar = R.drawable.tsc_filter_rotate;
			if(!LockON&&RotateON) IconBar = R.drawable.tsc_filter;
		}else{
			if(LockON&&!RotateON) IconBar = R.drawable.tsc_lock_rotate;
			if(LockON&&RotateON) IconBar = R.drawable.tsc_lock;
			if(!LockON&&!RotateON) IconBar = R.drawable.tsc_rotate;
		}
	   	// applies the notification text color found by extractColors
		contentView.setTextColor(R.id.text, notification_text_color);
	   
		// Both branches below set the same icon; only the status text differs.
		contentView.setImageViewResource(R.id.image, R.drawable.tsc_small);
        if(IconStatus)
		{	notification.icon = IconBar;
	        contentView.setTextViewText(R.id.text, AppName+" "+getString(R.string.notif_statusbar));
		}
		else{
			notification.icon = IconBar;
			 contentView.setTextViewText(R.id.text, AppName+" "+getString(R.string.notif_statusbar_off));
		}
	    if(RotateON==false)
	    {
	    	contentView.setImageViewResource(R.id.not_rotation, R.drawable.norotate_on);
		    contentView.setTextViewText(R.id.not_rotation_text,"ON");
	    }
	    else
	    {
	    	contentView.setImageViewResource(R.id.not_rotation, R.drawable.norotate_off);
		    contentView.setTextViewText(R.id.not_rotation_text,"OFF");
	    }
	    if(LockON)
	    {
	    	contentView.setImageViewResource(R.id.not_screenon, R.drawable.screenlock_on);
	    	 contentView.setTextViewText(R.id.not_screenon_text,"ON");
	    }
	    else
	    {
	    	contentView.setImageViewResource(R.id.not_screenon, R.drawable.screenlock_off);
	    	 contentView.setTextViewText(R.id.not_screenon_text,"OFF");
	    }
	    

	    // The brightness icon is grey only when the filter is off and the brightness equals the
	    // default.
	    if (!ScreenFilterON && (CurrentBrightness==DefaultBrightness)) {
	    	contentView.setImageViewResource(R.id.not_brightness, R.drawable.brightness_grey);
	    } else contentView.setImageViewResource(R.id.not_brightness, R.drawable.brightness);
	    String BrightnessFilterText;
	    // The brightness text shows Auto for -2; when the filter is on, its percentage is added on
	    // a second line.
	    if (CurrentBrightness == -2) BrightnessFilterText="Auto";
	    else BrightnessFilterText=String.valueOf(CurrentBrightness);
	    if(ScreenFilterON) BrightnessFilterText=BrightnessFilterText+"\n"+String.valueOf(Math.round(filter_perc))+"%";
	    contentView.setTextViewText(R.id.not_brightness_text, BrightnessFilterText);
	   notification.contentView = contentView;
	   notification.contentIntent = contentIntent;
	   notification.flags = Notification.FLAG_ONGOING_EVENT;
	   // Re-posting under the same id replaces the current notification.
	   startForegroundCompat(R.string.app_name, notification);
	  }
	   // Widgets are refreshed even when the notification preference is off.
	   updateWidgets();
	}
	catch (Exception ex){
		Log.d("TSC","SimpleService.UpdateNotification:"+ex.toString());
	}
}

/**
 * Refreshes all three widget layouts; each updater skips its layout when no widget of that size
 * exists.
 */
private void updateWidgets(){
	updateWidget_1x1();
	updateWidget_2x1();
	updateWidget_1x1_p();	  
	
}

//Starts Application's notification icon
public void startNotification(){
	try{
		
	    // Builds the initial notification with every feature shown as off, and uses it to enter
	    // the foreground.
	    notification = new Notification();
	    Intent notificationIntent = new Intent(getApplicationContext(),main.class);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0);
	    RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification_layout);
 		contentView.setImageViewResource(R.id.image, R.drawable.tsc_small);
 		contentView.setTextViewText(R.id.text, AppName +" "+ getString(R.string.notif_statusbar_off));
 		contentView.setTextViewText(R.id.not_screenon_text,"OFF");
 		contentView.setImageViewResource(R.id.not_rotation, R.drawable.norotate_off);
 		contentView.setImageViewResource(R.id.not_brightness, R.drawable.brightness_grey);
 		contentView.setImageViewResource(R.id.not_screenon, R.drawable.screenlock_off);
 		contentView.setTextViewText(R.id.not_rotation_text,"OFF");
 		if (CurrentBrightness == -2) contentView.setTextViewText(R.id.not_brightness_text,"Auto");
 		else contentView.setTextViewText(R.id.not_brightness_text, String.valueOf(CurrentBrightness)); 
 		notification.contentView = contentView;
 		notification.contentIntent = contentIntent;
 		notification.flags = Notification.FLAG_ONGOING_EVENT;
 		notification.icon = R.drawable.tsc;
	   startForegroundCompat(R.string.app_name,notification);
}
	 catch (Exception ex){
	    	Log.d("TSC","SimpleService.StartNotification:"+ex.toString());
	 }
	   
}
public void stopNotification(){	
	// Leaves the foreground, removing the icon, and cancels the notification id directly as well.
	stopForegroundCompat_NoIcon(R.string.app_name);
	nManager.cancel(R.string.app_name);
}
/**
 * Reads the static flag, so it can be called without an instance.
 */
public static boolean is_ScreenFilterON(){
	return ScreenFilterON;
}

/* trial verification */

private boolean verify_trial(){
	Date today = new Date();
	// Starts as true, so a date resource that fails to parse counts as expired.
	boolean trial_exp=true;
	DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
	try {
		// Parses the expiry date from a string resource in dd/MM/yyyy format.
		Date expire_date = df.parse(getString(R.string.date_exp));
		// The trial counts as expired from the expiry date onward, the expiry day itself included.
		if(today.compareTo(expire_date)>=0) trial_exp=true;
		else trial_exp=false;
	} catch (ParseException e) {
		e.printStackTrace();
	}
	
	
	return trial_exp;
}

}
