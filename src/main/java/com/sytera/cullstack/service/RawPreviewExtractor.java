package com.sytera.cullstack.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Set;

/**
 * Finds the largest JPEG preview a camera embedded in a RAW file. The file is scanned for JPEG
 * streams rather than parsed per maker, which covers the TIFF-based formats, CR3 and RAF alike;
 * lossless streams (the RAW data itself in CR2 and DNG) are skipped.
 */
public final class RawPreviewExtractor {

    private static final Set<String> RAW_EXTENSIONS = Set.of(
            "cr2", "cr3", "nef", "nrw", "arw", "srf", "sr2",
            "raf", "dng", "orf", "pef", "rw2", "raw", "x3f");

    private RawPreviewExtractor() {}

    public static boolean isRawFile(File file) {
        if (file == null) return false;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 && RAW_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase());
    }

    /**
     * The largest embedded baseline or progressive JPEG, or null. Its own EXIF block is replaced
     * by one carrying the RAW file's orientation, so Thumbnailator (which reads the tag) turns it
     * upright, while ImageIO readers (which ignore it) get the stored pixels that
     * {@link ImageService#readBufferedImage} then turns by the file's tag.
     */
    public static byte[] extractLargestPreview(File file) {
        try {
            byte[] b = Files.readAllBytes(file.toPath());
            int bestStart = -1, bestEnd = -1;
            for (int i = 0; i + 3 < b.length; i++) {
                if (b[i] != (byte) 0xFF || b[i + 1] != (byte) 0xD8 || b[i + 2] != (byte) 0xFF) continue;
                int end = jpegEnd(b, i);
                if (end < 0) continue;
                if (end - i > bestEnd - bestStart) { bestStart = i; bestEnd = end; }
                i = end - 1;
            }
            if (bestStart < 0) return null;
            return withOrientation(b, bestStart, bestEnd, ImageService.readExifOrientation(file));
        } catch (Exception e) {
            return null;
        }
    }

    /** End (exclusive) of the JPEG starting at SOI {@code start}; -1 when it is not a usable one. */
    private static int jpegEnd(byte[] b, int start) {
        int p = start + 2;
        boolean decodable = false;
        while (p + 1 < b.length) {
            if (b[p] != (byte) 0xFF) return -1;
            int m = b[p + 1] & 0xFF;
            if (m == 0xFF) { p++; continue; }
            if (m == 0xD9) return decodable ? p + 2 : -1;
            if (m >= 0xD0 && m <= 0xD7) { p += 2; continue; }
            if (p + 3 >= b.length) return -1;
            int len = ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
            if (len < 2) return -1;
            // SOF0-2 are what ImageIO decodes; the other SOF markers (lossless, arithmetic) are not.
            if (m == 0xC0 || m == 0xC1 || m == 0xC2) decodable = true;
            else if (m >= 0xC3 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) return -1;
            p += 2 + len;
            if (m == 0xDA) {
                // Entropy-coded data runs to the next marker that is not a stuffed 0x00 or an RST.
                while (p + 1 < b.length) {
                    if (b[p] == (byte) 0xFF) {
                        int n = b[p + 1] & 0xFF;
                        if (n != 0 && (n < 0xD0 || n > 0xD7)) break;
                        p++;
                    }
                    p++;
                }
            }
        }
        return -1;
    }

    /** The JPEG with any Exif APP1 dropped and, for orientations 2–8, a minimal one in its place. */
    private static byte[] withOrientation(byte[] b, int start, int end, int orientation) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(end - start + 64);
        out.write(0xFF);
        out.write(0xD8);
        if (orientation >= 2 && orientation <= 8) {
            byte[] app1 = {
                    (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                    'M', 'M', 0, 42, 0, 0, 0, 8,          // big-endian TIFF header, IFD0 at 8
                    0, 1,                                  // one entry
                    0x01, 0x12, 0, 3, 0, 0, 0, 1,          // Orientation, SHORT, count 1
                    0, (byte) orientation, 0, 0,
                    0, 0, 0, 0 };                          // no next IFD
            out.write(app1, 0, app1.length);
        }
        int p = start + 2;
        // Copy the header segments up to SOS, leaving out Exif APP1 blocks.
        while (p + 3 < end && (b[p + 1] & 0xFF) != 0xDA) {
            int len = ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
            boolean exif = (b[p + 1] & 0xFF) == 0xE1 && len > 8
                    && b[p + 4] == 'E' && b[p + 5] == 'x' && b[p + 6] == 'i' && b[p + 7] == 'f';
            if (!exif) out.write(b, p, 2 + len);
            p += 2 + len;
        }
        out.write(b, p, end - p);
        return out.toByteArray();
    }
}
