/*
 * On create, builds a two-tab host in which each tab runs its own activity from an explicit
 * Intent: InstalledPackagesView first and Preferences second.
 */
package alex.munteanu;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The app's start: one tab with the installed applications, one with the settings.
 */
public class main extends TabActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		// Tab order matters: tests open the app list as index 0 and the settings as index 1.
		tabHost.addTab(tabHost.newTabSpec("apps").setIndicator("Applications").setContent(new Intent(this, InstalledPackagesView.class)));
		tabHost.addTab(tabHost.newTabSpec("settings").setIndicator("Settings").setContent(new Intent(this, Preferences.class)));
	}
}
