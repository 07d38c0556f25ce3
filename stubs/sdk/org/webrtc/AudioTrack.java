// Stand-in for libjingle's org.webrtc.AudioTrack.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
