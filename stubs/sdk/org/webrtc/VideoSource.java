// Stand-in for libjingle's org.webrtc.VideoSource: the pure-Java engine captures no frames, so it holds nothing.
package org.webrtc;

public class VideoSource {
    VideoSource() {
    }

    public void dispose() {
    }
}
