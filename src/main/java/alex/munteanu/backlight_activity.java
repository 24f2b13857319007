/*
 * Sets the window's buttonBrightness from the launching intent's extra, then uses a background
 * Timer to finish itself one second later.
 */
package alex.munteanu;

import alex.munteanu.totalscreencontrol.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Applies the "dimButtons" extra as the button backlight brightness, then closes itself. 0 turns
 * the backlight off; -1 hands it back to the system.
 */
public class backlight_activity extends Activity{

	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.backlight_activity);

	    Bundle theBundle = getIntent().getExtras();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The extra is applied as read; Bundle.getInt gives 0 when the key is absent.
		lp.buttonBrightness = theBundle.getInt("dimButtons");
		getWindow().setAttributes(lp);

        Timer timer = new Timer();
        // The delay runs on the Timer's own thread, not the main looper.
        timer.schedule(new TimerTask(){

            @Override
            public void run(){
            	backlight_activity.this.finish();
            }
        }, 1000);
	}
}
