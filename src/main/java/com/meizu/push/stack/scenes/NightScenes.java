/*
 * Marks the night scene active while the local clock falls inside a night window, and notifies the
 * scene context only when that state flips. The window comes from redirect events. The state is
 * re-evaluated on network events, on connection CLOSED or CONNECTED, and after successful pings. A
 * random per-instance offset shifts only the end of the window.
 */
package com.meizu.push.stack.scenes;

import com.meizu.push.listener.ScreenStateListener;
import com.meizu.push.common.log.Logger;
import com.meizu.push.common.async.event.EventBus;
import com.meizu.push.common.async.event.NetworkModule;
import com.meizu.push.common.async.event.annotation.Subscribe;
import com.meizu.push.stack.PingService;
import com.meizu.push.stack.RedirectModule;
import com.meizu.push.stack.connection.state.ConnectionState;
import com.meizu.push.stack.monitor.listener.ConnectionStateListener;

import java.util.Calendar;
import java.util.Random;

public class NightScenes extends BaseScene implements
        ScreenStateListener,
        PingService.PingCallback,
        ConnectionStateListener {

    private String logTag = "NightScenes";
    /**
     * Default window used until a redirect event supplies one; later events without a window keep
     * the last one.
     */
    private RedirectModule.RedirectEvent.NightWindow nightWindow = new RedirectModule.RedirectEvent.NightWindow();
    private int mOffset = 0;

    public NightScenes(SceneContext sceneContext) {
        super(sceneContext, SceneContext.SceneType.NIGHT);
        final int MAX_OFFSET_MINUTES = 120;
        // Offset in whole minutes within [-60, 59], fixed for the life of this instance.
        mOffset = new Random(System.currentTimeMillis()).nextInt(MAX_OFFSET_MINUTES) - MAX_OFFSET_MINUTES / 2;
        Logger.debug(logTag, "mOffset = " + mOffset);
    }

    @Override
    public void onConnectionStateChanged(ConnectionState connectionState) {
        if (connectionState == ConnectionState.CLOSED || connectionState == ConnectionState.CONNECTED) {
            updateNightState();
        }
    }

    @Override
    public void registerEvents() {
        EventBus.register(this);
    }

    @Override
    public void onPingResult(boolean success) {
        // Evaluated only after a successful ping.
        if (success) {
            updateNightState();
        }
    }

    @Override
    public void unregisterEvents() {
        EventBus.unregister(this);
    }

    @Subscribe
    public void onRedirectEvent(RedirectModule.RedirectEvent event) {
        if (event.nightWindow != null) {
            nightWindow = event.nightWindow;
        }
    }

    @Subscribe
    public void onNetworkEvent(NetworkModule.NetworkEvent event) {
        updateNightState();
    }

    /**
     * Synchronized so that reading the window, computing match and flipping active happen as one
     * step when callbacks overlap.
     */
    private synchronized void updateNightState() {
        boolean match;
        if (nightWindow == null) {
            match = false;
        } else {
            match = nightWindow.isEnabled();
        }

        if (match) {
            final Calendar calendar = Calendar.getInstance();
            final int hour = calendar.get(Calendar.HOUR_OF_DAY);
            final int minute = calendar.get(Calendar.MINUTE);
            // Window crosses midnight, e.g. night 23, day 7, offset 30. At 23:10 the hour test
            // matches. At 6:45, (405 + 30) / 60 = 7 is not below 7, so the scene ends 30 minutes
            // early.
            if (nightWindow.getHourOfNight() > nightWindow.getHourOfDay()) {
                if (hour >= nightWindow.getHourOfNight() || ((hour * 60 + minute + mOffset) / 60) < nightWindow.getHourOfDay()) {
                    match = true;
                } else {
                    match = false;
                }
            } else {
                // Window within one day, e.g. night 1, day 5: both the start and the shifted end
                // must hold.
                if (hour >= nightWindow.getHourOfNight() && ((hour * 60 + minute + mOffset) / 60) < nightWindow.getHourOfDay()) {
                    match = true;
                } else {
                    match = false;
                }
            }
            Logger.debug(logTag, "match = " + match + "; hour = " + hour + "; minute = " + minute + "; hourOfDay = " + nightWindow.getHourOfDay() + "; hourOfNight = " + nightWindow.getHourOfNight());
        }
        // Notifies only on a change; a disabled window forces match false and so deactivates an
        // active scene.
        if (match != active) {
            active = match;
            sceneContext.notifyStateChanged();
        }
    }

}
