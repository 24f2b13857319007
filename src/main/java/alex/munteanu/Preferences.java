/*
 * Settings screen that loads a preference layout, hooks a listener to each entry, and keeps a
 * private SharedPreferences file and the running SimpleService in step with the user's choices.
 * Dialog-based entries write their results to the file named by SHARED_PREFS_FILE, while the
 * simpler change and click listeners mostly just forward the new value, and most of them touch the
 * service only when SimpleService.ServiceIsRunning is true. The screen-filter dialogs add a
 * full-screen HUDTestView to the WindowManager as a live preview, switch the service's own filter
 * off while editing and back on when they close, so every addView must be matched by one
 * removeView. The calibration and orientation dialogs register light or orientation sensor
 * listeners that feed their widgets and must be unregistered when the dialog ends. onStart reloads
 * the cached fields from the file and starts or stops the service to match the enabled setting,
 * and onStop finishes the activity.
 */
package alex.munteanu;

import alex.munteanu.totalscreencontrol.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Holds the cached setting values between dialogs: getPrefs fills them in onStart, dialogs read
 * and change them, and OK handlers write them back. Several dialogs share the same overlay fields
 * (mView, wm, params, was_ScreenFilterON), so opening a second preview dialog replaces the
 * references the first one would need to remove its overlay.
 */
public class Preferences extends PreferenceActivity {
 
	/**
	 * Built from the base context in onCreate. getPrefs asks it whether the service is enabled, so
	 * it has to exist before onStart, which the activity lifecycle ensures.
	 */
	public static Prefs AppPrefs;
	/**
	 * Name of the private file every dialog here reads and writes. Values written through the
	 * dialogs are kept in this file, not in the default file the preference layout persists its
	 * own widgets to.
	 */
	public static final String SHARED_PREFS_FILE = "shared_prefs_file";
	/**
	 * Default brightness chosen in the DefBright dialog. -2 stands for automatic brightness and is
	 * also what getPrefs falls back to; any other value is a seek bar position.
	 */
	private int BrVal;
    /**
     * Base context captured in onCreate, used for Toasts and to build AppPrefs.
     */
    private Context con;
    /**
     * Orientation sensor used by the portrait and landscape dialogs; their RegisterSensor and
     * UnRegisterSensor helpers assign and read this activity field, so both dialogs share it.
     */
    private Sensor sensor;  
    private Sensor light_sensor;  
    private Sensor light_sensor_dyn;  
	/**
	 * Reassigned both by the orientation dialogs and by RegisterLightSensor. UnRegisterLightSensor
	 * relies on it having been set by RegisterLightSensor.
	 */
	private SensorManager sensorManager;
	/**
	 * Separate manager for the acquisition listener, so that listener is registered and removed
	 * independently of the calibration one.
	 */
	private SensorManager sensorManager_dyn;
	/**
	 * Orientation listener created on each RegisterSensor call; UnRegisterSensor removes whichever
	 * one was stored last.
	 */
	private SensorEventListener listener;
	/**
	 * Light listener used while calibrating the bright-light threshold.
	 */
	private SensorEventListener light_listener;
	private SensorEventListener listener_dyn;
	private SensorEventListener light_listener_dyn;
    /**
     * ScreenFilterVal is the filter level on a 0 to 255 scale, shown to the user as value/255*100
     * percent, so 128 reads as about 50%. FilterColor is the packed color int from the color
     * picker. The five preset fields hold levels saved from the presets dialog.
     */
    private int ScreenFilterVal,FilterColor,ScreenFilter_Preset_1,ScreenFilter_Preset_2,ScreenFilter_Preset_3,ScreenFilter_Preset_4,ScreenFilter_Preset_5;
	private boolean GlobalFilter,ScreenFilter_Schedule,ScreenOn_sensor;
	/**
	 * sFROM and sTO are four-character HHMM strings, for example 0705 for 07:05; the schedule
	 * dialog splits them at index 2 and so needs exactly that length. s1 to s4 hold the raw hour
	 * and minute texts while OK rebuilds the two strings.
	 */
	private String sFROM,sTO,s1,s2,s3,s4;
	/**
	 * Static preview overlay, replaced each time a filter dialog opens; ChangeColorFilter draws on
	 * whichever instance was created last.
	 */
	static HUDTestView mView;
    static int ScreenWidth;
    static int ScreenHeight;
	/**
	 * False while the color dialog and its overlay are being set up and true once both are shown;
	 * it stays false if setup throws.
	 */
	public static boolean show_filter;
	/**
	 * light_sensor_val holds the latest light reading as an int and is reset to -1 when a
	 * calibration dialog opens; light_current is the stored threshold shown for comparison.
	 */
	private int CheckIntervalValue, light_current,light_sensor_val;
	/**
	 * Records whether the service's own filter was on when a preview dialog switched it off, so
	 * closing that dialog switches it back on only in that case.
	 */
	private boolean was_ScreenFilterON = false;
	/**
	 * Parallel lists of strings: entry i of light_values_list is a measured light level and entry
	 * i of dyn_filter_values_list the filter level chosen for it, with -1 meaning none chosen yet.
	 * Every add, remove and clear here touches both lists together so the indexes stay aligned.
	 */
	private ArrayList<String> light_values_list;
	private ArrayList<String> dyn_filter_values_list;
	/**
	 * Dialog text views the sensor listeners write into; they are reassigned each time a
	 * calibration dialog opens.
	 */
	private TextView value_sensor, values_aquired;
	/**
	 * Window manager and layout parameters for the current preview overlay, rebuilt by each filter
	 * dialog before addView.
	 */
	WindowManager  wm;
	WindowManager.LayoutParams  params;
	/**
	 * OK button of the open light-calibration dialog, kept in a field so the sensor listener can
	 * enable it on the first reading. Some handlers declare a local buttonOK that hides this
	 * field.
	 */
	private Button buttonOK;
	/**
	 * Set by the Close button of the filter-levels dialog so its dismiss listener, which also runs
	 * after Close cancels the dialog, skips the cleanup Close already did and does not remove the
	 * overlay twice.
	 */
	boolean close_click;
	/**
	 * Tilt bounds in degrees for portrait and landscape, loaded when an orientation dialog opens
	 * and saved on OK.
	 */
	private int ScreenOn_Portrait_min,ScreenOn_Portrait_max,ScreenOn_Landscape_min,ScreenOn_Landscape_max;
	/**
	 * Service instance fetched from SimpleService.getIService() right before use; handlers refresh
	 * it only after checking that the service is running.
	 */
	public SimpleService IService;
	/**
	 * Filled by mConnection when a binding completes and cleared on disconnect.
	 */
	public SimpleService mBoundService;
	/**
	 * Set to true by doBindService and read by doUnbindService to decide whether there is a
	 * binding to release.
	 */
	private Boolean mIsBound;

	static final int TIME_DIALOG_ID=0;
    
    /**
     * Inflates the settings menu; returning true lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
        return true;
    }
    
  /**
   * Quit finishes the activity and About opens a CustomizeDialog, both reporting the item as
   * handled; any other item goes to the superclass, whose result is returned.
   */
  @Override
   public boolean onOptionsItemSelected(MenuItem item) {
       boolean retval = true;
       switch (item.getItemId()) 
       {
       	 case R.id.quit:
       		finish();
       	   break;
       	  case R.id.about:
    		  Dialog d = new CustomizeDialog(this);
              d.show();
           break;
           default:
           retval = super.onOptionsItemSelected(item);
   		  }
       	  return retval;
        }
  
    /**
     * Binding callbacks that keep mBoundService in step with the state of the connection.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mBoundService = ((SimpleService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        	mBoundService = null;
        }
    };
    
    /**
     * BIND_AUTO_CREATE starts the service if it is not already running. mIsBound is set as soon as
     * the request is made.
     */
    void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process.
        bindService(new Intent(Preferences.this, 
                SimpleService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Unbinds only when doBindService recorded a binding, then clears the flag so a second call
     * does nothing.
     */
    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }
    
    /**
     * Static so it can be reached without an activity instance. It changes the preview overlay's
     * alpha and color and asks for a redraw; postInvalidate may be called off the UI thread. mView
     * must already have been created by one of the filter dialogs.
     */
    public static void ChangeColorFilter(int ScreenFilterVal,int FilterColor)
    {
		mView.setAlpha(ScreenFilterVal,FilterColor);
		mView.postInvalidate();
    }
  
    /**
     * Attaches a listener to each preference in the layout. No setting values are loaded here:
     * listeners read the fields at click time, after onStart has run getPrefs, so their starting
     * values come from the shared file.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        con = getBaseContext();
        AppPrefs = new Prefs(con);
        
        
        // Default brightness dialog: a seek bar for a fixed value and a checkbox for automatic
        // brightness, which is stored as -2.
        Preference customPref = findPreference("DefBright");
        customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        {
						public boolean onPreferenceClick(Preference preference) 
						{
								final Dialog dialog = new Dialog(Preferences.this);
								// Snapshot for Cancel, because the seek bar listener writes BrVal
								// on every move.
								final int OrigBrightness = BrVal;
								dialog.setContentView(R.layout.brightness_activity_sett);
								dialog.setTitle("Brightness set");
								dialog.setCancelable(true);
								final TextView text = (TextView) dialog.findViewById(R.id.seekbarvalue);
								// When automatic brightness is stored the label reads Auto instead
								// of -2.
								if(BrVal == -2)
								{
									text.setText("Auto");
								}
								else
								{
									text.setText(String.valueOf(BrVal));
								}
						        ImageView image = (ImageView) dialog.findViewById(R.id.ImageView01);
						        image.setImageResource(R.drawable.brightness);
								final SeekBar seekBar = (SeekBar)dialog.findViewById(R.id.seekbar);
								final TextView seekBarValue =(TextView) dialog.findViewById(R.id.seekbarvalue);
								// Runs before the listener is attached, so this starting position
								// never writes BrVal. With BrVal at -2 the bar is clamped to its
								// lowest position while BrVal keeps -2.
								seekBar.setProgress(BrVal);		
								seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
								{
								    @Override
								    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
								    {
								        seekBarValue.setText(String.valueOf(progress));
								        // Moving the bar overwrites BrVal straight away; OK then
								        // saves it unless the auto checkbox is ticked.
								        BrVal = progress;
								    }
									@Override
									public void onStartTrackingTouch(SeekBar seekBar) {}
									@Override
									public void onStopTrackingTouch(SeekBar seekBar) {}
								});
								final CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.autobright_checkbox);
								// With auto stored, the bar starts disabled so it cannot change
								// the value until the checkbox is cleared.
								if(BrVal == -2)
								{
									checkbox.setChecked(true);
									text.setText("Auto");
									seekBar.setEnabled(false);
								}
								else
								{
									checkbox.setChecked(false);
								}
								// Toggles between automatic and manual mode inside the dialog
								// only; nothing is saved until OK. After unticking, the label
								// shows BrVal, except that a stored -2 leaves it reading Auto
								// until the bar is moved.
								checkbox.setOnClickListener(new OnClickListener() 
								{
									public void onClick(View v) 
									{
										if(((CheckBox) v).isChecked())
										{
											seekBar.setEnabled(false);
											seekBarValue.setText("Auto");
										}
										else
										{
											seekBar.setEnabled(true);
											if(BrVal != -2)
											{
												seekBarValue.setText(String.valueOf(BrVal));
											}
										}
									}
								});
								Button buttonCancel = (Button) dialog.findViewById(R.id.ButtonCancel);
								buttonCancel.setOnClickListener(new OnClickListener() 
								{
									@Override
									public void onClick(View v) 
									{
										// Restores the value the dialog started with, undoing any
										// slider moves.
										BrVal = OrigBrightness;
										dialog.cancel();
										
									}
								});
								Button buttonOK = (Button) dialog.findViewById(R.id.ButtonOK);
								buttonOK.setOnClickListener(new OnClickListener() 
								{
									@Override
									public void onClick(View v) 
									{
										// The checkbox wins over the slider: when ticked, -2 is
										// saved whatever the bar shows.
										if(checkbox.isChecked())
										{
											BrVal = -2;
										}
										//Save new values
										    SharedPreferences customSharedPreference = getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE); 
								            SharedPreferences.Editor editor = customSharedPreference.edit();
											// Stored under DefaultBrightness, the key getPrefs
											// reads back.
											editor.putInt("DefaultBrightness", BrVal);
										    editor.commit();
											// A running service gets the new value on its
											// instance; when it is not running only the file is
											// updated.
											if(SimpleService.ServiceIsRunning)
											{
		    									IService = SimpleService.getIService();
												IService.DefaultBrightness = BrVal;
											}
										dialog.cancel();
									}
								});
								dialog.show();

							return true;
						}
        });
        // Check interval dialog. It reads the saved interval, default 10, each time it opens, so
        // it starts from the stored value rather than the cached field.
        Preference CheckInterval = findPreference("CheckInterval");
        CheckInterval.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        {
						public boolean onPreferenceClick(Preference preference) 
						{
							CheckIntervalValue = Get_SharedPreference("CheckIntervalValue",10);

							final SetIntervalDialog check_interval = new SetIntervalDialog(Preferences.this,CheckIntervalValue);
							check_interval.setCancelable(true);

							check_interval.setButton("Save", new DialogInterface.OnClickListener() 
							{
                                public void onClick(DialogInterface dialog, int which) 
                                {
								    SharedPreferences customSharedPreference = getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE); 
								    SharedPreferences.Editor editor = customSharedPreference.edit();
									// getValue is read twice, once for the file and once for the
									// service; both reads come from the same dialog state.
									editor.putInt("CheckIntervalValue", check_interval.getValue());
									editor.commit();
									// For a running service the static interval is set first, then
									// Recalculate_LockON_Timeout_Ticks runs, and the timer is
									// stopped and started last, so the restart happens after the
									// new value is in place.
									if(SimpleService.ServiceIsRunning)
									{
    									IService = SimpleService.getIService();
    									SimpleService.CheckIntervalValue = check_interval.getValue();
    									IService.Recalculate_LockON_Timeout_Ticks();
    									IService.stopTimer();
    									IService.StartTimer();
									}
                                }
                     			});
							// Cancel leaves both the file and the service untouched.
							check_interval.setButton2("Cancel", new DialogInterface.OnClickListener() 
							{
                                public void onClick(DialogInterface dialog, int which) 
                                {}
							});
	                    	check_interval.show();
							  
							return true;
						}
        });

        // Bright-light checkbox. The checkbox flips its state before this click listener runs, so
        // isChecked gives the new state. Nothing happens here when the service is not running,
        // though the checkbox keeps its new state.
        final CheckBoxPreference BrightLight = (CheckBoxPreference)findPreference("BrightLight");
        BrightLight.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			
			if(SimpleService.ServiceIsRunning)
			{
				IService = SimpleService.getIService();
			if(BrightLight.isChecked())
			{
		    	String message,but_ok,but_cancel;
				// A threshold of -1 means never calibrated: the prompt then offers OK or Cancel.
				// Otherwise it shows the current value and offers Calibrate or Use current.
				if(SimpleService.bright_light_threshold == -1)
            	{
					message = "Light sensor was not calibrated until now, please press OK to proceed!";
					but_ok = "OK";
					but_cancel = "Cancel";
            	}
				else
				{
					message = "Current value is " + String.valueOf(SimpleService.bright_light_threshold) +
		                     "\nPress 'Calibrate' to Recalibrate or 'Use current' to use the current value";
					but_ok = "Calibrate";
					but_cancel = "Use current";
				}
				
				new AlertDialog.Builder(Preferences.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .setTitle("Calibrate light sensor")
                .setMessage(message)
                .setPositiveButton(but_ok, new DialogInterface.OnClickListener() {
                // Opens the calibration dialog. Registering the light listener before the views
                // are looked up works because listeners registered without a Handler are called on
                // the main thread, so the first reading arrives after this method has assigned
                // value_sensor and buttonOK.
                public void onClick(DialogInterface dialog, int which) {
					final Dialog light_calibrate = new Dialog(Preferences.this);
					RegisterLightSensor();
					light_calibrate.setContentView(R.layout.light_calibrate);
					light_calibrate.setTitle("Bright Light Calibrate");
					// Not cancelable, so the dialog can only end through its own buttons, and both
					// of them unregister the light listener.
					light_calibrate.setCancelable(false);
					final TextView value_current = (TextView) light_calibrate.findViewById(R.id.value_current);
					value_sensor = (TextView) light_calibrate.findViewById(R.id.value_sensor);
					// Reads the stored threshold from the file for display; -1 means none was
					// saved.
					light_current = Get_SharedPreference("bright_light_threshold",-1);
					if(light_current == -1)
					{
						value_current.setText("Not set");
					}
					else
					{
						value_current.setText(String.valueOf(light_current));
					}
					value_sensor.setText("Waiting for a value...");
					// Reset so the OK handler never sees a reading left over from an earlier
					// calibration; OK stays disabled until the listener writes a new one.
					light_sensor_val = -1;
					Button buttonCancel = (Button) light_calibrate.findViewById(R.id.ButtonCancel);
					buttonCancel.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							// Cancelling unticks the preference, because no threshold was chosen.
							BrightLight.setChecked(false);
							light_calibrate.cancel();
					    	UnRegisterLightSensor();
						}
					});
					// Kept in the field so RegisterLightSensor's listener can enable it on the
					// first reading.
					buttonOK = (Button) light_calibrate.findViewById(R.id.ButtonOK);
					buttonOK.setEnabled(false);
					buttonOK.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							    SharedPreferences customSharedPreference = getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE); 
					            SharedPreferences.Editor editor = customSharedPreference.edit();
								// Saves the last truncated reading as the threshold under the same
								// key this dialog reads back when it next opens.
								editor.putInt("bright_light_threshold", light_sensor_val);
							    editor.commit();
								// A running service gets the flag and the threshold before its own
								// light listener is registered.
								if(SimpleService.ServiceIsRunning)
								{
									SimpleService.BrightLight = true;
									SimpleService.bright_light_threshold =  light_sensor_val;
    								IService.RegisterLightSensor();
								}
								light_calibrate.cancel();
						    	UnRegisterLightSensor();
						}
					});
					light_calibrate.show();
                	}
                })
                .setNegativeButton(but_cancel, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
					    	// The negative button means Cancel when no threshold exists and Use
					    	// current otherwise. With no threshold the preference is unticked;
					    	// with one, a running service turns bright-light mode on with the
					    	// threshold it already has. Any exception from the unregister call is
					    	// caught and logged.
					    	UnRegisterLightSensor();
					    	if(SimpleService.bright_light_threshold == -1)
					    	{
					    		BrightLight.setChecked(false);
					    	}
					    	else
					    	{
					    		if(SimpleService.ServiceIsRunning)
					    		{
									SimpleService.BrightLight = true;
    								IService.RegisterLightSensor();
					    		}
					    	}
                    }
 				})
                .setOnCancelListener(new OnCancelListener() 
                {
                @Override
				public void onCancel(DialogInterface dialog) 
                {
                	// Backing out of the prompt counts as declining, so the preference is
                	// unticked.
                	BrightLight.setChecked(false);
                }
                })
                .show();            			            					
			}
			else
			{
				// Unticking turns the service's light listener off and clears its BrightLight
				// flag.
				IService.UnRegisterLightSensor();
				SimpleService.BrightLight = false;
			}
			}
			return true;
		}
        });
        
        // Screen Filter Levels dialog: lists up to five acquired light levels and lets the user
        // assign the current preview filter level to each, while a live overlay shows that level.
        Preference dyn_filter_conf = findPreference("dyn_filter_conf");
        dyn_filter_conf.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{

		@Override
		public boolean onPreferenceClick(Preference preference) 
		{
			final Dialog light_calibrate = new Dialog(Preferences.this);
			
			light_calibrate.setContentView(R.layout.light_levels);
			light_calibrate.setTitle("Screen Filter Levels");
			light_calibrate.setCancelable(true);
			// Starts the preview at level 63 (about 24.71%) rather than the saved filter level, so
			// every row is edited from the same starting point. The saved level is back on dismiss.
			final int OrigFilterBrightness = ScreenFilterVal;
			ScreenFilterVal = 63;

	     	try 
	     	{
			// Both lists are stored as serialized strings; the default is a serialized empty list,
			// so a first run yields two empty lists. If deserializing fails, the fields keep
			// whatever lists they held before.
			light_values_list = (ArrayList<String>) ObjectSerializer.deserialize(Get_StringSharedPreference("light_values_list", ObjectSerializer.serialize(new ArrayList<String>())));
			dyn_filter_values_list = (ArrayList<String>) ObjectSerializer.deserialize(Get_StringSharedPreference("dyn_filter_values_list", ObjectSerializer.serialize(new ArrayList<String>())));
			} 
			catch (IOException e1) 
			{
			e1.printStackTrace();
			} 
			catch (ClassNotFoundException e1) 
			{
			e1.printStackTrace();
			}

			// Rows 1 to 5 map to list indexes 0 to 4. A row is hidden when the list has no entry
			// at its index, and its percent is shown only for a stored level above 0, so an unset
			// -1 leaves the label as the layout has it. Example: a stored 128 gives 128/255*100 =
			// 50.2, rounded to 50%.
			final TextView set1_text = (TextView) light_calibrate.findViewById(R.id.set1_text);
			final TextView fil1_text = (TextView) light_calibrate.findViewById(R.id.fil1_text);
			final Button set1 = (Button) light_calibrate.findViewById(R.id.set1);
			if(light_values_list.size() > 0)
			{
				set1_text.setText(String.valueOf(Integer.parseInt(light_values_list.get(0))));
				if(Integer.parseInt(dyn_filter_values_list.get(0)) > 0)
				{
					fil1_text.setText(String.valueOf(Math.round((Integer.parseInt(dyn_filter_values_list.get(0)) / (float)255) * 100)) + "%");
				}
			}
			else
			{
				set1_text.setVisibility(View.GONE);
				fil1_text.setVisibility(View.GONE);
				set1.setVisibility(View.GONE);
			}
			final TextView set2_text = (TextView) light_calibrate.findViewById(R.id.set2_text);
			final TextView fil2_text = (TextView) light_calibrate.findViewById(R.id.fil2_text);
			final Button set2 = (Button) light_calibrate.findViewById(R.id.set2);
			if(light_values_list.size() > 1)
			{
				set2_text.setText(String.valueOf(Integer.parseInt(light_values_list.get(1))));
				if(Integer.parseInt(dyn_filter_values_list.get(1)) > 0)
				{
					fil2_text.setText(String.valueOf(Math.round((Integer.parseInt(dyn_filter_values_list.get(1)) / (float)255) * 100)) + "%");
				}
			}
			else
			{
				set2_text.setVisibility(View.GONE);
				fil2_text.setVisibility(View.GONE);
				set2.setVisibility(View.GONE);
			}
			final TextView set3_text = (TextView) light_calibrate.findViewById(R.id.set3_text);
			final TextView fil3_text = (TextView) light_calibrate.findViewById(R.id.fil3_text);
			final Button set3 = (Button) light_calibrate.findViewById(R.id.set3);
			if(light_values_list.size() > 2)
			{
				set3_text.setText(String.valueOf(Integer.parseInt(light_values_list.get(2))));
				if(Integer.parseInt(dyn_filter_values_list.get(2)) > 0)
				{
					fil3_text.setText(String.valueOf(Math.round((Integer.parseInt(dyn_filter_values_list.get(2)) / (float)255) * 100)) + "%");
				}
			}
			else
			{
				set3_text.setVisibility(View.GONE);
				fil3_text.setVisibility(View.GONE);
				set3.setVisibility(View.GONE);
			}
			final TextView set4_text = (TextView) light_calibrate.findViewById(R.id.set4_text);
			final TextView fil4_text = (TextView) light_calibrate.findViewById(R.id.fil4_text);
			final Button set4 = (Button) light_calibrate.findViewById(R.id.set4);
			if(light_values_list.size() > 3)
			{
				set4_text.setText(String.valueOf(Integer.parseInt(light_values_list.get(3))));
				if(Integer.parseInt(dyn_filter_values_list.get(3)) > 0)
				{
					fil4_text.setText(String.valueOf(Math.round((Integer.parseInt(dyn_filter_values_list.get(3)) / (float)255) * 100)) + "%");
				}
			}
			else
			{
				set4_text.setVisibility(View.GONE);
				fil4_text.setVisibility(View.GONE);
				set4.setVisibility(View.GONE);
			}
			final TextView set5_text = (TextView) light_calibrate.findViewById(R.id.set5_text);
			final TextView fil5_text = (TextView) light_calibrate.findViewById(R.id.fil5_text);
			final Button set5 = (Button) light_calibrate.findViewById(R.id.set5);
			if(light_values_list.size() > 4)
			{
				set5_text.setText(String.valueOf(Integer.parseInt(light_values_list.get(4))));
				if(Integer.parseInt(dyn_filter_values_list.get(4)) > 0)
				{
					fil5_text.setText(String.valueOf(Math.round((Integer.parseInt(dyn_filter_values_list.get(4)) / (float)255) * 100)) + "%");
				}
			}
			else
			{
				set5_text.setVisibility(View.GONE);
				fil5_text.setVisibility(View.GONE);
				set5.setVisibility(View.GONE);
			}
							
		    // One editor is shared by the five row buttons; each press writes the whole list again
		    // and commits, so the file always holds the latest full list.
		    SharedPreferences customSharedPreference = getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE); 
            final SharedPreferences.Editor editor = customSharedPreference.edit();
						
            // Assigns the current preview level to row 1. The button is visible only when index 0
            // exists, so set(0) has an entry to replace. A running service gets a copy of the
            // whole list before the file is updated.
            set1.setOnClickListener(new OnClickListener() 
            {
			 	@Override
				public void onClick(View v) 
				{
					fil1_text.setText(String.valueOf(Math.round((ScreenFilterVal / (float)255) * 100)) + "%");
			     	dyn_filter_values_list.set(0, String.valueOf(ScreenFilterVal));
			    	if(SimpleService.ServiceIsRunning)
	    			{
			    		IService = SimpleService.getIService();
			    		IService.dyn_filter_values_list.clear();
			    		IService.dyn_filter_values_list.addAll(dyn_filter_values_list);
	    			}
					try 
					{
						editor.putString("dyn_filter_values_list", ObjectSerializer.serialize(dyn_filter_values_list));
						editor.commit();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			});
            // Row 2 works like row 1 on index 1; its button is visible only when the list has at
            // least two entries.
            set2.setOnClickListener(new OnClickListener() 
            {
			 	@Override
				public void onClick(View v) 
				{
					fil2_text.setText(String.valueOf(Math.round((ScreenFilterVal / (float)255) * 100)) + "%");
			     	dyn_filter_values_list.set(1, String.valueOf(ScreenFilterVal));
			    	if(SimpleService.ServiceIsRunning)
	    			{
			    		IService = SimpleService.getIService();
			    		IService.dyn_filter_values_list.clear();
			    		IService.dyn_filter_values_list.addAll(dyn_filter_values_list);
	    			}
					try 
					{
						editor.putString("dyn_filter_values_list", ObjectSerializer.serialize(dyn_filter_values_list));
						editor.commit();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			});
            // Row 3 writes index 2 and is visible only with at least three entries.
            set3.setOnClickListener(new OnClickListener() 
            {
			 	@Override
				public void onClick(View v) 
				{
					fil3_text.setText(String.valueOf(Math.round((ScreenFilterVal / (float)255) * 100)) + "%");
			     	dyn_filter_values_list.set(2, String.valueOf(ScreenFilterVal));
			    	if(SimpleService.ServiceIsRunning)
	    			{
			    		IService = SimpleService.getIService();
			    		IService.dyn_filter_values_list.clear();
			    		IService.dyn_filter_values_list.addAll(dyn_filter_values_list);
	    			}
					try 
					{
						editor.putString("dyn_filter_values_list", ObjectSerializer.serialize(dyn_filter_values_list));
						editor.commit();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			});
            // Row 4 writes index 3 and is visible only with at least four entries.
            set4.setOnClickListener(new OnClickListener() 
            {
			 	@Override
				public void onClick(View v) 
				{
					fil4_text.setText(String.valueOf(Math.round((ScreenFilterVal / (float)255) * 100)) + "%");
			     	dyn_filter_values_list.set(3, String.valueOf(ScreenFilterVal));
			    	if(SimpleService.ServiceIsRunning)
	    			{
			    		IService = SimpleService.getIService();
			    		IService.dyn_filter_values_list.clear();
			    		IService.dyn_filter_values_list.addAll(dyn_filter_values_list);
	    			}
					try 
					{
						editor.putString("dyn_filter_values_list", ObjectSerializer.serialize(dyn_filter_values_list));
						editor.commit();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			});
            // Row 5 writes index 4 and is visible only with five or more entries.
            set5.setOnClickListener(new OnClickListener() 
            {
			 	@Override
				public void onClick(View v) 
				{
					fil5_text.setText(String.valueOf(Math.round((ScreenFilterVal / (float)255) * 100)) + "%");
			     	dyn_filter_values_list.set(4, String.valueOf(ScreenFilterVal));
			    	if(SimpleService.ServiceIsRunning)
	    			{
			    		IService = SimpleService.getIService();
			    		IService.dyn_filter_values_list.clear();
			    		IService.dyn_filter_values_list.addAll(dyn_filter_values_list);
	    			}
					try 
					{
						editor.putString("dyn_filter_values_list", ObjectSerializer.serialize(dyn_filter_values_list));
						editor.commit();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			});
          
            
	  	  	// Preview setup: the overlay is sized to the display, and the flags make it neither
	  	  	// focusable nor touchable, so touches reach the dialog underneath.
	  	  	wm = (WindowManager) Preferences.this.getSystemService(Context.WINDOW_SERVICE);
        	ScreenHeight = wm.getDefaultDisplay().getHeight();
        	ScreenWidth = wm.getDefaultDisplay().getWidth();
        	mView = new HUDTestView(getBaseContext(),ScreenHeight,ScreenWidth,ScreenFilterVal,FilterColor);
        	params = new WindowManager.LayoutParams( 
        		     WindowManager.LayoutParams.WRAP_CONTENT, 
        		     WindowManager.LayoutParams.WRAP_CONTENT, 
        		     WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 
        		     WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
        		     WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
        		     WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
        		     WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, 
        		     PixelFormat.TRANSLUCENT);
        	// If the service's filter is on it is switched off and edit mode is set, so only the
        	// preview tints the screen while editing; was_ScreenFilterON remembers to turn it back
        	// on.
        	was_ScreenFilterON = false;
    		if(SimpleService.ServiceIsRunning)
    		{
    			if (SimpleService.is_ScreenFilterON())
    			{
    				SimpleService.disable_ScreenFilter();
    				SimpleService.is_in_edit_mode = true;
    				was_ScreenFilterON = true;
    			}
    		}
			
			SeekBar seekBar = (SeekBar)light_calibrate.findViewById(R.id.seekbar);
			final TextView seekBarValue =(TextView) light_calibrate.findViewById(R.id.seekbarvalue);
			// The label uses two decimals: 128 gives 50.196..., rounded to 50.2 and shown as
			// 50.2%.
			seekBarValue.setText(String.valueOf(roundTwoDecimals((ScreenFilterVal / (float)255) * 100))+ "%");
			// Set before the listener is attached, so the overlay is not redrawn for the starting
			// position.
			seekBar.setProgress(ScreenFilterVal);	
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
			{
			    @Override
			    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			    {
			        seekBarValue.setText(String.valueOf(roundTwoDecimals((progress / (float)255) * 100)) + "%");
			        ScreenFilterVal = progress;
			        // Caps the level at 245. The nested setProgress call runs this listener again
			        // with 245 and overwrites ScreenFilterVal, so when the outer call reaches
			        // setAlpha it uses 245: dragging to 252 leaves the field, the bar and the
			        // label at 245 and 96.08%.
			        if(progress >= 245)
		        	{
		        		seekBar.setProgress(245);
		        	}
        			mView.setAlpha(ScreenFilterVal,FilterColor);
        			mView.postInvalidate();
			    }
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		
			
		    // Reset on each open so the dismiss listener knows whether Close has already cleaned
		    // up.
		    close_click = false;
			Button buttonClose = (Button) light_calibrate.findViewById(R.id.ButtonClose);
			buttonClose.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Close removes the overlay and restores the service filter itself, then
					// cancels; the dismiss listener that follows sees close_click and does not
					// remove the view again.
					close_click = true;
			    	UnRegisterLightSensor_dyn();
			    	wm.removeView(mView);	
			        if(SimpleService.ServiceIsRunning)
					{
						if(was_ScreenFilterON)
						{
							// The service's filter is restored only if this dialog switched it
							// off, with Redraw before enable_ScreenFilter and the notification
							// refreshed last.
							SimpleService.Redraw();
    						SimpleService.enable_ScreenFilter();
    						SimpleService.is_in_edit_mode = false;
    						IService = SimpleService.getIService();
    						IService.UpdateNotif();
						}
					}
					light_calibrate.cancel();
				}
			});
			// Runs on every dismissal, including Back since the dialog is cancelable; cleanup
			// happens here only when Close did not already do it.
			light_calibrate.setOnDismissListener(new OnDismissListener() 
			{
				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					ScreenFilterVal = OrigFilterBrightness;
					if(!close_click)
					{
				    	UnRegisterLightSensor_dyn();
				    	if (mView != null) {
				    		wm.removeView(mView);
				    	}
				        if(SimpleService.ServiceIsRunning)
						{
							if(was_ScreenFilterON)
							{
								SimpleService.Redraw();
	    						SimpleService.enable_ScreenFilter();
	    						SimpleService.is_in_edit_mode = false;
							    IService = SimpleService.getIService();
							    IService.UpdateNotif();
							}
						}
						light_calibrate.cancel();
					}
				}
			});
			// The dialog is shown before the overlay is added; exactly one of Close or the dismiss
			// listener removes it.
			light_calibrate.show();
		    wm.addView(mView, params);	

			
		return true;
		}
        
        });
        
        // Dynamic filter checkbox: for a running service, ticking sets DynFilter and registers the
        // service's light listener, unticking clears it and unregisters.
        final CheckBoxPreference Dyn_Filter = (CheckBoxPreference)findPreference("dyn_filter_en");
        Dyn_Filter.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        {
		@Override
		public boolean onPreferenceClick(Preference preference) 
		{
			if(SimpleService.ServiceIsRunning)
			{
					if(Dyn_Filter.isChecked())
					{
						IService = SimpleService.getIService();
						SimpleService.DynFilter = true;
						IService.RegisterLightSensor();
					}
					else
					{
						IService = SimpleService.getIService();
						SimpleService.DynFilter = false;
						IService.UnRegisterLightSensor();
					}
			}
			return true;
		}
        });
        
        
       // The preference delivers its value as a String, which is parsed to an int; 0 turns
       // DelayOff off and any other number turns it on, so 30 gives DelayOff_value 30 with
       // DelayOff true. Only a running service is updated, but returning true still lets the
       // preference store the value.
       Preference DelayOffVal = findPreference("DelayOffVal");
       DelayOffVal.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        {

				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					if(SimpleService.ServiceIsRunning)
					{
						SimpleService.DelayOff_value = Integer.valueOf((String) newValue).intValue();
						if(SimpleService.DelayOff_value == 0)
						{
							SimpleService.DelayOff = false;					
						}
						else
						{
							SimpleService.DelayOff = true;
						}
					}
					return true;
				}
        });
       
       // Light data acquisition dialog: while it is open, each new rounded light level is appended
       // to the lists by the acquisition listener; Clear and Clear last edit the lists, and OK
       // saves them.
       Preference dyn_filter_calibrate = findPreference("dyn_filter_calibrate");
       dyn_filter_calibrate.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{

		@Override
		public boolean onPreferenceClick(Preference preference) 
		{
			final Dialog light_calibrate = new Dialog(Preferences.this);
			// Registered before the views are assigned; callbacks run on the main thread, so none
			// arrive before this method finishes.
			RegisterLightSensor_dyn();
			light_calibrate.setContentView(R.layout.light_calibrate_and_acc);
			light_calibrate.setTitle("Light Sensor Data Acquisition");
			light_calibrate.setCancelable(false);
			
			values_aquired = (TextView) light_calibrate.findViewById(R.id.values_aquired);
			value_sensor = (TextView) light_calibrate.findViewById(R.id.value_sensor);
			
									 	     	try 
									 	     	{
													 	     	// Reloads both lists from the file so the dialog
													 	     	// starts from the saved data, not from changes left
													 	     	// by an earlier unsaved session.
													 	     	light_values_list = (ArrayList<String>) ObjectSerializer.deserialize(Get_StringSharedPreference("light_values_list", ObjectSerializer.serialize(new ArrayList<String>())));
													 	     	dyn_filter_values_list = (ArrayList<String>) ObjectSerializer.deserialize(Get_StringSharedPreference("dyn_filter_values_list", ObjectSerializer.serialize(new ArrayList<String>())));
									 	     	} 
									 	     	catch (IOException e1) 
									 	     	{
									 	     		e1.printStackTrace();
									 	     	} 
									 	     	catch (ClassNotFoundException e1) 
									 	     	{
									 	     		e1.printStackTrace();
									 	     	}
												// Joins the levels with commas, so 5, 40 and 300
												// become 5,40,300. An empty list leaves the text
												// null, which the TextView shows as empty.
												String values_aquired_text = null;
												for (int i=0;i<light_values_list.size();i++)
												{
													if(values_aquired_text != null)
													{
														values_aquired_text += "," + light_values_list.get(i);				
													}
													else
													{
														values_aquired_text =  light_values_list.get(i);	
													}
												}
												values_aquired.setText(values_aquired_text);
												value_sensor.setText("Waiting for a value...");
												light_sensor_val = -1;
												Button buttonClear = (Button) light_calibrate.findViewById(R.id.ButtonClear);
												buttonClear.setOnClickListener(new OnClickListener() 
												{
													@Override
													public void onClick(View v) 
													{
														// Clears both lists in memory only; the file changes
														// only on OK.
														light_values_list.clear();
														dyn_filter_values_list.clear();
														values_aquired.setText("");
													}
												});
												Button buttonClearLast = (Button) light_calibrate.findViewById(R.id.ButtonClearLast);
												buttonClearLast.setOnClickListener(new OnClickListener() 
												{
													@Override
													public void onClick(View v) 
													{
														// Removes the last entry of both lists and trims the
														// text at its last comma, so 5,40,300 becomes 5,40.
														// With one entry there is no comma, so that case
														// clears everything instead; with none it does
														// nothing.
														if(light_values_list.size() > 1)
														{
															light_values_list.remove(light_values_list.size() - 1);
															dyn_filter_values_list.remove(dyn_filter_values_list.size() - 1);
															values_aquired.setText(values_aquired.getText().subSequence(0, values_aquired.getText().toString().lastIndexOf(",")));
														}
														else if(light_values_list.size() == 1)
														{
															light_values_list.clear();
															dyn_filter_values_list.clear();
															values_aquired.setText("");
														}
													}
												});
												Button buttonCancel = (Button) light_calibrate.findViewById(R.id.ButtonCancel);
												buttonCancel.setOnClickListener(new OnClickListener() 
												{
													@Override
													public void onClick(View v) 
													{
														// Cancel writes nothing to the file, but a running
														// service has already received each level the
														// listener added during this session.
														light_calibrate.cancel();
												    	UnRegisterLightSensor_dyn();
													}
												});
												buttonOK = (Button) light_calibrate.findViewById(R.id.ButtonOK);
												buttonOK.setOnClickListener(new OnClickListener() 
												{
													@Override
													public void onClick(View v) 
													{
														    // Saves both lists together; the commit runs even if
														    // serialization threw, in which case the keys not
														    // yet reached are not written.
														    SharedPreferences customSharedPreference = getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE); 
												            SharedPreferences.Editor editor = customSharedPreference.edit();
				
												     	    try 
												     	    {
																editor.putString("light_values_list", ObjectSerializer.serialize(light_values_list));
																editor.putString("dyn_filter_values_list", ObjectSerializer.serialize(dyn_filter_values_list));
											                } 
												     	    catch (IOException e) 
												     	    {
												     	    	e.printStackTrace();
												     	    }
											                editor.commit();
														light_calibrate.cancel();
												    	UnRegisterLightSensor_dyn();
													}
												});
												
												
												light_calibrate.show();
		return true;
		}
        
        });
       
       // Screen filter color dialog. The overlay is created at a fixed level of 128 with the
       // current color, whatever ScreenFilterVal is. The try block covers only setup; exceptions
       // inside the button handlers happen later and are not caught here.
       Preference ScreenFilterColor = findPreference("ScreenFilterColor");
       ScreenFilterColor.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        {
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				try
				{
					show_filter = false;
					// The picker receives the current color and filter level; its alpha slider is
					// hidden, so only the color is chosen.
					final ColorPickerDialog d = new ColorPickerDialog(Preferences.this,FilterColor,1,ScreenFilterVal);
					d.setAlphaSliderVisible(false);	
			  	  	wm = (WindowManager) Preferences.this.getSystemService(Context.WINDOW_SERVICE);
		        	ScreenHeight = wm.getDefaultDisplay().getHeight();
		        	ScreenWidth = wm.getDefaultDisplay().getWidth();
		        	//instance of custom view
		        	mView = new HUDTestView(getBaseContext(),ScreenHeight,ScreenWidth,128,FilterColor);
		        	//we set the parameters of the HUD
	        	    params = new WindowManager.LayoutParams( 
		        		     WindowManager.LayoutParams.WRAP_CONTENT, 
		        		     WindowManager.LayoutParams.WRAP_CONTENT, 
		        		     WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 
		        		     WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
		        		     WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
		        		     WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
		        		     WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, 
		        		     PixelFormat.TRANSLUCENT);
		        	// Same switch-off of the service filter as in the other preview dialogs.
		        	was_ScreenFilterON = false;
		    		if(SimpleService.ServiceIsRunning)
		    		{
		    			if (SimpleService.is_ScreenFilterON())
		    			{
		    				SimpleService.disable_ScreenFilter();
		    				SimpleService.is_in_edit_mode = true;
		    				was_ScreenFilterON = true;
		    			}
		    		}
		    		d.setButton("Ok", new DialogInterface.OnClickListener() 
                    { 
                        public void onClick(DialogInterface dialog, int which) 
                        { 
                        	// OK saves the picked color to the file and the field, then removes
                        	// the overlay. The service's FilterColor is updated only when its
                        	// filter was on before the dialog opened; otherwise only the file
                        	// holds the new color.
                        	FilterColor = d.getColor();
						    SharedPreferences customSharedPreference = getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE); 
						    SharedPreferences.Editor editor = customSharedPreference.edit();
							editor.putInt("FilterColor", FilterColor);
						    editor.commit();
		    				wm.removeView(mView);
							if(SimpleService.ServiceIsRunning)
							{
								if(was_ScreenFilterON)
								{
    									SimpleService.FilterColor = FilterColor;
    									SimpleService.Redraw();
		    							SimpleService.enable_ScreenFilter();
										SimpleService.is_in_edit_mode = false;
								}
							}
                        } 
                    }); 
		    		d.setButton2("Cancel", new DialogInterface.OnClickListener() 
                    { 
                        public void onClick(DialogInterface dialog, int which) 
                        { 
	    					// Cancel keeps the old color, removes the overlay and restores the
	    					// service filter if this dialog switched it off.
	    					wm.removeView(mView);
							if(SimpleService.ServiceIsRunning)
							{
								if(was_ScreenFilterON)
								{
									SimpleService.Redraw();
		    						SimpleService.enable_ScreenFilter();
									SimpleService.is_in_edit_mode = false;
								}
							}
                        } 
                    }); 

		    		// show_filter turns true only after both the dialog and the overlay are shown.
		    		d.show();
			        wm.addView(mView, params);
					show_filter = true;
				}
			catch(Exception e)
			{
				Toast.makeText(con,e.toString() + " " + e.getCause(), Toast.LENGTH_LONG).show();
				Log.d("TSC", "Preferences.Screen Filter Color:" + e.toString(),e);
			}
			
			return true;
			}
          });
   
            
        // Screen filter brightness dialog with a global-filter checkbox and an optional schedule
        // given as from and to times.
        Preference FilterPref = findPreference("ScreenFilter");
        FilterPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        {
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				try
				{
				final Dialog dialog_filter = new Dialog(Preferences.this);
				// Snapshot for Cancel, since the slider writes ScreenFilterVal as it moves.
				final int OrigFilterBrightness = ScreenFilterVal;
				dialog_filter.setContentView(R.layout.screenfilter_activity);
				dialog_filter.setTitle("Screen Filter Brightness");
				// Not cancelable, so it closes only through Cancel or OK, both of which remove the
				// overlay.
				dialog_filter.setCancelable(false);
				final TextView text = (TextView) dialog_filter.findViewById(R.id.seekbarvalue);
				text.setText(String.valueOf(roundTwoDecimals((ScreenFilterVal / (float)255) * 100)) + "%");
				SeekBar seekBar = (SeekBar)dialog_filter.findViewById(R.id.seekbar);
				final TextView seekBarValue =(TextView) dialog_filter.findViewById(R.id.seekbarvalue);
				final TextView view = (TextView) dialog_filter.findViewById(R.id.TestText);
		        final CheckBox checkbox_globalfilter = (CheckBox) dialog_filter.findViewById(R.id.global_filter);
		        final CheckBox checkbox_EnableSchedule = (CheckBox) dialog_filter.findViewById(R.id.screenfilter_schedule);
		        final LinearLayout layout_EnableSchedule = (LinearLayout) dialog_filter.findViewById(R.id.schedule_layout);
		        final EditText editFROM_hour =(EditText) dialog_filter.findViewById(R.id.editFROM_hour);
		        final EditText editFROM_minutes =(EditText) dialog_filter.findViewById(R.id.editFROM_minutes);
		        final EditText editTO_hour =(EditText) dialog_filter.findViewById(R.id.editTO_hour);
		        final EditText editTO_minutes =(EditText) dialog_filter.findViewById(R.id.editTO_minutes);
		        editFROM_hour.setSelectAllOnFocus(true);
		        editFROM_minutes.setSelectAllOnFocus(true);
		        editTO_hour.setSelectAllOnFocus(true);
		        editTO_minutes.setSelectAllOnFocus(true);
		        // Splits the stored HHMM strings into hour and minute fields, so 0705 gives 07 and
		        // 05.
		        editFROM_hour.setText(sFROM.substring(0, 2));
		        editFROM_minutes.setText(sFROM.subSequence(2, 4));
		        editTO_hour.setText(sTO.substring(0, 2));
		        editTO_minutes.setText(sTO.subSequence(2, 4));
		        
		        // Range check as the user types: an empty field is left alone, and an hour above
		        // 23 is replaced by 00 and selected so the next digits overwrite it. Setting the
		        // text here runs this watcher again with 00, which passes the check, so it does
		        // not loop. Example: typing 2 then 5 gives 25, which becomes 00.
		        editFROM_hour.addTextChangedListener(new TextWatcher() 
		        {

		        public void afterTextChanged(Editable s) 
		        {
		            String str = editFROM_hour.getText().toString();
		            if ((str == null) || (str.trim().length() == 0)) {
	
		            } 
		            else {
		                int v = Integer.valueOf(str).intValue();
		                if (v > 23) 
		                {
		                	editFROM_hour.setText("00");
		                	editFROM_hour.setSelection(0, 2);
		                }    
		            }      
		        }

		        @Override
		        public void beforeTextChanged(CharSequence s, int start,
		                int count, int after) {
		        }

		        @Override
		        public void onTextChanged(CharSequence s, int start,
		                int before, int count) {
		        }
		        });
		        
		        // Same check for minutes with a limit of 59, so 75 becomes 00.
		        editFROM_minutes.addTextChangedListener(new TextWatcher() 
		        {
	
		        public void afterTextChanged(Editable s) 
		        {
		            String str = editFROM_minutes.getText().toString();
		            if ((str == null) || (str.trim().length() == 0)) {
	
		            } 
		            else {
		                int v = Integer.valueOf(str).intValue();
		                if (v > 59) 
		                {
		                	editFROM_minutes.setText("00");
		                	editFROM_minutes.setSelection(0, 2);
		                }    
		            }      
		        }

		        @Override
		        public void beforeTextChanged(CharSequence s, int start,
		                int count, int after) {
		        }

		        @Override
		        public void onTextChanged(CharSequence s, int start,
		                int before, int count) {
		        }
		        });
		        
		        // Same hour check for the end time.
		        editTO_hour.addTextChangedListener(new TextWatcher() 
		        {

		        public void afterTextChanged(Editable s) 
		        {
		            String str = editTO_hour.getText().toString();
		            if ((str == null) || (str.trim().length() == 0)) {
	
		            } 
		            else {
		                int v = Integer.valueOf(str).intValue();
		                if (v > 23) 
		                {
		                	editTO_hour.setText("00");
		                	editTO_hour.setSelection(0, 2);
		                }    
		            }      
		        }

		        @Override
		        public void beforeTextChanged(CharSequence s, int start,
		                int count, int after) {
		        }

		        @Override
		        public void onTextChanged(CharSequence s, int start,
		                int before, int count) {
		        }
		        });
		        
		        // Same minute check for the end time.
		        editTO_minutes.addTextChangedListener(new TextWatcher() 
		        {

		        public void afterTextChanged(Editable s) 
		        {
		            String str = editTO_minutes.getText().toString();
		            if ((str == null) || (str.trim().length() == 0)) {
	
		            } 
		            else {
		                int v = Integer.valueOf(str).intValue();
		                if (v > 59) 
		                {
		                	editTO_minutes.setText("00");
		                	editTO_minutes.setSelection(0, 2);
		                }    
		            }      
		        }

		        @Override
		        public void beforeTextChanged(CharSequence s, int start,
		                int count, int after) {
		        }

		        @Override
		        public void onTextChanged(CharSequence s, int start,
		                int before, int count) {
		        }
		        });
		        
		        // The checkboxes start from the cached fields; the time fields are hidden when no
		        // schedule is set.
		        if (GlobalFilter)
				{
					checkbox_globalfilter.setChecked(true);
				}
				if(ScreenFilter_Schedule)
				{
					checkbox_EnableSchedule.setChecked(true);
				}
				else
				{
					layout_EnableSchedule.setVisibility(View.GONE);
				}
			  	wm = (WindowManager) Preferences.this.getSystemService(Context.WINDOW_SERVICE);
	        	ScreenHeight = wm.getDefaultDisplay().getHeight();
	        	ScreenWidth = wm.getDefaultDisplay().getWidth();
	        	// Same preview overlay and service switch-off as the filter-levels dialog, but
	        	// starting at the current ScreenFilterVal.
	        	mView = new HUDTestView(getBaseContext(),ScreenHeight,ScreenWidth,ScreenFilterVal,FilterColor);
	        	params = new WindowManager.LayoutParams( 
	        		     WindowManager.LayoutParams.WRAP_CONTENT, 
	        		     WindowManager.LayoutParams.WRAP_CONTENT, 
	        		     WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 
	        		     WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
	        		     WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
	        		     WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
	        		     WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, 
	        		     PixelFormat.TRANSLUCENT);
	        	was_ScreenFilterON = false;
	    		if(SimpleService.ServiceIsRunning)
	    		{
	    			if (SimpleService.is_ScreenFilterON())
	    			{
	    				SimpleService.disable_ScreenFilter();
	    				SimpleService.is_in_edit_mode = true;
	    				was_ScreenFilterON = true;
	    			}
	    		}
				seekBar.setProgress(ScreenFilterVal);		
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
				    @Override
				    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
				    {
				        seekBarValue.setText(String.valueOf(roundTwoDecimals((progress / (float)255) * 100)) + "%");
				        ScreenFilterVal = progress;
				        // Caps at 240 here, below the 245 of the other preview dialogs; the nested
				        // call leaves ScreenFilterVal at 240 (94.12%) before the overlay is
				        // redrawn.
				        if(progress >= 240)
			        	{
			        		seekBar.setProgress(240);
			        	}
	        			mView.setAlpha(ScreenFilterVal,FilterColor);
	        			mView.postInvalidate();
				    }
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				// Shows or hides the time fields only; the schedule flag itself is read from the
				// checkbox on OK.
				checkbox_EnableSchedule.setOnClickListener(new OnClickListener() 
				{
					public void onClick(View v) 
					{
						if(((CheckBox) v).isChecked())
						{
							layout_EnableSchedule.setVisibility(View.VISIBLE);
						}
						else
						{
							layout_EnableSchedule.setVisibility(View.GONE);
						}
					}
				});

				Button buttonCancel = (Button) dialog_filter.findViewById(R.id.ButtonCancel);
				buttonCancel.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// Cancel restores the old level and removes the overlay; it re-enables the
						// service filter without calling Redraw first.
						ScreenFilterVal = OrigFilterBrightness;
				    	wm.removeView(mView);		
						if(SimpleService.ServiceIsRunning)
						{
							if(was_ScreenFilterON)
							{
								SimpleService.enable_ScreenFilter();
									SimpleService.is_in_edit_mode = false;
							}
						}
						dialog_filter.cancel();
					}
				});
				Button buttonOK = (Button) dialog_filter.findViewById(R.id.ButtonOK);
				buttonOK.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						    SharedPreferences customSharedPreference = getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE); 
				            SharedPreferences.Editor editor = customSharedPreference.edit();
							// Saves the slider value and both checkbox states. Unticking the
							// global filter also clears SimpleService.FilterFromWidget, a static
							// field, even when the service is not running.
							editor.putInt("FilterBrightness", ScreenFilterVal);
							if(checkbox_globalfilter.isChecked())
							{
								editor.putBoolean("GlobalFilter", true);
								GlobalFilter=true;
							}
							else
							{
								editor.putBoolean("GlobalFilter", false);
								GlobalFilter=false;
								SimpleService.FilterFromWidget=false;
							}
							if(checkbox_EnableSchedule.isChecked())
							{
								editor.putBoolean("ScreenFilter_Schedule", true);
								ScreenFilter_Schedule=true;
							}
							else
							{
								editor.putBoolean("ScreenFilter_Schedule", false);
								ScreenFilter_Schedule=false;
							}
							
							// Times are rebuilt from the fields: any text that is not an integer,
							// including an empty field, becomes 00, and pad adds a leading zero.
							// Example: hour 7 and minutes 5 give 0705; an empty from-hour with
							// minutes 30 gives 0030.
							s1=editFROM_hour.getText().toString();
							s2=editFROM_minutes.getText().toString();
							s3=editTO_hour.getText().toString();
							s4=editTO_minutes.getText().toString();
							if(!(isNum(s1)))
							{
								s1="00";
							}
							if(!(isNum(s2)))
							{
								s2="00";
							}
							if(!(isNum(s3)))
							{
								s3="00";
							}
							if(!(isNum(s4)))
							{
								s4="00";
							}
							
							sFROM = pad(Integer.valueOf(s1)) + pad(Integer.valueOf(s2));
							sTO = pad(Integer.valueOf(s3)) + pad(Integer.valueOf(s4));
							editor.putString("sFROM", sFROM);
							editor.putString("sTO", sTO);
							// The file is committed before the overlay is removed and the service
							// updated.
							editor.commit();
							//Saved
				        	wm.removeView(mView);	
							//Update values
							if(SimpleService.ServiceIsRunning)
							{
		    					// Pushes every value to a running service and clears edit mode;
		    					// this block runs before enable_ScreenFilter below, so the filter
		    					// comes back with the new settings. IService assigned here is
		    					// reused in the next block, which has the same running check.
		    					IService = SimpleService.getIService();
		    					SimpleService.ScreenFilterValue = ScreenFilterVal;
		    					SimpleService.Redraw();
								SimpleService.GlobalFilter = GlobalFilter;
								SimpleService.ScreenFilter_Schedule = ScreenFilter_Schedule;
								SimpleService.sFROM = sFROM;
								SimpleService.sTO = sTO;
								SimpleService.is_in_edit_mode = false;
							}
							if(SimpleService.ServiceIsRunning)
							{
								// The service filter is switched back on, and the notification
								// refreshed, only if this dialog switched it off; with the filter
								// previously off, the new values are stored but nothing is drawn.
								if(was_ScreenFilterON)
								{
									SimpleService.enable_ScreenFilter();
									IService.UpdateNotif();
								}
							}
							dialog_filter.cancel();
					}
				});
				dialog_filter.show();
		    	wm.addView(mView, params);		
				}
				catch(Exception e)
				{
					Toast.makeText(con,e.toString() + " " + e.getCause(), Toast.LENGTH_LONG).show();
					Log.d("TSC", "Preferences.Screen Filter Settings:" + e.toString(),e);
				}
				return true;
			}
          });
         
        // Screen filter presets dialog: five saved levels, each with a Save button that stores the
        // current preview level and a Set button that applies the preset at once.
        Preference FilterPresets = findPreference("ScreenFilterPresets");
        FilterPresets.setOnPreferenceClickListener(new OnPreferenceClickListener() 
        {
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				try
				{
				final Dialog dialog_filter = new Dialog(Preferences.this);
				final int OrigFilterBrightness = ScreenFilterVal;
				// A cached level of 0 or less is replaced by 64, about 25%, for the preview; this
				// changes the cached field, not the file.
				if (ScreenFilterVal < 1)
				{
					ScreenFilterVal = 64;
				}
						// Presets are read from the file on each open, so the labels match what
						// was last saved; the defaults 64, 102, 140, 178 and 217 show as 25%, 40%,
						// 55%, 70% and 85%.
						SharedPreferences mySharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE);
						ScreenFilter_Preset_1 = mySharedPreferences.getInt("ScreenFilter_Preset_1", 64);
						ScreenFilter_Preset_2 = mySharedPreferences.getInt("ScreenFilter_Preset_2", 102);
						ScreenFilter_Preset_3 = mySharedPreferences.getInt("ScreenFilter_Preset_3", 140);
						ScreenFilter_Preset_4 = mySharedPreferences.getInt("ScreenFilter_Preset_4", 178);
						ScreenFilter_Preset_5 = mySharedPreferences.getInt("ScreenFilter_Preset_5", 217);
				dialog_filter.setContentView(R.layout.screenfilter_presets);
				dialog_filter.setTitle("Screen Filter Presets");
				dialog_filter.setCancelable(false);
				final TextView text = (TextView) dialog_filter.findViewById(R.id.seekbarvalue);
				text.setText(String.valueOf(roundTwoDecimals((ScreenFilterVal / (float)255) * 100)) + "%");
				SeekBar seekBar = (SeekBar)dialog_filter.findViewById(R.id.seekbar);
				final TextView seekBarValue =(TextView) dialog_filter.findViewById(R.id.seekbarvalue);
				final TextView set1_text = (TextView) dialog_filter.findViewById(R.id.set1_text);
				// Labels use whole percents: 140/255*100 = 54.9, rounded to 55%.
				set1_text.setText(String.valueOf(Math.round((ScreenFilter_Preset_1 / (float)255) * 100)) + "%");
				final TextView set2_text = (TextView) dialog_filter.findViewById(R.id.set2_text);
				set2_text.setText(String.valueOf(Math.round((ScreenFilter_Preset_2 / (float)255) * 100)) + "%");
				final TextView set3_text = (TextView) dialog_filter.findViewById(R.id.set3_text);
				set3_text.setText(String.valueOf(Math.round((ScreenFilter_Preset_3 / (float)255) * 100)) + "%");
				final TextView set4_text = (TextView) dialog_filter.findViewById(R.id.set4_text);
				set4_text.setText(String.valueOf(Math.round((ScreenFilter_Preset_4 / (float)255) * 100)) + "%");
				final TextView set5_text = (TextView) dialog_filter.findViewById(R.id.set5_text);
				set5_text.setText(String.valueOf(Math.round((ScreenFilter_Preset_5 / (float)255) * 100)) + "%");
				
				// Each Save button copies the current preview level into its slot, both in the
				// file and in the cached field, and updates the label.
				Button Save1 = (Button) dialog_filter.findViewById(R.id.save1);
				Save1.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						set1_text.setText(String.valueOf(Math.round((ScreenFilterVal / (float)255) * 100)) + "%");
						Save_Preset("ScreenFilter_Preset_1",ScreenFilterVal);
						ScreenFilter_Preset_1 = ScreenFilterVal;
					}
				});
				Button Save2 = (Button) dialog_filter.findViewById(R.id.save2);
				Save2.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						set2_text.setText(String.valueOf(Math.round((ScreenFilterVal / (float)255) * 100)) + "%");
						Save_Preset("ScreenFilter_Preset_2",ScreenFilterVal);
						ScreenFilter_Preset_2 = ScreenFilterVal;
					}
				});
				Button Save3 = (Button) dialog_filter.findViewById(R.id.save3);
				Save3.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						set3_text.setText(String.valueOf(Math.round((ScreenFilterVal / (float)255) * 100)) + "%");
						Save_Preset("ScreenFilter_Preset_3",ScreenFilterVal);
						ScreenFilter_Preset_3 = ScreenFilterVal;
					}
				});
				Button Save4 = (Button) dialog_filter.findViewById(R.id.save4);
				Save4.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						set4_text.setText(String.valueOf(Math.round((ScreenFilterVal / (float)255) * 100)) + "%");
						Save_Preset("ScreenFilter_Preset_4",ScreenFilterVal);
						ScreenFilter_Preset_4 = ScreenFilterVal;
					}
				});
				Button Save5 = (Button) dialog_filter.findViewById(R.id.save5);
				Save5.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						set5_text.setText(String.valueOf(Math.round((ScreenFilterVal / (float)255) * 100)) + "%");
						Save_Preset("ScreenFilter_Preset_5",ScreenFilterVal);
						ScreenFilter_Preset_5 = ScreenFilterVal;
					}
				});
				// Each Set button applies its preset: the service's static level, the cached field
				// and the saved FilterBrightness all take the preset value. The slider and the
				// overlay do not move and the service is not redrawn here; Close calls Redraw only
				// when the service filter was on.
				Button Set1 = (Button) dialog_filter.findViewById(R.id.set1);
				Set1.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						Toast.makeText(con,"Screen Filter set to "+String.valueOf(Math.round((ScreenFilter_Preset_1 / (float)255) * 100)) + "%", Toast.LENGTH_LONG).show();
						SimpleService.ScreenFilterValue = ScreenFilter_Preset_1;
						ScreenFilterVal = ScreenFilter_Preset_1;
						Save_Preset("FilterBrightness",ScreenFilter_Preset_1);
					}
				});
				Button Set2 = (Button) dialog_filter.findViewById(R.id.set2);
				Set2.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						Toast.makeText(con,"Screen Filter set to "+String.valueOf(Math.round((ScreenFilter_Preset_2 / (float)255) * 100)) + "%", Toast.LENGTH_LONG).show();
						SimpleService.ScreenFilterValue = ScreenFilter_Preset_2;
						ScreenFilterVal = ScreenFilter_Preset_2;
						Save_Preset("FilterBrightness",ScreenFilter_Preset_2);
					}
				});
				Button Set3 = (Button) dialog_filter.findViewById(R.id.set3);
				Set3.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						Toast.makeText(con,"Screen Filter set to "+String.valueOf(Math.round((ScreenFilter_Preset_3 / (float)255) * 100)) + "%", Toast.LENGTH_LONG).show();
						SimpleService.ScreenFilterValue = ScreenFilter_Preset_3;
						ScreenFilterVal = ScreenFilter_Preset_3;
						Save_Preset("FilterBrightness",ScreenFilter_Preset_3);
					}
				});
				Button Set4 = (Button) dialog_filter.findViewById(R.id.set4);
				Set4.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						Toast.makeText(con,"Screen Filter set to "+String.valueOf(Math.round((ScreenFilter_Preset_4 / (float)255) * 100)) + "%", Toast.LENGTH_LONG).show();
						SimpleService.ScreenFilterValue = ScreenFilter_Preset_4;
						ScreenFilterVal = ScreenFilter_Preset_4;
						Save_Preset("FilterBrightness",ScreenFilter_Preset_4);
					}
				});
				Button Set5 = (Button) dialog_filter.findViewById(R.id.set5);
				Set5.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						Toast.makeText(con,"Screen Filter set to "+String.valueOf(Math.round((ScreenFilter_Preset_5 / (float)255) * 100)) + "%", Toast.LENGTH_LONG).show();
						SimpleService.ScreenFilterValue = ScreenFilter_Preset_5;
						ScreenFilterVal = ScreenFilter_Preset_5;
						Save_Preset("FilterBrightness",ScreenFilter_Preset_5);
					}
				});
				
			  	wm = (WindowManager) Preferences.this.getSystemService(Context.WINDOW_SERVICE);
	        	ScreenHeight = wm.getDefaultDisplay().getHeight();
	        	ScreenWidth = wm.getDefaultDisplay().getWidth();
	        	mView = new HUDTestView(getBaseContext(),ScreenHeight,ScreenWidth,ScreenFilterVal,FilterColor);
	        	params = new WindowManager.LayoutParams( 
	        		     WindowManager.LayoutParams.WRAP_CONTENT, 
	        		     WindowManager.LayoutParams.WRAP_CONTENT, 
	        		     WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 
	        		     WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
	        		     WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
	        		     WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
	        		     WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, 
	        		     PixelFormat.TRANSLUCENT);
	        	was_ScreenFilterON = false;
	    		if(SimpleService.ServiceIsRunning)
	    		{
	    			if (SimpleService.is_ScreenFilterON())
	    			{
	    				SimpleService.disable_ScreenFilter();
	    				SimpleService.is_in_edit_mode = true;
	    				was_ScreenFilterON = true;
	    			}
	    		}
				// Same 245 cap and nested overwrite as in the filter-levels dialog.
				seekBar.setProgress(ScreenFilterVal);		
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
				    @Override
				    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
				    {
				        seekBarValue.setText(String.valueOf(roundTwoDecimals((progress / (float)255) * 100)) + "%");
				        ScreenFilterVal = progress;
			        	if(progress >= 245)
			        	{
			        		seekBar.setProgress(245);
			        	}
        			mView.setAlpha(ScreenFilterVal,FilterColor);
        			mView.postInvalidate();
				    }
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// This is the Close button, though the local is named buttonCancel. It removes the
				// overlay and restores the service filter if this dialog switched it off.
				// ScreenFilterVal is not reset, so the last slider or Set value stays in the
				// cached field until getPrefs runs again.
				Button buttonCancel = (Button) dialog_filter.findViewById(R.id.ButtonClose);
				buttonCancel.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						wm.removeView(mView);
						if(SimpleService.ServiceIsRunning)
						{
							if(was_ScreenFilterON)
							{
								SimpleService.Redraw();
			    					SimpleService.enable_ScreenFilter();
		    						SimpleService.is_in_edit_mode = false;
		    						IService = SimpleService.getIService();
		    						IService.UpdateNotif();
							}
						}
						dialog_filter.cancel();
					}
				});
				dialog_filter.show();
		    	wm.addView(mView, params);
			}	
			catch(Exception e)
			{
				// Setup errors are reported in a long Toast and logged with the TSC tag, and the
				// click still counts as handled.
				Toast.makeText(con,e.toString() + " " + e.getCause(), Toast.LENGTH_LONG).show();
				Log.d("TSC", "Preferences.Screen Filter Presets:" + e.toString(),e);
			}
				
				return true;
			}
          });
        
       // Starts or stops the service straight from the new value, without checking whether it is
       // already running; returning true lets the preference keep the value.
       Preference ServiceEnabled = findPreference("EnableService");
       ServiceEnabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
        {
               
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
                	if(((Boolean) newValue).booleanValue()) 
                	{
                			startService(new Intent(Preferences.this,SimpleService.class));
                	}
                	else 
                	{
                			stopService(new Intent(Preferences.this,SimpleService.class));
                	}
                        return true;
                }
        });
       
       // Turning the option on always sets the static flag, while turning it off sets it only when
       // the service is running.
       Preference DisableSoftkey = findPreference("DisableSoftkey");
       DisableSoftkey.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
       {
               
                       public boolean onPreferenceChange(Preference preference, Object newValue)
                       {
                	if(((Boolean) newValue).booleanValue()) 
                	{
                       			SimpleService.DisableSoftkey = true;		
                	}
                	else 
                	{
                		if(SimpleService.ServiceIsRunning)
                		{
                      		SimpleService.DisableSoftkey = false;
                		}                        
                	}
                 return true;
                }
    
       });
       
       // Notification checkbox; as with the other checkboxes, isChecked already holds the new
       // state. Nothing happens when the service is not running.
       final CheckBoxPreference ShowNotification = (CheckBoxPreference) findPreference("ShowNotification");
       ShowNotification.setOnPreferenceClickListener(new OnPreferenceClickListener() 
       {
              
    	   		public boolean onPreferenceClick(Preference preference)
               	{
    	   			if(SimpleService.ServiceIsRunning)
                	{
    	   				IService = SimpleService.getIService();
    	   				// Hiding the notification asks for confirmation first: Yes stops it and
    	   				// clears the flag, No ticks the box again. The alert is not cancelable, so
    	   				// one of the two must be chosen.
    	   				if(!ShowNotification.isChecked())
						{
							new AlertDialog.Builder(Preferences.this)
							        .setIcon(android.R.drawable.ic_dialog_alert)
							        .setCancelable(false)
							        .setTitle("Are you sure?")
							        .setMessage("Hidding the icon will increase the chances that the Android System will kill the service on low memory!")
							        .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
							        {
							        public void onClick(DialogInterface dialog, int which) 
							        {
							            IService.stopNotification();
							            SimpleService.ShowNotification_Pref = false;
							        }
							        })
							        .setNegativeButton("No", new DialogInterface.OnClickListener() 
							        {
							            public void onClick(DialogInterface dialog, int which) 
							            {
							            	ShowNotification.setChecked(true);
							            }
							        })
							        .show();
						}
                		else
                		{
                			// Showing it again sets the flag, then asks the service to update its
                			// notification.
                			SimpleService.ShowNotification_Pref = true;
                			IService.updateNotification();
                		}
                	}
               		return true;
              }
              
       });
       
       // The new value arrives as a Boolean and is copied to the service's ShowPopupMsg when the
       // service is running.
       Preference ShowPopup = findPreference("ShowText");
       ShowPopup.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
       {
              
    	   		public boolean onPreferenceChange(Preference preference, Object newValue)
    	   		{
    	   			if(SimpleService.ServiceIsRunning)
    	   			{
    	   				SimpleService.ShowPopupMsg = (Boolean) newValue;
    	   			}	
    	   			return true;
    	   		}
              
       });
       
       // Same pattern as ShowText, copied to the service's DefBrightReturn.
       Preference DefBrightReturn = findPreference("DefBrightReturn");
       DefBrightReturn.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
       {
              
   		public boolean onPreferenceChange(Preference preference, Object newValue)
   		{
   			if(SimpleService.ServiceIsRunning)
   			{
   				SimpleService.DefBrightReturn = (Boolean) newValue;
   			}	
   			return true;
   		}
              
       });
       
       // Consumes the click without further action; any stored value comes from the preference's
       // own handling.
       Preference AutoStart = findPreference("AutoStart");
       AutoStart.setOnPreferenceClickListener(new OnPreferenceClickListener() 
       {
               public boolean onPreferenceClick(Preference preference) 
               {
                   return true;
               }
       });
       
       // Registers or unregisters the service's own sensor to match the new value; this local
       // hides the field of the same name.
       Preference ScreenOn_sensor = findPreference("ScreenOn_sensor");
       ScreenOn_sensor.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
       {
              
       	        public boolean onPreferenceChange(Preference preference, Object newValue)
               {
       	        	if(SimpleService.ServiceIsRunning)
           	{
       	        	IService = SimpleService.getIService();
       	        	if((Boolean)newValue)
       	        	{
       	        		IService.RegisterSensor();
       	        	}
       	        	else
       	        	{
       	        		IService.UnRegisterSensor();
       	        	}
           	}
                      return true;
               }
       });
       
       // Copies the debug flag to the running service instance.
       Preference DebugEnabled = findPreference("DebugEnabled");
       DebugEnabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
       {
              
       	        public boolean onPreferenceChange(Preference preference, Object newValue)
               {
       	        	if(SimpleService.ServiceIsRunning)
           	{
       	        	IService = SimpleService.getIService();
       	        	IService.DebugEnabled = (Boolean)newValue;
           	}
                      return true;
               }
       });
       
       // The frequency arrives as a String and is parsed before being passed to the service.
       Preference ScreenOn_freq = findPreference("ScreenOn_freq");
       ScreenOn_freq.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
       {
              
       	        public boolean onPreferenceChange(Preference preference, Object newValue)
               {
       	        	if(SimpleService.ServiceIsRunning)
           	{
       	        	IService = SimpleService.getIService();
       	        	IService.Set_ScreenOn_freq(Integer.valueOf((String) newValue));
           	}
                      return true;
               }
       });
       
       // Copies the mirror flag to the service's static field when it is running.
       Preference RangeMirror = findPreference("RangeMirror");
       RangeMirror.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
       {
              
       	        public boolean onPreferenceChange(Preference preference, Object newValue)
               {
       	        	if(SimpleService.ServiceIsRunning)
           	{
       	        	SimpleService.RangeMirror = (Boolean)newValue;
           	}
                      return true;
               }
       });

       // Turns the service's no-movement timeout on or off through LockON_Timeout.
       Preference NoMoveDetection = findPreference("NoMoveDetection");
       NoMoveDetection.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
       {
              
       	        public boolean onPreferenceChange(Preference preference, Object newValue)
               {
       	        	if(SimpleService.ServiceIsRunning)
           	{
       	        	IService = SimpleService.getIService();
       	        	IService.LockON_Timeout = (Boolean)newValue;
           	}
                      return true;
               }
       });
       
       // Sets the timeout period from the String value, then calls
       // Recalculate_LockON_Timeout_Ticks once the period is in place.
       Preference NoMovePeriod = findPreference("NoMovePeriod");
       NoMovePeriod.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
       {
              
       	        public boolean onPreferenceChange(Preference preference, Object newValue)
               {
       	        	if(SimpleService.ServiceIsRunning)
           	{
       	        	IService = SimpleService.getIService();
       	        	IService.LockON_Timeout_Time = Integer.valueOf((String) newValue);
       	        	IService.Recalculate_LockON_Timeout_Ticks();
           	}
                      return true;
               }
       });
       
       // Parses the sensitivity and stores it on the running service instance.
       Preference NoMoveSensitivity = findPreference("NoMoveSensitivity");
       NoMoveSensitivity.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
       {
              
       	        public boolean onPreferenceChange(Preference preference, Object newValue)
               {
       	        	if(SimpleService.ServiceIsRunning)
           	{
       	        	IService = SimpleService.getIService();
       	        	IService.LockON_Timeout_Sensitivity = Integer.valueOf((String) newValue);
           	}
                      return true;
               }
       });
      // Portrait tilt-range dialog. The anonymous listener keeps its own widget fields, temporary
      // readings and helpers, but its sensor helpers assign the activity's sensorManager, sensor
      // and listener fields. A min and a max bar can be set by hand or by ticking a checkbox and
      // tilting the device, with the two kept at least min_difference degrees apart.
      Preference ScreenOn_p_orientation = findPreference("ScreenOn_portrait");
      ScreenOn_p_orientation.setOnPreferenceClickListener(new OnPreferenceClickListener() 
   	  {
				public boolean onPreferenceClick(Preference preference) 
				{
					
					final Dialog dialog_p_orientation = new Dialog(Preferences.this);
				    
					// A configuration change, such as rotating the device, dismisses the dialog
					// and asks the user to reopen it; the dismiss listener then unregisters this
					// receiver, which is registered anew on each open.
					bReceiver = new BroadcastReceiver() 
                    {
                        @Override
                        public void onReceive(Context context, Intent intent) 
                        {
                        	dialog_p_orientation.dismiss();
                        	Toast.makeText(context, "Dialog layout recreated, please restart the dialog!", Toast.LENGTH_LONG).show();
                        }

                    };
                    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
                    registerReceiver(bReceiver, intentFilter);

					dialog_p_orientation.setContentView(R.layout.dialog_p_orientation);
					dialog_p_orientation.setTitle("Portrait Orientation");
					dialog_p_orientation.setCancelable(true);
					// Widget references are stored in the listener's fields so Process_sensors can
					// reach them, and are refreshed on every open. Both Set buttons start disabled
					// until a capture checkbox is ticked.
					seekbar_v_min = (TextView) dialog_p_orientation.findViewById(R.id.seekbarvalue_min);
			        checkbox_set_min = (CheckBox) dialog_p_orientation.findViewById(R.id.checkbox_set_min);
			        button_set_min = (Button) dialog_p_orientation.findViewById(R.id.button_set_min);
					text_min = (TextView) dialog_p_orientation.findViewById(R.id.text_min); 
					seekBar_min = (SeekBar)dialog_p_orientation.findViewById(R.id.seekbar_min);
					button_set_min.setEnabled(false);
					seekbar_v_max = (TextView) dialog_p_orientation.findViewById(R.id.seekbarvalue_max);
			        checkbox_set_max = (CheckBox) dialog_p_orientation.findViewById(R.id.checkbox_set_max);
			        button_set_max = (Button) dialog_p_orientation.findViewById(R.id.button_set_max);
					text_max = (TextView) dialog_p_orientation.findViewById(R.id.text_max); 
					seekBar_max = (SeekBar)dialog_p_orientation.findViewById(R.id.seekbar_max);
					button_set_max.setEnabled(false);
					
					// Bounds come from the file on each open, defaulting to 10 and 80 degrees. The
					// bars are positioned before their listeners are attached, so no clamping runs
					// for these starting values.
					ScreenOn_Portrait_min = Get_SharedPreference("ScreenOn_Portrait_min", 10);
					ScreenOn_Portrait_max = Get_SharedPreference("ScreenOn_Portrait_max", 80);
					
					seekBar_min.setProgress(ScreenOn_Portrait_min);
		            seekbar_v_min.setText(String.valueOf(ScreenOn_Portrait_min) + "\u00B0");
		            text_min.setText("Minimum value:" + String.valueOf(ScreenOn_Portrait_min) + "\u00B0");
					seekBar_max.setProgress(ScreenOn_Portrait_max);
		            seekbar_v_max.setText(String.valueOf(ScreenOn_Portrait_max) + "\u00B0");
		            text_max.setText("Maximum value:" + String.valueOf(ScreenOn_Portrait_max) + "\u00B0");
		              
		            // Min capture. It works only while the screen is in portrait; otherwise a
		            // message is shown and the box unticked. Starting it stops any max capture
		            // first, since Process_sensors sends readings to only one bar. While
		            // capturing, the bar is disabled and driven by the sensor; stopping restores
		            // the saved minimum.
		            checkbox_set_min.setOnClickListener(new OnClickListener() 
		            {
						public void onClick(View v) 
						{
				             if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				             {
				            	if(checkbox_set_max.isChecked())
				            	{
				            		UnRegisterSensor();
				            		checkbox_set_max.setChecked(false);
				            		seekBar_max.setEnabled(true);
				            		seekBar_max.setProgress(ScreenOn_Portrait_max);
				            	}
								if(((CheckBox) v).isChecked())
								{
									button_set_min.setEnabled(true);
									seekBar_min.setEnabled(false);
									RegisterSensor();
								}
								else
								{
									button_set_min.setEnabled(false);
									seekBar_min.setEnabled(true);
									seekBar_min.setProgress(ScreenOn_Portrait_min);
									UnRegisterSensor();
								}
				             }
				             else
				             {
				            	Toast.makeText(getBaseContext(), R.string.sensor_msg_portrait, Toast.LENGTH_LONG).show();
				            	checkbox_set_min.setChecked(false);
				             }
						}
		            });
		             
		            // Mirror of the min checkbox for the max bar, stopping any min capture first.
		            checkbox_set_max.setOnClickListener(new OnClickListener() 
		            {
						public void onClick(View v) 
						{
				             if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				             {
				            	if(checkbox_set_min.isChecked())
				            	{
				            		UnRegisterSensor();
				            		checkbox_set_min.setChecked(false);
				            		seekBar_min.setEnabled(true);
				            		seekBar_min.setProgress(ScreenOn_Portrait_min);
				            	}
								if(((CheckBox) v).isChecked())
								{
									button_set_max.setEnabled(true);
									seekBar_max.setEnabled(false);
									RegisterSensor();
								}
								else
								{
									button_set_max.setEnabled(false);
									seekBar_max.setEnabled(true);
									seekBar_max.setProgress(ScreenOn_Portrait_max);
									UnRegisterSensor();
								}
				             }
				             else
				             {
				            	Toast.makeText(getBaseContext(), R.string.sensor_msg_portrait, Toast.LENGTH_LONG).show();
				            	checkbox_set_max.setChecked(false);
				             }
				           
						}
		            });
		              
		            // Commits the latest captured reading as the minimum and updates its label;
		            // the file is written only on OK.
		            button_set_min.setOnClickListener(new OnClickListener() 
		            {
						public void onClick(View v) 
						{
							text_min.setText("Minimum value:" + String.valueOf(valmin_tmp) + "\u00B0");
							ScreenOn_Portrait_min = valmin_tmp;
						}
		            });
		            
		            button_set_max.setOnClickListener(new OnClickListener() 
		            {
						public void onClick(View v) 
						{
							text_max.setText("Maximum value:" + String.valueOf(valmax_tmp) + "\u00B0");
							ScreenOn_Portrait_max = valmax_tmp;
						}
		            });

		            // The degree label always follows the bar, but the minimum itself changes only
		            // when the bar is not being driven by the sensor. The bar is kept at 5 or more
		            // and at most max minus min_difference: with max 80, a drag to 60 snaps to 50.
		            seekBar_min.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
					{
					    @Override
					    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
					    {
					        seekbar_v_min.setText(String.valueOf(progress) + "\u00B0");
					        if(!checkbox_set_min.isChecked())
					        {
						        ScreenOn_Portrait_min = progress;
					            text_min.setText("Minimum value:" + String.valueOf(progress) + "\u00B0");
					        }
					        if(progress < 5)
					        {
					        	seekBar.setProgress(5);
					        }
					        if(progress > (ScreenOn_Portrait_max - min_difference))
					        {
					        	seekBar.setProgress(ScreenOn_Portrait_max - min_difference);
					        }
					    }
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {}
					});
		            // Max bar: kept at 5 or more and at least min plus min_difference, so with min
		            // 10 a drag to 25 snaps to 40.
		            seekBar_max.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
					{
					    @Override
					    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
					    {
					        seekbar_v_max.setText(String.valueOf(progress) + "\u00B0");
					        if(!checkbox_set_max.isChecked())
					        {
						        ScreenOn_Portrait_max = progress;
						        text_max.setText("Maximum value:" + String.valueOf(progress) + "\u00B0");
					        }
					        if(progress < 5)
					        {
					        	seekBar.setProgress(5);
					        }
					        if(progress < (ScreenOn_Portrait_min + min_difference))
					        {
					        	seekBar.setProgress(ScreenOn_Portrait_min + min_difference);
					        }
					    }		
					    @Override
						public void onStartTrackingTouch(SeekBar seekBar) {}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {}
					});
					
					// Cancel writes nothing; the cached bounds are reloaded from the file the next
					// time the dialog opens.
					Button buttonCancel = (Button) dialog_p_orientation.findViewById(R.id.ButtonCancel);
					buttonCancel.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							UnRegisterSensor();
							dialog_p_orientation.cancel();
						}
					});
					// OK saves both bounds, stops the sensor and copies the bounds to a running
					// service.
					Button buttonOK = (Button) dialog_p_orientation.findViewById(R.id.ButtonOK);
					buttonOK.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							Save_Preset("ScreenOn_Portrait_min",ScreenOn_Portrait_min);
							Save_Preset("ScreenOn_Portrait_max",ScreenOn_Portrait_max);
							UnRegisterSensor();
				    		if(SimpleService.ServiceIsRunning)
				    		{
				    			SimpleService.ScreenOn_Portrait_min = ScreenOn_Portrait_min;
				    			SimpleService.ScreenOn_Portrait_max = ScreenOn_Portrait_max;
				    		}
							dialog_p_orientation.cancel();
						}
					});
					// Runs after Cancel, OK, Back or the configuration receiver, so the receiver
					// is unregistered and the sensor stopped on every close.
					dialog_p_orientation.setOnDismissListener(new OnDismissListener() 
					{
						@Override
						public void onDismiss(DialogInterface dialog) 
						{
							if(bReceiver != null)
							{
								unregisterReceiver(bReceiver);
							}
							UnRegisterSensor();
						}
					});
					dialog_p_orientation.show();
					
					return true;
				}
		      // Per-listener state: the receiver for the current open, the widgets, the last
		      // captured min and max readings, and the minimum gap of 30 degrees between the
		      // bounds.
		      BroadcastReceiver bReceiver;
		      TextView seekbar_v_min,text_min,seekbar_v_max,text_max;
		      SeekBar seekBar_min,seekBar_max;
              Button button_set_min,button_set_max;
              CheckBox checkbox_set_min,checkbox_set_max;
              int valmax_tmp,valmin_tmp,min_difference = 30;
              // Routes a sensor angle in degrees to whichever bound is being captured, limiting it
              // to 5 through 90 and then to the gap from the other bound. Example with max 80: an
              // angle of 42.6 moves the bar to 42 and records 43, while an angle of 62 is limited
              // to 50.
              private void Process_sensors(float y)
              {
            	        if(checkbox_set_min.isChecked())
            	        {
            	        	 if((y <= 90) && (y >= 5))
            	        	 {
            	        		 seekBar_min.setProgress((int)y);
                		         seekbar_v_min.setText(String.valueOf(Math.round(y)) + "\u00B0");
                			     valmin_tmp = Math.round(y);
            	        	 }
            	        	 if(y >= 90)
            	        	 {
            	        		seekBar_min.setProgress(90);
             		        	seekbar_v_min.setText("90\u00B0");  
             		        	valmin_tmp = 90;
            	        	 }
            	        	 if(y <= 5)
            	        	 {
	        	        		seekBar_min.setProgress(5);
	         		        	seekbar_v_min.setText("5\u00B0");  
	         		        	valmin_tmp = 5;
            	        	 }
            	        	 if(Math.round(y) > (ScreenOn_Portrait_max - min_difference))
      		        		{
      		        			seekBar_min.setProgress(ScreenOn_Portrait_max - min_difference);
      		        			seekbar_v_min.setText(String.valueOf(ScreenOn_Portrait_max - min_difference) + "\u00B0");
      			    	        valmin_tmp =ScreenOn_Portrait_max - min_difference;
      		        		}
            	        }
            	        else
            	        {
            	        	 // Any other call is for the max bar, since RegisterSensor is called
            	        	 // only after a checkbox is ticked; with min 10, an angle of 25 is
            	        	 // raised to 40.
            	        	 if((y <= 90) && (y >= 5))
            	        	 {
            	        		 seekBar_max.setProgress((int)y);
               		         seekbar_v_max.setText(String.valueOf(Math.round(y)) + "\u00B0");
               			     valmax_tmp = Math.round(y);
            	        	 }
            	        	 if(y >= 90)
            	        	 {
            	        		seekBar_max.setProgress(90);
             		        	seekbar_v_max.setText("90\u00B0");  
             		        	valmax_tmp = 90;
            	        	 }
            	        	 if(y <= 5)
            	        	 {
            	        		seekBar_max.setProgress(5);
             		        	seekbar_v_max.setText("5\u00B0");  
             		        	valmax_tmp = 5;
            	        	 }
            	        	 if(Math.round(y) < (ScreenOn_Portrait_min + min_difference))
     		        		{
     		        			seekBar_max.setProgress(ScreenOn_Portrait_min + min_difference);
     		        			seekbar_v_max.setText(String.valueOf(ScreenOn_Portrait_min + min_difference) + "\u00B0");
     			    	        valmax_tmp =ScreenOn_Portrait_min + min_difference;
     		        		}
            	        }
              }
              // Registers an orientation listener at the fastest rate. It reads
              // values[SensorManager.DATA_Y], the pitch, and negates it before Process_sensors so
              // the angles shown are positive. Setup errors are logged under TSC.
              private void RegisterSensor()
          	{
          		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
          		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
          		try
          		{
          		listener = new SensorEventListener() 
          		{
          			@Override
          			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
          			public void onSensorChanged(SensorEvent event) 
          			{
          				float y = event.values[SensorManager.DATA_Y];
          				Process_sensors(-1*y);
          			}

          		};

          		sensorManager.registerListener(listener,sensor,SensorManager.SENSOR_DELAY_FASTEST);
          		}
          		catch(Exception e)
          		{
          			Log.d("TSC", "Preferences.Portrait.RegisterSensor:" + e.toString());
          		}

          	}
              // Removes the listener from the sensor; the null check covers a dialog closed before
              // any capture started, and other errors are logged.
              private void UnRegisterSensor()
          	{
          		try
          		{
          		if(sensorManager != null)
      			{
      				sensorManager.unregisterListener(listener, sensor);
      			}	
          		}
          		catch(Exception e)
          		{
          			Log.d("TSC", "Preferences.Portrait.UnRegisterSensor:" + e.toString());
          		}
          	}
       });
      
      // Landscape twin of the portrait dialog: same flow and gap rules, but with the landscape
      // layout, keys and bounds, capture accepted only in landscape, and the roll angle read
      // instead of the negated pitch.
      Preference ScreenOn_l_orientation = findPreference("ScreenOn_landscape");
      ScreenOn_l_orientation.setOnPreferenceClickListener(new OnPreferenceClickListener() 
   	  {
				public boolean onPreferenceClick(Preference preference) 
				{
					
					final Dialog dialog_p_orientation = new Dialog(Preferences.this);
				    
					// Same receiver as in portrait: a configuration change dismisses the dialog,
					// and the dismiss listener unregisters it.
					bReceiver = new BroadcastReceiver() 
                    {
                        @Override
                        public void onReceive(Context context, Intent intent) 
                        {
                        	dialog_p_orientation.dismiss();
                        	Toast.makeText(context, "Dialog layout recreated, please restart the dialog!", Toast.LENGTH_LONG).show();
                        }

                    };
                    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
                    registerReceiver(bReceiver, intentFilter);

					dialog_p_orientation.setContentView(R.layout.dialog_l_orientation);
					dialog_p_orientation.setTitle("Landscape Orientation");
					dialog_p_orientation.setCancelable(true);
					
					seekbar_v_min = (TextView) dialog_p_orientation.findViewById(R.id.seekbarvalue_min);
			        checkbox_set_min = (CheckBox) dialog_p_orientation.findViewById(R.id.checkbox_set_min);
			        button_set_min = (Button) dialog_p_orientation.findViewById(R.id.button_set_min);
					text_min = (TextView) dialog_p_orientation.findViewById(R.id.text_min); 
					seekBar_min = (SeekBar)dialog_p_orientation.findViewById(R.id.seekbar_min);
					button_set_min.setEnabled(false);
					seekbar_v_max = (TextView) dialog_p_orientation.findViewById(R.id.seekbarvalue_max);
			        checkbox_set_max = (CheckBox) dialog_p_orientation.findViewById(R.id.checkbox_set_max);
			        button_set_max = (Button) dialog_p_orientation.findViewById(R.id.button_set_max);
					text_max = (TextView) dialog_p_orientation.findViewById(R.id.text_max); 
					seekBar_max = (SeekBar)dialog_p_orientation.findViewById(R.id.seekbar_max);
					button_set_max.setEnabled(false);
					
					// Landscape bounds use their own keys, with the same defaults of 10 and 80
					// degrees.
					ScreenOn_Landscape_min = Get_SharedPreference("ScreenOn_Landscape_min", 10);
					ScreenOn_Landscape_max = Get_SharedPreference("ScreenOn_Landscape_max", 80);
					
					seekBar_min.setProgress(ScreenOn_Landscape_min);
		            seekbar_v_min.setText(String.valueOf(ScreenOn_Landscape_min) + "\u00B0");
		            text_min.setText("Minimum value:" + String.valueOf(ScreenOn_Landscape_min) + "\u00B0");
					seekBar_max.setProgress(ScreenOn_Landscape_max);
		            seekbar_v_max.setText(String.valueOf(ScreenOn_Landscape_max) + "\u00B0");
		            text_max.setText("Maximum value:" + String.valueOf(ScreenOn_Landscape_max) + "\u00B0");
		              
		            checkbox_set_min.setOnClickListener(new OnClickListener() 
		            {
						public void onClick(View v) 
						{
				            // Capture is refused with a message unless the screen is in landscape.
				            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				            {
				            	if(checkbox_set_max.isChecked())
				            	{
				            		UnRegisterSensor();
				            		checkbox_set_max.setChecked(false);
				            		seekBar_max.setEnabled(true);
				            		seekBar_max.setProgress(ScreenOn_Landscape_max);
				            	}
								if(((CheckBox) v).isChecked())
								{
									button_set_min.setEnabled(true);
									seekBar_min.setEnabled(false);
									RegisterSensor();
								}
								else
								{
									button_set_min.setEnabled(false);
									seekBar_min.setEnabled(true);
									seekBar_min.setProgress(ScreenOn_Landscape_min);
									UnRegisterSensor();
								}
				            }
				            else
				            {
				            	Toast.makeText(getBaseContext(), R.string.sensor_msg_landscape, Toast.LENGTH_LONG).show();
				            	checkbox_set_min.setChecked(false);
				            }
						}
		            });
		             
		            checkbox_set_max.setOnClickListener(new OnClickListener() 
		            {
						public void onClick(View v) 
						{
				            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				            {
				            	if(checkbox_set_min.isChecked())
				            	{
				            		UnRegisterSensor();
				            		checkbox_set_min.setChecked(false);
				            		seekBar_min.setEnabled(true);
				            		seekBar_min.setProgress(ScreenOn_Landscape_min);
				            	}
								if(((CheckBox) v).isChecked())
								{
									button_set_max.setEnabled(true);
									seekBar_max.setEnabled(false);
									RegisterSensor();
								}
								else
								{
									button_set_max.setEnabled(false);
									seekBar_max.setEnabled(true);
									seekBar_max.setProgress(ScreenOn_Landscape_max);
									UnRegisterSensor();
								}
				            }
				            else
				            {
				            	Toast.makeText(getBaseContext(), R.string.sensor_msg_landscape, Toast.LENGTH_LONG).show();
				            	checkbox_set_max.setChecked(false);
				            }
				           
						}
		            });
		              
		            button_set_min.setOnClickListener(new OnClickListener() 
		            {
						public void onClick(View v) 
						{
							text_min.setText("Minimum value:" + String.valueOf(valmin_tmp) + "\u00B0");
							ScreenOn_Landscape_min = valmin_tmp;
						}
		            });
		            
		            button_set_max.setOnClickListener(new OnClickListener() 
		            {
						public void onClick(View v) 
						{
							text_max.setText("Maximum value:" + String.valueOf(valmax_tmp) + "\u00B0");
							ScreenOn_Landscape_max = valmax_tmp;
						}
		            });

		            // Same clamping as the portrait min bar, against the landscape maximum.
		            seekBar_min.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
					{
					    @Override
					    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
					    {
					        seekbar_v_min.setText(String.valueOf(progress)+ "\u00B0");
					        if(!checkbox_set_min.isChecked())
					        {
						        ScreenOn_Landscape_min = progress;
					            text_min.setText("Minimum value:" + String.valueOf(progress) + "\u00B0");
					        }
					        if(progress < 5)
					        {
					        	seekBar.setProgress(5);
					        }
					        if(progress > (ScreenOn_Landscape_max - min_difference))
					        {
					        	seekBar.setProgress(ScreenOn_Landscape_max - min_difference);
					        }
					    }
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {}
					});
		            // Same clamping as the portrait max bar, against the landscape minimum.
		            seekBar_max.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
					{
					    @Override
					    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
					    {
					        seekbar_v_max.setText(String.valueOf(progress)+ "\u00B0");
					        if(!checkbox_set_max.isChecked())
					        {
						        ScreenOn_Landscape_max = progress;
						        text_max.setText("Maximum value:" + String.valueOf(progress) + "\u00B0");
					        }
					        if(progress < 5)
					        {
					        	seekBar.setProgress(5);
					        }
					        if(progress < (ScreenOn_Landscape_min + min_difference))
					        {
					        	seekBar.setProgress(ScreenOn_Landscape_min + min_difference);
					        }
					    }		
					    @Override
						public void onStartTrackingTouch(SeekBar seekBar) {}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {}
					});
						
					Button buttonCancel = (Button) dialog_p_orientation.findViewById(R.id.ButtonCancel);
					buttonCancel.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							UnRegisterSensor();
							dialog_p_orientation.cancel();
						}
					});
					Button buttonOK = (Button) dialog_p_orientation.findViewById(R.id.ButtonOK);
					buttonOK.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							// Saves under the landscape keys and copies the bounds to the
							// service's landscape fields.
							Save_Preset("ScreenOn_Landscape_min",ScreenOn_Landscape_min);
							Save_Preset("ScreenOn_Landscape_max",ScreenOn_Landscape_max);
							UnRegisterSensor();
				    		if(SimpleService.ServiceIsRunning)
				    		{
				    			SimpleService.ScreenOn_Landscape_min = ScreenOn_Landscape_min;
				    			SimpleService.ScreenOn_Landscape_max = ScreenOn_Landscape_max;
				    		}
							dialog_p_orientation.cancel();
						}
					});
					dialog_p_orientation.setOnDismissListener(new OnDismissListener() 
					{
						@Override
						public void onDismiss(DialogInterface dialog) 
						{
							if(bReceiver != null)
							{
								unregisterReceiver(bReceiver);
							}
							UnRegisterSensor();
						}
					});
					dialog_p_orientation.show();
					
					return true;
				}
		      BroadcastReceiver bReceiver;
		      TextView seekbar_v_min,text_min,seekbar_v_max,text_max;
		      SeekBar seekBar_min,seekBar_max;
              Button button_set_min,button_set_max;
              CheckBox checkbox_set_min,checkbox_set_max;
              int valmax_tmp,valmin_tmp,min_difference = 30;
              // Same routing and limits as the portrait version, checked against the landscape
              // bounds.
              private void Process_sensors(float y)
              {
            	        if(checkbox_set_min.isChecked())
            	        {
            	        	 if((y <= 90) && (y >= 5))
            	        	 {
            	        		 seekBar_min.setProgress((int)y);
                		         seekbar_v_min.setText(String.valueOf(Math.round(y)) + "\u00B0");
                			     valmin_tmp = Math.round(y);
            	        	 }
            	        	 if(y >= 90)
            	        	 {
            	        		seekBar_min.setProgress(90);
             		        	seekbar_v_min.setText("90\u00B0");  
             		        	valmin_tmp = 90;
            	        	 }
            	        	 if(y <= 5)
            	        	 {
	        	        		seekBar_min.setProgress(5);
	         		        	seekbar_v_min.setText("5\u00B0");  
	         		        	valmin_tmp = 5;
            	        	 }
            	        	 if(Math.round(y) > (ScreenOn_Landscape_max - min_difference))
      		        		{
      		        			seekBar_min.setProgress(ScreenOn_Landscape_max - min_difference);
      		        			seekbar_v_min.setText(String.valueOf(ScreenOn_Landscape_max - min_difference) + "\u00B0");
      			    	        valmin_tmp =ScreenOn_Landscape_max - min_difference;
      		        		}
            	        }
            	        else
            	        {
            	        	 if((y <= 90) && (y >= 5))
            	        	 {
            	        		 seekBar_max.setProgress((int)y);
               		         seekbar_v_max.setText(String.valueOf(Math.round(y)) + "\u00B0");
               			     valmax_tmp = Math.round(y);
            	        	 }
            	        	 if(y >= 90)
            	        	 {
            	        		seekBar_max.setProgress(90);
             		        	seekbar_v_max.setText("90\u00B0");  
             		        	valmax_tmp = 90;
            	        	 }
            	        	 if(y <= 5)
            	        	 {
            	        		seekBar_max.setProgress(5);
             		        	seekbar_v_max.setText("5\u00B0");  
             		        	valmax_tmp = 5;
            	        	 }
            	        	 if(Math.round(y) < (ScreenOn_Landscape_min + min_difference))
     		        		{
     		        			seekBar_max.setProgress(ScreenOn_Landscape_min + min_difference);
     		        			seekbar_v_max.setText(String.valueOf(ScreenOn_Landscape_min + min_difference) + "\u00B0");
     			    	        valmax_tmp =ScreenOn_Landscape_min + min_difference;
     		        		}
            	        }
              }
              // Reads values[SensorManager.DATA_Z], the roll of the orientation sensor, and passes
              // it on unchanged.
              private void RegisterSensor()
          	{
          		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
          		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
          		try
          		{
          		listener = new SensorEventListener() 
          		{
          			@Override
          			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
          			public void onSensorChanged(SensorEvent event) 
          			{
          				float y = event.values[SensorManager.DATA_Z];
          				Process_sensors(y);
          			}

          		};

          		sensorManager.registerListener(listener,sensor,SensorManager.SENSOR_DELAY_FASTEST);
          		}
          		catch(Exception e)
          		{
          			Log.d("TSC", "Preferences.Landscape.RegisterSensor:" + e.toString());
          		}

          	}
              private void UnRegisterSensor()
          	{
          		try
          		{
          		if(sensorManager != null)
      			{
      				sensorManager.unregisterListener(listener, sensor);
      			}	
          		}
          		catch(Exception e)
          		{
          			Log.d("TSC", "Preferences.Landscape.UnRegisterSensor:" + e.toString());
          		}
          	}
       });
    }

    /**
     * getPrefs runs on every start, after onCreate has built AppPrefs, so the cached fields and
     * the service state are refreshed each time the screen becomes visible.
     */
    @Override
    protected void onStart() 
    {
    	super.onStart();
        getPrefs();
    }
    /**
     * Only defers to the superclass; each dialog commits its own changes, so nothing is saved
     * here.
     */
    @Override
    protected void onPause() 
    {
    	super.onPause();
    }
    
    /**
     * Writes a boolean through the given context rather than this activity, so it can be called
     * with any context; commit writes synchronously.
     */
    public void Set_SharedPreference(String Preference,boolean value,Context context)
	{
		  SharedPreferences customSharedPreference = context.getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE); 
		  SharedPreferences.Editor editor = customSharedPreference.edit();
		  editor.putBoolean(Preference, value);
		  editor.commit();
	}
    /**
     * Reads an int from the shared file, returning default_value when the key is missing.
     */
    private int Get_SharedPreference(String Preference,int default_value)
	{
    		SharedPreferences mySharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE);
      	  return mySharedPreferences.getInt(Preference, default_value);
	}
    /**
     * Reads a string from the shared file; the serialized lists are loaded through this.
     */
    private String Get_StringSharedPreference(String Preference,String default_value)
   	{
       		SharedPreferences mySharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE);
         	  return mySharedPreferences.getString(Preference, default_value);
   	}
    /**
     * Loads the cached fields with their defaults: brightness -2 (auto), filter level 50, color
     * black, interval 10 and times 0000. Then it starts the service if it is enabled but not
     * running, or stops it if it is disabled but running.
     */
    private void getPrefs() 
    {
		SharedPreferences mySharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE);
        BrVal = mySharedPreferences.getInt("DefaultBrightness", -2);
        ScreenFilterVal = mySharedPreferences.getInt("FilterBrightness", 50);
        GlobalFilter = mySharedPreferences.getBoolean("GlobalFilter", false);
        ScreenFilter_Schedule = mySharedPreferences.getBoolean("ScreenFilter_Schedule", false);
        sFROM = mySharedPreferences.getString("sFROM", "0000");
		sTO = mySharedPreferences.getString("sTO", "0000");
		FilterColor= mySharedPreferences.getInt("FilterColor", Color.BLACK);
		CheckIntervalValue= mySharedPreferences.getInt("CheckIntervalValue", 10);
        
    	if(AppPrefs.Get_ServiceEnabled_Pref(con))
    	{
    		if(!SimpleService.ServiceIsRunning)
    		{
    			startService(new Intent(Preferences.this,SimpleService.class));
    		}
    	}
    	else
    	{
    		if(SimpleService.ServiceIsRunning)
    		{
    			stopService(new Intent(Preferences.this,SimpleService.class));
    		}
    	}
    }
    /**
     * Rounds half up to two decimals; new BigDecimal(double) takes the exact binary value, so
     * 100/255*100 = 39.2156... becomes 39.22.
     */
    double roundTwoDecimals(double d) {
    	   return new BigDecimal(d).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    	}
    /**
     * Leaving the screen finishes it, so the next visit runs onCreate again and rebuilds every
     * listener.
     */
    @Override
	protected void onStop() 
    {
		super.onStop();
		finish();
	}
    /**
     * Writes one int to the shared file and commits; used for presets, the applied filter level
     * and the orientation bounds.
     */
    private void Save_Preset(String Preset,int Value) 
    {
		SharedPreferences customSharedPreference = getSharedPreferences(SHARED_PREFS_FILE, Activity.MODE_PRIVATE); 
        SharedPreferences.Editor editor = customSharedPreference.edit();
       	editor.putInt(Preset, Value);
        editor.commit();
    }
    /**
     * True when s parses as an int. Empty text, null and letters give false, while -3 and 007 give
     * true, so the check is about syntax, not range.
     */
    private boolean isNum(String s)
	{
		boolean ret_val = false;
		try
		{
			Integer.parseInt(s);
			ret_val = true;
		}
		catch(NumberFormatException e)
		{}
		return ret_val;	
	}
    /**
     * Pads to two digits: 7 gives 07 and 13 stays 13, so sFROM and sTO stay four characters for
     * hours and minutes below 100.
     */
    private static String pad(int c) {
		if (c >= 10)
		   return String.valueOf(c);
		else
		   return "0" + String.valueOf(c);
	}
    /**
     * Registers the calibration light listener at the fastest rate. Each reading is shown as is,
     * stored truncated to an int (312.8 becomes 312) and enables the OK button, so value_sensor
     * and buttonOK must be set by the calibration dialog before the first callback. Failures are
     * logged and reported in a Toast.
     */
    public void RegisterLightSensor() 
    {
	  	try
	  	{
		  	sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		  	light_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		  	
		  		light_listener = new SensorEventListener() 
		  		{
					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		
					@Override
					public void onSensorChanged(SensorEvent event) 
					{
						value_sensor.setText(String.valueOf(event.values[0]));
						light_sensor_val  =(int) event.values[0];
						buttonOK.setEnabled(true);
					}
		  		};
		  		
		  		sensorManager.registerListener(light_listener, light_sensor, SensorManager.SENSOR_DELAY_FASTEST);
	  	}
	  	catch(Exception e)
		  {
		  	Log.d("TSC", "Preferences:RegisterLightSensor:" +e.toString(),e);
		  	Toast.makeText(getBaseContext(), "Error, could not register the Light Sensor!", Toast.LENGTH_LONG).show();
		  }  
    }
    /**
     * unregisterListener with only the listener removes it from every sensor it was registered
     * for; errors, such as no manager having been created yet, are only logged.
     */
    public void UnRegisterLightSensor() 
    {
    	try
	  	{
			sensorManager.unregisterListener(light_listener);
	  	}
	  	catch(Exception e)
		  {
		  	Log.d("TSC", "Preferences:UnRegisterLightSensor:" +e.toString(),e);
		  }  
    }
  
    
    //LIGHT SENSOR DYN
    public void RegisterLightSensor_dyn() 
    {
	  	// Registers the acquisition light listener on its own manager at the fastest rate. Each
	  	// reading shows a Toast, updates the label and is rounded to an int, so 39.6 becomes 40. A
	  	// level not yet listed is appended with filter -1, both lists are copied to a running
	  	// service and the comma list is rebuilt; levels stay in arrival order, not sorted.
	  	try
	  	{
		  	sensorManager_dyn = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		  	light_sensor_dyn = sensorManager_dyn.getDefaultSensor(Sensor.TYPE_LIGHT);
		  	
		  		light_listener_dyn = new SensorEventListener() 
		  		{
					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		
					@Override
					public void onSensorChanged(SensorEvent event) 
					{


						Toast.makeText(getBaseContext(), "Light:"+ String.valueOf(event.values[0]), Toast.LENGTH_LONG).show();	
						value_sensor.setText(String.valueOf(event.values[0]));
						light_sensor_val = Math.round(event.values[0]);
						
						// Record each new light level once, with an unset filter value
						 	if (!light_values_list.contains(String.valueOf(light_sensor_val)))
						    {
								 light_values_list.add(String.valueOf(light_sensor_val));
								 dyn_filter_values_list.add("-1");
								if(SimpleService.ServiceIsRunning)
								{
									IService = SimpleService.getIService();
									IService.dyn_filter_values_list.clear();
									IService.light_values_list.clear();
									IService.dyn_filter_values_list.addAll(dyn_filter_values_list);
									IService.light_values_list.addAll(light_values_list);
								}
								String values_aquired_text = null;
								for (int i=0;i<light_values_list.size();i++)
								{
									if(values_aquired_text != null)
									{
										values_aquired_text += "," + light_values_list.get(i);				
									}
									else
									{
										values_aquired_text =  light_values_list.get(i);	
									}
								}
								values_aquired.setText(values_aquired_text);

						    }
					}
					
		  		};
		  		
		  		sensorManager_dyn.registerListener(light_listener_dyn, light_sensor_dyn, SensorManager.SENSOR_DELAY_FASTEST);
	  	}
	  	catch(Exception e)
		  {
		  	Log.d("TSC", "Preferences:RegisterLightSensorDyn:" +e.toString(),e);
		  	Toast.makeText(getBaseContext(), "Error, could not register the Light Sensor!", Toast.LENGTH_LONG).show();
		  }  
    }
    /**
     * Removes the acquisition listener from every sensor; errors are only logged.
     */
    public void UnRegisterLightSensor_dyn() 
    {
    	try
	  	{
			sensorManager_dyn.unregisterListener(light_listener_dyn);
	  	}
	  	catch(Exception e)
		  {
		  	Log.d("TSC", "Preferences:UnRegisterLightSensorDyn:" +e.toString(),e);
		  }  
    }
   
}
