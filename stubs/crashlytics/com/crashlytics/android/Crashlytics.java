// Stand-in for the crash-reporting SDK, compiled so ActivityCheck builds. It sends nothing anywhere.
package com.crashlytics.android;

import android.app.Activity;
import android.app.Application;

import com.crashlytics.android.internal.v;

public final class Crashlytics {

    private static Crashlytics instance;

    /**
     * Starts once: remembers the instance and has v follow the current Activity.
     */
    public static synchronized void start(Application application) {
        if (instance == null) {
            instance = new Crashlytics();
            application.registerActivityLifecycleCallbacks(v.a());
        }
    }

    /** Whether to ask the user before a report goes; nothing is ever sent, so never. */
    boolean j() {
        return false;
    }

    /** Would ask the user on the Activity; with nothing sent, the report just goes on. */
    static Object access$3300(Crashlytics crashlytics, Activity activity, String data) {
        return true;
    }
}
