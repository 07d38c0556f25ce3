/*
 * Runs a single reconnect timer while the network is available and the connection is CLOSED,
 * calling the TimerCallback whenever it fires. Connection changes from StackManager and network
 * events from the event bus all funnel into checkChannelState. It cancels the timer and resets the
 * interval when there is no network or the channel is connected. The interval starts at a
 * scene-specific value and, in other scenes, doubles after each firing up to a scene-dependent
 * maximum. Scene events reset the interval and restart a pending timer. The first delay after a
 * drop is shortened by the time spent connected.
 */
package com.meizu.push.stack;

import com.meizu.push.service.ScreenStateListener;
import com.meizu.push.common.log.Logger;
import com.meizu.push.common.async.event.EventBus;
import com.meizu.push.common.async.event.NetworkModule;
import com.meizu.push.common.async.event.annotation.Subscribe;
import com.meizu.push.common.util.NetUtil;
import com.meizu.push.common.timer.Timer;
import com.meizu.push.stack.transport.Connection.ConnectionState;
import com.meizu.push.stack.connection.ConnectionTracker.ConnectionStateListener;
import com.meizu.push.stack.scenes.SceneContext;

public class MonitorService implements ScreenStateListener,
        ConnectionStateListener {

    public static interface TimerCallback {
        void onIntervalElapsed();
    }

    private String logTag = "MonitorService";
    private NetworkModule.NetworkEvent mNetworkEvent;
    private SceneContext.SceneType mSceneState = SceneContext.SceneType.NORMAL;
    private ConnectionState mChannelState = ConnectionState.CLOSED;
    private Timer mHeartbeatTimer;
    private StackManager mStackManager;
    /**
     * computeDelay subtracts elapsed whole seconds from this value, and it also decides whether
     * the timer wakes the device.
     */
    private long mInterval;
    /**
     * Milliseconds of the last CONNECTED transition; the next computeDelay consumes it and resets
     * it to 0.
     */
    private long mLastConnectedTime;
    private TimerCallback mTimerCallback;

    public MonitorService(StackManager stackManager, TimerCallback timerCallback) {
        mStackManager = stackManager;
        mTimerCallback = timerCallback;
    }

    private long getMaxInterval() {
        return mSceneState == SceneContext.SceneType.IM ? WeakNetworkConfig.MAX_IM_RECONNECT_INTERVAL
                : WeakNetworkConfig.MAX_RECONNECT_INTERVAL;
    }

    /**
     * NIGHT starts from NIGHT_INTERVAL, yet advanceInterval moves NIGHT to
     * NIGHT_RECONNECT_INTERVAL, so only the first night firing uses the former.
     */
    private long getSceneInterval() {
        long interval = WeakNetworkConfig.RECONNECT_INTERVAL;
        switch (mSceneState) {
        case NIGHT:
            interval = WeakNetworkConfig.NIGHT_INTERVAL;
            break;
        case WEAK_NETWORK:
            interval = WeakNetworkConfig.WEAK_NETWORK_RECONNECT_INTERVAL;
            break;
        case LOW_BATTERY:
            interval = WeakNetworkConfig.LOW_BATTERY_RECONNECT_INTERVAL;
            break;
        default:
            break;
        }
        return interval;
    }

    /**
     * NIGHT, WEAK_NETWORK and LOW_BATTERY use fixed intervals; other scenes double and clamp, so
     * from 5 the run is 5, 10, 20, 40 and on until getMaxInterval, which is larger in the IM
     * scene.
     */
    private void advanceInterval() {
        switch (mSceneState) {
        case NIGHT:
            mInterval = WeakNetworkConfig.NIGHT_RECONNECT_INTERVAL;
            break;
        case WEAK_NETWORK:
            mInterval = WeakNetworkConfig.WEAK_NETWORK_RECONNECT_INTERVAL;
            break;
        case LOW_BATTERY:
            mInterval = WeakNetworkConfig.LOW_BATTERY_RECONNECT_INTERVAL;
            break;
        default:
            // back off exponentially up to the maximum interval
            mInterval <<= 1; // multiply 2
            if (mInterval > getMaxInterval())
                mInterval = getMaxInterval();
            break;
        }
        Logger.debug(logTag, "next interval " + mInterval);
    }

    private void checkChannelState() {
        Logger.debug(logTag, "check channel state = " + mChannelState + "; "
                + mNetworkEvent);
        // No event yet, no network, or a connected channel all stop retrying and restore the scene
        // base value for the next outage; states other than CLOSED and CONNECTED leave any timer
        // as it is.
        if (mNetworkEvent == null || !mNetworkEvent.available
                || mChannelState == ConnectionState.CONNECTED) {
            // should close previous scheduled timer
            cancelHeartbeat();
            mInterval = getSceneInterval();
        } else {
            if (mChannelState == ConnectionState.CLOSED) {
                scheduleHeartbeat();
            }
        }

    }

    /**
     * Only the first delay after a connection applies the shortening: interval 60 after 45 seconds
     * connected gives 15, raised to RECONNECT_INTERVAL whenever the result is at or below it.
     */
    private long computeDelay() {
        Logger.debug(logTag, "mLastConnectedTime = "
                + mLastConnectedTime);
        long delay = mInterval;
        if (mLastConnectedTime > 0) {
            long delta = (System.currentTimeMillis() - mLastConnectedTime) / 1000;
            delay = mInterval - delta;
            Logger.debug(logTag, "delta = " + delay);
            if (delay <= WeakNetworkConfig.RECONNECT_INTERVAL)
                delay = WeakNetworkConfig.RECONNECT_INTERVAL;
            mLastConnectedTime = 0;
        }
        Logger.debug(logTag, "interval = " + delay);
        return delay;
    }

    private void scheduleHeartbeat() {
        // A second call while a timer is pending only logs, so there is never more than one timer.
        if (mHeartbeatTimer == null) {
            mHeartbeatTimer = new Timer.Builder().setDelay(computeDelay())
                    .setWakeup(mInterval > 2).setTask(new Runnable() {
                        @Override
                        public void run() {
                            // The field is cleared before checkChannelState so it can schedule the
                            // next timer with the advanced interval if the channel is still
                            // CLOSED.
                            if (mTimerCallback != null)
                                mTimerCallback.onIntervalElapsed();
                            mHeartbeatTimer = null;
                            advanceInterval();
                            checkChannelState();
                        }
                    }).build();
            mStackManager.getTimerManager().schedule(mHeartbeatTimer);
        } else {
            Logger.warn(logTag, "schedule with nonNull timer key");
        }
    }

    private void cancelHeartbeat() {
        // NetUtil.refresh runs on every cancel, even when no timer is pending.
        NetUtil.refresh(mStackManager.getContext());
        if (mHeartbeatTimer != null) {
            mStackManager.getTimerManager().cancel(mHeartbeatTimer);
            mHeartbeatTimer = null;
        }
    }

    @Override
    public void start() {
        Logger.info(logTag, "start");
        mStackManager.addListener(this);
        mInterval = getSceneInterval();
        EventBus.register(this);
    }

    @Override
    public void onConnectionStateChanged(ConnectionState state) {
        mChannelState = state;
        if (mChannelState == ConnectionState.CONNECTED) {
            // Recorded so computeDelay can shorten the first retry after this connection drops.
            mLastConnectedTime = System.currentTimeMillis();
        }
        checkChannelState();
    }

    @Override
    public void stop() {
        Logger.info(logTag, "stop");
        EventBus.unregister(this);
        mStackManager.removeListener(this);
        cancelHeartbeat();
    }

    /**
     * The next scheduleHeartbeat uses this value unless a cancel in checkChannelState first
     * replaces it with the scene base.
     */
    void resetInterval() {
        mInterval = 5L;
    }

    @Subscribe
    public void onEvent(NetworkModule.NetworkEvent event) {
        mNetworkEvent = event;
        checkChannelState();
    }

    @Subscribe
    public void onEvent(SceneContext.SceneEvent event) {
        // A new scene resets the interval; a pending timer is restarted so the new delay applies
        // at once, and without one nothing is scheduled here.
        mSceneState = event.getScene();
        mInterval = getSceneInterval();
        
        // re-schedule
        if (mHeartbeatTimer != null) {
            cancelHeartbeat();
            scheduleHeartbeat();
        }
    }
}
