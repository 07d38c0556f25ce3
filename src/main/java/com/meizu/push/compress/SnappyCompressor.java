/*
 * Byte encoder and decoder that keeps one lazily created instance, created under a class-level
 * lock, and hands each whole array with its full length to native routines that do all the work.
 */
package com.meizu.push.compress;

class SnappyCompressor implements Compressors.ByteCompressor {
    private static SnappyCompressor _instance;

    private SnappyCompressor() {}

    public synchronized static SnappyCompressor getInstance() {
        if (_instance == null) {
            _instance = new SnappyCompressor();
        }
        return _instance;
    }

    @Override
    public byte[] encode(byte[] data) {
        return compress(data, data.length);
    }

    @Override
    public byte[] decode(byte[] data) {
        return uncompress(data, data.length);
    }

    /**
     * Both natives are static, so the instance holds no state of its own; a null array fails on
     * data.length before either is reached.
     */
    private static native byte[] compress(byte[] data, long length);
    private static native byte[] uncompress(byte[] data, long length);
}
