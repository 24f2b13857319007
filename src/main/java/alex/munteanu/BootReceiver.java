/*
 * Runs on every broadcast it receives, whatever the intent says. It builds a Prefs over the
 * context and starts SimpleService with an explicit intent only when both settings read true.
 */
package alex.munteanu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the service once the device has booted, when "AutoStart" and "EnableService" are both on.
 */
public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Prefs prefs = new Prefs(context);
		if (prefs.Get_StartAtBoot(context) && prefs.Get_ServiceEnabled_Pref(context))
		{
			context.startService(new Intent(context, SimpleService.class));
		}
	}
}
