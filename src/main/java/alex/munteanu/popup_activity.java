/*
 * Short-lived activity that applies a brightness level passed in its intent extras, switching the
 * system to automatic or manual brightness mode, and closes itself about a second later. A manual
 * level is written both to the system setting and to this window's attributes.
 */
package alex.munteanu;

import alex.munteanu.totalscreencontrol.R;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class popup_activity extends Activity{
	
	private static final String SCREEN_BRIGHTNESS_MODE = "screen_brightness_mode"; 
	private static final int SCREEN_BRIGHTNESS_MODE_MANUAL = 0; 
	private static final int SCREEN_BRIGHTNESS_MODE_AUTOMATIC = 1;

	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.popup_activity);

	    // A missing BrightnessLevel extra reads as 0 from getInt and takes the manual path with
	    // brightness 0; getExtras() itself must not be null.
	    Bundle theBundle = getIntent().getExtras();		
		int BrightnessLevel = theBundle.getInt("BrightnessLevel");
		
		ContentResolver cRes = getContentResolver();
		// -2 requests automatic brightness
		if (BrightnessLevel == -2) 
        {
			Settings.System.putInt(cRes, SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }else{
			Settings.System.putInt(cRes, SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_MANUAL);
        	Settings.System.putInt(cRes, Settings.System.SCREEN_BRIGHTNESS, BrightnessLevel); 
    		WindowManager.LayoutParams lp = getWindow().getAttributes(); 
    		// Window brightness takes a fraction from 0 to 1, so dividing by 255.0 maps the
    		// setting's scale onto it; for example 128 gives about 0.502.
    		lp.screenBrightness = (float) (BrightnessLevel/255.0); 
    		getWindow().setAttributes(lp);
        }
		
        // The first run comes after 1000 ms. The timer cancels itself then, so the 2500 ms period
        // never repeats, finish() runs once and the timer's thread ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask(){
        	
            @Override
            public void run(){
            	timer.cancel();

            	popup_activity.this.finish();
            }
        }, 1000, 2500);
	}
}
