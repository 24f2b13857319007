/*
 * A Robolectric shadow that turns AppWidgetManager's provider-wide update into the per-id update,
 * applied to every id bound to that provider.
 */
package alex.munteanu;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part that Robolectric leaves out: an update for a provider reaches every
 * widget of that provider.
 */
@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager
{
	/**
	 * The real manager behind this shadow; its getAppWidgetIds and per-id updateAppWidget do the
	 * work.
	 */
	@RealObject
	private AppWidgetManager	manager;

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views)
	{
		// Looks up the ids for this provider on every call, so a widget bound later also receives
		// the views.
		manager.updateAppWidget(manager.getAppWidgetIds(provider), views);
	}
}
