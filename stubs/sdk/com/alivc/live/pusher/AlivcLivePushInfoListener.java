// Stand-in for the Aliyun live SDK's preview and push state listener.
package com.alivc.live.pusher;

public interface AlivcLivePushInfoListener {
    void onPreviewStarted(AlivcLivePusher pusher);

    void onPreviewStoped(AlivcLivePusher pusher);

    void onPushStarted(AlivcLivePusher pusher);

    void onPushPauesed(AlivcLivePusher pusher);

    void onPushResumed(AlivcLivePusher pusher);

    void onPushStoped(AlivcLivePusher pusher);

    /**
     * This stub's pusher never calls onPushRestarted, onDropFrame, onAdjustBitRate or onAdjustFps.
     */
    void onPushRestarted(AlivcLivePusher pusher);

    void onFirstFramePreviewed(AlivcLivePusher pusher);

    void onFirstAVFramePushed(AlivcLivePusher pusher);

    void onDropFrame(AlivcLivePusher pusher, int before, int after);

    void onAdjustBitRate(AlivcLivePusher pusher, int before, int after);

    void onAdjustFps(AlivcLivePusher pusher, int before, int after);
}
