/*
 * Runs a full-screen viewer and culling window over a shared list of FileItems, where `index`
 * selects the current image. Key, mouse, scroll and pinch handlers on the viewport change the
 * index, the zoom or the current item's metadata. `goTo` resets the transform and calls
 * `loadCurrent`, which refreshes the overlay, shows a cached thumbnail, then resolves and decodes
 * the file on a worker thread, prefetches neighbours and re-centres the filmstrip. Every
 * background result returns through `Platform.runLater` and is dropped unless `loadEpoch` still
 * matches. Ratings, flags, colors, tags and eye corrections go through `UndoStack` commands and
 * then `refreshMetadataOverlay`; call `show` after construction, and hiding the stage shuts down
 * all three workers.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.AiGenOverride;
import com.sytera.cullstack.service.EyeStateCache;
import com.sytera.cullstack.service.FaceCountCache;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.NSFWCache;
import com.sytera.cullstack.service.PersonCountCache;
import com.sytera.cullstack.service.PromptMetadata;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.SemanticBadges;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * Fullscreen culling / viewing mode.
 *
 * <p>Works both as a viewer (fit-to-window default, with pan/zoom on top) and as a culling
 * overlay: 0-5 stars, P/X flags, color labels on 6-9 (Alt for the alternate colors), quick
 * tags and AI indicator chips, with a filmstrip along the bottom.
 */
public final class CullingView {

    /**
     * The stage belongs to this view; its onHidden handler, installed in buildUi, shuts down the
     * three loader executors.
     */
    private final Stage stage = new Stage();
    /**
     * The list is held as passed and is not copied; navigation, the filmstrip and the chip
     * callbacks all read its current size and elements.
     */
    private final List<FileItem> items;
    /**
     * Whenever the list is non-empty this stays within 0…size-1, because the constructor clamps it
     * and goTo rejects out-of-range targets.
     */
    private int index;

    /**
     * This is the single display node. Zoom and pan live in its scale and translate properties,
     * and the loaders replace its image as better decodes arrive.
     */
    private final ImageView imageView = new ImageView();
    private final Label filenameLabel = new Label();
    private final Label positionLabel = new Label();
    /**
     * Holds a fixed "»" glyph; only its color shows whether auto-advance is on.
     */
    private final Label advanceLabel = new Label();
    /**
     * Shown when a RAW decode is submitted and hidden again from that task's finally block.
     */
    private final ProgressIndicator rawBusy = new ProgressIndicator();
    private final Label hintsLabel = new Label(Messages.t("culling.hints"));
    private final HBox aiChips = new HBox(6);
    private final HBox tagChips = new HBox(6);  // applied-tag chips
    /**
     * Stays null until setTagsHandler is called, and until then the T key does nothing.
     */
    private java.util.function.Consumer<List<FileItem>> tagsHandler;
    private final Label toastLabel = new Label();
    /**
     * Kept so that a new toast can stop the running timer; otherwise an older timer would hide the
     * newer message early.
     */
    private javafx.animation.PauseTransition toastTimer;

    // filmstrip: a fixed window of slots (centre = current) — repositioned on every image switch
    private static final int FILM_CELLS = 13;
    /** Thumbnail edge, taken from the thumbnail size preference. */
    private final double FILM_H = AppPreferences.getThumbnailSize();
    /**
     * filmViews, filmCells, filmTarget, filmStars and filmColor are parallel arrays indexed by
     * cell number 0…12, and cell 6 (FILM_CELLS / 2) always shows the current image.
     */
    private final ImageView[] filmViews = new ImageView[FILM_CELLS];
    private final StackPane[] filmCells = new StackPane[FILM_CELLS];
    /**
     * Async thumbnail callbacks compare against this slot before setting an image, so a thumbnail
     * for a cell that has since been repositioned is dropped.
     */
    private final int[] filmTarget = new int[FILM_CELLS]; // index in items, or -1
    // Corner star-rating + color-label badges drawn ON the thumbnail itself.
    private final Label[] filmStars = new Label[FILM_CELLS];
    /**
     * Holds the "●" dot whose text color is set per cell from the label's swatch.
     */
    private final Label[] filmColor = new Label[FILM_CELLS];
    /**
     * Applied to every star badge once, at build time.
     */
    private static final String STAR_BADGE_STYLE =
            "-fx-text-fill:#ffd54f; -fx-font-size:0.7em; -fx-font-weight:bold; "
          + "-fx-background-color:rgba(0,0,0,0.55); -fx-padding:0 3 0 3;";
    /**
     * Ends in "-fx-text-fill:" on purpose: setCellBadges appends the swatch hex and a semicolon to
     * complete the style.
     */
    private static final String COLOR_BADGE_BASE =
            "-fx-font-size:0.9em; -fx-background-color:rgba(0,0,0,0.4); -fx-padding:0 2 0 2; -fx-text-fill:";
    /**
     * Null until buildFilmstrip returns, so updateFilmstrip and refreshMetadataOverlay check it
     * before touching any cell.
     */
    private HBox filmstrip;

    // Background loaders (single worker each, daemon). filmLoader (lowest priority) fills filmstrip
    // thumbnails; currentLoader loads the selected image; prefetchLoader pre-loads ±1 neighbours and
    // runs the on-zoom full-resolution and RAW decodes.
    private final java.util.concurrent.ExecutorService filmLoader =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                // Daemon threads keep these workers from holding the JVM open after the window is
                // gone.
                Thread t = new Thread(r, "cull-filmstrip"); t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t;
            });
    /**
     * With a single thread, current-image loads run strictly in submission order; a load that has
     * gone stale while queued exits at its first epoch check.
     */
    private final java.util.concurrent.ExecutorService currentLoader =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "cull-current"); t.setDaemon(true); return t;
            });
    /**
     * Neighbour prefetches, zoom-triggered full-resolution decodes and RAW decodes share this one
     * thread, so a zoom request waits behind any queued prefetches.
     */
    private final java.util.concurrent.ExecutorService prefetchLoader =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "cull-prefetch"); t.setDaemon(true); t.setPriority(Thread.NORM_PRIORITY - 1); return t;
            });

    /**
     * A source with more pixels than this is never fully decoded up front — a bounded glance at
     * screen resolution is shown first, and the full-resolution decode happens only when the user
     * zooms in.
     */
    private static final long HUGE_SOURCE_PIXELS = 32_000_000L;

    /** A loaded frame; {@code full} = it is the full-resolution decode (not a bounded glance). */
    private record Cached(Image img, boolean full) {}

    /** Soft-cache of recently viewed/prefetched images — GC reclaims them under pressure. */
    private final java.util.concurrent.ConcurrentHashMap<File, java.lang.ref.SoftReference<Cached>> preload =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Returns null both when the file was never cached and when the GC has cleared the soft
     * reference; callers treat both cases as a miss.
     */
    private Cached preloadGet(File f) {
        var ref = preload.get(f); return ref != null ? ref.get() : null;
    }
    /**
     * Null images are ignored, so a failed decode is never cached. A later put for the same file
     * replaces the entry, for example a bounded glance replaced by a full decode.
     */
    private void preloadPut(File f, Image img, boolean full) {
        if (img != null) preload.put(f, new java.lang.ref.SoftReference<>(new Cached(img, full)));
    }

    /**
     * Generation counter for the async loader. Every {@link #loadCurrent} bumps it; an async load that
     * finds the epoch has advanced when it finally returns is discarded instead of being applied on top
     * of the image the user is now looking at.
     */
    private final AtomicInteger loadEpoch = new AtomicInteger();

    /** The file actually resolved for the image currently on screen, or null while still loading. */
    private File currentFile;
    /** Whether {@link #currentFile} got fully decoded (as opposed to a scaled or bounded preview). */
    private boolean currentFull;
    /** Epoch in which a background full-resolution decode has already been requested, to avoid re-firing on every refresh. */
    private int fullResRequestedEpoch = -1;
    /** Epoch in which a background RAW camera decode has already been requested (one-shot per image). */
    private int rawDecodeRequestedEpoch = -1;

    /**
     * At 1.0 the image is fit-to-viewport through the bound fit size, and the scale multiplies on
     * top of that. Callers clamp the value to 0.2…20 before calling setZoom.
     */
    private double zoom = 1.0;
    /**
     * Flipped by Caps Lock. When on, the rating, flag and color keys move to the next image unless
     * Shift is held.
     */
    private boolean autoAdvance = true;

    // Trackpad gesture state. A gesture (SCROLL_STARTED … SCROLL_FINISHED) is latched to one meaning:
    // either scroll/swipe (gestureScrollMode) or zoom (gestureLockedToZoom), and a swipe changes the
    // image at most once per gesture (swipeFiredThisGesture).
    private boolean inTrackpadGesture   = false;
    /**
     * Set only between ZOOM_STARTED and ZOOM_FINISHED that arrive outside a trackpad scroll
     * gesture; while set, each pinch factor applies directly.
     */
    private boolean inZoomGesture       = false;
    /**
     * Once any scroll event of a trackpad gesture is handled, pinch factors in the same gesture
     * are ignored.
     */
    private boolean gestureScrollMode   = false;
    /**
     * Horizontal and vertical travel summed over the current gesture, reset at each gesture start
     * and finish.
     */
    private double  swipeAccumX = 0, swipeAccumY = 0;
    /**
     * Allows at most one image change per gesture and also blocks pinch zoom for the rest of that
     * gesture.
     */
    private boolean swipeFiredThisGesture = false;
    /**
     * Once a pinch commits a zoom, later scroll events in the same gesture are swallowed, so they
     * cannot also swipe.
     */
    private boolean gestureLockedToZoom = false;
    // horizontal travel needed before a trackpad scroll counts as a swipe
    private static final double SWIPE_PX  = 80;

    /**
     * Product of pinch factors that arrive outside a ZOOM_STARTED/ZOOM_FINISHED pair; it is applied
     * as one zoom step once it has moved at least {@link #ZOOM_COMMIT} away from 1.
     */
    private double pendingZoom = 1.0;
    /**
     * Example: a single factor of 1.003 is within 0.005 of 1 and is discarded before it reaches
     * pendingZoom.
     */
    private static final double ZOOM_NOISE  = 0.005;   // dead zone for single pinch factors
    /**
     * Example: factors 1.04, 1.04 and 1.03 multiply to about 1.114, which moves at least 0.10 from
     * 1, so one zoom step of ×1.114 is applied.
     */
    private static final double ZOOM_COMMIT = 0.10;    // accumulated change needed before it is applied

    /**
     * Builds the whole scene graph but neither shows the window nor loads an image; show() does
     * both.
     */
    public CullingView(List<FileItem> items, int startIndex) {
        this.items = items;
        // Clamps the start position, e.g. with 10 items a start of 15 becomes 9 and a start of -3
        // becomes 0.
        this.index = Math.max(0, Math.min(items.size() - 1, startIndex));
        buildUi();
    }

    /**
     * Wires the viewport, top bar, filmstrip, hints bar, all gesture and key handlers, and the
     * stage's close hook.
     */
    private void buildUi() {
        // Preserve-ratio together with the fit size bound below means zoom 1 always shows the
        // whole image, letterboxed on black.
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);

        StackPane viewport = new StackPane(imageView);
        viewport.setAlignment(Pos.CENTER);
        // A zero minimum size lets the viewport shrink below the image's natural size, so the
        // border pane can give the bars their room.
        viewport.setMinSize(0, 0);
        viewport.setStyle("-fx-background-color: black;");
        // These bindings make the fit box track the viewport, so resizing or toggling full screen
        // re-fits the image with no further code.
        imageView.fitWidthProperty().bind(viewport.widthProperty());
        imageView.fitHeightProperty().bind(viewport.heightProperty());

        // Clip the viewport to its OWN bounds so a zoomed (scaled-beyond-fit) image is CROPPED at the
        // viewport edges instead of painting over the top bar, filmstrip and hints.
        javafx.scene.shape.Rectangle viewportClip = new javafx.scene.shape.Rectangle();
        viewportClip.widthProperty().bind(viewport.widthProperty());
        viewportClip.heightProperty().bind(viewport.heightProperty());
        viewport.setClip(viewportClip);

        // Drag-to-pan a zoomed-in image with the left mouse button. Only active when zoom > 1 so a
        // plain click never shifts a fit-to-view image.
        double[] drag = new double[2];
        // Records the offset between the pointer and the current translation. Example: with
        // translateX 50 and a press at sceneX 300, drag[0] becomes 250, and dragging to 320 sets
        // translateX to 70, so the image does not jump.
        viewport.setOnMousePressed(e -> {
            if (zoom > 1.0 && e.isPrimaryButtonDown()) {
                drag[0] = e.getSceneX() - imageView.getTranslateX();
                drag[1] = e.getSceneY() - imageView.getTranslateY();
                viewport.setCursor(javafx.scene.Cursor.CLOSED_HAND);
                e.consume();
            }
        });
        viewport.setOnMouseDragged(e -> {
            if (zoom > 1.0 && e.isPrimaryButtonDown()) {
                imageView.setTranslateX(e.getSceneX() - drag[0]);
                imageView.setTranslateY(e.getSceneY() - drag[1]);
                e.consume();
            }
        });
        // After a drag the cursor goes back to an open hand while zoomed and to the default
        // otherwise.
        viewport.setOnMouseReleased(e -> viewport.setCursor(zoom > 1.0
                ? javafx.scene.Cursor.OPEN_HAND : javafx.scene.Cursor.DEFAULT));
        // Hand cursor over the zoomed image signals it can be dragged.
        viewport.setOnMouseMoved(e -> viewport.setCursor(
                zoom > 1.0 ? javafx.scene.Cursor.OPEN_HAND : javafx.scene.Cursor.DEFAULT));

        filenameLabel.setStyle("-fx-text-fill: white; -fx-font-size: 0.9em;");
        positionLabel.setStyle("-fx-text-fill: #aaa; -fx-font-size: 0.85em;");
        hintsLabel.setStyle("-fx-text-fill: #888; -fx-font-size: 0.85em;");
        // Sets the initial color of the advance glyph before the label is placed in the top bar.
        updateAdvanceIndicator();

        // Spinner shown while the full-resolution RAW camera decode runs on the background worker.
        rawBusy.setPrefSize(14, 14);
        // The spinner is capped at 14×14 so it does not change the top bar's height when it
        // appears.
        rawBusy.setMaxSize(14, 14);
        rawBusy.setVisible(false);
        rawBusy.setMouseTransparent(true);

        // AI indicators. Their VISIBILITY follows
        // {@link AppPreferences#isCullAiChipsVisible} — toggled with
        // the "A" shortcut.
        aiChips.setAlignment(Pos.CENTER);
        aiChips.setMouseTransparent(true); // pure indicators — clicks fall through to the canvas (pan/zoom)
        tagChips.setAlignment(Pos.CENTER);
        tagChips.setMouseTransparent(true);
        toastLabel.setVisible(false);
        toastLabel.setMouseTransparent(true);
        toastLabel.setStyle("-fx-text-fill:#8bc34a; -fx-font-size:0.8em;");

        // Order of the top bar from left to right: name, position, auto-advance glyph, tag chips,
        // AI chips, toast, RAW spinner.
        HBox topBar = new HBox(16, filenameLabel, positionLabel, advanceLabel, tagChips, aiChips, toastLabel, rawBusy);
        topBar.setAlignment(Pos.CENTER);
        topBar.setPadding(new Insets(8, 14, 8, 14));
        topBar.setStyle("-fx-background-color: rgba(0,0,0,0.75);");

        hintsLabel.setWrapText(true);
        hintsLabel.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        refreshHints(); // includes the show/hide-chips hint when AI chips are hidden
        HBox hintsBar = new HBox(hintsLabel);
        hintsBar.setAlignment(Pos.CENTER);
        hintsBar.setPadding(new Insets(6, 10, 6, 10));
        hintsBar.setStyle("-fx-background-color: rgba(0,0,0,0.75);");

        BorderPane root = new BorderPane();
        root.setCenter(viewport);
        root.setTop(topBar);
        // The filmstrip field is assigned here, so the null guards in the refresh methods pass
        // from this point on.
        filmstrip = buildFilmstrip();
        root.setBottom(new VBox(filmstrip, hintsBar));
        root.setStyle("-fx-background-color: black;");

        // Keep the hint text from forcing the window wider.
        hintsLabel.maxWidthProperty().bind(root.widthProperty().subtract(24));

        // A mouse wheel sends no SCROLL_STARTED, so inTrackpadGesture is false and each event is
        // one 1.15× step, e.g. 1 → 1.15 → 1.3225, or ×1/1.15 ≈ 0.87 when zooming out. A zero
        // deltaY counts as zooming out. The momentum events that follow a trackpad gesture's
        // SCROLL_FINISHED are no wheel steps and are dropped.
        viewport.setOnScroll(ev -> {
            if (!inTrackpadGesture) {
                if (ev.isInertia()) { ev.consume(); return; }
                // Mouse wheel: one zoom step per event.
                double factor = ev.getDeltaY() > 0 ? 1.15 : 1 / 1.15;
                setZoom(Math.max(0.2, Math.min(20.0, zoom * factor)));
                ev.consume();
                return;
            }
            if (gestureLockedToZoom) { ev.consume(); return; }   // gesture already latched to zoom
            // Trackpad scroll: at fit zoom, a mostly horizontal travel of SWIPE_PX changes the image
            // once per gesture.
            gestureScrollMode = true;
            // Swipe tracking runs only at fit zoom. When zoomed in, trackpad scroll events are
            // consumed without moving the image; panning is done by dragging.
            if (zoom <= 1.0 && !swipeFiredThisGesture) {
                swipeAccumX += ev.getDeltaX();
                swipeAccumY += ev.getDeltaY();
                // Example: deltaX values of -30, -30 and -25 sum to -85. That exceeds 80 in
                // magnitude and beats the vertical sum, so the view moves to the next image;
                // positive travel moves to the previous one.
                if (Math.abs(swipeAccumX) >= SWIPE_PX
                        && Math.abs(swipeAccumX) > Math.abs(swipeAccumY)) {
                    // goTo ignores targets past either end, yet the gesture is still marked as
                    // fired, so it will not try again.
                    goTo(swipeAccumX < 0 ? index + 1 : index - 1);
                    swipeFiredThisGesture = true;
                }
            }
            ev.consume();
        });
        // Every new trackpad gesture starts unlatched, with empty accumulators and no pending
        // pinch product.
        viewport.setOnScrollStarted(ev -> {
            inTrackpadGesture = true;
            inZoomGesture       = false; gestureScrollMode   = false; swipeAccumX            = 0; swipeAccumY        = 0;
            swipeFiredThisGesture = false; gestureLockedToZoom = false; pendingZoom            = 1;
        });
        // The same resets happen at the end, so a mouse wheel used right after a gesture takes the
        // plain zoom path.
        viewport.setOnScrollFinished(ev -> {
            inTrackpadGesture = false;
            gestureScrollMode = false;
            swipeAccumX     = 0; swipeAccumY = 0;
            swipeFiredThisGesture = false;
            gestureLockedToZoom   = false;
            pendingZoom       = 1;
        });

        // When a trackpad scroll gesture is in progress, inZoomGesture stays false, so pinch
        // factors go through the accumulate-and-commit path below.
        viewport.setOnZoomStarted(ev -> {
            if (inTrackpadGesture) return;       // a scroll gesture owns the stream
            inZoomGesture = true;
            pendingZoom = 1;
        });
        // Any pinch product not yet committed when the zoom gesture ends is discarded.
        viewport.setOnZoomFinished(ev -> {
            inZoomGesture       = false;
            pendingZoom       = 1;
        });

        // Pinch / magnify.
        viewport.setOnZoom(ev -> {
            if (Math.abs(ev.getZoomFactor() - 1.0) < ZOOM_NOISE) { ev.consume(); return; }
            // a gesture already acting as scroll/swipe never zooms as well
            if (gestureScrollMode || swipeFiredThisGesture) {
                pendingZoom = 1; ev.consume(); return;
            }
            // inside a proper zoom gesture every factor applies; otherwise factors accumulate until
            // the product commits
            double zoomFactor;
            // Inside a proper zoom gesture, each factor applies at once, with no dead-zone
            // accumulation.
            if (inZoomGesture) zoomFactor = ev.getZoomFactor();
            else {
                // Example: shrinking factors of 0.95 and 0.95 give 0.9025, which is still within
                // 0.10 of 1; a further 0.98 brings the product to about 0.884, and that commits.
                pendingZoom *= ev.getZoomFactor();
                if (Math.abs(pendingZoom - 1) < ZOOM_COMMIT) { ev.consume(); return; }
                zoomFactor = pendingZoom;
                pendingZoom = 1;
            }
            // Latches the gesture to zoom, so scroll events for the rest of it are swallowed in
            // the scroll handler.
            gestureLockedToZoom = true;
            setZoom(Math.max(0.2, Math.min(20.0, zoom * zoomFactor)));
            ev.consume();
        });

        // Swipe gestures always navigate.
        viewport.setOnSwipeLeft(ev -> { goTo(index + 1); ev.consume(); });
        viewport.setOnSwipeRight(ev -> { goTo(index - 1); ev.consume(); });

        // 1400×900 is only the windowed size; show() switches to full screen straight away.
        Scene scene = new Scene(root, 1400, 900, Color.BLACK);
        // Shortcut+Z is checked first, then shortcut+digit as quick tags, so ⌘3 tags the image
        // rather than rating it 3. Other shortcut combinations fall through to the plain-key
        // switch, so ⌘X still rejects.
        scene.setOnKeyPressed(ev -> {
            // ⌘Z / ⇧⌘Z — undo / redo
            if (ev.isShortcutDown() && ev.getCode() == KeyCode.Z) {
                if (ev.isShiftDown()) UndoStack.get().redo(); else UndoStack.get().undo();
                // Undo or redo may have changed the current item's rating, flag, color, tags or
                // eye override, so the overlay is repainted.
                refreshMetadataOverlay(); ev.consume(); return;
            }
            // ⌘1…⌘9 — toggle the corresponding tag, undoable.
            if (ev.isShortcutDown()) {
                int tagKey = tagSlot(ev.getCode());
                if (tagKey > 0) { quickTag(tagKey); ev.consume(); return; }
            }
            // For the rating, flag and color keys, maybeAdvance runs even when the action was a
            // no-op because the value was already set, so pressing the same rating again still
            // advances.
            switch (ev.getCode()) {
                case LEFT -> goTo(index - 1);
                case RIGHT, SPACE -> goTo(index + 1);
                // Every press of Caps Lock flips the setting, whatever the lock state of the key.
                case CAPS -> toggleAutoAdvance();
                case DIGIT0, NUMPAD0 -> { rate(0); maybeAdvance(ev.isShiftDown()); }
                case DIGIT1, NUMPAD1 -> { rate(1); maybeAdvance(ev.isShiftDown()); }
                case DIGIT2, NUMPAD2 -> { rate(2); maybeAdvance(ev.isShiftDown()); }
                case DIGIT3, NUMPAD3 -> { rate(3); maybeAdvance(ev.isShiftDown()); }
                case DIGIT4, NUMPAD4 -> { rate(4); maybeAdvance(ev.isShiftDown()); }
                case DIGIT5, NUMPAD5 -> { rate(5); maybeAdvance(ev.isShiftDown()); }
                case X -> { setFlag(RatingsStore.Flag.REJECT); maybeAdvance(ev.isShiftDown()); }
                case P -> { setFlag(RatingsStore.Flag.PICK); maybeAdvance(ev.isShiftDown()); }
                case U -> { clearFlag(); maybeAdvance(ev.isShiftDown()); }
                case E -> toggleEyeCorrection();   // correct a wrong closed-eye detection (override → toggles back)
                case A -> toggleAiChips();   // show/hide the AI indicator row
                case T -> openTagsForCurrent();   // hand the current photo to the tags handler
                // Alt picks the alternate color for 6, 7 and 8; 9 has no alternate and always sets
                // blue.
                case DIGIT6, NUMPAD6 -> { setColor(ev.isAltDown() ? RatingsStore.ColorLabel.ORANGE : RatingsStore.ColorLabel.RED); maybeAdvance(ev.isShiftDown()); }
                case DIGIT7, NUMPAD7 -> { setColor(ev.isAltDown() ? RatingsStore.ColorLabel.PURPLE : RatingsStore.ColorLabel.YELLOW); maybeAdvance(ev.isShiftDown()); }
                case DIGIT8, NUMPAD8 -> { setColor(ev.isAltDown() ? RatingsStore.ColorLabel.PINK : RatingsStore.ColorLabel.GREEN); maybeAdvance(ev.isShiftDown()); }
                case DIGIT9, NUMPAD9 -> { setColor(RatingsStore.ColorLabel.BLUE); maybeAdvance(ev.isShiftDown()); }
                // The back-quote key clears the color label through the same undoable path.
                case BACK_QUOTE -> { setColor(RatingsStore.ColorLabel.NONE); maybeAdvance(ev.isShiftDown()); }
                case ENTER -> stage.setFullScreen(!stage.isFullScreen());
                // Closing the stage triggers the onHidden handler below, which stops all
                // background loading.
                case ESCAPE -> stage.close();
                // Keyboard zoom uses the same 1.15 step as the wheel, clamped only in the
                // direction it moves.
                case PLUS, EQUALS, ADD -> setZoom(Math.min(20.0, zoom * 1.15));
                case MINUS, SUBTRACT -> setZoom(Math.max(0.2, zoom / 1.15));
                default -> { }
            }
        });
        PanicBlank.install(scene, null);
        stage.setScene(scene);
        stage.setTitle(Messages.t("culling.title"));
        stage.setFullScreenExitHint(Messages.t("culling.fullscreen_hint"));
        // shutdownNow interrupts running decodes and drops queued ones. The executors then reject
        // new submissions, so this view cannot be reused once hidden.
        stage.setOnHidden(ev -> { filmLoader.shutdownNow(); currentLoader.shutdownNow(); prefetchLoader.shutdownNow(); });
    }

    /**
     * The stage is shown before loadCurrent, so the scene is attached to a window when loadCurrent
     * reads its width and height for the preview bounds.
     */
    public void show() {
        stage.show();
        stage.setFullScreen(true);
        stage.requestFocus();
        loadCurrent();
        // When the semantic badges finish computing, the chips are refreshed for whichever image
        // is current at that moment, not the one that was current at the start.
        SemanticBadges.computeAsync(items, () ->
                Platform.runLater(() -> {
                    if (!items.isEmpty()) refreshAiChips(items.get(index));
                }));
    }

    /** Move to {@code target} and refresh. No-op when the list is empty or the target is out of range. */
    private void goTo(int target) {
        // Both guards make navigation stop at the ends: LEFT on the first image and RIGHT on the
        // last do nothing, with no wrap-around.
        if (items.isEmpty()) return;
        if (target < 0 || target >= items.size()) return;
        index = target;
        // Zoom and pan are reset directly rather than through setZoom, so no full-resolution or
        // RAW request fires for the image being left.
        zoom = 1;
        imageView.setScaleX(1);
        imageView.setScaleY(1);
        imageView.setTranslateX(0);
        imageView.setTranslateY(0);
        loadCurrent();
    }

    /** Builds the bottom thumbnail strip of fixed cells that updateFilmstrip() keeps filled. */
    private HBox buildFilmstrip() {
        // Creates all 13 cells once. Later navigation only re-targets, repaints or hides them, and
        // never adds or removes nodes.
        HBox box = new HBox(4);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(6, 8, 6, 8));
        box.setStyle("-fx-background-color: rgba(0,0,0,0.85);");
        // Example: with a thumbnail size of 120, each cell is 120×120, the thumbnail fits in 114,
        // and the strip is at least 140 high.
        box.setMinHeight(FILM_H + 20);
        // A zero minimum width lets the strip be narrower than its cells: it stays as wide as the
        // window, the centred cells past its edges are cut, and the current cell stays in the middle.
        box.setMinWidth(0);
        for (int i = 0; i < FILM_CELLS; i++) {
            final int cell = i;
            ImageView iv = new ImageView();
            iv.setPreserveRatio(true);
            // The thumbnail is fitted 6 px smaller than the cell, so it stays inside the 3 px
            // border rings.
            iv.setFitWidth(FILM_H - 6);
            iv.setFitHeight(FILM_H - 6);
            iv.setSmooth(true);
            filmViews[i] = iv;
            // corner color badge (bottom-right)
            Label col = new Label();
            col.setMouseTransparent(true);
            StackPane.setAlignment(col, Pos.BOTTOM_RIGHT);
            StackPane.setMargin(col, new Insets(0, 3, 4, 0));
            // corner star-rating badge (bottom-left) — ★ strip, drawn directly on the thumbnail
            Label stars = new Label();
            stars.setMouseTransparent(true);
            stars.setStyle(STAR_BADGE_STYLE);
            StackPane.setAlignment(stars, Pos.BOTTOM_LEFT);
            StackPane.setMargin(stars, new Insets(0, 0, 4, 3));
            filmColor[i] = col; filmStars[i] = stars;
            // fixed square cell so the selected frame doesn't jump as images load
            StackPane cellPane = new StackPane(iv, col, stars);
            cellPane.setMinSize(FILM_H, FILM_H);
            cellPane.setPrefSize(FILM_H, FILM_H);
            cellPane.setMaxSize(FILM_H, FILM_H);
            cellPane.setAlignment(Pos.CENTER);
            cellPane.setStyle("-fx-border-color: transparent; -fx-border-width: 3;");
            cellPane.setCursor(javafx.scene.Cursor.HAND);
            // Clicks on a hidden or not yet targeted cell (-1), or on the current image, are
            // ignored.
            cellPane.setOnMouseClicked(e -> {
                int target = filmTarget[cell];
                if (target >= 0 && target < items.size() && target != index) goTo(target);
            });
            filmCells[i] = cellPane;
            // Cells start untargeted until the first updateFilmstrip call fills them.
            filmTarget[i] = -1;
            box.getChildren().add(cellPane);
        }
        return box;
    }

    /** Re-centres the strip on {@link #index} and lazily loads any thumbnails not already cached. */
    private void updateFilmstrip() {
        if (filmstrip == null) return;
        // half is 6, so cell i shows item index-6+i. Example: at index 2, cells 0–3 would point at
        // -4…-1 and are hidden, and cell 8 shows item 4.
        int half = FILM_CELLS / 2;
        for (int i = 0; i < FILM_CELLS; i++) {
            int target = index - half + i;
            StackPane pane = filmCells[i];
            ImageView iv = filmViews[i];
            boolean selected = (i == half);
            if (target < 0 || target >= items.size()) {
                filmTarget[i] = -1;
                iv.setImage(null);
                pane.setStyle("");
                pane.setVisible(false);   // slot past the start/end of the list — hide it entirely, no border box
                setCellBadges(i, null);
                continue;
            }
            pane.setVisible(true);
            filmTarget[i] = target;
            FileItem item = items.get(target);
            // badges: corner star strip + color dot — filled from the store on every navigation
            setCellBadges(i, item);
            // Neighbours are drawn at half opacity, so the current image stands out.
            iv.setOpacity(selected ? 1.0 : 0.5);
            setCellBorder(pane, selected, item);
            Image cached = cachedThumbFor(item);
            iv.setImage(cached);   // null while loading → blank cell keeps its size thanks to fixed min/pref
            // Only local files get a thumbnail job. A non-local item with no key-cache hit stays
            // blank.
            if (cached == null && item.isLocal() && item.getLocalFile() != null) {
                final File f = item.getLocalFile();
                final int cellIdx = i;
                // Each navigation submits a job for every cache miss. Jobs for cells that have
                // since moved still decode, but their result is dropped by the filmTarget check.
                filmLoader.submit(() -> {
                    Image t = item.isVideo() ? ImageService.createVideoThumbnail(f) : ImageService.createThumbnail(f);
                    if (t != null) Platform.runLater(() -> {
                        if (filmTarget[cellIdx] == target) filmViews[cellIdx].setImage(t);
                    });
                });
            }
        }
    }

    /** Paints a filmstrip cell's corner badges (stars strip + color dot) from the stores; null = empty cell. */
    private void setCellBadges(int i, FileItem item) {
        Label stars = filmStars[i];
        Label col = filmColor[i];
        // A null item clears both badges; the hidden-cell path relies on this.
        if (item == null) { stars.setText(""); col.setText(""); return; }
        RatingsStore rs = RatingsStore.get();
        int s = rs.getStars(item);
        // Example: 3 stars gives "★★★", and 0 stars gives an empty badge.
        stars.setText(s > 0 ? "★".repeat(s) : "");
        RatingsStore.ColorLabel cl = rs.getColor(item);
        if (cl == RatingsStore.ColorLabel.NONE) { col.setText(""); }
        else { col.setText("●"); col.setStyle(COLOR_BADGE_BASE + cl.swatchHex() + ";"); }
    }

    /** Border style for a filmstrip cell: current-selection blue ring plus flag color ring. */
    private void setCellBorder(StackPane pane, boolean selected, FileItem item) {
        // The two comma-separated border values with insets 0 and 3 draw two rings: the outer one
        // for selection and the inner one for the flag. Directories never get a flag ring.
        String selectColor = selected ? "#0a84ff" : "transparent";
        String flagColor = "transparent";
        if (item != null && !item.isDirectory()) {
            RatingsStore.Flag f = RatingsStore.get().getFlag(item);
            flagColor = (f == RatingsStore.Flag.PICK) ? "#43a047" : (f == RatingsStore.Flag.REJECT) ? "#e53935" : "transparent";
        }
        // two nested rings: outer = selection, inner = flag
        pane.setStyle("-fx-border-color: " + selectColor + ", " + flagColor + "; " +
                "-fx-border-width: 3, 3; -fx-border-insets: 0, 3;");
    }

    /** Cached thumbnail lookup by the local file, then by the stable key. */
    private Image cachedThumbFor(FileItem item) {
        // The local-file cache is tried first; the StableKey lookup also covers items without a
        // local file.
        if (item.isLocal() && item.getLocalFile() != null) {
            Image hit = ImageService.cachedThumbnail(item.getLocalFile());
            if (hit != null) return hit;
        }
        return ImageService.cachedThumbnailByKey(com.sytera.cullstack.service.StableKey.of(item));
    }

    /**
     * Loads the current image off the FX thread, showing a cached thumbnail immediately and swapping
     * to better decodes as they become ready. Guarded by {@link #loadEpoch} so a late load for an image
     * the user has since moved away from is discarded. Also prefetches ±1 neighbours.
     */
    private void loadCurrent() {
        FileItem item = items.get(index);
        // The overlay is refreshed before any decode, so the name, position and chips change the
        // instant the user navigates.
        refreshMetadataOverlay();
        Image thumb = cachedThumbFor(item);
        // With no cached thumbnail, the previous image stays on screen until the background load
        // swaps in the new one.
        if (thumb != null) imageView.setImage(thumb);
        // While these are cleared, zooming requests nothing, because both maybeRequestFullRes and
        // maybeRequestRawDecode return on a null currentFile.
        currentFile = null;   // unknown until the background load resolves it
        currentFull = false;
        // Bumping the epoch invalidates every in-flight task for earlier images: current loads,
        // prefetches, full-resolution and RAW decodes.
        final int epoch = loadEpoch.incrementAndGet();
        // Preview bounds from the current scene size, clamped to 1280×800 … 2560×1600. Captured here
        // on the FX thread.
        final double sBoundW = Math.min(2560, Math.max(canvasW() > 0 ? canvasW() : 1920, 1280));
        final double sBoundH = Math.min(1600, Math.max(canvasH() > 0 ? canvasH() : 1080, 800));
        currentLoader.submit(() -> {
            // A load that went stale while waiting in the queue exits before resolving the file.
            if (epoch != loadEpoch.get()) return;
            File file = FileResolver.resolve(item);
            if (file == null) return;   // nothing to show
            // already cached (neighbour preload / revisit)? just swap, done.
            Cached hit = preloadGet(file);
            if (hit != null) {
                Platform.runLater(() -> {
                    if (epoch != loadEpoch.get()) return;
                    imageView.setImage(hit.img());
                    currentFile = file; currentFull = hit.full();
                });
                return;
            }
            if (isHugeSource(file)) {
                // Huge source: show a bounded glance marked NOT full, so zooming upgrades to the real
                // decode. Without a glance, fall back to the normal decode, which then counts as full.
                Image glance = boundedGlanceOf(file, sBoundW, sBoundH);
                // full is true only when the glance failed and the normal decode is used instead.
                boolean full = (glance == null);
                Image shown = glance != null ? glance : loadImageOf(file);
                if (shown == null) return;
                // Cached before posting to the UI, so the entry is there even if the user has
                // already moved on.
                preloadPut(file, shown, full);
                Platform.runLater(() -> {
                    if (epoch != loadEpoch.get()) return;
                    imageView.setImage(shown);
                    currentFile = file; currentFull = full;
                });
                return;
            }
            // Scaled preview first (upright non-video images only), then the full decode.
            Image glance = loadFastPreviewOf(file, sBoundW, sBoundH);
            boolean fastShown = glance != null;
            if (fastShown) {
                Platform.runLater(() -> {
                    if (epoch != loadEpoch.get()) return;
                    imageView.setImage(glance);
                    currentFile = file; currentFull = false;
                    // Marking this epoch stops a zoom during the preview window from submitting a
                    // duplicate full decode on the prefetch worker.
                    fullResRequestedEpoch = epoch;   // the full decode below already IS this one
                });
            }
            if (epoch != loadEpoch.get()) return;   // a newer load started while we glanced
            // The full decode runs on the current-image worker itself, so the next navigation's
            // load waits until this one finishes.
            Image full = loadImageOf(file);
            if (full == null) return;
            preloadPut(file, full, true);
            Platform.runLater(() -> {
                if (epoch != loadEpoch.get()) return;          // user has already moved on
                // Compared by identity with the preview this task posted; if something else, such
                // as a RAW decode, has replaced it, that image is kept.
                if (fastShown && imageView.getImage() != glance) return;   // something else replaced the preview
                imageView.setImage(full);
                currentFile = file; currentFull = true;
            });
        });
        // prefetch neighbours so the next ←/→ is instant
        preloadNeighbour(index - 1, sBoundW, sBoundH);
        preloadNeighbour(index + 1, sBoundW, sBoundH);
        // bound the cache: drop entries the GC already cleared, then everything if still too many
        if (preload.size() > 8) { preload.entrySet().removeIf(en -> en.getValue().get() == null); if (preload.size() > 8) preload.clear(); }
        // The filmstrip is re-centred last, after index and metadata are final.
        updateFilmstrip();
    }

    /** Background-prefetches a neighbour into the shared {@link #preload} cache (no UI). */
    private void preloadNeighbour(int target, double maxW, double maxH) {
        // No prefetch is made past either end of the list.
        if (target < 0 || target >= items.size()) return;
        FileItem item = items.get(target);
        // The epoch captured here is the one loadCurrent has just bumped, so the prefetch is tied
        // to the image being opened.
        int epoch = loadEpoch.get();   // skip if the user has already moved on
        prefetchLoader.submit(() -> {
            if (epoch != loadEpoch.get()) return;
            File f = FileResolver.resolve(item);
            // Nothing is decoded when the file cannot be resolved or is already cached.
            if (f == null || preloadGet(f) != null) return;
            if (epoch != loadEpoch.get()) return;   // moved on while resolving
            if (isHugeSource(f)) {
                // bounded glance, never a giant full decode speculatively
                Image t = boundedGlanceOf(f, maxW, maxH);
                // Stored as not full, so zooming into it later upgrades to a real decode.
                if (t != null) preloadPut(f, t, false);
                return;
            }
            // preloadPut ignores a null decode, so a failed prefetch leaves no entry.
            preloadPut(f, loadImageOf(f), true);
        });
    }

    /** True for a non-video source above {@link #HUGE_SOURCE_PIXELS}, or an ImageIO-only format over 4096 px on a side. */
    private static boolean isHugeSource(File file) {
        // Videos never take the huge-source path.
        if (ImageService.isVideoFile(file)) return false;
        int[] dim = ImageService.sourceDimensions(file);
        // When the dimensions are unknown or non-positive, the file is treated as a normal source.
        if (dim == null || dim[0] <= 0 || dim[1] <= 0) return false;
        // The long cast keeps the product from overflowing int. Example: 8000×6000 = 48,000,000 is
        // huge; 6000×4000 = 24,000,000 is not, unless the format is ImageIO-only, where 6000 >
        // 4096 makes it huge.
        if ((long) dim[0] * dim[1] > HUGE_SOURCE_PIXELS) return true;
        return ImageService.isImageIoOnlyFormat(file)
                && (dim[0] > 4096 || dim[1] > 4096);
    }

    /**
     * The quick scaled on-screen preview. Returns {@code null} when the full decode should be shown
     * at once instead: a video, or an image whose EXIF orientation is not upright.
     */
    private Image loadFastPreviewOf(File file, double maxW, double maxH) {
        if (ImageService.isVideoFile(file)) return null;
        // Any orientation value other than 1 skips the preview.
        if (ImageService.readExifOrientation(file) != 1) return null;   // rotated → skip the preview, go straight to the full decode
        // The preview is scaled to the same screen bounds that loadCurrent computed.
        return ImageService.loadImageScaled(file, maxW, maxH);
    }

    /** Full decode: a poster frame for video, a 4096-bounded native decode for ImageIO-only formats, else the plain image. */
    private Image loadImageOf(File file) {
        // For a video, the full decode is its poster frame.
        if (ImageService.isVideoFile(file)) {
            return ImageService.createVideoThumbnail(file);
        }
        if (ImageService.isImageIoOnlyFormat(file)) {
            // An ImageIO-only format is decoded natively, capped at 4096×4096; when that returns
            // null, the plain loadImage is used instead.
            Image decoded = ImageService.loadImageBoundedUprightNative(file, 4096, 4096);
            if (decoded != null) return decoded;
        }
        return ImageService.loadImage(file);
    }

    /** A bounded, orientation-correct decode for a huge source. */
    private Image boundedGlanceOf(File file, double maxW, double maxH) {
        // ImageIO-only formats use the native bounded decoder, and all others use the standard
        // bounded decoder; both yield an upright image.
        if (ImageService.isImageIoOnlyFormat(file))
            return ImageService.loadImageBoundedUprightNative(file, maxW, maxH);
        return ImageService.loadImageBoundedUpright(file, maxW, maxH);
    }

    /**
     * These return 0 while the image view has no scene, and loadCurrent replaces 0 with 1920×1080.
     */
    private double canvasW() { return imageView.getScene() != null ? imageView.getScene().getWidth() : 0; }
    private double canvasH() { return imageView.getScene() != null ? imageView.getScene().getHeight() : 0; }

    /**
     * Called after every edit and navigation. It repaints only the centre filmstrip cell; the
     * other cells update on the next updateFilmstrip.
     */
    private void refreshMetadataOverlay() {
        FileItem item = items.get(index);
        filenameLabel.setText(item.getName());
        // Example: index 0 of 20 items is passed as 1 and 20, so the position shown is 1-based.
        positionLabel.setText(Messages.t("culling.position", index + 1, items.size()));
        // keep the centre filmstrip cell's badges and border in sync with the current image
        if (filmstrip != null) { int half = FILM_CELLS / 2; setCellBadges(half, item); setCellBorder(filmCells[half], true, item); }
        refreshTagChips(item);
        refreshAiChips(item);
    }

    /** Applied-tag chips — a colored dot plus the tag name for each tag on the file. */
    private void refreshTagChips(FileItem item) {
        // Rebuilt from scratch on each call; directories end with no chips.
        tagChips.getChildren().clear();
        if (item == null || item.isDirectory()) return;
        for (RatingsStore.Tag tg : RatingsStore.get().tagsForFile(item)) {
            javafx.scene.shape.Circle dot = new javafx.scene.shape.Circle(3.5);
            // Color.web throws on a malformed or null color string, and the catch falls back to a
            // grey dot, so one bad tag cannot break the row.
            try { dot.setFill(Color.web(tg.color())); }
            catch (Exception ignore) { dot.setFill(Color.web("#9e9e9e")); }
            Label name = new Label(tg.name());
            name.setStyle("-fx-text-fill:white; -fx-font-size:0.75em;");
            HBox chip = new HBox(5, dot, name);
            chip.setAlignment(Pos.CENTER);
            chip.setStyle("-fx-background-color:rgba(255,255,255,0.16); -fx-padding:2 8 2 7; "
                    + "-fx-background-radius:9;");
            tagChips.getChildren().add(chip);
        }
    }

    /** AI indicator chips: closed eyes, explicit content, face/person counts, AI-generated, semantic phrases. */
    private void refreshAiChips(FileItem item) {
        aiChips.getChildren().clear();
        // The row stays empty for non-images, when AI detection is off, or when the user has
        // hidden the chips.
        if (item == null || !item.isImage() || !AppPreferences.isAiDetectionEnabled()
                || !AppPreferences.isCullAiChipsVisible()) return;
        EyeStateCache.Result eyes = EyeStateCache.get(item);
        // Either closed verdict shows the same chip.
        if (eyes == EyeStateCache.Result.ANY_CLOSED || eyes == EyeStateCache.Result.BOTH_CLOSED) {
            addChip("\ud83d\udc41", "#e0a800", "culling.ai.eyes");
        }
        float nsfw = NSFWCache.get(item);
        // A negative score never shows a chip. Example: a threshold of 80% becomes 0.8, so a score
        // of 0.85 shows the chip.
        if (nsfw >= 0.0f && nsfw >= AppPreferences.getNsfwThresholdPct() / 100.0f) {
            addChip("\u26a0", "#c62828", "culling.ai.explicit");
        }
        int faces = FaceCountCache.get(item);
        if (faces > 0) {
            addChip("\ud83d\ude42 " + faces, "#546e7a", "culling.ai.faces");
        }
        int people = PersonCountCache.get(item);
        // The people chip appears only when its count differs from the face count. Example: 2
        // faces and 3 people give both chips, while 2 and 2 give only the faces chip.
        if (people > 0 && people != faces) {
            addChip("\ud83e\uddcd " + people, "#546e7a", "culling.ai.people");
        }
        // a manual override wins; otherwise ask the prompt metadata, which may call back once known
        Boolean override = AiGenOverride.get(item);
        // A manual override wins. Otherwise the callback, once the metadata is known, re-runs this
        // method only if the same item object is still current.
        Boolean likelyAi = override != null ? override
                : PromptMetadata.isLikelyAiIfKnown(item.getLocalFile(), item.getSize(), item.getLastModified(),
                        () -> Platform.runLater(() -> {
                            if (index < items.size() && items.get(index) == item) refreshAiChips(item);
                        }));
        // A null result means not yet known, and no chip is shown.
        if (Boolean.TRUE.equals(likelyAi)) {
            addChip("\u2726 AI", "#9c27b0", "culling.ai.generated");
        }
        for (String phrase : SemanticBadges.badgesFor(item)) {
            addChip("\u2728 " + phrase, "#00838f", "culling.ai.phrase");
        }
    }

    /** A — show/hide the AI indicator chips. */
    private void toggleAiChips() {
        // The flag is stored in AppPreferences, which refreshAiChips and refreshHints both read.
        boolean visible = !AppPreferences.isCullAiChipsVisible();
        AppPreferences.setCullAiChipsVisible(visible);
        toast(Messages.t(visible ? "culling.ai.chips_on" : "culling.ai.chips_off"));
        refreshAiChips(items.isEmpty() ? null : items.get(index));
        refreshHints();
    }

    /** Key hints, plus a note on how to bring the chips back while they are hidden. */
    private void refreshHints() {
        // Rebuilt from the base text each time, so the hidden-chips note is never appended twice.
        String hints = Messages.t("culling.hints");
        if (!AppPreferences.isCullAiChipsVisible()) {
            hints = hints + "      " + Messages.t("culling.ai.chips_hidden_hint");
        }
        hintsLabel.setText(hints);
    }

    /** Slot index for a number-row/numpad 1…9 key, 0 for anything else. */
    private static int tagSlot(KeyCode code) {
        // Shares its key mapping with the rating and color keys, but is only reached while the
        // shortcut modifier is held.
        return switch (code) {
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

    /** ⌘1…⌘9 — toggle the N-th tag on the current image, undoably; an empty slot only shows a toast. */
    private void quickTag(int slot) {
        if (items.isEmpty()) return;
        FileItem item = items.get(index);
        if (item == null || item.isDirectory()) return;
        // Quick-tagging is gated by the license.
        if (!com.sytera.cullstack.license.FeatureGate.tags()) {
            toast(Messages.t("culling.tag.locked")); return;
        }
        RatingsStore store = RatingsStore.get();
        List<RatingsStore.Tag> tags = store.allTags();
        // Slots are 1-based. Example: with 3 tags, slot 5 shows the empty-slot toast, and slot 2
        // uses tags.get(1).
        if (slot > tags.size()) {
            toast(Messages.t("culling.tag.empty_slot", slot)); return;
        }
        RatingsStore.Tag t = tags.get(slot - 1);
        // Whether the file already has the tag is decided once, here; the command closures capture
        // it, so redo repeats the same direction.
        boolean had = store.tagsForFile(item).stream().anyMatch(x -> x.id() == t.id());
        // The store is changed only through the command passed to UndoStack.push; no direct store
        // call follows.
        UndoStack.get().push(new UndoStack.Command(
                () -> { if (had) store.removeTagFromFile(item, t.id()); else store.addTagToFile(item, t.id()); },
                () -> { if (had) store.addTagToFile(item, t.id()); else store.removeTagFromFile(item, t.id()); },
                (had ? "Untag " : "Tag ") + item.getName() + " " + t.name()));
        // The toast reflects the direction chosen above: removed when the tag was present, added
        // otherwise.
        toast(Messages.t(had ? "culling.tag.removed" : "culling.tag.added", t.name()));
        refreshMetadataOverlay();
    }

    /**
     * Replaces any earlier handler; passing null turns the T key back into a no-op.
     */
    public void setTagsHandler(java.util.function.Consumer<List<FileItem>> handler) {
        this.tagsHandler = handler;
    }

    /** T — hands the current image to the tags handler. */
    private void openTagsForCurrent() {
        if (tagsHandler == null || items.isEmpty()) return;
        FileItem item = items.get(index);
        if (item == null || item.isDirectory()) return;
        // The handler always receives a one-element list holding the current item.
        tagsHandler.accept(List.of(item));
        // The overlay is repainted after the handler returns, so any tag change it made
        // synchronously shows at once.
        refreshMetadataOverlay();
    }

    /**
     * E — correct the closed-eye detection for the current image, undoably. An existing override is
     * cleared; otherwise a closed verdict is overridden to open and any other verdict to closed.
     */
    private void toggleEyeCorrection() {
        if (items.isEmpty()) return;
        FileItem item = items.get(index);
        // Eye corrections apply only to images, the same gate as the AI chips.
        if (item == null || !item.isImage()) return;
        EyeStateCache.Result current =
                EyeStateCache.get(item);
        final EyeStateCache.Result newResult;
        final String messageKey;
        final boolean hadOverride = EyeStateCache.isOverridden(item);
        // A second E on a corrected image clears the correction instead of flipping it again.
        if (hadOverride) {
            // clear the override → fall back to the automatic verdict
            newResult      = null;
            messageKey     = "culling.correct.cleared";
        } else {
            // Example: with no override and an automatic BOTH_CLOSED verdict, the override becomes
            // ALL_OPEN; any verdict other than ANY_CLOSED or BOTH_CLOSED becomes ANY_CLOSED.
            final boolean nowClosed = (current == EyeStateCache.Result.ANY_CLOSED
                    || current == EyeStateCache.Result.BOTH_CLOSED);
            newResult      = nowClosed ? EyeStateCache.Result.ALL_OPEN
                                       : EyeStateCache.Result.ANY_CLOSED;
            messageKey     = nowClosed ? "culling.correct.eyes_open"
                                       : "culling.correct.eyes_closed";
        }
        // Undo restores the value read before the change when an override existed, and otherwise
        // passes null to override.
        final EyeStateCache.Result prevOverride = hadOverride ? current : null;
        UndoStack.get().push(new UndoStack.Command(
                () -> EyeStateCache.override(item, newResult),
                () -> EyeStateCache.override(item, prevOverride),
                "Correct closed-eye detection on " + item.getName()));
        toast(Messages.t(messageKey));
        refreshMetadataOverlay();
    }

    /** Brief feedback text in the top bar that hides itself after 1.6 s. */
    private void toast(String message) {
        // A repeated toast replaces the text and restarts the 1.6 s countdown from zero.
        toastLabel.setText(message);
        toastLabel.setVisible(true);
        if (toastTimer != null) toastTimer.stop();
        toastTimer = new javafx.animation.PauseTransition(javafx.util.Duration.seconds(1.6));
        toastTimer.setOnFinished(e -> toastLabel.setVisible(false));
        toastTimer.play();
    }

    /** Adds one AI-indicator chip — a small colored pill, detail in the tooltip. */
    private void addChip(String text, String color, String tooltipKey) {
        // The color is placed straight into the inline style, so it must be a valid CSS color
        // string.
        Label chip = new Label(text);
        chip.setStyle("-fx-background-color:" + color + "; -fx-text-fill:white; -fx-font-size:0.75em; "
                + "-fx-padding:1 6 1 6; -fx-background-radius:8;");
        javafx.scene.control.Tooltip.install(chip, new javafx.scene.control.Tooltip(Messages.t(tooltipKey)));
        aiChips.getChildren().add(chip);
    }

    // ---------- actions ----------

    private void rate(int stars) {
        // Directories are ignored for ratings, as for flags, colors and tags.
        FileItem item = items.get(index);
        if (item == null || item.isDirectory()) return;
        RatingsStore store = RatingsStore.get();
        int prev = store.getStars(item);
        // Setting the rating the item already has pushes no command, so the undo history has no
        // empty steps.
        if (prev == stars) return;
        UndoStack.get().push(new UndoStack.Command(
                () -> store.setStars(item, stars),
                () -> store.setStars(item, prev),
                "Rate " + item.getName() + " to " + stars + "★"));
        refreshMetadataOverlay();
    }

    /**
     * Example: on the last item nothing happens; on any other item, with auto-advance on and Shift
     * up, it moves one forward.
     */
    private void maybeAdvance(boolean shift) {
        if (autoAdvance && !shift && index < items.size() - 1) goTo(index + 1);
    }

    private void toggleAutoAdvance() {
        autoAdvance = !autoAdvance;
        updateAdvanceIndicator();
    }

    /**
     * Green means auto-advance is on and dark grey means off.
     */
    private void updateAdvanceIndicator() {
        advanceLabel.setText("»");
        advanceLabel.setStyle("-fx-font-size: 1.1em; -fx-font-weight: bold; -fx-text-fill: "
                + (autoAdvance ? "#43a047" : "#555") + ";");
    }

    /**
     * Pressing P on an already picked image does nothing; it does not toggle the flag off. U
     * clears it.
     */
    private void setFlag(RatingsStore.Flag flag) {
        FileItem item = items.get(index);
        if (item == null || item.isDirectory()) return;
        RatingsStore store = RatingsStore.get();
        RatingsStore.Flag prev = store.getFlag(item);
        if (prev == flag) return;
        UndoStack.get().push(new UndoStack.Command(
                () -> store.setFlag(item, flag),
                () -> store.setFlag(item, prev),
                "Flag " + item.getName()));
        refreshMetadataOverlay();
    }

    private void clearFlag() {
        FileItem item = items.get(index);
        if (item == null || item.isDirectory()) return;
        RatingsStore store = RatingsStore.get();
        RatingsStore.Flag prev = store.getFlag(item);
        // An image with no flag produces no undo entry.
        if (prev == RatingsStore.Flag.NONE) return;
        UndoStack.get().push(new UndoStack.Command(
                () -> store.setFlag(item, RatingsStore.Flag.NONE),
                () -> store.setFlag(item, prev),
                "Clear flag on " + item.getName()));
        refreshMetadataOverlay();
    }

    private void setColor(RatingsStore.ColorLabel color) {
        FileItem item = items.get(index);
        if (item == null || item.isDirectory()) return;
        RatingsStore store = RatingsStore.get();
        RatingsStore.ColorLabel prev = store.getColor(item);
        // Choosing the current color again is a no-op, and the back-quote key on an unlabelled
        // image is a no-op too.
        if (prev == color) return;
        UndoStack.get().push(new UndoStack.Command(
                () -> store.setColor(item, color),
                () -> store.setColor(item, prev),
                (color == RatingsStore.ColorLabel.NONE ? "Clear color on " : "Set color " + color + " on ") + item.getName()));
        refreshMetadataOverlay();
    }

    /**
     * The value is not clamped here; every caller clamps to 0.2…20 itself.
     */
    private void setZoom(double value) {
        zoom = value;
        imageView.setScaleX(value);
        imageView.setScaleY(value);
        // At or below fit, the pan is cleared so the image is re-centred; above fit, both upgrade
        // checks run, and each fires at most once per epoch.
        if (value <= 1.0) {
            imageView.setTranslateX(0);
            imageView.setTranslateY(0);
        } else {
            maybeRequestFullRes();
            maybeRequestRawDecode();
        }
    }

    /**
     * Camera-RAW → full-resolution decode on zoom-in, when {@code RawDecoder.shouldDecode} says the
     * shown image is worth replacing. Runs in the background, once per image, and is swapped in only
     * if the user is still on the same image and the shown image hasn't changed meanwhile.
     */
    private void maybeRequestRawDecode() {
        // Does nothing while the current file is still unresolved.
        if (currentFile == null) return;
        Image shownImg = imageView.getImage();
        // Passes the shown image's pixel size, or 0×0 when nothing is shown, so
        // RawDecoder.shouldDecode can judge whether a decode is worth it.
        if (!com.sytera.cullstack.service.RawDecoder.shouldDecode(currentFile,
                shownImg == null ? 0 : (int) shownImg.getWidth(), shownImg == null ? 0 : (int) shownImg.getHeight())) return;
        int epoch = loadEpoch.get();
        // Later zoom steps on the same image return here without submitting again.
        if (rawDecodeRequestedEpoch == epoch) return;   // one-shot per image
        rawDecodeRequestedEpoch = epoch;
        final File raw = currentFile;
        // Captured at submit time for the identity check before the swap.
        final Image shown = imageView.getImage();       // abort the swap if the shown image changed
        rawBusy.setVisible(true);
        // Runs on the prefetch worker, so it waits behind any queued neighbour prefetches.
        prefetchLoader.submit(() -> {
            try {
            if (epoch != loadEpoch.get()) return;
            java.awt.image.BufferedImage full = com.sytera.cullstack.service.RawDecoder.decodeFull(raw);
            if (full == null || epoch != loadEpoch.get()) return;
            // The AWT-to-FX conversion happens on the worker, so only the swap itself runs on the
            // FX thread.
            WritableImage fx = SwingFXUtils.toFXImage(full, null);
            Platform.runLater(() -> {
                if (epoch != loadEpoch.get()) return;
                // If a full-resolution decode or navigation has replaced the image in the
                // meantime, the RAW result is discarded.
                if (imageView.getImage() != shown) return;   // user has moved on
                imageView.setImage(fx);
            });
            } finally {
                // spinner off however we left (success, no result, epoch-stale) — never a stuck busy UI
                Platform.runLater(() -> rawBusy.setVisible(false));
            }
        });
    }

    /**
     * When the user zooms into a preview, upgrade to the full-resolution decode in the background and
     * swap it in. Guarded by {@link #loadEpoch} so a slow decode never paints over an image the user
     * has already navigated to. A no-op once {@link #currentFull} is true; requested at most once per image.
     */
    private void maybeRequestFullRes() {
        // Does nothing once the shown image is already a full decode or the file is not yet
        // resolved.
        if (currentFull || currentFile == null) return;
        final int epoch = loadEpoch.get();
        if (fullResRequestedEpoch == epoch) return;   // already requested for this image
        // Set before submitting, so that rapid zoom steps queue only one decode.
        fullResRequestedEpoch = epoch;
        final File file = currentFile;
        prefetchLoader.submit(() -> {
            if (epoch != loadEpoch.get()) return;
            Image full = loadImageOf(file);
            if (full == null) return;
            // Cached as full, so revisiting this image shows the full decode at once and never
            // re-requests it.
            preloadPut(file, full, true);
            Platform.runLater(() -> {
                if (epoch != loadEpoch.get()) return;
                // Only the epoch is checked here, not whether the shown image changed.
                imageView.setImage(full);
                // currentFile already names this file, so only the full flag needs updating.
                currentFull = true;
            });
        });
    }
}
