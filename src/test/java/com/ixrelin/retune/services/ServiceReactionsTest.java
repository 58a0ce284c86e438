/*
 * Drives LibraryCommunicatorService through the events it reacts to: call state, Wi-Fi state
 * broadcasts, screen on and off, and the preferences pauseOnIncomingCalls, runInBackground and
 * disconnectAfterTime. The first test runs a full session through a RetuneHost, so the service's
 * alarms and starts really run and the server's play state can be watched. The other three build
 * the service alone and inspect what it schedules, starts or emits. Each event helper ends with
 * settle, which steps the host when one is set and otherwise idles the main looper, so results are
 * checked only after the reaction has run.
 */
package com.ixrelin.retune.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.LibraryViewActivity;
import com.ixrelin.retune.RetuneHost;
import com.ixrelin.retune.RetuneHostRunner;
import com.ixrelin.retune.SearchTest;
import com.ixrelin.retune.SelectLibraryViewActivity;
import com.ixrelin.retune.StandInSession;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.data.enums.ConnectionStatus;
import com.ixrelin.retune.data.enums.PlayerState;
import com.ixrelin.retune.notifications.NotificationType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RetuneHostRunner.class)
public class ServiceReactionsTest {

    /**
     * Play-state codes as the session's server reports them; the app side is compared through
     * PlayerState constants instead.
     */
    private static final int PAUSED = 3, PLAYING = 4;

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInSession session;
    private RetuneHost host;
    private ServiceController<LibraryCommunicatorService> service;

    @After
    public void stop() {
        if (session != null) session.stop();
        if (service != null) service.destroy();
    }

    /**
     * Values must be Boolean or String: anything that is not a Boolean is cast to String.
     */
    private void set(String key, Object value) {
        if (value instanceof Boolean) PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        else PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
    }

    private void call(int state) {
        // Sets the shadow telephony call state, which is what the service's call handling
        // observes, then settles so the reaction runs before the caller checks.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "5550100");
        settle();
    }

    private void wifi(boolean connected) {
        // Builds a Wi-Fi NetworkInfo whose detailed and coarse states agree, connected or
        // disconnected, and sends it in the network-state broadcast.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        settle();
    }

    /** Without a host (the rules below), nothing runs the service's alarms and starts. */
    private void settle() {
        if (host != null) host.step();
        else shadowOf(Looper.getMainLooper()).idle();
    }

    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        settle();
    }

    private String nextStart() {
        // getNextStartedService takes the intent off the shadow's queue, so each call sees only
        // starts since the previous one, and null means none.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getAction();
    }

    /**
     * Runs the host in 20 ms slices until the condition holds or 15 seconds pass, then asserts
     * with the given message. It needs host to be set, so only the full-session test can use it.
     */
    private void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) host.run(20);
        assertTrue(what, condition.getAsBoolean());
    }

    private ConnectionStatus status() {
        // Looks the service up through the host each time rather than keeping a reference.
        return host.service(LibraryCommunicatorService.class).getConnectionStatus();
    }

    /** What the app shows as the play state. */
    private static int playing() {
        return LibraryInformation.getInstance().getPlayerSession().getPlayerStatus();
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void callsPauseAndResumeWifiAndScreenDisconnectAndReconnectAndTheNotificationStaysWhileConnected() throws Exception {
        set("pauseOnIncomingCalls", true);
        session = new StandInSession();
        host = session.host;
        assertNotNull(session.connect());
        // Opens search, types "blue" and taps "Blue Morning" to start playback as a user would.
        SearchTest.tap(session, SearchTest.type(session, SearchTest.open(session), "blue", "Blue Morning"), "Blue Morning");
        await("plays", () -> session.server.playState() == PLAYING && playing() == PlayerState.PLAYING);
        // Going back to the library view gives the screen the later reconnect checks expect to
        // return to.
        host.current().onBackPressed();
        assertNotNull(host.waitFor(LibraryViewActivity.class, 5000));

        call(TelephonyManager.CALL_STATE_RINGING);
        await("a call pauses", () -> session.server.playState() == PAUSED && playing() == PlayerState.PAUSED);
        call(TelephonyManager.CALL_STATE_IDLE);
        await("hanging up resumes", () -> session.server.playState() == PLAYING);

        set("disconnectAfterTime", "-1");
        host.screen(false);
        await("the notification shows in the background", () -> notifications() == 1);
        // Waiting a further 1.5 s shows the notification and the connection persist, not only
        // appear briefly.
        host.run(1500);
        assertEquals(1, notifications());
        assertEquals(ConnectionStatus.CONNECTED, status());
        host.screen(true);
        await("back in front the notification goes", () -> notifications() == 0);

        set("disconnectAfterTime", "0");
        host.screen(false);
        await("screen off disconnects", () -> status() == ConnectionStatus.NOT_CONNECTED);
        assertEquals(0, notifications());
        host.screen(true);
        await("screen on reconnects", () -> status() == ConnectionStatus.CONNECTED && host.current() instanceof LibraryViewActivity);

        wifi(false);
        // Losing Wi-Fi also sends the user back to the library chooser, and its return reopens the
        // library view.
        await("losing Wi-Fi disconnects", () -> status() == ConnectionStatus.NOT_CONNECTED && host.current() instanceof SelectLibraryViewActivity);
        wifi(true);
        await("Wi-Fi's return reconnects", () -> status() == ConnectionStatus.CONNECTED && host.current() instanceof LibraryViewActivity);
    }

    @Test
    public void screenOffSetsOneDisconnectAlarmAfterTheChosenMinutesUnlessNeverAndScreenOnCancelsIt() {
        // Built and created alone, without a host, so settle only idles the main looper and alarms
        // are recorded, never fired.
        service = Robolectric.buildService(LibraryCommunicatorService.class).create();
        set("disconnectAfterTime", "-1");
        screen(Intent.ACTION_SCREEN_OFF);
        // -1 schedules no alarm at all.
        assertNull(alarms().peekNextScheduledAlarm());
        set("disconnectAfterTime", "5");
        long before = System.currentTimeMillis();
        // Two screen-off events in a row still leave a single alarm, so a repeat replaces the
        // earlier one rather than adding a second.
        screen(Intent.ACTION_SCREEN_OFF);
        screen(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 5 minutes is 300,000 ms after the moment of scheduling, which lies between before and
        // now, so the trigger time is bracketed by both.
        assertTrue(alarm.triggerAtTime >= before + 300000 && alarm.triggerAtTime <= System.currentTimeMillis() + 300000);
        assertEquals(LibraryCommunicatorService.SCREEN_OFF_DISCONNECT, shadowOf(alarm.operation).getSavedIntent().getAction());
        // Screen on cancels the pending alarm.
        screen(Intent.ACTION_SCREEN_ON);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void wifiReturningWhileTheScreenIsOffReconnectsOnlyWhenScreenOffDisconnectsAtOnce() {
        List<Object> rebuilds = new ArrayList<>();
        // Collects every REBUILD_CONNECTION notification. The emitter is a singleton, so the
        // listener is removed in finally to keep it out of later tests.
        INotificationListener<NotificationType> listener = rebuilds::add;
        NotificationType[] types = {NotificationType.REBUILD_CONNECTION};
        NotificationEmitter.getInstance().addListener(types, listener);
        try {
            service = Robolectric.buildService(LibraryCommunicatorService.class).create();
            set("disconnectAfterTime", "2");
            screen(Intent.ACTION_SCREEN_OFF);
            // With a 2-minute delay the screen going off has not dropped the connection yet, so
            // Wi-Fi coming back asks for no rebuild.
            wifi(true);
            assertEquals(0, rebuilds.size());
            // Wi-Fi is dropped first so the next connected broadcast follows a disconnect. With 0,
            // the earlier screen-off counts as a disconnect, and Wi-Fi's return emits exactly one
            // rebuild.
            wifi(false);
            set("disconnectAfterTime", "0");
            wifi(true);
            assertEquals(1, rebuilds.size());
        } finally {
            NotificationEmitter.getInstance().removeListener(types, listener);
        }
    }

    @Test
    public void callsReachTheServiceOnlyWithPauseOnCallsAndRunningInTheBackgroundOn() {
        service = Robolectric.buildService(LibraryCommunicatorService.class).create();
        // With pauseOnIncomingCalls not set, a ringing call starts nothing.
        call(TelephonyManager.CALL_STATE_RINGING);
        assertNull(nextStart());
        set("pauseOnIncomingCalls", true);
        set("runInBackground", false);
        // Pausing on calls alone is not enough: with runInBackground false an off-hook call still
        // starts nothing.
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(nextStart());
        set("runInBackground", true);
        call(TelephonyManager.CALL_STATE_RINGING);
        // With both on, ringing starts the service with the pause action and hanging up with the
        // play action.
        assertEquals(LibraryCommunicatorService.PAUSE_FROM_CALL, nextStart());
        call(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(LibraryCommunicatorService.PLAY_FROM_HANG_UP, nextStart());
    }
}
