/*
 * STAND-IN. Hardware video decoding needs a GPU device, which is not rebuilt here. open() answers
 * false, so VideoPlayerControl takes its FFmpeg software path; the other members exist only for
 * its calls.
 */
package com.sytera.cullstack.ui;

import java.io.File;
import java.nio.ByteBuffer;

/** A GPU decode session for one video file. */
public final class HwVideoPipeline {

    /** One decoded frame: BGRA pixels, or a native pixel-buffer handle when kept on the GPU. */
    public static final class VideoFrame {
        public long ptsUs;
        public long cvPixelBufferPtr;
        public int width, height, stride;
        public ByteBuffer bgra;
    }

    public HwVideoPipeline(File file) {}

    /** No GPU device here: always false. */
    public boolean open(String device, int maxWidth, int maxHeight, int threads) { return false; }

    public VideoFrame grab() { return null; }
    public void releaseLastFrame() {}
    public void setKeepHwFrame(boolean keep) {}
    public void setTimestampUs(long us) {}
    public long getDurationUs() { return 0; }
    public int getSrcWidth() { return 0; }
    public int getSrcHeight() { return 0; }
    public int getOutputWidth() { return 0; }
    public int getOutputHeight() { return 0; }
    public int getRotationDegrees() { return 0; }
    public void close() {}
}
