// Stand-in for libjingle's org.webrtc.VideoCapturerAndroid: which of the device's cameras is in use, and switching it.
package org.webrtc;

import android.hardware.Camera;

public class VideoCapturerAndroid extends VideoCapturer {
    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private int id;

    VideoCapturerAndroid(int id) {
        this.id = id;
    }

    static String getDeviceName(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    /**
     * Only changes the index and answers at once on the caller's thread, where libjingle first
     * reopens the camera on its camera thread.
     */
    public void switchCamera(CameraSwitchHandler handler) {
        if (Camera.getNumberOfCameras() < 2) {
            handler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        id = (id + 1) % Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        handler.onCameraSwitchDone(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }
}
