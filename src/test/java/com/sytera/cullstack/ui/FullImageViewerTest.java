/*
 * Builds the real full image viewer in its own stage over a 3000×2000 JPEG, an 80×40 PNG and an
 * empty file named as an MP4, and drives it with key, button, mouse, scroll and context-menu
 * events. The viewer gets host callbacks for close, delete, copy, copy to, move, duplicate and
 * video handover, each of which records a line in calls, so tests can assert what the viewer asked
 * of its host. Background work goes to a two-thread executor that is shut down after each test.
 * Edits that write files are checked by reading the files back, and asynchronous results are
 * polled with await.
 */
package com.sytera.cullstack.ui;

import static com.sytera.cullstack.TestMedia.await;
import static com.sytera.cullstack.TestMedia.mouse;
import static com.sytera.cullstack.TestMedia.onFx;
import static org.junit.jupiter.api.Assertions.*;

import com.sytera.cullstack.TestMedia;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.util.AppPreferences;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the real image viewer in a window, with recording host callbacks. */
class FullImageViewerTest {

    @TempDir File dir;
    /**
     * The list the viewer pages over; the viewer changes it in place when a file is deleted or an
     * edit is saved as a new file.
     */
    final List<FileItem> items = new ArrayList<>();
    /**
     * One entry per host callback, in call order.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Handed to the viewer for its background work.
     */
    final ExecutorService executor = Executors.newFixedThreadPool(2);
    FullImageViewer viewer;
    Stage stage;
    /**
     * The continuation passed with a delete request; running it lets the viewer move on.
     */
    Runnable advance;

    @BeforeAll
    static void fx() { TestMedia.startFx(); }

    @BeforeEach
    void open() throws Exception {
        // 3000×2000 is large enough to be browsed subsampled; c.mp4 is empty, so only its name
        // makes it a video.
        ImageIO.write(TestMedia.halves(3000, 2000), "jpg", new File(dir, "a.jpg"));
        ImageIO.write(TestMedia.halves(80, 40), "png", new File(dir, "b.png"));
        new File(dir, "c.mp4").createNewFile();
        for (String n : new String[]{"a.jpg", "b.png", "c.mp4"}) items.add(FileItem.ofLocal(new File(dir, n)));
        onFx(() -> {
            stage = new Stage();
            // Arguments: items, start index, stage, close callback, executor, delete host, then
            // copy, copy to, move and duplicate hosts.
            viewer = new FullImageViewer(items, 0, stage, () -> { calls.add("close"); stage.close(); }, executor,
                    (item, adv) -> { calls.add("delete " + item.getName()); advance = adv; },
                    item -> calls.add("copy " + item.getName()), item -> calls.add("copyTo " + item.getName()),
                    item -> calls.add("move " + item.getName()), item -> calls.add("duplicate " + item.getName()));
            // Videos are not shown here; paging onto one hands the list and index to this
            // navigator instead.
            viewer.setMediaNavigator((list, i) -> calls.add("video " + list.get(i).getName()));
            Scene scene = new Scene(viewer.getRoot(), 1000, 700);
            // The scene carries the viewer's bar stylesheet.
            scene.getStylesheets().add(FullImageViewer.BAR_CSS);
            stage.setScene(scene);
            stage.show();
            // Activated only after the stage is showing.
            viewer.activate();
            return null;
        });
        // Setup is complete only once the first image is displayed.
        await(() -> title().equals("a.jpg") && image() != null);
    }

    @AfterEach
    void close() throws Exception {
        // Deactivated before its stage is closed.
        onFx(() -> { viewer.deactivate(); stage.close(); return null; });
        executor.shutdownNow();
    }

    String title() {
        // A failure reads as an empty title, so await keeps polling.
        try { return onFx(stage::getTitle); } catch (Exception e) { return ""; }
    }

    javafx.scene.image.Image image() {
        try { return onFx(() -> view().getImage()); } catch (Exception e) { return null; }
    }

    /**
     * The image view is found by its style class.
     */
    ImageView view() { return (ImageView) viewer.getRoot().lookup(".image-view"); }

    void key(KeyCode code, boolean shortcut) throws Exception {
        onFx(() -> {
            // Sent to the viewer's root; only the shortcut modifier can be set.
            Event.fireEvent(viewer.getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, shortcut, false, false));
            return null;
        });
    }

    void button(String text) throws Exception {
        onFx(() -> {
            // Fires the first button with this text; orElseThrow fails the test if there is none.
            viewer.getRoot().lookupAll(".button").stream().map(n -> (Button) n)
                    .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().fire();
            return null;
        });
    }

    @Test
    void pagingStopsAtTheEndsAndHandsVideosOver() throws Exception {
        // LEFT at the first item stays on a.jpg.
        key(KeyCode.LEFT, false);
        assertEquals("a.jpg", title());
        button("⏭");
        await(() -> title().equals("b.png"));
        // RIGHT onto c.mp4 calls the navigator, and the viewer stays on b.png.
        key(KeyCode.RIGHT, false);
        assertEquals(List.of("video c.mp4"), calls);
        assertEquals("b.png", title());
        onFx(() -> {
            Node canvas = view().getParent();
            // A scroll gesture start followed by a horizontal delta of 120 pages back to a.jpg.
            Event.fireEvent(canvas, TestMedia.scroll(ScrollEvent.SCROLL_STARTED, 0, 0, false));
            Event.fireEvent(canvas, TestMedia.scroll(ScrollEvent.SCROLL, 120, 0, false));
            return null;
        });
        await(() -> title().equals("a.jpg"));
    }

    @Test
    void zoomPansAndDecodesFullResolution() throws Exception {
        // The 3000-pixel image is browsed at half size, 1500.
        assertEquals(1500, image().getWidth(), "browsed at a subsampled size");
        double fit = onFx(() -> view().getFitWidth());
        // The momentum after a trackpad gesture's end is no wheel step.
        onFx(() -> {
            Node canvas = view().getParent();
            // After SCROLL_FINISHED the inertia scroll makes no zoom step.
            Event.fireEvent(canvas, TestMedia.scroll(ScrollEvent.SCROLL_FINISHED, 0, 0, false));
            Event.fireEvent(canvas, TestMedia.scroll(ScrollEvent.SCROLL, 0, 40, true));
            return null;
        });
        key(KeyCode.PLUS, false);
        // One PLUS step scales the fitted width by 1.12, within half a pixel.
        assertEquals(fit * 1.12, onFx(() -> view().getFitWidth()), 0.5);
        // Zooming in loads the full 3000-pixel image.
        await(() -> image().getWidth() == 3000);
        onFx(() -> {
            Node canvas = view().getParent();
            double x = view().getLayoutX();
            // A 20-pixel drag moves the image's layout x by 20.
            Event.fireEvent(canvas, mouse(MouseEvent.MOUSE_PRESSED, 500, 300, 1));
            Event.fireEvent(canvas, mouse(MouseEvent.MOUSE_DRAGGED, 520, 300, 1));
            assertEquals(x + 20, view().getLayoutX(), 0.5, "dragged");
            // A click count of 2 returns to the fitted size.
            Event.fireEvent(canvas, mouse(MouseEvent.MOUSE_CLICKED, 540, 300, 2));
            return null;
        });
        assertEquals(fit, onFx(() -> view().getFitWidth()), 0.5, "double-click fits again");
    }

    @Test
    void rotateWritesTheTurnedFile() throws Exception {
        key(KeyCode.RIGHT, false);
        await(() -> title().equals("b.png"));
        // Shortcut+RIGHT turns b.png a quarter clockwise and writes it, so 80×40 becomes 40×80.
        key(KeyCode.RIGHT, true);
        File b = new File(dir, "b.png");
        await(() -> { try { return ImageIO.read(b).getWidth() == 40; } catch (Exception e) { return false; } });
        BufferedImage turned = ImageIO.read(b);
        assertEquals(80, turned.getHeight());
        // The red left half lies on top after the turn, so (20, 5) is pure red once alpha is
        // masked off.
        assertEquals(0xFF0000, turned.getRGB(20, 5) & 0xFFFFFF, "red on top after a right turn");
        // The shown image follows the turned file.
        await(() -> image() != null && image().getWidth() == 40);
    }

    @Test
    void cropAppliesWithEnterAndCancelsWithEsc() throws Exception {
        key(KeyCode.RIGHT, false);
        await(() -> title().equals("b.png"));
        button("▣");
        // ESCAPE leaves crop mode without touching the file.
        key(KeyCode.ESCAPE, false);
        assertEquals(80, ImageIO.read(new File(dir, "b.png")).getWidth());
        button("▣");
        // The viewer's keys leave the picture under the frame alone while cropping.
        key(KeyCode.PLUS, false);
        key(KeyCode.LEFT, false);
        // ENTER applies the opening frame: 80% of 80×40 is 64×32.
        key(KeyCode.ENTER, false);
        // The crop opens at the centre 80% of the image.
        await(() -> { try { return ImageIO.read(new File(dir, "b.png")).getWidth() == 64; } catch (Exception e) { return false; } });
        assertEquals(32, ImageIO.read(new File(dir, "b.png")).getHeight());
    }

    @Test
    void anEditSavedAsACopyReplacesItsOwnEntryAfterPagingOn() throws Exception {
        for (String n : new String[]{"w", "v"}) {
            // Makes two single-frame 80×40 red WebP files.
            TestMedia.ffmpeg("-f", "lavfi", "-i", "color=red:size=80x40", "-frames:v", "1", "-c:v", "libwebp",
                    new File(dir, n + ".webp").getPath());
        }
        // Inserted after a.jpg on the FX thread, giving a, w, v, b, c.
        onFx(() -> items.addAll(1, List.of(FileItem.ofLocal(new File(dir, "w.webp")), FileItem.ofLocal(new File(dir, "v.webp")))));
        key(KeyCode.RIGHT, false);
        await(() -> title().equals("w.webp") && image() != null);
        onFx(() -> {                               // the next image is shown before the turn is written
            // Both keys go in one FX task, so the viewer pages to v.webp before the turn of w.webp
            // is written.
            Event.fireEvent(viewer.getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.RIGHT, false, true, false, false));
            Event.fireEvent(viewer.getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.RIGHT, false, false, false, false));
            return null;
        });
        // The turned WebP is saved as w.jpg and replaces entry 1 though the viewer has moved on.
        await(() -> items.get(1).getName().equals("w.jpg"));
        await(() -> title().equals("v.webp") && image() != null);
        button("▣");
        onFx(() -> {
            // The crop is applied and paged past in one task, as with the turn above.
            for (KeyCode k : new KeyCode[]{KeyCode.ENTER, KeyCode.RIGHT})
                Event.fireEvent(viewer.getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", k, false, false, false, false));
            return null;
        });
        // v.jpg replaces entry 2 without adding an entry, so the page after it is still b.png.
        await(() -> items.get(2).getName().equals("v.jpg"));
        assertEquals("b.png", items.get(3).getName());
        assertEquals("b.png", title());
    }

    @Test
    void keysReachTheViewerAfterAClickOnTheCropToolbar() throws Exception {
        // Crop mode shows the toolbar holding Apply.
        button("▣");
        onFx(() -> {
            Button apply = (Button) viewer.getRoot().lookupAll(".button").stream()
                    .filter(b -> "Apply".equals(((Button) b).getText())).findFirst().orElseThrow();
            // Pressed and released as a mouse click rather than fired, so focus moves the way a
            // real click moves it.
            Event.fireEvent(apply, mouse(MouseEvent.MOUSE_PRESSED, 5, 5, 1));
            Event.fireEvent(apply, mouse(MouseEvent.MOUSE_RELEASED, 5, 5, 1));
            return null;
        });
        Thread.sleep(200);                         // the pulse that drops the hidden button's focus
        onFx(() -> {
            // As the scene delivers a key: to its focus owner, or to itself when there is none.
            Scene scene = stage.getScene();
            Event.fireEvent(scene.getFocusOwner() != null ? scene.getFocusOwner() : scene,
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DIGIT3, false, false, false, false));
            return null;
        });
        // The key reaches the viewer and gives a.jpg three stars.
        assertEquals(3, RatingsStore.get().getStars(items.get(0)));
    }

    @Test
    void ratingKeysAreUndoable() throws Exception {
        FileItem a = items.get(0);
        RatingsStore store = RatingsStore.get();
        // 4 sets stars, P picks and 8 sets the green colour label, all on a.jpg.
        key(KeyCode.DIGIT4, false);
        key(KeyCode.P, false);
        key(KeyCode.DIGIT8, false);
        assertEquals(4, store.getStars(a));
        assertEquals(RatingsStore.Flag.PICK, store.getFlag(a));
        assertEquals(RatingsStore.ColorLabel.GREEN, store.getColor(a));
        key(KeyCode.P, false);
        assertEquals(RatingsStore.Flag.NONE, store.getFlag(a), "P again clears the pick");
        // Undo through the shared stack reverts the latest change, the clearing of the pick.
        com.sytera.cullstack.service.UndoStack.get().undo();
        assertEquals(RatingsStore.Flag.PICK, store.getFlag(a));
    }

    @Test
    void spaceRunsTheSlideshow() throws Exception {
        // A one-second interval keeps the test short.
        AppPreferences.setSlideshowIntervalSeconds(1);
        key(KeyCode.SPACE, false);
        await(() -> title().equals("b.png"));
        await(() -> title().equals("a.jpg"));     // wraps past the video
        // SPACE again stops the slideshow, then the interval is set back to 5.
        key(KeyCode.SPACE, false);
        AppPreferences.setSlideshowIntervalSeconds(5);
    }

    @Test
    void deleteAfterConfirmingRunsTheHostAndMovesOn() throws Exception {
        // Sent with runLater so the test thread is free to confirm the dialog.
        javafx.application.Platform.runLater(() -> Event.fireEvent(viewer.getRoot(),
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false)));
        TestMedia.confirmDialogOf(stage);
        // Once confirmed, the host's delete is called for a.jpg.
        await(() -> calls.contains("delete a.jpg"));
        // Running the continuation the host received moves the viewer on.
        onFx(() -> { advance.run(); return null; });
        await(() -> title().equals("b.png"));
        // a.jpg has been taken out of the shared list, leaving two items.
        assertEquals(2, items.size());
    }

    @Test
    void contextMenuCallsTheHost() throws Exception {
        onFx(() -> {
            Node canvas = view().getParent();
            // Requested on the image view's parent.
            Event.fireEvent(canvas, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
                    10, 10, 10, 10, false, null));
            ContextMenu cm = (ContextMenu) Window.getWindows().stream()
                    .filter(w -> w instanceof ContextMenu).findFirst().orElseThrow();
            // Fires the first four entries in order.
            for (MenuItem mi : cm.getItems().subList(0, 4)) mi.fire();
            cm.hide();
            return null;
        });
        assertEquals(List.of("copy a.jpg", "copyTo a.jpg", "move a.jpg", "duplicate a.jpg"), calls);
    }

    @Test
    void fullScreenCloseAndTheIdleBar() throws Exception {
        // ⛶ enters full screen.
        button("⛶");
        assertTrue(onFx(stage::isFullScreen));
        Node bar = onFx(() -> ((javafx.scene.layout.BorderPane) viewer.getRoot()).getBottom());
        // The bottom bar hides itself after an idle spell.
        await(() -> { try { return !onFx(bar::isVisible); } catch (Exception e) { return false; } });
        // A mouse move shows the bar again.
        onFx(() -> { Event.fireEvent(viewer.getRoot(), mouse(MouseEvent.MOUSE_MOVED, 5, 5, 0)); return null; });
        assertTrue(onFx(bar::isVisible));
        // ✕ asks the host to close, and no other callback was called.
        button("✕");
        assertEquals(List.of("close"), calls);
    }
}
