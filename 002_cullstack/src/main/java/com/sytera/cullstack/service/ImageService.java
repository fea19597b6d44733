package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.AppPreferences;
import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImageService {

    private static final Logger log = LoggerFactory.getLogger(ImageService.class);
    private static final int THUMBNAIL_SIZE = 150;
    private static final int CACHE_MAX = 600;
    private static final File DISK_CACHE_DIR =
            new File(System.getProperty("user.home"), ".cullstack/thumbs");

    static {
        try {
            DISK_CACHE_DIR.mkdirs();
        } catch (Exception ignored) {}
    }

    /**
     * Disk-cache schema version, mixed into every disk-cache key so that a new
     * version bypasses PNGs written by an older one.
     */
    private static final String CACHE_VERSION = "v4";

    /**
     * With access order set, get() reorders the map, so reads need the CACHE lock as well as
     * writes. The initial capacity of 601 at load factor 0.75 gives 1024 buckets with a resize
     * threshold of 768, so the map never rehashes under the 600-entry cap.
     */
    private static final LinkedHashMap<String, SoftReference<Image>> CACHE =
            new LinkedHashMap<>(CACHE_MAX + 1, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Image>> e) {
                    // The least recently accessed entry is evicted once a put raises the size to
                    // 601. Soft references can also be cleared earlier under memory pressure,
                    // which leaves an entry with no image until its next lookup removes it.
                    return size() > CACHE_MAX;
                }
            };

    // Files at or above this size skip the full-decode fallback.
    private static final long LARGE_IMAGE_BYTES = 40 * 1024 * 1024; // 40 MB

    // Decode-strategy counters — logged every 100 thumbnails
    private static final AtomicLong TH_EMBEDDED   = new AtomicLong();
    private static final AtomicLong TH_FULL       = new AtomicLong();
    private static final AtomicLong TH_SUBSAMPLED = new AtomicLong();
    private static final AtomicLong TH_FAILED     = new AtomicLong();
    private static final AtomicLong TH_TIME_NS    = new AtomicLong();

    private static final Set<String> IMAGE_EXTENSIONS = Set.of(
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "tiff", "tif", "psd", "hdr",
            "ico",
            // HEIC/HEIF
            "heic", "heif",
            // AVIF / JPEG XL
            "avif", "jxl",
            // Camera RAW — delegated to RawPreviewExtractor
            "cr2", "cr3", "nef", "nrw", "arw", "srf", "sr2", "raf", "dng", "orf", "pef", "rw2", "raw", "x3f"
    );

    private static final Set<String> VIDEO_EXTENSIONS = Set.of(
            "mp4", "mov", "m4v", "avi", "wmv", "flv", "webm", "mkv", "m2ts", "ts", "3gp"
    );

    private ImageService() {}

    // --- Cache API ---

    /** Returns a thumbnail from the heap cache only — never reads disk, never decodes. */
    public static Image cachedThumbnail(File file) {
        String key = cacheKey(file);
        synchronized (CACHE) {
            SoftReference<Image> ref = CACHE.get(key);
            if (ref != null) {
                Image img = ref.get();
                if (img != null) return img;
                // An entry whose image was reclaimed is dropped so it stops using one of the 600
                // slots.
                CACHE.remove(key);
            }
        }
        return null;
    }

    /** Returns a thumbnail from the heap cache, the disk cache, or a fresh decode (which is then cached). */
    public static Image createThumbnail(File file) {
        String key = cacheKey(file);
        Image cached = cachedThumbnail(file);
        if (cached != null) return cached;

        // The disk file name is computed before decoding so the save goes to the same file that
        // was just looked up.
        File diskFile = diskCacheFile(file);
        if (diskFile.isFile()) {
            try (FileInputStream fis = new FileInputStream(diskFile)) {
                Image img = new Image(fis);
                // A PNG that fails to decode falls through to a fresh decode, which overwrites it.
                if (!img.isError()) {
                    synchronized (CACHE) { CACHE.put(key, new SoftReference<>(img)); }
                    return img;
                }
            } catch (Exception ignored) {}
        }

        Image img = generateThumbnail(file);
        if (img != null) {
            synchronized (CACHE) { CACHE.put(key, new SoftReference<>(img)); }
            saveToDiskCache(diskFile, img);
        }
        return img;
    }

    /** Decodes a thumbnail without reading or writing the heap or disk cache. */
    public static Image decodeThumbnailUncached(File file) {
        return generateThumbnail(file);
    }

    /**
     * Decodes a bounded thumbnail as a {@link BufferedImage} without creating a JavaFX
     * {@code Image}; the caller converts it. Returns null if the image can't be read.
     */
    public static BufferedImage decodeThumbnailBuffered(File file) {
        if (file == null || !file.exists() || !file.canRead()) return null;
        try {
            // HEIC/HEIF: native decode first, else convert to a temp JPEG and subsample it.
            if (isHeicFile(file)) {
                // The bound is 3 × 150 = 450. On this path the decoded HEIC is returned without
                // scaling down to 150.
                byte[] jpeg = HeicDecoder.decode(file, THUMBNAIL_SIZE * 3, false);
                if (jpeg != null) {
                    BufferedImage heic = ImageIO.read(new ByteArrayInputStream(jpeg));
                    if (heic != null) return heic;
                }
                File tmp = convertHeicToTempJpeg(file);
                if (tmp != null) {
                    try { return subsampledThumbnail(tmp); } finally { tmp.delete(); }
                }
                return null;
            }
            // Formats without a JavaFX decoder — try the native decoder first.
            if (isImageIoOnlyFormat(file)) {
                BufferedImage decoded = nativeDecodeBuffered(file, THUMBNAIL_SIZE * 3, false);
                if (decoded != null) return decoded;
            }
            // WebP is decoded via FFmpeg.
            if (isWebpFile(file)) return decodeWebpBuffered(file);
            BufferedImage preview = embeddedPreviewThumbnail(file);
            if (preview != null) return preview;
            return subsampledThumbnail(file);
        } catch (Throwable t) {
            // Throwable is caught so that an OutOfMemoryError on a huge image returns null instead
            // of ending the calling thread.
            return null; // includes OutOfMemoryError
        }
    }

    // --- Disk cache ---

    private static File diskCacheFile(File source) {
        try {
            // CACHE_VERSION is mixed into the key so a version change invalidates
            // existing PNGs without requiring a manual cache wipe.
            byte[] md5 = MessageDigest.getInstance("MD5")
                    .digest((CACHE_VERSION + "|" + source.getAbsolutePath() + "|"
                            + source.lastModified() + "|" + source.length())
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(md5.length * 2);
            for (byte b : md5) sb.append(String.format("%02x", b));
            return new File(DISK_CACHE_DIR, sb + ".png");
        } catch (Exception e) {
            // Used only if MD5 is unavailable; this name depends on the path alone.
            return new File(DISK_CACHE_DIR,
                    Integer.toHexString(source.getAbsolutePath().hashCode()) + ".png");
        }
    }

    private static void saveToDiskCache(File diskFile, Image img) {
        try {
            BufferedImage buffered = SwingFXUtils.fromFXImage(img, null);
            if (buffered == null) return;
            ImageIO.write(buffered, "png", diskFile);
            // Let CacheEvictor trim the disk cache.
            CacheEvictor.enforceCapAsync();
        } catch (Exception ignored) {}
    }

    // ---- String-keyed thumbnail cache (remote assets) ----
    // A remote asset has no local File, so it can't use diskCacheFile(File).
    // The caller supplies a stable key (identity + size + modification time),
    // so a change in size or mtime yields a new key and a fresh thumbnail.

    /** Heap-only lookup by key — never touches disk, never triggers decode. */
    public static Image cachedThumbnailByKey(String key) {
        if (key == null) return null;
        synchronized (CACHE) {
            SoftReference<Image> ref = CACHE.get(key);
            if (ref != null) {
                Image img = ref.get();
                if (img != null) return img;
                CACHE.remove(key);
            }
        }
        return null;
    }

    /**
     * Heap → disk fetch by key. Returns null (and decodes nothing) when neither
     * tier has it — the caller then owns the fetch + decode, then calls
     * {@link #cacheThumbnailByKey} to persist the result, mirroring the
     * local {@link #cachedThumbnail} / {@link #createThumbnail} split.
     */
    public static Image loadThumbnailByKey(String key) {
        if (key == null) return null;
        // Heap first, then disk; a disk hit is promoted into the heap cache.
        Image cached = cachedThumbnailByKey(key);
        if (cached != null) return cached;

        File diskFile = diskCacheFileForKey(key);
        if (diskFile.isFile()) {
            try (FileInputStream fis = new FileInputStream(diskFile)) {
                Image img = new Image(fis);
                if (!img.isError()) {
                    synchronized (CACHE) { CACHE.put(key, new SoftReference<>(img)); }
                    return img;
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    /** Stores a thumbnail in the heap and disk caches under the given key. */
    public static void cacheThumbnailByKey(String key, Image img) {
        // Error images are rejected, so neither tier stores a failed decode.
        if (key == null || img == null || img.isError()) return;
        synchronized (CACHE) { CACHE.put(key, new SoftReference<>(img)); }
        saveToDiskCache(diskCacheFileForKey(key), img);
    }

    /**
     * Per-source network-thumbnail policy. Local sources always return true; remote
     * sources (WebDAV/SFTP/Dropbox/OneDrive) follow {@link AppPreferences#getNetworkThumbnails()},
     * where PHOTOS_ONLY denies videos.
     */
    public static boolean networkThumbnailAllowed(FileItem item) {
        // A null item is treated like a local one.
        if (item == null) return true;
        boolean remote = item.isWebDAV() || item.isSFTP()
                || item.isDropbox() || item.isOneDrive();
        if (!remote) return true; // local — unchanged
        // The switch must cover every enum constant; adding one without a case fails to compile.
        return switch (AppPreferences.getNetworkThumbnails()) {
            case OFF -> false;
            case PHOTOS_ONLY -> !item.isVideo();
            case BOTH -> true;
        };
    }

    /**
     * Thumbnail key for a remote asset built from its stable key, size and
     * modification time, or null when no stable key can be formed.
     */
    public static String remoteThumbKey(FileItem item) {
        String sk = StableKey.of(item);
        // No key means the caller gets null and the thumbnail is never cached.
        if (sk == null || sk.isEmpty()) return null;
        // The "rthumb|" prefix keeps remote keys apart from local path@mtime keys, since both
        // share CACHE.
        return "rthumb|" + sk + "|" + item.getSize() + "|" + item.getLastModified();
    }

    private static File diskCacheFileForKey(String key) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5")
                    .digest((CACHE_VERSION + "|" + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(md5.length * 2);
            for (byte b : md5) sb.append(String.format("%02x", b));
            return new File(DISK_CACHE_DIR, sb + ".png");
        } catch (Exception e) {
            return new File(DISK_CACHE_DIR,
                    Integer.toHexString(key.hashCode()) + ".png");
        }
    }

    // --- Generation ---

    /**
     * Thumbnail-decode order for ordinary images:
     *
     *   1. Embedded EXIF/JFIF preview.
     *   2. Subsampled main-image decode.
     *   3. Full-res decode — only for files under LARGE_IMAGE_BYTES.
     */
    private static Image generateThumbnail(File file) {
        // RAW: thumbnail from the largest embedded preview.
        if (RawPreviewExtractor.isRawFile(file)) {
            long start = System.nanoTime();
            try {
                byte[] previewBytes = RawPreviewExtractor.extractLargestPreview(file);
                if (previewBytes != null) {
                    BufferedImage bi = Thumbnails.fromInputStreams(Collections.singleton(new ByteArrayInputStream(previewBytes)))
                            .size(THUMBNAIL_SIZE, THUMBNAIL_SIZE)
                            .asBufferedImage();
                    if (bi != null) {
                        TH_EMBEDDED.incrementAndGet();
                        TH_TIME_NS.addAndGet(System.nanoTime() - start);
                        maybeLogThumbStats();
                        return SwingFXUtils.toFXImage(bi, null);
                    }
                }
            } catch (Exception ignored) {}
            // Every RAW failure ends here; RAW files never reach the ImageIO paths below.
            TH_FAILED.incrementAndGet();
            return null;
        }

        // HEIC/HEIF: try the native decoder first; the sips temp-JPEG path below
        // is the fallback.
        if (isHeicFile(file)) {
            // A null result falls through, and HEIC ends up at the sips temp-JPEG conversion
            // further down.
            Image viaNative = heicThumbnailViaNative(file);
            if (viaNative != null) return viaNative;
        }

        // Formats without a JavaFX decoder: native decode, then downscale.
        if (isImageIoOnlyFormat(file) && HeicDecoder.isAvailable()) {
            // If the native decode fails, WebP still goes to FFmpeg below, and TIFF/PSD/AVIF/JXL
            // go to the ImageIO path.
            long start = System.nanoTime();
            BufferedImage decoded = nativeDecodeBuffered(file, THUMBNAIL_SIZE * 3, false);
            if (decoded != null) {
                try {
                    BufferedImage thumb = Thumbnails.of(decoded)
                            .size(THUMBNAIL_SIZE, THUMBNAIL_SIZE)
                            .asBufferedImage();
                    if (thumb != null) {
                        // Native decodes are counted under "embedded" in the stats.
                        TH_EMBEDDED.incrementAndGet();
                        TH_TIME_NS.addAndGet(System.nanoTime() - start);
                        maybeLogThumbStats();
                        return SwingFXUtils.toFXImage(thumb, null);
                    }
                } catch (Exception ignored) {}
            }
        }

        // WebP: decode the first frame via FFmpeg, already scaled to thumbnail size.
        if (isWebpFile(file)) {
            long start = System.nanoTime();
            BufferedImage wt = decodeWebpBuffered(file);
            if (wt != null) {
                TH_SUBSAMPLED.incrementAndGet();
                TH_TIME_NS.addAndGet(System.nanoTime() - start);
                maybeLogThumbStats();
                return SwingFXUtils.toFXImage(wt, null);
            }
            TH_FAILED.incrementAndGet();
            return null;
        }

        // Legacy HEIC fallback: convert to a temp JPEG via sips.
        File source = isHeicFile(file) ? convertHeicToTempJpeg(file) : file;
        // A null source means sips failed; that return is not counted in the stats.
        if (source == null) return null;
        long start = System.nanoTime();
        try {
            BufferedImage bi = embeddedPreviewThumbnail(source);
            if (bi != null) TH_EMBEDDED.incrementAndGet();

            if (bi == null) {
                bi = subsampledThumbnail(source);
                if (bi != null) TH_SUBSAMPLED.incrementAndGet();
            }

            // 40 × 1024 × 1024 = 41,943,040 bytes. For HEIC this is the temp JPEG's size, not the
            // original's.
            if (bi == null && source.length() < LARGE_IMAGE_BYTES) {
                try {
                    bi = Thumbnails.of(source).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE)
                            .outputFormat("jpg").asBufferedImage();
                    if (bi != null) TH_FULL.incrementAndGet();
                } catch (Throwable ignored) {
                    // bi stays null on OutOfMemoryError
                }
            }

            if (bi == null) {
                TH_FAILED.incrementAndGet();
                return null;
            }

            // Time is added only on success, so the logged average is per successful thumbnail.
            TH_TIME_NS.addAndGet(System.nanoTime() - start);
            maybeLogThumbStats();
            return SwingFXUtils.toFXImage(bi, null);

        } catch (Exception e) {
            TH_FAILED.incrementAndGet();
            log.warn("Thumbnail failed for " + file.getName() + ": " + e.getMessage());
            return null;
        } finally {
            // Deletes only the temp JPEG, on every exit; the source file itself is never deleted.
            if (source != file) source.delete();
        }
    }

    /**
     * Thumbnail for HEIF/HEIC files: native decode to JPEG bytes, then downscale.
     * Returns null if the native decode or the downscale fails.
     */
    private static Image heicThumbnailViaNative(File file) {
        long start = System.nanoTime();
        byte[] jpeg = HeicDecoder.decode(file, THUMBNAIL_SIZE * 3, false);
        if (jpeg == null) return null;
        try {
            BufferedImage thumb = Thumbnails.fromInputStreams(Collections.singleton(new ByteArrayInputStream(jpeg)))
                    .size(THUMBNAIL_SIZE, THUMBNAIL_SIZE)
                    .asBufferedImage();
            if (thumb == null) return null;
            TH_EMBEDDED.incrementAndGet();
            TH_TIME_NS.addAndGet(System.nanoTime() - start);
            maybeLogThumbStats();
            return SwingFXUtils.toFXImage(thumb, null);
        } catch (Exception e) {
            return null;
        }
    }

    private static void maybeLogThumbStats() {
        long n = TH_EMBEDDED.get() + TH_FULL.get() + TH_SUBSAMPLED.get();
        // n counts successes only, so failures don't advance the logging cadence. A line is logged
        // at each multiple of 100.
        if (n > 0 && n % 100 == 0) {
            long emb  = TH_EMBEDDED.get();
            long full = TH_FULL.get();
            long sub  = TH_SUBSAMPLED.get();
            long fail = TH_FAILED.get();
            double avgMs = (TH_TIME_NS.get() / 1_000_000.0) / n;
            log.debug(String.format(
                    "[THUMB-STATS] %d thumbs  |  embedded=%d (%.0f%%)  full=%d  subsampled=%d  failed=%d  |  %.1f ms/thumb",
                    n,
                    emb,  100.0 * emb  / n,
                    full, sub, fail, avgMs));
        }
    }

    /**
     * Reads the image's embedded thumbnail without decoding the image body, removes
     * letterbox bars, fixes a YCbCr thumbnail read as RGB, applies EXIF orientation
     * and scales it to thumbnail size. Returns null if none is usable.
     */
    private static BufferedImage embeddedPreviewThumbnail(File file) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis, true, false);   // seekForwardOnly=true, ignoreMetadata=false
                if (!reader.readerSupportsThumbnails()) return null;
                int count = reader.getNumThumbnails(0);
                if (count <= 0) return null;
                BufferedImage thumb = reader.readThumbnail(0, 0);
                if (thumb == null) return null;
                // The main image's dimensions come from the same reader's header. A null result
                // means the thumbnail is rejected, and the caller falls back to
                // subsampledThumbnail.
                thumb = withoutLetterbox(thumb,
                        reader.getWidth(0), reader.getHeight(0));
                if (thumb == null) return null;
                // && short-circuits, so the main image is decoded for the color comparison only
                // when the header parse finds an ambiguous color space.
                if (exifThumbnailMisreadAsRgb(file)
                        && conversionMatchesFullImage(reader, thumb)) {
                    // The thumbnail holds YCbCr samples that were read as RGB.
                    thumb = ycbcrToRgb(thumb);
                }
                // The embedded thumbnail is not rotated; apply the EXIF orientation
                // the same way the full-image paths do.
                int orientation = readExifOrientation(file);
                if (orientation > 1) {
                    thumb = applyExifOrientation(thumb, orientation);
                }
                return Thumbnails.of(thumb)
                        .size(THUMBNAIL_SIZE, THUMBNAIL_SIZE)
                        .asBufferedImage();
            } finally {
                reader.dispose();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * When the thumbnail's aspect ratio differs from the main image's by more
     * than 2%, crops it to the main image's aspect ratio, centered, provided the
     * cut-off strips are dark letterbox bars.
     *
     * Returns {@code bi} unchanged when no crop is needed (ratio within
     * tolerance, reference dimensions unknown, or nothing to cut), the cropped
     * image, or null when the thumbnail can't be trusted — the caller then falls
     * through to {@link #subsampledThumbnail}.
     */
    private static BufferedImage withoutLetterbox(BufferedImage bi, int refWidth, int refHeight) {
        try {
            if (refWidth <= 0 || refHeight <= 0) return bi;
            int w = bi.getWidth();
            int h = bi.getHeight();
            if (w <= 0 || h <= 0) return bi;
            double bAspect   = (double) w / h;
            double refAspect = (double) refWidth / refHeight;
            // The tolerance scales with the reference ratio: for 16:9 (1.778) it is about 0.036.
            double tolerance = 0.02 * refAspect;
            if (Math.abs(bAspect - refAspect) <= tolerance) return bi;
            // Example: a 160×120 thumbnail (1.333) for a 6000×3376 image (1.777) is too tall. ch =
            // round(160 / 1.777) = 90 and cy = 15, so 15-row strips at the top and bottom must be
            // dark for the crop to go ahead.
            int cw = w, ch = h;
            if (bAspect > refAspect) cw = (int) Math.round(h * refAspect); // too wide → crop left/right
            else                     ch = (int) Math.round(w / refAspect); // too tall → crop top/bottom
            int cx = (w - cw) / 2;
            int cy = (h - ch) / 2;
            // A crop larger than the thumbnail means it can't match the main image, so it is
            // rejected rather than returned as-is.
            if (cw <= 0 || ch <= 0 || cx < 0 || cy < 0) return null;
            // When rounding leaves a one-pixel difference, w - cw = 1 gives cx = 0, so nothing is
            // cut.
            if (cx == 0 && cy == 0) return bi;
            if (!isDarkBorder(bi, cx, cy, cw, ch)) return null;
            return bi.getSubimage(cx, cy, cw, ch);
        } catch (Exception e) {
            return bi;
        }
    }

    /**
     * True when the pixels OUTSIDE the given crop rectangle are dark letterbox
     * bars. False when there are no such pixels — callers treat that as
     * "don't crop".
     */
    private static boolean isDarkBorder(BufferedImage bi, int cx, int cy, int cw, int ch) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        double sumLum = 0;
        long count = 0;
        int brightCount = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels inside the kept rectangle are skipped; only the strips that would be cut
                // off are measured.
                if (x >= cx && x < cx + cw && y >= cy && y < cy + ch) continue;
                int rgb = bi.getRGB(x, y);
                int r = (rgb >> 16) & 0xff;
                int g = (rgb >>  8) & 0xff;
                int b =  rgb        & 0xff;
                // Rec. 601 luma
                double lum = 0.299 * r + 0.587 * g + 0.114 * b;
                sumLum += lum;
                if (lum > 72) brightCount++;
                count++;
            }
        }
        if (count == 0) return false;
        // Example: two 15-row strips of a 160-wide thumbnail hold 4,800 pixels. At most 239 of
        // them may have luma above 72, and the average luma must stay below 40.
        double avgLum = sumLum / count;
        // Dark on average AND fewer than 5% of border pixels bright.
        return avgLum < 40 && brightCount < (count * 0.05);
    }

    /**
     * Checks whether converting the thumbnail from YCbCr brings its average
     * color closer to the real image. Decodes the main image at coarse
     * subsampling (~100px wide) and compares its average color with both the
     * thumbnail as-is and converted; true only when the converted version is
     * closer by a clear margin.
     */
    private static boolean conversionMatchesFullImage(ImageReader reader, BufferedImage thumb) {
        try {
            ImageReadParam param = reader.getDefaultReadParam();
            // One sample per step columns and rows: a 6000-px-wide image gives step 60, a decode
            // of about 100 px wide.
            int step = Math.max(1, reader.getWidth(0) / 100);
            param.setSourceSubsampling(step, step, 0, 0);
            BufferedImage full = reader.read(0, param);
            if (full == null) return false;
            double[] asIs = meanRgb(thumb);
            double[] converted = meanRgb(ycbcrToRgb(thumb));
            double[] ref = meanRgb(full);
            double distAsIs = rgbDistance(asIs, ref);
            double distConverted = rgbDistance(converted, ref);
            // The margin of 8 is in 0–255 RGB units. A tie or a small gain keeps the thumbnail as
            // read.
            return distConverted < distAsIs - 8.0;
        } catch (Exception e) {
            return false;
        }
    }

    private static double[] meanRgb(BufferedImage bi) {
        long n = 0;
        double sr = 0, sg = 0, sb = 0;
        int stepX = Math.max(1, bi.getWidth() / 64);
        // Samples a grid of roughly 64 to 128 points per axis, so large images cost about the same
        // as small ones.
        int stepY = Math.max(1, bi.getHeight() / 64);
        for (int y = 0; y < bi.getHeight(); y += stepY) {
            for (int x = 0; x < bi.getWidth(); x += stepX) {
                int rgb = bi.getRGB(x, y);
                sr += (rgb >> 16) & 0xff;
                sg += (rgb >>  8) & 0xff;
                sb +=  rgb        & 0xff;
                n++;
            }
        }
        if (n == 0) return new double[]{0, 0, 0};
        return new double[]{ sr / n, sg / n, sb / n };
    }

    private static double rgbDistance(double[] a, double[] b) {
        double dr = a[0] - b[0];
        double dg = a[1] - b[1];
        double db = a[2] - b[2];
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    /**
     * True when the EXIF thumbnail bytes can be found and their frame header
     * leaves the color space to a guess (see {@link #jpegColorSpaceGuessedRgb}).
     */
    private static boolean exifThumbnailMisreadAsRgb(File file) {
        try {
            byte[] thumb = exifThumbnailBytes(file);
            return thumb != null && jpegColorSpaceGuessedRgb(thumb);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Walks the JPEG marker segments to the APP1 Exif segment, then parses just
     * enough TIFF to find the IFD1 JPEGInterchangeFormat/JPEGInterchangeFormatLength
     * tags and returns the embedded thumbnail bytes, or null if there are none.
     */
    private static byte[] exifThumbnailBytes(File file) throws IOException {
        byte[] seg;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readUnsignedShort() != 0xFFD8) return null;
            int marker;
            int segLen;
            do {
                int b = in.read();
                if (b < 0) return null;
                // A byte other than 0xFF where a marker should begin ends the search; there is no
                // attempt to resync.
                if (b != 0xFF) return null;
                do { marker = in.read(); } while (marker == 0xFF);   // skip fill bytes
                if (marker < 0 || marker == 0xDA || marker == 0xD9) return null; // SOS/EOI: no thumbnail
                // The length field counts its own two bytes, so segLen is the body size alone.
                segLen = in.readUnsignedShort() - 2;
                if (segLen < 0) return null;
                seg = new byte[segLen];
                in.readFully(seg);
            } while (marker != 0xE1 || segLen <= 6
                    || seg[0] != 'E' || seg[1] != 'x' || seg[2] != 'i' || seg[3] != 'f'
                    || seg[4] != 0 || seg[5] != 0); // until the Exif APP1 segment
        }
        // Offsets that point past the segment throw ArrayIndexOutOfBoundsException;
        // exifThumbnailMisreadAsRgb catches that and returns false.
        int base = 6;                                        // TIFF header follows "Exif\0\0"
        boolean le = seg[base] == 'I' && seg[base + 1] == 'I'; // "II" little-endian else Motorola "MM"
        long ifd0 = readU32(seg, base + 4, le);
        // IFD0 starts with a 2-byte entry count, then 12-byte entries, then the 4-byte offset of
        // IFD1. For example, ifd0 = 8 with 10 entries puts that pointer at base + 8 + 2 + 120 =
        // base + 130. TIFF offsets count from the TIFF header, so base is added to each one.
        long ifd1 = readU32(seg, base + (int) ifd0 + 2 + (int) readU16(seg, base + (int) ifd0, le) * 12, le);
        if (ifd1 == 0) return null; // no thumbnail IFD
        int entries = (int) readU16(seg, base + (int) ifd1, le);
        int off = -1;
        int len = -1;
        for (int i = 0; i < entries; i++) {
            int entryOff = base + (int) ifd1 + 2 + i * 12;
            int tag = (int) readU16(seg, entryOff, le);
            if      (tag == 0x0201) off = (int) readU32(seg, entryOff + 8, le);
            else if (tag == 0x0202) len = (int) readU32(seg, entryOff + 8, le);
        }
        if (off < 0) return null;
        int start = base + off;
        // If the length is missing or runs past the segment, the copy takes the rest of the APP1
        // segment, so it never reads beyond seg.
        if (len <= 0 || start + len > seg.length) len = seg.length - start;
        if (start >= 0 && len > 0) return Arrays.copyOfRange(seg, start, start + len);
        return null;
    }

    /**
     * True when a JPEG has neither a JFIF nor an Adobe marker before its frame
     * header and its three component IDs are neither 1,2,3 nor 'R','G','B' —
     * the case where the decoder has to guess the color space.
     */
    private static boolean jpegColorSpaceGuessedRgb(byte[] data) {
        if (data.length < 4 || (data[0] & 0xff) != 0xFF || (data[1] & 0xff) != 0xD8) return false;
        int p = 2;
        boolean jfif = false;
        while (p + 4 <= data.length) {
            if ((data[p] & 0xff) != 0xFF) return false;     // lost sync
            int marker = (data[p + 1] & 0xff);
            // SOI, TEM (0x01) and RST0–RST7 have no length field, so only their two marker bytes
            // are skipped.
            if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                p += 2; continue;                            // no-length marker
            }
            if (marker == 0xDA || marker == 0xD9) return false; // SOS/EOI before a frame header
            // JPEG segment lengths are always big-endian, whatever byte order the Exif block uses,
            // hence le = false.
            int segLen = (int) readU16(data, p + 2, false);
            int body = p + 4, bodyLen = segLen - 2;
            if (bodyLen < 0 || body + bodyLen > data.length) return false;
            if (marker == 0xE0 && bodyLen >= 4 && data[body] == 'J' && data[body + 1] == 'F'
                    && data[body + 2] == 'I' && data[body + 3] == 'F') {
                jfif = true;
            } else if (marker == 0xEE && bodyLen >= 5 && data[body] == 'A' && data[body + 1] == 'd'
                    && data[body + 2] == 'o' && data[body + 3] == 'b' && data[body + 4] == 'e') {
                jfif = true;                                 // Adobe APP14 counts like JFIF
            } else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                if (jfif) return false;                      // JFIF/Adobe ⇒ color space is known
                if (bodyLen < 6) return false;
                // Frame headers are C0–CF except C4, C8 and CC. The SOF body is precision (1),
                // height (2), width (2) and component count (1), then 3 bytes per component, each
                // starting with its ID. That puts the three IDs at body offsets 6, 9 and 12, so
                // the body must hold at least 15 bytes.
                int nc = data[body + 5] & 0xff;
                if (nc == 1) return false;                   // gray
                if (nc != 3 || bodyLen < 6 + 3 * nc) return false;
                int c1 = data[body + 6] & 0xff, c2 = data[body + 9] & 0xff, c3 = data[body + 12] & 0xff;
                boolean ycbcrIds = c1 == 1 && c2 == 2 && c3 == 3;
                boolean rgbStr = c1 == 'R' && c2 == 'G' && c3 == 'B';
                return !ycbcrIds && !rgbStr;
            }
            p += 2 + segLen;
        }
        return false;
    }

    /**
     * Converts YCbCr samples stored in an RGB buffer into true RGB using the
     * JFIF BT.601 full-range formula, writing into a fresh TYPE_INT_RGB buffer.
     */
    private static BufferedImage ycbcrToRgb(BufferedImage bi) {
        int w = bi.getWidth(), h = bi.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = bi.getRGB(x, y);
                int Y = (rgb >> 16) & 0xff;
                int cb = ((rgb >> 8) & 0xff) - 128;
                // The red channel holds Y, green holds Cb and blue holds Cr. Neutral 128/128/128
                // maps to gray 128. Alpha is dropped in the TYPE_INT_RGB output.
                int cr = (rgb & 0xff) - 128;
                int r = clamp8(Y + 1.402 * cr);
                int g = clamp8(Y - 0.344136 * cb - 0.714136 * cr);
                int b = clamp8(Y + 1.772 * cb);
                out.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        return out;
    }

    private static int clamp8(double v) {
        int i = (int) Math.round(v);
        // Example: 300.4 → 255 and -3.2 → 0.
        return i < 0 ? 0 : (i > 255 ? 255 : i);
    }

    private static long readU16(byte[] d, int p, boolean le) {
        // Returns long so that 32-bit values from readU32 above 2^31 stay non-negative; callers
        // cast to int when they use them as offsets.
        return le ? (((long) d[p + 1] & 0xff) << 8) | ((long) d[p] & 0xff)
                  : (((long) d[p] & 0xff) << 8) | ((long) d[p + 1] & 0xff);
    }

    private static long readU32(byte[] d, int p, boolean le) {
        return le ? (((long) d[p + 3] & 0xff) << 24) | (((long) d[p + 2] & 0xff) << 16)
                        | (((long) d[p + 1] & 0xff) << 8) | ((long) d[p] & 0xff)
                  : (((long) d[p] & 0xff) << 24) | (((long) d[p + 1] & 0xff) << 16)
                        | (((long) d[p + 2] & 0xff) << 8) | ((long) d[p + 3] & 0xff);
    }

    /**
     * Camera gear, exposure settings, capture time and GPS when present, in
     * display order; empty map on any read failure.
     */
    public static LinkedHashMap<String, String> getExifSummary(File file) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        if (file == null || !file.isFile()) return out;
        try {
            // Entries added before an exception stay in the map, so a failure partway through
            // returns what was read so far.
            Metadata md = ImageMetadataReader.readMetadata(file);
            ExifIFD0Directory ifd0 = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
            ExifSubIFDDirectory sub = md.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            GpsDirectory gps = md.getFirstDirectoryOfType(GpsDirectory.class);
            String camera = combineMakeModel(
                    ifd0 == null ? null : ifd0.getString(ExifIFD0Directory.TAG_MAKE),
                    ifd0 == null ? null : ifd0.getString(ExifIFD0Directory.TAG_MODEL));
            if (camera != null) out.put("Camera", camera);
            String lens = combineMakeModel(
                    sub == null ? null
                            : sub.getDescription(ExifSubIFDDirectory.TAG_LENS_MAKE),
                    sub == null ? null
                            : sub.getDescription(ExifSubIFDDirectory.TAG_LENS_MODEL));
            if (lens != null) out.put("Lens", lens);
            if (sub != null) {
                String exp = sub.getDescription(ExifSubIFDDirectory.TAG_EXPOSURE_TIME);
                if (exp != null) out.put("Shutter", exp);
                String fnum = sub.getDescription(ExifSubIFDDirectory.TAG_FNUMBER);
                if (fnum != null) out.put("Aperture", fnum);
                Integer iso = sub.getInteger(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT);
                if (iso != null) out.put("ISO", "ISO " + iso);
                String focal = sub.getDescription(ExifSubIFDDirectory.TAG_FOCAL_LENGTH);
                if (focal != null) out.put("Focal length", focal);
                String exposureProgram = sub.getDescription(ExifSubIFDDirectory.TAG_EXPOSURE_PROGRAM);
                if (exposureProgram != null) out.put("Mode", exposureProgram);
                String whiteBalance = sub.getDescription(ExifSubIFDDirectory.TAG_WHITE_BALANCE_MODE);
                if (whiteBalance != null) out.put("White balance", whiteBalance);
                String flash = sub.getDescription(ExifSubIFDDirectory.TAG_FLASH);
                if (flash != null) out.put("Flash", flash);
                Date date = sub.getDateOriginal();
                // A new SimpleDateFormat per call, in the default time zone.
                if (date != null) out.put("Date taken",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
            }
            if (gps != null) {
                GeoLocation loc = gps.getGeoLocation();
                // A 0,0 location is treated as no GPS.
                if (loc != null && !loc.isZero()) {
                    out.put("GPS", String.format("%.6f, %.6f",
                            loc.getLatitude(), loc.getLongitude()));
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Joins make and model, but returns the model alone when it already starts
     * with the make's first word (avoids "SONY SONY ..." style duplicates).
     */
    private static String combineMakeModel(String make, String model) {
        // Examples: "Canon" + "EOS R5" → "Canon EOS R5"; "NIKON CORPORATION" + "NIKON D850" →
        // "NIKON D850"; both empty → null.
        String m    = make  == null ? "" : make.trim();
        String mdl  = model == null ? "" : model.trim();
        if (mdl.isEmpty()) return m.isEmpty() ? null : m;
        if (m.isEmpty())    return mdl;
        String firstWord = m.split("\\s+")[0];
        if (mdl.toLowerCase().startsWith(firstWord.toLowerCase())) return mdl;
        return m + " " + mdl;
    }

    /**
     * EXIF orientation (1..8) as a JavaFX transform: clockwise rotation degrees
     * (0/90/180/270) plus flips. Mirrors applyExifOrientation.
     */
    public record FxOrientation(double rotateDeg, boolean flipX, boolean flipY) {
        public static final FxOrientation NONE = new FxOrientation(0, false, false);
    }

    public static FxOrientation fxOrientation(int orientation) {
        return switch (orientation) {
            case 2 -> new FxOrientation(0, true, false);     // mirror H
            case 3 -> new FxOrientation(180, false, false);  // 180
            case 4 -> new FxOrientation(180, true, false);   // mirror V  (== 180 + flip H)
            case 5 -> new FxOrientation(90, true, false);    // transpose
            case 6 -> new FxOrientation(90, false, false);   // 90 CW
            case 7 -> new FxOrientation(270, true, false);   // transverse
            case 8 -> new FxOrientation(270, false, false);  // 90 CCW
            default -> FxOrientation.NONE;
        };
    }

    /**
     * Reads the EXIF Orientation tag from an image.
     * Returns 1 (no rotation) if the tag is absent or unreadable.
     */
    public static int readExifOrientation(File file) {
        try {
            Metadata meta = ImageMetadataReader.readMetadata(file);
            ExifIFD0Directory ifd0 = meta.getFirstDirectoryOfType(ExifIFD0Directory.class);
            // The tag value is returned unchecked; callers act only on values above 1, and values
            // outside 2–8 fall to their default case.
            if (ifd0 != null && ifd0.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                return ifd0.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            }
        } catch (Exception ignored) {}
        return 1; // normal / unknown
    }

    /**
     * Loads an image scaled down to fit about {@code boundW×boundH}. RAW uses its
     * embedded preview, HEIC the native decoder, formats without a JavaFX decoder
     * the bounded upright path; other formats use subsampled decoding when the
     * source is at least twice the target, else a JavaFX scaled decode.
     */
    public static Image loadImageScaled(File file, double boundW, double boundH) {
        if (file == null || !file.exists() || !file.canRead()) return null;
        // RAW: the camera's embedded preview.
        if (RawPreviewExtractor.isRawFile(file)) return loadImage(file);
        // HEIF: native decode bounded to the target; full decode only if that fails.
        if (isHeicFile(file)) {
            // One bound from the larger target side, at least 1; for example, 1200×800 gives 1200.
            byte[] jpeg = HeicDecoder.decode(file,
                    (int) Math.ceil(Math.max(Math.max(1.0, boundW), Math.max(1.0, boundH))), true);
            if (jpeg != null) {
                Image hi = new Image(new ByteArrayInputStream(jpeg));
                if (!hi.isError()) return hi;
            }
            return loadImage(file);
        }
        // Formats with no JavaFX decoder (WebP, TIFF, PSD, …): bounded + EXIF-rotated pipeline.
        if (isImageIoOnlyFormat(file)) return loadImageBoundedUprightNative(file, boundW, boundH);
        double tw = Math.max(1, boundW);
        double th = Math.max(1, boundH);
        // Header-first subsampling: only when the source is at least 2× the target
        // in each dimension.
        int[] dims = sourceDimensions(file);
        if (dims != null && dims[0] > 0 && dims[1] > 0) {
            // Clamping to the source size means the target never exceeds the original pixels.
            tw = Math.min(tw, dims[0]);
            th = Math.min(th, dims[1]);
            // Example: 6000×4000 into 1000×800 passes (6000 ≥ 2000, 4000 ≥ 1600); 1500×1000 into
            // the same bound goes to the JavaFX decode.
            if (dims[0] >= tw * 2 && dims[1] >= th * 2) {
                Image sub = decodeSubsampled(file, tw, th, dims);
                if (sub != null) return sub;
            }
        }
        // JavaFX decode scaled to the target, preserving ratio, smooth.
        try (FileInputStream fis = new FileInputStream(file)) {
            Image static_ = new Image(fis, tw, th, true, true);
            if (!static_.isError()) return static_;
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Decodes a raster image with integer source subsampling so the decoded frame
     * stays at least the target size. Returns null when the subsampling factor would
     * be below 2 or decoding fails.
     */
    private static Image decodeSubsampled(File file, double tw, double th, int[] dims) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis, true, true);
                // Floor of the smaller ratio keeps the frame at least the target size on both
                // axes: 6000×4000 into 1000×800 gives min(6, 5) = 5, so the frame is 1200×800.
                int s = Math.max(1, Math.min((int) Math.floor(dims[0] / Math.max(1, tw)),
                                              (int) Math.floor(dims[1] / Math.max(1, th))));
                if (s < 2) return null; // under 2× — the full decode path is used instead
                ImageReadParam p = reader.getDefaultReadParam();
                p.setSourceSubsampling(s, s, 0, 0);
                BufferedImage frame = reader.read(0, p);
                if (frame == null) return null;
                Image fx = SwingFXUtils.toFXImage(frame, null);
                return (fx == null || fx.isError()) ? null : fx;
            } finally {
                reader.dispose();
            }
        } catch (Exception ignored) { return null; }
    }

    /** Bounded, EXIF-rotated image as a JavaFX Image; null on failure. */
    public static Image loadImageBoundedUpright(File file, double boundW, double boundH) {
        BufferedImage frame = decodeBoundedUprightBuffered(file, boundW, boundH);
        if (frame == null) return null;
        Image img = SwingFXUtils.toFXImage(frame, null);
        return (img == null || img.isError()) ? null : img;
    }

    /**
     * Bounded image for formats with no JavaFX decoder (WebP/TIFF/PSD/…). Tries the
     * native decoder first; otherwise decodes a bounded, EXIF-rotated BufferedImage and
     * hands it to JavaFX as in-memory JPEG (or PNG when the image has alpha).
     */
    public static Image loadImageBoundedUprightNative(File file, double boundW, double boundH) {
        if (HeicDecoder.isAvailable()) {
            int bound = (int) Math.ceil(Math.max(Math.max(1, boundW), Math.max(1, boundH)));
            byte[] jpeg = HeicDecoder.decode(file, bound, true);
            if (jpeg != null) {
                Image img = new Image(new ByteArrayInputStream(jpeg));
                if (!img.isError()) return img;
            }
        }
        BufferedImage frame = decodeBoundedUprightBuffered(file, boundW, boundH);
        if (frame == null) return null;
        try {
            // JPEG for opaque images, PNG only when the image carries alpha.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(1 << 20);
            // JPEG has no alpha channel, so images with alpha go through PNG instead.
            if (frame.getColorModel().hasAlpha()) {
                if (!ImageIO.write(frame, "png", bytes)) return null;
            } else {
                if (!writeJpeg(frame, bytes, 0.92f)) return null;
            }
            Image img = new Image(new ByteArrayInputStream(bytes.toByteArray()));
            return img.isError() ? null : img;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean writeJpeg(BufferedImage frame, OutputStream out, float quality) {
        ImageWriter writer = null;
        try {
            Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("jpeg");
            if (!it.hasNext()) return false;
            writer = it.next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                // No stream metadata is passed, so the writer uses its defaults.
                writer.write(null, new IIOImage(frame, null, null), param);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Disposed on every exit, including failures.
            if (writer != null) writer.dispose();
        }
    }

    /**
     * EXIF-rotated BufferedImage decoded with integer source subsampling so it fits
     * within {@code boundW×boundH}. Returns null on failure.
     */
    private static BufferedImage decodeBoundedUprightBuffered(File file, double boundW, double boundH) {
        if (file == null || !file.isFile()) return null;
        // The dimensions come from a separate open of the file before the decode.
        int[] dims = sourceDimensions(file);
        if (dims == null || dims[0] <= 0 || dims[1] <= 0) return null;
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis, true, true);
                // Ceil of the larger ratio makes the frame fit: 6000×4000 into 1000×1000 gives
                // max(6, 4) = 6, so the frame is 1000×667. Rotation is applied afterwards, so for
                // orientations 5–8 the bound is checked against the unrotated sides.
                int s = Math.max(1, Math.max(
                        (int) Math.ceil(dims[0] / Math.max(1.0, boundW)),
                        (int) Math.ceil(dims[1] / Math.max(1.0, boundH))));
                ImageReadParam p = reader.getDefaultReadParam();
                if (s > 1) p.setSourceSubsampling(s, s, 0, 0);
                BufferedImage frame = reader.read(0, p);
                if (frame == null) return null;
                int orientation = readExifOrientation(file);
                if (orientation > 1) frame = applyExifOrientation(frame, orientation);
                return frame;
            } finally {
                reader.dispose();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Source pixel dimensions via the ImageIO reader (header-only, no pixel decode). */
    public static int[] sourceDimensions(File file) {
        if (file == null || !file.isFile()) return null;
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis, true, true);
                return new int[]{ reader.getWidth(0), reader.getHeight(0) };
            } finally {
                reader.dispose();
            }
        } catch (Exception ignored) { return null; }
    }

    /**
     * Full-resolution loader. RAW, HEIC and formats without a JavaFX decoder go
     * through {@link #loadImage}; everything else is decoded by JavaFX directly.
     */
    public static Image loadImageFull(File file) {
        if (file == null || !file.exists() || !file.canRead()) return null;
        if (RawPreviewExtractor.isRawFile(file) || isHeicFile(file)) return loadImage(file);
        if (isImageIoOnlyFormat(file)) return loadImage(file);
        // JPEG / PNG / GIF / BMP: JavaFX decodes the original bytes natively.
        try (FileInputStream fis = new FileInputStream(file)) {
            Image img = new Image(fis);
            return img.isError() ? null : img;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a file into a {@link BufferedImage} without JavaFX's decoder: HEIC/HEIF via the
     * native decoder (sips temp JPEG as fallback), camera RAW via its largest embedded
     * preview, anything else via javax.imageio. EXIF orientation is applied to RAW and
     * ImageIO results. Null on any failure.
     */
    public static BufferedImage readBufferedImage(File file) {
        if (file == null || !file.exists() || !file.canRead()) return null;
        try {
            if (isHeicFile(file)) {
                // 0 and true as in loadImage (maxDim 0, applyRotation true), so the HEIC result
                // gets no EXIF step below.
                byte[] jpeg = HeicDecoder.decode(file, 0, true);
                BufferedImage frame = jpeg != null ? ImageIO.read(new ByteArrayInputStream(jpeg)) : null;
                if (frame == null) {
                    File tmp = convertHeicToTempJpeg(file);
                    if (tmp != null) try { frame = ImageIO.read(tmp); } finally { tmp.delete(); }
                }
                return frame;
            }
            BufferedImage frame;
            if (RawPreviewExtractor.isRawFile(file)) {
                byte[] jpeg = RawPreviewExtractor.extractLargestPreview(file);
                frame = jpeg != null ? ImageIO.read(new ByteArrayInputStream(jpeg)) : null;
            } else {
                frame = ImageIO.read(file);
            }
            if (frame == null) return null;
            // The RAW preview is rotated using the orientation read from the RAW file itself.
            int orientation = readExifOrientation(file);
            return orientation > 1 ? applyExifOrientation(frame, orientation) : frame;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Quick preview for a HEIC/HEIF source, natively decoded with a 1600px long-edge
     * bound. Null if not HEIC or the decode failed.
     */
    public static Image loadHeicInstantPreview(File file) {
        if (file == null || !isHeicFile(file)) return null;
        byte[] jpeg = HeicDecoder.decode(file, 1600, false);
        if (jpeg == null) return null;
        Image img = new Image(new ByteArrayInputStream(jpeg));
        return img.isError() ? null : img;
    }

    /**
     * True for formats whose decoding path already yields upright images, so
     * {@link #applyExifOrientation} must not be applied again.
     */
    public static boolean usesBakedOrientation(File file) {
        // Callers must skip applyExifOrientation for these formats.
        return isHeicFile(file) || RawPreviewExtractor.isRawFile(file);
    }

    /** Applies EXIF orientation (1–8) to a BufferedImage, returning a correctly oriented copy. */
    public static BufferedImage applyExifOrientation(BufferedImage src, int orientation) {
        int w = src.getWidth(), h = src.getHeight();
        // Each AffineTransform call is concatenated, so the last call acts on the pixel first.
        // Case 6: rotate maps (x, y) → (-y, x), then translate gives (h - y, x), which puts the
        // source's top-left at the top-right.
        AffineTransform tx = new AffineTransform();
        switch (orientation) {
            case 2 -> { tx.scale(-1, 1); tx.translate(-w, 0); }
            case 3 -> { tx.translate(w, h); tx.rotate(Math.PI); }
            case 4 -> { tx.scale(1, -1); tx.translate(0, -h); }
            case 5 -> { tx.rotate(-Math.PI / 2); tx.scale(-1, 1); }
            case 6 -> { tx.translate(h, 0); tx.rotate(Math.PI / 2); }
            case 7 -> { tx.scale(-1, 1); tx.translate(-h, 0); tx.translate(h, 0); tx.rotate(Math.PI / 2); }
            case 8 -> { tx.translate(0, w); tx.rotate(-Math.PI / 2); }
            default -> { return src; } // 1 = normal
        }
        // Orientations 5–8 turn the image a quarter turn, so width and height swap.
        int ow = orientation >= 5 ? h : w;
        int oh = orientation >= 5 ? w : h;
        // TYPE_INT_RGB output drops any alpha from the source.
        BufferedImage dst = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(src, tx, null);
        g.dispose();
        return dst;
    }

    private static BufferedImage subsampledThumbnail(File file) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                int maxDim = Math.max(width, height);
                // Example: 6000×4000 gives 40 and a 150×100 decode. Long sides under 300 px give
                // 1, meaning no subsampling.
                int subsampling = Math.max(1, maxDim / THUMBNAIL_SIZE);
                ImageReadParam param = reader.getDefaultReadParam();
                param.setSourceSubsampling(subsampling, subsampling, 0, 0);
                BufferedImage subsampled = reader.read(0, param);
                if (subsampled == null) return null;
                // Honor EXIF orientation — the raw decode is in sensor orientation.
                int orientation = readExifOrientation(file);
                if (orientation > 1) subsampled = applyExifOrientation(subsampled, orientation);
                return Thumbnails.of(subsampled)
                        .size(THUMBNAIL_SIZE, THUMBNAIL_SIZE)
                        .asBufferedImage();
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads the image for the preview panel. Camera RAW uses the largest
     * embedded preview from {@link RawPreviewExtractor}.
     */
    public static Image loadImage(File file) {
        try {
            if (!file.exists() || !file.canRead()) return null;

            if (RawPreviewExtractor.isRawFile(file)) {
                byte[] previewBytes = RawPreviewExtractor.extractLargestPreview(file);
                if (previewBytes == null) return null;
                // scale(1.0) keeps the preview at full size; Thumbnailator is used only to decode
                // it.
                BufferedImage bi = Thumbnails.fromInputStreams(Collections.singleton(new ByteArrayInputStream(previewBytes)))
                        .scale(1.0).asBufferedImage();
                if (bi == null) return null;
                return SwingFXUtils.toFXImage(bi, null);
            }

            // HEIC/HEIF: full native decode → JPEG bytes → BufferedImage.
            if (isHeicFile(file)) {
                byte[] heicBytes = HeicDecoder.decode(file, 0, true);
                if (heicBytes != null) {
                    try {
                        BufferedImage heicBi = Thumbnails.fromInputStreams(Collections.singleton(new ByteArrayInputStream(heicBytes)))
                                .scale(1.0).asBufferedImage();
                        if (heicBi != null) return SwingFXUtils.toFXImage(heicBi, null);
                    } catch (Exception ignored) {
                        // temp-JPEG fallback below
                    }
                }
            }

            // Formats with no JavaFX decoder — full-res native decode.
            if (isImageIoOnlyFormat(file) && HeicDecoder.isAvailable()) {
                byte[] nativeBytes = HeicDecoder.decode(
                        file, /* maxDim */ 0, /* applyRotation */ true);
                if (nativeBytes != null) {
                    Image native_ = new Image(new ByteArrayInputStream(nativeBytes));
                    if (!native_.isError()) return native_;
                    // Fall through to Thumbnails if JavaFX can't read the decoded bytes.
                }
            }

            File source = isHeicFile(file) ? convertHeicToTempJpeg(file) : file;
            if (source == null) return null;
            BufferedImage bi = Thumbnails.of(source).scale(1.0).asBufferedImage();
            // The temp JPEG is deleted after a successful decode; if the decode throws,
            // deleteOnExit is the only cleanup.
            if (source != file) source.delete();
            if (bi == null) return null;
            return SwingFXUtils.toFXImage(bi, null);
        } catch (Exception e) {
            // Fallback: try plain ImageIO (handles standard JPEG/PNG/GIF/BMP)
            try {
                BufferedImage bi = ImageIO.read(file);
                if (bi == null) return null;
                return SwingFXUtils.toFXImage(bi, null);
            } catch (Exception ex) {
                log.warn("Failed to load image " + file.getName() + ": " + ex.getMessage());
                return null;
            }
        }
    }

    public static boolean isWebpFile(File f) {
        return f != null && f.getName().toLowerCase().endsWith(".webp");
    }

    /** Formats JavaFX's `Image` can't decode. HEIF is handled separately. */
    public static boolean isImageIoOnlyFormat(File f) {
        if (f == null) return false;
        String ext = extensionOf(f.getName());
        return switch (ext) {
            case "webp", "tif", "tiff", "psd", "avif", "jxl" -> true;
            default -> false;
        };
    }

    /**
     * Native decode via {@link HeicDecoder} to a BufferedImage. Returns null if
     * the native decoder isn't available or decoding fails.
     */
    private static BufferedImage nativeDecodeBuffered(File file, int maxDim, boolean applyRotation) {
        if (!HeicDecoder.isAvailable() || file == null) return null;
        byte[] bytes = HeicDecoder.decode(file, maxDim, applyRotation);
        if (bytes == null) return null;
        try { return ImageIO.read(new ByteArrayInputStream(bytes)); }
        catch (Exception e) { return null; }
    }

    /**
     * Decodes the first frame of a WebP via JavaCV / FFmpeg and scales it to
     * thumbnail size.
     *
     * @return the thumbnail, or {@code null} on any failure.
     */
    private static BufferedImage decodeWebpBuffered(File file) {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            // An audio index past any real stream, so only video frames are grabbed.
            grabber.setAudioStream(Integer.MAX_VALUE);
            grabber.start();
            Frame frame = grabber.grabImage();
            if (frame == null) return null;
            try (Java2DFrameConverter conv = new Java2DFrameConverter()) {
                BufferedImage bi = conv.convert(frame);
                if (bi == null) return null;
                return Thumbnails.of(bi)
                        .size(THUMBNAIL_SIZE, THUMBNAIL_SIZE)
                        .asBufferedImage();
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * WebP encode via JavaCV (FFmpeg). The source is read with
     * {@link #readBufferedImage}.
     *
     * @param quality 0–100 (clamped)
     */
    public static boolean encodeWebp(File source, File destination, int quality) {
        if (source == null || destination == null) return false;
        BufferedImage bi = readBufferedImage(source);
        if (bi == null) return false;
        int w = bi.getWidth();
        int h = bi.getHeight();
        // Example: 150 → 100 and -5 → 0.
        int q = Math.max(0, Math.min(100, quality));
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(destination, w, h, 0)) {
            recorder.setFormat("webp");
            recorder.setVideoCodec(171);  // WebP codec id
            recorder.setPixelFormat(0);   // AV_PIX_FMT_YUV420P
            // A single frame is recorded, so the rate is nominal.
            recorder.setFrameRate(1.0);
            recorder.setVideoOption("quality", Integer.toString(q));
            recorder.start();
            try (Java2DFrameConverter conv = new Java2DFrameConverter()) {
                Frame frame = conv.convert(bi);
                recorder.record(frame);
            }
            recorder.stop();
            // Reports success only if a non-empty file was produced.
            return destination.isFile() && destination.length() > 0;
        } catch (Throwable t) {
            log.warn("WebP encode failed for " + source.getName() + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * Decodes a WebP file and writes it as a PNG in the same directory.
     *
     * @param webpFile the .webp file to convert
     * @return the new .png File
     * @throws IllegalArgumentException if the file isn't a WebP
     * @throws IOException              if decode or write fails
     */
    public static File convertWebPToPng(File webpFile) throws IOException {
        if (!webpFile.getName().toLowerCase().endsWith(".webp")) {
            throw new IllegalArgumentException("Not a WebP file: " + webpFile.getName());
        }
        // (?i) also matches ".WEBP", so "a.WebP" becomes "a.png" in the same directory.
        String outName = webpFile.getName().replaceAll("(?i)\\.webp$", ".png");
        File target = new File(webpFile.getParent(), outName);
        BufferedImage bi = ImageIO.read(webpFile);
        if (bi == null) {
            throw new IOException("Could not decode: " + webpFile.getName());
        }
        ImageIO.write(bi, "png", target);
        return target;
    }

    public static String getFileInfo(File file) {
        // Size is truncated to whole KB (1,500 bytes → 1). Dimensions need a full decode and stay
        // 0x0 if that fails.
        String modified = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(file.lastModified()));
        long sizeKB = file.length() / 1024;
        int width = 0, height = 0;
        try {
            BufferedImage bi = ImageIO.read(file);
            if (bi != null) { width = bi.getWidth(); height = bi.getHeight(); }
        } catch (Exception ignored) {}
        return String.format("%s  |  %d KB  |  %s  |  %dx%d px", file.getName(), sizeKB, modified, width, height);
    }

    public static boolean isMediaExtension(String ext) {
        if (ext == null || ext.isEmpty()) return false;
        String lower = ext.toLowerCase();
        return IMAGE_EXTENSIONS.contains(lower) || VIDEO_EXTENSIONS.contains(lower);
    }

    public static boolean isImageFile(File file) {
        if (file == null || file.isDirectory()) return false;
        String name = file.getName();
        // Names starting with "._" are macOS AppleDouble companion files; they are skipped even
        // when the extension matches.
        if (name.startsWith("._")) return false;
        String ext = extensionOf(name);
        // Two filters apply: the built-in extension set, then the user's allowed set. Mode
        // "videos" hides all images.
        if (ext.isEmpty() || !IMAGE_EXTENSIONS.contains(ext)) return false;
        if ("videos".equals(AppPreferences.getMediaFilterMode())) return false;
        return AppPreferences.getAllowedImageExtensionSet().contains(ext);
    }

    private static String extensionOf(String name) {
        // Examples: "a.tar.gz" → "gz", ".hidden" → "hidden", "README" → "".
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    /** Returns a temp JPEG file converted from HEIC via macOS sips, or null on failure. */
    private static File convertHeicToTempJpeg(File heic) {
        try {
            File tmp = File.createTempFile("heic_", ".jpg");
            // deleteOnExit backs up the callers' explicit delete.
            tmp.deleteOnExit();
            ProcessBuilder pb = new ProcessBuilder(
                    "sips", "-s", "format", "jpeg",
                    heic.getAbsolutePath(), "--out", tmp.getAbsolutePath());
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // Output is drained before waitFor so sips can't block on a full pipe; stderr is
            // merged into it.
            p.getInputStream().readAllBytes(); // drain
            int exit = p.waitFor();
            // Success needs both exit code 0 and a non-empty file.
            if (exit == 0 && tmp.length() > 0) return tmp;
            tmp.delete();
        } catch (Exception e) {
            log.warn("HEIC conversion failed for " + heic.getName() + ": " + e.getMessage());
        }
        return null;
    }

    public static boolean isHeicFile(File file) {
        if (file == null) return false;
        String name = file.getName().toLowerCase();
        // A case-insensitive name test only; the file content is not checked.
        return name.endsWith(".heic") || name.endsWith(".heif");
    }

    public static boolean isVideoFile(File file) {
        if (file == null || file.isDirectory()) return false;
        String name = file.getName();
        if (name.startsWith("._")) return false;
        String ext = extensionOf(name);
        if (ext.isEmpty() || !VIDEO_EXTENSIONS.contains(ext)) return false;
        if ("images".equals(AppPreferences.getMediaFilterMode())) return false;
        return AppPreferences.getAllowedVideoExtensionSet().contains(ext);
    }

    /** Limits how many FFmpeg video-thumbnail decodes run at the same time. */
    private static final Semaphore VIDEO_THUMB_GATE = new Semaphore(2);

    /** Video thumbnail from the caches or a freshly grabbed frame, or null on failure. */
    public static Image createVideoThumbnail(File file) {
        return createVideoThumbnail(file, () -> false);
    }

    /**
     * Cancellable variant. Returns null if {@code cancelled} reports true before
     * starting or while waiting for a free decode slot.
     */
    public static Image createVideoThumbnail(File file, BooleanSupplier cancelled) {
        // Cancellation is checked before even the cache lookup.
        if (cancelled.getAsBoolean()) return null;
        FfmpegSupport.configureLogging();
        String key = cacheKey(file);
        Image cached = cachedThumbnail(file);
        if (cached != null) return cached;

        File diskFile = diskCacheFile(file);
        if (diskFile.isFile()) {
            try (FileInputStream fis = new FileInputStream(diskFile)) {
                Image img = new Image(fis);
                if (!img.isError()) {
                    synchronized (CACHE) { CACHE.put(key, new SoftReference<>(img)); }
                    return img;
                }
            } catch (Exception ignored) {}
        }

        Image img = generateVideoThumbnail(file, cancelled);
        if (img != null) {
            synchronized (CACHE) { CACHE.put(key, new SoftReference<>(img)); }
            saveToDiskCache(diskFile, img);
        }
        return img;
    }

    private static Image generateVideoThumbnail(File file, BooleanSupplier cancelled) {
        // At most two decodes run at once. The wait polls every 100 ms so a cancel is noticed
        // while queued.
        boolean acquired = false;
        while (!cancelled.getAsBoolean()) {
            try {
                acquired = VIDEO_THUMB_GATE.tryAcquire(100, TimeUnit.MILLISECONDS);
                if (acquired) break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Restores the interrupt flag and returns without holding a permit.
                return null;
            }
        }
        if (!acquired) return null;
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.setAudioStream(Integer.MAX_VALUE);
            // Bound how long and how much input FFmpeg probes.
            grabber.setOption("analyzeduration", "3000000");
            // analyzeduration is in microseconds, so 3,000,000 is 3 s; probesize is 5,000,000
            // bytes.
            grabber.setOption("probesize", "5000000");
            grabber.start();
            long duration = grabber.getLengthInTime();
            // Seek to 10% of the duration, at most 3 s in; unknown duration uses the first frame.
            long seekTime = duration > 0 ? Math.min(duration / 10L, 3_000_000L) : 0;
            // Example: a 60 s video seeks to 3 s (6 s capped at 3 s); a 20 s video seeks to 2 s.
            if (seekTime > 0) grabber.setTimestamp(seekTime);
            Frame frame = grabber.grabImage();
            if (frame == null) return null;
            try (Java2DFrameConverter conv = new Java2DFrameConverter()) {
                BufferedImage raw = conv.convert(frame);
                if (raw == null) return null;
                // Rotation is applied before scaling, so the 150-px box fits the upright shape.
                int rot = readRotationDegrees(grabber);
                if (rot != 0) raw = rotate(raw, rot);
                BufferedImage thumb = Thumbnails.of(raw).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).asBufferedImage();
                return SwingFXUtils.toFXImage(thumb, null);
            }
        } catch (Exception e) {
            log.warn("Video thumbnail failed for " + file.getName() + ": " + e.getMessage());
            return null;
        } finally {
            // Reached only after a permit was acquired, because the try begins after the acquired
            // check.
            VIDEO_THUMB_GATE.release();
        }
    }

    /**
     * Returns the clockwise display rotation in degrees (0–359) recorded in the
     * video's metadata, or 0 if none. Checks the {@code rotate} metadata tag first
     * and falls back to FFmpeg's display-rotation value.
     */
    public static int readRotationDegrees(FFmpegFrameGrabber grabber) {
        // 1. String metadata tag.
        try {
            String tag = grabber.getVideoMetadata("rotate");
            if (tag != null && !tag.isBlank()) {
                // Example: "-90" → -90 % 360 = -90 → 270.
                int deg = Integer.parseInt(tag.trim()) % 360;
                return deg < 0 ? deg + 360 : deg;
            }
        } catch (Exception ignored) {}
        // 2. Display rotation (counter-clockwise), negated to clockwise degrees.
        try {
            double native2 = grabber.getDisplayRotation();
            if (Double.isNaN(native2) || native2 == 0) return 0;
            // Example: a display rotation of 90 counter-clockwise becomes -90, which is reported
            // as 270 clockwise.
            int deg = (int) Math.round(-native2) % 360;
            return deg < 0 ? deg + 360 : deg;
        } catch (Throwable ignored) {}
        return 0;
    }

    /** Returns {@code src} rotated clockwise by {@code degrees} around its center. */
    public static BufferedImage rotate(BufferedImage src, int degrees) {
        int w = src.getWidth(), h = src.getHeight();
        // Only 90 and 270 swap the sides; other angles keep the size, and corners outside it are
        // clipped.
        boolean swap = degrees == 90 || degrees == 270;
        int outW = swap ? h : w;
        int outH = swap ? w : h;
        // ARGB leaves any uncovered area transparent.
        BufferedImage dst = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        // Example: 400×300 at 90 gives 300×400 with a translation of (-50, 50), keeping the
        // rotated image centered.
        g.translate((outW - w) / 2.0, (outH - h) / 2.0);
        g.rotate(Math.toRadians(degrees), w / 2.0, h / 2.0);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return dst;
    }

    private static String cacheKey(File file) {
        // The heap key is the absolute path plus mtime, so a rewritten file gets a new key and the
        // old entry ages out. Size is not part of this key, unlike the disk key.
        return file.getAbsolutePath() + "@" + file.lastModified();
    }
}
