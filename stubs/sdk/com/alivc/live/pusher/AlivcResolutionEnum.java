// Stand-in for the Aliyun live SDK's push resolutions (only the one the app uses).
package com.alivc.live.pusher;

public enum AlivcResolutionEnum {
    RESOLUTION_540P(540, 960);

    final int width;
    final int height;

    AlivcResolutionEnum(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
