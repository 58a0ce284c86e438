// Stand-in for the crash-reporting SDK, compiled so ActivityCheck builds. It sends nothing anywhere.
package com.crashlytics.android.internal;

public interface aR {
    Object a(aU data);
}
