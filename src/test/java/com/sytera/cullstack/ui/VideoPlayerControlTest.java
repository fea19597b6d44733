/*
 * Drives a real VideoPlayerControl in a shown window from the JUnit thread. Every read or change
 * of the scene graph goes through TestMedia.onFx, and waits on playback poll positionUs through
 * TestMedia.await. Each test builds its media in the temp folder with TestMedia or ffmpeg and
 * calls open once. It then fires keys, buttons and mouse events and asserts on the position,
 * labels and files it finds. close disposes the player and the stage after each test. Several
 * tests change AppPreferences and write some values back as their last step, so a failure before
 * that step leaves the changed value for later tests.
 */
package com.sytera.cullstack.ui;

import static com.sytera.cullstack.TestMedia.await;
import static com.sytera.cullstack.TestMedia.onFx;
import static org.junit.jupiter.api.Assertions.*;

import com.sytera.cullstack.TestMedia;
import com.sytera.cullstack.util.AppPreferences;

import java.io.File;
import java.nio.file.Files;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The real video control in a window, on videos the tests make. No sound device here. */
class VideoPlayerControlTest {

    /**
     * A fresh folder for each test; every generated video, sidecar and snapshot lands here, so the
     * snapshot check can list it.
     */
    @TempDir File dir;
    /**
     * Set by open and read by every helper, so each test must call open before close runs.
     */
    VideoPlayerControl player;
    Stage stage;

    /**
     * The JavaFX toolkit must be running before any Stage can be built.
     */
    @BeforeAll
    static void fx() { TestMedia.startFx(); }

    /** Shows the player and loads the videos one after another, in one turn of the FX thread. */
    void open(File... videos) throws Exception {
        // All of this runs as one onFx task, so the test thread sees the player only after every
        // load call has returned; the sidecar test relies on two loads landing back to back.
        onFx(() -> {
            stage = new Stage();
            player = new VideoPlayerControl();
            stage.setScene(new Scene(player, 640, 480));
            stage.show();
            // Focus goes to the player because key() targets the focus owner.
            player.requestFocus();
            for (File video : videos) player.load(video);
            return null;
        });
    }

    @AfterEach
    void close() throws Exception {
        // Runs after every test, even a failing one, so no playback carries into the next test.
        onFx(() -> { player.dispose(); stage.close(); return null; });
    }

    /**
     * Playhead in microseconds, read without onFx; for example, 300_000 in the waits means 0.3 s.
     */
    long pos() { return player.positionUs(); }

    /** A key as the scene delivers it: to its focus owner. */
    void key(KeyCode code) throws Exception {
        onFx(() -> {
            // The event targets the focus owner rather than the player, so a button that took
            // focus gets the key first; it carries empty character strings and no modifiers.
            Event.fireEvent(stage.getScene().getFocusOwner(),
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
            return null;
        });
    }

    /** The first node of that type (with that text, unless null); call on the FX thread. */
    <T extends Node> T lookup(Class<T> type, String text) {
        // Walks every node under the player via the "*" selector. With text null, the first node
        // of the type wins; otherwise only Labeled nodes with equal text count. A miss throws
        // NoSuchElementException.
        return player.lookupAll("*").stream().filter(type::isInstance).map(type::cast)
                .filter(n -> text == null || n instanceof javafx.scene.control.Labeled l && text.equals(l.getText()))
                .findFirst().orElseThrow();
    }

    <T extends Node> T find(Class<T> type, String text) throws Exception {
        // A miss surfaces from onFx as an exception, which the await lambdas catch and treat as
        // not yet.
        return onFx(() -> lookup(type, text));
    }

    Label caption() {
        // Assumes the center is a Pane whose third child is the caption label; the stats label is
        // its second child.
        return (Label) ((Pane) player.getCenter()).getChildren().get(2);
    }

    @Test
    void playsPausesResumesAndPlaysOnAfterTheEnd() throws Exception {
        File mp4 = TestMedia.video(new File(dir, "v.mp4"), 160, 120, 50);
        open(mp4);
        // Waits for 0.3 s of play so a frame has reached the image view before checking it.
        await(() -> pos() > 300_000);
        assertNotNull(onFx(() -> ((javafx.scene.image.ImageView) player.lookup(".image-view")).getImage()));
        key(KeyCode.SPACE);
        Thread.sleep(200);                         // a frame already decoded may still land
        long paused = pos();
        // A further 0.4 s with the position unchanged shows the clock has really stopped.
        Thread.sleep(400);
        assertEquals(paused, pos(), "Space pauses");
        // While paused, the play button reads ▶; firing it resumes.
        onFx(() -> { lookup(Button.class, "▶").fire(); return null; });
        await(() -> pos() > paused);
        onFx(() -> {
            // A single click, count 1, at (5,5) on the video area.
            Event.fireEvent(player.getCenter(), TestMedia.mouse(MouseEvent.MOUSE_CLICKED, 5, 5, 1));
            return null;
        });
        find(Button.class, "▶");   // a click paused: the button offers play again
        key(KeyCode.SPACE);
        await(() -> pos() >= 1_900_000);           // the end of a 2 s video
        // The end pauses; play then starts over.
        await(() -> { try { return find(Button.class, "▶") != null; } catch (Exception e) { return false; } });
        key(KeyCode.SPACE);
        // Under 1.5 s but above zero after Space means playback restarted from the start rather
        // than staying at the end.
        await(() -> pos() < 1_500_000 && pos() > 0);
        // The time label reads elapsed / duration in m:ss; elapsed may be 0:00 or 0:01 depending
        // on when this check runs.
        assertTrue(onFx(() -> player.lookupAll(".label").stream()
                .anyMatch(l -> ((Label) l).getText().matches("0:0[01] / 0:02"))), "the time label");
    }

    @Test
    void arrowsSeekByTheScrubStepAndVolumeNeedsNoDevice() throws Exception {
        // 2 s per arrow press instead of the 5 s written back at the end; the 6 s clip leaves room
        // for one step.
        AppPreferences.setScrubStepSeconds(2);
        // A test pattern with a 440 Hz tone as AAC, so the file has an audio track though no sound
        // device exists.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine=frequency=440",
                "-t", "6", "-c:v", "mpeg4", "-c:a", "aac", "-shortest", new File(dir, "a.mp4").getPath());
        open(new File(dir, "a.mp4"));
        await(() -> pos() > 100_000);
        onFx(() -> {                               // a click on the bar's pause button, which takes the focus
            Button pause = lookup(Button.class, "⏸");
            // Press then release rather than fire(), so focus moves as with a real mouse; the
            // RIGHT key below must still seek while the button owns focus.
            Event.fireEvent(pause, TestMedia.mouse(MouseEvent.MOUSE_PRESSED, 5, 5, 1));
            Event.fireEvent(pause, TestMedia.mouse(MouseEvent.MOUSE_RELEASED, 5, 5, 1));
            return null;
        });
        long before = pos();
        key(KeyCode.RIGHT);
        // One RIGHT press at a 2 s step must move at least 1.5 s ahead, allowing slack for where
        // the seek lands.
        await(() -> pos() >= before + 1_500_000);
        // The volume slider is taken to be the second .slider under the player.
        Slider volume = onFx(() -> (Slider) player.lookupAll(".slider").stream().toList().get(1));
        key(KeyCode.DOWN);
        // DOWN lowers the volume from 100 to 90 and UP raises it back, all without an audio
        // device.
        assertEquals(90, onFx(volume::getValue), 0.01);
        key(KeyCode.UP);
        assertEquals(100, onFx(volume::getValue), 0.01);
        AppPreferences.setScrubStepSeconds(5);
    }

    @Test
    void aFileThatStartsBelowZeroPlaysAgainAfterTheEnd() throws Exception {
        File mkv = new File(dir, "n.mkv");                 // AAC in Matroska: its first timestamp is -23 ms
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine=frequency=440",
                "-t", "1", "-c:v", "mpeg4", "-c:a", "aac", mkv.getPath());
        open(mkv);
        // Both must hold: past 0.8 s of the 1 s clip, and the play symbol back, meaning the end
        // paused playback.
        await(() -> { try { return pos() > 800_000 && find(Button.class, "▶") != null; } catch (Exception e) { return false; } });
        key(KeyCode.SPACE);
        // Falling back under 0.4 s after Space shows replay started despite the negative first
        // timestamp.
        await(() -> pos() < 400_000);
    }

    @Test
    void sidecarLoadedAndEmbeddedSubtitlesWithTheCaptionStyle() throws Exception {
        // Captions are on with lower-case yellow; the style check below expects the colour in
        // upper case.
        AppPreferences.setSubtitlesEnabled(true);
        AppPreferences.setSubtitleTextColor("#ffff00");
        // Named after the video's base name m_x, so it sits beside m_x.mkv as its sidecar.
        File srt = new File(dir, "m_x.srt");
        Files.writeString(srt.toPath(), "1\n00:00:00,000 --> 00:00:30,000\nFrom the sidecar\n");
        File inner = new File(dir, "inner.srt");
        Files.writeString(inner.toPath(), "1\n00:00:00,000 --> 00:00:30,000\nFrom inside\n");
        File mkv = new File(dir, "m_x.mkv");
        // Muxes inner.srt in as an embedded srt track whose text differs from the sidecar, so the
        // caption shows which source is active.
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-i", inner.getPath(), "-t", "30",
                "-c:v", "mpeg4", "-c:s", "srt", mkv.getPath());
        open(mkv);
        Label caption = onFx(this::caption);
        // With captions enabled, the sidecar is what shows first.
        await(() -> text(caption).equals("From the sidecar"));
        assertTrue(onFx(caption::getStyle).contains("-fx-text-fill: #FFFF00"));

        MenuButton cc = find(MenuButton.class, null);
        onFx(() -> { cc.show(); return null; });           // the sidecar's name shows as it is, underscore too
        // Menu items render in a ContextMenu window; its Text nodes are searched for the literal
        // file name.
        await(() -> { try { return onFx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu)
                .flatMap(w -> w.getScene().getRoot().lookupAll(".text").stream())
                .anyMatch(t -> "m_x.srt".equals(((javafx.scene.text.Text) t).getText()))); }
                      catch (Exception e) { return false; } });
        onFx(() -> { cc.hide(); return null; });
        // The embedded entry may appear only after the file is probed, so the test waits for it.
        await(() -> { try { return onFx(() -> menu(cc, "Embedded: Track 1")) != null; } catch (Exception e) { return false; } });
        onFx(() -> { menu(cc, "Embedded: Track 1").fire(); return null; });
        await(() -> text(caption).equals("From inside"));
        // Off hides the caption, and text() maps a hidden label to the empty string.
        onFx(() -> { menu(cc, "Off").fire(); return null; });
        await(() -> text(caption).isEmpty());
        AppPreferences.setSubtitlesEnabled(false);
    }

    @Test
    void aSidecarStillParsingStaysWithItsOwnVideo() throws Exception {
        AppPreferences.setSubtitlesEnabled(true);
        File a = TestMedia.video(new File(dir, "a.mp4"), 160, 120, 50);
        Files.writeString(new File(dir, "a.srt").toPath(), "1\n00:00:00,000 --> 00:00:30,000\nOld video\n");
        // a.srt sits beside a.mp4 only, and b.mp4 loads right after a in the same FX turn.
        open(a, TestMedia.video(new File(dir, "b.mp4"), 160, 120, 50));
        await(() -> pos() > 500_000);
        // After 0.5 s of b, the caption is still empty, so a's sidecar was not applied to b.
        assertEquals("", text(onFx(this::caption)));
        AppPreferences.setSubtitlesEnabled(false);
    }

    static String text(Label l) {
        // A hidden caption counts as empty, and any failure from onFx also yields empty, so waits
        // keep polling.
        try { return onFx(() -> l.isVisible() ? l.getText() : ""); } catch (Exception e) { return ""; }
    }

    /** The menu entry with that text, or null; call on the FX thread. */
    static MenuItem menu(MenuButton cc, String text) {
        // Searches only the button's top-level items, matching the exact text.
        return cc.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElse(null);
    }

    @Test
    void snapshotAndRotation() throws Exception {
        File mp4 = TestMedia.video(new File(dir, "s.mp4"), 160, 120, 100);
        open(mp4);
        await(() -> pos() > 500_000);
        onFx(() -> { lookup(Button.class, "📷").fire(); return null; });
        // Named after the video and the playhead, in the preferred format (PNG by default).
        await(() -> dir.list((d, n) -> n.matches("s_00-00-0\\d\\.png")).length == 1);

        Button right = find(Button.class, "↻");
        // Rotating right writes a 90 degree rotation into the file, which TestMedia.rotation reads
        // back.
        onFx(() -> { right.fire(); return null; });
        await(() -> { try { return TestMedia.rotation(mp4) == 90; } catch (Exception e) { return false; } });
        // The button must end as ↻ and enabled, so it is usable again once the rotation is
        // written.
        await(() -> { try { return onFx(right::getText).equals("↻") && !onFx(right::isDisabled); }
                      catch (Exception e) { return false; } });
    }

    @Test
    void immersiveBarHidesWhenIdleAndFShowsStats() throws Exception {
        open(TestMedia.video(new File(dir, "i.mp4"), 160, 120, 25));
        Node bar = onFx(() -> player.getBottom());
        // Immersive mode takes the bar out of the bottom slot; bar keeps the reference taken
        // before.
        onFx(() -> { player.setImmersiveControls(true); return null; });
        assertNull(onFx(player::getBottom), "the bar floats over the video");
        // Left idle, the bar fades to opacity 0; a mouse move brings it back to 1.
        await(() -> { try { return onFx(bar::getOpacity) == 0; } catch (Exception e) { return false; } });
        onFx(() -> { Event.fireEvent(player, TestMedia.mouse(MouseEvent.MOUSE_MOVED, 5, 5, 0)); return null; });
        await(() -> { try { return onFx(bar::getOpacity) == 1; } catch (Exception e) { return false; } });

        Label stats = onFx(() -> (Label) ((Pane) player.getCenter()).getChildren().get(1));
        // F makes the stats label, the center's second child, visible.
        key(KeyCode.F);
        assertTrue(onFx(stats::isVisible));
    }
}
