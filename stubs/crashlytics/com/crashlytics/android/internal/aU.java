// Stand-in for the crash-reporting SDK, compiled so ActivityCheck builds. It sends nothing anywhere.
package com.crashlytics.android.internal;

/** The data of one crash report. */
public class aU {
    public String c;
}
