/*
 * Base activity that applies a theme chosen from the default shared preferences. It also keeps the
 * screen on while charging when the subclass enables screen lock. The theme and dark flag are set
 * before the parent onCreate, so the drawer picks matching icons. Between onResume and onPause it
 * listens for battery changes, updates FLAG_KEEP_SCREEN_ON and reports itself to
 * NotificationEmitter as a foreground activity. The receiver and the emitter calls are paired
 * across those two callbacks.
 */
package com.ixrelin.library.ui.components.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixrelin.library.helpers.PowerInformation;
import com.ixrelin.library.notifications.NotificationEmitter;

public abstract class SharedBaseActivity extends DialogHandlerActivity {
	
	private boolean isCurrentActivity = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		int themeResourceId = this.getThemeResourceId(sharedPrefs);
		
		if (this.isDarkTheme(sharedPrefs)) {
			isDarkTheme = true;
		}
		
		// setTheme must come before super.onCreate so the theme applies to the views created
		// there.
		this.setTheme(themeResourceId);
		super.onCreate(savedInstanceState);
		
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		// Both the decor view and the window background are removed, so the content has to draw
		// its own background.
		decor.setBackgroundDrawable(null);
		getWindow().setBackgroundDrawable(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.isCurrentActivity = true;
		
		// Register battery receiver
		this.registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		// The flag is cleared first so one left over from an earlier resume does not stay when the
		// setting is off or power is gone.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		boolean isScreenLockEnabled = this.isScreenLockEnabled();
		
		if (isScreenLockEnabled) {
			if (PowerInformation.isConnectedToPower(this)) {
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		
		// Notify the notification handler that this activity is in the foreground
		NotificationEmitter.getInstance().addForegroundActivity();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		this.isCurrentActivity = false;
		
		// Unregister battery receiver
		this.unregisterReceiver(batteryReceiver);
		
		// Notify notification handler that this activity is no longer in the foreground
		NotificationEmitter.getInstance().removeForegroundActivity();
	}
	
	/**
	 * True only between onResume and onPause.
	 */
	public boolean isCurrentActivity() {
		return this.isCurrentActivity;
	}
	
	// ABSTRACT
	
	protected abstract int getThemeResourceId(SharedPreferences sharedPreferences);
	protected abstract boolean isDarkTheme(SharedPreferences sharedPreferences);
	
	/**
	 * This is checked on every resume and every battery broadcast, so a changed setting takes
	 * effect without a restart.
	 */
	protected abstract boolean isScreenLockEnabled();
	
	// PRIVATE
	
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	boolean isConnectedToPower = false;
        	boolean screenLockIsEnabled = SharedBaseActivity.this.isScreenLockEnabled();
        	
        	// EXTRA_PLUGGED is 0 on battery and positive for any plug source, so any positive
        	// value counts as connected; a missing extra defaults to 0.
        	int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            if (plugged > 0) {
            	isConnectedToPower = true;
            }
            
            if (screenLockIsEnabled && isConnectedToPower) {
            	SharedBaseActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
            	SharedBaseActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    };
    
}
