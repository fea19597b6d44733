package com.sytera.cullstack.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.LongConsumer;

import org.bytedeco.javacv.FFmpegFrameGrabber;

/** Lossless video edits with the ffmpeg program from the javacv FFmpeg jar. */
public final class VideoEditService {

    private VideoEditService() {}

    /**
     * Turns the video by {@code degrees} (clockwise, ±90) more than it plays now, by rewriting its
     * display rotation with every stream copied as is. {@code progressUs} hears how much media has
     * been written. On failure the file is left as it was.
     */
    public static void rotateInPlace(File file, int degrees, LongConsumer progressUs) throws IOException {
        int current;
        try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(file)) {
            g.start();
            current = ImageService.readRotationDegrees(g);
            g.stop();
        }
        int clockwise = Math.floorMod(current + degrees, 360);
        File tmp = new File(file.getParentFile(), "." + file.getName() + ".rotating." + extension(file));
        try {
            // -display_rotation is counter-clockwise; it replaces the input's own matrix.
            Process p = new ProcessBuilder(FfmpegSupport.program(), "-nostdin", "-y", "-v", "error",
                    "-display_rotation", Integer.toString(-clockwise), "-i", file.getAbsolutePath(),
                    "-map", "0", "-map_metadata", "0", "-c", "copy", "-progress", "pipe:1", tmp.getAbsolutePath())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.startsWith("out_time_us=") && !line.endsWith("N/A")) {
                        progressUs.accept(Long.parseLong(line.substring(12)));
                    }
                }
            }
            if (p.waitFor() != 0 || tmp.length() == 0) throw new IOException("ffmpeg could not rotate " + file.getName());
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("rotation interrupted", e);
        } finally {
            tmp.delete();
        }
    }

    private static String extension(File f) {
        String n = f.getName();
        return n.substring(n.lastIndexOf('.') + 1);
    }
}
