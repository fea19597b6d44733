/*
 * Exercises the static image service against real files written into a temporary folder:
 * thumbnails and their caches, EXIF reading, bounded upright loading, video posters, the
 * media-type filter, WebP round trips, RAW previews and HEIC decoding. The pictures come from
 * TestMedia.halves, whose left half is red and right half blue, so a colour read at a known pixel
 * shows which way a picture was turned. The JavaFX toolkit is started once before any test because
 * the service hands back JavaFX images. Some checks touch state outside the temporary folder,
 * namely the thumbnail cache under the user's home and the stored preferences, and the filter test
 * puts its preferences back.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.*;

import com.sytera.cullstack.TestMedia;
import com.sytera.cullstack.util.AppPreferences;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;

import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageServiceTest {

    @TempDir File dir;

    @BeforeAll
    static void fx() { TestMedia.startFx(); }

    @Test
    void thumbnailIsCachedInMemoryAndOnDisk() throws Exception {
        File jpg = new File(dir, "a.jpg");
        ImageIO.write(TestMedia.halves(600, 300), "jpg", jpg);
        File thumbs = new File(System.getProperty("user.home"), ".cullstack/thumbs");
        // Counts the cached files before the call, so the check below needs exactly one new entry
        // rather than an empty cache.
        int before = thumbs.list().length;

        Image thumb = ImageService.createThumbnail(jpg);
        // A 600×300 source scales to the 150-pixel thumbnail width with its 2:1 ratio kept, giving
        // 150×75.
        assertEquals(150, thumb.getWidth());
        assertEquals(75, thumb.getHeight());
        // The lookup must return the very same object, which shows the thumbnail is held in
        // memory.
        assertSame(thumb, ImageService.cachedThumbnail(jpg));
        assertEquals(before + 1, thumbs.list().length);
    }

    @Test
    void exifSummaryAndOrientation() throws Exception {
        File jpg = TestMedia.jpegWithExif(new File(dir, "e.jpg"), TestMedia.halves(40, 20),
                "NIKON CORPORATION", "NIKON Z f", 6);
        // Orientation 6 is read back from the EXIF block written by the helper.
        assertEquals(6, ImageService.readExifOrientation(jpg));
        Map<String, String> summary = ImageService.getExifSummary(jpg);
        // The summary exposes the model string under the key "Camera".
        assertEquals("NIKON Z f", summary.get("Camera"));
        // A file that does not exist reads as orientation 1 instead of throwing.
        assertEquals(1, ImageService.readExifOrientation(new File(dir, "missing.jpg")));
    }

    @Test
    void boundedUprightLoadTurnsAndShrinks() throws Exception {
        // Stored 400×200, left red, right blue; orientation 6 turns it a quarter clockwise.
        File jpg = TestMedia.jpegWithExif(new File(dir, "r.jpg"), TestMedia.halves(400, 200), "Canon", "EOS R5", 6);
        // Runs on the FX thread; the stored 400×200 becomes 200×400 once turned, and fitting it
        // into the 100×100 bound gives 50×100.
        Image img = TestMedia.onFx(() -> ImageService.loadImageBoundedUpright(jpg, 100, 100));
        assertEquals(50, img.getWidth());
        assertEquals(100, img.getHeight());
        // After the turn the red left half lies along the top, so a pixel near the top is red and
        // one near the bottom is blue.
        assertTrue(img.getPixelReader().getColor(25, 10).getRed() > 0.8, "red on top");
        assertTrue(img.getPixelReader().getColor(25, 90).getBlue() > 0.8, "blue below");
    }

    @Test
    void videoThumbnail() throws Exception {
        File mp4 = TestMedia.video(new File(dir, "v.mp4"), 320, 240, 30);
        Image thumb = ImageService.createVideoThumbnail(mp4);
        assertNotNull(thumb);
        // Only the width is fixed at 150; the height follows the frame's shape.
        assertEquals(150, thumb.getWidth());
    }

    @Test
    void mediaFilterDecidesWhatIsAnImageOrVideo() throws Exception {
        // The upper-case ".JPG" extension still counts as an image.
        File jpg = new File(dir, "p.JPG"), mov = new File(dir, "c.mov");
        try {
            assertTrue(ImageService.isImageFile(jpg));
            assertTrue(ImageService.isVideoFile(mov));
            // A name starting with "._" is refused even with an image extension.
            assertFalse(ImageService.isImageFile(new File(dir, "._p.jpg")));
            // Mode "images" turns videos off, and mode "videos" below turns images off.
            AppPreferences.setMediaFilterMode("images");
            assertFalse(ImageService.isVideoFile(mov));
            AppPreferences.setMediaFilterMode("videos");
            assertFalse(ImageService.isImageFile(jpg));
            AppPreferences.setMediaFilterMode("both");
            // Narrowing the allowed image extensions to png refuses the jpg.
            AppPreferences.setAllowedImageExtensions("png");
            assertFalse(ImageService.isImageFile(jpg));
        } finally {
            // Preferences outlive the test, so both settings are put back even when an assertion
            // fails.
            AppPreferences.setMediaFilterMode("both");
            AppPreferences.setAllowedImageExtensions(AppPreferences.DEFAULT_IMAGE_EXTENSIONS);
        }
    }

    @Test
    void webpEncodeThenPng() throws Exception {
        File src = new File(dir, "s.png");
        ImageIO.write(TestMedia.halves(64, 32), "png", src);
        File webp = new File(dir, "s.webp");
        // Encodes at quality 90; true means the WebP was written.
        assertTrue(ImageService.encodeWebp(src, webp, 90));
        File png = ImageService.convertWebPToPng(webp);
        BufferedImage back = ImageIO.read(png);
        assertEquals(64, back.getWidth());
        // Pixel (5, 16) lies in the left half; shifting the ARGB value right by 16 and masking
        // with 0xFF gives its red channel, which must stay above 200 after the lossy round trip.
        assertTrue((back.getRGB(5, 16) >> 16 & 0xFF) > 200, "left stays red");
    }

    @Test
    void largestRawPreviewComesOutUpright() throws Exception {
        // A TIFF-structured RAW (IFD0 says orientation 6) carrying a small and a large JPEG.
        byte[] tiff = TestMedia.tiff("Canon", "EOS R5", 6);
        byte[] small = TestMedia.jpeg(TestMedia.halves(16, 8));
        byte[] large = TestMedia.jpeg(TestMedia.halves(160, 80));
        File raw = new File(dir, "x.dng");
        // The TIFF structure comes first and the two JPEGs follow, so the extractor has to look
        // past the header and choose between two embedded previews.
        Files.write(raw.toPath(), ByteBuffer.allocate(tiff.length + small.length + large.length)
                .put(tiff).put(small).put(large).array());

        byte[] preview = RawPreviewExtractor.extractLargestPreview(raw);
        // The 160×80 preview wins over the 16×8 one.
        assertEquals(160, ImageIO.read(new ByteArrayInputStream(preview)).getWidth());
        BufferedImage full = ImageService.readBufferedImage(raw);
        // The full read is the large preview turned by orientation 6, so 160×80 becomes 80 wide.
        assertEquals(80, full.getWidth());
        Image thumb = ImageService.createThumbnail(raw);
        assertTrue(thumb.getHeight() > thumb.getWidth(), "thumbnail portrait too");
        // A null file is answered false, not with an exception.
        assertFalse(RawPreviewExtractor.isRawFile(null));
    }

    @Test
    void heicThumbnailThroughLibheif() throws Exception {
        File png = new File(dir, "h.png");
        ImageIO.write(TestMedia.halves(320, 160), "png", png);
        File heic = new File(dir, "h.heic");
        // The heif-enc tool must be on the path; its merged output is drained before waiting so it
        // cannot stall on a full pipe, and exit code 0 means the HEIC was written.
        Process p = new ProcessBuilder("heif-enc", "-o", heic.getPath(), png.getPath())
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());

        assertTrue(HeicDecoder.isAvailable());
        Image thumb = ImageService.createThumbnail(heic);
        // A 320×160 source gives 150×75 here too, the same as the JPEG case.
        assertEquals(150, thumb.getWidth());
        assertEquals(75, thumb.getHeight());
    }
}
