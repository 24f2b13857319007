/*
 * Reads the app's settings from the default SharedPreferences. The constructor loads three flags
 * into fields once. Each Get_ method reads its key again on every call, stores the result in the
 * matching field and returns it, so a getter reflects the latest saved value and the field holds
 * the last value read.
 */
package alex.munteanu;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs extends Preferences
{
	private boolean	ServiceEnabled_Pref;
	private boolean	ShowNotification_Pref;
	private boolean	DebugEnabled;
	private boolean	ShowPopupMsg;
	private boolean	StartAtBoot;
	private boolean	ScreenOn_sensor;
	private boolean	RangeMirror;
	public boolean	DefBrightReturn;
	public int		DefaultBrightness;

	/**
	 * Returns true when the EnableService key has never been saved.
	 */
	public boolean Get_ServiceEnabled_Pref(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);		
		ServiceEnabled_Pref = prefs.getBoolean("EnableService", true);
		return ServiceEnabled_Pref;
	}

	public boolean Get_ShowNotification_Pref(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);		
		ShowNotification_Pref = prefs.getBoolean("ShowNotification", true);
		return ShowNotification_Pref;
	}

	/**
	 * Unlike the service and notification flags, debug logging and the ShowText popup default to
	 * false when unset.
	 */
	public boolean Get_DebugEnabled(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);		
		DebugEnabled = prefs.getBoolean("DebugEnabled", false);
		return DebugEnabled;
	}

	public boolean Get_ShowPopupMsg(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);		
		ShowPopupMsg = prefs.getBoolean("ShowText", false);
		return ShowPopupMsg;
	}

	public boolean Get_StartAtBoot(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);		
		StartAtBoot = prefs.getBoolean("AutoStart", true);
		return StartAtBoot;
	}
	
	/**
	 * The constructor also loads this key, so the public field is set even before this getter
	 * runs.
	 */
	public boolean Get_DefBrightReturn(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);		
		DefBrightReturn = prefs.getBoolean("DefBrightReturn", true);
		return DefBrightReturn;
	}	
	
	public boolean Get_ScreenOn_sensor(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);		
		ScreenOn_sensor = prefs.getBoolean("ScreenOn_sensor", false);
		return ScreenOn_sensor;
	}	
	
	public boolean Get_RangeMirror(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);		
		RangeMirror = prefs.getBoolean("RangeMirror", true);
		return RangeMirror;
	}
	
	/**
	 * Only EnableService, ShowNotification and DefBrightReturn are read here; the other boolean
	 * fields stay false until their getters are called.
	 */
	public Prefs(Context con)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		ServiceEnabled_Pref = prefs.getBoolean("EnableService", true);
		ShowNotification_Pref = prefs.getBoolean("ShowNotification", true);
		DefBrightReturn = prefs.getBoolean("DefBrightReturn", true);
	}
}
