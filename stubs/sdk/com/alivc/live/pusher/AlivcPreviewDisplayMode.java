// Stand-in for the Aliyun live SDK's preview display modes (only the one the app uses).
package com.alivc.live.pusher;

public enum AlivcPreviewDisplayMode {
    ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL
}
