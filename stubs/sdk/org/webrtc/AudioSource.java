// Stand-in for libjingle's org.webrtc.AudioSource: the pure-Java engine records no sound, so it holds nothing.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
