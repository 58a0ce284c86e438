package com.ixrelin.retune;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part under Robolectric: the device's Wi-Fi address is this machine (127.0.0.1), the
 * activities and services the app starts, stops and binds are created, driven and destroyed as the
 * system would, and the main looper runs. Used by the start command and by the tests.
 */
public class RetuneHost {

    /** The host that serves the app's binds, see ShadowHostContext. */
    static RetuneHost active;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The intents the app started for other apps (e.g. links to view), in order. */
    public final List<Intent> leftApp = new ArrayList<>();

    public RetuneHost() {
        active = this;
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        power(false);
    }

    /** The device runs on battery or is plugged in, as its sticky ACTION_BATTERY_CHANGED tells. */
    public void power(boolean plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app's launcher activity and runs the host until it settles. */
    public Activity launch() {
        return start(new Intent(app, RetuneAndroidActivity.class));
    }

    /** Starts an activity as the system would and runs the host until it settles. */
    public Activity start(Intent intent) {
        pauseTop();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        activities.add(controller);
        controller.setup();
        step();
        return current();
    }

    /** The user goes to the home screen: the activity in front pauses and stops. */
    public void home() {
        pauseTop();
        step();
    }

    /** The user comes back to the app: the activity in front restarts and resumes. */
    public void returnToApp() {
        resumeTop();
        step();
    }

    /** The screen turns: the activity in front is destroyed and created again with its saved state. */
    public void rotate() {
        activities.get(activities.size() - 1).recreate();
        step();
    }

    /** The activity in front, or null. */
    public Activity current() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** The running service of the given class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        return controller == null ? null : (T) controller.get();
    }

    /** Runs what the app has posted, then serves its start, stop and finish requests until none is left. */
    public void step() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // Robolectric lists a bind among the started services too
                if (binds.remove(intent)) continue;
                serviceFor(intent).startCommand(0, 0);
                busy = true;
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // an alarm goes off once its clock (wall or since boot, by its type) reaches it
                boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
                if (alarm.triggerAtTime <= (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                    alarms.fireAlarm(alarm);
                    busy = true;
                }
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(activityClass(intent));
                if (controller != null) controller.destroy();
                busy = true;
            }
            if ((intent = shadowApp.getNextStartedActivity()) != null && intent.getComponent() == null) {
                // an intent for another app (a link to view): the device would leave the app for it
                leftApp.add(intent);
                busy = true;
            } else if (intent != null && clearTop(intent)) {
                busy = true;
            } else if (intent != null) {
                pauseTop();
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
                activities.add(controller);
                controller.setup();
                busy = true;
            }
            for (int x = activities.size() - 1; x >= 0; x--) {
                ActivityController<? extends Activity> controller = activities.get(x);
                if (controller.get().isFinishing()) {
                    boolean top = x == activities.size() - 1;
                    activities.remove(x);
                    // one below the top was paused and stopped when another came over it
                    if (controller.get().isResumed()) controller.pause().stop();
                    controller.destroy();
                    if (top && !activities.isEmpty()) activities.get(activities.size() - 1).restart().resume();
                    busy = true;
                }
            }
        }
    }

    /** Runs the host for the given time, letting the app's threads and the network work. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            sleep(20);
        }
    }

    /** Runs the host until the front screen's visible text holds the given text, or the time runs out. */
    public boolean waitForText(String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            if (visibleText(current()).contains(text)) return true;
            sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Runs the host until the front activity is of the given class, or the time runs out. */
    public <T extends Activity> T waitFor(Class<T> activityClass, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            if (activityClass.isInstance(current())) return activityClass.cast(current());
            sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The screen goes off or on: the activity in front stops or comes back, and the app hears ACTION_SCREEN_OFF/ON. */
    public void screen(boolean on) {
        if (on) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            resumeTop();
        } else {
            pauseTop();
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        }
        step();
    }

    /** Destroys what runs, so the app's threads stop. */
    public void shutdown() {
        for (int x = activities.size() - 1; x >= 0; x--) {
            Activity activity = activities.get(x).get();
            if (!activity.isDestroyed()) {
                activity.finish();
            }
        }
        step();
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
        active = null;
    }

    /** The text of every shown TextView of the activity's window, one a line. */
    public static String visibleText(Activity activity) {
        StringBuilder text = new StringBuilder();
        if (activity != null && activity.getWindow() != null) collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int x = 0; x < group.getChildCount(); x++) collect(group.getChildAt(x), text);
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP with an activity of the intent's class in the stack: those above it
     * finish; with FLAG_ACTIVITY_SINGLE_TOP it gets the intent (onNewIntent), else it finishes too
     * and a new one starts. True when the intent went to the activity already there.
     */
    private boolean clearTop(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) return false;
        int at = activities.size() - 1;
        while (at >= 0 && !activityClass(intent).equals(activities.get(at).get().getClass())) at--;
        if (at < 0) return false;
        for (int x = activities.size() - 1; x > at; x--) activities.get(x).get().finish();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
            activities.get(at).get().finish();
            return false;
        }
        ActivityController<? extends Activity> target = activities.get(at);
        boolean top = at == activities.size() - 1;
        while (activities.size() - 1 > at) {
            ActivityController<? extends Activity> above = activities.remove(activities.size() - 1);
            if (above.get().isResumed()) above.pause().stop();
            above.destroy();
        }
        if (top) target.pause();
        target.newIntent(intent);
        if (top) target.resume(); else target.restart().resume();
        return true;
    }

    /** The one in front pauses before the next resumes, as on a device, also when it is finishing. */
    private void pauseTop() {
        // a stopping activity's state is saved, as the system does
        if (!activities.isEmpty() && current().isResumed()) activities.get(activities.size() - 1).pause().saveInstanceState(new Bundle()).stop();
    }

    /** The stopped one in front restarts and resumes. */
    private void resumeTop() {
        if (!activities.isEmpty() && !current().isResumed()) activities.get(activities.size() - 1).restart().resume();
    }

    /** Creates the bound service, as BIND_AUTO_CREATE does. */
    void bind(Intent intent) {
        binds.add(intent);
        serviceFor(intent);
    }

    private ServiceController<? extends Service> serviceFor(Intent intent) {
        Class<? extends Service> serviceClass = activityClass(intent);
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(serviceClass, controller);
            IBinder binder = controller.get().onBind(intent);
            if (binder != null) {
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), binder);
            }
        }
        controller.withIntent(intent);
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> activityClass(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets real time pass, and the main looper's clock with it, so the app's delayed posts come due. */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }
}
