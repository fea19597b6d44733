/*
 * Tests the application entry point: how command-line arguments become the media list, the usage
 * exit when nothing can be shown, and the host callbacks the app gives the image viewer for
 * duplicate, copy, move and delete. The last test opens the real viewer through the app, drives it
 * on the JavaFX thread and checks both the files in the temporary folder and the app's items list,
 * whose order the viewer pages through.
 */
package com.sytera.cullstack.ui;

import static com.sytera.cullstack.TestMedia.onFx;
import static org.junit.jupiter.api.Assertions.*;

import com.sytera.cullstack.TestMedia;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.util.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start and the host parts it gives the viewer. */
class CullStackAppTest {

    @TempDir File dir;

    @BeforeAll
    static void fx() { TestMedia.startFx(); }

    @Test
    void aFolderGivesItsMediaSortedAndFilesAreTakenAsGiven() throws Exception {
        for (String n : new String[]{"b.jpg", "a.mp4", "notes.txt", "c.png"}) new File(dir, n).createNewFile();
        // "--cull" is read as a flag, not a path; the result lists the folder's media in name
        // order followed by notes.txt, accepted because it was named as a file.
        List<String> names = CullStackApp.mediaItems(List.of("--cull", dir.getPath(), new File(dir, "notes.txt").getPath()))
                .stream().map(FileItem::getName).toList();
        assertEquals(List.of("a.mp4", "b.jpg", "c.png", "notes.txt"), names);
    }

    @Test
    void noMediaPrintsTheUsageAndExits() throws Exception {
        // Under surefire the test class path sits in its own property; java.class.path is the
        // fallback.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Entries containing "javafx" form the module path so the child JVM can load
        // javafx.controls.
        String fx = Arrays.stream(cp.split(File.pathSeparator)).filter(p -> p.contains("javafx"))
                .collect(Collectors.joining(File.pathSeparator));
        // The fresh temporary folder holds no files, so the child finds no media.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--module-path", fx, "--add-modules", "javafx.controls", "-cp", cp,
                CullStackApp.class.getName(), dir.getPath()).start();
        // stderr is read to its end before waitFor so the child cannot block on a full pipe.
        String err = new String(p.getErrorStream().readAllBytes());
        // No media ends the process with exit code 2 and the usage line on stderr.
        assertEquals(2, p.waitFor());
        assertTrue(err.contains("Usage: cullstack [--cull] <files or folders>"), err);
    }

    @Test
    void hostPartsDoTheFileWorkAndTheViewerMovesOn() throws Exception {
        for (String n : new String[]{"a.jpg", "b.jpg", "c.jpg"}) ImageIO.write(TestMedia.halves(60, 40), "jpg", new File(dir, n));
        File elsewhere = new File(dir, "elsewhere");
        elsewhere.mkdir();
        // With permanent deletion the file leaves the folder, which the end of the test checks.
        AppPreferences.setDeletePolicy("permanent");
        CullStackApp app = new CullStackApp();
        // The folder gives a.jpg, b.jpg and c.jpg in name order; the empty elsewhere folder adds
        // nothing.
        app.items = new ArrayList<>(CullStackApp.mediaItems(List.of(dir.getPath())));
        FullImageViewer viewer = onFx(() -> app.openImage(new Stage(), 0));
        Stage stage = app.imageStage;

        // Duplicate, from the viewer's context menu.
        onFx(() -> {
            // The context menu is requested on the image view's parent; its fourth entry, index 3,
            // duplicates.
            Event.fireEvent(viewer.getRoot().lookup(".image-view").getParent(),
                    new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 5, 5, false, null));
            ContextMenu cm = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu)
                    .findFirst().orElseThrow();
            cm.getItems().get(3).fire();
            cm.hide();
            return null;
        });
        assertTrue(new File(dir, "a copy.jpg").isFile());
        // The copy is named "a copy.jpg" and inserted right after its source, so the list becomes
        // a, a copy, b, c.
        assertEquals("a copy.jpg", app.items.get(1).getName());

        // Index 2 now holds b.jpg; a copy leaves the source in place.
        app.copyOrMoveTo(app.items.get(2), elsewhere, false);
        assertTrue(new File(elsewhere, "b.jpg").isFile());
        assertTrue(new File(dir, "b.jpg").isFile());
        // Moving c.jpg takes it out of this folder and points the same item at its new location.
        app.copyOrMoveTo(app.items.get(3), elsewhere, true);
        assertFalse(new File(dir, "c.jpg").exists());
        assertEquals(new File(elsewhere, "c.jpg"), app.items.get(3).getLocalFile());
        app.copyOrMoveTo(app.items.get(2), elsewhere, false);
        // Copying b.jpg a second time finds the name taken and writes "b 2.jpg" instead.
        assertTrue(new File(elsewhere, "b 2.jpg").isFile(), "a taken name is not overwritten");

        // Delete: the Delete key, the confirmation, then the host removes the file and the viewer moves on.
        javafx.application.Platform.runLater(() -> Event.fireEvent(viewer.getRoot(),
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false)));
        // The key is sent with runLater rather than onFx, leaving the test thread free to answer
        // the confirmation on the viewer's stage.
        TestMedia.confirmDialogOf(stage);
        TestMedia.await(() -> !new File(dir, "a.jpg").exists());
        // After the deletion the viewer shows the next item, whose title is "a copy.jpg".
        TestMedia.await(() -> { try { return onFx(stage::getTitle).equals("a copy.jpg"); } catch (Exception e) { return false; } });
        onFx(() -> { stage.close(); return null; });
        // Puts the delete policy back to trash for later tests.
        AppPreferences.setDeletePolicy("trash");
    }
}
