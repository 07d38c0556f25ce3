// Stand-in for vivo push's action callback (state 0 = done).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
