// Stand-in for the Aliyun live SDK's custom face-detect hook, called by AlivcLivePusher.
package com.alivc.component.custom;

public interface AlivcLivePushCustomDetect {
    void customDetectCreate();

    long customDetectProcess(long data, int width, int height, int rotation, int format, long extra);

    void customDetectDestroy();
}
