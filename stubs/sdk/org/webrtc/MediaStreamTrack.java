// Stand-in for libjingle's org.webrtc.MediaStreamTrack: a track's id and enabled state.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }
}
