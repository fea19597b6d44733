/*
 * STAND-IN. The macOS Metal renderer (a native surface that presents decoded frames straight from
 * the GPU) is not part of this program's files and is not rebuilt. isAvailable() is false, so
 * VideoPlayerControl draws every frame itself; the other members exist only for its calls.
 */
package com.sytera.cullstack.ui;

import javafx.scene.Node;

/** The shared native video surface. */
public final class MetalVideoSurface {

    /** Receives the native bar's controls: an operation code and its argument. */
    public interface ControlListener {
        void onControl(int op, double arg);
    }

    private MetalVideoSurface() {}

    public static boolean isAvailable() { return false; }

    /** Never reached while isAvailable() is false. */
    public static MetalVideoSurface getShared() {
        throw new UnsupportedOperationException("no Metal surface on this machine");
    }

    public static void setControlListener(ControlListener listener) {}

    public void setAnchor(Node anchor, int srcWidth, int srcHeight) {}
    public void detachIfAnchoredTo(Node anchor) {}
    public void orderOutIfAnchoredTo(Node anchor) {}
    public long currentGeneration() { return 0; }
    public void forceResync() {}
    public void setRotation(int degrees) {}
    public void submitCvPixelBuffer(long generation, long pixelBuffer) {}
    public void setVideoInfo(String info) {}
    public void setBarVisible(boolean visible) {}
    public void setBottomReserve(double px) {}
    public void setTransport(boolean playing, long positionUs, long durationUs, double volume) {}
    public void setSubtitleTracks(String[] labels, int checked) {}
    public void setCaption(String line, String fontFamily, int heightPx, int textArgb, int bannerRgb,
                           int bannerAlpha, boolean bannerOn) {}
    public void clearCaption() {}
    public void close() {}
}
