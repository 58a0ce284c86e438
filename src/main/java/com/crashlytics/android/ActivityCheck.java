package com.crashlytics.android;

import android.app.Activity;

import com.crashlytics.android.internal.aR;
import com.crashlytics.android.internal.aU;
import com.crashlytics.android.internal.v;

/**
 * Checks the current Activity before handing the crash data to Crashlytics.
 */
final class ActivityCheck implements aR {

    private Crashlytics crashlytics;

    ActivityCheck(Crashlytics crashlytics){
        this.crashlytics = crashlytics;
    }

	/**
	 * Passes the crash data to Crashlytics when there is a usable current Activity,
	 * otherwise returns true.
	 */
	@Override
	public Object a(aU data) {
		// Check if there is a current Activity that is not finishing
        Activity activity = v.a().e();
		// Every path except the handoff returns true, so the caller gets true whenever there is no
		// usable Activity or nothing is passed on.
		if (activity != null && !activity.isFinishing()) {

            if(crashlytics.j())
                return Crashlytics.access$3300(crashlytics, activity, data.c);
            else
                return true;
		}

		return true;
	}

};
