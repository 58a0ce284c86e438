// Stand-in for the crash-reporting SDK, compiled so ActivityCheck builds. It sends nothing anywhere.
package com.crashlytics.android.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Follows the resumed Activity. */
public class v implements Application.ActivityLifecycleCallbacks {

    private static final v instance = new v();
    private Activity current;

    public static v a() {
        return instance;
    }

    /** The current Activity, or null. */
    public Activity e() {
        return current;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (current == activity) {
            current = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
