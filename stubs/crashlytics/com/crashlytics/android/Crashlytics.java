// Stand-in for the crash-reporting SDK: ActivityCheck builds against it and a crash passes through it. It sends nothing anywhere.
package com.crashlytics.android;

import android.app.Activity;
import android.app.Application;

import com.crashlytics.android.internal.aU;
import com.crashlytics.android.internal.v;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Crashlytics {

    private static Crashlytics instance;

    /**
     * Starts once: remembers the instance, has v follow the current Activity and puts its own
     * uncaught-exception handler in front of the one already set. A crash's stack trace goes as
     * aU data through ActivityCheck, then the exception goes on to the kept handler.
     */
    public static synchronized void start(Application application) {
        if (instance == null) {
            instance = new Crashlytics();
            application.registerActivityLifecycleCallbacks(v.a());
            final Thread.UncaughtExceptionHandler kept = Thread.getDefaultUncaughtExceptionHandler();
            final ActivityCheck check = new ActivityCheck(instance);
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable error) {
                    StringWriter trace = new StringWriter();
                    error.printStackTrace(new PrintWriter(trace));
                    aU data = new aU();
                    data.c = trace.toString();
                    check.a(data);
                    if (kept != null) {
                        kept.uncaughtException(thread, error);
                    }
                }
            });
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
