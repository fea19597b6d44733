package com.sytera.cullstack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

/** Files the tests make, and the JavaFX toolkit they run on. */
public final class TestMedia {

    private TestMedia() {}

    /** Starts the toolkit once (under Xvfb in CI). */
    public static void startFx() {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyRunning) { /* started by an earlier test */ }
        Platform.setImplicitExit(false);
    }

    /** Runs on the FX thread and waits for the result. */
    public static <T> T onFx(Callable<T> job) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { f.complete(job.call()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /** Waits up to 15 s for the condition, then asserts it. */
    public static void await(java.util.function.BooleanSupplier ok) throws Exception {
        for (int i = 0; i < 150 && !ok.getAsBoolean(); i++) Thread.sleep(100);
        org.junit.jupiter.api.Assertions.assertTrue(ok.getAsBoolean());
    }

    /** A primary-button mouse event at (x, y) with that click count. */
    public static javafx.scene.input.MouseEvent mouse(javafx.event.EventType<javafx.scene.input.MouseEvent> type,
                                                      double x, double y, int clicks) {
        return new javafx.scene.input.MouseEvent(type, x, y, x, y, javafx.scene.input.MouseButton.PRIMARY, clicks,
                false, false, false, false, true, false, false, true, false, true, null);
    }

    /** A trackpad scroll event of that type and travel; inertia marks the momentum after the fingers lift. */
    public static javafx.scene.input.ScrollEvent scroll(javafx.event.EventType<javafx.scene.input.ScrollEvent> type,
                                                        double dx, double dy, boolean inertia) {
        return new javafx.scene.input.ScrollEvent(type, 0, 0, 0, 0, false, false, false, false, true, inertia,
                dx, dy, dx, dy, javafx.scene.input.ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                javafx.scene.input.ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null);
    }

    /** Confirms the modal dialog that {@code owner} opens (from a runLater'd key), by its default button. */
    public static void confirmDialogOf(javafx.stage.Stage owner) throws Exception {
        javafx.stage.Stage[] dialog = new javafx.stage.Stage[1];
        await(() -> {
            try {
                dialog[0] = onFx(() -> (javafx.stage.Stage) javafx.stage.Window.getWindows().stream()
                        .filter(w -> w instanceof javafx.stage.Stage s && s.getOwner() == owner).findFirst().orElse(null));
            } catch (Exception e) { return false; }
            return dialog[0] != null;
        });
        onFx(() -> {
            dialog[0].getScene().getRoot().lookupAll(".button").stream().map(n -> (javafx.scene.control.Button) n)
                    .filter(javafx.scene.control.Button::isDefaultButton).findFirst().orElseThrow().fire();
            return null;
        });
    }

    /** The clockwise rotation a video file records. */
    public static int rotation(File video) throws Exception {
        try (org.bytedeco.javacv.FFmpegFrameGrabber g = new org.bytedeco.javacv.FFmpegFrameGrabber(video)) {
            g.start();
            return com.sytera.cullstack.service.ImageService.readRotationDegrees(g);
        }
    }

    /** A w×h image, left half red and right half blue. */
    public static BufferedImage halves(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, w / 2, h);
        g.setColor(Color.BLUE);
        g.fillRect(w / 2, 0, w - w / 2, h);
        g.dispose();
        return img;
    }

    public static byte[] jpeg(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** A big-endian TIFF with one IFD holding Make, Model (each over 3 characters) and Orientation. */
    public static byte[] tiff(String make, String model, int orientation) {
        byte[] mk = (make + "\0").getBytes(StandardCharsets.US_ASCII);
        byte[] md = (model + "\0").getBytes(StandardCharsets.US_ASCII);
        int data = 8 + 2 + 3 * 12 + 4;
        ByteBuffer b = ByteBuffer.allocate(data + mk.length + md.length);
        b.put(new byte[]{'M', 'M', 0, 42}).putInt(8).putShort((short) 3);
        b.putShort((short) 0x10F).putShort((short) 2).putInt(mk.length).putInt(data);
        b.putShort((short) 0x110).putShort((short) 2).putInt(md.length).putInt(data + mk.length);
        b.putShort((short) 0x112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0);
        b.putInt(0).put(mk).put(md);
        return b.array();
    }

    /** A JPEG of {@code img} carrying that TIFF block as its Exif APP1 segment. */
    public static File jpegWithExif(File out, BufferedImage img, String make, String model, int orientation)
            throws Exception {
        byte[] jpg = jpeg(img);
        byte[] tiff = tiff(make, model, orientation);
        ByteBuffer b = ByteBuffer.allocate(jpg.length + 10 + tiff.length);
        b.put(jpg, 0, 2).putShort((short) 0xFFE1).putShort((short) (8 + tiff.length))
                .put("Exif\0\0".getBytes(StandardCharsets.US_ASCII)).put(tiff)
                .put(jpg, 2, jpg.length - 2);
        Files.write(out.toPath(), b.array());
        return out;
    }

    /** A short MPEG-4 video of frames that change colour. */
    public static File video(File out, int w, int h, int frames) throws Exception {
        try (FFmpegFrameRecorder rec = new FFmpegFrameRecorder(out, w, h, 0);
             Java2DFrameConverter conv = new Java2DFrameConverter()) {
            rec.setFormat("mp4");
            rec.setVideoCodec(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4);
            rec.setFrameRate(25);
            rec.start();
            for (int i = 0; i < frames; i++) {
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(Color.HSBtoRGB(i / (float) frames, 1f, 1f)));
                g.fillRect(0, 0, w, h);
                g.dispose();
                rec.record(conv.convert(img));
            }
            rec.stop();
        }
        return out;
    }

    /**
     * A linear (demosaiced) 16-bit DNG of w×h pixels, left half red and right half blue, with the
     * given orientation and an embedded JPEG preview appended after the pixel data.
     */
    public static File dng(File out, int w, int h, int orientation, byte[] preview) throws Exception {
        int entries = 15, ifdEnd = 8 + 2 + entries * 12 + 4;
        int bps = ifdEnd, model = bps + 6, matrix = model + 8, data = matrix + 72, pixels = w * h * 6;
        ByteBuffer b = ByteBuffer.allocate(data + pixels + preview.length);
        b.put(new byte[]{'M', 'M', 0, 42}).putInt(8).putShort((short) entries);
        int[][] tags = {
                {254, 4, 1, 0}, {256, 3, 1, w}, {257, 3, 1, h}, {258, 3, 3, bps}, {259, 3, 1, 1},
                {262, 3, 1, 34892}, {273, 4, 1, data}, {274, 3, 1, orientation}, {277, 3, 1, 3},
                {278, 3, 1, h}, {279, 4, 1, pixels}, {284, 3, 1, 1}, {50706, 1, 4, 0x01040000},
                {50708, 2, 8, model}, {50721, 10, 9, matrix}};
        for (int[] t : tags) {
            b.putShort((short) t[0]).putShort((short) t[1]).putInt(t[2]);
            if (t[1] == 3 && t[2] == 1) b.putShort((short) t[3]).putShort((short) 0); else b.putInt(t[3]);
        }
        b.putInt(0).putShort((short) 16).putShort((short) 16).putShort((short) 16).put("TestCam\0".getBytes());
        for (int i = 0; i < 9; i++) b.putInt(i % 4 == 0 ? 10000 : 0).putInt(10000);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.putShort((short) (x < w / 2 ? 60000 : 2000)).putShort((short) 2000)
                        .putShort((short) (x < w / 2 ? 2000 : 60000));
        Files.write(out.toPath(), b.put(preview).array());
        return out;
    }

    /** A PNG of {@code img} with one tEXt chunk, as image generators write their settings. */
    public static File pngWithText(File out, BufferedImage img, String keyword, String text) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        byte[] p = png.toByteArray();
        byte[] body = (keyword + "\0" + text).getBytes(StandardCharsets.ISO_8859_1);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update("tEXt".getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        int afterIhdr = 8 + 8 + 13 + 4;
        ByteBuffer b = ByteBuffer.allocate(p.length + 12 + body.length);
        b.put(p, 0, afterIhdr).putInt(body.length).put("tEXt".getBytes(StandardCharsets.US_ASCII))
                .put(body).putInt((int) crc.getValue()).put(p, afterIhdr, p.length - afterIhdr);
        Files.write(out.toPath(), b.array());
        return out;
    }

    /** Runs the ffmpeg program from the javacv jar (quiet, overwriting) and waits for it. */
    public static void ffmpeg(String... args) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
                org.bytedeco.javacpp.Loader.load(org.bytedeco.ffmpeg.ffmpeg.class), "-nostdin", "-y", "-v", "error"));
        cmd.addAll(java.util.List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg failed: " + out);
    }
}
