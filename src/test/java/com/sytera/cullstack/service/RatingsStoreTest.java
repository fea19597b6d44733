/*
 * Checks the rating store, the undo stack, prompt-metadata detection, the tag licence gate and the
 * RAW full-decode rule. The store is a singleton backed by ratings.properties under the user's
 * home, and restart() discards the singleton so the next get() builds a fresh one, letting a test
 * prove that values survive on disk. Media files live in a temporary folder, but the store file,
 * the undo stack and the preferences are shared with the rest of the run.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.*;

import com.sytera.cullstack.TestMedia;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.license.FeatureGate;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the culling keys. */
class RatingsStoreTest {

    @TempDir File dir;

    /** A new store read from disk, as after a restart. */
    static RatingsStore restart() throws Exception {
        // Clearing the private static field through reflection makes RatingsStore.get() construct
        // a new instance instead of returning the held one.
        var f = RatingsStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return RatingsStore.get();
    }

    @Test
    void everythingIsKeptAcrossARestart() throws Exception {
        FileItem item = FileItem.ofLocal(new File(dir, "k.jpg"));
        File file = new File(System.getProperty("user.home"), ".cullstack/ratings.properties");
        RatingsStore store = RatingsStore.get();
        store.setStars(item, 4);
        store.setFlag(item, RatingsStore.Flag.REJECT);
        store.setColor(item, RatingsStore.ColorLabel.PURPLE);
        // Appends a tag definition straight to the store file, in the form id=colour|name, so the
        // restart must read tags written outside the API.
        try (FileWriter w = new FileWriter(file, true)) { w.write("tag.7=#00ff00|Keep\n"); }

        store = restart();
        assertEquals(4, store.getStars(item));
        assertEquals(RatingsStore.Flag.REJECT, store.getFlag(item));
        assertEquals(RatingsStore.ColorLabel.PURPLE, store.getColor(item));
        // orElseThrow fails the test if tag 7 was not loaded.
        RatingsStore.Tag keep = store.allTags().stream().filter(t -> t.id() == 7).findFirst().orElseThrow();
        assertEquals("Keep", keep.name());
        store.addTagToFile(item, 7);
        // Each restart() here reads the file anew, so adding and removing the tag must both have
        // reached disk.
        assertEquals(List.of(keep), restart().tagsForFile(item));
        restart().removeTagFromFile(item, 7);
        assertTrue(restart().tagsForFile(item).isEmpty());
        // A file that was never rated has flag NONE rather than null.
        assertEquals(RatingsStore.Flag.NONE, store.getFlag(FileItem.ofLocal(new File(dir, "none.jpg"))));
    }

    @Test
    void undoRedoOrderAndAPushDropsTheRedo() {
        List<String> log = new ArrayList<>();
        UndoStack u = UndoStack.get();
        u.push(new UndoStack.Command(() -> log.add("do1"), () -> log.add("undo1"), "1"));
        u.push(new UndoStack.Command(() -> log.add("do2"), () -> log.add("undo2"), "2"));
        u.undo();
        u.undo();
        u.redo();
        u.push(new UndoStack.Command(() -> log.add("do3"), () -> log.add("undo3"), "3"));
        u.redo();
        // The log shows push runs each command at once: the pushes log do1 and do2, two undos log
        // undo2 then undo1, redo logs do1, and pushing command 3 logs do3 and drops command 2's
        // redo, so the last redo adds nothing.
        assertEquals(List.of("do1", "do2", "undo2", "undo1", "do1", "do3"), log);
    }

    @Test
    void promptMetadataTellsGeneratedFromPlainPngs() throws Exception {
        File gen = TestMedia.pngWithText(new File(dir, "g.png"), TestMedia.halves(8, 8),
                "parameters", "a cat\nNegative prompt: blurry\nSteps: 20, Sampler: Euler a");
        File plain = new File(dir, "p.png");
        ImageIO.write(TestMedia.halves(8, 8), "png", plain);
        assertEquals(Boolean.TRUE, answer(gen));
        assertEquals(Boolean.FALSE, answer(plain));
    }

    static Boolean answer(File f) throws Exception {
        java.util.concurrent.CountDownLatch known = new java.util.concurrent.CountDownLatch(1);
        // With nothing cached for this length and modification time the call returns null and
        // later signals through the callback.
        assertNull(PromptMetadata.isLikelyAiIfKnown(f, f.length(), f.lastModified(), known::countDown));
        assertTrue(known.await(10, java.util.concurrent.TimeUnit.SECONDS));
        // The same length and time now find the answer: TRUE for the PNG carrying generation
        // parameters, FALSE for the plain one.
        return PromptMetadata.isLikelyAiIfKnown(f, f.length(), f.lastModified(), null);
    }

    @Test
    void licenceRefusesQuickTags() {
        // Without a licence the quick-tag feature is off.
        assertFalse(FeatureGate.tags());
    }

    @Test
    void rawDecodeIsAskedForOnlyWhenItShowsMore() throws Exception {
        // A 64×48 DNG whose embedded preview is only 16×12.
        File raw = TestMedia.dng(new File(dir, "s.dng"), 64, 48, 1, TestMedia.jpeg(TestMedia.halves(16, 12)));
        com.sytera.cullstack.util.AppPreferences.setRawFullDecode(true);
        // With full decode on, a 16×12 display is smaller than the 64×48 image, so decoding shows
        // more; at 64×48 it would not, and a non-RAW file is refused.
        assertTrue(RawDecoder.shouldDecode(raw, 16, 12));
        assertFalse(RawDecoder.shouldDecode(raw, 64, 48));
        assertFalse(RawDecoder.shouldDecode(new File(dir, "x.jpg"), 1, 1));
        com.sytera.cullstack.util.AppPreferences.setRawFullDecode(false);
        // With the preference off the answer is false even where a decode would show more.
        assertFalse(RawDecoder.shouldDecode(raw, 16, 12));
    }
}
