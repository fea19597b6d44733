/*
 * Opens the real culling window over three 320×200 JPEGs and a PNG carrying generation parameters,
 * then drives it with key, mouse and scroll events fired on its scene, reading results from
 * visible labels, the central image view, the filmstrip and the shared rating store. The window is
 * found among the open windows by its "Culling" title, every UI step runs on the JavaFX thread
 * through onFx, and asynchronous loads are polled with await. Each test gets a fresh window and AI
 * detection is switched off after each; tests that need more items close the window and reopen it
 * through show.
 */
package com.sytera.cullstack.ui;

import static com.sytera.cullstack.TestMedia.await;
import static com.sytera.cullstack.TestMedia.onFx;
import static org.junit.jupiter.api.Assertions.*;

import com.sytera.cullstack.TestMedia;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.EyeStateCache;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.util.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the real culling view by key and mouse events on its scene. */
class CullingViewTest {

    @TempDir File dir;
    /**
     * The items shown, in order; filled before each test and extended by some tests before
     * reopening.
     */
    List<FileItem> items = new ArrayList<>();
    CullingView view;
    Stage stage;
    Scene scene;
    /**
     * The store is a process-wide singleton, so ratings set by keys in the view are read here
     * directly.
     */
    final RatingsStore store = RatingsStore.get();

    @BeforeAll
    static void fx() { TestMedia.startFx(); }

    @BeforeEach
    void open() throws Exception {
        for (String n : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            File f = new File(dir, n);
            ImageIO.write(TestMedia.halves(320, 200), "jpg", f);
            items.add(FileItem.ofLocal(f));
        }
        // The PNG's "parameters" text is what later makes the AI chip appear.
        items.add(FileItem.ofLocal(TestMedia.pngWithText(new File(dir, "d.png"), TestMedia.halves(64, 64),
                "parameters", "a cat in a hat\nNegative prompt: blurry\nSteps: 20, Sampler: Euler a")));
        // Keeps the chips on so the eye and AI chips can be found as labels.
        AppPreferences.setCullAiChipsVisible(true);
        show(0);
    }

    void show(int start) throws Exception {
        onFx(() -> {
            view = new CullingView(items, start);
            view.show();
            // CullingView opens its own stage, picked out of all windows by its title.
            stage = (Stage) Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && "Culling".equals(s.getTitle())).findFirst().orElseThrow();
            scene = stage.getScene();
            return null;
        });
    }

    @AfterEach
    void close() throws Exception {
        onFx(() -> { stage.close(); return null; });
        AppPreferences.setAiDetectionEnabled(false);
    }

    void key(KeyCode code, boolean shift, boolean shortcut, boolean alt) throws Exception {
        onFx(() -> {
            // Fired at the scene itself with shift, shortcut and alt as given; meta is always off.
            Event.fireEvent(scene, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, shortcut, alt, false));
            return null;
        });
    }

    void key(KeyCode code) throws Exception { key(code, false, false, false); }

    boolean hasLabel(String text) throws Exception {
        // Only visible labels count, and the text must match exactly.
        return onFx(() -> scene.getRoot().lookupAll(".label").stream()
                .anyMatch(n -> n.isVisible() && text.equals(((Label) n).getText())));
    }

    ImageView imageView() throws Exception {
        // The picture is the first child of the pane in the border pane's centre.
        return onFx(() -> (ImageView) ((Pane) ((BorderPane) scene.getRoot()).getCenter()).getChildren().get(0));
    }

    @Test
    void arrowsSpaceAndFilmstripClickMove() throws Exception {
        // The counter shows the 1-based position over the item count.
        assertTrue(hasLabel("1 / 4"));
        key(KeyCode.RIGHT);
        // RIGHT and SPACE both step forward, taking the view from item 1 to item 3.
        key(KeyCode.SPACE);
        assertTrue(hasLabel("3 / 4"));
        key(KeyCode.LEFT);
        assertTrue(hasLabel("2 / 4"));
        // The cell left of the centre holds the previous image.
        onFx(() -> {
            // The filmstrip is the first child of the bottom area, its centre cell is index 6, so
            // cell 5 holds the previous item: from item 2 a click there goes back to item 1.
            Pane strip = (Pane) ((Pane) ((BorderPane) scene.getRoot()).getBottom()).getChildren().get(0);
            Node cell = strip.getChildren().get(5);
            Event.fireEvent(cell, TestMedia.mouse(MouseEvent.MOUSE_CLICKED, 0, 0, 1));
            return null;
        });
        assertTrue(hasLabel("1 / 4"));
        key(KeyCode.LEFT);
        // LEFT at the first item leaves the view where it is.
        assertTrue(hasLabel("1 / 4"), "stops at the first image");
        // Waits until the current picture has loaded.
        await(() -> { try { return imageView().getImage() != null; } catch (Exception e) { return false; } });
    }

    @Test
    void aVideoCellOfTheFilmstripGetsItsPoster() throws Exception {
        // Closes the window so it can reopen with the video added as item 4.
        onFx(() -> { stage.close(); return null; });
        items.add(FileItem.ofLocal(TestMedia.video(new File(dir, "e.mp4"), 160, 120, 10)));
        show(0);
        // Item 4 sits four cells right of the centre, out of reach of the neighbour prefetch.
        ImageView cell = onFx(() -> (ImageView) ((Pane) ((Pane) ((Pane) ((BorderPane) scene.getRoot()).getBottom())
                .getChildren().get(0)).getChildren().get(10)).getChildren().get(0));
        // The poster loads asynchronously into the cell's first child.
        await(() -> { try { return onFx(cell::getImage) != null; } catch (Exception e) { return false; } });
    }

    @Test
    void inAWindowNarrowerThanTheFilmstripThePictureIsCentred() throws Exception {
        // Leaves full screen and sets a 700-pixel width.
        onFx(() -> { stage.setFullScreen(false); stage.setWidth(700); return null; });
        // Passes once the image view's centre in scene coordinates is within 2 pixels of the
        // scene's horizontal centre.
        ImageView iv = imageView();
        await(() -> { try { return onFx(() -> iv.getImage() != null && Math.abs(
                iv.localToScene(iv.getBoundsInLocal()).getCenterX() - scene.getWidth() / 2) < 2); }
                      catch (Exception e) { return false; } });
    }

    @Test
    void ratingsFlagsAndColoursAreUndoableAndAdvance() throws Exception {
        FileItem a = items.get(0), b = items.get(1);
        // 3 gives a.jpg three stars and, with auto-advance on, moves to item 2.
        key(KeyCode.DIGIT3);
        assertEquals(3, store.getStars(a));
        assertTrue(hasLabel("2 / 4"), "auto-advance");
        assertTrue(hasLabel("★★★"), "star badge on the filmstrip");
        // Shortcut+Z undoes the rating and Shortcut+Shift+Z redoes it, both acting on a.jpg though
        // the view has moved to b.jpg.
        key(KeyCode.Z, false, true, false);
        assertEquals(0, store.getStars(a));
        key(KeyCode.Z, true, true, false);
        assertEquals(3, store.getStars(a));

        key(KeyCode.CAPS);                      // auto-advance off
        // From here each key acts on b.jpg, the current item.
        key(KeyCode.P);
        assertEquals(RatingsStore.Flag.PICK, store.getFlag(b));
        key(KeyCode.X);
        assertEquals(RatingsStore.Flag.REJECT, store.getFlag(b));
        // U clears the flag back to NONE.
        key(KeyCode.U);
        assertEquals(RatingsStore.Flag.NONE, store.getFlag(b));
        // Alt+6 sets the orange colour label, and BACK_QUOTE below clears it.
        key(KeyCode.DIGIT6, false, false, true);
        assertEquals(RatingsStore.ColorLabel.ORANGE, store.getColor(b));
        key(KeyCode.BACK_QUOTE);
        assertEquals(RatingsStore.ColorLabel.NONE, store.getColor(b));
        // Undo brings back the colour the clear removed.
        key(KeyCode.Z, false, true, false);
        assertEquals(RatingsStore.ColorLabel.ORANGE, store.getColor(b));
        assertTrue(hasLabel("2 / 4"), "no advance while off");
    }

    @Test
    void quickTagsStayLockedAndTHandsOverTheImage() throws Exception {
        // Shortcut+1 is refused with the licence message and sets no stars.
        key(KeyCode.DIGIT1, false, true, false);
        assertTrue(hasLabel("Quick tags need a licence"));
        assertEquals(0, store.getStars(items.get(0)), "Shortcut+1 is no rating");
        List<List<FileItem>> handed = new ArrayList<>();
        // The handler receives each list of items handed over for tagging.
        onFx(() -> { view.setTagsHandler(handed::add); return null; });
        // T hands over a one-item list holding the current image.
        key(KeyCode.T);
        assertEquals(List.of(List.of(items.get(0))), handed);
    }

    @Test
    void eyeCorrectionAndAiChips() throws Exception {
        FileItem a = items.get(0);
        AppPreferences.setAiDetectionEnabled(true);
        // With detection on, E marks a.jpg as having closed eyes, an override shown by the chip.
        key(KeyCode.E);
        assertEquals(EyeStateCache.Result.ANY_CLOSED, EyeStateCache.get(a));
        assertTrue(hasLabel("\ud83d\udc41"), "closed-eye chip");
        // A second E removes the override.
        key(KeyCode.E);
        assertFalse(EyeStateCache.isOverridden(a));
        // Undo restores the ANY_CLOSED override.
        key(KeyCode.Z, false, true, false);
        assertEquals(EyeStateCache.Result.ANY_CLOSED, EyeStateCache.get(a));

        // A turns the chips preference off and the chip goes with it; a second A turns it back on.
        key(KeyCode.A);
        assertFalse(AppPreferences.isCullAiChipsVisible());
        assertFalse(hasLabel("\ud83d\udc41"));
        key(KeyCode.A);
        assertTrue(AppPreferences.isCullAiChipsVisible());

        // CAPS toggles auto-advance; three RIGHTs reach d.png, and the AI chip appears once its
        // text has been read.
        key(KeyCode.CAPS);
        for (int i = 0; i < 3; i++) key(KeyCode.RIGHT);
        await(() -> { try { return hasLabel("\u2726 AI"); } catch (Exception e) { return false; } });
    }

    @Test
    void zoomDecodesRawFullyAndWindowKeys() throws Exception {
        onFx(() -> { stage.close(); return null; });
        // A 64×48 DNG with orientation 6 and a 16×12 embedded preview, added as item 4 and shown
        // first.
        File raw = TestMedia.dng(new File(dir, "r.dng"), 64, 48, 6, TestMedia.jpeg(TestMedia.halves(16, 12)));
        items.add(FileItem.ofLocal(raw));
        AppPreferences.setRawFullDecode(true);
        show(4);
        // The preview is shown upright at first, 16×12 turned into 12 wide.
        await(() -> { try { return imageView().getImage() != null && imageView().getImage().getWidth() == 12; }
                      catch (Exception e) { return false; } });
        onFx(() -> {                               // momentum after a trackpad gesture: no zoom step
            Event.fireEvent(((BorderPane) scene.getRoot()).getCenter(),
                    TestMedia.scroll(javafx.scene.input.ScrollEvent.SCROLL, 0, 40, true));
            return null;
        });
        // PLUS zooms one step to scale 1.15; the inertia scroll before it added no step.
        key(KeyCode.PLUS);
        assertEquals(1.15, imageView().getScaleX(), 1e-9);
        // Zooming brings the full decode, 64×48 turned upright into 48×64.
        await(() -> { try { return imageView().getImage().getWidth() == 48; } catch (Exception e) { return false; } });
        assertEquals(64, imageView().getImage().getHeight(), "full decode, upright");

        boolean full = stage.isFullScreen();
        // ENTER toggles full screen.
        key(KeyCode.ENTER);
        assertNotEquals(full, onFx(stage::isFullScreen));
        // PanicBlank.KEY hides the whole root, RIGHT is pressed while blank, and the same key
        // shows the root again.
        key(PanicBlank.KEY);
        assertFalse(scene.getRoot().isVisible());
        key(KeyCode.RIGHT);
        key(PanicBlank.KEY);
        assertTrue(scene.getRoot().isVisible());
        // ESCAPE closes the window.
        key(KeyCode.ESCAPE);
        assertFalse(onFx(stage::isShowing));
    }
}
