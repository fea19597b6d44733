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

    /** A big-endian TIFF with one IFD holding Make, Model and Orientation. */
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
}
