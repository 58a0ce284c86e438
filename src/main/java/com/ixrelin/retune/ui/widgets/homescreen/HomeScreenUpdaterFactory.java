/*
 * Maps a widget class to a new updater for its dark or light, large or small variant. The instance
 * overload uses the runtime class. Matching is by exact class identity, so a subclass of a listed
 * widget, or any other class, returns null and callers must handle that.
 */
package com.ixrelin.retune.ui.widgets.homescreen;

import android.content.Context;

import com.ixrelin.retune.ui.widgets.homescreen.dark.DarkLargeHomeScreenUpdater;
import com.ixrelin.retune.ui.widgets.homescreen.dark.DarkLargeHomeScreenWidget;
import com.ixrelin.retune.ui.widgets.homescreen.dark.DarkSmallHomeScreenUpdater;
import com.ixrelin.retune.ui.widgets.homescreen.dark.DarkSmallHomeScreenWidget;
import com.ixrelin.retune.ui.widgets.homescreen.light.LightLargeHomeScreenUpdater;
import com.ixrelin.retune.ui.widgets.homescreen.light.LightLargeHomeScreenWidget;
import com.ixrelin.retune.ui.widgets.homescreen.light.LightSmallHomeScreenUpdater;
import com.ixrelin.retune.ui.widgets.homescreen.light.LightSmallHomeScreenWidget;

public class HomeScreenUpdaterFactory {

	public static BaseHomescreenWidgetUpdater getUpdater(Context context, BaseHomeScreenWidget widget) {
		return getUpdater(context, widget.getClass());
	}
	
	/**
	 * Every call constructs a new updater; none are cached or shared.
	 */
	public static BaseHomescreenWidgetUpdater getUpdater(Context context, Class<? extends BaseHomeScreenWidget> widget) {
		BaseHomescreenWidgetUpdater updater = null;
		
		if ( widget == DarkLargeHomeScreenWidget.class ) {
			updater = new DarkLargeHomeScreenUpdater(context);
		}
		else if ( widget == DarkSmallHomeScreenWidget.class ) {
			updater = new DarkSmallHomeScreenUpdater(context);
		}
		else if ( widget == LightLargeHomeScreenWidget.class ) {
			updater = new LightLargeHomeScreenUpdater(context);
		}
		else if ( widget == LightSmallHomeScreenWidget.class ) {
			updater = new LightSmallHomeScreenUpdater(context);
		}
		
		return updater;
	}
	
}
