// Stand-in for libjingle's org.webrtc.VideoCapturer: create(name) gives a capturer for the device's camera of
// that name ("Camera <index>, Facing <front|back>, Orientation <degrees>"), or null.
package org.webrtc;

import android.hardware.Camera;

public class VideoCapturer {
    public static VideoCapturer create(String deviceName) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (VideoCapturerAndroid.getDeviceName(i).equals(deviceName)) {
                return new VideoCapturerAndroid(i);
            }
        }
        return null;
    }
}
