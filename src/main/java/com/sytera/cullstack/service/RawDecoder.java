package com.sytera.cullstack.service;

import com.sytera.cullstack.util.AppPreferences;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.exif.ExifDirectoryBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full decodes of camera RAW data with LibRaw's {@code dcraw_emu} (Debian package libraw-bin),
 * for zooming past what the embedded preview holds.
 */
public final class RawDecoder {

    private static final Logger log = LoggerFactory.getLogger(RawDecoder.class);

    private static final File TOOL = HeicDecoder.findOnPath("dcraw_emu");

    private RawDecoder() {}

    /**
     * True for a RAW file when the full-decode preference is on and the sensor image is larger
     * than what is shown ({@code shownW × shownH}); an unknown sensor size counts as larger.
     */
    public static boolean shouldDecode(File file, int shownW, int shownH) {
        if (!RawPreviewExtractor.isRawFile(file) || !AppPreferences.isRawFullDecode()) return false;
        int longEdge = 0;
        try {
            for (Directory d : ImageMetadataReader.readMetadata(file).getDirectories()) {
                for (int tag : new int[]{ExifDirectoryBase.TAG_IMAGE_WIDTH, ExifDirectoryBase.TAG_IMAGE_HEIGHT,
                        ExifDirectoryBase.TAG_EXIF_IMAGE_WIDTH, ExifDirectoryBase.TAG_EXIF_IMAGE_HEIGHT}) {
                    Integer v = d.getInteger(tag);
                    if (v != null) longEdge = Math.max(longEdge, v);
                }
            }
        } catch (Exception ignored) { /* size unknown */ }
        return longEdge == 0 || longEdge > Math.max(shownW, shownH);
    }

    /** The RAW data demosaiced with the camera's white balance, turned upright; null on failure. */
    public static BufferedImage decodeFull(File file) {
        if (TOOL == null || file == null || !file.isFile()) return null;
        try {
            Process p = new ProcessBuilder(TOOL.getPath(), "-w", "-T", "-Z", "-", file.getAbsolutePath())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] tiff = p.getInputStream().readAllBytes();
            if (!p.waitFor(120, TimeUnit.SECONDS)) { p.destroyForcibly(); return null; }
            if (p.exitValue() != 0 || tiff.length == 0) return null;
            return ImageIO.read(new ByteArrayInputStream(tiff));
        } catch (Exception e) {
            log.warn("RAW decode failed for {}: {}", file.getName(), e.getMessage());
            return null;
        }
    }
}
