// Stand-in for the Aliyun live SDK's push settings (resolution and preview mode).
package com.alivc.live.pusher;

public class AlivcLivePushConfig {
    AlivcResolutionEnum resolution = AlivcResolutionEnum.RESOLUTION_540P;
    AlivcPreviewDisplayMode previewDisplayMode = AlivcPreviewDisplayMode.ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL;

    public void setResolution(AlivcResolutionEnum resolution) {
        this.resolution = resolution;
    }

    public void setPreviewDisplayMode(AlivcPreviewDisplayMode previewDisplayMode) {
        this.previewDisplayMode = previewDisplayMode;
    }
}
