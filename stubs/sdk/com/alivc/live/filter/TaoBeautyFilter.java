// Stand-in for Aliyun's beauty filter (com.alivc.live.filter.TaoBeautyFilter). Having no GL renderer,
// it draws no beauty: each frame's texture goes back unchanged, whatever the switch and levels.
package com.alivc.live.filter;

public class TaoBeautyFilter {

    public void customFilterCreate() {
    }

    public void customFilterUpdateParam(float fSkinSmooth, float fWhiten, float fWholeFacePink,
            float fThinFaceHorizontal, float fCheekPink, float fShortenFaceVertical, float fBigEye) {
    }

    public void customFilterSwitch(boolean on) {
    }

    public int customFilterProcess(int inputTexture, int textureWidth, int textureHeight, long extra) {
        return inputTexture;
    }

    public void customFilterDestroy() {
    }
}
