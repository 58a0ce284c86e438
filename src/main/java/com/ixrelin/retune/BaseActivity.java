/*
 * Shared base for the app's activities, reading theme and screen-lock settings from shared
 * preferences; the "useTheme" value defaults to "Light", and the screen lock defaults to off.
 */
package com.ixrelin.retune;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixrelin.library.ui.components.activities.SharedBaseActivity;

public class BaseActivity extends SharedBaseActivity
{
	//region Support Methods
	protected boolean isDarkTheme(SharedPreferences preferences)
	{
		// Any stored value other than exactly "Light" counts as dark, while a missing key counts
		// as light.
		return !preferences.getString("useTheme", "Light").equals("Light");
	}

	protected boolean isScreenLockEnabled()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("screenLock", false);
	}

	protected int getThemeResourceId(final SharedPreferences sharedPrefs)
	{
		return RetuneApplication.getThemeResource(sharedPrefs.getString("useTheme", "Light"));
	}
	//endregion
}
