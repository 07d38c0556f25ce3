// Stand-in for the Aliyun live SDK's error report, given to AlivcLivePushErrorListener.
package com.alivc.live.pusher;

public class AlivcLivePushError {
    public final int code;
    public final String msg;

    public AlivcLivePushError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
