package com.sytera.cullstack.ui;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RawDecoder;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * Fullscreen culling view: one image at a time with a top bar (filename, position,
 * auto-advance indicator, tag and AI chips), a filmstrip of neighbours and a hint strip.
 * Keys: 0-5 = stars, X/P/U = reject/pick/unflag, 6-9 and ` = color labels,
 * Right/Space = next, Left = previous, Caps Lock = auto-advance toggle,
 * Enter = toggle fullscreen, Esc = close.
 */
public final class CullingView {

    private final Stage stage = new Stage();
    private final List<FileItem> items;
    private int index;
    private double zoom = 1.0;
    private boolean autoAdvance = true;

    /* Trackpad gesture state:
     * - inTrackpadGesture: true between ScrollStarted and ScrollFinished; separates
     *   finger-driven scrolls from mouse-wheel scrolls.
     * - inZoomGesture: true between ZoomStarted and ZoomFinished when no scroll gesture
     *   is active; zoom factors are then applied per event.
     */
    private boolean inTrackpadGesture = false;
    private boolean inZoomGesture = false;
    // True once a scroll event fires during this gesture.
    // Blocks Zoom events so two-finger scroll accidental factors can't zoom the image.
    private boolean gestureScrollMode = false;
    // Horizontal swipe accumulator — fires goTo once per gesture
    private double swipeAccumX = 0;
    private double swipeAccumY = 0;
    private boolean swipeFiredThisGesture = false;

    // Set once a zoom is applied inside a gesture; further scrolls in that gesture are
    // ignored so they can't trigger swipe navigation.
    private boolean gestureLockedToZoom = false;
    // Accumulated zoom factor outside a ZoomStarted/ZoomFinished pair; applied once it
    // drifts past ZOOM_COMMIT.
    private double pendingZoom = 1.0;
    private static final double SWIPE_PX    = 80;
    private static final double ZOOM_NOISE  = 0.005; // ignore micro-twitches
    private static final double ZOOM_COMMIT = 0.10;  // min drift from 1.0 before render (pinch path only)

    /* UI */
    private final ImageView imageView = new ImageView();
    private final javafx.scene.control.Label filenameLabel = new javafx.scene.control.Label();
    private final javafx.scene.control.Label positionLabel = new javafx.scene.control.Label();
    private final javafx.scene.control.Label advanceLabel  = new javafx.scene.control.Label();
    /** Busy indicator — shown while a high-fidelity background decode runs. */
    private final javafx.scene.control.ProgressIndicator rawBusy = new javafx.scene.control.ProgressIndicator();
    private final javafx.scene.control.Label hintsLabel = new javafx.scene.control.Label(
            Messages.t("culling.hints"));

    /** AI classification chips for the current image. */
    private final javafx.scene.layout.HBox aiChips = new javafx.scene.layout.HBox(6);

    /** Tag chips: a colored dot and name per assigned tag. */
    private final javafx.scene.layout.HBox tagChips = new javafx.scene.layout.HBox(6);
    /** Callback that opens the tag editor for the given items. */
    private java.util.function.Consumer<List<FileItem>> tagsHandler;

    /** Transient status toast (e.g. eye-correction feedback). */
    private final javafx.scene.control.Label toastLabel = new javafx.scene.control.Label();
    private javafx.animation.PauseTransition toastTimer;

    /* ── Filmstrip ─────────────────────────────────────── */
    /** Filmstrip window around the current image: CENTER ± 6. */
    private static final int FILM_CELLS = 13;
    /**
     * 13 / 2 = 6: slots 0–5 show earlier items, 6 the current one, 7–12 later ones.
     */
    private static final int FILM_CENTER = FILM_CELLS / 2;

    /**
     * Read once per view. For example, 120 gives 120px cells with thumbnails fitted to 114px.
     */
    private final double FILM_H = AppPreferences.getThumbnailSize();

    /** Filmstrip cells; each slot shows the item at a fixed offset from the current
     *  index, with the current item in the centre slot. */
    private final ImageView[] filmViews = new ImageView[FILM_CELLS];
    private final StackPane[] filmCells = new StackPane[FILM_CELLS];
    /** Index into items that a click on the slot navigates to; -1 = empty slot. */
    private final int[] filmTarget = new int[FILM_CELLS];
    private final javafx.scene.control.Label[] filmStars = new javafx.scene.control.Label[FILM_CELLS];
    private final javafx.scene.control.Label[] filmColor = new javafx.scene.control.Label[FILM_CELLS];

    private static final String STAR_BADGE_STYLE =
            "-fx-text-fill:#ffd54f; -fx-font-size:0.7em; -fx-font-weight:bold; "
            + "-fx-background-color:rgba(0,0,0,0.55); -fx-padding:0 3 0 3;";
    private static final String COLOR_BADGE_BASE =
            "-fx-font-size:0.9em; -fx-background-color:rgba(0,0,0,0.4); -fx-padding:0 2 0 2; -fx-text-fill:";

    private javafx.scene.layout.HBox filmstrip;
    /** Single low-priority daemon worker that decodes missing filmstrip thumbnails. */
    private final java.util.concurrent.ExecutorService filmLoader =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                // A daemon thread at minimum priority, so filmstrip thumbnails never keep the JVM
                // alive or compete with the main image decodes.
                Thread t = new Thread(r, "cull-filmstrip"); t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY); return t;
            });

    /* ── Async loading state ──────────────────────────────────────── */
    // Separate executors for current-image and prefetch so a queued prefetch
    // can't starve the foreground load.
    private final java.util.concurrent.ExecutorService currentLoader =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "cull-current"); t.setDaemon(true); return t;
            });
    private final java.util.concurrent.ExecutorService prefetchLoader =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                // One step below normal priority, so prefetching yields to the current-image
                // worker.
                Thread t = new Thread(r, "cull-prefetch"); t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1); return t;
            });

    /** Above this pixel count the viewer shows a bounded glance instead of a full decode;
     *  see {@link #isHugeSource}. */
    private static final long HUGE_SOURCE_PIXELS = 32_000_000L;

    /** Predecoded image; {@code full} is false for a bounded glance. */
    private record Cached(javafx.scene.image.Image img, boolean full) {}

    /**
     * Predecode cache keyed by File. Images are soft-referenced so the GC can reclaim them
     * under memory pressure; the ImageView holds a strong reference to the displayed image.
     */
    private final java.util.concurrent.ConcurrentHashMap<java.io.File, java.lang.ref.SoftReference<Cached>> preload =
            new java.util.concurrent.ConcurrentHashMap<>();

    private Cached preloadGet(java.io.File f) {
        var sr = preload.get(f);
        // A cleared soft reference reads as a miss, the same as no entry.
        return sr != null ? sr.get() : null;
    }

    private void preloadPut(java.io.File f, javafx.scene.image.Image img, boolean full) {
        // Null images are never cached, so a failed decode is tried again next time.
        if (img != null) preload.put(f, new java.lang.ref.SoftReference<>(new Cached(img, full)));
    }

    // Load epoch so navigating fast doesn't show stale results
    private final java.util.concurrent.atomic.AtomicInteger loadEpoch = new java.util.concurrent.atomic.AtomicInteger(0);
    // The local file backing the currently-displayed image, plus its full-res state.
    // Tracked so a deep zoom can upgrade a preview to full resolution.
    private java.io.File currentFile;
    private boolean currentFull;
    // Epoch for which a full-res upgrade has already been requested (one decode per epoch).
    private int fullResRequestedEpoch = -1;
    // Epoch for which a high-fidelity raw decode has been kicked off.
    private int rawDecodeRequestedEpoch = -1;

    public CullingView(List<FileItem> items, int startIndex) {
        this.items = items;
        // Clamps startIndex into 0..size−1. For example, 50 with 10 items gives 9, and −3 gives 0.
        this.index = Math.max(0, Math.min(items.size() - 1, startIndex));
        buildUi();
    }

    private void buildUi() {
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);

        StackPane imageArea = new StackPane(imageView);
        imageArea.setAlignment(Pos.CENTER);
        imageArea.setMinSize(0, 0); // allow shrinking
        imageArea.setStyle("-fx-background-color: black;");

        // The fit size follows the image area, so zoom 1.0 always means the whole image fits the
        // window.
        imageView.fitWidthProperty().bind(imageArea.widthProperty());
        imageView.fitHeightProperty().bind(imageArea.heightProperty());

        // Clip the imageView so zoomed content doesn't paint over the top bar / hints.
        javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle();
        clip.widthProperty().bind(imageArea.widthProperty());
        clip.heightProperty().bind(imageArea.heightProperty());
        imageArea.setClip(clip);

        /* Pan support — drag with the mouse to move a zoomed image. */
        double[] dragStart = new double[2];
        imageArea.setOnMousePressed(e -> {
            // Panning only works while zoomed in; at fit the press isn't consumed.
            if (zoom > 1.0 && e.isPrimaryButtonDown()) {
                // Stores the pointer's offset from the current translate, so the image doesn't
                // jump when the drag starts.
                dragStart[0] = e.getSceneX() - imageView.getTranslateX();
                dragStart[1] = e.getSceneY() - imageView.getTranslateY();
                imageArea.setCursor(javafx.scene.Cursor.CLOSED_HAND);
                e.consume();
            }
        });
        imageArea.setOnMouseDragged(e -> {
            if (zoom > 1.0 && e.isPrimaryButtonDown()) {
                imageView.setTranslateX(e.getSceneX() - dragStart[0]);
                imageView.setTranslateY(e.getSceneY() - dragStart[1]);
                e.consume();
            }
        });
        imageArea.setOnMouseReleased(e -> imageArea.setCursor(zoom > 1.0 ? javafx.scene.Cursor.OPEN_HAND : javafx.scene.Cursor.DEFAULT));
        imageArea.setOnMouseMoved(e -> imageArea.setCursor(zoom > 1.0 ? javafx.scene.Cursor.OPEN_HAND : javafx.scene.Cursor.DEFAULT));

        filenameLabel.setStyle("-fx-text-fill: white; -fx-font-size: 0.9em;");
        positionLabel.setStyle("-fx-text-fill: #aaa; -fx-font-size: 0.85em;");
        hintsLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");

        updateAdvanceIndicator();

        rawBusy.setPrefSize(14, 14); rawBusy.setMaxSize(14, 14);
        rawBusy.setVisible(false);
        rawBusy.setMouseTransparent(true);
        aiChips.setAlignment(Pos.CENTER);
        aiChips.setMouseTransparent(true); // never steals keystrokes
        tagChips.setAlignment(Pos.CENTER);
        tagChips.setMouseTransparent(true); // display-only; tagging is keyboard (T / Shortcut+1-9)
        toastLabel.setVisible(false);
        toastLabel.setMouseTransparent(true);
        toastLabel.setStyle("-fx-text-fill:#8bc34a; -fx-font-size:0.8em;");
        javafx.scene.layout.HBox topBar = new javafx.scene.layout.HBox(16, filenameLabel, positionLabel, advanceLabel, tagChips, aiChips, toastLabel, rawBusy);
        topBar.setAlignment(Pos.CENTER);
        topBar.setPadding(new Insets(8, 14, 8, 14));
        topBar.setStyle("-fx-background-color: rgba(0,0,0,0.75);");

        /* Hint text wraps so it never crops — instead of forcing the window wide. */
        hintsLabel.setWrapText(true);
        hintsLabel.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        refreshHints();

        javafx.scene.layout.HBox bottomBar = new javafx.scene.layout.HBox(hintsLabel);
        bottomBar.setAlignment(Pos.CENTER);
        bottomBar.setPadding(new Insets(6, 10, 6, 10));
        bottomBar.setStyle("-fx-background-color: rgba(0,0,0,0.75);");

        BorderPane root = new BorderPane();
        root.setCenter(imageArea);
        root.setTop(topBar);
        filmstrip = buildFilmstrip();
        javafx.scene.layout.VBox bottomStack = new javafx.scene.layout.VBox(filmstrip, bottomBar);
        root.setBottom(bottomStack);
        root.setStyle("-fx-background-color: black;");

        // Hint label wraps to the window — never grows the stage width.
        hintsLabel.maxWidthProperty().bind(root.widthProperty().subtract(24));

        // Mouse-wheel zoom outside a trackpad gesture; inside one, horizontal scrolling
        // swipes to the next/previous image when not zoomed.
        imageArea.setOnScroll(e -> {
            if (!inTrackpadGesture) {
                // Classic mouse wheel (no gesture) — always zoom.
                zoom *= e.getDeltaY() > 0 ? 1.15 : 1.0 / 1.15;
                // Wheel zoom moves by ×1.15 or ÷1.15 per event, clamped to 0.2–20. From fit: 1.0 →
                // 1.15 → 1.3225.
                zoom = Math.max(0.2, Math.min(20.0, zoom));
                setZoom(zoom);
                e.consume();
                return;
            }
            // Inside a trackpad gesture: once locked to zoom, ignore all scrolls
            // for the rest of the gesture (prevents intermittent swipe when a
            // zoom commit arrives mid-gesture between Started and Finished).
            if (gestureLockedToZoom) { e.consume(); return; }
            // Trackpad two-finger scroll — lock out zoom for the rest of this gesture
            gestureScrollMode = true;
            // Accumulate horizontal deltaX for swipe navigation (only when not zoomed)
            if (zoom <= 1.0 && !swipeFiredThisGesture) {
                // Swipes are only tracked at fit or below, so panning a zoomed image with two
                // fingers never changes the image.
                swipeAccumX += e.getDeltaX();
                swipeAccumY += e.getDeltaY();
                // A swipe needs at least 80px of accumulated horizontal travel, with more
                // horizontal than vertical movement. Negative deltaX goes forward. For example,
                // deltaX −30, −30, −25 (−85) with deltaY 10 fires goTo(index + 1).
                if (Math.abs(swipeAccumX) >= SWIPE_PX
                        && Math.abs(swipeAccumX) > Math.abs(swipeAccumY)) {
                    goTo(swipeAccumX < 0 ? index + 1 : index - 1);
                    // Only one navigation per gesture; the flag is reset on ScrollStarted and
                    // ScrollFinished.
                    swipeFiredThisGesture = true;
                }
            }
            e.consume();
        });

        // Trackpad gesture tracking
        imageArea.setOnScrollStarted(e -> {
            // Every per-gesture flag and accumulator is reset at both ends of a gesture, so
            // nothing carries over into the next one.
            inTrackpadGesture      = true;
            inZoomGesture          = false;
            gestureScrollMode      = false;
            swipeAccumX            = 0;
            swipeAccumY            = 0;
            swipeFiredThisGesture  = false;
            gestureLockedToZoom    = false;
            pendingZoom            = 1.0;
        });
        imageArea.setOnScrollFinished(e -> {
            inTrackpadGesture      = false;
            gestureScrollMode      = false;
            swipeAccumX            = 0;
            swipeAccumY            = 0;
            swipeFiredThisGesture  = false;
            gestureLockedToZoom    = false;
            pendingZoom            = 1.0;
        });

        // Trackpad pinch-to-zoom. Between ZoomStarted and ZoomFinished each factor is
        // applied immediately; otherwise factors accumulate until they drift past ZOOM_COMMIT.
        imageArea.setOnZoomStarted(e -> {
            // A pinch that starts inside a scroll gesture doesn't enter per-event mode. Its
            // factors go through the pendingZoom path instead, and they are dropped once any
            // scroll has set gestureScrollMode.
            if (inTrackpadGesture) return;
            inZoomGesture    = true;
            pendingZoom      = 1.0;
        });
        imageArea.setOnZoomFinished(e -> {
            inZoomGesture = false;
            pendingZoom   = 1.0;
        });
        imageArea.setOnZoom(e -> {
            // Factors within 0.005 of 1 (such as 1.003) are dropped without touching pendingZoom.
            if (Math.abs(e.getZoomFactor() - 1.0) < ZOOM_NOISE) { e.consume(); return; }
            // Once this gesture has scrolled or swiped, zoom factors are discarded and the
            // accumulator is reset, so scroll jitter can't zoom the image.
            if (gestureScrollMode || swipeFiredThisGesture) { pendingZoom = 1.0; e.consume(); return; }
            // Determine the zoom factor to apply this event.
            double factor;
            if (inZoomGesture) {
                factor = e.getZoomFactor();
            } else {
                // Accumulate until the combined factor is clearly a zoom motion.
                pendingZoom *= e.getZoomFactor();
                // Example: factors 1.04, 1.04 accumulate to 1.0816, still under the 0.10 drift. A
                // third factor of 1.03 makes 1.114, which is applied as one step, and the
                // accumulator restarts at 1.0.
                if (Math.abs(pendingZoom - 1.0) < ZOOM_COMMIT) { e.consume(); return; }
                factor = pendingZoom;
                pendingZoom = 1.0;
            }
            // From here on, scrolls in this gesture are swallowed (see the onScroll handler) until
            // ScrollFinished clears the lock.
            gestureLockedToZoom = true;
            zoom *= factor;
            zoom  = Math.max(0.2, Math.min(20.0, zoom));
            setZoom(zoom);
            e.consume();
        });

        // Trackpad horizontal swipe
        imageArea.setOnSwipeLeft(e -> {
            goTo(index + 1);
            e.consume();
        });
        imageArea.setOnSwipeRight(e -> {
            goTo(index - 1);
            e.consume();
        });

        Scene scene = new Scene(root, 1400, 900, Color.BLACK);
        scene.setOnKeyPressed(e -> {
            // Undo/redo: roll back or reapply the last star/flag/color/tag/eye-correction change.
            if (e.isShortcutDown() && e.getCode() == KeyCode.Z) {
                // Handled first so Shortcut+Z never reaches the plain-key switch. The overlay is
                // refreshed because undo and redo change the store behind the view.
                if (e.isShiftDown()) UndoStack.get().redo(); else UndoStack.get().undo();
                refreshMetadataOverlay();
                e.consume();
                return;
            }
            // Shortcut+1…9 toggles the corresponding tag.
            if (e.isShortcutDown()) {
                // Shortcut+digit is handled before the switch, so Shortcut+1 toggles tag 1 instead
                // of rating one star. Shortcut+0 isn't a tag slot and falls through to rating 0.
                int slot = tagSlot(e.getCode());
                if (slot > 0) { quickTag(slot); e.consume(); return; }
            }
            switch (e.getCode()) {
                case LEFT             -> goTo(index - 1);
                case RIGHT, SPACE     -> goTo(index + 1);
                case CAPS             -> toggleAutoAdvance();
                // Shift keeps the view on the current image for this one change, even with
                // auto-advance on.
                case DIGIT0, NUMPAD0 -> { rate(0);  maybeAdvance(e.isShiftDown()); }
                case DIGIT1, NUMPAD1 -> { rate(1);  maybeAdvance(e.isShiftDown()); }
                case DIGIT2, NUMPAD2 -> { rate(2);  maybeAdvance(e.isShiftDown()); }
                case DIGIT3, NUMPAD3 -> { rate(3);  maybeAdvance(e.isShiftDown()); }
                case DIGIT4, NUMPAD4 -> { rate(4);  maybeAdvance(e.isShiftDown()); }
                case DIGIT5, NUMPAD5 -> { rate(5);  maybeAdvance(e.isShiftDown()); }
                /* Flags: X = reject, P = pick, U = unflag. Auto-advance unless Shift is held. */
                case X -> { setFlag(RatingsStore.Flag.REJECT); maybeAdvance(e.isShiftDown()); }
                case P -> { setFlag(RatingsStore.Flag.PICK);   maybeAdvance(e.isShiftDown()); }
                case U -> { clearFlag();                       maybeAdvance(e.isShiftDown()); }
                /* E = manual closed-eye correction for photos the model missed. */
                case E -> toggleEyeCorrection();
                /* A = show/hide the AI classification chips (classifications may be wrong). */
                case A -> toggleAiChips();
                /* T = open the tag editor for the current file. */
                case T -> openTagsForCurrent();
                /* Color labels: Option switches to the alternate row (6-8 → ORANGE/PURPLE/PINK). */
                case DIGIT6, NUMPAD6 -> { setColor(e.isAltDown() ? RatingsStore.ColorLabel.ORANGE : RatingsStore.ColorLabel.RED);    maybeAdvance(e.isShiftDown()); }
                case DIGIT7, NUMPAD7 -> { setColor(e.isAltDown() ? RatingsStore.ColorLabel.PURPLE : RatingsStore.ColorLabel.YELLOW); maybeAdvance(e.isShiftDown()); }
                case DIGIT8, NUMPAD8 -> { setColor(e.isAltDown() ? RatingsStore.ColorLabel.PINK   : RatingsStore.ColorLabel.GREEN);  maybeAdvance(e.isShiftDown()); }
                case DIGIT9, NUMPAD9 -> { setColor(RatingsStore.ColorLabel.BLUE);    maybeAdvance(e.isShiftDown()); }
                case BACK_QUOTE      -> { setColor(RatingsStore.ColorLabel.NONE);    maybeAdvance(e.isShiftDown()); }
                case ENTER  -> stage.setFullScreen(!stage.isFullScreen());
                case ESCAPE -> stage.close();
                // Keyboard zoom uses the same 1.15 step and 0.2–20 bounds as the mouse wheel.
                case PLUS, EQUALS, ADD      -> setZoom(Math.min(20.0, zoom * 1.15));
                case MINUS, SUBTRACT       -> setZoom(Math.max(0.2, zoom / 1.15));
                default   -> {}
            }
        });
        PanicBlank.install(scene, null);
        stage.setScene(scene);
        stage.setTitle(Messages.t("culling.title"));
        stage.setFullScreenExitHint(Messages.t("culling.fullscreen_hint"));
        // Closing the view stops all three workers. Queued decodes are discarded, and running ones
        // are interrupted.
        stage.setOnHidden(e -> {
            filmLoader.shutdownNow();
            currentLoader.shutdownNow();
            prefetchLoader.shutdownNow();
        });
    }

    public void show() {
        stage.show();
        // Fullscreen is set after show and before the first load, so bounded decodes can size
        // themselves from the fullscreen scene.
        stage.setFullScreen(true);
        stage.requestFocus();
        loadCurrent();
        // Classify all items in background then refresh the AI chip bar once done.
        com.sytera.cullstack.service.SemanticBadges.computeAsync(items, () ->
                javafx.application.Platform.runLater(() -> {
                    // The chip bar is refreshed for whichever item is current when classification
                    // finishes, not the one that was current at start.
                    if (!items.isEmpty())
                        refreshAiChips(items.get(index));
                }));
    }

    private void goTo(int newIndex) {
        if (items.isEmpty()) return;
        // Out-of-range moves are ignored, so navigation stops at both ends instead of wrapping.
        if (newIndex < 0 || newIndex >= items.size()) return;
        index = newIndex;
        // Each image opens at fit with no pan, whatever the previous image's zoom.
        zoom  = 1.0;
        imageView.setScaleX(1.0);
        imageView.setScaleY(1.0);
        imageView.setTranslateX(0);
        imageView.setTranslateY(0);
        loadCurrent();
    }

    private javafx.scene.layout.HBox buildFilmstrip() {
        javafx.scene.layout.HBox strip = new javafx.scene.layout.HBox(4);
        strip.setAlignment(Pos.CENTER);
        strip.setPadding(new Insets(6, 8, 6, 8));
        strip.setStyle("-fx-background-color: rgba(0,0,0,0.85);");
        // Fixed strip height so the bottom bar and the image area don't shift as cells fill.
        strip.setMinHeight(FILM_H + 20);

        for (int i = 0; i < FILM_CELLS; i++) {
            final int cellIndex = i;
            ImageView iv = new ImageView();
            iv.setPreserveRatio(true);
            iv.setFitWidth(FILM_H - 6);
            iv.setFitHeight(FILM_H - 6);
            iv.setSmooth(true);
            filmViews[i] = iv;

            // Color badge (bottom-right)
            javafx.scene.control.Label colorLabel = new javafx.scene.control.Label();
            colorLabel.setMouseTransparent(true);
            StackPane.setAlignment(colorLabel, Pos.BOTTOM_RIGHT);
            StackPane.setMargin(colorLabel, new Insets(0, 3, 4, 0));

            // Star badge (bottom-left)
            javafx.scene.control.Label starLabel = new javafx.scene.control.Label();
            starLabel.setMouseTransparent(true);
            starLabel.setStyle(STAR_BADGE_STYLE);
            StackPane.setAlignment(starLabel, Pos.BOTTOM_LEFT);
            StackPane.setMargin(starLabel, new Insets(0, 0, 4, 3));

            filmColor[i] = colorLabel;
            filmStars[i] = starLabel;

            StackPane cell = new StackPane(iv, colorLabel, starLabel);
            // Fixed cell size so the strip's layout never changes as the items change.
            cell.setMinSize(FILM_H, FILM_H);
            cell.setPrefSize(FILM_H, FILM_H);
            cell.setMaxSize(FILM_H, FILM_H);
            cell.setAlignment(Pos.CENTER);
            cell.setStyle("-fx-border-color: transparent; -fx-border-width: 3;");
            cell.setCursor(javafx.scene.Cursor.HAND);

            cell.setOnMouseClicked(evt -> {
                int target = filmTarget[cellIndex];
                // Clicks on empty slots (−1) or on the current image do nothing.
                if (target >= 0 && target < items.size() && target != index) goTo(target);
            });

            filmCells[i] = cell;
            // Every slot starts empty; updateFilmstrip fills the targets.
            filmTarget[i] = -1;
            strip.getChildren().add(cell);
        }
        return strip;
    }

    /** Refills the filmstrip cells from the window centred on {@code index}. Cached
     *  thumbnails show immediately; missing ones decode on filmLoader and are applied
     *  only if the slot still targets the same item. */
    private void updateFilmstrip() {
        if (filmstrip == null) return;
        final int kCenter = FILM_CENTER;

        for (int slot = 0; slot < FILM_CELLS; slot++) {
            // Slot 6 always shows the current index. For example, at index 2, slots 0–3 fall
            // before the list start and are hidden.
            final int windowPos = index - kCenter + slot;
            StackPane cell = filmCells[slot];
            ImageView iv = filmViews[slot];
            boolean isCurrent = (slot == kCenter);

            if (windowPos >= 0 && windowPos < items.size()) {
                cell.setVisible(true);
                filmTarget[slot] = windowPos;
                FileItem curItem = items.get(windowPos);

                setCellBadges(slot, curItem);

                // Dim peripheral cells
                iv.setOpacity(isCurrent ? 1.0 : 0.5);
                setCellBorder(cell, isCurrent, curItem);

                // Cache-only lookup; no decode on the FX thread.
                javafx.scene.image.Image cached = cachedThumbFor(curItem);
                iv.setImage(cached);

                // Uncached local thumbnail: decode in the background and apply it only if
                // the slot still targets the same item when the decode completes.
                if (cached == null && curItem.isLocal() && curItem.getLocalFile() != null) {
                    var cellFile = curItem.getLocalFile();
                    // The window position is captured here and compared against filmTarget on the
                    // FX thread. If the slot now points at another item, the late thumbnail is
                    // dropped.
                    final int targeted = windowPos;
                    final int cellIdx = slot;
                    // A single worker, so thumbnails decode one at a time in the order the cells
                    // were refreshed.
                    filmLoader.submit(() -> {
                        javafx.scene.image.Image th = com.sytera.cullstack.service.ImageService.createThumbnail(cellFile);
                        if (th != null) javafx.application.Platform.runLater(() -> {
                            if (filmTarget[cellIdx] == targeted) filmViews[cellIdx].setImage(th);
                        });
                    });
                }
            } else {
                // Empty slot near either end of the list.
                filmTarget[slot] = -1;
                iv.setImage(null);
                cell.setStyle("");
                cell.setVisible(false);
                setCellBadges(slot, null);
            }
        }
    }

    /** Updates star and color label badges for the filmstrip slot's current item. */
    private void setCellBadges(int cell, FileItem item) {
        javafx.scene.control.Label sl = filmStars[cell];
        javafx.scene.control.Label cl = filmColor[cell];
        // A null item clears both badges, as used for hidden slots.
        if (item == null) { sl.setText(""); cl.setText(""); return; }
        var store = com.sytera.cullstack.service.RatingsStore.get();
        int stars = store.getStars(item);
        // Example: 3 stars gives "★★★"; 0 shows no badge.
        sl.setText(stars > 0 ? "★".repeat(stars) : "");
        com.sytera.cullstack.service.RatingsStore.ColorLabel col = store.getColor(item);
        if (col == com.sytera.cullstack.service.RatingsStore.ColorLabel.NONE) {
            cl.setText("");
        } else {
            cl.setText("●");
            cl.setStyle(COLOR_BADGE_BASE + col.swatchHex() + ";");
        }
    }

    /** Updates border color/width on a cell: blue for current, flag color for PICK/REJECT, transparent otherwise.
     *  Uses two CSS border layers (outer=selection ring, inner=flag) so they're additive, not exclusive. */
    private void setCellBorder(StackPane cell, boolean isCurrent, FileItem item) {
        String selectionColor = isCurrent ? "#0a84ff" : "transparent";
        String flagColor = "transparent";
        // Directories never get a flag ring, only the selection ring.
        if (item != null && !item.isDirectory()) {
            var flag = com.sytera.cullstack.service.RatingsStore.get().getFlag(item);
            flagColor = switch (flag) {
                case PICK   -> "#43a047";
                case REJECT -> "#e53935";
                default     -> "transparent";
            };
        }
        // outer border = selection ring (3px inset 0), inner = flag ring (3px inset 3)
        cell.setStyle("-fx-border-color: " + selectionColor + ", " + flagColor + ";"
                + " -fx-border-width: 3, 3;"
                + " -fx-border-insets: 0, 3;");
    }

    /** Synchronous thumbnail-cache lookup (no decode): by local file first, then by
     *  stable key. */
    private javafx.scene.image.Image cachedThumbFor(FileItem fi) {
        // Tries the local file first, then falls back to the stable-key cache, which also covers
        // items that aren't local.
        if (fi.isLocal() && fi.getLocalFile() != null) {
            var th = com.sytera.cullstack.service.ImageService.cachedThumbnail(fi.getLocalFile());
            if (th != null) return th;
        }
        return com.sytera.cullstack.service.ImageService.cachedThumbnailByKey(
                com.sytera.cullstack.service.StableKey.of(fi));
    }

    /** Loads the current image asynchronously: a cached thumbnail placeholder first, then a
     *  predecoded hit, a bounded glance for huge sources, or a scaled preview followed by
     *  the full decode. Also prefetches both neighbours. */
    private void loadCurrent() {
        FileItem fi = items.get(index);
        refreshMetadataOverlay();

        // Instant placeholder from the thumbnail cache; the async decode below replaces it.
        javafx.scene.image.Image placeholder = cachedThumbFor(fi);
        if (placeholder != null) imageView.setImage(placeholder);

        // Cleared before the new load so a zoom during loading can't start a full-res or raw
        // decode of the previous file. Both fields are set again only on the FX thread, by
        // whichever result is actually shown.
        currentFile = null; currentFull = false;
        // Each load gets a new epoch. Every async step below re-checks it and quietly drops its
        // result once a newer loadCurrent has run, so fast navigation never paints an older image
        // over a newer one.
        int epoch = loadEpoch.incrementAndGet();

        // Target size for bounded decodes, from the scene size with defaults before layout.
        double target = Math.min(2560, Math.max(canvas() > 0 ? canvas() : 1920, 1280));
        // Bounded decodes are clamped to 1280–2560 wide and 800–1600 high. Before layout the scene
        // size reads 0, so 1920×1080 is used. For example, a 3000×700 scene gives 2560×800.
        double maxHeight = Math.min(1600,
                Math.max(canvasH() > 0 ? canvasH() : 1080, 800));

        currentLoader.submit(() -> {
            // Checked before resolving, so when several loads pile up during fast navigation, each
            // stale one returns without resolving or decoding anything.
            if (epoch != loadEpoch.get()) return;
            java.io.File resolved = com.sytera.cullstack.service.FileResolver.resolve(fi);
            if (resolved == null) return;

            // Predecoded neighbour — show instantly at its decoded (full or glance) state; skip decode.
            Cached hit = preloadGet(resolved);
            if (hit != null) {
                javafx.application.Platform.runLater(() -> {
                    if (epoch != loadEpoch.get()) return;
                    imageView.setImage(hit.img());
                    // A glance hit sets currentFull to false, so zooming into it can still trigger
                    // the full-resolution upgrade.
                    currentFile = resolved; currentFull = hit.full();
                });
                return;
            }

            // Huge source: show a bounded glance (full decode only on zoom); fall back to a
            // full load if the glance fails.
            if (isHugeSource(resolved)) {
                javafx.scene.image.Image glance = boundedGlanceOf(resolved, target, maxHeight);
                // fFull is true only when the glance failed and the full loadImageOf result is
                // shown instead.
                final boolean fFull = glance == null;
                final javafx.scene.image.Image fShown = glance != null ? glance : loadImageOf(resolved);
                // If both the glance and the full load fail, the thumbnail placeholder stays on
                // screen.
                if (fShown == null) return;
                preloadPut(resolved, fShown, fFull);
                javafx.application.Platform.runLater(() -> {
                    if (epoch != loadEpoch.get()) return;
                    imageView.setImage(fShown);
                    currentFile = resolved; currentFull = fFull;
                });
                return;
            }

            // Normal-size source: scaled preview first, then the full decode.
            javafx.scene.image.Image preview = loadFastPreviewOf(resolved, target, maxHeight);
            if (preview != null) {
                javafx.application.Platform.runLater(() -> {
                    if (epoch != loadEpoch.get()) return;
                    imageView.setImage(preview);
                    currentFile = resolved; currentFull = false;
                    // The full decode further down this same task is already under way. Marking
                    // this epoch stops a zoom that lands before it finishes from queueing a second
                    // full decode on prefetchLoader.
                    fullResRequestedEpoch = epoch; // suppress a pointless re-decode on zoom
                });
            }

            // Re-checked before the costly full decode; the preview step above may have taken long
            // enough for the user to move on.
            if (epoch != loadEpoch.get()) return;
            javafx.scene.image.Image direct = loadImageOf(resolved);
            if (direct == null) return;
            // Stored before the epoch check, so even a decode the user navigated away from makes a
            // later return to this file instant.
            preloadPut(resolved, direct, true); // warm for instant re-entry / later zoom
            javafx.application.Platform.runLater(() -> {
                if (epoch != loadEpoch.get()) return;
                // This check only applies when a preview was painted. If something else has
                // replaced the preview since (for example the high-fidelity raw decode), that
                // image is kept. With no preview, the full decode replaces the placeholder
                // directly.
                if (preview != null && imageView.getImage() != preview) return; // view changed meanwhile
                imageView.setImage(direct);
                currentFile = resolved; currentFull = true;
            });
        });

        // Prefetch both neighbours: huge ones as a bounded glance, others fully decoded.
        preloadNeighbour(index - 1, target, maxHeight);
        preloadNeighbour(index + 1, target, maxHeight);
        // Keep the predecode cache small: drop collected entries, then everything if still too big.
        if (preload.size() > 8) {
            preload.entrySet().removeIf(e -> e.getValue().get() == null);  // drop GC'd entries
            if (preload.size() > 8) preload.clear();
        }
        updateFilmstrip();
    }

    private void preloadNeighbour(int neighbourIndex, double target, double maxHeight) {
        if (neighbourIndex < 0 || neighbourIndex >= items.size()) return;
        FileItem fi = items.get(neighbourIndex);
        // Captured after loadCurrent has already bumped the epoch, so neighbour prefetches share
        // the current load's epoch and are dropped together with it.
        int epoch = loadEpoch.get();
        prefetchLoader.submit(() -> {
            if (epoch != loadEpoch.get()) return;
            java.io.File resolved = com.sytera.cullstack.service.FileResolver.resolve(fi);
            if (resolved == null) return;
            // A file already in the cache, full or glance, is not decoded again. The epoch is
            // checked once more afterwards because resolving can take time.
            if (preloadGet(resolved) != null) return; // already predecoded
            if (epoch != loadEpoch.get()) return;
            if (isHugeSource(resolved)) {
                // Bounded glance cached non-full; zooming decodes the full image on demand.
                javafx.scene.image.Image small = boundedGlanceOf(resolved, target, maxHeight);
                if (small != null) preloadPut(resolved, small, false);
                return;
            }
            // Normal neighbour: full decode so arrival is instant.
            preloadPut(resolved, loadImageOf(resolved), true);
        });
    }

    /** True for non-video sources above {@link #HUGE_SOURCE_PIXELS}, or ImageIO-only formats
     *  with a side over 4096px. Such sources get a bounded glance instead of a full decode. */
    private static boolean isHugeSource(java.io.File f) {
        if (com.sytera.cullstack.service.ImageService.isVideoFile(f)) return false;
        int[] d = com.sytera.cullstack.service.ImageService.sourceDimensions(f);
        // Unknown or non-positive dimensions are treated as not huge and take the normal
        // preview-then-full path.
        if (d == null || d[0] <= 0 || d[1] <= 0) return false;
        // Worked numbers: 8000×5000 = 40M pixels is huge. 6000×4000 = 24M is not, unless the
        // format is ImageIO-only, where any side over 4096 (such as 5000×3000) also counts. The
        // long cast keeps the product from overflowing int.
        if ((long) d[0] * d[1] > HUGE_SOURCE_PIXELS) return true;
        return com.sytera.cullstack.service.ImageService.isImageIoOnlyFormat(f)
                && (d[0] > 4096 || d[1] > 4096);
    }

    /** Scaled preview for the first paint; null for videos and for images whose EXIF
     *  orientation isn't 1. */
    private javafx.scene.image.Image loadFastPreviewOf(java.io.File f, double target, double maxHeight) {
        if (com.sytera.cullstack.service.ImageService.isVideoFile(f)) return null;
        // Only orientation 1 gets a scaled preview. Any other orientation shows the placeholder
        // until the full decode arrives.
        if (com.sytera.cullstack.service.ImageService.readExifOrientation(f) != 1) return null;
        return com.sytera.cullstack.service.ImageService.loadImageScaled(f, target, maxHeight);
    }

    /** Full image load: a video thumbnail for videos, a 4096px-bounded upright decode for
     *  ImageIO-only formats (falling back to a plain load), otherwise a plain load. */
    private javafx.scene.image.Image loadImageOf(java.io.File f) {
        if (com.sytera.cullstack.service.ImageService.isVideoFile(f)) {
            javafx.scene.image.Image fr = com.sytera.cullstack.service.ImageService.createVideoThumbnail(f);
            return fr != null ? fr : null;
        }
        if (com.sytera.cullstack.service.ImageService.isImageIoOnlyFormat(f)) {
            // ImageIO-only formats are capped at 4096 per side even for the "full" image. If that
            // decode fails, the plain loadImage below is tried.
            javafx.scene.image.Image enh = com.sytera.cullstack.service.ImageService.loadImageBoundedUprightNative(f, 4096, 4096);
            if (enh != null) return enh;
        }
        return com.sytera.cullstack.service.ImageService.loadImage(f);
    }

    /** Bounded-size upright decode of a huge source, at most the given size. */
    private javafx.scene.image.Image boundedGlanceOf(java.io.File f, double target, double maxHeight) {
        if (com.sytera.cullstack.service.ImageService.isImageIoOnlyFormat(f)) {
            return com.sytera.cullstack.service.ImageService.loadImageBoundedUprightNative(f, target, maxHeight);
        }
        return com.sytera.cullstack.service.ImageService.loadImageBoundedUpright(f, target, maxHeight);
    }

    /**
     * Viewer canvas width (used to size decodes). Falls back to 0 before the scene
     * is laid out; the caller substitutes a sensible default.
     */
    private double canvas() {
        return imageView.getScene() != null ? imageView.getScene().getWidth() : 0;
    }

    private double canvasH() {
        return imageView.getScene() != null ? imageView.getScene().getHeight() : 0;
    }

    /** Refreshes filename, position, the centre filmstrip cell's badges and border, and
     *  the tag and AI chips for the current item. */
    private void refreshMetadataOverlay() {
        FileItem fi = items.get(index);
        filenameLabel.setText(fi.getName());
        positionLabel.setText(Messages.t("culling.position", index + 1, items.size()));
        // Skipped until the filmstrip exists. Only the centre slot is repainted, because the
        // current item is always shown there.
        if (filmstrip != null) {
            // Repaint the current slot's badges/border straight from the item.
            setCellBadges(FILM_CENTER, fi);
            setCellBorder(filmCells[FILM_CENTER], true, fi);
        }
        refreshTagChips(fi);
        refreshAiChips(fi);
    }

    /** Renders a chip with a colored dot per assigned tag for the current image. */
    private void refreshTagChips(FileItem fi) {
        // Cleared first so switching images never leaves the previous image's chips.
        tagChips.getChildren().clear();
        if (fi == null || fi.isDirectory()) return;
        var tags = com.sytera.cullstack.service.RatingsStore.get().tagsForFile(fi);
        for (var t : tags) {
            javafx.scene.shape.Circle dot = new javafx.scene.shape.Circle(3.5);
            // A missing or malformed tag color falls back to grey instead of failing the whole
            // chip row.
            try { dot.setFill(Color.web(t.color())); }
            catch (Exception ex) { dot.setFill(Color.web("#9e9e9e")); }
            javafx.scene.control.Label lab = new javafx.scene.control.Label(t.name());
            lab.setStyle("-fx-text-fill:white; -fx-font-size:0.75em;");
            javafx.scene.layout.HBox chip = new javafx.scene.layout.HBox(5, dot, lab);
            chip.setAlignment(Pos.CENTER);
            chip.setStyle("-fx-background-color:rgba(255,255,255,0.16); -fx-padding:2 8 2 7;"
                    + " -fx-background-radius:9;");
            tagChips.getChildren().add(chip);
        }
    }

    /** Updates the AI classification chip bar for the given item. */
    private void refreshAiChips(FileItem fi) {
        // Always cleared, so hidden or non-image states show an empty bar.
        aiChips.getChildren().clear();
        // Chip bar is hidden unless: AI detection is on, the item is an image, and the user
        // hasn't toggled chips off (A key).
        if (fi == null || !fi.isImage()
                || !AppPreferences.isAiDetectionEnabled()
                || !AppPreferences.isCullAiChipsVisible()) return;

        // Closed eye — warm amber to distinguish from NSFW red
        var eye = com.sytera.cullstack.service.EyeStateCache.get(fi);
        if (eye == com.sytera.cullstack.service.EyeStateCache.Result.ANY_CLOSED
                || eye == com.sytera.cullstack.service.EyeStateCache.Result.BOTH_CLOSED) {
            addChip("👁", "#e0a800", "culling.ai.eyes");
        }

        // NSFW — only show when score reaches the threshold
        float nsfwScore = com.sytera.cullstack.service.NSFWCache.get(fi);
        // Negative scores never show a chip. The threshold is a percentage, so 70 compares against
        // 0.70.
        if (nsfwScore >= 0 && nsfwScore >= AppPreferences.getNsfwThresholdPct() / 100f)
            addChip("⚠", "#c62828", "culling.ai.explicit");

        // Face and person counts; the person chip shows only when it differs from the face count.
        int rawFaces = com.sytera.cullstack.service.FaceCountCache.get(fi);
        if (rawFaces > 0) addChip("🙂 " + rawFaces, "#546e7a", "culling.ai.faces");
        int persons = com.sytera.cullstack.service.PersonCountCache.get(fi);
        // When people and faces match (for example 2 and 2), only the face chip is shown.
        if (persons > 0 && persons != rawFaces) addChip("🧍 " + persons, "#546e7a", "culling.ai.people");

        // AI-generated: a manual override wins, else the prompt metadata if already known
        // (the chips refresh once it becomes known).
        Boolean manual = com.sytera.cullstack.service.AiGenOverride.get(fi);
        // A manual override, true or false, wins over the metadata guess. Null means there is no
        // override.
        Boolean ai = manual != null ? manual
                : com.sytera.cullstack.service.PromptMetadata.isLikelyAiIfKnown(
                        fi.getLocalFile(), fi.getSize(), fi.getLastModified(),
                        () -> javafx.application.Platform.runLater(() -> {
                            // The late callback redraws only if the same item is still current.
                            if (index < items.size() && items.get(index) == fi) refreshAiChips(fi);
                        }));
        if (Boolean.TRUE.equals(ai)) addChip("✦ AI", "#9c27b0", "culling.ai.generated");

        // Scene/object tags (teal, distinct from red NSFW and amber eyes).
        for (String tag : com.sytera.cullstack.service.SemanticBadges.badgesFor(fi)) {
            addChip("✨ " + tag, "#00838f", "culling.ai.phrase");
        }
    }

    /** Toggles the classification chip bar (A key); the setting persists, and the hint
     *  line shows the hidden state. */
    private void toggleAiChips() {
        // Persisted through AppPreferences, so the choice carries over to later culling sessions.
        boolean nowVisible = !AppPreferences.isCullAiChipsVisible();
        AppPreferences.setCullAiChipsVisible(nowVisible);
        toast(Messages.t(nowVisible ? "culling.ai.chips_on" : "culling.ai.chips_off"));
        refreshAiChips(items.isEmpty() ? null : items.get(index));
        refreshHints();
    }

    /** Rebuilds the hint line, appending a note while the chips are hidden. */
    private void refreshHints() {
        String hints = Messages.t("culling.hints");
        if (!AppPreferences.isCullAiChipsVisible())
            hints += "      " + Messages.t("culling.ai.chips_hidden_hint");
        hintsLabel.setText(hints);
    }

    /** Maps a 1–9 key code to tag slot 1–9; 0 if not a tag digit. */
    private static int tagSlot(KeyCode c) {
        return switch (c) {
            case DIGIT1, NUMPAD1 -> 1;
            case DIGIT2, NUMPAD2 -> 2;
            case DIGIT3, NUMPAD3 -> 3;
            case DIGIT4, NUMPAD4 -> 4;
            case DIGIT5, NUMPAD5 -> 5;
            case DIGIT6, NUMPAD6 -> 6;
            case DIGIT7, NUMPAD7 -> 7;
            case DIGIT8, NUMPAD8 -> 8;
            case DIGIT9, NUMPAD9 -> 9;
            default -> 0;
        };
    }

    /** Shortcut+N: toggles the Nth user-defined tag on the current file, undoably. */
    private void quickTag(int slot) {
        if (items.isEmpty()) return;
        FileItem fi = items.get(index);
        if (fi == null || fi.isDirectory()) return;
        if (!com.sytera.cullstack.license.FeatureGate.tags()) {
            toast(Messages.t("culling.tag.locked"));
            return;
        }
        var store = com.sytera.cullstack.service.RatingsStore.get();
        var all = store.allTags();
        // Slot N maps to allTags index N−1; a slot beyond the tag count only shows a toast.
        if (slot > all.size()) {
            toast(Messages.t("culling.tag.empty_slot", slot));
            return;
        }
        var tag = all.get(slot - 1);
        // present is computed once, so the do and undo actions stay mirror images of each other
        // even if the tag changes again elsewhere.
        boolean present = store.tagsForFile(fi).stream().anyMatch(t -> t.id() == tag.id());
        com.sytera.cullstack.service.UndoStack.get().push(new com.sytera.cullstack.service.UndoStack.Command(
                () -> {
                    if (present) store.removeTagFromFile(fi, tag.id());
                    else store.addTagToFile(fi, tag.id());
                },
                () -> {
                    if (present) store.addTagToFile(fi, tag.id());
                    else store.removeTagFromFile(fi, tag.id());
                },
                (present ? "Untag " : "Tag ") + fi.getName() + " " + tag.name()));
        toast(Messages.t(present ? "culling.tag.removed" : "culling.tag.added", tag.name()));
        refreshMetadataOverlay();
    }

    public void setTagsHandler(java.util.function.Consumer<List<FileItem>> handler) {
        this.tagsHandler = handler;
    }

    /** T key — opens the tag editor for the current image, then refreshes the overlay. */
    private void openTagsForCurrent() {
        if (tagsHandler == null || items.isEmpty()) return;
        FileItem fi = items.get(index);
        if (fi == null || fi.isDirectory()) return;
        tagsHandler.accept(List.of(fi));
        refreshMetadataOverlay();
    }

    /**
     * E key — manual override for closed-eye detection. Without an override it sets the
     * opposite of the detected state; with one it clears the override. Undoable.
     */
    private void toggleEyeCorrection() {
        if (items.isEmpty()) return;
        FileItem fi = items.get(index);
        if (fi == null || !fi.isImage()) return;
        var current = com.sytera.cullstack.service.EyeStateCache.get(fi);
        boolean hadOverride = com.sytera.cullstack.service.EyeStateCache.isOverridden(fi);
        com.sytera.cullstack.service.EyeStateCache.Result desired;
        String msg;
        if (hadOverride) {
            // Second E press toggles back: clear the correction entirely and
            // let detection stand.
            desired = null; // sentinel for "clear"
            msg = "culling.correct.cleared";
        } else {
            boolean currentlyClosed = current == com.sytera.cullstack.service.EyeStateCache.Result.ANY_CLOSED
                                   || current == com.sytera.cullstack.service.EyeStateCache.Result.BOTH_CLOSED;
            desired = currentlyClosed
                    ? com.sytera.cullstack.service.EyeStateCache.Result.ALL_OPEN
                    : com.sytera.cullstack.service.EyeStateCache.Result.ANY_CLOSED;
            msg = currentlyClosed ? "culling.correct.eyes_open" : "culling.correct.eyes_closed";
        }
        final var d = desired;
        // Undo restores the previous override when one existed; otherwise it passes null, the same
        // "clear" value used above.
        com.sytera.cullstack.service.EyeStateCache.Result before = hadOverride ? current : null;
        com.sytera.cullstack.service.UndoStack.get().push(new com.sytera.cullstack.service.UndoStack.Command(
                () -> com.sytera.cullstack.service.EyeStateCache.override(fi, d),
                () -> com.sytera.cullstack.service.EyeStateCache.override(fi, before),
                "Correct closed-eye detection on " + fi.getName()));
        toast(Messages.t(msg));
        refreshMetadataOverlay();
    }

    /** Shows a brief transient message in the top bar. */
    private void toast(String message) {
        toastLabel.setText(message);
        toastLabel.setVisible(true);
        // Stopping the previous timer keeps it from hiding this newer message early.
        if (toastTimer != null) toastTimer.stop();
        toastTimer = new javafx.animation.PauseTransition(javafx.util.Duration.seconds(1.6));
        toastTimer.setOnFinished(e -> toastLabel.setVisible(false));
        toastTimer.play();
    }

    private void addChip(String emoji, String colorHex, String tooltipKey) {
        javafx.scene.control.Label chip = new javafx.scene.control.Label(emoji);
        chip.setStyle("-fx-background-color:" + colorHex
                + "; -fx-text-fill:white; -fx-font-size:0.75em;"
                + " -fx-padding:1 6 1 6; -fx-background-radius:8;");
        javafx.scene.control.Tooltip.install(chip, new javafx.scene.control.Tooltip(
                Messages.t(tooltipKey)));
        aiChips.getChildren().add(chip);
    }

    private void rate(int stars) {
        FileItem fi = items.get(index);
        if (fi == null || fi.isDirectory()) return;
        com.sytera.cullstack.service.RatingsStore r = com.sytera.cullstack.service.RatingsStore.get();
        int before = r.getStars(fi);
        // A rating equal to the current one pushes no undo entry.
        if (before == stars) return; // no-op — don't pollute undo
        // The star change happens only through this undo command; this method never calls setStars
        // itself.
        com.sytera.cullstack.service.UndoStack.get().push(new com.sytera.cullstack.service.UndoStack.Command(
                () -> r.setStars(fi, stars),
                () -> r.setStars(fi, before),
                "Rate " + fi.getName() + " to " + stars + "★"));
        refreshMetadataOverlay();
    }

    private void maybeAdvance(boolean shiftHeld) {
        // Never advances past the last item; the last one stays on screen after rating.
        if (autoAdvance && !shiftHeld && index < items.size() - 1) goTo(index + 1);
    }

    private void toggleAutoAdvance() {
        autoAdvance = !autoAdvance;
        updateAdvanceIndicator();
    }

    private void updateAdvanceIndicator() {
        advanceLabel.setText("»");
        advanceLabel.setStyle("-fx-font-size: 1.1em; -fx-font-weight: bold; -fx-text-fill: "
                + (autoAdvance ? "#43a047" : "#555") + ";");
    }

    /** Sets the current item's flag ({@link com.sytera.cullstack.service.RatingsStore.Flag#PICK}
     *  or {@link com.sytera.cullstack.service.RatingsStore.Flag#REJECT}) and pushes
     *  an undo entry. Re-pressing the same flag is a no-op (no pollution). */
    private void setFlag(com.sytera.cullstack.service.RatingsStore.Flag flag) {
        FileItem fi = items.get(index);
        if (fi == null || fi.isDirectory()) return;
        com.sytera.cullstack.service.RatingsStore r = com.sytera.cullstack.service.RatingsStore.get();
        var before = r.getFlag(fi);
        if (before == flag) return;
        com.sytera.cullstack.service.UndoStack.get().push(new com.sytera.cullstack.service.UndoStack.Command(
                () -> r.setFlag(fi, flag),
                () -> r.setFlag(fi, before),
                "Flag " + fi.getName()));
        refreshMetadataOverlay();
    }

    /** Clears any flag on the current item — no-op if it's already NONE. */
    private void clearFlag() {
        FileItem fi = items.get(index);
        if (fi == null || fi.isDirectory()) return;
        com.sytera.cullstack.service.RatingsStore r = com.sytera.cullstack.service.RatingsStore.get();
        var before = r.getFlag(fi);
        if (before == com.sytera.cullstack.service.RatingsStore.Flag.NONE) return;
        com.sytera.cullstack.service.UndoStack.get().push(new com.sytera.cullstack.service.UndoStack.Command(
                () -> r.setFlag(fi, com.sytera.cullstack.service.RatingsStore.Flag.NONE),
                () -> r.setFlag(fi, before),
                "Clear flag on " + fi.getName()));
        refreshMetadataOverlay();
    }

    /** Sets the current item's color label and pushes an undo entry; setting the label
     *  it already has is a no-op. */
    private void setColor(com.sytera.cullstack.service.RatingsStore.ColorLabel target) {
        FileItem fi = items.get(index);
        if (fi == null || fi.isDirectory()) return;
        com.sytera.cullstack.service.RatingsStore r = com.sytera.cullstack.service.RatingsStore.get();
        var before = r.getColor(fi);
        if (before == target) return; // pressing 9 twice doesn't change anything
        com.sytera.cullstack.service.UndoStack.get().push(new com.sytera.cullstack.service.UndoStack.Command(
                () -> r.setColor(fi, target),
                () -> r.setColor(fi, before),
                (target == com.sytera.cullstack.service.RatingsStore.ColorLabel.NONE ? "Clear color on " : "Set color " + target + " on ") + fi.getName()));
        refreshMetadataOverlay();
    }

    private void setZoom(double z) {
        this.zoom = z;
        imageView.setScaleX(z);
        imageView.setScaleY(z);
        // Reset translate when zoom returns to fit so we don't keep panning a fit-image off-screen.
        if (z <= 1.0) {
            imageView.setTranslateX(0);
            imageView.setTranslateY(0);
        } else {
            // Deep zoom → sharpen a preview by decoding the full-resolution image now.
            maybeRequestFullRes();
            // RAW deep dive → kick off the high-fidelity background decode.
            maybeRequestRawDecode();
        }
    }

    /**
     * Kicks off a high-fidelity RAW decode of the current file in the background when
     * {@link RawDecoder#shouldDecode} says it would improve the current view, and swaps it
     * in if the view hasn't changed meanwhile. Runs at most once per image load.
     */
    private void maybeRequestRawDecode() {
        File f = currentFile;
        if (f == null) return;
        javafx.scene.image.Image cur = imageView.getImage();
        // With no image showing, 0×0 is passed as the current size.
        int pw = cur == null ? 0 : (int) cur.getWidth();
        int ph = cur == null ? 0 : (int) cur.getHeight();
        if (!RawDecoder.shouldDecode(f, pw, ph)) return;

        int epoch = loadEpoch.get();
        // At most one raw decode is requested per image load, however often the user zooms.
        if (rawDecodeRequestedEpoch == epoch) return; // already kicked this load
        rawDecodeRequestedEpoch = epoch;

        File target = f;
        // Captured before the decode so the swap below happens only if this exact image is still
        // showing.
        javafx.scene.image.Image displayed = imageView.getImage();
        rawBusy.setVisible(true);
        // Runs on prefetchLoader, behind any queued neighbour prefetches, so foreground loads on
        // currentLoader are not delayed.
        prefetchLoader.submit(() -> {
            java.awt.image.BufferedImage hq = null;
            try {
                if (epoch != loadEpoch.get()) return;
                hq = RawDecoder.decodeFull(target);
                if (hq == null || epoch != loadEpoch.get()) return;
                var fx = javafx.embed.swing.SwingFXUtils.toFXImage(hq, null);
                javafx.application.Platform.runLater(() -> {
                    if (epoch != loadEpoch.get()) return;
                    // Don't clobber an image that was replaced in the meantime.
                    if (imageView.getImage() != displayed) return;
                    imageView.setImage(fx);
                });
            } finally {
                javafx.application.Platform.runLater(() -> rawBusy.setVisible(false));
            }
        });
    }

    /**
     * If the current view isn't full resolution, decode the full image in the background
     * and swap it in once done — so deep zoom stays sharp. No-op when already full-res;
     * runs at most once per image load.
     */
    private void maybeRequestFullRes() {
        if (currentFull || currentFile == null) return;
        int epoch = loadEpoch.get();
        // At most one full-resolution upgrade per load. loadCurrent also marks the epoch when its
        // own full decode is already coming.
        if (fullResRequestedEpoch == epoch) return; // already kicked a decode for this load
        fullResRequestedEpoch = epoch;
        var target = currentFile;
        prefetchLoader.submit(() -> {
            if (epoch != loadEpoch.get()) return;
            var full = loadImageOf(target);
            if (full == null) return;
            // Cached as full, so returning to this file later shows the sharp version straight
            // away.
            preloadPut(target, full, true);
            javafx.application.Platform.runLater(() -> {
                // The image is swapped without checking what is on screen, as long as the user is
                // still on the same load.
                if (epoch != loadEpoch.get()) return;   // user navigated away
                imageView.setImage(full);
                currentFull = true;
            });
        });
    }
}
