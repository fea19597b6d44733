package com.sytera.cullstack.service;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

/**
 * Rotate and crop that write the file. The image is first turned upright (EXIF orientation
 * applied), edited, and written with orientation 1. JPEG, PNG, BMP, GIF and TIFF files are
 * written back in place (a JPEG keeps its Exif block, with the orientation reset, and a PNG its
 * text chunks); other formats (HEIC, RAW, WebP, PSD…) can't be written back, so the result is a
 * new JPEG beside the original.
 */
public final class ImageEditService {

    private ImageEditService() {}

    /** Turns the image by ±90 (or 180) degrees clockwise; returns the file written. */
    public static File rotateInPlace(File file, int degrees) throws IOException {
        BufferedImage upright = readUpright(file);
        return write(file, ImageService.rotate(upright, Math.floorMod(degrees, 360)));
    }

    /**
     * Keeps the region (nx, ny, nw, nh), given as fractions 0–1 of the upright image, scaled to
     * targetW × targetH when both are positive; returns the file written.
     */
    public static File cropInPlaceNormalized(File file, double nx, double ny, double nw, double nh,
                                             int targetW, int targetH) throws IOException {
        BufferedImage upright = readUpright(file);
        int w = upright.getWidth(), h = upright.getHeight();
        int x = (int) Math.round(nx * w), y = (int) Math.round(ny * h);
        int cw = Math.max(1, Math.min(w - x, (int) Math.round(nw * w)));
        int ch = Math.max(1, Math.min(h - y, (int) Math.round(nh * h)));
        BufferedImage crop = upright.getSubimage(x, y, cw, ch);
        if (targetW > 0 && targetH > 0) crop = draw(crop, targetW, targetH, crop.getType());
        return write(file, crop);
    }

    private static BufferedImage readUpright(File file) throws IOException {
        BufferedImage img = ImageService.readBufferedImage(file);
        if (img == null) throw new IOException("Could not decode " + file.getName());
        return img;
    }

    private static File write(File src, BufferedImage img) throws IOException {
        String name = src.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String format = switch (ext) {
            case "jpg", "jpeg" -> "jpeg";
            case "png", "bmp", "gif" -> ext;
            case "tif", "tiff" -> "tiff";
            default -> null;
        };
        File target = src;
        if (format == null) {
            format = "jpeg";
            String base = name.substring(0, name.lastIndexOf('.'));
            target = new File(src.getParentFile(), base + ".jpg");
            for (int i = 1; target.exists(); i++) target = new File(src.getParentFile(), base + "-" + i + ".jpg");
        }
        if (format.equals("jpeg") || format.equals("bmp")) {
            img = draw(img, img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, format, out)) throw new IOException("No writer for " + format);
        byte[] bytes = out.toByteArray();
        if (format.equals("jpeg") && target == src) bytes = withExifOf(Files.readAllBytes(src.toPath()), bytes);
        if (format.equals("png")) bytes = withTextOf(Files.readAllBytes(src.toPath()), bytes);
        // Written beside the target first, so a failed write never leaves half a file.
        File tmp = new File(target.getParentFile(), "." + target.getName() + ".tmp");
        Files.write(tmp.toPath(), bytes);
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /** {@code img} redrawn at w × h in the given type (TYPE_CUSTOM becomes ARGB). */
    private static BufferedImage draw(BufferedImage img, int w, int h, int type) {
        BufferedImage out = new BufferedImage(w, h, type == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : type);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /**
     * The new JPEG with the original's Exif APP1 put back after SOI, its orientation set to 1, so
     * camera, date and GPS data survive the edit. Unchanged when the original has none.
     */
    private static byte[] withExifOf(byte[] original, byte[] jpeg) {
        int p = 2;
        while (p + 4 <= original.length && (original[p] & 0xFF) == 0xFF) {
            int marker = original[p + 1] & 0xFF;
            int len = ((original[p + 2] & 0xFF) << 8) | (original[p + 3] & 0xFF);
            if (marker == 0xDA || len < 2) break;
            if (marker == 0xE1 && len > 16 && original[p + 4] == 'E' && original[p + 5] == 'x'
                    && original[p + 6] == 'i' && original[p + 7] == 'f') {
                byte[] app1 = java.util.Arrays.copyOfRange(original, p, p + 2 + len);
                try { resetOrientation(app1, 10); } catch (RuntimeException malformed) { return jpeg; }
                byte[] merged = new byte[jpeg.length + app1.length];
                System.arraycopy(jpeg, 0, merged, 0, 2);
                System.arraycopy(app1, 0, merged, 2, app1.length);
                System.arraycopy(jpeg, 2, merged, 2 + app1.length, jpeg.length - 2);
                return merged;
            }
            p += 2 + len;
        }
        return jpeg;
    }

    /**
     * The new PNG with the original's text chunks (tEXt, zTXt, iTXt: a generator's prompt and
     * settings, a title, a comment) put back after its IHDR. Unchanged when the original has none.
     */
    private static byte[] withTextOf(byte[] original, byte[] png) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int p = 8;
        while (p + 12 <= original.length) {
            long len = u(original, p, 4, false);
            if (p + 12 + len > original.length) break;
            String type = new String(original, p + 4, 4, java.nio.charset.StandardCharsets.US_ASCII);
            if (type.equals("tEXt") || type.equals("zTXt") || type.equals("iTXt")) text.write(original, p, (int) (12 + len));
            p += 12 + len;
        }
        if (text.size() == 0) return png;
        // The signature (8 bytes), then IHDR: length, type, 13 bytes of data and the CRC.
        int afterIhdr = 8 + 8 + 13 + 4;
        ByteArrayOutputStream merged = new ByteArrayOutputStream(png.length + text.size());
        merged.write(png, 0, afterIhdr);
        merged.write(text.toByteArray(), 0, text.size());
        merged.write(png, afterIhdr, png.length - afterIhdr);
        return merged.toByteArray();
    }

    /** Sets IFD0's Orientation entry of the TIFF block at {@code t} to 1. */
    private static void resetOrientation(byte[] b, int t) {
        boolean le = b[t] == 'I';
        int ifd = t + (int) u(b, t + 4, 4, le);
        int n = (int) u(b, ifd, 2, le);
        for (int i = 0; i < n; i++) {
            int e = ifd + 2 + i * 12;
            if (e + 12 > b.length) return;
            if (u(b, e, 2, le) == 0x0112) {
                b[e + 8] = (byte) (le ? 1 : 0);
                b[e + 9] = (byte) (le ? 0 : 1);
                return;
            }
        }
    }

    private static long u(byte[] b, int off, int len, boolean le) {
        long v = 0;
        for (int i = 0; i < len; i++) v |= (long) (b[off + i] & 0xFF) << (8 * (le ? i : len - 1 - i));
        return v;
    }
}
