/*
 * Sends PING frames on a wake-up timer while connected and adapts the ping interval to how pings
 * fare. A successful reply moves the interval toward a ceiling (maxThreshold) by a fraction of the
 * remaining gap, then schedules the next ping. A timed-out ping schedules nothing and only informs
 * the callback. Only a CLOSED connection shrinks the interval, and every second close also lowers
 * the ceiling to the interval in use. Night, weak-network and low-battery scenes override the
 * delay, and each ping header carries a keep-alive value derived from the same interval. start
 * must run first, as it sets the interval to its minimum.
 */
package com.meizu.push.stack;

import com.meizu.push.service.ScreenStateListener;
import com.meizu.push.common.log.Logger;
import com.meizu.push.common.async.event.EventBus;
import com.meizu.push.common.async.event.annotation.Subscribe;
import com.meizu.push.common.timer.Timer;
import com.meizu.push.stack.channel.ChannelSender;
import com.meizu.push.stack.channel.StackEvent;
import com.meizu.push.stack.connection.ConnectionTracker.ConnectionStateListener;
import com.meizu.push.stack.transport.Connection.ConnectionState;
import com.meizu.push.stack.proto.Header;
import com.meizu.push.stack.scenes.SceneContext;

public class PingService implements ChannelSender.Listener,
        ConnectionStateListener, ScreenStateListener {

    public static interface PingCallback {
        public void onPingResult(boolean success);
    }

    private String logTag = "PingService";
    private long pingInterval;
    /**
     * Ceiling for pingInterval: lowered on repeated closes, raised by an eighth of its distance to
     * MAX_PING_INTERVAL during slow growth, and never reset by start.
     */
    private long maxThreshold = WeakNetworkConfig.MAX_PING_INTERVAL;
    private int failureCount;
    private int successfulPingCount;
    private Timer pingTimer;
    private StackManager mStackManager;
    private ChannelSender mChannelSender;
    private SceneContext.SceneType mSceneState = SceneContext.SceneType.NORMAL;
    private Header mPingHeader = new Header();
    private PingCallback pingCallback;

    public PingService(StackManager stackManager, ChannelSender sender,
            PingCallback cb) {
        mStackManager = stackManager;
        mChannelSender = sender;
        pingCallback = cb;
        mPingHeader.setSignal(Header.Signal.PING);
        mPingHeader.setRequest(true);
    }

    private long computeAdjustment(boolean success) {
        // Minus binds tighter than the shift, so this takes 1/16 of the gap on success and 1/8 on
        // failure, with results under 2000 treated as 0; a gap of 64000 gives 4000 or 8000, while
        // 30000 gives 1875 on success and so 0.
        long delta = maxThreshold - pingInterval >> (success ? 4 : 3);
        return delta < 2000 ? 0 : delta;
    }

    private void handlePingResult(boolean success) {
        pingTimer = null;
        if (success) {
            failureCount = 0;
            successfulPingCount++;
            long adjust = computeAdjustment(true);
            // With no step left, the interval waits for more than pingInterval/1000/50 successes
            // (at 250000, the sixth), then raises the ceiling and steps by a fresh adjustment that
            // can still be 0.
            if (adjust == 0) {
                long threshold = pingInterval / 1000L / 50L;
                if (successfulPingCount > threshold) {
                    successfulPingCount = 0;
                    maxThreshold += (WeakNetworkConfig.MAX_PING_INTERVAL - maxThreshold) >> 3;
                    pingInterval += computeAdjustment(true);
                }
            } else {
                // Longer intervals step less often: 600000 gives 10-6=4, so six successes are
                // needed, while below 420000 the threshold is not positive and every success
                // steps.
                int threshold = (int) pingInterval / 1000 / 60;// (s->m)
                threshold -= 6;
                if (threshold > 0) {
                    if (successfulPingCount >= threshold + 2) {
                        successfulPingCount = 0;
                        pingInterval += adjust;
                    }
                } else {
                    successfulPingCount = 0;
                    pingInterval += adjust;
                }
            }

            if (pingInterval > WeakNetworkConfig.MAX_PING_INTERVAL)
                pingInterval = WeakNetworkConfig.MAX_PING_INTERVAL;

            // reschedule ping
            schedulePing();
        }

        // The callback hears both outcomes, but only success reschedules; after a timeout pings
        // resume on the next CONNECTED state.
        if (pingCallback != null)
            pingCallback.onPingResult(success);
    }

    private void sendPing() {
        // The keep-alive value is computed at send time, so it reflects the scene and interval
        // current then.
        mPingHeader.setKaInterval(getKaInterval());
        mChannelSender.send(mPingHeader, null, null);
    }

    private boolean canPing() {
        Logger.debug(logTag, "isOpen = true "
                + "with scenes " + mSceneState);
        return true;
    }

    /**
     * Other scenes use the adaptive pingInterval.
     */
    private long getPingInterval() {
        long interval = pingInterval;
        if (mSceneState == SceneContext.SceneType.NIGHT) {
            interval = WeakNetworkConfig.NIGHT_INTERVAL;
        } else if (mSceneState == SceneContext.SceneType.WEAK_NETWORK) {
            interval = WeakNetworkConfig.WEAK_NETWORK_PING_INTERVAL;
        } else if (mSceneState == SceneContext.SceneType.LOW_BATTERY) {
            interval = WeakNetworkConfig.LOW_BATTERY_PING_INTERVAL;
        }
        return interval;
    }

    private void schedulePing() {
        // Only one ping timer can be pending at a time.
        if (pingTimer == null && canPing()) {
            pingTimer = new Timer.Builder()
                    .setDelay(getPingInterval()).setWakeup(true).setTask(new Runnable() {
                        @Override
                        public void run() {
                            sendPing();
                        }
                    }).build();
            mStackManager.getTimerManager().schedule(pingTimer);
        }
    }

    /**
     * The sender's cancel(null) is called only when a timer was pending.
     */
    private void cancelPing() {
        if (pingTimer != null) {
            mStackManager.getTimerManager().cancel(pingTimer);
            pingTimer = null;
            mChannelSender.cancel(null);
        }
    }

    /**
     * Every failure clears the success streak; every second close without a success in between
     * lowers the ceiling to the current interval. The interval is cut by 1/8 of its gap to the old
     * ceiling or, if that is below 2000, by 1/20 of its distance to MIN_PING_INTERVAL, clamped
     * there; ceiling 300000 and interval 240000 give 232500 with ceiling 240000.
     */
    private void adjustInterval() {
        successfulPingCount = 0;
        failureCount++;
        if (failureCount >= 2) {
            failureCount = 0;
            long adjust = computeAdjustment(false);
            maxThreshold = pingInterval;
            if (adjust == 0) {
                long delta = maxThreshold - WeakNetworkConfig.MIN_PING_INTERVAL;
                pingInterval -= delta / 20;
            } else {
                pingInterval -= adjust;
            }
            if (pingInterval < WeakNetworkConfig.MIN_PING_INTERVAL) {
                pingInterval = WeakNetworkConfig.MIN_PING_INTERVAL;
            }

            Logger.info(logTag, "mInterval = "
                    + pingInterval + "; mMaxThreshold = "
                    + maxThreshold);
        }
    }

    @Override
    public void start() {
        Logger.info(logTag, "start");
        mStackManager.addListener((ConnectionStateListener) this);
        mStackManager.addListener((ChannelSender.Listener) this);
        EventBus.register(this);
        // Each start begins at the minimum interval while maxThreshold keeps its earlier value.
        pingInterval = WeakNetworkConfig.MIN_PING_INTERVAL;
    }

    @Override
    public void onSignal(StackEvent event) {
        if (event.getSignal() == Header.Signal.PING) {
            if (event.getStatus() == StackEvent.Status.COMPLETED) {
                handlePingResult(true);
            } else if (event.getStatus() == StackEvent.Status.TIMEOUT) {
                handlePingResult(false);
            }
        }
    }

    @Override
    public void onConnectionStateChanged(ConnectionState state) {
        // A drop stops pinging and counts toward shrinking; a new connection starts a ping with
        // the current interval.
        if (state == ConnectionState.CLOSED) {
            cancelPing();
            adjustInterval();
        } else if (state == ConnectionState.CONNECTED) {
            schedulePing();
        }
    }

    @Override
    public void stop() {
        Logger.info(logTag, "stop");
        EventBus.unregister(this);
        mStackManager.removeListener((ChannelSender.Listener) this);
        mStackManager.removeListener((ConnectionStateListener) this);
        cancelPing();
    }

    @Subscribe
    public void onEvent(SceneContext.SceneEvent event) {
        // Entering or leaving NIGHT with a pending timer restarts it so the night delay starts or
        // stops at once; the scene is set first because getPingInterval reads it. Other changes
        // apply from the next scheduled ping.
        if ((mSceneState == SceneContext.SceneType.NIGHT || event.getScene() == SceneContext.SceneType.NIGHT)
                && (pingTimer != null)) {
            cancelPing();
            mSceneState = event.getScene();
            schedulePing();
        }
        mSceneState = event.getScene();
    }

    /**
     * Reduced scenes send 15. Otherwise the value is (pingInterval + success adjustment)/1000 + 8,
     * then /60 + 1, capped at 15; an interval of 240000 with no adjustment gives 248 and then 5.
     */
    protected int getKaInterval() {
        int kaInterval;
        switch (mSceneState) {
        case NIGHT:
        case LOW_BATTERY:
        case WEAK_NETWORK:
            kaInterval = 15;
            break;
        default:
            kaInterval = (int) ((pingInterval + computeAdjustment(true)) / 1000 + 8);
            kaInterval = kaInterval / 60 + 1;
            kaInterval = kaInterval > 15 ? 15 : kaInterval;
            break;
        }
        return kaInterval;
    }
}
