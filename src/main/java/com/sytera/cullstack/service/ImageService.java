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

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thumbnail pipeline.
 *
 * Fast path priority for each image:
 *   1. Mem cache (instant)
 *   2. Disk cache PNG (fast re-open)
 *   3. Embedded EXIF preview  — ImageIO thumbnail reader OR dedicated RAW reader
 *   4. Subsampled full decode — ImageIO with large subsampling
 *   5. Thumbnailator fallback — last resort for unusual formats
 */
public final class ImageService {

    private static final Logger log = LoggerFactory.getLogger(ImageService.class);

    /**
     * Both sides bound the box; Thumbnailator keeps the aspect ratio within it.
     */
    private static final int THUMBNAIL_SIZE = 150;

    private static final int CACHE_MAX  = 600;
    private static final File DISK_CACHE_DIR =
            new File(System.getProperty("user.home"), ".cullstack/thumbs");
    // Mixed into disk-cache file names, so changing it invalidates cached thumbnails.
    private static final String CACHE_VERSION = "v4";

    static {
        // A failed mkdirs is ignored; later disk-cache writes then fail quietly and thumbnails
        // stay in memory only.
        try { DISK_CACHE_DIR.mkdirs(); } catch (Exception ignored) {}
    }

    /**
     * Access order (the third argument, true) makes get() move an entry to the tail, so
     * removeEldestEntry drops the least recently used entry once there are more than 600. Because
     * even get() reorders the map, every access synchronises on CACHE.
     */
    private static final LinkedHashMap<String, SoftReference<Image>> CACHE =
            new LinkedHashMap<>(CACHE_MAX + 1, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Image>> e) {
                    return size() > CACHE_MAX;
                }
            };

    private ImageService() {}

    public static Image cachedThumbnail(File file) {
        String key = cacheKey(file);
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

    // ── Phase accounting ───────────────────────────────────────────────────────
    /** Files larger than this skip the in-memory full decode path to avoid OOM. */
    private static final long LARGE_IMAGE_BYTES = 40L * 1024 * 1024;  // 40 MB

    /**
     * Success counters by path. EMBEDDED also counts RAW previews and native-engine decodes; the
     * WebP path counts as SUBSAMPLED. TIME_NS accrues only on successes.
     */
    private static final AtomicLong TH_EMBEDDED    = new AtomicLong();
    private static final AtomicLong TH_FULL         = new AtomicLong();
    private static final AtomicLong TH_SUBSAMPLED   = new AtomicLong();
    private static final AtomicLong TH_FAILED       = new AtomicLong();
    private static final AtomicLong TH_TIME_NS      = new AtomicLong();

    /**
     * Lookup order: memory, then disk PNG (promoted to memory), then a fresh decode. A null result
     * is cached nowhere, so the next call retries the decode.
     */
    public static Image createThumbnail(File file) {
        String key = cacheKey(file);

        Image mem = cachedThumbnail(file);
        if (mem != null) return mem;

        File diskFile = diskCacheFile(file);
        // A disk PNG that JavaFX flags as an error is skipped. The regenerated thumbnail is then
        // written to the same name.
        if (diskFile.isFile()) {
            try (FileInputStream in = new FileInputStream(diskFile)) {
                Image img = new Image(in);
                if (!img.isError()) {
                    synchronized (CACHE) { CACHE.put(key, new SoftReference<>(img)); }
                    return img;
                }
            } catch (Exception ignored) {}
        }

        Image generated = generateThumbnail(file);
        if (generated != null) {
            synchronized (CACHE) { CACHE.put(key, new SoftReference<>(generated)); }
            // The memory put happens before the disk write, so a failed disk save still leaves the
            // thumbnail usable for this session.
            saveToDiskCache(diskFile, generated);
        }
        return generated;
    }

    /** Low-level decode with no in-memory caching. */
    public static Image decodeThumbnailUncached(File file) {
        return generateThumbnail(file);
    }

    /**
     * Decode a 150px thumbnail as a BufferedImage (no JavaFX dependency).
     */
    public static BufferedImage decodeThumbnailBuffered(File file) {
        if (file == null || !file.exists() || !file.canRead()) return null;
        try {
            if (isHeicFile(file)) {
                // Asks the native engine for at most 450 px, not upright, and fits that to the
                // thumbnail size. If that yields nothing, it tries sips.
                byte[] rgba = HeicDecoder.decode(file, 450, false);
                if (rgba != null) {
                    BufferedImage img = ImageIO.read(new ByteArrayInputStream(rgba));
                    if (img != null) return Thumbnails.of(img).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).asBufferedImage();
                }
                File heicJpeg = convertHeicToTempJpeg(file);
                if (heicJpeg != null) {
                    // The temp JPEG is deleted whether or not the decode succeeds.
                    try { return subsampledThumbnail(heicJpeg); } finally { heicJpeg.delete(); }
                }
                return null;
            }
            if (isImageIoOnlyFormat(file)) {
                BufferedImage decoded = nativeDecodeBuffered(file, 450, false);
                if (decoded != null) return Thumbnails.of(decoded).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).asBufferedImage();
            }
            if (isWebpFile(file)) return decodeWebpBuffered(file);
            BufferedImage preview = embeddedPreviewThumbnail(file);
            return preview != null ? preview : subsampledThumbnail(file);
        } catch (Throwable t) {
            return null;
        }
    }

    private static File diskCacheFile(File file) {
        try {
            // The disk file name hashes the cache version, path, mtime and length, so an edited
            // file or a version bump maps to a new name. The fallback name depends on the path
            // alone.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(
                    (CACHE_VERSION + "|" + file.getAbsolutePath()
                            + "|" + file.lastModified()
                            + "|" + file.length()).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // 16 MD5 bytes become a 32-character lowercase hex name.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return new File(DISK_CACHE_DIR, sb + ".png");
        } catch (Exception e) {
            return new File(DISK_CACHE_DIR,
                    Integer.toHexString(file.getAbsolutePath().hashCode()) + ".png");
        }
    }

    private static void saveToDiskCache(File diskFile, Image image) {
        try {
            // Save failures are swallowed; the only cost is decoding again next time.
            BufferedImage buffered = SwingFXUtils.fromFXImage(image, null);
            if (buffered == null) return;
            ImageIO.write(buffered, "png", diskFile);
            // The write just above can push the disk cache over its cap;
            // enforce the cap asynchronously.
            CacheEvictor.enforceCapAsync();
        } catch (Exception ignored) {}
    }

    // ── Remote thumbnails ──────────────────────────────────────────────────────

    /** Key for a remote thumbnail; includes size + mtime so a changed file misses. */
    public static String remoteThumbKey(FileItem item) {
        // Null when the item has no stable key. Null in turn makes every key-based lookup and
        // cache call below a no-op. Example key: "rthumb|<stable key>|2048|<mtime>".
        String sk = StableKey.of(item);
        if (sk == null || sk.isEmpty()) return null;
        return "rthumb|" + sk + "|" + item.getSize() + "|" + item.getLastModified();
    }

    /** Mem-cache-only lookup by precomputed key. */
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

    /** Mem then disk lookup by key; promotes disk hits to memory. Null if absent. */
    public static Image loadThumbnailByKey(String key) {
        // Same memory-then-disk order as createThumbnail, but a miss returns null instead of
        // decoding.
        if (key == null) return null;
        Image mem = cachedThumbnailByKey(key);
        if (mem != null) return mem;
        File diskFile = diskCacheFileForKey(key);
        if (diskFile.isFile()) {
            try (FileInputStream in = new FileInputStream(diskFile)) {
                Image img = new Image(in);
                if (!img.isError()) {
                    synchronized (CACHE) { CACHE.put(key, new SoftReference<>(img)); }
                    return img;
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    /** Caches a decoded thumbnail under the given key (mem + disk). */
    public static void cacheThumbnailByKey(String key, Image image) {
        // Error images are never cached, so a failed remote decode can be retried.
        if (key == null || image == null || image.isError()) return;
        synchronized (CACHE) { CACHE.put(key, new SoftReference<>(image)); }
        saveToDiskCache(diskCacheFileForKey(key), image);
    }

    /** Whether a network-backed (WebDAV/SFTP/Dropbox/OneDrive) file is eligible for thumbnail
     *  generation under the user's network-thumbnail setting. Non-network files always pass. */
    public static boolean networkThumbnailAllowed(FileItem item) {
        // A null item is allowed, and so is any local file; only network-backed items consult the
        // preference.
        if (item == null) return true;
        boolean network = item.isWebDAV() || item.isSFTP() || item.isDropbox() || item.isOneDrive();
        if (!network) return true;
        return switch (AppPreferences.getNetworkThumbnails()) {
            case OFF -> false;
            case PHOTOS_ONLY -> !item.isVideo();
            case BOTH -> true;
        };
    }

    private static File diskCacheFileForKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((CACHE_VERSION + "|" + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) sb.append(String.format("%02x", b));
            return new File(DISK_CACHE_DIR, sb + ".png");
        } catch (Exception e) {
            return new File(DISK_CACHE_DIR, Integer.toHexString(key.hashCode()) + ".png");
        }
    }

    private static Image generateThumbnail(File file) {
        // ── Dedicated RAW path ────────────────────────────────────────────────
        if (RawPreviewExtractor.isRawFile(file)) {
            long tStart = System.nanoTime();
            try {
                byte[] jpeg = RawPreviewExtractor.extractLargestPreview(file);
                if (jpeg != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(jpeg);
                    BufferedImage scaled = Thumbnails.fromInputStreams(Collections.singleton(bais))
                            .size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).asBufferedImage();
                    if (scaled != null) {
                        TH_EMBEDDED.incrementAndGet();
                        TH_TIME_NS.addAndGet(System.nanoTime() - tStart);
                        maybeLogThumbStats();
                        return SwingFXUtils.toFXImage(scaled, null);
                    }
                }
            } catch (Exception ignored) {}
            TH_FAILED.incrementAndGet();
            return null;
        }

        // ── HEIC: native engine first, then macOS `sips` fallback ─────────────────
        if (isHeicFile(file)) {
            Image viaNative = heicThumbnailViaNative(file);
            // Non-null ends here. For HEIC, neither the ImageIO-only nor the WebP block below
            // applies, so a null falls through to the sips conversion.
            if (viaNative != null) return viaNative;
            // native was unavailable/failed → fall through to `sips` conversion below
        }

        // ── TIFF / PSD / WebP / AVIF / JXL via the bundled native engine ─────────
        if (isImageIoOnlyFormat(file) && HeicDecoder.isAvailable()) {
            long tStart = System.nanoTime();
            BufferedImage buf = nativeDecodeBuffered(file, 450, false);
            if (buf != null) {
                try {
                    BufferedImage thumb = Thumbnails.of(buf)
                            .size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).asBufferedImage();
                    if (thumb != null) {
                        TH_EMBEDDED.incrementAndGet();
                        TH_TIME_NS.addAndGet(System.nanoTime() - tStart);
                        maybeLogThumbStats();
                        return SwingFXUtils.toFXImage(thumb, null);
                    }
                } catch (Exception ignored) {}
            }
        }

        // ── WebP via FFmpeg ──────────────────────────────────────────────────────
        if (isWebpFile(file)) {
            long tStart = System.nanoTime();
            BufferedImage buf = decodeWebpBuffered(file);
            if (buf != null) {
                TH_SUBSAMPLED.incrementAndGet();
                TH_TIME_NS.addAndGet(System.nanoTime() - tStart);
                maybeLogThumbStats();
                return SwingFXUtils.toFXImage(buf, null);
            }
            TH_FAILED.incrementAndGet();
            return null;
        }

        // ── HEIC → JPEG temp (macOS sips) ────────────────────────────────────────
        File decodeTarget = isHeicFile(file) ? convertHeicToTempJpeg(file) : file;
        if (decodeTarget == null) return null;

        long t0 = System.nanoTime();
        try {
            // ── 1. Embedded EXIF/JPEG preview ───────────────────────────────────
            BufferedImage result = embeddedPreviewThumbnail(decodeTarget);
            if (result != null) TH_EMBEDDED.incrementAndGet();

            // ── 2. Subsampled full decode (ImageReader reads every Nth pixel) ──
            if (result == null) {
                result = subsampledThumbnail(decodeTarget);
                if (result != null) TH_SUBSAMPLED.incrementAndGet();
            }

            // ── 3. Thumbnailator (full decode) — only for small files to avoid OOM ─
            if (result == null && decodeTarget.length() < LARGE_IMAGE_BYTES) {
                try {
                    result = Thumbnails.of(decodeTarget)
                            .size(THUMBNAIL_SIZE, THUMBNAIL_SIZE)
                            .outputFormat("jpg")
                            .asBufferedImage();
                    if (result != null) TH_FULL.incrementAndGet();
                } catch (Throwable t) {}
            }

            if (result == null) {
                TH_FAILED.incrementAndGet();
                return null;
            }

            TH_TIME_NS.addAndGet(System.nanoTime() - t0);
            maybeLogThumbStats();
            return SwingFXUtils.toFXImage(result, null);

        } catch (Exception e) {
            TH_FAILED.incrementAndGet();
            log.warn("Thumbnail failed for " + file.getName() + ": " + e.getMessage());
            return null;
        } finally {
            // Only the temp JPEG is deleted, never the source file.
            if (decodeTarget != file) decodeTarget.delete();
        }
    }

    /**
     * Thumbnail a HEIC/HEIF via the native engine behind {@link HeicDecoder}.
     *
     * <p>Returns {@code null} when the engine produced no usable output, so the
     * caller falls through to the {@code sips} conversion path.</p>
     */
    private static Image heicThumbnailViaNative(File file) {
        long t0 = System.nanoTime();
        byte[] bytes = HeicDecoder.decode(file, 450, false);
        if (bytes == null) return null; // no native engine, or it failed
        try {
            BufferedImage scaled = Thumbnails
                    .fromInputStreams(Collections.singleton(new ByteArrayInputStream(bytes)))
                    .size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).asBufferedImage();
            if (scaled == null) return null;
            TH_EMBEDDED.incrementAndGet();
            TH_TIME_NS.addAndGet(System.nanoTime() - t0);
            maybeLogThumbStats();
            return SwingFXUtils.toFXImage(scaled, null);
        } catch (Exception e) {
            return null;
        }
    }

    private static void maybeLogThumbStats() {
        // Failures are left out of the total, so the summary appears at each 100th successful
        // thumbnail. Example: 100 thumbnails taking 2.5 s in total log 25.0 ms/thumb.
        long total = TH_EMBEDDED.get() + TH_FULL.get() + TH_SUBSAMPLED.get();
        if (total > 0 && total % 100 == 0) {
            long emb = TH_EMBEDDED.get(), full = TH_FULL.get(), sub = TH_SUBSAMPLED.get();
            long fail = TH_FAILED.get();
            double avgMs = (TH_TIME_NS.get() / 1_000_000.0) / total;
            log.debug(String.format(
                "[THUMB-STATS] %d thumbs  |  embedded=%d (%.0f%%)  full=%d  subsampled=%d  failed=%d  |  %.1f ms/thumb",
                total, emb, 100.0*emb/total, full, sub, fail, avgMs));
        }
    }

    /**
     * Embedded-preview extraction for the normal JPEG/HEIC/etc. path.
     * Delegates to the ImageIO format handler's thumbnail API.
     */
    private static BufferedImage embeddedPreviewThumbnail(File file) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis, true, false);

                // Only the first reader ImageIO offers is tried. No thumbnail support, or a count
                // of zero, yields null, and the caller moves on to the subsampled decode.
                if (!reader.readerSupportsThumbnails()) return null;
                int count = reader.getNumThumbnails(0);
                if (count <= 0) return null;

                BufferedImage preview = reader.readThumbnail(0, 0);
                if (preview == null) return null;

                // Strip a dark letterbox border when the preview's aspect differs
                // from the full image; null when the mismatch can't be explained by one.
                preview = withoutLetterbox(preview,
                                           reader.getWidth(0), reader.getHeight(0));
                // Null here means the border looked too bright to be a letterbox. The caller then
                // falls back to the subsampled decode instead of showing a cropped or boxed
                // preview.
                if (preview == null) return null;

                // The EXIF thumbnail may hold YCbCr samples that the JPEG reader
                // returned as RGB; convert only when that brings its mean colour
                // closer to the full-size image.
                boolean fixColour = exifThumbnailMisreadAsRgb(file);
                // The cheap byte-level check runs first, so the full-image decode in
                // conversionMatchesFullImage only happens for suspect thumbnails.
                if (fixColour && conversionMatchesFullImage(reader, preview)) {
                    preview = ycbcrToRgb(preview);
                }
                int orientation = readExifOrientation(file);
                // The crop and colour check use the reader's unrotated dimensions and pixels, so
                // orientation must come after them.
                if (orientation > 1) preview = applyExifOrientation(preview, orientation);
                return Thumbnails.of(preview).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).asBufferedImage();
            } finally {
                reader.dispose();
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Crops a preview's letterbox border off, returning a {@link
     * BufferedImage#getSubimage} view of the centred area that matches the full
     * image's aspect ratio. Returns the preview unchanged when the aspects already
     * agree, and null when the border outside the crop isn't dark.
     */
    private static BufferedImage withoutLetterbox(BufferedImage img,
                                                  int readerWidth, int readerHeight) {
        try {
            // Without the full image's dimensions there is no letterbox to detect.
            if (readerWidth <= 0 || readerHeight <= 0) return img;
            int pw = img.getWidth(), ph = img.getHeight();
            if (pw <= 0 || ph <= 0) return img;

            double previewAspect = (double) pw / ph;
            double fullAspect = (double) readerWidth / readerHeight;
            // Aspects within 2% are treated as matching, and the preview is kept whole.
            if (Math.abs(previewAspect - fullAspect) <= 0.02 * fullAspect) return img;

            int cropW = pw, cropH = ph;
            if (previewAspect > fullAspect) {
                // Example: a 160×120 preview (1.333) of a 6000×4000 image (1.5) takes the else
                // branch. cropH = round(160 / 1.5) = 107 and y = (120 − 107) / 2 = 6, so the crop
                // is 160×107 at (0, 6).
                cropW = (int) Math.round(ph * fullAspect);
            } else {
                cropH = (int) Math.round(pw / fullAspect);
            }
            int x = (pw - cropW) / 2;
            int y = (ph - cropH) / 2;
            // A crop that comes out empty or off-image cannot be explained by a letterbox, so the
            // preview is rejected.
            if (cropW <= 0 || cropH <= 0 || x < 0 || y < 0) return null;
            // A zero offset on both axes means rounding absorbed the difference; there is no
            // border to test.
            if (x == 0 && y == 0) return img;
            return isDarkBorder(img, x, y, cropW, cropH) ? img.getSubimage(x, y, cropW, cropH) : null;
        } catch (Exception ignored) {
            return img; // detection trouble must never lose a working preview
        }
    }

    /**
     * True when the pixels outside the crop rectangle are dark: mean luminance
     * below 40 and fewer than 5% of them brighter than 72.
     */
    private static boolean isDarkBorder(BufferedImage img, int x, int y, int cw, int ch) {
        int pw = img.getWidth(), ph = img.getHeight();
        double sum = 0; int bright = 0; long count = 0;
        for (int py = 0; py < ph; py++) {
            for (int px = 0; px < pw; px++) {
                if (px >= x && px < x + cw && py >= y && py < y + ch) continue;
                int rgb = img.getRGB(px, py);
                // Luma weights 0.299 / 0.587 / 0.114 on the R, G and B bytes.
                double lum = 0.299 * ((rgb >> 16) & 0xFF)
                           + 0.587 * ((rgb >> 8) & 0xFF)
                           + 0.114 * (rgb & 0xFF);
                sum += lum;
                if (lum > 72) bright++;
                count++;
            }
        }
        if (count == 0) return false;
        // Both tests must pass: mean luminance under 40 and fewer than 5% of pixels brighter than
        // 72. An empty border (count 0) counts as not dark.
        return sum / count < 40 && bright < count * 0.05;
    }

    /**
     * True when converting the preview from YCbCr to RGB brings its mean colour
     * clearly closer to a subsampled decode of the full-size image.
     */
    private static boolean conversionMatchesFullImage(ImageReader reader, BufferedImage preview) {
        try {
            ImageReadParam param = reader.getDefaultReadParam();
            // Decode quality is irrelevant here: only the mean colour matters.
            int step = Math.max(1, reader.getWidth(0) / 100);
            param.setSourceSubsampling(step, step, 0, 0);
            BufferedImage full = reader.read(0, param);
            if (full == null) return false;
            double[] previewMean = meanRgb(preview);
            double[] asYcc = meanRgb(ycbcrToRgb(preview));
            double[] fullMean = meanRgb(full);
            // The conversion must beat the as-decoded preview by more than 8 units of RGB
            // distance. Ties or small gains keep the preview unchanged.
            return rgbDistance(asYcc, fullMean) < rgbDistance(previewMean, fullMean) - 8;
        } catch (Exception e) {
            return false;
        }
    }

    /** Mean RGB over a pixel grid (sampling rather than summing every pixel). */
    private static double[] meanRgb(BufferedImage img) {
        long r = 0, g = 0, b = 0, n = 0;
        // Samples a grid of roughly 64×64. Example: 160×120 gives steps 2 and 1, so 80 × 120
        // samples. Images smaller than 64 on a side are fully sampled.
        int stepX = Math.max(1, img.getWidth() / 64), stepY = Math.max(1, img.getHeight() / 64);
        for (int y = 0; y < img.getHeight(); y += stepY)
            for (int x = 0; x < img.getWidth(); x += stepX) {
                int rgb = img.getRGB(x, y);
                r += (rgb >> 16) & 0xFF; g += (rgb >> 8) & 0xFF; b += rgb & 0xFF; n++;
            }
        // An empty image gives black, not a division by zero.
        if (n == 0) return new double[]{0, 0, 0};
        return new double[]{(double) r / n, (double) g / n, (double) b / n};
    }

    private static double rgbDistance(double[] a, double[] b) {
        double dr = a[0] - b[0], dg = a[1] - b[1], db = a[2] - b[2];
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    /**
     * True when the file's EXIF thumbnail is a 3-component JPEG without JFIF/Adobe
     * markers or component ids that tell the reader its colour space.
     */
    private static boolean exifThumbnailMisreadAsRgb(File file) {
        try {
            byte[] thumb = exifThumbnailBytes(file);
            return thumb != null && jpegColorSpaceGuessedRgb(thumb);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The thumbnail JPEG stored in the EXIF APP1 segment (IFD1 JPEGInterchangeFormat),
     * found by walking the file's JPEG segment table.
     */
    private static byte[] exifThumbnailBytes(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            // The file must start with SOI (0xFFD8). Anything else yields null, and no EXIF
            // thumbnail is looked for.
            if (in.readUnsignedShort() != 0xFFD8) return null;
            byte[] app1 = null;
            while (true) {
                int b = in.read();
                if (b < 0) return null;
                // After each segment the next byte must be 0xFF. Any other value means the walk
                // lost its place, and it gives up instead of scanning onward.
                if (b != 0xFF) return null; // lost sync; never scan the entropy data
                int marker;
                // A marker may be preceded by any number of 0xFF fill bytes; skip them all to
                // reach the marker code.
                do { marker = in.read(); } while (marker == 0xFF); // padding
                // Reaching SOS (0xDA) or EOI (0xD9) before an Exif APP1 means there is no
                // thumbnail. Stopping here also keeps the loop out of the entropy-coded data.
                if (marker < 0 || marker == 0xDA || marker == 0xD9) return null;
                // The stored length counts its own two bytes. A stored value below 2 gives a
                // negative body length and is rejected.
                int len = in.readUnsignedShort() - 2;
                if (len < 0) return null;
                byte[] body = new byte[len];
                in.readFully(body);
                if (marker == 0xE1 && len > 6 && body[0] == 'E' && body[1] == 'x'
                        && body[2] == 'i' && body[3] == 'f' && body[4] == 0 && body[5] == 0) {
                    app1 = body;
                    break;
                }
            }
            // The APP1 body starts with "Exif\0\0", so the TIFF header begins at body index 6 and
            // every IFD offset below is relative to it, hence the +6 on each. "II" means
            // little-endian; any other byte pair is read as big-endian. Example: an IFD0 offset of
            // 8 lands at body index 14.
            boolean le = app1[6] == 'I' && app1[7] == 'I';
            long ifd0 = u32(app1, 6 + 4, le);
            int ifd0Entries = (int) u16(app1, 6 + (int) ifd0, le);
            // The link to IFD1 sits right after IFD0's entry table: a 2-byte count plus 12 bytes
            // per entry. With IFD0 at TIFF offset 8 and 10 entries, the link is read at body index
            // 6 + 8 + 2 + 120 = 136.
            long ifd1 = u32(app1, 6 + (int) ifd0 + 2 + ifd0Entries * 12, le);
            // A zero link means there is no second IFD, so the file stores no EXIF thumbnail.
            if (ifd1 == 0) return null;
            int entries = (int) u16(app1, 6 + (int) ifd1, le);
            int offset = -1, length = -1;
            for (int i = 0; i < entries; i++) {
                // Each 12-byte IFD entry is tag (2), type (2), count (4), then the value field at
                // +8, which holds the 32-bit offset or length read below.
                int entry = 6 + (int) ifd1 + 2 + i * 12;
                int tag = (int) u16(app1, entry, le);
                if (tag == 0x0201) offset = (int) u32(app1, entry + 8, le);
                else if (tag == 0x0202) length = (int) u32(app1, entry + 8, le);
            }
            if (offset < 0) return null;
            // Adding 6 turns the TIFF-relative offset into an index into the APP1 body.
            offset += 6; // TIFF header → APP1 body offset
            // A missing or overrunning length is clamped to the end of the APP1 body rather than
            // rejected.
            if (length <= 0 || offset + length > app1.length) length = app1.length - offset;
            if (offset < 0 || length <= 0) return null;
            return Arrays.copyOfRange(app1, offset, offset + length);
        }
    }

    private static boolean jpegColorSpaceGuessedRgb(byte[] jpeg) {
        // Needs at least SOI plus one marker, and must open with 0xFFD8. Otherwise it reports
        // false, so no colour conversion is attempted.
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) return false;
        boolean adobeSegment = false, jfifSegment = false;
        int i = 2;
        while (i + 4 <= jpeg.length) {
            if ((jpeg[i] & 0xFF) != 0xFF) return false;
            int marker = jpeg[i + 1] & 0xFF;
            // SOI, TEM and RST0–RST7 are bare two-byte markers. Stepping over them as if they had
            // a length field would misread the stream.
            if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                i += 2; // standalone markers carry no length field
                continue;
            }
            if (marker == 0xDA || marker == 0xD9) return false; // scan data / EOI: no SOF seen
            int segLen = (int) u16(jpeg, i + 2, false);
            int data = i + 4, dataLen = segLen - 2;
            if (dataLen < 0 || data + dataLen > jpeg.length) return false;
            if (marker == 0xE0 && dataLen >= 4 && jpeg[data] == 'J' && jpeg[data + 1] == 'F'
                    && jpeg[data + 2] == 'I' && jpeg[data + 3] == 'F') {
                jfifSegment = true;
            } else if (marker == 0xEE && dataLen >= 5 && jpeg[data] == 'A' && jpeg[data + 1] == 'd'
                    && jpeg[data + 2] == 'o' && jpeg[data + 3] == 'b' && jpeg[data + 4] == 'e') {
                adobeSegment = true;
            } else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                // A JFIF or Adobe segment seen before the frame header already tells the reader
                // the colour space, so no guess is involved and the answer is false.
                if (adobeSegment || jfifSegment || dataLen < 6) return false;
                // SOF body layout: precision (1), height (2), width (2), component count at +5,
                // then 3 bytes per component with the id first. That puts the three ids at +6, +9
                // and +12.
                int components = jpeg[data + 5] & 0xFF;
                if (components != 3 || dataLen < 6 + components * 3) return false;
                int id1 = jpeg[data + 6] & 0xFF, id2 = jpeg[data + 9] & 0xFF, id3 = jpeg[data + 12] & 0xFF;
                // True only for a 3-component frame whose ids are neither 1,2,3 nor 'R','G','B'.
                // Those are exactly the cases where the reader has to guess the colour space.
                return !(id1 == 1 && id2 == 2 && id3 == 3)   // JFIF-implied YCbCr
                    && !(id1 == 0x52 && id2 == 0x47 && id3 == 0x42); // explicit RGB
            }
            // The next marker starts after the 2-byte marker plus segLen, which already includes
            // the length field.
            i += 2 + segLen;
        }
        return false;
    }

    /** Converts a YCbCr-numbers-as-RGB JPEG to real RGB (BT.601 full range). */
    private static BufferedImage ycbcrToRgb(BufferedImage src) {
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y);
                // In this input the red, green and blue channels hold the Y, Cb and Cr samples, in
                // that order.
                double yy = (rgb >> 16) & 0xFF;
                double cb = ((rgb >> 8) & 0xFF) - 128;
                double cr = (rgb & 0xFF) - 128;
                // BT.601 full-range coefficients, with Cb and Cr centred on 128. Results are
                // clamped to 0–255.
                int r = clamp8(yy + 1.402 * cr);
                int g = clamp8(yy - 0.344136 * cb - 0.714136 * cr);
                int bl = clamp8(yy + 1.772 * cb);
                out.setRGB(x, y, (r << 16) | (g << 8) | bl);
            }
        }
        return out;
    }

    private static int clamp8(double v) {
        int r = (int) Math.round(v);
        return r < 0 ? 0 : Math.min(255, r);
    }

    private static long u16(byte[] b, int p, boolean le) {
        return le ? (b[p + 1] & 0xFFL) << 8 | (b[p] & 0xFFL) : (b[p] & 0xFFL) << 8 | (b[p + 1] & 0xFFL);
    }

    private static long u32(byte[] b, int p, boolean le) {
        return le ? (b[p + 3] & 0xFFL) << 24 | (b[p + 2] & 0xFFL) << 16
                  | (b[p + 1] & 0xFFL) << 8 | (b[p] & 0xFFL)
                  : (b[p] & 0xFFL) << 24 | (b[p + 1] & 0xFFL) << 16
                  | (b[p + 2] & 0xFFL) << 8 | (b[p + 3] & 0xFFL);
    }

    /**
     * The salient EXIF for the viewer's info panel, in display order. Best-effort:
     * missing tags are simply omitted, and an unreadable file yields an empty map.
     */
    public static LinkedHashMap<String, String> getExifSummary(File file) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        if (file == null || !file.isFile()) return out;
        try {
            Metadata md = ImageMetadataReader.readMetadata(file);
            ExifIFD0Directory ifd0 = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
            ExifSubIFDDirectory sub = md.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            GpsDirectory gps = md.getFirstDirectoryOfType(GpsDirectory.class);

            String camera = combineMakeModel(ifd0 == null ? null : ifd0.getString(ExifIFD0Directory.TAG_MAKE),
                                             ifd0 == null ? null : ifd0.getString(ExifIFD0Directory.TAG_MODEL));
            if (camera != null) out.put("Camera", camera);

            // The lens make and model are combined the same way as the camera's.
            String lens = combineMakeModel(sub == null ? null : sub.getDescription(ExifSubIFDDirectory.TAG_LENS_MAKE),
                                           sub == null ? null : sub.getDescription(ExifSubIFDDirectory.TAG_LENS_MODEL));
            if (lens != null) out.put("Lens", lens);

            if (sub != null) {
                String v;
                // Each is added only when present.
                if ((v = sub.getDescription(ExifSubIFDDirectory.TAG_EXPOSURE_TIME)) != null) out.put("Shutter", v);
                if ((v = sub.getDescription(ExifSubIFDDirectory.TAG_FNUMBER)) != null) out.put("Aperture", v);
                Integer iso = sub.getInteger(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT);
                if (iso != null) out.put("ISO", "ISO " + iso);
                if ((v = sub.getDescription(ExifSubIFDDirectory.TAG_FOCAL_LENGTH)) != null) out.put("Focal length", v);
                if ((v = sub.getDescription(ExifSubIFDDirectory.TAG_EXPOSURE_PROGRAM)) != null) out.put("Mode", v);
                if ((v = sub.getDescription(ExifSubIFDDirectory.TAG_WHITE_BALANCE_MODE)) != null) out.put("White balance", v);
                if ((v = sub.getDescription(ExifSubIFDDirectory.TAG_FLASH)) != null) out.put("Flash", v);
                Date taken = sub.getDateOriginal();
                if (taken != null) out.put("Date taken",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(taken));
            }

            if (gps != null) {
                GeoLocation loc = gps.getGeoLocation();
                // A location of exactly 0,0 is not shown.
                if (loc != null && !loc.isZero()) {
                    out.put("GPS", String.format("%.6f, %.6f", loc.getLatitude(), loc.getLongitude()));
                }
            }
        } catch (Exception ignored) { /* best-effort metadata */ }
        return out;
    }

    /** Joins make + model without duplicating a leading manufacturer that the model
     *  string already contains (e.g. Make "NIKON CORPORATION" + Model "NIKON Z f"
     *  → "NIKON Z f", not "NIKON CORPORATION NIKON Z f"). */
    private static String combineMakeModel(String make, String model) {
        String mk = make == null ? "" : make.trim();
        String md = model == null ? "" : model.trim();
        // Returns null only when both parts are blank.
        if (md.isEmpty()) return mk.isEmpty() ? null : mk;
        if (mk.isEmpty()) return md;
        // Only the first word of the make is compared, case-insensitively. Example: make "Foo Ltd"
        // with model "foo X1" gives "foo X1", while model "X1" gives "Foo Ltd X1".
        String first = mk.split("\\s+")[0];
        if (md.toLowerCase().startsWith(first.toLowerCase())) return md;
        return mk + " " + md;
    }

    public static int readExifOrientation(File file) {
        try {
            Metadata md = ImageMetadataReader.readMetadata(file);
            ExifIFD0Directory ifd0 = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (ifd0 != null && ifd0.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
                return ifd0.getInt(ExifIFD0Directory.TAG_ORIENTATION);
        } catch (Exception ignored) {}
        // Returns 1 (upright) when the tag is missing or the file can't be parsed.
        return 1;
    }

    /**
     * A JavaFX view transform that displays an unrotated image in its EXIF
     * orientation: a rotation in degrees plus optional horizontal/vertical flips.
     */
    public record FxOrientation(double rotateDeg, boolean flipX, boolean flipY) {
        public static final FxOrientation NONE = new FxOrientation(0, false, false);
    }

    /** FxOrientation for an EXIF orientation (1–8); identity for anything else. */
    public static FxOrientation fxOrientation(int exifOrientation) {
        // Only 2–8 produce a transform; 1, 0 and out-of-range values display as stored.
        return switch (exifOrientation) {
            case 3 -> new FxOrientation(180,  false, false);
            case 6 -> new FxOrientation(90,   false, false);
            case 8 -> new FxOrientation(270,  false, false);
            case 2 -> new FxOrientation(0,    true,  false);
            case 4 -> new FxOrientation(180,  true,  false);
            case 5 -> new FxOrientation(90,   true,  false);
            case 7 -> new FxOrientation(270,  true,  false);
            default -> FxOrientation.NONE;
        };
    }

    /**
     * Load an image scaled (aspect preserved) to fit within the given box.
     *
     * <p>RAW goes through {@link #loadImage}, HEIC through the native engine,
     * ImageIO-only formats through {@link #loadImageBoundedUprightNative}; other
     * files use a subsampled ImageIO decode for large reductions, else a scaled
     * JavaFX load.</p>
     *
     * @param boundW target bounding width
     * @param boundH target bounding height
     * @return the scaled image, or null if it can't be decoded
     */
    public static Image loadImageScaled(File file, double boundW, double boundH) {
        if (file == null || !file.exists() || !file.canRead()) return null;
        if (RawPreviewExtractor.isRawFile(file)) {
            return loadImage(file);   // dedicated RAW extractor (embedded-preview path)
        }
        if (isHeicFile(file)) {
            byte[] upright = HeicDecoder.decode(file,
                    (int) Math.ceil(Math.max(Math.max(1, boundW), Math.max(1, boundH))), true);
            if (upright != null) {
                Image heic = new Image(new ByteArrayInputStream(upright));
                if (!heic.isError()) return heic;
            }
            // loadImage retries the native engine at full resolution before falling back to sips.
            return loadImage(file);   // engine unavailable/failed → sips/embedded-preview fallback
        }
        if (isImageIoOnlyFormat(file)) {
            return loadImageBoundedUprightNative(file, boundW, boundH);
        }

        double loadW = Math.max(1, boundW);
        double loadH = Math.max(1, boundH);
        int[] dims = sourceDimensions(file);
        if (dims != null && dims[0] > 0 && dims[1] > 0) {
            // Never ask JavaFX to upscale past the source size.
            loadW = Math.min(loadW, dims[0]);
            loadH = Math.min(loadH, dims[1]);
            // ImageIO reads just ~target pixels instead of the whole raster.
            // Only for a big reduction (≥2×).
            if (dims[0] >= loadW * 2 && dims[1] >= loadH * 2) {
                Image img = decodeSubsampled(file, loadW, loadH, dims);
                if (img != null) return img;
            }
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            // Arguments are preserveRatio and smooth. The size was clamped above, so this never
            // enlarges the image.
            Image img = new Image(fis, loadW, loadH, true, true);
            return img.isError() ? null : img;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Subsampled ImageIO decode: reads only every Nth pixel, with N the largest
     * factor that still yields at least the requested size, then converts to JavaFX.
     *
     * @return the decoded image, or null if this can't/shouldn't be subsampled —
     *         caller falls back to the plain JavaFX load
     */
    private static Image decodeSubsampled(File file, double loadW, double loadH, int[] dims) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) return null;
            Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
            if (!it.hasNext()) return null;
            ImageReader reader = it.next();
            try {
                reader.setInput(iis, true, true);
                // a factor qualifies when both quotients still clear the requested size
                int maxSubW = (int) Math.floor(dims[0] / Math.max(1.0, loadW));
                int maxSubH = (int) Math.floor(dims[1] / Math.max(1.0, loadH));
                int subsample = Math.max(1, Math.min(maxSubW, maxSubH));
                // Below 2× there is nothing to gain; null sends the caller to the plain JavaFX
                // load.
                if (subsample < 2) return null;
                ImageReadParam p = reader.getDefaultReadParam();
                p.setSourceSubsampling(subsample, subsample, 0, 0);
                BufferedImage buf = reader.read(0, p);
                if (buf == null) return null;
                Image img = SwingFXUtils.toFXImage(buf, null);
                return (img == null || img.isError()) ? null : img;
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes a bounded, EXIF-oriented upright image and converts it to JavaFX.
     */
    public static Image loadImageBoundedUpright(File file, double boundW, double boundH) {
        BufferedImage upright = decodeBoundedUprightBuffered(file, boundW, boundH);
        if (upright == null) return null;
        Image img = SwingFXUtils.toFXImage(upright, null);
        return (img == null || img.isError()) ? null : img;
    }

    /**
     * Bounded upright load that tries the native engine first; otherwise decodes
     * through ImageIO + EXIF transform and hands JavaFX an encoded PNG (alpha) or
     * JPEG copy.
     */
    public static Image loadImageBoundedUprightNative(File file, double boundW, double boundH) {
        if (HeicDecoder.isAvailable()) {
            byte[] bytes = HeicDecoder.decode(file,
                    (int) Math.ceil(Math.max(Math.max(1, boundW), Math.max(1, boundH))), true);
            if (bytes != null) {
                Image img = new Image(new ByteArrayInputStream(bytes));
                if (!img.isError()) return img;
            }
        }
        BufferedImage upright = decodeBoundedUprightBuffered(file, boundW, boundH);
        if (upright == null) return null;
        try {
            // The 1 MiB figure is only the starting buffer size; the stream grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 20);
            // JPEG cannot hold alpha, so images with an alpha channel go through PNG instead.
            if (upright.getColorModel().hasAlpha()) {
                if (!ImageIO.write(upright, "png", out)) return null;
            } else if (!writeJpeg(upright, out, 0.92f)) {
                return null;
            }
            Image img = new Image(new ByteArrayInputStream(out.toByteArray()));
            return img.isError() ? null : img;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean writeJpeg(BufferedImage image, OutputStream output, float quality) {
        ImageWriter writer = null;
        try {
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
            if (!writers.hasNext()) return false;
            writer = writers.next();
            ImageWriteParam params = writer.getDefaultWriteParam();
            // ImageIO only accepts setCompressionQuality in explicit mode; otherwise it throws
            // IllegalStateException.
            params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            params.setCompressionQuality(quality);
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(output)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(image, null, null), params);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (writer != null) writer.dispose();
        }
    }

    /**
     * The upright, subsampled ImageIO decode + EXIF transform shared by
     * {@link #loadImageBoundedUpright} and {@link #loadImageBoundedUprightNative}.
     * Subsampling is chosen from the header dimensions, so the decoded raster is
     * already bounded. Null on decoder failure.
     */
    private static BufferedImage decodeBoundedUprightBuffered(File file, double boundW, double boundH) {
        if (file == null || !file.isFile()) return null;
        int[] dims = sourceDimensions(file);
        if (dims == null || dims[0] <= 0 || dims[1] <= 0) return null;
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) return null;
            Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
            if (!it.hasNext()) return null;
            ImageReader reader = it.next();
            try {
                reader.setInput(iis, true, true);
                // Ceiling division makes the decoded raster fit inside the box. Example: 6000×4000
                // into 1000×800 gives ceil(6) and ceil(5), so factor 6 and a 1000×667 raster.
                int factor = Math.max(
                        (int) Math.ceil(dims[0] / Math.max(1.0, boundW)),
                        (int) Math.ceil(dims[1] / Math.max(1.0, boundH)));
                factor = Math.max(1, factor);   // never upscale past source
                ImageReadParam p = reader.getDefaultReadParam();
                // Factor 1 leaves the default param untouched and decodes at full size.
                if (factor > 1) p.setSourceSubsampling(factor, factor, 0, 0);
                BufferedImage raw = reader.read(0, p);
                if (raw == null) return null;
                int orientation = readExifOrientation(file);
                return orientation > 1 ? applyExifOrientation(raw, orientation) : raw;
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Pixel {width,height} from an ImageReader header — never decodes the raster. */
    public static int[] sourceDimensions(File file) {
        if (file == null || !file.isFile()) return null;
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) return null;
            Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
            if (!it.hasNext()) return null;
            ImageReader r = it.next();
            try {
                // Forward-only with metadata ignored. getWidth and getHeight read only the header,
                // so a huge file costs no raster decode.
                r.setInput(iis, true, true);   // lazy read: dims only, no decode
                return new int[] { r.getWidth(0), r.getHeight(0) };
            } finally {
                r.dispose();
            }
        } catch (Exception e) { return null; }
    }

    /**
     * Load the full-resolution original. RAW, HEIC and ImageIO-only formats go
     * through {@link #loadImage}; everything else loads directly with JavaFX.
     */
    public static Image loadImageFull(File file) {
        if (file == null || !file.exists() || !file.canRead()) return null;
        if (RawPreviewExtractor.isRawFile(file) || isHeicFile(file)) {
            return loadImage(file);
        }
        if (isImageIoOnlyFormat(file)) {
            return loadImage(file);
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            Image img = new Image(fis);
            return img.isError() ? null : img;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Full-resolution BufferedImage. HEIC via the native engine (or sips), RAW via
     * its largest embedded preview, everything else via ImageIO; non-HEIC results
     * get the EXIF orientation applied.
     */
    public static BufferedImage readBufferedImage(File file) {
        if (file == null || !file.exists() || !file.canRead()) return null;
        try {
            if (isHeicFile(file)) {
                // HEIC returns before the EXIF step below, because the upright native decode
                // already carries orientation.
                byte[] bytes = HeicDecoder.decode(file, 0, true);
                BufferedImage b = bytes != null ? ImageIO.read(new ByteArrayInputStream(bytes)) : null;
                if (b == null) {
                    File tmp = convertHeicToTempJpeg(file);
                    if (tmp != null) { try { b = ImageIO.read(tmp); } finally { tmp.delete(); } }
                }
                return b;
            }
            BufferedImage img;
            if (RawPreviewExtractor.isRawFile(file)) {
                byte[] jpeg = RawPreviewExtractor.extractLargestPreview(file);
                img = jpeg != null ? ImageIO.read(new ByteArrayInputStream(jpeg)) : null;
            } else {
                img = ImageIO.read(file);
            }
            // Non-HEIC images get their EXIF orientation here: RAW from the file's own tags,
            // applied to the extracted preview.
            if (img == null) return null;
            int orientation = readExifOrientation(file);
            return orientation > 1 ? applyExifOrientation(img, orientation) : img;
        } catch (Exception e) { return null; }
    }

    /**
     * Whether this file's orientation is baked into its decoded pixels (HEIC via
     * the native engine, RAW via its preview path), so it needs no runtime
     * EXIF rotation.
     */
    public static boolean usesBakedOrientation(File file) {
        // Decided by extension alone. Callers use it to skip the runtime rotation from
        // fxOrientation.
        return isHeicFile(file) || RawPreviewExtractor.isRawFile(file);
    }

    /**
     * Quick HEIC preview from the native engine bounded to 1600px, or null when
     * the file isn't HEIC or the engine produced nothing.
     */
    public static Image loadHeicInstantPreview(File file) {
        if (file == null || !isHeicFile(file)) return null;
        byte[] jpeg = HeicDecoder.decode(file, 1600, false);
        if (jpeg == null) return null;
        Image img = new Image(new ByteArrayInputStream(jpeg));
        return img.isError() ? null : img;
    }

    /**
     * Maps each EXIF orientation (2–8) to a transform that draws the stored pixels upright into a
     * new image.
     */
    public static BufferedImage applyExifOrientation(BufferedImage src, int orientation) {
        int w = src.getWidth(), h = src.getHeight();
        AffineTransform at = new AffineTransform();
        switch (orientation) {
            case 2: at.scale(-1, 1); at.translate(-w, 0); break;      // flip H
            case 3: at.translate(w, h); at.rotate(Math.PI); break;    // 180°
            case 4: at.scale(1, -1); at.translate(0, -h); break;      // flip V
            case 5: at.rotate(-Math.PI / 2); at.scale(-1, 1); break;  // transpose
            case 6: at.translate(h, 0); at.rotate(Math.PI / 2); break; // 90° CW
            case 7: at.scale(-1, 1); at.translate(-h, 0); at.translate(0, w);
                    at.rotate(-Math.PI / 2); break;                   // transverse
            case 8: at.translate(0, w); at.rotate(-Math.PI / 2); break; // 90° CCW
            // Orientation 1 and any value outside 2–8 return the same instance, not a copy.
            default: return src;
        }
        // Orientations 5–8 turn the image a quarter turn, so the destination swaps width and
        // height.
        boolean swap = orientation >= 5 && orientation <= 8;
        // The destination is always TYPE_INT_RGB, so any alpha in the source is not carried over.
        BufferedImage dst = new BufferedImage(swap ? h : w, swap ? w : h,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = dst.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(src, at, null);
        g2.dispose();
        return dst;
    }

    private static BufferedImage subsampledThumbnail(File file) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) return null;
            Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
            if (!it.hasNext()) return null;
            ImageReader reader = it.next();
            try {
                reader.setInput(iis, true, true);
                int w = reader.getWidth(0);
                int h = reader.getHeight(0);
                // The factor is the longest side divided by 150. Example: 6000×4000 gives factor
                // 40 and a 150×100 raster, which Thumbnailator then fits to the 150 box. A long
                // side under 300 decodes at full size.
                int factor = Math.max(1, Math.max(w, h) / THUMBNAIL_SIZE);
                ImageReadParam p = reader.getDefaultReadParam();
                p.setSourceSubsampling(factor, factor, 0, 0);
                BufferedImage result = reader.read(0, p);
                if (result == null) return null;
                // Apply EXIF rotation so portrait photos stored with Orientation=6/8 display upright
                int orientation = readExifOrientation(file);
                // Rotation is applied to the small raster before the final fit, so portrait images
                // end up 150 tall, not 150 wide.
                if (orientation > 1) result = applyExifOrientation(result, orientation);
                return Thumbnails.of(result)
                        .size(THUMBNAIL_SIZE, THUMBNAIL_SIZE)
                        .asBufferedImage();
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // ── Full-resolution load ──────────────────────────────────────────────────

    public static Image loadImage(File file) {
        try {
            if (!file.exists() || !file.canRead()) return null;

            // RAW: the camera's largest embedded JPEG preview.
            if (RawPreviewExtractor.isRawFile(file)) {
                byte[] jpeg = RawPreviewExtractor.extractLargestPreview(file);
                if (jpeg == null) return null;
                BufferedImage decoded = Thumbnails.fromInputStreams(Collections.singleton(new ByteArrayInputStream(jpeg)))
                        .scale(1.0).asBufferedImage();
                if (decoded == null) return null;
                return SwingFXUtils.toFXImage(decoded, null);
            }
            if (isHeicFile(file)) {
                // bundled HEIC engine first, full resolution
                byte[] bytes = HeicDecoder.decode(file, 0, true);
                if (bytes != null) {
                    try {
                        BufferedImage decoded = Thumbnails.fromInputStreams(Collections.singleton(new ByteArrayInputStream(bytes)))
                                .scale(1.0).asBufferedImage();
                        if (decoded != null) return SwingFXUtils.toFXImage(decoded, null);
                    } catch (Exception ignored) {} // → sips/temp fallback below
                }
            }
            // ImageIO-only formats via the bundled native engine
            if (isImageIoOnlyFormat(file) && HeicDecoder.isAvailable()) {
                byte[] bytes = HeicDecoder.decode(file, 0, true);
                if (bytes != null) {
                    Image viaEngine = new Image(new ByteArrayInputStream(bytes));
                    if (!viaEngine.isError()) return viaEngine;
                }
            }

            // HEIC → macOS `sips` fallback to JPEG (ImageIO can't decode HEIC)
            File ioSource = isHeicFile(file) ? convertHeicToTempJpeg(file) : file;
            if (ioSource == null) return null;
            BufferedImage image;
            try {
                image = Thumbnails.of(ioSource).scale(1.0).asBufferedImage();
            } finally {
                // The temp JPEG goes whether or not its decode succeeds.
                if (ioSource != file) ioSource.delete();
            }
            if (image == null) return null;
            return SwingFXUtils.toFXImage(image, null);
        } catch (Exception e) {
            try {
                BufferedImage image = ImageIO.read(file);
                if (image == null) return null;
                return SwingFXUtils.toFXImage(image, null);
            } catch (Exception e2) {
                log.warn("Failed to load image " + file.getName() + ": " + e2.getMessage());
                return null;
            }
        }
    }

    /** True for .webp files. */
    public static boolean isWebpFile(File file) {
        return file != null && file.getName().toLowerCase().endsWith(".webp");
    }

    /**
     * True for formats routed through the native engine where it is available,
     * with ImageIO as the fallback.
     */
    public static boolean isImageIoOnlyFormat(File file) {
        if (file == null) return false;
        return switch (extensionOf(file.getName())) {
            case "tif", "tiff", "psd", "webp", "avif", "jxl" -> true;
            default -> false;
        };
    }

    /** Decodes via the native engine and reads the result with ImageIO; null when unavailable or failed. */
    private static BufferedImage nativeDecodeBuffered(File file, int maxSize, boolean upright) {
        if (!HeicDecoder.isAvailable() || file == null) return null;
        byte[] bytes = HeicDecoder.decode(file, maxSize, upright);
        if (bytes == null) return null;
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    // ── WebP helpers ────────────────────────────────────────────────────────

    /** Decode the first frame of a WebP file as a thumbnail-sized BufferedImage via JavaCV. */
    private static BufferedImage decodeWebpBuffered(File file) {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.setAudioStream(Integer.MAX_VALUE); // skip audio stream init — we only need the image
            grabber.start();
            Frame frame = grabber.grabImage();
            if (frame == null) return null;
            try (Java2DFrameConverter converter = new Java2DFrameConverter()) {
                BufferedImage buf = converter.convert(frame);
                if (buf == null) return null;
                return Thumbnails.of(buf).size(THUMBNAIL_SIZE, THUMBNAIL_SIZE).asBufferedImage();
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Encode a still → WebP via JavaCV/FFmpeg. Returns true on success.
     */
    public static boolean encodeWebp(File src, File out, int quality) {
        if (src == null || out == null) return false;
        BufferedImage img = readBufferedImage(src);          // EXIF-oriented
        if (img == null) return false;
        int w = img.getWidth(), h = img.getHeight();
        // Quality is clamped to 0–100.
        quality = Math.max(0, Math.min(100, quality));
        // An audio channel count of 0 records video only.
        try (FFmpegFrameRecorder rec = new FFmpegFrameRecorder(out, w, h, 0)) {
            rec.setFormat("webp");
            rec.setVideoCodec(avcodec.AV_CODEC_ID_WEBP);
            rec.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
            rec.setFrameRate(1);
            rec.setVideoOption("quality", Integer.toString(quality));
            rec.start();
            try (Java2DFrameConverter conv = new Java2DFrameConverter()) {
                rec.record(conv.convert(img));
            }
            rec.stop();
            // Success also requires a non-empty output file on disk.
            return out.isFile() && out.length() > 0;
        } catch (Throwable t) {
            log.warn("WebP encode failed for " + src.getName() + ": " + t.getMessage());
            return false;
        }
    }

    /** Convert a .webp file to .png alongside the original; returns the new File. */
    public static File convertWebPToPng(File webp) throws IOException {
        if (!webp.getName().toLowerCase().endsWith(".webp"))
            throw new IllegalArgumentException("Not a WebP file: " + webp.getName());

        // The suffix match ignores case, so "IMG.WebP" becomes "IMG.png" in the same directory.
        // ImageIO.write replaces any existing file of that name.
        String pngName = webp.getName().replaceAll("(?i)\\.webp$", ".png");
        File pngFile = new File(webp.getParent(), pngName);

        // Decode via ImageIO and write it back out as PNG
        BufferedImage bufferedImg = ImageIO.read(webp);
        if (bufferedImg == null) throw new IOException("Could not decode: " + webp.getName());
        ImageIO.write(bufferedImg, "png", pngFile);

        return pngFile;
    }

    public static boolean isMediaExtension(String ext) {
        // Expects a bare extension without the dot; matching ignores case.
        if (ext == null || ext.isEmpty()) return false;
        String lower = ext.toLowerCase();
        return IMAGE_EXTENSIONS.contains(lower) || VIDEO_EXTENSIONS.contains(lower);
    }

    public static String getFileInfo(File file) {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm")
                .format(new Date(file.lastModified()));
        // Size is floored to whole KB. Width and height come from a full decode, and stay 0 when
        // it fails.
        long kb = file.length() / 1024;
        int w = 0, h = 0;
        try {
            BufferedImage img = ImageIO.read(file);
            if (img != null) { w = img.getWidth(); h = img.getHeight(); }
        } catch (Exception ignored) {}
        return String.format("%s  |  %d KB  |  %s  |  %dx%d px",
                file.getName(), kb, date, w, h);
    }

    public static boolean isImageFile(File file) {
        if (file == null || file.isDirectory()) return false;
        String name = file.getName();
        // Names starting with "._" are excluded even when their extension matches.
        if (name.startsWith("._")) return false;
        String ext  = extensionOf(name);
        if (ext.isEmpty() || !IMAGE_EXTENSIONS.contains(ext)) return false;
        // The images-only and videos-only filter modes hide the other kind before the
        // per-extension preference is checked.
        if ("videos".equals(AppPreferences.getMediaFilterMode())) return false;
        return AppPreferences.getAllowedImageExtensionSet().contains(ext);
    }

    private static final Set<String> IMAGE_EXTENSIONS = Set.of(
            "jpg", "jpeg", "png", "gif", "bmp", "webp",
            "tiff", "tif", "psd", "hdr", "ico", "heic", "heif", "avif", "jxl",
            "cr2", "cr3", "nef", "nrw", "arw", "srf", "sr2",
            "raf", "dng", "orf", "pef", "rw2", "raw", "x3f"
    );

    private static final Set<String> VIDEO_EXTENSIONS = Set.of(
            "mp4", "mov", "m4v", "avi", "wmv", "flv",
            "webm", "mkv", "m2ts", "ts", "3gp"
    );

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        // Lowercased text after the last dot, or "" when there is none. Example: "a.tar.GZ" gives
        // "gz".
        return dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    /**
     * Convert a HEIC/HEIF file to a temporary JPEG using macOS `sips`.
     * The caller is responsible for deleting the returned temp file.
     * Returns null if conversion fails (e.g. not on macOS, sips unavailable).
     */
    private static File convertHeicToTempJpeg(File heic) {
        try {
            File tmp = File.createTempFile("heic_", ".jpg");
            // deleteOnExit is only a backstop; callers delete the file as soon as it has been
            // read.
            tmp.deleteOnExit();
            ProcessBuilder pb = new ProcessBuilder(
                    "sips", "-s", "format", "jpeg",
                    heic.getAbsolutePath(),
                    "--out", tmp.getAbsolutePath());
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // The merged output is drained before waitFor, so sips cannot stall on a full pipe.
            p.getInputStream().readAllBytes(); // drain to avoid blocking
            // Success requires exit code 0 and a non-empty output file; anything else deletes the
            // temp file and returns null.
            if (p.waitFor() == 0 && tmp.length() > 0) return tmp;
            tmp.delete();
        } catch (Exception e) {
            log.warn("HEIC conversion failed for " + heic.getName() + ": " + e.getMessage());
        }
        return null;
    }

    /** True for HEIC/HEIF files. */
    public static boolean isHeicFile(File file) {
        if (file == null) return false;
        String n = file.getName().toLowerCase();
        return n.endsWith(".heic") || n.endsWith(".heif");
    }

    public static boolean isVideoFile(File file) {
        if (file == null || file.isDirectory()) return false;
        String name = file.getName();
        if (name.startsWith("._")) return false;
        String ext  = extensionOf(name);
        if (ext.isEmpty() || !VIDEO_EXTENSIONS.contains(ext)) return false;
        if ("images".equals(AppPreferences.getMediaFilterMode())) return false;
        return AppPreferences.getAllowedVideoExtensionSet().contains(ext);
    }

    /** Limits the number of concurrent FFmpeg frame grabs for video thumbnails. */
    private static final Semaphore VIDEO_THUMB_GATE = new Semaphore(2);

    public static Image createVideoThumbnail(File file) {
        // Convenience overload that is never cancelled.
        return createVideoThumbnail(file, () -> false);
    }

    /**
     * Video-thumbnail variant that honours a {@code cancelled} predicate. While
     * waiting for one of the {@link #VIDEO_THUMB_GATE} slots it polls the predicate
     * and returns {@code null} as soon as it reports true. Once a slot is acquired
     * the grab runs to completion.
     */
    public static Image createVideoThumbnail(File file, BooleanSupplier cancelled) {
        // Bail before queueing at all if we're already stale.
        if (cancelled.getAsBoolean()) return null;
        // Runs before the cache lookups, so it happens even when the thumbnail is already cached.
        FfmpegSupport.configureLogging();
        String key = cacheKey(file);

        // Fast path: hit the caches before waiting on the semaphore.
        Image mem = cachedThumbnail(file);
        if (mem != null) return mem;
        File diskFile = diskCacheFile(file);
        if (diskFile.isFile()) {
            try (FileInputStream in = new FileInputStream(diskFile)) {
                Image img = new Image(in);
                if (!img.isError()) {
                    synchronized (CACHE) { CACHE.put(key, new SoftReference<>(img)); }
                    return img;
                }
            } catch (Exception ignored) {}
        }

        Image generated = generateVideoThumbnail(file, cancelled);
        if (generated != null) {
            synchronized (CACHE) { CACHE.put(key, new SoftReference<>(generated)); }
            saveToDiskCache(diskFile, generated);
        }
        return generated;
    }

    private static Image generateVideoThumbnail(File file, BooleanSupplier cancelled) {
        // Wait for a slot in short timeouts, re-checking the predicate each time.
        try {
            while (true) {
                // The predicate is checked about every 100 ms, so a cancelled request leaves the
                // queue without ever grabbing. At most two grabs run at once.
                if (cancelled.getAsBoolean()) return null; // superseded → never grabbed
                if (VIDEO_THUMB_GATE.tryAcquire(100, TimeUnit.MILLISECONDS)) break;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and gives up without grabbing.
            Thread.currentThread().interrupt();
            return null;
        }
        // Reaching the grab always means a permit is held, which is why the finally can release
        // unconditionally.

        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.setAudioStream(Integer.MAX_VALUE); // skip audio stream init — we only need the image
            // Both caps are passed to FFmpeg as strings: 3,000,000 µs and 5,000,000 bytes.
            grabber.setOption("analyzeduration", "3000000"); // cap stream-header analysis at 3 s
            grabber.setOption("probesize",       "5000000"); // cap I/O probe at 5 MB
            grabber.start();
            // Seek ~10% in (at most 3 s) so the thumbnail isn't the first frame;
            // unknown durations stay on frame 0.
            long durationUs = grabber.getLengthInTime();
            // Seeks to 10% of the duration, capped at 3 s (timestamps are in microseconds).
            // Example: a 20 s clip seeks to 2 s and a 60 s clip to 3 s. A duration of 0 or less
            // stays on frame 0.
            long seekUs = (durationUs > 0) ? Math.min(durationUs / 10, 3_000_000L) : 0L;
            if (seekUs > 0) {
                grabber.setTimestamp(seekUs);
            }
            Frame frame = grabber.grabImage();
            if (frame == null) return null;
            try (Java2DFrameConverter converter = new Java2DFrameConverter()) {
                BufferedImage buf = converter.convert(frame);
                if (buf == null) return null;
                // The grabbed frame ignores container rotation metadata; bake it in
                // so portrait clips come out upright.
                int rot = readRotationDegrees(grabber);
                // The frame is rotated before scaling, so portrait clips fit the 150 box by
                // height.
                BufferedImage oriented = rot != 0 ? rotate(buf, rot) : buf;
                BufferedImage scaled = Thumbnails.of(oriented)
                        .size(THUMBNAIL_SIZE, THUMBNAIL_SIZE)
                        .asBufferedImage();
                return SwingFXUtils.toFXImage(scaled, null);
            }
        } catch (Exception e) {
            log.warn("Video thumbnail failed for " + file.getName() + ": " + e.getMessage());
            return null;
        } finally {
            // Every path past the acquire loop goes through here, so the permit is returned even
            // when the grab throws.
            VIDEO_THUMB_GATE.release();
        }
    }

    /**
     * Clockwise rotation (0–359) recorded for this video: the "rotate" metadata
     * entry if present, else the negated display-matrix rotation. Returns 0 when
     * unknown or upright.
     */
    public static int readRotationDegrees(FFmpegFrameGrabber grabber) {
        try {
            String rot = grabber.getVideoMetadata("rotate");
            if (rot != null && !rot.isBlank()) {
                // Normalises to 0–359, so "-90" becomes 270 and "450" becomes 90. A non-numeric
                // value throws and falls through to the display matrix.
                int deg = Integer.parseInt(rot.trim()) % 360;
                if (deg < 0) deg += 360;
                return deg;
            }
        } catch (Exception ignore) { /* fall through to display-matrix */ }

        try {
            double deg = grabber.getDisplayRotation();
            if (Double.isNaN(deg) || deg == 0) return 0;
            // the display matrix angle is counter-clockwise; negate for a clockwise turn
            int cw = (int) Math.round(-deg) % 360;
            if (cw < 0) cw += 360;
            return cw;
        } catch (Throwable ignored) { return 0; }
    }

    /** Rotate a buffered image clockwise by the given degrees about its centre. */
    public static BufferedImage rotate(BufferedImage src, int degrees) {
        int w = src.getWidth(), h = src.getHeight();
        boolean swap = degrees == 90 || degrees == 270;
        int outW = swap ? h : w;
        int outH = swap ? w : h;
        // The output is always ARGB, whatever the source type.
        BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // The canvas is sized for the rotated result, and the source is shifted so its centre
        // lands on the canvas centre. Example: 400×300 turned 90 goes on a 300×400 canvas shifted
        // by (−50, 50). Only 90 and 270 swap sides; any other angle keeps the source canvas size.
        g.translate((outW - w) / 2.0, (outH - h) / 2.0);
        g.rotate(Math.toRadians(degrees), w / 2.0, h / 2.0);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    /**
     * Memory-cache key: absolute path and mtime. Remote thumbnails use "rthumb|" keys in the same
     * map.
     */
    private static String cacheKey(File file) {
        return file.getAbsolutePath() + "@" + file.lastModified();
    }
}
