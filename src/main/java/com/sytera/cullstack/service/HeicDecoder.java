package com.sytera.cullstack.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The native engine for HEIC, HEIF and AVIF: libheif's {@code heif-convert} (Debian package
 * libheif-examples). Other formats, and machines without the tool, get null at once so the
 * callers fall back to ImageIO.
 */
public final class HeicDecoder {

    private static final Logger log = LoggerFactory.getLogger(HeicDecoder.class);

    private static final File TOOL = findOnPath("heif-convert");

    private HeicDecoder() {}

    public static boolean isAvailable() {
        return TOOL != null;
    }

    /**
     * Decodes to encoded PNG bytes, the long edge bounded to {@code maxDim} (0 = full size).
     * libheif always applies the file's rotation and mirror transforms, so the pixels come out
     * upright whatever {@code applyRotation} says. Null when the file can't be decoded; never
     * throws.
     */
    public static byte[] decode(File file, int maxDim, boolean applyRotation) {
        if (TOOL == null || file == null || !file.isFile()) return null;
        String n = file.getName().toLowerCase();
        if (!(n.endsWith(".heic") || n.endsWith(".heif") || n.endsWith(".avif"))) return null;
        File out = null;
        try {
            out = File.createTempFile("heif_", ".png");
            Process p = new ProcessBuilder(TOOL.getPath(), "--quiet",
                    file.getAbsolutePath(), out.getAbsolutePath())
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (!p.waitFor(60, TimeUnit.SECONDS)) { p.destroyForcibly(); return null; }
            if (p.exitValue() != 0 || out.length() == 0) return null;
            if (maxDim <= 0) return Files.readAllBytes(out.toPath());
            BufferedImage img = ImageIO.read(out);
            if (img == null) return null;
            if (Math.max(img.getWidth(), img.getHeight()) > maxDim) {
                img = Thumbnails.of(img).size(maxDim, maxDim).asBufferedImage();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            return ImageIO.write(img, "png", bytes) ? bytes.toByteArray() : null;
        } catch (Exception e) {
            log.debug("heif-convert failed for {}: {}", file.getName(), e.getMessage());
            return null;
        } finally {
            if (out != null) out.delete();
        }
    }

    /** The executable of that name on the PATH, or null. */
    static File findOnPath(String name) {
        String path = System.getenv("PATH");
        if (path == null) return null;
        for (String dir : path.split(File.pathSeparator)) {
            File f = new File(dir, name);
            if (f.isFile() && f.canExecute()) return f;
        }
        return null;
    }
}
