package com.ixrelin.retune;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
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
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<>());

    public RetuneHost() {
        active = this;
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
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
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(activityClass(intent));
                if (controller != null) controller.destroy();
                busy = true;
            }
            if ((intent = shadowApp.getNextStartedActivity()) != null) {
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
                    controller.pause().stop().destroy();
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

    private void pauseTop() {
        if (!activities.isEmpty() && !current().isFinishing()) activities.get(activities.size() - 1).pause().stop();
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

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
