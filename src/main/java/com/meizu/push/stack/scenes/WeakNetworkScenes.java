/*
 * Turns the weak-network scene on after repeated connections that close soon after connecting. It
 * turns the scene off when a connection outlasts the failure window or the device moves to Wi-Fi.
 */
package com.meizu.push.stack.scenes;

import android.os.SystemClock;

import com.meizu.push.common.async.event.EventBus;
import com.meizu.push.common.async.event.NetworkModule;
import com.meizu.push.common.async.event.annotation.Subscribe;
import com.meizu.push.stack.WeakNetworkConfig;
import com.meizu.push.stack.connection.state.ConnectionState;
import com.meizu.push.stack.monitor.listener.ConnectionStateListener;

public class WeakNetworkScenes extends BaseScene implements ConnectionStateListener {

	private long lastConnectedTime;
	private int failureCount = 0;
	private NetworkModule.NetworkEvent lastNetwork;

	public WeakNetworkScenes(SceneContext sceneContext) {
		super(sceneContext, SceneContext.SceneType.WEAK_NETWORK);
	}

	@Override
	public void onConnectionStateChanged(ConnectionState connectionState) {
		if (connectionState == ConnectionState.CLOSED) {
			// elapsedRealtime counts milliseconds since boot and lastConnectedTime starts at 0, so
			// a close before any CONNECTED is measured from boot. E.g. with maxFailures 3, the
			// third quick close activates the scene; later quick closes keep counting but do not
			// notify again.
			if (SystemClock.elapsedRealtime() - lastConnectedTime < WeakNetworkConfig.failureWindow) {
				failureCount += 1;
				if (failureCount >= WeakNetworkConfig.maxFailures && !active) {
					active = true;
					sceneContext.notifyStateChanged();
				}
			} else {
				// A connection that outlived the window resets the count and clears the scene.
				failureCount = 0;
				if (active) {
					active = false;
					sceneContext.notifyStateChanged();
				}
			}
		} else if (connectionState == ConnectionState.CONNECTED) {
			lastConnectedTime = SystemClock.elapsedRealtime();
		}
	}

	@Override
	public void registerEvents() {
		EventBus.register(this);
	}

	@Override
	public void unregisterEvents() {
		EventBus.unregister(this);
	}

	@Subscribe
	public void onNetworkChanged(NetworkModule.NetworkEvent networkEvent) {
		if (networkEvent.connected) {
			// Only a change of network type to Wi-Fi (or Wi-Fi as the first network seen) clears the
			// scene; a reconnect on the same type keeps it active.
			if (active && (lastNetwork == null || lastNetwork.networkType != networkEvent.networkType) && networkEvent.networkType == NetworkModule.Type.WIFI) {
				failureCount = 0;
				active = false;
				sceneContext.notifyStateChanged();
			}
			// Only connected events are remembered, so the type comparison above is against the
			// last network that came up.
			lastNetwork = networkEvent;
		}
	}

}
