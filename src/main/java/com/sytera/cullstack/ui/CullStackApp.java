package com.sytera.cullstack.ui;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start: {@code [--cull] <files or folders>…}. A folder gives its media files sorted by name;
 * files are taken as given. Without --cull the first item opens in the image viewer or, for a
 * video, in the video window; with --cull the culling view opens on all of them. This class is
 * also the host of both windows: it deletes, copies, moves and duplicates for the viewer.
 */
public final class CullStackApp extends Application {

    private static final Logger log = LoggerFactory.getLogger(CullStackApp.class);

    /** Decodes, rotations and crops of the image viewer. */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "viewer-worker");
        t.setDaemon(true);
        return t;
    });

    /** The list every window shows; edits by the viewer and the host land here. */
    List<FileItem> items;
    /** The image viewer's window, the owner of the folder choosers. */
    Stage imageStage;

    public static void main(String[] args) {
        if (mediaItems(Arrays.asList(args)).isEmpty()) {
            System.err.println(Messages.t("app.usage"));
            System.exit(2);
        }
        launch(args);
    }

    /** The media items the arguments name, --cull left out. */
    static List<FileItem> mediaItems(List<String> args) {
        List<FileItem> out = new ArrayList<>();
        for (String arg : args) {
            if (arg.equals("--cull")) continue;
            File f = new File(arg);
            if (f.isFile()) {
                out.add(FileItem.ofLocal(f));
            } else if (f.isDirectory()) {
                File[] media = f.listFiles(c -> ImageService.isImageFile(c) || ImageService.isVideoFile(c));
                if (media == null) continue;
                Arrays.sort(media, Comparator.comparing(File::getName));
                for (File m : media) out.add(FileItem.ofLocal(m));
            }
        }
        return out;
    }

    @Override
    public void start(Stage stage) {
        List<String> args = getParameters().getRaw();
        items = new ArrayList<>(mediaItems(args));
        if (args.contains("--cull")) {
            new CullingView(items, 0).show();
        } else if (items.get(0).isVideo()) {
            openVideo(0);
        } else {
            openImage(stage, 0);
        }
    }

    /** The image viewer in {@code stage}, with Shortcut+Z / Shift+Shortcut+Z for undo and redo. */
    FullImageViewer openImage(Stage stage, int index) {
        imageStage = stage;
        FullImageViewer viewer = new FullImageViewer(items, index, stage, stage::close, executor,
                this::delete, this::copyToClipboard,
                item -> copyOrMove(item, false), item -> copyOrMove(item, true), this::duplicate);
        viewer.setMediaNavigator((list, i) -> openVideo(i));
        Scene scene = new Scene(viewer.getRoot(), 1200, 800, Color.BLACK);
        scene.getStylesheets().add(FullImageViewer.BAR_CSS);
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.isShortcutDown() && e.getCode() == KeyCode.Z) {
                if (e.isShiftDown()) UndoStack.get().redo(); else UndoStack.get().undo();
                e.consume();
            }
        });
        stage.setScene(scene);
        stage.setOnHidden(e -> viewer.deactivate());
        stage.show();
        viewer.activate();
        return viewer;
    }

    /**
     * The video window on items[index]. Enter switches full screen, where the control floats its
     * bar; its ✕ closes the window and its ⛶ leaves full screen.
     */
    VideoPlayerControl openVideo(int index) {
        Stage stage = new Stage();
        VideoPlayerControl player = new VideoPlayerControl();
        int[] at = {index};
        player.setMediaNavActions(() -> stepVideo(stage, player, at, -1), () -> stepVideo(stage, player, at, +1));
        player.setImmersiveActions(stage::close, () -> stage.setFullScreen(false));
        stage.fullScreenProperty().addListener((o, was, full) -> {
            player.setImmersiveControls(full);
            player.onFullScreenChanged();
        });
        Scene scene = new Scene(player, 960, 600, Color.BLACK);
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER) { stage.setFullScreen(!stage.isFullScreen()); e.consume(); }
        });
        stage.setScene(scene);
        stage.setTitle(items.get(index).getName());
        stage.setOnHidden(e -> player.dispose());
        stage.show();
        player.requestFocus();
        player.load(items.get(index).getLocalFile());
        return player;
    }

    /** Loads the nearest video before (-1) or after (+1) items[at[0]] into the player. */
    private void stepVideo(Stage stage, VideoPlayerControl player, int[] at, int dir) {
        for (int i = at[0] + dir; i >= 0 && i < items.size(); i += dir) {
            if (!items.get(i).isVideo()) continue;
            at[0] = i;
            stage.setTitle(items.get(i).getName());
            player.load(items.get(i).getLocalFile());
            return;
        }
    }

    /** As the viewer's dialog said: to the trash where the desktop has one and it is allowed, else for good. */
    void delete(FileItem item, Runnable advance) {
        File f = item.getLocalFile();
        boolean trash = !AppPreferences.isPermanentDelete()
                && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH);
        boolean done = trash ? Desktop.getDesktop().moveToTrash(f) : f.delete();
        if (done) advance.run();
        else log.warn("Could not delete {}", f);
    }

    void copyToClipboard(FileItem item) {
        ClipboardContent content = new ClipboardContent();
        content.putFiles(List.of(item.getLocalFile()));
        Clipboard.getSystemClipboard().setContent(content);
    }

    /** Asks for a folder (starting at the last one used), then copies or moves the file into it. */
    void copyOrMove(FileItem item, boolean move) {
        DirectoryChooser chooser = new DirectoryChooser();
        File last = new File(AppPreferences.getLastCopyMoveDir());
        if (last.isDirectory()) chooser.setInitialDirectory(last);
        File dir = chooser.showDialog(imageStage);
        if (dir == null) return;
        AppPreferences.setLastCopyMoveDir(dir.getPath());
        copyOrMoveTo(item, dir, move);
    }

    /** The file work of copy to and move to; a moved item's entry points at its new place. */
    void copyOrMoveTo(FileItem item, File dir, boolean move) {
        File src = item.getLocalFile();
        File target = freeName(dir, src.getName(), "");
        try {
            if (move) {
                Files.move(src.toPath(), target.toPath());
                int i = items.indexOf(item);
                if (i >= 0) items.set(i, FileItem.ofLocal(target));
            } else {
                Files.copy(src.toPath(), target.toPath());
            }
        } catch (IOException e) {
            log.warn("Could not {} {} to {}: {}", move ? "move" : "copy", src, dir, e.getMessage());
        }
    }

    /** A copy beside the original, "name copy.ext", added to the list right after it. */
    void duplicate(FileItem item) {
        File src = item.getLocalFile();
        File copy = freeName(src.getParentFile(), src.getName(), " copy");
        try {
            Files.copy(src.toPath(), copy.toPath());
            items.add(items.indexOf(item) + 1, FileItem.ofLocal(copy));
        } catch (IOException e) {
            log.warn("Could not duplicate {}: {}", src, e.getMessage());
        }
    }

    /** "name&lt;suffix&gt;.ext" in dir, or with " 2", " 3"… added until no file has that name. */
    private static File freeName(File dir, String name, String suffix) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        File f = new File(dir, base + suffix + ext);
        for (int n = 2; f.exists(); n++) f = new File(dir, base + suffix + " " + n + ext);
        return f;
    }
}
