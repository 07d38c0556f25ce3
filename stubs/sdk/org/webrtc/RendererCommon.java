// Stand-in for libjingle's org.webrtc.RendererCommon (ScalingType).
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FILL }
}
