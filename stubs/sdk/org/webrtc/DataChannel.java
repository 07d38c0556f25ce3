// Stand-in for libjingle's org.webrtc.DataChannel: only the type PeerConnection.Observer names; the engine opens none.
package org.webrtc;

public class DataChannel {
}
