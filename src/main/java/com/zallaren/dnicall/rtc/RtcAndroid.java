/*
 * Callbacks through which MessageChannel delivers the socket-open event and received offers,
 * answers and ICE candidates.
 */
package com.zallaren.dnicall.rtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * 安卓rtc的
 */
public interface RtcAndroid {

	public void createOffer();
	
	public void onWsOpen();
	
	public void onVideoAnswer(SessionDescription answer);
	
	public void onVideoOffer(SessionDescription offer);
	
	public void addIceCandidate(IceCandidate ic);
	
}
