// Stand-in for Aliyun's face detector (com.alivc.live.detect.TaoFaceFilter). It has no face model,
// so it finds no face in a frame: process answers 0, the "no face data" value the pusher passes on.
package com.alivc.live.detect;

import android.content.Context;

public class TaoFaceFilter {

    public TaoFaceFilter(Context context) {
    }

    public void customDetectCreate() {
    }

    public long customDetectProcess(long data, int width, int height, int rotation, int format, long extra) {
        return 0;
    }

    public void customDetectDestroy() {
    }
}
