/*
 * Shows one image at a time from a shared list of items, letting the user zoom, pan, page, rate,
 * flag, colour-label, rotate, crop and delete. Each load decodes on the executor and hands its
 * result back through Platform.runLater; loadEpoch makes sure only the newest load's callbacks
 * reach the screen. Zoom and pan live in zoom, baseW/baseH and imgX/imgY, which set the
 * ImageView's fit size and position inside a clipped Pane. Mouse, trackpad and keyboard input all
 * feed navigate, zoomAt and the undoable rating commands. Crop mode swaps in a toolbar and an
 * overlay, then sends a normalised region to the edit service. The host supplies callbacks for
 * delete, copy, move and duplicate, for hand-off to the video viewer and for edit notifications.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageEditService;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.service.RawDecoder;
import com.sytera.cullstack.service.RemoteBackends;
import com.sytera.cullstack.service.UndoStack;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Debug;
import com.sytera.cullstack.util.Messages;

import java.awt.Desktop;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full-screen single-image viewer with pan/zoom, navigation, and keyboard controls.
 * Manages overlay window lifecycle (open/close).
 */
public final class FullImageViewer {

    private static final Logger log = LoggerFactory.getLogger(FullImageViewer.class);

    /**
     * Owning window: its title follows the current file, and its scene cursor is hidden and
     * restored along with the control bar.
     */
    private final Stage stage;
    /**
     * Run by the close button, and by deletion when no image is left to show.
     */
    private final Runnable onCloseRequest;

    /**
     * The BorderPane handed out by getRoot; it also holds keyboard focus so the key filter
     * receives presses.
     */
    private BorderPane contentRoot;

    /**
     * Its fitWidth/fitHeight are always baseW/baseH times zoom, and its layout position is
     * imgX/imgY; only the zoom and layout helpers below change them.
     */
    private final ImageView       imageView;
    /** Loading spinner shown while an image loads. */
    private final javafx.scene.control.ProgressIndicator spinner = new javafx.scene.control.ProgressIndicator();
    /** Shows {@link #spinner} only after a brief delay, so fast loads never flash it. */
    private final javafx.animation.PauseTransition spinnerDelay = new javafx.animation.PauseTransition(javafx.util.Duration.millis(250));
    /** Fixed-size canvas that clips the image; zoom/pan operate inside this space. */
    private final Pane            canvas;
    /**
     * Shows the file info returned by the image service, or status text while loading, rotating or
     * cropping, and on failure.
     */
    private final Label           infoLabel;
    /** Small overlay badge shown on the photo while slideshow playback runs. */
    private Label                 slideshowBadge;
    /** Drives auto-advance while {@link #slideshowBadge} is visible. */
    private javafx.animation.Timeline slideshowTimer;

    /**
     * Kept by reference, not copied: advancePastDeleted removes entries and rotate/crop may
     * replace one, so anyone holding the same list sees those changes.
     */
    private final java.util.List<FileItem> items;
    /**
     * Index into items of the entry on screen, kept in a one-element array; navigation, slideshow,
     * deletion and edits all read and write slot 0.
     */
    private final int[]                    currentIndex;  // [0]
    /**
     * Runs decodes, rotations and crops off the FX thread; every UI change from those tasks goes
     * back through Platform.runLater.
     */
    private final java.util.concurrent.ExecutorService executor;
    /**
     * Deletes the item; the Runnable it receives calls advancePastDeleted for that item, so the
     * viewer only moves on when the host runs it.
     */
    private final java.util.function.BiConsumer<FileItem, Runnable> onDelete;
    /**
     * Context-menu actions; each receives the item current at the moment the menu entry is chosen.
     */
    private final java.util.function.Consumer<FileItem>             onCopy;
    private final java.util.function.Consumer<FileItem>             onCopyTo;
    private final java.util.function.Consumer<FileItem>             onMove;
    private final java.util.function.Consumer<FileItem>             onDuplicate;

    /** Installed by the host window: route a navigation landing on a VIDEO to the video viewer. */
    private java.util.function.BiConsumer<java.util.List<FileItem>, Integer> mediaNavigator;
    /**
     * With no navigator installed, paging onto a video does nothing and the current photo stays on
     * screen.
     */
    public void setMediaNavigator(java.util.function.BiConsumer<java.util.List<FileItem>, Integer> n) { this.mediaNavigator = n; }

    /** Called when a rotate/crop saved its result back into the file. */
    private Runnable onEdit;
    /**
     * Runs on the FX thread after a rotate or crop has saved, right after the reload of the edited
     * image starts.
     */
    public void setOnEdit(Runnable onEdit) { this.onEdit = onEdit; }

    /** Creates a "working…" activity for long edits; may return null. Called on
     *  the FX thread. */
    private java.util.function.Function<String, BackgroundActivity> activityFactory;
    /**
     * May be left unset or return null; rotateCurrent then runs without any progress activity.
     */
    public void setActivityFactory(java.util.function.Function<String, BackgroundActivity> f) { this.activityFactory = f; }

    // ── Load epoch — incremented on every loadImage call ─────────────
    // A background Platform.runLater only applies its result when the epoch
    // still matches, so a superseded (slower) load can't overwrite a newer one.
    private final AtomicInteger loadEpoch = new AtomicInteger(0);

    // ── Zoom / pan state ──────────────────────────────────────────────
    private static final double MIN_ZOOM  = 1.0;
    /**
     * Zoom multiplies the fit size, so 8 draws the image at eight times its fit-to-canvas width
     * and height.
     */
    private static final double MAX_ZOOM  = 8.0;
    /**
     * One wheel notch or key press multiplies or divides zoom by 1.12; starting at 1.0, the 19th
     * step in gives about 8.6, which is clamped to 8.
     */
    private static final double ZOOM_STEP = 1.12;

    /**
     * Always between MIN_ZOOM and MAX_ZOOM; MIN_ZOOM means fitted and centred, and most input
     * paths check zoom > MIN_ZOOM to decide between panning and navigating.
     */
    private double zoom    = MIN_ZOOM;
    /**
     * baseW stays 0 until an image has been fitted to a canvas of positive size; scroll, pinch,
     * zoomAt and crop all treat 0 as not ready yet.
     */
    private double baseW   = 0;   // ImageView fitWidth  at zoom = 1
    private double baseH   = 0;   // ImageView fitHeight at zoom = 1
    /**
     * Canvas coordinates of the image's top-left corner; they go negative when a zoomed image is
     * shifted left or up past the canvas edge.
     */
    private double imgX    = 0;   // ImageView layoutX
    private double imgY    = 0;   // ImageView layoutY

    // ── Full-resolution follow-up ─────────────────────────────────────
    // When browsing used a downscaled decode, the native-resolution pixels are
    // decoded in the background and swapped in once the user zooms in.
    private File   pendingFullFile;
    private Image pendingFullPreview;     // preview still shown (swap guard)
    /**
     * Epoch of the load that armed the upgrade; ensureFullResolution refuses to start once
     * loadEpoch has moved past it.
     */
    private int            pendingFullEpoch = -1;
    /**
     * Cleared by the final stage of every load, so each image gets at most one full-resolution
     * upgrade.
     */
    private boolean        fullRequested;                    // upgrade launched for this image

    // ── Drag-to-pan state ─────────────────────────────────────────────
    private double dragStartX, dragStartY;
    /**
     * Pointer and image position captured on press; each drag event sets the position to start
     * plus total travel, instead of adding per-event deltas.
     */
    private double dragStartImgX, dragStartImgY;

    // ── Trackpad gesture discrimination ──────────────────────────────────
    //
    // A two-finger swipe can produce scroll and zoom events together. Once a
    // gesture scrolls, zoom is ignored for the rest of it; once a pinch commits,
    // scrolling is ignored. After a swipe fires, further zoom events of the same
    // gesture are ignored too.
    private static final double SWIPE_PX  = 80.0;   // minimum swipe travel (px) to trigger navigation
    /**
     * Any factor between 0.995 and 1.005 is dropped before the rest of the gesture logic runs.
     */
    private static final double ZOOM_NOISE   = 0.005;  // dead-zone: ignore tracker jitter only
    /**
     * Example: stray factors of 1.03, 1.03 and 1.03 multiply to about 1.093, still below the
     * threshold; a fourth brings it to about 1.126, which is applied as a single zoom.
     */
    private static final double ZOOM_COMMIT  = 0.10;   // cumulative factor threshold to commit pinch

    /**
     * True between scroll-started and scroll-finished; a scroll event arriving outside that window
     * is handled as a mouse-wheel notch.
     */
    private boolean inTrackpadGesture = false;
    /**
     * Set only by a zoom-started that arrives outside a scroll sequence; while set, each pinch
     * factor is applied directly without the commit threshold.
     */
    private boolean inZoomGesture     = false;   // inside zoom-started…zoom-finished window
    /**
     * Set by the first trackpad scroll of a gesture; after that, pinch events of the same gesture
     * are dropped.
     */
    private boolean gestureScrollMode = false;
    /**
     * Scroll travel summed over a gesture at fit zoom and compared with SWIPE_PX to detect a
     * swipe.
     */
    private double  swipeAccumX       = 0;
    private double  swipeAccumY       = 0;
    /**
     * Allows one navigation per gesture, however far the fingers keep travelling.
     */
    private boolean swipeFiredThisGesture = false;
    /**
     * Set once a pinch has zoomed; the rest of the gesture's scroll events are then consumed
     * without panning or swiping.
     */
    private boolean gestureLockedToZoom   = false;  // a confident pinch fired this gesture
    // Accumulates ZOOM events until cumulative factor crosses ZOOM_COMMIT —
    // accidental scroll+zoom mixes stay well below that threshold.
    private double  pendingZoom = 1.0;

    // ── Crop mode overlay state ───────────────────────────────────────────
    private boolean   cropActive = false;
    private Pane      cropOverlay;
    private Rectangle cropRect;
    private Rectangle cropDimTop, cropDimBottom, cropDimLeft, cropDimRight;
    private Line      cropH1, cropH2, cropV1, cropV2;
    /**
     * Eight resize handles numbered clockwise from the top-left corner; the index decides which
     * edges a drag moves and how the aspect lock anchors.
     */
    private Rectangle[] cropHandles = new Rectangle[8];
    private HBox      cropToolbar;

    // Two control bars share the same container (bottomBar). The normal bar has
    // navigation + rotate/crop/fullscreen/close. The toolbar is shown ONLY in crop mode.
    private HBox      normalControls;

    // The whole bottom bar (controls + info label) used for hover-based visibility.
    private VBox      bottomBar;

    /**
     * Shows the crop size in source-image pixels; refreshed on every overlay layout.
     */
    private Label     cropDimsLabel;
    /**
     * Restarted by mouse activity; when it runs out the bar fades away unless it is hovered or
     * crop mode is on.
     */
    private javafx.animation.PauseTransition barIdleTimer;
    /**
     * Only one fade runs at a time; fadeBar stops the previous one before it starts another.
     */
    private javafx.animation.FadeTransition barFade;
    /**
     * True while the pointer is over the bar, which keeps hideBar from hiding it.
     */
    private boolean barHovered;
    /**
     * Lists the crop presets; its value decides both the aspect lock while dragging and the output
     * size when the crop is applied.
     */
    private javafx.scene.control.ComboBox<CropPreset> cropAspectBox;

    // Crop handle drag state
    private double cropDragStartX, cropDragStartY;
    /**
     * Pointer position and crop rect captured at press; handle and move drags compute from these,
     * and corner aspect fitting uses them to keep the opposite corner still.
     */
    private double cropDragStartRectX, cropDragStartRectY, cropDragStartRectW, cropDragStartRectH;
    /**
     * Handles are centred on the rect's corners and edge midpoints, so half of each handle lies
     * outside the rect.
     */
    private static final double HANDLE_SIZE = 10;

    /**
     * Builds the scene graph, wires all input and then starts loading the image at startIndex.
     * startIndex must be a valid index, because loadImage reads that entry at once.
     */
    public FullImageViewer(java.util.List<FileItem> items,
                           int startIndex,
                           Stage stage,
                           Runnable onCloseRequest,
                           java.util.concurrent.ExecutorService executor,
                           java.util.function.BiConsumer<FileItem, Runnable> onDelete,
                           java.util.function.Consumer<FileItem> onCopy,
                           java.util.function.Consumer<FileItem> onCopyTo,
                           java.util.function.Consumer<FileItem> onMove,
                           java.util.function.Consumer<FileItem> onDuplicate) {

        this.items         = items;
        // Boxed in an array so lambdas and helpers can share and update the same slot.
        this.currentIndex  = new int[]{startIndex};
        this.stage         = stage;
        this.onCloseRequest = onCloseRequest;
        this.executor        = executor;
        this.onDelete        = onDelete;
        this.onCopy          = onCopy;
        this.onCopyTo        = onCopyTo;
        this.onMove          = onMove;
        this.onDuplicate     = onDuplicate;

        stage.setTitle(Messages.t("viewer.image.title"));

        // ── ImageView ─────────────────────────────────────────────────
        imageView = new ImageView();
        // With preserveRatio on, fitWidth and fitHeight act as bounds; baseW/baseH already have
        // the image's aspect, so the drawn size equals them exactly.
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);

        // ── Canvas: fixed-size Pane that clips the image ───────────────
        // Using a Pane (not BorderPane) so fitWidth/relocate/layoutX/layoutY
        // are never overridden by the layout engine.  The clip ensures zoomed
        // images never paint over the info bar below.
        canvas = new Pane(imageView);
        canvas.setStyle("-fx-background-color: black;");
        // Bound to the canvas size so the clip follows every resize without extra code.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(canvas.widthProperty());
        clip.heightProperty().bind(canvas.heightProperty());
        canvas.setClip(clip);

        // Each change in width or height refits the base size and either re-centres or re-clamps
        // the image; see onCanvasResized.
        canvas.widthProperty().addListener((obs, o, n) -> onCanvasResized());
        canvas.heightProperty().addListener((obs, o, n) -> onCanvasResized());

        // ── Bottom bar ────────────────────────────────────────────────
        // Normal controls: navigation + rotate/crop + window controls.

        Button prevBtn  = barBtn("⏮", Messages.t("viewer.image.prev_tooltip"));
        Button nextBtn  = barBtn("⏭", Messages.t("viewer.image.next_tooltip"));
        // Buttons step one entry without wrapping, just like the arrow keys.
        prevBtn.setOnAction(e -> navigate(-1));
        nextBtn.setOnAction(e -> navigate(+1));

        Button rotCcw = barBtn("↺", Messages.t("viewer.image.rotate_left_tooltip"));
        Button rotCw  = barBtn("↻", Messages.t("viewer.image.rotate_right_tooltip"));
        Button cropBtn= barBtn("▣", Messages.t("viewer.image.crop_tooltip"));
        // Rotation writes the file itself, not only the display; see rotateCurrent.
        rotCcw.setOnAction(e -> rotateCurrent(-90));
        rotCw.setOnAction (e -> rotateCurrent(+90));
        cropBtn.setOnAction(e -> enterCropMode());

        // Fullscreen toggle and close.
        Button fsBtn = barBtn("⛶", Messages.t("viewer.video.fullscreen_tooltip"));
        Button exitBtn = barBtn("✕", Messages.t("viewer.video.close_tooltip"));
        // Toggles the stage's full-screen state; the canvas resize listener refits the image
        // afterwards.
        fsBtn.setOnAction(e -> stage.setFullScreen(!stage.isFullScreen()));
        exitBtn.setOnAction(e -> onCloseRequest.run());

        infoLabel = new Label();
        infoLabel.getStyleClass().add("image-info-label");
        infoLabel.setStyle("-fx-text-fill: #ddd; -fx-font-size: 0.85em;");

        // Layout: [← | pad | →] ... [rotCcw | rotCw | crop] | [⛶ | ✕]
        javafx.scene.layout.Region navPad = new javafx.scene.layout.Region();
        // A fixed 30 px gap between the previous and next buttons.
        navPad.setMinWidth(30); navPad.setPrefWidth(30); navPad.setMaxWidth(30);
        javafx.scene.layout.Region spacerR = new javafx.scene.layout.Region();
        // Grows to fill the free width, pushing the edit and window groups to the right edge.
        HBox.setHgrow(spacerR, javafx.scene.layout.Priority.ALWAYS);

        HBox navGroup  = new HBox(4, prevBtn, navPad, nextBtn);
        HBox editGroup = new HBox(4, rotCcw, rotCw, cropBtn);
        HBox winGroup  = new HBox(4, fsBtn, exitBtn);
        navGroup.setAlignment(Pos.CENTER_LEFT);
        editGroup.setAlignment(Pos.CENTER_RIGHT);
        winGroup.setAlignment(Pos.CENTER_RIGHT);

        normalControls = new HBox(16, navGroup, spacerR, editGroup,
                new Separator(Orientation.VERTICAL), winGroup);
        normalControls.setAlignment(Pos.CENTER_LEFT);
        normalControls.setPadding(Insets.EMPTY);

        // ── Crop toolbar (shown only in crop mode) ────────────────────
        cropToolbar = buildCropToolbar();
        // Built hidden and unmanaged so it takes no layout space until enterCropMode swaps it in
        // for normalControls.
        cropToolbar.setVisible(false);
        cropToolbar.setManaged(false);

        // ── Crop overlay (drawn on top of canvas in crop mode) ────────
        cropOverlay = buildCropOverlay();
        cropOverlay.setVisible(false);
        cropOverlay.setManaged(false);
        // Added to the canvas after the ImageView so it paints on top and uses the same canvas
        // coordinates as imgX/imgY and baseW/baseH.
        canvas.getChildren().add(cropOverlay);

        // ── Slideshow badge (overlay on the photo, top-left) ──────────
        slideshowBadge = new Label();
        // Mouse-transparent so clicks and drags on it still reach the canvas.
        slideshowBadge.setMouseTransparent(true);
        slideshowBadge.setVisible(false);
        slideshowBadge.setManaged(false);
        slideshowBadge.setStyle("-fx-background-color: rgba(0,0,0,0.65);"
                + "-fx-text-fill: white;-fx-padding: 4 10 4 10;"
                + "-fx-background-radius: 14;-fx-font-size: 0.85em;"
                + "-fx-font-weight: bold;");
        // Translation places the badge 12 px in from the canvas's top-left corner.
        slideshowBadge.setTranslateX(12);
        slideshowBadge.setTranslateY(12);
        // Added last, so it paints above both the image and the crop overlay.
        canvas.getChildren().add(slideshowBadge);

        // ── Bottom container: controls + info, swapped by mode ────────
        VBox bottomContainer = new VBox(4, normalControls, cropToolbar, infoLabel);
        // Holds both control bars and the info label; exactly one of normalControls and
        // cropToolbar is visible and managed at any time.
        bottomContainer.setAlignment(Pos.CENTER);
        bottomContainer.setStyle("-fx-background-color: rgba(0,0,0,0.62);");
        bottomContainer.setPadding(new Insets(6, 12, 8, 12));
        bottomBar = bottomContainer;

        // ── Loading spinner (appears after a short delay) ─────────────
        spinner.setMaxSize(64, 64);
        spinner.setVisible(false);
        spinner.setMouseTransparent(true);
        // The spinner only appears if this 250 ms delay runs to the end; clearSpinner stops the
        // delay first, so a fast load never shows it.
        spinnerDelay.setOnFinished(e -> spinner.setVisible(true));

        // ── Root: canvas fills centre, bottom controls ─────────────────
        BorderPane root = new BorderPane();
        // The StackPane centres the spinner over the canvas without changing the canvas layout.
        root.setCenter(new StackPane(canvas, spinner));
        root.setBottom(bottomContainer);

        contentRoot = root;
        // Focus-traversable so activate's requestFocus lands here and the key filter receives
        // presses.
        root.setFocusTraversable(true);

        // Auto-hide the control bar after BAR_IDLE_SECONDS of no mouse activity.
        setupBarAutoHide(root);

        // ── Keyboard ──────────────────────────────────────────────────
        root.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Registered as an event filter so the viewer sees keys before child controls do;
            // every key handled here is consumed.
            // Ignored during crop, like the wheel and the double-click, so the overlay stays on the
            // image; Enter and Esc go on to the crop toolbar's Apply and Cancel.
            if (cropActive) return;
            switch (e.getCode()) {
                case LEFT  -> {
                    // The shortcut modifier (Ctrl, or Command on macOS) with an arrow rotates the
                    // file instead of moving to another image.
                    if (e.isShortcutDown()) rotateCurrent(-90);
                    else navigate(-1);
                    e.consume();
                }
                case RIGHT -> {
                    if (e.isShortcutDown()) rotateCurrent(+90);
                    else navigate(+1);
                    e.consume();
                }
                case DELETE, BACK_SPACE -> {
                    // Opens a confirmation dialog first; nothing is removed until the user agrees.
                    if (current() != null) confirmDelete();
                    e.consume();
                }
                // Digits 0–5 set the star rating directly; setting the rating already present
                // records nothing.
                case DIGIT0, NUMPAD0 -> { setStars(0); e.consume(); }
                case DIGIT1, NUMPAD1 -> { setStars(1); e.consume(); }
                case DIGIT2, NUMPAD2 -> { setStars(2); e.consume(); }
                case DIGIT3, NUMPAD3 -> { setStars(3); e.consume(); }
                case DIGIT4, NUMPAD4 -> { setStars(4); e.consume(); }
                case DIGIT5, NUMPAD5 -> { setStars(5); e.consume(); }
                // P and X toggle: pressing the flag already set clears it.
                case P      -> { toggleFlag(RatingsStore.Flag.PICK);   e.consume(); }
                case X      -> { toggleFlag(RatingsStore.Flag.REJECT); e.consume(); }
                case U      -> { clearFlag();                          e.consume(); }
                // Color labels. Alt/Option swaps 6/7/8 to their alt colour
                // (Orange/Purple/Pink).
                case DIGIT6, NUMPAD6 -> { setColor(e.isAltDown() ? RatingsStore.ColorLabel.ORANGE : RatingsStore.ColorLabel.RED);    e.consume(); }
                case DIGIT7, NUMPAD7 -> { setColor(e.isAltDown() ? RatingsStore.ColorLabel.PURPLE : RatingsStore.ColorLabel.YELLOW); e.consume(); }
                case DIGIT8, NUMPAD8 -> { setColor(e.isAltDown() ? RatingsStore.ColorLabel.PINK   : RatingsStore.ColorLabel.GREEN);  e.consume(); }
                case DIGIT9, NUMPAD9 -> { setColor(RatingsStore.ColorLabel.BLUE);   e.consume(); }
                case BACK_QUOTE -> { setColor(RatingsStore.ColorLabel.NONE);             e.consume(); }
                // Space starts or stops auto-advance; see toggleSlideshow.
                case SPACE  -> { toggleSlideshow(); e.consume(); }
                // PLUS, ADD and EQUALS all zoom in, so the = key works without Shift.
                case PLUS, ADD   , EQUALS -> {
                    zoomAtCenter(ZOOM_STEP); e.consume();
                }
                case MINUS, SUBTRACT -> {
                    zoomAtCenter(1.0 / ZOOM_STEP); e.consume();
                }
                default     -> {}
            }
        });

        // ── Scroll-wheel / trackpad input ──────────────────────────
        //
        // - Plain mouse scroll wheel       → zoom at cursor (discrete per-notch step)
        // - Two-finger trackpad scroll     → pan when zoomed-in; swipe to navigate at 1×
        // - Two-finger horizontal swipe    → navigate (≥ SWIPE_PX, dominant axis)
        // - Pinch gesture                  → smooth zoom, unless the gesture already scrolled
        // - Double-click                   → reset to fit
        // - Drag (mouse or trackpad)       → pan when zoomed in

        canvas.setOnScroll(e -> {
            // Ignored during crop so the overlay stays aligned with the image, and before any base
            // size exists.
            if (cropActive || baseW == 0) return;
            // Mouse wheels send scroll events outside any started/finished pair, which is how they
            // are told apart from trackpad scrolls; the momentum events after a gesture's end are
            // outside it too, and are dropped.
            if (!inTrackpadGesture) {
                if (e.isInertia()) { e.consume(); return; }
                // Plain mouse scroll wheel
                double factor = e.getDeltaY() > 0 ? ZOOM_STEP : 1 / ZOOM_STEP;
                zoomAt(e.getX(), e.getY(), factor);
                e.consume();
                return;
            }
            // Trackpad: once a zoom gesture is confirmed, all subsequent
            // scroll events of that gesture are suppressed.
            if (gestureLockedToZoom) {
                e.consume();
                return;
            }
            // Marks the gesture as a scroll, so later pinch events of it are dropped in the zoom
            // handler.
            gestureScrollMode = true;
            if (zoom > MIN_ZOOM) {
                // Zoomed-in: pan freely
                imgX += e.getDeltaX();
                imgY += e.getDeltaY();
                clampPosition();
                applyPosition();
            } else {
                // At 1×: horizontal swipe → navigate
                if (!swipeFiredThisGesture) {
                    swipeAccumX += e.getDeltaX();
                    swipeAccumY += e.getDeltaY();
                    // Example: horizontal deltas of -30, -30 and -25 sum to -85 with little
                    // vertical travel, which passes 80 and is mostly horizontal, so it navigates
                    // forward (negative X means next).
                    if (Math.abs(swipeAccumX) >= SWIPE_PX
                            && Math.abs(swipeAccumX) > Math.abs(swipeAccumY)) {
                        navigate(swipeAccumX < 0 ? +1 : -1);
                        swipeFiredThisGesture = true;
                    }
                }
            }
            e.consume();
        });

        // Each trackpad gesture starts from a clean state; inZoomGesture is cleared so a pinch in
        // progress gives way to the scroll.
        canvas.setOnScrollStarted(e -> {
            inTrackpadGesture      = true;
            inZoomGesture          = false;
            gestureScrollMode      = false;
            swipeAccumX            = 0;
            swipeAccumY            = 0;
            swipeFiredThisGesture  = false;
            gestureLockedToZoom    = false;
            pendingZoom            = 1.0;
        });
        // Resets the gesture state so the next wheel event counts as a plain mouse notch.
        canvas.setOnScrollFinished(e -> {
            inTrackpadGesture      = false;
            gestureScrollMode      = false;
            swipeAccumX            = 0;
            swipeAccumY            = 0;
            swipeFiredThisGesture  = false;
            gestureLockedToZoom    = false;
            pendingZoom            = 1.0;
        });

        // Pinch zoom
        canvas.setOnZoomStarted(e -> {
            // A zoom-started inside a running scroll sequence is ignored.
            if (inTrackpadGesture) return;
            // Pinch events now apply directly until zoom-finished clears this flag.
            inZoomGesture = true;
            pendingZoom = 1.0;
        });
        canvas.setOnZoomFinished(e -> {
            inZoomGesture = false;
            pendingZoom = 1.0;
        });
        canvas.setOnZoom(e -> {
            if (cropActive || baseW == 0) return;
            // Noise dead-zone: ignore tracker jitter.
            if (Math.abs(e.getZoomFactor() - 1) < ZOOM_NOISE) { e.consume(); return; }
            // A gesture that has already scrolled or swiped never zooms, even if later factors are
            // large.
            if (gestureScrollMode || swipeFiredThisGesture) {
                // This gesture is a scroll/swipe: drop any pending zoom and
                // ignore this event.
                pendingZoom = 1.0;
                e.consume();
                return;
            }
            double factor;
            // Factors inside a zoom-started/finished window are trusted; stray factors outside one
            // must first add up past ZOOM_COMMIT.
            if (inZoomGesture) {
                // Inside a zoom sequence: apply each factor directly.
                factor = e.getZoomFactor();
            } else {
                // Outside a zoom sequence: accumulate and commit only once the
                // product moves past ZOOM_COMMIT.
                pendingZoom *= e.getZoomFactor();
                // Example: 1.04 × 1.04 × 1.03 gives about 1.114, which passes the 0.10 threshold
                // and is applied as one 1.114 zoom, after which pendingZoom resets to 1.
                if (Math.abs(pendingZoom - 1.0) < ZOOM_COMMIT) { e.consume(); return; }
                factor = pendingZoom;
                pendingZoom = 1.0;
            }
            // Locks the rest of this gesture to zooming, so its scroll events neither pan nor
            // swipe.
            gestureLockedToZoom = true;
            // Zoom at the pinch position (canvas coordinates).
            zoomAt(e.getX(), e.getY(), factor);
            e.consume();
        });

        // Swipe gestures navigate when not zoomed in
        canvas.setOnSwipeLeft(e  -> { if (!cropActive && !(zoom > MIN_ZOOM)) { navigate(+1); e.consume(); } });
        // At fit zoom swipes navigate; when zoomed in they are left unconsumed and do nothing
        // here.
        canvas.setOnSwipeRight(e -> { if (!cropActive && !(zoom > MIN_ZOOM)) { navigate(-1); e.consume(); } });

        // Mouse drag to pan — suppressed in crop mode
        canvas.setOnMousePressed(e -> {
            // In crop mode the overlay's shapes handle their own presses; the canvas pan is
            // ignored.
            if (cropActive) return;
            if (e.getButton() == MouseButton.PRIMARY) {
                dragStartX    = e.getX(); dragStartY    = e.getY();
                dragStartImgX = imgX;     dragStartImgY = imgY;
                // The closed-hand cursor only appears when there is something to pan; release
                // always puts the default cursor back.
                if (zoom > MIN_ZOOM) canvas.setCursor(Cursor.CLOSED_HAND);
            }
        });
        canvas.setOnMouseDragged(e -> {
            if (cropActive) return;
            if (e.getButton() == MouseButton.PRIMARY && zoom > MIN_ZOOM) {
                // Total travel since the press is added to the start position, then clamped so the
                // image still covers the canvas.
                imgX = dragStartImgX + (e.getX() - dragStartX);
                imgY = dragStartImgY + (e.getY() - dragStartY);
                clampPosition();
                applyPosition();
            }
        });
        canvas.setOnMouseReleased(e -> canvas.setCursor(Cursor.DEFAULT));

        // Double-click → reset
        canvas.setOnMouseClicked(e -> {
            // Double-click resets to fit only outside crop mode, where it would move the image
            // away from the crop rect.
            if (cropActive) return;
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                resetZoom();
            }
        });

        // Context menu
        ContextMenu cm = buildContextMenu();
        // Built once; each action reads current() when chosen, so it always acts on the image
        // shown at that moment.
        canvas.setOnContextMenuRequested(e ->
                cm.show(canvas, e.getScreenX(), e.getScreenY()));

        // Runs after all nodes exist; if the canvas has no size yet, recalcBase leaves baseW at 0
        // and the resize listener fits the image later.
        loadImage(currentIndex[0]);
    }

    public Parent getRoot() { return contentRoot; }

    /** Called when this viewer takes the screen: shows the bar and takes focus. */
    public void activate() {
        // Shows the bar and restarts its idle timer, then takes keyboard focus for the shortcuts.
        revealBar();
        contentRoot.requestFocus();
    }

    /** Called when another surface takes over. Stops auto-advance and the bar timer. */
    public void deactivate() {
        // The badge is left as it is; the next Space press sees a stopped timer and starts it
        // again.
        if (slideshowTimer != null) slideshowTimer.stop();
        if (barIdleTimer != null) barIdleTimer.stop();
    }

    /** When true, the next image load enters crop mode automatically. */
    private boolean enterCropAfterLoad = false;

    /** Bar button styles as a data-URI stylesheet. */
    static final String BAR_CSS;
    static {
        // Fixes each bar button at 30×26 px with no padding and hides the focus ring; hover and
        // press add a translucent white fill.
        final String css =
            ".vbar-button{" +
                "-fx-background-color:transparent;" +
                "-fx-text-fill:white;" +
                "-fx-font-size:15px;" +
                "-fx-background-radius:5;" +
                "-fx-padding:0;" +
                "-fx-min-width:30px;-fx-pref-width:30px;-fx-max-width:30px;" +
                "-fx-min-height:26px;-fx-pref-height:26px;-fx-max-height:26px;" +
                "-fx-alignment:center;" +
                "-fx-cursor:hand;" +
                "-fx-focus-color:transparent;" +
                "-fx-faint-focus-color:transparent;" +
            "}" +
            ".vbar-button:hover{-fx-background-color:rgba(255,255,255,0.15);}" +
            ".vbar-button:pressed{-fx-background-color:rgba(255,255,255,0.30);}";
        // Built once when the class loads: the CSS text is UTF-8 encoded and Base64-encoded into a
        // data: URI, so it can be given where a stylesheet URL is expected without any file.
        BAR_CSS = "data:text/css;base64," +
            Base64.getEncoder().encodeToString(css.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Bar buttons are not focus-traversable, so keyboard focus stays on the root and the arrow
     * keys keep paging instead of moving between buttons.
     */
    private static Button barBtn(String label, String tooltip) {
        Button b = new Button(label);
        b.getStyleClass().add("vbar-button");
        b.setTooltip(new Tooltip(tooltip));
        b.setFocusTraversable(false);
        return b;
    }

    /**
     * Seconds of mouse inactivity before the control bar fades out.
     */
    private static final double BAR_IDLE_SECONDS = 10;

    /**
     * Visible until no mouse/drag activity for {@link #BAR_IDLE_SECONDS},
     * then the bar fades out and the cursor hides.
     */
    private void setupBarAutoHide(Parent root) {
        // The timer's end calls hideBar, which may decline and re-arm itself while cropping or
        // hovering.
        barIdleTimer = new javafx.animation.PauseTransition(
                javafx.util.Duration.seconds(BAR_IDLE_SECONDS));
        barIdleTimer.setOnFinished(e -> hideBar());

        // Filters on the root see every move and drag, over the canvas or the bar, before any
        // child can consume them.
        root.addEventFilter(MouseEvent.MOUSE_MOVED, e -> revealBar());
        root.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> revealBar());

        // Hovering the bar keeps it visible; leaving it re-arms the idle timer.
        bottomBar.setOnMouseEntered(e -> {
            // The idle timer is stopped while hovering; leaving the bar restarts it.
            barHovered = true;
            if (barIdleTimer != null) barIdleTimer.stop();
            revealBar();
        });
        bottomBar.setOnMouseExited(e -> { barHovered = false; armBarTimer(); });

        // The bar starts visible with the idle timer running.
        revealBar();
    }

    /**
     * Restores the cursor, brings the bar back if it is hidden or partly faded, and restarts the
     * idle timer (which armBarTimer skips during crop).
     */
    private void revealBar() {
        Scene scene = stage.getScene();
        if (scene != null) scene.setCursor(Cursor.DEFAULT);
        // Only fire the transition when the bar actually needs to appear
        // (unmanaged, hidden, or not fully opaque).
        if (bottomBar != null
                && (!bottomBar.isManaged() || !bottomBar.isVisible() || bottomBar.getOpacity() < 1.0)) {
            // The bar must be managed again before the fade-in so the layout makes room for it.
            bottomBar.setManaged(true);
            bottomBar.setVisible(true);
            fadeBar(1.0, null);
        }
        armBarTimer();
    }

    /**
     * Hides the bar and the cursor after inactivity; during crop or while hovered it only re-arms
     * the timer and keeps everything shown.
     */
    private void hideBar() {
        if (cropActive || barHovered) { armBarTimer(); return; }
        // The bar keeps its layout space until the fade ends, then becomes unmanaged so the centre
        // grows and onCanvasResized refits the image.
        fadeBar(0.0, () -> {
            if (bottomBar != null) { bottomBar.setVisible(false); bottomBar.setManaged(false); }
        });
        Scene scene = stage.getScene();
        // Hiding the cursor as well gives an unobstructed view; the next mouse move calls
        // revealBar, which brings it back.
        if (scene != null) scene.setCursor(Cursor.NONE);
    }

    /**
     * Does nothing during crop so the bar can't time out mid-edit; exitCropMode calls this again
     * to resume auto-hide.
     */
    private void armBarTimer() {
        if (cropActive) return;
        if (barIdleTimer != null) barIdleTimer.playFromStart();
    }

    /** One fade path shared by show/hide so the overlays can never disagree. */
    private void fadeBar(double to, Runnable done) {
        if (bottomBar == null) return;
        // Stopping the running fade first keeps a hide's completion callback from running after a
        // reveal has begun, since a stopped transition does not fire onFinished.
        if (barFade != null) barFade.stop();
        barFade = new javafx.animation.FadeTransition(javafx.util.Duration.millis(200), bottomBar);
        // Only the end value is set, so each fade starts from the bar's current opacity and a
        // half-finished fade reverses smoothly.
        barFade.setToValue(to);
        if (done != null) barFade.setOnFinished(e -> done.run());
        barFade.play();
    }

    // ── Editorial shortcuts (numbers/P/X/U) — undoable via UndoStack ───────
    //
    // A forward command snapshots prior state so undo restores it exactly.
    private void setStars(int newStars) {
        // Directories and an unchanged rating push nothing, so the undo history holds only real
        // changes.
        FileItem item = current();
        if (item == null || item.isDirectory()) return;
        RatingsStore store = RatingsStore.get();
        // The old value is read before any change, so the undo closure restores exactly this
        // rating.
        int old = store.getStars(item);
        if (old == newStars) return;
        UndoStack.get().push(new UndoStack.Command(
                () -> store.setStars(item, newStars),
                () -> store.setStars(item, old),
                "Rate " + item.getName() + " to " + newStars + "★"));
    }

    private void toggleFlag(RatingsStore.Flag target) {
        FileItem item = current();
        if (item == null || item.isDirectory()) return;
        RatingsStore store = RatingsStore.get();
        RatingsStore.Flag old = store.getFlag(item);
        // Example: X on a picked image switches straight to REJECT; X on a rejected image clears
        // it to NONE.
        RatingsStore.Flag newFlag = (old == target) ? RatingsStore.Flag.NONE : target;
        UndoStack.get().push(new UndoStack.Command(
                () -> store.setFlag(item, newFlag),
                () -> store.setFlag(item, old),
                (newFlag == RatingsStore.Flag.NONE ? "Clear flag on " : "Flag ") + item.getName()));
    }

    private void clearFlag() {
        FileItem item = current();
        if (item == null || item.isDirectory()) return;
        RatingsStore store = RatingsStore.get();
        RatingsStore.Flag old = store.getFlag(item);
        // An image with no flag records nothing, so U never adds an empty undo step.
        if (old == RatingsStore.Flag.NONE) return;
        UndoStack.get().push(new UndoStack.Command(
                () -> store.setFlag(item, RatingsStore.Flag.NONE),
                () -> store.setFlag(item, old),
                "Clear flag on " + item.getName()));
    }

    /** Sets a color label, undoable. Setting the label already present is a no-op. */
    private void setColor(RatingsStore.ColorLabel target) {
        FileItem item = current();
        if (item == null || item.isDirectory()) return;
        RatingsStore store = RatingsStore.get();
        RatingsStore.ColorLabel old = store.getColor(item);
        // The same label twice records nothing; BACK_QUOTE uses NONE to clear the label.
        if (old == target) return;
        UndoStack.get().push(new UndoStack.Command(
                () -> store.setColor(item, target),
                () -> store.setColor(item, old),
                (target == RatingsStore.ColorLabel.NONE ? "Clear color on " : "Set color " + target + " on ")
                        + item.getName()));
    }

    // ── Slideshow playback (Space) ──────────────────────────

    /** Starts auto-advance only if it isn't already running. */
    public void startSlideshow() {
        // Unlike Space, this never stops a running slideshow.
        if (slideshowTimer != null
                && slideshowTimer.getStatus() == javafx.animation.Animation.Status.RUNNING) return;
        toggleSlideshow();
    }

    /**
     * A running timer is stopped and the badge hidden; otherwise the timer is rebuilt only if the
     * interval preference changed since it was built, then restarted so the first advance comes a
     * full interval later.
     */
    private void toggleSlideshow() {
        if (slideshowTimer != null
                && slideshowTimer.getStatus() == javafx.animation.Animation.Status.RUNNING) {
            slideshowTimer.stop();
            updateSlideshowBadge(false);
            return;
        }
        int seconds = AppPreferences.getSlideshowIntervalSeconds();
        // Rebuilding is needed because a KeyFrame's duration can't be changed after the Timeline
        // is built.
        if (slideshowTimer == null || lastSlideshowSeconds != seconds) {
            slideshowTimer = new javafx.animation.Timeline(
                    new javafx.animation.KeyFrame(
                            javafx.util.Duration.seconds(seconds), e -> advanceSlideshow()));
            slideshowTimer.setCycleCount(javafx.animation.Animation.INDEFINITE);
            lastSlideshowSeconds = seconds;
        }
        slideshowTimer.playFromStart();
        updateSlideshowBadge(true);
    }

    /**
     * Interval the current timer was built with; -1 forces a build on first use.
     */
    private int lastSlideshowSeconds = -1;

    private void advanceSlideshow() {
        // Wraps to the start of the list and skips every non-image, unlike navigate which stops at
        // the ends and hands videos off.
        int n = items.size();
        if (n == 0) return;
        // Image-stepping only: videos are skipped.
        int target = currentIndex[0];
        // Tries at most n entries, the current one last; example: with five items, index 4 current
        // and index 0 a video, it skips 0 and lands on 1. If no entry is an image, nothing
        // changes.
        for (int step = 0; step < n; step++) {
            target = (target + 1) % n;
            if (items.get(target).isImage()) {
                currentIndex[0] = target;
                loadImage(currentIndex[0]);
                return;
            }
        }
    }

    /**
     * Reads the interval preference again for the label, so the badge shows the current setting.
     */
    private void updateSlideshowBadge(boolean show) {
        if (slideshowBadge == null) return;
        if (show) {
            slideshowBadge.setText("▶ "
                    + AppPreferences.getSlideshowIntervalSeconds() + "s");
            slideshowBadge.setVisible(true);
            slideshowBadge.setManaged(true);
        } else {
            slideshowBadge.setVisible(false);
            slideshowBadge.setManaged(false);
        }
    }

    private void navigate(int delta) {
        // Moves by delta without wrapping; a step past either end is ignored.
        int next = currentIndex[0] + delta;
        if (next < 0 || next >= items.size()) return;
        // Paging can land on a VIDEO, which this viewer can't decode — hand it
        // off to the video viewer instead.
        FileItem landed = items.get(next);
        // Only a video is handed off; the index stays where it is, so returning from the video
        // viewer leaves this photo in place.
        if (landed != null && landed.isVideo()) {
            if (mediaNavigator != null) mediaNavigator.accept(items, next); // open the video viewer here
            return;                                                         // leave this photo where it is
        }
        currentIndex[0] = next;
        loadImage(currentIndex[0]);
    }

    /** Logs browse latency when the "preview.timing" debug flag is on. */
    private static final boolean PREVIEW_TIMING = Debug.on("preview.timing");

    /** The spinner shows for any load, but only after a 250ms grace period,
     *  so fast loads never flash it. */
    private void armSpinner() {
        // Hides any spinner left over from the previous load, then restarts the 250 ms delay for
        // this one.
        spinner.setVisible(false);
        spinnerDelay.stop();
        spinnerDelay.playFromStart();
    }

    private void clearSpinner(int epoch) {
        // A stale epoch is ignored so an older load finishing late can't hide the spinner of the
        // load that replaced it.
        if (epoch != loadEpoch.get()) return;
        spinnerDelay.stop();
        spinner.setVisible(false);
    }

    /**
     * Decodes on the executor in up to two stages: an optional instant HEIC preview, then a browse
     * decode, scaled when the orientation allows and full otherwise. Each stage posts back through
     * runLater and applies only if its epoch is still the newest. The last stage sets the info
     * text and arms the full-resolution upgrade.
     */
    private void loadImage(int index) {
        // Start time for the optional timing logs, measured from the navigation itself.
        final long navNs = System.nanoTime();
        FileItem item = items.get(index);
        stage.setTitle(Messages.t("viewer.image.title_with_name", item.getName()));
        infoLabel.setText(Messages.t("viewer.image.loading"));

        // Incremented before any work is submitted, so from here on every older load's callbacks
        // find a mismatched epoch and return.
        final int myEpoch = loadEpoch.incrementAndGet();

        // Spinner (delayed) for this load
        armSpinner();

        // Target size for the scaled browse decode, bounded so memory stays sane.
        final double wantW = Math.min(2560, Math.max(canvas.getWidth(),  1280));
        // Together with wantW above: a 1000×700 canvas still asks for 1280×800 (the floors), while
        // a 3000×1800 canvas is capped at 2560×1600.
        final double wantH = Math.min(1600, Math.max(canvas.getHeight(), 800));

        executor.submit(() -> {
            // Resolved on the executor because it may involve I/O; a null result ends the load
            // with the cannot-load message.
            File file = resolveLocalFile(item);
            if (file == null) {
                Platform.runLater(() -> {
                    clearSpinner(myEpoch);
                    infoLabel.setText(Messages.t("viewer.image.cannot_load_remote"));
                });
                return;
            }

            // HEIC instant first pass; null for other formats.
            final Image instant =
                ImageService.loadHeicInstantPreview(file);
            // Remembered so the final stage knows the zoom was already reset and keeps whatever
            // the user has done since.
            final boolean hasInstant = instant != null;
            if (hasInstant) {
                // The instant preview is applied through the same epoch check as the final image.
                Platform.runLater(() -> {
                    if (myEpoch != loadEpoch.get()) return;
                    clearSpinner(myEpoch);
                    imageView.setImage(instant);
                    recalcBase(instant);
                    resetZoom();
                    if (PREVIEW_TIMING) {
                        double ms = (System.nanoTime() - navNs) / 1e6;
                        log.debug(String.format(
                                "[PREVIEW-TIMING] %-28s stage0=%6.1f ms  (instant %.0fx%.0f)",
                                item.getName(), ms, instant.getWidth(), instant.getHeight()));
                    }
                });
            }

            long decodeStart = System.nanoTime();
            // Browse with the cheap scaled decode when it is safe: the file needs
            // no EXIF rotation, or its orientation is baked. Otherwise decode the
            // whole image.
            int ori = ImageService.readExifOrientation(file);
            // EXIF orientation 1 means no rotation is needed; any other value takes the scaled
            // path only when the image service reports the orientation as already applied.
            boolean fastSafe = ori == 1 || ImageService.usesBakedOrientation(file);
            Image base = fastSafe
                    ? ImageService.loadImageScaled(file, wantW, wantH)
                    : null;
            // usedFast records that the scaled path produced the image, which decides later
            // whether a full-resolution upgrade is needed.
            boolean usedFast = base != null;
            // A skipped or failed scaled decode falls back to the full decode.
            if (base == null) base = ImageService.loadImage(file);
            long decodeNs = System.nanoTime() - decodeStart;
            final Image baseFinal = base;
            // File info is read on the background thread; a failed decode shows the failure text
            // instead.
            final String info = (base != null)
                    ? ImageService.getFileInfo(file)
                    : Messages.t("viewer.image.failed_to_load");

            Platform.runLater(() -> {
                if (myEpoch != loadEpoch.get()) return;   // superseded
                clearSpinner(myEpoch);
                // baseFinal can be null after a failed decode, which clears the view instead of
                // leaving the previous image.
                imageView.setImage(baseFinal);
                if (PREVIEW_TIMING && baseFinal != null) {
                    double totalMs = (System.nanoTime() - navNs) / 1e6;
                    log.debug(String.format(
                            "[PREVIEW-TIMING] %-28s total=%6.1f ms  decode=%6.1f ms  fast=%-5b  %.0fx%.0f",
                            item.getName(), totalMs, decodeNs / 1e6, usedFast,
                            baseFinal.getWidth(), baseFinal.getHeight()));
                }
                infoLabel.setText(info);
                if (baseFinal != null) {
                    // Recomputed for the new image so resetZoom and the crop overlay use its
                    // aspect.
                    recalcBase(baseFinal);
                    // Keep zoom/pan if the instant preview already set it;
                    // otherwise reset to fit.
                    if (!hasInstant) resetZoom();
                    // A pending crop request enters crop mode now that the image is on screen.
                    if (enterCropAfterLoad) {
                        enterCropAfterLoad = false;
                        enterCropMode();
                    }
                }
                // Arm full-res follow-up: only a scaled (downsized) decode needs
                // upgrading; a full decode is already native resolution.
                // Only a scaled decode is armed; a full decode clears pendingFullFile, so
                // ensureFullResolution does nothing for this image.
                pendingFullFile    = usedFast ? file : null;
                // Kept by identity: a later swap only happens while this exact Image is still on
                // screen.
                pendingFullPreview = baseFinal;
                pendingFullEpoch   = myEpoch;
                fullRequested = false;
                // A deep zoom can arrive while this load is in flight — kick the
                // upgrade now that the epoch/file are set.
                if (usedFast && zoom > MIN_ZOOM) ensureFullResolution();
            });
        });
    }

    /** Hot-swaps in a native-resolution decode of the current image so zoom shows
     *  real detail. Called lazily from {@link #zoomAt} when zoom exceeds
     *  {@link #MIN_ZOOM}. No-op when already upgraded/upgrading or when there is
     *  nothing to decode. */
    private void ensureFullResolution() {
        if (zoom <= MIN_ZOOM || fullRequested || pendingFullFile == null) return;
        // The check is repeated on the FX thread below, since navigation can happen while the
        // decode runs.
        if (pendingFullEpoch != loadEpoch.get()) return;   // stale (navigated away)
        final File   f     = pendingFullFile;
        final Image preview = pendingFullPreview;
        final int epoch = pendingFullEpoch;
        // Set before submitting, so further zoom steps during the decode don't start a second one.
        fullRequested = true;

        // Show the (delayed) spinner only when a RAW decode will run.
        Image cur = imageView.getImage();
        // Whether a RAW decode runs is decided from the file and the size currently shown.
        boolean willRawDecode = RawDecoder.shouldDecode(f,
                cur == null ? 0 : (int) cur.getWidth(), cur == null ? 0 : (int) cur.getHeight());
        // Only the delayed spinner is armed; every path below clears it through clearSpinner when
        // willRawDecode is set.
        if (willRawDecode) spinnerDelay.playFromStart();

        executor.submit(() -> {
            // RAW full decode first; fall back to the standard full load.
            Image full = null;
            boolean decoderProduced = false;
            if (willRawDecode) {
                java.awt.image.BufferedImage img = RawDecoder.decodeFull(f);
                // A RAW result is used only while its load is still current; otherwise full stays
                // null and the standard loader runs instead.
                if (img != null && epoch == loadEpoch.get()) {
                    full = javafx.embed.swing.SwingFXUtils.toFXImage(img, null);
                    decoderProduced = true;
                }
            }
            // The standard full load is the fallback whenever the RAW path was skipped or produced
            // nothing.
            if (full == null) full = ImageService.loadImageFull(f);

            if (full != null && epoch == loadEpoch.get()) {
                // Skip the swap when the standard path decoded nothing bigger
                // than the preview already on screen. A RAW decoder result is
                // always kept.
                if (!decoderProduced
                        && full.getWidth()  <= preview.getWidth()  + 1
                        && full.getHeight() <= preview.getHeight() + 1) {
                    if (willRawDecode) {
                        // Still clear the spinner on the FX thread even though no
                        // image is swapped.
                        Platform.runLater(() -> clearSpinner(epoch));
                    }
                    return;
                }
                final Image fullFinal = full;
                Platform.runLater(() -> {
                    // The spinner is cleared before the stale checks so it never stays up;
                    // clearSpinner itself ignores stale epochs.
                    if (willRawDecode) clearSpinner(epoch);
                    if (epoch != loadEpoch.get()) return;               // raced navigation
                    // Compared by identity with the preview recorded at arming; any other image on
                    // screen means this result no longer applies.
                    if (imageView.getImage() != preview) return;        // preview already swapped elsewhere
                    // Saved before recalcBase so the user's view can be put back when the fit size
                    // is unchanged.
                    double oldZoom = zoom, oldX = imgX, oldY = imgY;
                    double oldW = baseW, oldH = baseH;
                    imageView.setImage(fullFinal);
                    recalcBase(fullFinal);
                    // Display dims changed between preview and full image:
                    // the old pan/zoom no longer fits, so reset to fit.
                    if (Math.abs(baseW - oldW) > 0.5 || Math.abs(baseH - oldH) > 0.5) {
                        resetZoom();
                    } else {
                        // Same dims — preserve the user's zoom/pan on the upgraded image.
                        zoom = oldZoom;
                        // The fit size is set directly instead of through zoomAt, so the user's
                        // offset is kept exactly.
                        imageView.setFitWidth(baseW * zoom);
                        imageView.setFitHeight(baseH * zoom);
                        imgX = oldX; imgY = oldY;
                        applyPosition();
                    }
                });
            } else if (willRawDecode) {
                Platform.runLater(() -> clearSpinner(epoch));
            }
        });
    }

    // ── Zoom ──────────────────────────────────────────────────────────

    private void zoomAtCenter(double factor) {
        // Keyboard zoom anchors at the canvas centre, so the middle of the view stays put.
        zoomAt(canvas.getWidth() / 2, canvas.getHeight() / 2, factor);
    }

    /**
     * Zoom centred on the point (cx, cy) in canvas-local coordinates.
     * The point under the cursor stays fixed on screen.
     */
    private void zoomAt(double cx, double cy, double factor) {
        // No zoom before an image has been fitted.
        if (baseW == 0) return;
        // Example: zoom 7.5 × 1.12 = 8.4 is clamped to 8; at 8 another zoom-in gives newZoom ==
        // zoom and returns early.
        double newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * factor));
        if (newZoom == zoom) return;

        // Reaching the floor goes through resetZoom, which restores the exact fit size and centres
        // the image.
        if (newZoom <= MIN_ZOOM) {
            resetZoom();
            return;
        }

        // Image-space coordinate of the cursor before zoom
        double imgCX = (cx - imgX) / zoom;
        double imgCY = (cy - imgY) / zoom;

        zoom = newZoom;
        imageView.setFitWidth(baseW * zoom);
        imageView.setFitHeight(baseH * zoom);

        // Reposition so imgCX,imgCY still lands under canvas point cx,cy
        imgX = cx - imgCX * zoom;
        imgY = cy - imgCY * zoom;

        // Clamping can shift the anchor slightly near the edges, so the image never leaves a gap
        // on a side it covers.
        clampPosition();
        applyPosition();
        // Zoomed in — upgrade to native-resolution pixels if pending.
        ensureFullResolution();
    }

    /**
     * Back to fit size and centred; also used on each new image and before crop mode so the
     * overlay's coordinates match the image.
     */
    private void resetZoom() {
        zoom = MIN_ZOOM;
        imageView.setFitWidth(baseW);
        imageView.setFitHeight(baseH);
        centreImage();
        applyPosition();
    }

    private void centreImage() {
        // Centres the current scaled size; at fit zoom the image fills one axis exactly and leaves
        // equal black margins on the other.
        imgX = (canvas.getWidth()  - baseW * zoom) / 2;
        imgY = (canvas.getHeight() - baseH * zoom) / 2;
    }

    /**
     * Clamp imgX/imgY so the image never translates beyond the canvas edges.
     * When the scaled image is smaller than the canvas it is centred instead.
     */
    private void clampPosition() {
        // Example: a 1000 px wide canvas with a 1600 px wide image keeps imgX between −600 and 0,
        // so no black edge shows; a narrower image is simply centred on that axis.
        double cw = canvas.getWidth();
        double ch = canvas.getHeight();
        double w  = baseW * zoom;
        double h  = baseH * zoom;

        if (w <= cw) {
            imgX = (cw - w) / 2;
        } else {
            imgX = Math.min(0, Math.max(cw - w, imgX));
        }

        if (h <= ch) {
            imgY = (ch - h) / 2;
        } else {
            imgY = Math.min(0, Math.max(ch - h, imgY));
        }
    }

    /** Move the ImageView to the current imgX/imgY. */
    private void applyPosition() {
        // relocate sets layoutX/layoutY so the ImageView's top-left lands at imgX/imgY inside the
        // plain Pane.
        imageView.relocate(imgX, imgY);
    }

    // ── Layout helpers ────────────────────────────────────────────────

    private void onCanvasResized() {
        // Nothing to refit until an image is displayed.
        if (imageView.getImage() == null) return;
        recalcBase(imageView.getImage());
        // At fit zoom the image is refitted and centred; when zoomed in, it keeps its zoom on the
        // new base size and the offset is clamped to the new canvas.
        if (zoom <= MIN_ZOOM) {
            imageView.setFitWidth(baseW);
            imageView.setFitHeight(baseH);
            centreImage();
        } else {
            imageView.setFitWidth(baseW * zoom);
            imageView.setFitHeight(baseH * zoom);
            clampPosition();
        }
        applyPosition();
    }

    /** Compute the base size so the image fits inside the canvas. */
    private void recalcBase(Image img) {
        // Example: a 4000×3000 image in a 1200×800 canvas gets scale min(0.3, 0.267) = 0.267 and a
        // base of about 1066.7×800, limited by height.
        double cw = canvas.getWidth();
        double ch = canvas.getHeight();
        // A canvas with no size yet keeps the previous base values, leaving baseW at 0 before the
        // first fit.
        if (cw <= 0 || ch <= 0) return;
        double iw = img.getWidth();
        double ih = img.getHeight();
        double scale = Math.min(cw / iw, ch / ih);
        baseW = iw * scale;
        baseH = ih * scale;
    }

    // ── Context menu ──────────────────────────────────────────────────

    private ContextMenu buildContextMenu() {
        MenuItem copy   = iconMenuItem("⎘",  Messages.t("context.copy"));
        MenuItem copyTo = iconMenuItem("⇨", Messages.t("context.copy_to"));
        MenuItem move   = iconMenuItem("↪", Messages.t("context.move_to"));
        MenuItem dup    = iconMenuItem("⎘",  Messages.t("context.duplicate"));
        MenuItem del    = iconMenuItem("✕", Messages.t("context.delete"));
        // Each action is handed current() at click time, not the item shown when the menu was
        // built.
        copy.setOnAction(e   -> onCopy.accept(current()));
        copyTo.setOnAction(e -> onCopyTo.accept(current()));
        move.setOnAction(e   -> onMove.accept(current()));
        dup.setOnAction(e    -> onDuplicate.accept(current()));
        // Delete goes through the same confirmation as the Delete key.
        del.setOnAction(e    -> confirmDelete());
        return new ContextMenu(copy, copyTo, move, dup, new SeparatorMenuItem(), del);
    }

    /**
     * Puts the icon in a fixed 20 px grey label so the menu texts line up.
     */
    private static MenuItem iconMenuItem(String icon, String text) {
        MenuItem item = new MenuItem(text);
        Label g = new Label(icon);
        g.setStyle("-fx-text-fill: #aaa; -fx-font-size: 1.07em;");
        g.setMinWidth(20); g.setPrefWidth(20);
        g.setAlignment(Pos.CENTER);
        item.setGraphic(g);
        return item;
    }

    /**
     * Picks trash or permanent deletion, builds a matching dialog, and only on confirmation hands
     * the item to the host delete callback.
     */
    private void confirmDelete() {
        FileItem item = current();
        // Local files go to the system Trash when supported, unless permanent
        // deletion is set; remote files are always deleted permanently.
        boolean trash = !AppPreferences.isPermanentDelete()
                && !item.isRemote()
                && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH);
        // The confirm button and the dialog title both use this label, so the user sees exactly
        // which action runs.
        String actionLabel = Messages.t(
                trash ? "common.move_to_trash" : "common.delete");
        String title = item.isRemote()
                ? Messages.t("delete.confirm_remote_header", actionLabel, item.getName(),
                RemoteBackends.backendName(item.getSource()))
                : Messages.t("delete.confirm_file_header", actionLabel, item.getName());
        String body  = Messages.t(trash
                ? "delete.body_trash_file"
                : "delete.body_permanent");

        // Blocks on a modal dialog; a cancel or a closed window ends here with nothing deleted.
        boolean ok = showConfirm(stage, actionLabel, title, body);
        if (!ok) return;
        // The viewer itself changes nothing until the host runs this callback.
        onDelete.accept(item, () -> advancePastDeleted(item));
    }

    /**
     * After a deletion, drop the item and move along to the nearest image.
     * Videos are skipped, so we only ever land on an image (or close when none
     * remain).
     */
    private void advancePastDeleted(FileItem item) {
        // Found by equals in the current list; an item no longer present is ignored.
        int idx = items.indexOf(item);
        if (idx < 0) return;
        boolean wasCurrent = (idx == currentIndex[0]);
        // The list is shared, so the removal is seen by everyone holding it.
        items.remove(idx);

        if (items.isEmpty()) { onCloseRequest.run(); return; }

        // Example: items A, B, C, D with C current; deleting A shifts C to index 1, so the index
        // drops from 2 to 1 and no reload is needed.
        if (!wasCurrent) {
            // Deleted a different item. The list shifted left if it was before
            // us, so keep the index on the same image.
            if (idx < currentIndex[0]) currentIndex[0]--;
            return;
        }
        // Deleting the last entry leaves the index one past the end, so it is pulled back to the
        // new last entry.
        if (currentIndex[0] >= items.size()) currentIndex[0] = items.size() - 1;
        settleOnImage();
    }

    /** After the current slot changed (delete), show the nearest image: forward
     *  first, then backward. */
    private void settleOnImage() {
        // Example: after deleting the current image with a video next and an image after it, the
        // forward pass skips the video and loads the image.
        int n = items.size();
        for (int i = currentIndex[0]; i < n; i++) {
            if (items.get(i).isImage()) { currentIndex[0] = i; loadImage(i); return; }
        }
        // The backward pass runs only when nothing ahead is an image.
        for (int i = Math.min(currentIndex[0], n - 1); i >= 0; i--) {
            if (items.get(i).isImage()) { currentIndex[0] = i; loadImage(i); return; }
        }
        onCloseRequest.run();   // no images left at all
    }

    /**
     * Small modal confirm dialog.  Returns true if the user clicked confirm.
     */
    private static boolean showConfirm(Stage owner, String cta, String title, String body) {
        // Returns false for Cancel, Escape and closing the window, because only the confirm button
        // sets result; Enter confirms as the default button.
        Stage dialog = new Stage();
        dialog.initOwner(owner);
        // Application-modal, so the user can't interact with the viewer while the question is
        // open.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setResizable(false);
        dialog.setTitle(cta);

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 1em;");
        titleLabel.setWrapText(true);
        titleLabel.setMaxWidth(420);

        Label bodyLabel = new Label(body);
        bodyLabel.setWrapText(true);
        bodyLabel.setMaxWidth(420);

        Button cancelBtn = new Button(Messages.t("common.cancel"));
        Button confirmBtn = new Button(cta);
        confirmBtn.setDefaultButton(true);
        cancelBtn.setCancelButton(true);

        HBox buttons = new HBox(8, cancelBtn, confirmBtn);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox root = new VBox(14, titleLabel, bodyLabel, buttons);
        root.setPadding(new Insets(20));
        root.setMinWidth(420);

        boolean[] result = {false};
        confirmBtn.setOnAction(e -> { result[0] = true;  dialog.close(); });
        cancelBtn.setOnAction (e -> dialog.close());

        Scene scene = new Scene(root);
        dialog.setScene(scene);
        dialog.showAndWait();     // blocks until confirm or cancel
        return result[0];
    }

    // ── Utility ───────────────────────────────────────────────────────

    private FileItem current() { return items.get(currentIndex[0]); }

    /**
     * Returns a readable local file for the item, or null when none is available, which loadImage
     * reports as a cannot-load message.
     */
    private static File resolveLocalFile(FileItem item) {
        return FileResolver.resolve(item);
    }

    // ── In-place rotate ───────────────────────────────────────────────

    /**
     * Rotates the current local image in place. Runs the file I/O in the
     * background; reloads the image display on success. When the edit was
     * saved to a different file, that file replaces the rotated item.
     */
    private void rotateCurrent(int degrees) {
        // Works only on local files; other items just get a status message.
        FileItem item = current();
        if (!item.isLocal() || item.getLocalFile() == null) {
            infoLabel.setText(Messages.t("viewer.image.rotate_local_only"));
            return;
        }
        File src = item.getLocalFile();
        infoLabel.setText(Messages.t("viewer.image.rotating"));
        // The activity factory may return null, in which case no progress is shown.
        BackgroundActivity act = activityFactory != null
                ? activityFactory.apply(Messages.t("activity.rotating_photo", src.getName())) : null;
        // A progress value of -1 is passed as the first argument to update.
        if (act != null) act.update(-1, Messages.t("activity.rotating"));
        executor.submit(() -> {
            try {
                File result = ImageEditService.rotateInPlace(src, degrees);
                // A returned file other than src means the rotated result went to a different
                // file; the rotated item's own list entry is replaced, and the reload shows it
                // only when it is still the one on screen.
                boolean wasConverted = !result.equals(src);
                Platform.runLater(() -> {
                    int at = items.indexOf(item);
                    if (wasConverted) {
                        infoLabel.setText(Messages.t("viewer.image.heic_saved_copy", result.getName()));
                        try { items.set(at, FileItem.ofLocal(result)); } catch (Exception ignored) {}
                    }
                    if (at == currentIndex[0]) loadImage(at);
                    if (onEdit != null) onEdit.run();
                });
            } catch (Exception ex) {
                Platform.runLater(() -> infoLabel.setText(Messages.t("viewer.image.rotate_failed", ex.getMessage())));
            } finally {
                // Runs whether the rotation succeeded or threw, so the activity always ends.
                if (act != null) act.finish();
            }
        });
    }

    // ── Crop mode ─────────────────────────────────────────────────────

    /**
     * Output-format presets for the crop toolbar, grouped by use, with scaling
     * applied only for explicit pixel sizes. {@link #header} entries are disabled
     * category labels rendered as greyed-out section headings in the dropdown.
     *
     * <p>{@code ratio} is the W:H aspect (ignored when {@code header=true}).
     * The sentinel ratio -1 defers to whatever the source image uses.
     * Non-zero {@code (outW, outH)} rescale the crop to exact pixel dimensions.
     */
    public record CropPreset(String label, double ratio, int outW, int outH, boolean header) {
        /**
         * Ratio 0 would read as Free, but ratioFor and findPreset check header first, so a header
         * never constrains anything.
         */
        public static CropPreset header(String label) {
            return new CropPreset(label, 0, 0, 0, true);
        }
        /**
         * Ratio 0 with no output size: no aspect lock and no rescaling.
         */
        public static CropPreset free() {
            return new CropPreset(Messages.t("crop.preset.free"), 0, 0, 0, false);
        }
        /**
         * Resolved to the displayed image's aspect by ratioFor at the time it is used.
         */
        public static CropPreset original() {
            return new CropPreset(Messages.t("crop.preset.original"), RATIO_ORIGINAL, 0, 0, false);
        }
        public static CropPreset ratio(String label, double ratio) {
            return new CropPreset(label, ratio, 0, 0, false);
        }
        public static CropPreset fixed(String label, int w, int h) {
            // Example: fixed("Full HD", 1920, 1080) gives ratio 1.778, locks the crop to that
            // shape and rescales the output to 1920×1080.
            return new CropPreset(label, (double) w / h, w, h, false);
        }
    }

    /** Sentinel: output preserves the source image's aspect ratio. */
    private static final double RATIO_ORIGINAL = -1.0;

    /** Built-in presets. Keep ordering: Free → Original → size-class buckets. */
    private static java.util.List<CropPreset> builtinPresets() {
        // Section and Free/Original labels come from Messages, so findPreset must be given the
        // same translated text to match them.
        return java.util.List.of(
            // Top-level utilities
            CropPreset.header(Messages.t("crop.preset.section.ratios")),
            CropPreset.free(),
            CropPreset.original(),

            // Square & general aspect ratios
            CropPreset.ratio("1 : 1", 1.0),

            // Landscape
            CropPreset.ratio("4 : 3",  4.0 / 3.0),
            CropPreset.ratio("3 : 2",  3.0 / 2.0),
            CropPreset.ratio("16 : 9", 16.0 / 9.0),

            // Portrait (mirrors of above)
            CropPreset.ratio("9 : 16", 9.0 / 16.0),
            CropPreset.ratio("2 : 3",  2.0 / 3.0),
            CropPreset.ratio("3 : 4",  3.0 / 4.0),
            CropPreset.ratio("4 : 5",  4.0 / 5.0),

            // Device frames — fixed output pixel sizes
            CropPreset.header(Messages.t("crop.preset.section.devices")),
            CropPreset.fixed("iPhone Wallpaper Pro Max",  1290, 2796),
            CropPreset.fixed("iPhone Wallpaper",          1170, 2532),
            CropPreset.fixed("iPhone Wallpaper SE",        750, 1334),
            CropPreset.fixed("iPad Pro 13\" Wallpaper",   2064, 2752),
            CropPreset.fixed("iPad Pro 11\" Wallpaper",   1668, 2388),
            CropPreset.fixed("Apple Watch Ultra",          410,  502),
            CropPreset.fixed("Galaxy S Ultra Wallpaper",  1440, 3120),
            CropPreset.fixed("Galaxy S Wallpaper",        1080, 2340),
            CropPreset.fixed("Galaxy Z Fold Wallpaper",   2176, 1812),
            CropPreset.fixed("Galaxy Z Flip Wallpaper",   1080, 2640),
            CropPreset.fixed("Galaxy Tab S Ultra",        1848, 2960),
            CropPreset.fixed("Galaxy Tab S",              1600, 2560),

            // Standard video / display resolutions
            CropPreset.header(Messages.t("crop.preset.section.resolution")),
            CropPreset.fixed("HD (1280 × 720)",    1280,  720),
            CropPreset.fixed("Full HD (1920 × 1080)", 1920, 1080),
            CropPreset.fixed("2K (2560 × 1440)",   2560, 1440),
            CropPreset.fixed("4K (3840 × 2160)",   3840, 2160),
            CropPreset.fixed("8K (7680 × 4320)",   7680, 4320),

            // Social/content specs
            CropPreset.header(Messages.t("crop.preset.section.social")),
            CropPreset.fixed("Facebook Cover",         851,  315),
            CropPreset.fixed("Facebook Post",         1200,  630),
            CropPreset.fixed("Instagram Square",      1080, 1080),
            CropPreset.fixed("Instagram Portrait",    1080, 1350),
            CropPreset.fixed("Instagram Story / Reel",1080, 1920),
            CropPreset.fixed("TikTok",                1080, 1920),
            CropPreset.fixed("YouTube Thumbnail",     1280,  720),
            CropPreset.fixed("YouTube Banner",        2560, 1440),
            CropPreset.fixed("X / Twitter Header",    1500,  500),
            CropPreset.fixed("X / Twitter Post",      1200,  675),
            CropPreset.fixed("LinkedIn Banner",       1584,  396),
            CropPreset.fixed("LinkedIn Post",         1200,  627),
            CropPreset.fixed("Pinterest Pin",         1000, 1500),

            // Print formats — ratio-only
            CropPreset.header(Messages.t("crop.preset.section.print")),
            CropPreset.ratio("4 × 6 in",  4.0 / 6.0),
            CropPreset.ratio("5 × 7 in",  5.0 / 7.0),
            CropPreset.ratio("8 × 10 in", 8.0 / 10.0),
            CropPreset.ratio("A4",        1.0 / 1.4142),
            CropPreset.ratio("US Letter", 8.5 / 11.0)
        );
    }

    /** Built-in presets followed by the user's saved custom presets. */
    private static java.util.List<CropPreset> currentPresets() {
        // List.of returns an unmodifiable list, so it is copied before custom entries are
        // appended.
        java.util.List<CropPreset> all = new java.util.ArrayList<>(builtinPresets());
        java.util.List<String[]> custom = AppPreferences.getCropCustomPresets();
        // The custom section heading appears only when there are entries to follow it.
        if (!custom.isEmpty()) {
            all.add(CropPreset.header(Messages.t("crop.preset.section.custom")));
            for (String[] cp : custom) {
                try {
                    // Each custom entry holds a label, a width and a height, in that order;
                    // non-numeric sizes are skipped.
                    int w = Integer.parseInt(cp[1]);
                    int h = Integer.parseInt(cp[2]);
                    all.add(CropPreset.fixed(cp[0], w, h));
                } catch (NumberFormatException ignored) {
                    // Skip malformed entries — better than crashing the picker.
                }
            }
        }
        return all;
    }

    private HBox buildCropToolbar() {
        cropAspectBox = new javafx.scene.control.ComboBox<>();
        // Filled here once at construction; enterCropMode refills it each time so new custom
        // presets show up.
        cropAspectBox.getItems().setAll(currentPresets());
        // Setting Free fires the listener with ratio 0, which returns before touching cropRect;
        // this matters because the overlay and cropRect are built after this toolbar.
        cropAspectBox.setValue(findPreset(Messages.t("crop.preset.free")));
        // A handle of -1 tells applyAspectToCropRect that a preset was chosen, not that a handle
        // was dragged.
        cropAspectBox.valueProperty().addListener((obs, o, n) -> applyAspectToCropRect(n, -1));

        // Grey out and disable section-header entries in the dropdown so they
        // read as titles, not selections.
        cropAspectBox.setCellFactory(lv -> new javafx.scene.control.ListCell<>() {
            @Override protected void updateItem(CropPreset p, boolean empty) {
                super.updateItem(p, empty);
                // Cells are reused, so every branch sets the text, the disabled state and the
                // style again.
                if (empty || p == null) {
                    setText(null); setDisable(false); setStyle("");
                } else if (p.header()) {
                    setText(p.label());
                    setDisable(true);
                    setStyle("-fx-text-fill: #888; -fx-font-style: italic; -fx-font-size: 0.85em;");
                } else {
                    setText(p.label());
                    setDisable(false);
                    setStyle("");
                }
            }
        });
        // The closed-state button cell shows the plain label
        cropAspectBox.setButtonCell(new javafx.scene.control.ListCell<>() {
            // The closed box shows only the label, without the header styling.
            @Override protected void updateItem(CropPreset p, boolean empty) {
                super.updateItem(p, empty);
                setText(empty || p == null ? null : p.label());
            }
        });

        // Filled by layoutCropOverlay with the crop size in source pixels.
        cropDimsLabel = new Label();
        cropDimsLabel.setStyle("-fx-text-fill: #ddd; -fx-font-size: 0.85em; -fx-padding: 0 8 0 8;");

        Button applyBtn  = new Button(Messages.t("common.apply"));
        Button cancelBtn = new Button(Messages.t("common.cancel"));
        // Enter applies the crop and Escape cancels it.
        applyBtn.setDefaultButton(true);
        cancelBtn.setCancelButton(true);
        applyBtn.setOnAction (e -> exitCropMode(true));
        cancelBtn.setOnAction(e -> exitCropMode(false));

        // Layout: aspect picker, size readout, then Apply and Cancel.
        HBox tb = new HBox(10,
                new Label(Messages.t("crop.aspect_label")), cropAspectBox,
                new Separator(Orientation.VERTICAL),
                cropDimsLabel,
                new Separator(Orientation.VERTICAL),
                applyBtn, cancelBtn);
        tb.setAlignment(Pos.CENTER);
        tb.setPadding(new Insets(6));
        return tb;
    }

    private Pane buildCropOverlay() {
        // Transparent pane that receives drag events over the image region
        Pane pane = new Pane();
        // The overlay takes events only on its shapes; clicks elsewhere pass through to the
        // canvas, whose handlers ignore them during crop.
        pane.setMouseTransparent(false);
        pane.setPickOnBounds(false);   // only intercept events on children, not empty canvas

        // Dim rectangles (4 quadrants outside crop area)
        cropDimTop    = dimRect(); cropDimBottom = dimRect();
        // Four dimming rectangles cover the image outside the crop; layoutCropOverlay sizes them
        // on every change.
        cropDimLeft   = dimRect(); cropDimRight  = dimRect();

        // Crop selection border
        cropRect = new Rectangle();
        // Transparent fill so the picture shows through, while the rect still takes presses to
        // move it.
        cropRect.setFill(Color.TRANSPARENT);
        cropRect.setStroke(Color.web("#0a84ff"));
        cropRect.setStrokeWidth(1.5);
        cropRect.setCursor(Cursor.MOVE);

        // Rule-of-thirds guide lines
        cropH1 = guideLine(); cropH2 = guideLine();
        // Thirds guides are purely visual and never catch the mouse.
        cropV1 = guideLine(); cropV2 = guideLine();

        // 8 resize handles (indices: 0=NW,1=N,2=NE,3=E,4=SE,5=S,6=SW,7=W)
        for (int i = 0; i < 8; i++) {
            Rectangle h = new Rectangle(HANDLE_SIZE, HANDLE_SIZE);
            h.setFill(Color.WHITE);
            h.setStroke(Color.web("#0a84ff"));
            h.setStrokeWidth(1.0);
            cropHandles[i] = h;
            final int idx = i;
            // Each handle shows the resize cursor matching its edge or corner.
            h.setCursor(cursorFor(idx));
            // All handles share one start routine; only the drag needs the index.
            h.setOnMousePressed (e -> startCropHandleDrag(e));
            h.setOnMouseDragged (e -> dragCropHandle(idx, e));
        }

        cropRect.setOnMousePressed(e -> startCropMoveDrag(e));
        cropRect.setOnMouseDragged(e -> dragCropMove(e));

        // Child order sets stacking: dimming first, then the border and guides, handles last so
        // they stay on top and can be grabbed.
        pane.getChildren().addAll(
                cropDimTop, cropDimBottom, cropDimLeft, cropDimRight,
                cropRect, cropH1, cropH2, cropV1, cropV2);
        pane.getChildren().addAll(cropHandles);
        return pane;
    }

    private Rectangle dimRect() {
        Rectangle r = new Rectangle();
        r.setFill(Color.rgb(0, 0, 0, 0.55));
        // Mouse-transparent so clicks on the dimmed area fall through.
        r.setMouseTransparent(true);
        return r;
    }
    private Line guideLine() {
        Line l = new Line();
        l.setStroke(Color.rgb(255, 255, 255, 0.4));
        l.setStrokeWidth(0.8);
        l.getStrokeDashArray().addAll(3.0, 3.0);
        // A 3 px dash and 3 px gap, drawn faint so the guides don't hide detail.
        l.setMouseTransparent(true);
        return l;
    }
    /**
     * Matches the handle index order 0–7 from the top-left corner clockwise; any other index gets
     * the west cursor.
     */
    private static Cursor cursorFor(int handle) {
        return switch (handle) {
            case 0 -> Cursor.NW_RESIZE;
            case 1 -> Cursor.N_RESIZE;
            case 2 -> Cursor.NE_RESIZE;
            case 3 -> Cursor.E_RESIZE;
            case 4 -> Cursor.SE_RESIZE;
            case 5 -> Cursor.S_RESIZE;
            case 6 -> Cursor.SW_RESIZE;
            default-> Cursor.W_RESIZE;
        };
    }

    private void enterCropMode() {
        // Debug logging for crop entry is enabled by the "crop" flag.
        boolean cropDebug = Debug.on("crop");
        FileItem item = current();
        if (cropDebug) System.out.println("[crop/fullscreen] enter: item=" + (item == null ? "null" : item.getName())
                + " isLocal=" + (item != null && item.isLocal())
                + " ivImage=" + (imageView.getImage() != null)
                + " ivVisible=" + imageView.isVisible());
        // Cropping rewrites the file, so only local items qualify; others get a status message.
        if (!item.isLocal() || item.getLocalFile() == null) {
            if (cropDebug) System.out.println("[crop/fullscreen] ABORT: not a local file");
            infoLabel.setText(Messages.t("viewer.image.crop_local_only"));
            return;
        }
        // The crop overlay/rect are anchored to `imageView` geometry, so crop only
        // works when imageView shows the photo. The fullscreen viewer always
        // displays via imageView, so this is just a sanity check.
        if (imageView.getImage() == null) {
            // Nothing to crop until an image is shown.
            if (cropDebug) System.out.println("[crop/fullscreen] ABORT: imageView has no Image — the photo is being shown by something other than imageView");
            return;
        }
        // Reset the pan/zoom so the image sits at its baseline position where the
        // crop overlay (built from baseW/baseH + imgX/imgY) is anchored.
        resetZoom();
        // From here, canvas pan, zoom, double-click and swipe handlers all return early until
        // exitCropMode.
        cropActive = true;

        // Swap bottom bar: hide normal controls, show crop toolbar
        normalControls.setVisible(false);
        // Swaps the normal bar for the crop toolbar inside the shared bottom container.
        normalControls.setManaged(false);
        cropToolbar.setVisible(true);
        cropToolbar.setManaged(true);

        cropOverlay.setVisible(true);
        cropOverlay.setManaged(true);
        // Keep the bar visible while cropping — it never hides mid-edit
        if (barIdleTimer != null) barIdleTimer.stop();
        // Makes sure the bar is visible when entering crop; the idle timer stays stopped for the
        // whole edit.
        revealBar();

        // Initial crop rect: 80% of image at centre (coordinates in canvas space)
        double iw = baseW, ih = baseH;
        // Example: a 1066×800 base at imgX 67 gives a 852.8×640 rect starting at x 67 + 106.6 =
        // 173.6 and 80 px below the image's top.
        double cw = iw * 0.80, ch = ih * 0.80;
        cropRect.setX(imgX + (iw - cw) / 2);
        cropRect.setY(imgY + (ih - ch) / 2);
        cropRect.setWidth(cw);
        cropRect.setHeight(ch);

        // Reload presets and reset combo to Free each time crop opens
        cropAspectBox.getItems().setAll(currentPresets());
        // Resetting to Free fires the listener, but Free's ratio 0 leaves the initial 80% rect
        // untouched.
        cropAspectBox.setValue(findPreset(Messages.t("crop.preset.free")));

        // Positions the dimming, guides, handles and size label around the new rect.
        layoutCropOverlay();
    }

    /** Look up a preset by label, falling back to Free. */
    private CropPreset findPreset(String label) {
        // Falls back to a fresh Free preset when the combo does not exist yet.
        if (cropAspectBox == null) return CropPreset.free();
        for (CropPreset p : cropAspectBox.getItems()) {
            // Headers are skipped, so a header label can never be chosen as a preset.
            if (!p.header() && p.label().equals(label)) return p;
        }
        return CropPreset.free();
    }

    private void exitCropMode(boolean apply) {
        // Does nothing outside crop mode, so a second Apply or Cancel is ignored.
        if (!cropActive) return;
        // Starts the background crop while the overlay is still on screen; the edited image
        // reloads later when that task posts back.
        if (apply) applyCropToFile();
        // Clearing the flag re-enables pan, zoom and swipes on the canvas.
        cropActive = false;
        cropOverlay.setVisible(false);
        cropOverlay.setManaged(false);
        cropToolbar.setVisible(false);
        cropToolbar.setManaged(false);
        normalControls.setVisible(true);
        normalControls.setManaged(true);
        // Restore auto-hide
        armBarTimer();
        // The toolbar control that had the focus is hidden now; the viewer's key filter sits on
        // the root, so the focus goes back there.
        contentRoot.requestFocus();
    }

    private void applyCropToFile() {
        FileItem item = current();
        // Same local-file rule as enterCropMode.
        if (!item.isLocal() || item.getLocalFile() == null) return;
        Image img = imageView.getImage();
        // Needs a fitted image, since the normalisation below divides by baseW and baseH.
        if (img == null || baseW == 0 || baseH == 0) return;

        // Convert crop rect from canvas-space → normalised image coords (0–1)
        double nx = clamp01((cropRect.getX()      - imgX) / baseW);
        // Example: a base of 1000×750 at imgX 100 and a rect at x 300, width 400 give nx 0.2 and
        // nw 0.4, which on a 4000 px wide file is 800 px from the left and 1600 px wide.
        double ny = clamp01((cropRect.getY()      - imgY) / baseH);
        // Width and height are capped at 1 − nx and 1 − ny so the region never runs past the
        // image's right or bottom edge.
        double nw = clamp01(Math.min(1 - nx, cropRect.getWidth()  / baseW));
        double nh = clamp01(Math.min(1 - ny, cropRect.getHeight() / baseH));

        File src = item.getLocalFile();

        // Resolve target output size from the selected preset. Ratio-only presets
        // (0 × 0) keep the crop's natural pixel dimensions; fixed presets rescale.
        int[] out = outputSizeForPreset();
        // A positive targetW selects the crop-and-resize status text; 0 keeps the crop's natural
        // size.
        int targetW = out[0], targetH = out[1];

        // Pixel dims of the resulting crop in source-image space (used for the status text)
        int sourcePxW = (int) Math.round(nw * img.getWidth());
        // Measured against the displayed Image, so this number is only for the status text; the
        // edit receives the normalised region and the source file.
        int sourcePxH = (int) Math.round(nh * img.getHeight());
        infoLabel.setText(targetW > 0
                ? Messages.t("viewer.image.cropping_resize", sourcePxW, sourcePxH, targetW, targetH)
                : Messages.t("viewer.image.cropping", sourcePxW, sourcePxH));
        executor.submit(() -> {
            try {
                File result = ImageEditService.cropInPlaceNormalized(
                        src, nx, ny, nw, nh, targetW, targetH);
                // A different returned file means the crop went to another file; the cropped item's
                // own list entry is replaced, and the reload shows it only when it is still the one
                // on screen.
                boolean wasConverted = !result.equals(src);
                Platform.runLater(() -> {
                    int at = items.indexOf(item);
                    if (wasConverted) {
                        infoLabel.setText(Messages.t("viewer.image.heic_saved_copy", result.getName()));
                        try { items.set(at, FileItem.ofLocal(result)); } catch (Exception ignored) {}
                    }
                    if (at == currentIndex[0]) loadImage(at);
                    if (onEdit != null) onEdit.run();
                });
            } catch (Exception ex) {
                Platform.runLater(() -> infoLabel.setText(Messages.t("viewer.image.crop_failed", ex.getMessage())));
            }
        });
    }

    /**
     * Keeps a normalised coordinate within 0–1.
     */
    private static double clamp01(double v) { return Math.max(0, Math.min(1, v)); }

    /** Repositions all crop overlay shapes to match cropRect. */
    private void layoutCropOverlay() {
        // Everything is in canvas coordinates, the same space as imgX/imgY and the crop rect.
        double ix = imgX, iy = imgY, iw = baseW, ih = baseH;
        double right = ix + iw, bottom = iy + ih;
        double cx = cropRect.getX(), cy = cropRect.getY();
        double cw = cropRect.getWidth(), ch = cropRect.getHeight();

        // Dim rectangles
        cropDimTop.setX(ix);      cropDimTop.setY(iy);
        // Top and bottom dimming span the full image width; left and right cover only the crop's
        // height between them, so the four never overlap.
        cropDimTop.setWidth(right - ix);  cropDimTop.setHeight(Math.max(0, cy - iy));
        cropDimBottom.setX(ix);   cropDimBottom.setY(cy + ch);
        cropDimBottom.setWidth(right - ix); cropDimBottom.setHeight(Math.max(0, bottom - (cy + ch)));
        cropDimLeft.setX(ix);     cropDimLeft.setY(cy);
        cropDimLeft.setWidth(Math.max(0, cx - ix)); cropDimLeft.setHeight(ch);
        cropDimRight.setX(cx + cw); cropDimRight.setY(cy);
        cropDimRight.setWidth(Math.max(0, right - (cx + cw))); cropDimRight.setHeight(ch);

        // Rule-of-thirds guides
        boolean big = cw > 50 && ch > 50;
        // Thirds guides are shown only when both sides of the crop exceed 50 px.
        cropH1.setVisible(big); cropH2.setVisible(big);
        cropV1.setVisible(big); cropV2.setVisible(big);
        cropH1.setStartX(cx); cropH1.setEndX(cx + cw);
        cropH2.setStartX(cx); cropH2.setEndX(cx + cw);
        cropV1.setStartY(cy); cropV1.setEndY(cy + ch);
        cropV2.setStartY(cy); cropV2.setEndY(cy + ch);
        // Guides sit at one third and two thirds of the crop's height and width.
        cropH1.setStartY(cy + ch / 3); cropH1.setEndY(cy + ch / 3);
        cropH2.setStartY(cy + 2 * ch / 3); cropH2.setEndY(cy + 2 * ch / 3);
        cropV1.setStartX(cx + cw / 3); cropV1.setEndX(cx + cw / 3);
        cropV2.setStartX(cx + 2 * cw / 3); cropV2.setEndX(cx + 2 * cw / 3);

        // Handles
        positionHandles(cx, cy, cw, ch);

        // Dims label — uses the source image's pixel-to-canvas ratio so the
        // toolbar reports the crop area in source-pixel units (before any
        // preset scaling).
        Image img = imageView.getImage();
        // scale converts canvas pixels to image pixels: a 4000 px wide image at a base width of
        // 1000 gives 4, so a 250 px wide crop reads as 1000.
        if (img != null && baseW > 0) {
            double scale = img.getWidth() / baseW;
            int pw = (int) Math.round(cw * scale);
            int ph = (int) Math.round(ch * scale);
            cropDimsLabel.setText(Messages.t("viewer.image.dims_label", pw, ph));
        }
    }

    private void positionHandles(double cx, double cy, double cw, double ch) {
        // Each handle is offset by half its size so its centre sits exactly on the corner or edge
        // midpoint.
        double h = HANDLE_SIZE;
        double midX = cx + cw / 2 - h / 2;
        double midY = cy + ch / 2 - h / 2;
        double ex   = cx + cw - h / 2;
        double by   = cy + ch - h / 2;
        double sx   = cx - h / 2;
        double sy   = cy - h / 2;

        cropHandles[0].setX(sx);   cropHandles[0].setY(sy);    // NW
        cropHandles[1].setX(midX); cropHandles[1].setY(sy);    // N
        cropHandles[2].setX(ex);   cropHandles[2].setY(sy);    // NE
        cropHandles[3].setX(ex);   cropHandles[3].setY(midY);  // E
        cropHandles[4].setX(ex);   cropHandles[4].setY(by);    // SE
        cropHandles[5].setX(midX); cropHandles[5].setY(by);    // S
        cropHandles[6].setX(sx);   cropHandles[6].setY(by);    // SW
        cropHandles[7].setX(sx);   cropHandles[7].setY(midY);  // W
    }

    // ── Crop drag handlers ────────────────────────────────────────────

    private void startCropHandleDrag(MouseEvent e) {
        // Scene coordinates are converted into the overlay's own space, where cropRect is laid
        // out, so deltas compare directly with the rect.
        javafx.geometry.Point2D local =
            cropOverlay.sceneToLocal(e.getSceneX(), e.getSceneY());
        cropDragStartX     = local.getX();
        cropDragStartY     = local.getY();
        cropDragStartRectX = cropRect.getX();
        cropDragStartRectY = cropRect.getY();
        cropDragStartRectW = cropRect.getWidth();
        cropDragStartRectH = cropRect.getHeight();
        // Consumed so the press does not also reach the move handler or the canvas.
        e.consume();
    }

    /**
     * Applies a handle drag: edges from the press-time rect plus total travel, then size and
     * bounds clamping, then the preset's aspect lock, then a relayout.
     */
    private void dragCropHandle(int handle, MouseEvent e) {
        javafx.geometry.Point2D local =
            cropOverlay.sceneToLocal(e.getSceneX(), e.getSceneY());
        // Total travel since the press; recomputing from the start values means rounding can't
        // build up over many events.
        double dx = local.getX() - cropDragStartX;
        double dy = local.getY() - cropDragStartY;

        double nx = cropDragStartRectX, ny = cropDragStartRectY;
        double nw = cropDragStartRectW, nh = cropDragStartRectH;

        // handle indices: 0=NW,1=N,2=NE,3=E,4=SE,5=S,6=SW,7=W
        switch (handle) {
            // Moving a left or top edge shifts the origin and shrinks the size by the same amount,
            // so the opposite edge stays fixed.
            case 0 -> { nx += dx; ny += dy; nw -= dx; nh -= dy; }
            case 1 -> { ny += dy;           nh -= dy; }
            case 2 -> { ny += dy; nw += dx; nh -= dy; }
            case 3 -> {           nw += dx; }
            case 4 -> {           nw += dx; nh += dy; }
            case 5 -> {                     nh += dy; }
            case 6 -> { nx += dx; nw -= dx; nh += dy; }
            case 7 -> { nx += dx; nw -= dx; }
        }

        // Clamp within image bounds and enforce minimum size
        double[] clamped = clampCropRect(nx, ny, nw, nh, handle);
        // Written before the aspect step because applyAspectToCropRect reads the rect back from
        // cropRect.
        cropRect.setX(clamped[0]); cropRect.setY(clamped[1]);
        cropRect.setWidth(clamped[2]); cropRect.setHeight(clamped[3]);
        // With Free selected this returns at once and leaves the clamped rect as it is.
        applyAspectToCropRect(handle);
        layoutCropOverlay();
        e.consume();
    }

    /**
     * Same capture as a handle drag, so both drag kinds share the start fields.
     */
    private void startCropMoveDrag(MouseEvent e) {
        javafx.geometry.Point2D local =
            cropOverlay.sceneToLocal(e.getSceneX(), e.getSceneY());
        cropDragStartX     = local.getX();
        cropDragStartY     = local.getY();
        cropDragStartRectX = cropRect.getX();
        cropDragStartRectY = cropRect.getY();
        cropDragStartRectW = cropRect.getWidth();
        cropDragStartRectH = cropRect.getHeight();
        e.consume();
    }

    /**
     * Moves the rect without resizing it, keeping it wholly inside the image.
     */
    private void dragCropMove(MouseEvent e) {
        javafx.geometry.Point2D local =
            cropOverlay.sceneToLocal(e.getSceneX(), e.getSceneY());
        double dx = local.getX() - cropDragStartX;
        double dy = local.getY() - cropDragStartY;
        // Example: with the image spanning x 100–1100 and a rect 400 wide, dragging its left edge
        // to x 800 is pulled back to 700.
        double nx = cropDragStartRectX + dx;
        double ny = cropDragStartRectY + dy;
        double nw = cropDragStartRectW;
        double nh = cropDragStartRectH;
        // Clamp to image bounds
        if (nx < imgX)              nx = imgX;
        if (ny < imgY)              ny = imgY;
        if (nx + nw > imgX + baseW) nx = imgX + baseW - nw;
        if (ny + nh > imgY + baseH) ny = imgY + baseH - nh;
        // Only the origin changes; the width and height from the press stay the same.
        cropRect.setX(nx); cropRect.setY(ny);
        layoutCropOverlay();
        e.consume();
    }

    /**
     * Enforces a 20 px minimum, then trims the rect to the image, returning x, y, width and
     * height.
     */
    private double[] clampCropRect(double x, double y, double w, double h, int handle) {
        double minSize = 20;
        // Enforce minimum size (keep opposite edge fixed)
        if (w < minSize) {
            // Example: dragging the W handle of a rect at x 300, width 200, right by 190 gives
            // width 10; it becomes 20 and x becomes 300 + 200 − 20 = 480, so the right edge stays
            // at 500.
            if (handle == 0 || handle == 6 || handle == 7) x = cropDragStartRectX + cropDragStartRectW - minSize;
            w = minSize;
        }
        // Same rule vertically: for the top handles the bottom edge stays fixed.
        if (h < minSize) {
            if (handle == 0 || handle == 1 || handle == 2) y = cropDragStartRectY + cropDragStartRectH - minSize;
            h = minSize;
        }
        // Clamp to image bounds
        if (x < imgX)               { w -= imgX - x; x = imgX; }
        // Overshoot past the left or top edge trims the size by that amount; overshoot past the
        // right or bottom only trims the size.
        if (y < imgY)               { h -= imgY - y; y = imgY; }
        if (x + w > imgX + baseW)   { w = imgX + baseW - x; }
        if (y + h > imgY + baseH)   { h = imgY + baseH - y; }
        return new double[]{ x, y, w, h };
    }

    /**
     * Enforces the selected preset's aspect ratio on the crop rect after a
     * resize drag of the given handle.
     */
    private void applyAspectToCropRect(int handle) {
        // Reads the preset currently in the combo; a null combo means no constraint.
        applyAspectToCropRect(cropAspectBox == null ? null : cropAspectBox.getValue(), handle);
    }

    /**
     * handle −1 means a preset was just chosen; 0–7 means a drag on that handle has already set
     * cropRect.
     */
    private void applyAspectToCropRect(CropPreset preset, int handle) {
        if (preset == null) return;
        double aspect = ratioFor(preset);
        // Free gives 0; Original gives 0 when no image is shown, so neither constrains the rect.
        if (aspect <= 0) return;   // Free (or unresolvable Original) — no constraint

        double cx = cropRect.getX(), cy = cropRect.getY();
        double cw = cropRect.getWidth(), ch = cropRect.getHeight();

        if (handle < 0) {
            // ── Preset selection: fit the largest aspect-locked rect inside
            // the image bounds, keeping the crop rect's existing centre where
            // possible, then clamp it into the image.
            double centerX = cx + cw / 2;
            double centerY = cy + ch / 2;
            // Example: a 1000×750 base with 16:9 gives 1000×562.5; with 9:16 the height would be
            // 1777.8, so it becomes 750 high and 421.9 wide.
            double fitW = baseW;
            double fitH = fitW / aspect;
            if (fitH > baseH) { fitH = baseH; fitW = fitH * aspect; }
            // Centred on the old crop's centre, then pushed back inside the image if that
            // overflows.
            double nx = centerX - fitW / 2;
            double ny = centerY - fitH / 2;
            if (nx < imgX) nx = imgX;
            if (ny < imgY) ny = imgY;
            if (nx + fitW > imgX + baseW) nx = imgX + baseW - fitW;
            if (ny + fitH > imgY + baseH)        ny = imgY + baseH - fitH;
            cropRect.setX(nx); cropRect.setY(ny);
            cropRect.setWidth(fitW); cropRect.setHeight(fitH);
            layoutCropOverlay();
            return;
        }

        // ── Drag handle: shrink the bigger axis to match incoming aspect,
        // anchoring the side opposite the dragged handle so the rect stays
        // visually stable.
        //   Top/Bottom-edge handle → width follows height (centred)
        //   Left/Right-edge handle → height follows width (centred)
        //   Corner handle          → keep corner, shrink overflowing axis
        switch (handle) {
            case 1, 5 -> {             // N or S — adjust width
                // Example: an N drag leaving height 300 with 3:2 gives width 450, centred on the
                // rect's previous middle.
                double newW = ch * aspect;
                cx = cropRect.getX() + cropRect.getWidth() / 2 - newW / 2;
                cw = newW;
            }
            case 3, 7 -> {             // E or W — adjust height
                // The width is kept and the height follows, centred on the previous vertical
                // middle.
                double newH = cw / aspect;
                cy = cropRect.getY() + cropRect.getHeight() / 2 - newH / 2;
                ch = newH;
            }
            default -> {               // corners
                // Example: a 300×300 corner drag with 3:2 (1.5): 300/300 = 1 is not above 1.5, so
                // the height drops to 200.
                if (cw / ch > aspect) cw = ch * aspect;
                else                  ch = cw / aspect;
                // SE (4) keeps its top-left origin; NW, NE and SW move the origin so the corner
                // opposite the dragged one stays where it was at press.
                if (handle == 0)      { cx = cropDragStartRectX + cropDragStartRectW - cw;
                                        cy = cropDragStartRectY + cropDragStartRectH - ch; }
                else if (handle == 2) { cy = cropDragStartRectY + cropDragStartRectH - ch; }
                else if (handle == 6) { cx = cropDragStartRectX + cropDragStartRectW - cw; }
            }
        }
        // Final clamp to the image; trimming the size here can loosen the exact ratio near the
        // edges.
        if (cx < imgX) cx = imgX;
        if (cy < imgY) cy = imgY;
        if (cx + cw > imgX + baseW) cw = imgX + baseW - cx;
        if (cy + ch > imgY + baseH) ch = imgY + baseH - cy;
        // The result is written back and the overlay laid out again in the same step.
        cropRect.setX(cx); cropRect.setY(cy);
        cropRect.setWidth(cw); cropRect.setHeight(ch);
        layoutCropOverlay();
    }

    /** Resolves a preset's effective aspect ratio. {@code 0} means Free;
     *  {@link #RATIO_ORIGINAL} expands to the source image's natural aspect. */
    private double ratioFor(CropPreset p) {
        // Headers and null count as Free.
        if (p == null || p.header()) return 0;
        // Example: Original on a 4000×3000 image resolves to 1.333.
        if (p.ratio() == RATIO_ORIGINAL) {
            Image img = imageView.getImage();
            if (img == null) return 0;
            return img.getWidth() / img.getHeight();
        }
        return p.ratio();
    }

    /** Returns {@code [outW, outH]} for the active preset, or {@code [0, 0]}
     *  when no fixed pixel target is set (Free, Original, or ratio-only). */
    private int[] outputSizeForPreset() {
        // Reads the selection at apply time, so changing the preset just before Apply decides the
        // output size.
        CropPreset p = cropAspectBox == null ? null : cropAspectBox.getValue();
        if (p == null || p.header()) return new int[]{0, 0};
        // Only fixed presets carry both sizes; ratio-only, Free and Original return [0, 0] so the
        // crop keeps its natural pixel size.
        if (p.outW() > 0 && p.outH() > 0) return new int[]{p.outW(), p.outH()};
        return new int[]{0, 0};
    }
}
