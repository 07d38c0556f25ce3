// Stand-in for libjingle's org.webrtc.VideoRendererGui: the GL renderer of a video view. The pure-Java engine
// has no frames, so the view is drawn blank; the ready callback runs when its GL context is made.
package org.webrtc;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRendererGui {
    public static void setView(GLSurfaceView surface, final Runnable eglContextReadyCallback) {
        surface.setEGLContextClientVersion(2);
        surface.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                eglContextReadyCallback.run();
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
            }

            public void onDrawFrame(GL10 gl) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
        surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Position, size, scaling and mirroring are ignored; libjingle draws the track in that part of
     * the view.
     */
    public static VideoRenderer createGui(int x, int y, int width, int height,
                                          RendererCommon.ScalingType scalingType, boolean mirror) {
        return new VideoRenderer();
    }
}
