/*
 * Small-layout updater base that uses the shared controls unchanged and has no extra views.
 */
package com.ixrelin.retune.ui.widgets.homescreen;

import android.content.Context;

public abstract class SmallHomeScreenUpdater extends BaseHomescreenWidgetUpdater {
	public SmallHomeScreenUpdater(Context context) {
		super(context);
	}
}
