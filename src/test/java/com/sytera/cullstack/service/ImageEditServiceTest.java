/*
 * Checks that in-place crop and rotate edits, given files built by TestMedia in a temporary
 * folder, write the edited pixels back while keeping Exif or PNG text metadata, or write a new
 * JPEG beside a format that can't be written back.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.*;

import com.sytera.cullstack.TestMedia;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageEditServiceTest {

    @TempDir File dir;

    @Test
    void cropOfAnExifRotatedJpegTakesTheUprightRegionAndKeepsItsExif() throws Exception {
        // Stored 400×200 (red | blue) with orientation 6: upright it is 200×400, red above blue.
        File jpg = TestMedia.jpegWithExif(new File(dir, "r.jpg"), TestMedia.halves(400, 200), "Canon", "EOS R5", 6);
        // Upright the image is 200×400; the region from y 0.5 with height 0.5 is its lower 200×200
        // half.
        File out = ImageEditService.cropInPlaceNormalized(jpg, 0, 0.5, 1, 0.5, 0, 0);
        assertEquals(jpg, out);
        BufferedImage img = ImageIO.read(out);
        assertEquals(200, img.getWidth());
        assertEquals(200, img.getHeight());
        assertTrue((img.getRGB(100, 100) & 0xFF) > 200, "the lower, blue half");
        // The pixels are now upright, so the orientation reads 1.
        assertEquals(1, ImageService.readExifOrientation(out));
        assertEquals("Canon EOS R5", ImageService.getExifSummary(out).get("Camera"));

        ImageEditService.cropInPlaceNormalized(jpg, 0, 0, 0.5, 0.5, 30, 20);
        assertEquals(30, ImageIO.read(jpg).getWidth(), "scaled to the preset size");
    }

    @Test
    void aPngKeepsItsTextChunksThroughRotateAndCrop() throws Exception {
        File png = TestMedia.pngWithText(new File(dir, "p.png"), TestMedia.halves(64, 32), "parameters",
                "a cat in a hat\nSteps: 20");
        // A quarter turn makes the 64×32 image 32×64; cropping its upper half leaves height 32.
        ImageEditService.rotateInPlace(png, 90);
        ImageEditService.cropInPlaceNormalized(png, 0, 0, 1, 0.5, 0, 0);
        assertEquals(32, ImageIO.read(png).getHeight());
        // ISO-8859-1 maps each byte to one char, so the chunk type and body can be searched as
        // text.
        String bytes = new String(java.nio.file.Files.readAllBytes(png.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(bytes.contains("tEXtparameters\0a cat in a hat\nSteps: 20"));
    }

    @Test
    void aFormatThatCantBeWrittenBackGivesANewJpeg() throws Exception {
        File png = new File(dir, "w.png");
        ImageIO.write(TestMedia.halves(64, 32), "png", png);
        File webp = new File(dir, "w.webp");
        assertTrue(ImageService.encodeWebp(png, webp, 90));
        long before = webp.length();

        File out = ImageEditService.rotateInPlace(webp, -90);
        // The rotated image goes to a JPEG of the same base name.
        assertEquals(new File(dir, "w.jpg"), out);
        assertEquals(before, webp.length(), "the original is left alone");
        BufferedImage img = ImageIO.read(out);
        assertEquals(32, img.getWidth());
        // The image is 32 wide and 64 tall; y 60 lies in its lower half.
        assertTrue((img.getRGB(16, 60) >> 16 & 0xFF) > 200, "a left turn puts the red half below");
        // w.jpg is now taken, so the next edit gets a numbered name.
        assertEquals(new File(dir, "w-1.jpg"), ImageEditService.rotateInPlace(webp, 90));
    }
}
