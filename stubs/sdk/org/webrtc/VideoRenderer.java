// Stand-in for libjingle's org.webrtc.VideoRenderer: a handle a VideoTrack is shown in; the pure-Java engine draws no frames.
package org.webrtc;

public class VideoRenderer {
    VideoRenderer() {
    }
}
