/*
 * Forwards the system screen-off and screen-on broadcasts to the running service by calling its
 * ScreenOff_action or ScreenOn_action, and logs under the TSC tag when the service has debugging
 * on; other actions are ignored.
 */
package alex.munteanu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/*-------------------------------------------------------------------
 * Screen Receiver
 *-------------------------------------------------------------------*/

class ScreenReceiver extends BroadcastReceiver
{

	public static boolean wasScreenOn	= true;

	public SimpleService	IService;
	@Override
	public void onReceive(Context context, Intent intent)
	{

		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
		{
			// ServiceIsRunning is checked first so getIService is reached only while the service
			// runs; when it is stopped the broadcast is dropped.
			if (SimpleService.ServiceIsRunning)
			{
				IService=SimpleService.getIService();								
				IService.ScreenOff_action();								

				if (IService.DebugEnabled)
				{
					 Log.d("TSC", "Screen OFF");
				}
			}
		}
		else
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				if (SimpleService.ServiceIsRunning)
				{
					
					IService=SimpleService.getIService();					
					IService.ScreenOn_action();					
					
					if (IService.DebugEnabled)
					{
						 Log.d("TSC", "Screen ON");
					}					
				}
			}
	}
}
