/*
 * Wraps an Android Handler bound to one Looper, so every Runnable given to post or postDelayed
 * runs on that looper's thread rather than the caller's.
 */
package com.meizu.push.common.async;

import android.os.Handler;
import android.os.Looper;

public class Schedule {

    public enum Type {
        MAIN, IO, EVENT, COMPUTATION;
    }

    private Handler handler;
    private Looper looper;

    public Schedule(Looper looper) {
        this.looper = looper;
        handler = new Handler(this.looper);
    }

    public long getThreadId() {
        return looper.getThread().getId();
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

}
