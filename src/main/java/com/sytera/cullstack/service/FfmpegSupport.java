package com.sytera.cullstack.service;

import java.util.concurrent.atomic.AtomicBoolean;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.Loader;

/** FFmpeg set-up shared by the thumbnail grabber and the video player. */
public final class FfmpegSupport {

    private static final AtomicBoolean CONFIGURED = new AtomicBoolean();

    private FfmpegSupport() {}

    /** Quiets FFmpeg's native logging to errors only; later calls return at once. */
    public static void configureLogging() {
        if (!CONFIGURED.compareAndSet(false, true)) return;
        try {
            avutil.av_log_set_level(avutil.AV_LOG_ERROR);
        } catch (Throwable ignored) {
            // natives missing: the grab that follows reports its own failure
        }
    }

    /** Path of the {@code ffmpeg} program that ships inside the javacv FFmpeg jar. */
    static String program() {
        return Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
    }
}
