package com.sytera.cullstack.ui;

import com.sytera.cullstack.service.EmbeddedSubtitles;
import com.sytera.cullstack.service.FfmpegSupport;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.SubtitleTrack;
import com.sytera.cullstack.service.VideoEditService;
import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.AnimationTimer;
import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelBuffer;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reusable video player control: ImageView + play/pause + seek + volume + time.
 * Drop it in a center pane; call load(file) to start, dispose() to stop and release.
 *
 * Timing maps frame PTS to the wall clock: frames are decoded as fast as the
 * decoder allows and only presented once their PTS is due. The A/V anchor
 * re-syncs on the first video frame after each open or seek.
 */
public final class VideoPlayerControl extends BorderPane {

    /** Common setup for playback grabbers: s16 audio, BGRA video, bounded probing. */
    private static void configureGrabber(FFmpegFrameGrabber g) {
        g.setSampleFormat(1);  // AV_SAMPLE_FMT_S16
        g.setPixelFormat(28);  // AV_PIX_FMT_BGRA
        applyProbeCaps(g);
    }

    /** Bound probe/analysis depth so opening (and every reopen) stays cheap.
     *  Any grabber that probes must apply this. */
    static void applyProbeCaps(FFmpegFrameGrabber g) {
        g.setOption("analyzeduration", "3000000"); // 3s
        g.setOption("probesize", "5000000");       // 5MB
    }

    private static final Logger log = LoggerFactory.getLogger(VideoPlayerControl.class);

    private final ImageView videoView = new ImageView();
    private final Label timeLabel = new Label("0:00 / 0:00");
    private final Slider seekSlider = new Slider(0, 1, 0);
    private final Slider volumeSlider = new Slider(0, 100, 100);
    private final Button playPause = new Button("⏸");
    private final Button snapshot = new Button("📷");  // save current frame as an image
    private final Button rotLeft = new Button("↺");    // rotate original file -90°
    private final Button rotRight = new Button("↻");   // rotate original file +90°
    /** Closed-caption button with the subtitle track picker menu (embedded +
     *  sidecar + locally-loaded .srt/.vtt). */
    private final MenuButton ccBtn = new MenuButton("CC");
    /** Fullscreen bar items (only present in the bar while immersive). */
    private final Button fsExitBtn = new Button("⛶");   // leave the window's fullscreen
    private final Button fsCloseBtn = new Button("✕");  // close the whole viewer
    private final StackPane canvas;
    private HBox controls;
    /** Subtitle caption overlay (bottom, above the bar). */
    private final Label captionLabel = new Label();
    /** Current caption track (parsed from the sidecar .srt/.vtt or an embedded
     *  text stream), null = none. */
    private SubtitleTrack captionTrack;
    /** Sidecar subtitle files next to the loaded video. */
    private List<File> subtitleSidecars = List.of();
    /** Global captions on/off (persisted; restores on the next launch). */
    private boolean captionsEnabled = AppPreferences.isSubtitlesEnabled();
    /** Last caption text actually pushed — fires on state transitions only. */
    private String lastCaptionText = "";
    /** Last caption evaluation time; caption updates do not need per-frame repaints. */
    private long lastCaptionSyncNanos;
    /** Probed embedded subtitle streams of the loaded video. */
    private List<EmbeddedSubtitles.Track> embeddedTracks = List.of();
    /** Currently displayed embedded stream index, or -1 = sidecar/none/off. */
    private int activeEmbeddedIndex = -1;
    /** Extracted text-subtitle tracks by embedded stream index — one video's set
     *  (a stream extracts once then switches instantly); cleared on load. */
    private final Map<Integer, SubtitleTrack> embeddedCache = new HashMap<>();
    /** File the subtitle tracks were detected for; guards stale async work (probe
     *  or extraction finishing after the user moved to another video). */
    private File currentSubtitleVideo;
    /** Current video surface is the Metal surface, which draws captions natively. */
    private volatile boolean metalCaptionPath;
    /** Immersive fullscreen mode: auto-hiding bar floated over the video. */
    private boolean immersive;
    /** Hover pauses auto-hide; mouse-exit re-arms a fresh idle countdown. */
    private boolean barHovered;
    /** Idle countdown: 10s without activity → controls hide. */
    private PauseTransition idleHideTimer;
    /** Live fade animation (kept so rapid wake/hide cycles don't stack). */
    private FadeTransition barFade;
    /** Mouse activity filter; removed when immersive mode ends. */
    private javafx.event.EventHandler<MouseEvent> immersiveActivityHandler;
    /** Viewer injects the fullscreen-surface actions: ✕ closes the whole viewer,
     *  ⛶ exits fullscreen back to the normal window. */
    private Runnable immersiveOnClose;
    private Runnable immersiveOnExitFullScreen;
    /** Viewer injects the prev/next hooks for in-viewer media navigation. */
    private Runnable onPrevMedia;
    private Runnable onNextMedia;

    private File file;
    private Thread decodeThread;
    private Thread hwAudioThread;               // audio-only grabber thread (hw/Metal path only)
    private FFmpegFrameGrabber grabber;          // single-grabber software decodeLoop
    private FFmpegFrameGrabber audioOnlyGrabber; // audio-only grabber for hw/Metal path, set by hwAudioLoop
    private HwVideoPipeline hwPipe;              // null = software fallback
    private MetalVideoSurface metalSurface;      // non-null on the Metal path
    private volatile long metalSurfaceGen;       // latest generation for this control's current anchor
    // Audio line is SHARED across all player instances:
    private static SourceDataLine SHARED_AUDIO_LINE;
    private static FloatControl SHARED_VOLUME_CTL;
    private static final Object SHARED_AUDIO_WRITE_LOCK = new Object();
    /** Single-thread opener: grabber/pipeline construction and start are the slow part of
     *  open (container probing). Running it off the FX thread keeps the UI responsive. */
    private static final ExecutorService OPENER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "video-open"); t.setDaemon(true); return t;});
    private SourceDataLine audioLine;
    private FloatControl volumeCtl;
    private final Java2DFrameConverter converter = new Java2DFrameConverter();
    private AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private volatile long sessionId = 0;

    // Frame buffers: decode thread writes directPixels, FX thread publishes them via PixelBuffer
    private int[] pixelsArr;
    private BufferedImage sharedBI;   // int-array-backed BufferedImage whose data is pixelsArr
    private java.nio.IntBuffer directPixels; // backing buffer for PixelBuffer
    private PixelBuffer<java.nio.IntBuffer> pixelBuffer;
    private WritableImage fxBuffer;
    private final Object frameLock = new Object();
    private final AtomicBoolean frameDirty = new AtomicBoolean(false);

    // Pulse ticker: publishes frames; time/slider/transport refresh is throttled to 250ms
    private AnimationTimer ticker;
    private long lastUiUpdateNanos;
    /** Latest presented frame PTS (µs) — written by decode thread, read by UI ticker + seek logic. */
    private volatile long latestPtsUs;
    // Diagnostic overlay — toggle with 'F'. Off by default.
    private int framesProbed;
    private final javafx.scene.control.Label debugOverlay = new javafx.scene.control.Label();
    private boolean debugVisible;
    private int drawnFrames;          // writeVideoFrame actually called
    private int droppedFrames;        // frame skipped because too late
    private int publishCount;         // frameDirty→true (pulse that had a new frame)
    private int pulseCount;           // timer pulses per window
    // Per-stage timing — accumulated nanos, reset each window.
    private long grabTimeNs;          // time in grabber.grab()
    private long copyTimeNs;          // time in memcpy of pixels
    private long waitTimeNs;          // time spent waiting for a frame's due time
    private long publishTimeNs;       // time in publishFrame (PixelBuffer.updateBuffer)
    private long peakGrabNs;
    private long peakCopyNs;
    private long peakWaitNs;
    private long peakPulseGapNs;
    private long lastPulseNs;
    private long lastFpsUpdateNanos;
    private int peakQueue;

    // Seek / resume.
    private volatile long seekRequestUs = -1; // -1 = no pending seek
    private volatile long pausedSeekTargetUs = -1; // target PTS for a seek-while-paused preview
    // A/V sync anchors: first frame after seek sets them, subsequent frames compare.
    private volatile long startNanos;   // wall clock at first frame of current play-from position
    private volatile boolean needsAnchor; // set true after open/seek, cleared after first frame
    // Secondary audio thread pattern — single blocking audio writer drains audioQueue. Lifecycle
    // owned by decode thread (start in openAudioLine, poison+join in cleanup) so it never races.
    private final BlockingQueue<byte[]> audioQueue = new LinkedBlockingQueue<>(32);
    private Thread audioWriterThread;
    private static final byte[] AUDIO_POISON = new byte[0];

    private volatile boolean atEnd;
    private volatile long durationUs;
    private volatile boolean seekDragging;
    private int rotationDegrees; // from grabber metadata (display matrix) — applied as ImageView rotate
    private java.util.List<Runnable> subtitleMenuActions = new java.util.ArrayList<>();
    private final javafx.beans.value.ChangeListener<Number> immersiveBarHeightListener =
            (obs, o, n) -> updateBottomReserve();

    // Shared single-thread pool for subtitle parsing, probing and extraction.
    // A single worker keeps the jobs ordered. Lazily constructed on first
    // subtitle use — a run that never touches subtitles never starts it.
    private static java.util.concurrent.ExecutorService SUBTITLE_EXEC;
    private int audioProbed; // diagnostic probe counter
    /** true while the rotate-original worker owns the file — the idle auto-hide
     *  timer waits for completion instead of hiding mid-operation. */
    private volatile boolean rotateInFlight;
    // Optional sink for background-activity progress, wired by the viewer via
    // setActivityFactory. Returns an activity whose update() is called from the
    // FX thread and finish() once — the ETA here is the same wall-clock estimate
    // the button label shows.
    private java.util.function.Function<String, BackgroundActivity> activityFactory;

    public VideoPlayerControl() {
        videoView.setPreserveRatio(true);
        Group _vg = new Group(videoView); // wrap in Group → Group's bounds = actual pixel size; StackPane centers it
        canvas = new StackPane(_vg);
        canvas.setStyle("-fx-background-color: black;");
        canvas.setMinSize(0, 0);     // let canvas shrink below its preferred size
        videoView.fitWidthProperty().bind(canvas.widthProperty());
        videoView.fitHeightProperty().bind(canvas.heightProperty());

        canvas.setOnMouseClicked(e -> togglePlay());

        // Debug overlay — small monospace label top-left of canvas; toggled by 'F' key.
        debugOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.75); -fx-text-fill: #9fff9f; -fx-font-family: monospace; -fx-font-size: 0.85em; -fx-padding: 6 10 6 10;");
        debugOverlay.setVisible(false);
        StackPane.setAlignment(debugOverlay, Pos.TOP_LEFT);
        StackPane.setMargin(debugOverlay, new Insets(8));
        canvas.getChildren().add(debugOverlay);

        // Subtitle caption — text sized to THIS control's actual render size via
        // canvas listeners. Never interactive; overlays bottom-center above the bar.
        captionLabel.setWrapText(true);
        captionLabel.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        captionLabel.setMouseTransparent(true);
        captionLabel.setVisible(false);
        captionLabel.setStyle(captionStyle(22));
        StackPane.setAlignment(captionLabel, Pos.BOTTOM_CENTER);
        StackPane.setMargin(captionLabel, new Insets(0, 24, 28, 24));
        canvas.getChildren().add(captionLabel);
        canvas.heightProperty().addListener((obs, o, n) -> updateCaptionScale());
        canvas.widthProperty().addListener((obs, o, n) -> updateCaptionScale());

        // Slider drag → seek.
        seekSlider.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(seekSlider, Priority.ALWAYS);
        seekSlider.setOnMousePressed(e -> seekDragging = true);
        seekSlider.setOnMouseReleased(e -> {
            seekDragging = false;
            // The slider fraction times the duration gives the target. Example: 0.25 of
            // 120,000,000 µs is 30,000,000 µs.
            if (durationUs > 0) seekRequestUs = (long) (seekSlider.getValue() * durationUs);
        });
        seekSlider.valueProperty().addListener((obs, o, n) -> {
            // While dragging, each value change replaces the pending request. The decode loop acts
            // on the latest one only.
            if (seekDragging && durationUs > 0)
                seekRequestUs = (long) (n.doubleValue() * durationUs); // live preview while dragging
        });
        timeLabel.setStyle("-fx-text-fill: white; -fx-min-width: 100px;");

        playPause.setMinWidth(40);
        playPause.setOnAction(e -> togglePlay());
        volumeSlider.setPrefWidth(100);
        volumeSlider.valueProperty().addListener((obs, o, n) -> applyVolume(n.doubleValue()));
        snapshot.setMinWidth(40);
        snapshot.setTooltip(new Tooltip(Messages.t("viewer.video.snapshot_tooltip")));
        snapshot.setOnAction(e -> takeSnapshot());
        rotLeft.setMinWidth(40);
        rotLeft.setTooltip(new Tooltip(Messages.t("viewer.video.rotate_left_tooltip")));
        rotLeft.setOnAction(e -> rotateVideo(-90));
        rotRight.setMinWidth(40);
        rotRight.setTooltip(new Tooltip(Messages.t("viewer.video.rotate_right_tooltip")));
        rotRight.setOnAction(e -> rotateVideo(90));
        ccBtn.setTooltip(new Tooltip(Messages.t("viewer.video.subtitles_tooltip")));
        refreshSubtitleMenu();
        // Fullscreen-surface buttons — built now, shown only when immersive.
        fsExitBtn.setMinWidth(40);
        fsExitBtn.setTooltip(new Tooltip(Messages.t("viewer.video.fullscreen_tooltip")));
        fsExitBtn.setOnAction(e -> { if (immersiveOnExitFullScreen != null) immersiveOnExitFullScreen.run(); });
        fsCloseBtn.setMinWidth(40);
        fsCloseBtn.setTooltip(new Tooltip(Messages.t("viewer.video.close_tooltip")));
        fsCloseBtn.setOnAction(e -> { if (immersiveOnClose != null) immersiveOnClose.run(); });

        controls = new HBox(8, playPause, seekSlider, timeLabel, rotLeft, rotRight, snapshot, ccBtn, volumeSlider);
        controls.setAlignment(Pos.CENTER_LEFT);
        controls.setPadding(new Insets(6, 10, 10, 10));
        controls.setStyle("-fx-background-color: #1a1a1a;");

        setCenter(canvas);
        setBottom(controls);
        setStyle("-fx-background-color: black;");
        setMinSize(0, 0);
        // Focus traversal must be on for the control to receive the key presses handled below.
        setFocusTraversable(true);
        setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.SPACE) togglePlay();
            else if (e.getCode() == KeyCode.LEFT) seekRelative(-scrubStepUs());
            else if (e.getCode() == KeyCode.RIGHT) seekRelative(scrubStepUs());
            else if (e.getCode() == KeyCode.UP) volumeSlider.setValue(Math.min(100, volumeSlider.getValue() + 10));
            else if (e.getCode() == KeyCode.DOWN) volumeSlider.setValue(Math.max(0, volumeSlider.getValue() - 10));
            else if (e.getCode() == KeyCode.F) {
                debugVisible = !debugVisible;
                debugOverlay.setVisible(debugVisible);
            }
        });
    }

    /** Immersive overlay mode: translucent auto-hiding bar floated over the video,
     *  with exit-fullscreen and close buttons. Turning it off restores the docked bar. */
    public void setImmersiveControls(boolean on) {
        // Guard required: turning on twice would add the mouse filters twice, and turning off
        // twice would redo the docking.
        if (immersive == on) return;
        immersive = on;
        if (on) {
            controls.setStyle("-fx-background-color: rgba(0,0,0,0.60);");
            // Any mouse activity reveals the bar; idle 10s hides it. The filter is
            // removed by setImmersiveControls(false), so it never accumulates.
            if (immersiveActivityHandler == null)
                immersiveActivityHandler = ev -> wakeControls();
            // Filters rather than handlers, so movement over child nodes, the bar included, also
            // wakes the controls.
            addEventFilter(javafx.scene.input.MouseEvent.MOUSE_MOVED, immersiveActivityHandler);
            addEventFilter(javafx.scene.input.MouseEvent.MOUSE_DRAGGED, immersiveActivityHandler);
            // Hovering the bar must not let it auto-hide (or hide the cursor);
            // leaving the bar re-arms a fresh idle countdown.
            controls.setOnMouseEntered(e -> {
                barHovered = true;
                restoreCursor();
                if (idleHideTimer != null) idleHideTimer.stop();
            });
            controls.setOnMouseExited(e -> {
                barHovered = false;
                armIdleHideTimer();
            });
            // Exit-fullscreen / close buttons sit at the bar's right end (they share
            // the fade lifecycle — the whole bar hides as one unit).
            if (!controls.getChildren().contains(fsCloseBtn))
                controls.getChildren().addAll(fsExitBtn, fsCloseBtn);
            // Lift the bar ONTO the video surface: detach it from the bottom edge and
            // bottom-center it on the canvas.
            setBottom(null);
            // The bar is added to the canvas only once. StackPane alignment puts it over the
            // bottom of the video.
            if (!canvas.getChildren().contains(controls)) {
                StackPane.setAlignment(controls, Pos.BOTTOM_CENTER);
                controls.setMaxWidth(Double.MAX_VALUE);
                controls.setMaxHeight(Region.USE_PREF_SIZE);
                canvas.getChildren().add(controls);
            }
            // Captions ride above the floating bar in immersive mode.
            StackPane.setMargin(captionLabel, new Insets(0, 24, 64, 24));
            // Bar height changes re-apply the Metal bottom reserve.
            controls.heightProperty().addListener(immersiveBarHeightListener);
            updateBottomReserve();
            wakeControls();
        } else {
            if (immersiveActivityHandler != null) {
                removeEventFilter(javafx.scene.input.MouseEvent.MOUSE_MOVED, immersiveActivityHandler);
                removeEventFilter(javafx.scene.input.MouseEvent.MOUSE_DRAGGED, immersiveActivityHandler);
            }
            controls.getChildren().removeAll(fsExitBtn, fsCloseBtn);
            controls.setOnMouseEntered(null);
            controls.setOnMouseExited(null);
            controls.heightProperty().removeListener(immersiveBarHeightListener);
            // Timers are dropped so a pending hide cannot fire on the docked bar.
            if (idleHideTimer != null) { idleHideTimer.stop(); idleHideTimer = null; }
            if (barFade != null) { barFade.stop(); barFade = null; }
            // Restore the docked layout: bar back to the bottom edge, docked styling.
            canvas.getChildren().remove(controls);
            setBottom(controls);
            StackPane.setMargin(captionLabel, new Insets(0, 24, 28, 24));
            if (metalSurface != null) {
                metalSurface.setBottomReserve(0);
            }
            controls.setStyle("-fx-background-color: #1a1a1a;");
            // The faded-out state (opacity 0, mouse-transparent) is undone so the docked bar is
            // visible and clickable.
            controls.setOpacity(1.0);
            controls.setVisible(true);
            controls.setManaged(true);
            controls.setMouseTransparent(false);
            restoreCursor();
        }
    }

    /** Keep the Metal video viewport full-height even when the control bar overlays it. */
    private void updateBottomReserve() {
        // Reserve is always 0: the Metal viewport keeps full height and the bar overlays it.
        final int reserve = 0;
        if (metalSurface != null) metalSurface.setBottomReserve(reserve);
    }

    /** Native bottom-bar events (buttons/slider/CC menu), by event kind. */
    private void onNativeControl(int kind, double arg) {
        switch (kind) {
            case 0 -> togglePlay();
            case 1 -> {
                if (durationUs > 0) seekRequestUs = (long) (arg * durationUs);
            }
            case 2 -> { if (immersiveOnClose != null) immersiveOnClose.run(); }
            case 3 -> {
                if (immersiveOnExitFullScreen != null) immersiveOnExitFullScreen.run();
            }
            case 5 -> wakeControls();
            case 6 -> {
                // arg is 0..1 from the native slider. Example: 0.4 sets 40. applyVolume is also
                // called directly so the gain is re-applied even when the slider value does not
                // change.
                volumeSlider.setValue(arg * 100);
                applyVolume(arg * 100);
            }
            case 7 -> {
                // Index into the list built by pushSubtitleMenuToNative: Off, then sidecars, then
                // text streams, then Load. An out-of-range index from a stale menu is ignored.
                int i = (int) Math.round(arg);
                if (i >= 0 && i < subtitleMenuActions.size())
                    subtitleMenuActions.get(i).run();
            }
            case 8 -> rotateVideo(-90);
            case 9 -> rotateVideo(90);
            case 10 -> takeSnapshot();
            case 11 -> { if (onPrevMedia != null) onPrevMedia.run(); }
            case 12 -> { if (onNextMedia != null) onNextMedia.run(); }
            default -> {}
        }
    }

    /** Push the CC + track-picker state to the native bar menu. */
    private void pushSubtitleMenuToNative() {
        if (!isMetalActive()) return;
        java.util.List<String> items = new java.util.ArrayList<>();
        java.util.List<Runnable> actions = new java.util.ArrayList<>();
        // Index 0 (Off) stays selected unless a sidecar or embedded entry matches the current
        // track.
        int selected = 0;
        items.add(Messages.t("viewer.video.subtitles_off"));
        actions.add(() -> selectSubtitleTrack(null));
        for (File f : subtitleSidecars) {
            items.add(SubtitleTrack.labelFor(f));
            actions.add(() -> selectSubtitleTrack(f));
            if (activeEmbeddedIndex < 0 && captionTrack != null && f.equals(captionTrack.file()))
                selected = items.size() - 1;
        }
        for (EmbeddedSubtitles.Track t : embeddedTracks) {
            // Image-based streams are left out here, so native indices differ from the JavaFX
            // menu, where they appear disabled. subtitleMenuActions matches only this native list.
            if (!t.textBased) continue; // image-based never in the menu
            items.add(Messages.t("viewer.video.subtitles_embedded", t.displayName()));
            actions.add(() -> selectEmbeddedTrack(t));
            if (activeEmbeddedIndex == t.subIndex) selected = items.size() - 1;
        }
        items.add(Messages.t("viewer.video.subtitles_load"));
        actions.add(this::chooseSubtitleFile);
        subtitleMenuActions = actions;
        metalSurface.setSubtitleTracks(items.toArray(new String[0]), selected);
    }

    private boolean isMetalActive() {
        return metalCaptionPath && metalSurface != null && MetalVideoSurface.isAvailable();
    }

    /** Entering/leaving fullscreen changes the surface geometry, which takes a
     *  moment to settle. Re-fit immediately and again at a few points after. */
    public void onFullScreenChanged() {
        // Re-fits now and again at 300 ms and 800 ms, because the window geometry is still
        // settling after the fullscreen change.
        scheduleReFit(0);
        scheduleReFit(300);
        scheduleReFit(800);
    }

    private void scheduleReFit(int delayMs) {
        Runnable refit = () -> {
            updateBottomReserve();
            if (metalSurface != null) {
                metalSurface.forceResync();
            }
        };
        if (delayMs <= 0) { refit.run(); return; }
        PauseTransition pt = new PauseTransition(javafx.util.Duration.millis(delayMs));
        pt.setOnFinished(e -> refit.run());
        pt.play();
    }

    /** Any mouse activity — show the bar, restart the idle countdown. */
    public void wakeControls() {
        if (!immersive) return;
        restoreCursor();
        if (isMetalActive()) {
            // The native bar draws itself — nothing to fade.
            metalSurface.setBarVisible(true);
        } else {
            controls.setMouseTransparent(false);
            // Fades in only from a partly or fully hidden bar, so plain mouse movement does not
            // restart the fade.
            if (controls.getOpacity() < 1.0) fadeBar(1.0, null);
        }
        armIdleHideTimer();
    }

    private void armIdleHideTimer() {
        if (!immersive) return;
        if (idleHideTimer == null) {
            idleHideTimer = new PauseTransition(Duration.seconds(10));
            idleHideTimer.setOnFinished(e -> hideControls());
        }
        // playFromStart restarts the 10 s countdown on every call.
        idleHideTimer.playFromStart();
    }

    private void hideControls() {
        if (!immersive) return;
        // The rotate-original worker is long-running: the bar must stay
        // interactive for its whole duration; re-check every 10s instead of
        // hiding mid-operation. Cursor stays visible for the same span.
        if (rotateInFlight) {
            armIdleHideTimer();
            return;
        }
        // Never hide a bar the pointer is still sitting on.
        if (barHovered) {
            armIdleHideTimer();
            return;
        }
        if (isMetalActive()) {
            metalSurface.setBarVisible(false);
        } else {
            // Mouse-transparent is applied only after the fade ends, so clicks during the fade
            // still reach the bar.
            fadeBar(0, () -> controls.setMouseTransparent(true)); // invisible can't steal clicks
        }
        hideCursor();
    }

    /** Show/hide the JavaFX control bar per mode: immersive on the Metal path →
     *  native bar only; otherwise the JavaFX bar. */
    private void applyMetalBarMode() {
        boolean on = immersive && isMetalActive();
        // Not managed, so the hidden JavaFX bar takes no layout space while the native bar is in
        // use.
        controls.setVisible(!on);
        controls.setManaged(!on);
        // The native bar needs the current subtitle menu.
        if (on) pushSubtitleMenuToNative();
    }

    private void fadeBar(double to, Runnable onDone) {
        // The previous fade is stopped so two fades never fight over opacity. The new one starts
        // from the current opacity.
        if (barFade != null) barFade.stop();
        barFade = new FadeTransition(Duration.millis(220), controls);
        barFade.setToValue(to);
        if (onDone != null) barFade.setOnFinished(e -> onDone.run());
        barFade.play();
    }

    /** The mouse cursor vanishes over the video when the controls hide after
     *  idle and returns on any activity. Set on the SCENE (window-wide); no-op
     *  while the control is not attached to a scene. */
    private void hideCursor() {
        javafx.scene.Scene scene = getScene();
        if (scene != null) scene.setCursor(javafx.scene.Cursor.NONE);
    }

    private void restoreCursor() {
        javafx.scene.Scene scene = getScene();
        if (scene != null) scene.setCursor(javafx.scene.Cursor.DEFAULT);
    }

    /** Wired by the viewer: where ✕ / ⛶ send the window (close / exit fullscreen). */
    public void setImmersiveActions(Runnable onClose, Runnable onExitFullScreen) {
        this.immersiveOnClose = onClose;
        this.immersiveOnExitFullScreen = onExitFullScreen;
    }

    /** Wired by the viewer: prev/next media navigation. */
    public void setMediaNavActions(Runnable prev, Runnable next) {
        this.onPrevMedia = prev;
        this.onNextMedia = next;
    }

    /** Viewer shutdown hook: take the shared Metal overlay surface out immediately
     *  if it is still anchored to this control. */
    public void orderOutMetalSurface() {
        if (MetalVideoSurface.isAvailable())
            MetalVideoSurface.getShared().orderOutIfAnchoredTo(canvas);
    }

    /** Caption label style from prefs: font + text color always; banner on/off
     *  chooses a translucent rounded backing OR a plain text shadow (no box). */
    private static String captionStyle(int fontPx) {
        String family = AppPreferences.getSubtitleFontFamily();
        String text = AppPreferences.getSubtitleTextColor();
        boolean banner = AppPreferences.isSubtitleBannerEnabled();
        StringBuilder s = new StringBuilder();
        s.append("-fx-text-fill: ").append(text).append(";")
         .append("-fx-font-family: '").append(family).append("';")
         .append("-fx-font-size: ").append(fontPx).append("px;")
         .append("-fx-font-weight: bold;")
         .append("-fx-background-radius: 6;").append("-fx-padding: 3 10 3 10;");
        if (banner) {
            s.append("-fx-background-color: ")
             .append(rgbaFromHex(AppPreferences.getSubtitleBannerColor(),
                                 AppPreferences.getSubtitleBannerOpacity()))
             .append(";");
        } else {
            s.append("-fx-background-color: transparent;")
             .append("-fx-effect: dropshadow(gaussian, black, 3, 0.95, 0, 0);");
        }
        return s.toString();
    }

    /** "#RRGGBB" + 0-100% opacity → CSS rgba(). */
    private static String rgbaFromHex(String hex, int opacityPct) {
        int r = 0, g = 0, b = 0;
        try {
            // Expects "#RRGGBB". Example: "#336699" at 50% gives rgba(51,102,153,0.50). On bad
            // input, channels not yet parsed stay 0.
            r = Integer.parseInt(hex.substring(1, 3), 16);
            g = Integer.parseInt(hex.substring(3, 5), 16);
            b = Integer.parseInt(hex.substring(5, 7), 16);
        } catch (Exception ignored) {}
        double a = Math.max(0, Math.min(100, opacityPct)) / 100.0;
        // Locale.ROOT keeps '.' as the decimal separator. A locale using ',' would produce invalid
        // CSS.
        return "rgba(" + r + "," + g + "," + b + "," + String.format(java.util.Locale.ROOT, "%.2f", a) + ")";
    }

    /** Re-fit caption font to this control's CURRENT render height (~4.5%,
     *  clamped) times the user's font-size multiplier; runs on every canvas resize. */
    private void updateCaptionScale() {
        double h = canvas.getHeight(), w = canvas.getWidth();
        // About 4.5% of the height, scaled by the font preference relative to 24, and clamped to
        // 12..64 px. Example: 1080 px tall at size 24 gives 48.6, which rounds to 49 px, while 200
        // px tall gives 12 px.
        int px = (int) Math.round(Math.max(12, Math.min(64, h * 0.045 * (AppPreferences.getSubtitleFontSize() / 24.0))));
        captionLabel.setStyle(captionStyle(px));
        // Captions wrap at 86% of the width but never below 120 px. A width of 0 (not laid out
        // yet) leaves the previous value.
        if (w > 0) captionLabel.setMaxWidth(Math.max(120, w * 0.86));
    }

    /** Rebuild the CC track-picker menu: off / each sidecar / each embedded
     *  stream (image-based shown disabled) / load-from-file. Rebuilt on every
     *  load/selection so the radio state stays honest. */
    private void refreshSubtitleMenu() {
        ccBtn.getItems().clear();
        javafx.scene.control.ToggleGroup group = new javafx.scene.control.ToggleGroup();

        RadioMenuItem off = new RadioMenuItem(Messages.t("viewer.video.subtitles_off"));
        off.setToggleGroup(group);
        off.setSelected(captionTrack == null && activeEmbeddedIndex < 0);
        off.setOnAction(e -> selectSubtitleTrack(null));
        ccBtn.getItems().add(off);

        for (File f : subtitleSidecars) {
            String label = SubtitleTrack.labelFor(f);
            RadioMenuItem it = new RadioMenuItem(label);
            it.setToggleGroup(group);
            it.setSelected(activeEmbeddedIndex < 0
                    && captionTrack != null && captionTrack.file() != null
                    && captionTrack.file().equals(f));
            it.setOnAction(e -> selectSubtitleTrack(f));
            ccBtn.getItems().add(it);
        }
        for (EmbeddedSubtitles.Track t : embeddedTracks) {
            if (t.textBased) {
                RadioMenuItem it = new RadioMenuItem(
                        Messages.t("viewer.video.subtitles_embedded", t.displayName()));
                it.setToggleGroup(group);
                it.setSelected(activeEmbeddedIndex == t.subIndex);
                it.setOnAction(e -> selectEmbeddedTrack(t));
                ccBtn.getItems().add(it);
            } else {
                MenuItem it = new MenuItem(Messages.t("viewer.video.subtitles_image_unsupported",
                        t.displayName() + " [" + t.codec + "]"));
                it.setDisable(true);
                ccBtn.getItems().add(it);
            }
        }

        ccBtn.getItems().add(new SeparatorMenuItem());
        MenuItem load = new MenuItem(Messages.t("viewer.video.subtitles_load"));
        load.setOnAction(e -> chooseSubtitleFile());
        ccBtn.getItems().add(load);

        // The bullet marks an active caption track on the button itself.
        ccBtn.setText(captionTrack != null ? "CC •" : "CC");
        pushSubtitleMenuToNative();
    }

    /** Make a sidecar the caption track (null = off); refresh menu + caption.
     *  File I/O + parse run on the subtitle worker, never the FX thread. */
    private void selectSubtitleTrack(File track) {
        // The choice is persisted. Picking a sidecar turns captions on for later videos, and Off
        // turns them off.
        captionsEnabled = track != null;
        AppPreferences.setSubtitlesEnabled(captionsEnabled);
        activeEmbeddedIndex = -1;
        if (track == null) {
            captionTrack = null;
            applyCaptionState();
            return;
        }
        executorSubtitles().submit(() -> {
            SubtitleTrack parsed = null;
            try {
                parsed = SubtitleTrack.parse(track);
            } catch (Exception e) {
                log.warn("[subtitles] parse failed for " + track + ": " + e);
            }
            // On a parse failure result is null, so captions show nothing while the sidecar stays
            // chosen.
            SubtitleTrack result = parsed;
            javafx.application.Platform.runLater(() -> {
                captionTrack = result;
                applyCaptionState();
            });
        });
    }

    /** Show an embedded text-subtitle stream: cached → instant switch; else
     *  extract it on the subtitle worker (captions off meanwhile), then cache +
     *  display. */
    private void selectEmbeddedTrack(EmbeddedSubtitles.Track track) {
        captionsEnabled = true;
        AppPreferences.setSubtitlesEnabled(true);
        activeEmbeddedIndex = track.subIndex;
        // Cache is keyed by stream index and cleared on every load, so entries always belong to
        // the current video.
        SubtitleTrack cached = embeddedCache.get(track.subIndex);
        if (cached != null) {
            captionTrack = cached;
            applyCaptionState();
            return;
        }
        captionTrack = null; // off while extracting; the menu already marks the chosen stream
        refreshSubtitleMenu();
        // Captured now: the stale check compares it against the video current when the result
        // arrives.
        File video = currentSubtitleVideo;
        executorSubtitles().submit(() -> {
            SubtitleTrack extracted = null;
            try {
                extracted = EmbeddedSubtitles.extract(video, track);
            } catch (Exception e) {
                log.warn("[subtitles] embedded extract failed (s:" + track.subIndex + "): " + e);
            }
            SubtitleTrack result = extracted;
            javafx.application.Platform.runLater(() -> {
                // Stale guard: a different video loaded, or the user picked
                // another track meanwhile — drop this result.
                if (video == null || !video.equals(currentSubtitleVideo)) return;
                if (activeEmbeddedIndex != track.subIndex) return;
                if (result != null) {
                    embeddedCache.put(track.subIndex, result);
                    captionTrack = result;
                }
                applyCaptionState();
            });
        });
    }

    /**
     * Lazily built under the class lock, so concurrent first uses create only one worker.
     */
    private static synchronized java.util.concurrent.ExecutorService executorSubtitles() {
        if (SUBTITLE_EXEC == null) {
            SUBTITLE_EXEC = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "subtitle-parse");
                t.setDaemon(true);
                return t;
            });
        }
        return SUBTITLE_EXEC;
    }

    /** Re-apply caption visibility after ANY caption-state change. When captions
     *  are off, the Metal path clears the renderer caption and the software path
     *  hides the overlay Label. Clearing lastCaptionText forces the next
     *  syncCaption to push fresh text. */
    private void applyCaptionState() {
        refreshSubtitleMenu();
        boolean want = captionsEnabled && captionTrack != null;
        // An empty lastCaptionText makes the next syncCaption push the text even if it equals what
        // was shown before.
        lastCaptionText = "";
        if (!want) {
            captionLabel.setVisible(false);
            if (metalCaptionPath && metalSurface != null) metalSurface.clearCaption();
        }
        updateCaptionScale();
    }

    /** "Load subtitle file…" — pick any .srt/.vtt to view (also remembered as a
     *  sidecar so it shows in the menu from now on). */
    private void chooseSubtitleFile() {
        FileChooser fc = new FileChooser();
        fc.setTitle(Messages.t("viewer.video.subtitles_load"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                Messages.t("viewer.video.subtitles_filter"), "*.srt", "*.vtt"));
        if (file != null && file.getParentFile() != null) fc.setInitialDirectory(file.getParentFile());
        File picked = fc.showOpenDialog(getScene() != null ? getScene().getWindow() : null);
        if (picked != null) {
            if (!subtitleSidecars.contains(picked)) {
                // Copied before adding, because the list may be immutable (it starts as
                // List.of()).
                java.util.List<File> ls = new java.util.ArrayList<>(subtitleSidecars);
                ls.add(picked);
                subtitleSidecars = ls;
            }
            selectSubtitleTrack(picked);
        }
    }

    /** load() hook: sidecar detection (sync), embedded-stream probe (async, off
     *  the FX thread — never blocks the video open). */
    private void detectSubtitlesFor(File video) {
        currentSubtitleVideo = video;
        subtitleSidecars = SubtitleTrack.findSidecars(video);
        captionTrack = null;
        activeEmbeddedIndex = -1;
        embeddedTracks = List.of();
        embeddedCache.clear();
        lastCaptionText = "";
        captionLabel.setVisible(false);
        if (metalSurface != null) metalSurface.clearCaption(); // no stale caption from the previous video
        // Re-arm the caption from the last session with the first sidecar.
        if (captionsEnabled && !subtitleSidecars.isEmpty()) {
            selectSubtitleTrack(subtitleSidecars.get(0)); // re-asserts captionsEnabled
        } else {
            refreshSubtitleMenu();
        }
        executorSubtitles().submit(() -> {
            List<EmbeddedSubtitles.Track> probed = EmbeddedSubtitles.probe(video);
            // A probe that finds no streams never touches the FX thread, and the menu keeps its
            // sidecar-only state.
            if (probed.isEmpty()) return; // common case: don't bounce to FX at all
            javafx.application.Platform.runLater(() -> {
                if (!video.equals(currentSubtitleVideo)) return; // video changed meanwhile
                embeddedTracks = probed;
                refreshSubtitleMenu(); // menu gains the subtitle entries; caption untouched
            });
        });
    }

    /** Push the active cue text only on transitions, at most every 80ms. */
    private void syncCaption(long nowNs) {
        if (!captionsEnabled || captionTrack == null) return;
        // At most one cue lookup every 80 ms, from the frame pulse.
        if (nowNs - lastCaptionSyncNanos < 80_000_000L) return;
        lastCaptionSyncNanos = nowNs;
        String text = captionTrack.textAt(latestPtsUs);
        // textAt returns "" between cues. Only a change from the last pushed text goes to the
        // renderer or label.
        if (text.equals(lastCaptionText)) return;
        lastCaptionText = text;
        if (metalCaptionPath && metalSurface != null) {
            // Into the native renderer; software Label hidden.
            pushNativeCaption(text);
            captionLabel.setVisible(false);
        } else if (text.isEmpty()) {
            captionLabel.setVisible(false);
        } else {
            updateCaptionScale(); // size for how big THIS control actually renders
            captionLabel.setText(text);
            captionLabel.setVisible(true);
        }
    }

    /** Overlay caption → native Metal renderer, styled from preferences. */
    private void pushNativeCaption(String text) {
        if (metalSurface == null) return;
        int px = (int) Math.round(Math.max(12, Math.min(64, canvas.getHeight() * 0.045
                * (AppPreferences.getSubtitleFontSize() / 24.0))));
        // The alpha byte is forced to opaque. Example: "#FFCC00" becomes 0xFFFFCC00.
        int textArgb = 0xFF000000 | rgb(AppPreferences.getSubtitleTextColor());
        int bannerRgb = rgb(AppPreferences.getSubtitleBannerColor());
        // Percent scaled to 0..255. Example: 100 gives 255 and 50 gives 128.
        int bannerAlpha = (int) Math.round(AppPreferences.getSubtitleBannerOpacity() * 2.55);
        metalSurface.setCaption(text, AppPreferences.getSubtitleFontFamily(), px,
                textArgb, bannerRgb, bannerAlpha, AppPreferences.isSubtitleBannerEnabled());
    }

    private static int rgb(String hex) {
        // Parses everything after the leading '#'. Unparseable input falls back to white.
        try { return Integer.parseInt(hex.substring(1), 16) & 0xFFFFFF; }
        catch (Exception e) { return 0xFFFFFF; }
    }

    /** Current presented position (µs) — for position persistence / restore. */
    public long positionUs() { return latestPtsUs; }

    /** Currently loaded file, or null. */
    public File currentFile() { return file; }

    /** Load + request a seek to startUs (resume position); the seek is picked up
     *  by the new session's decode loop. */
    public void loadAt(File file, long startUs) {
        load(file);
        // Set after load(), because load() resets seekRequestUs to -1. The new loop picks this
        // request up on its first pass.
        if (startUs > 0) seekRequestUs = startUs;
    }

    // ------------------------------------------------------------------ API

    public void load(File file) {
        FfmpegSupport.configureLogging();
        long tSwitch = System.nanoTime();
        // Stops the previous session's threads and ticker before any per-session state is replaced
        // below.
        dispose();
        log.debug("[video-debug] switch dispose " + (System.nanoTime() - tSwitch) / 1_000_000 + "ms");
        this.file = file;
        this.atEnd = false;
        this.seekRequestUs = -1;
        this.pausedSeekTargetUs = -1;
        this.metalCaptionPath = false;
        detectSubtitlesFor(file);

        // New session: an earlier decode session still unwinding sees a different sessionId
        // in its finally block and leaves state owned by us alone.
        long sessionId = ++this.sessionId;
        running = new AtomicBoolean(true);
        final AtomicBoolean myRunning = this.running;
        paused.set(false);
        playPause.setText("⏸");

        resetBuffers();

        ticker = new AnimationTimer() {
            @Override public void handle(long now) { publishFrame(); }
        };
        ticker.start();

        // heavy open work off the FX thread (see OPENER)
        final File openFile = file;
        final long tOpen = System.nanoTime();
        OPENER.execute(() -> {
            // OPENER runs opens one at a time, so a queued open may start after the user has
            // already switched again. This check skips that work entirely.
            if (sessionId != this.sessionId || !myRunning.get()) return;
            boolean hwStarted = false;
            try {
                hwStarted = tryStartHwPath(openFile, sessionId, myRunning, tOpen);
            } catch (Throwable t) {
                log.warn("[video] hw path open failed: " + t);
            }
            // true also means "superseded during the open"; in both cases no software loop may be
            // started.
            if (hwStarted) {
                Platform.runLater(this::applyMetalBarMode);
                return;
            }
            // Checked again because the hardware attempt can take long enough for another load()
            // to start.
            if (sessionId != this.sessionId || !myRunning.get()) return;
            // Software fallback — start decodeLoop on its own thread.
            Thread t = new Thread(() -> decodeLoop(myRunning, sessionId), "ffmpeg-decode");
            t.setDaemon(true);
            this.decodeThread = t;
            t.start();
            Platform.runLater(this::applyMetalBarMode);
        });
    }

    /** Try to open + start the hardware-accelerated pipeline.
     *  On success, sets hwPipe, durationUs, decodeThread, and anchors metalSurface if applicable.
     *  Caller should not start decodeLoop when this returns true. Returns false on
     *  any failure (no hw device, ffmpeg error) — caller then falls back to the
     *  software decodeLoop on the same myRunning flag. Also returns true if the
     *  session has been superseded mid-open, so the caller starts nothing. */
    private boolean tryStartHwPath(File openFile, long session, AtomicBoolean myRunning, long tOpen) {
        String hwDevice = hwDeviceName();
        if (hwDevice == null) return false;
        // On the Metal path, join the PREVIOUS video's threads BEFORE the slow open,
        // so only ONE thread ever writes the shared audio line.
        if (metalEnabled() && MetalVideoSurface.isAvailable()) {
            Thread oldVideo = decodeThread, oldAudio = hwAudioThread;
            long tJoin = System.nanoTime();
            try {
                // Join timeouts are bounded (250 ms and 150 ms), because dispose() has already
                // interrupted these threads. A thread still busy after that does not hold up the
                // new open.
                if (oldVideo != null && oldVideo != Thread.currentThread()) oldVideo.join(250);
                if (oldAudio != null && oldAudio != Thread.currentThread()) oldAudio.join(150);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            log.debug("[video-debug] switch join prev threads " + (System.nanoTime() - tJoin) / 1_000_000 + "ms");
        }
        // Decoder threads: between 4 and 8.
        int threads = Math.min(8, Math.max(4, Runtime.getRuntime().availableProcessors()));
        // Output capped at 1920x1080.
        long tOpenPipe = System.nanoTime();
        HwVideoPipeline pipe = new HwVideoPipeline(openFile);
        try {
            if (!pipe.open(hwDevice, 1920, 1080, threads)) {
                pipe.close();
                return false;
            }
        } catch (Exception e) {
            log.warn("[video] hw pipeline open failed: " + e.getMessage());
            try { pipe.close(); } catch (Exception ignore) {}
            return false;
        }
        log.debug("[video-debug] switch HwVideoPipeline.open " + (System.nanoTime() - tOpenPipe) / 1_000_000 + "ms");
        // Stale-session guard: if a NEW session superseded us during the open above,
        // abandon now — don't assign state owned by the new session.
        if (session != sessionId || !myRunning.get()) {
            try { pipe.close(); } catch (Exception ignore) {}
            log.debug("[video-debug] switch abandoned stale open (session " + session + " != " + sessionId + ")");
            // true, not false, so the caller neither starts a software loop for a superseded
            // session.
            return true;
        }
        hwPipe = pipe;
        // audioOnlyGrabber is opened by hwAudioLoop on its own thread; clear any
        // stale one from a prior video until that loop sets the real handle.
        audioOnlyGrabber = null;
        durationUs = pipe.getDurationUs();
        log.debug("[video] hw path engaged: " + pipe.getSrcWidth() + "x" + pipe.getSrcHeight()
                + " → " + pipe.getOutputWidth() + "x" + pipe.getOutputHeight()
                + " (hwaccel=" + hwDevice + ")");

        // Metal path: anchor to the shared surface; frames are submitted as CVPixelBuffers.
        // Flag: -Dvideo.metal=true OR AppPreferences.isVideoMetalEnabled().
        if (metalEnabled() && MetalVideoSurface.isAvailable()) {
            long tSetAnchor = System.nanoTime();
            try {
                metalSurface = MetalVideoSurface.getShared();
                // Only anchor while this session is still current.
                if (session == sessionId && myRunning.get()) {
                    metalSurface.setAnchor(canvas, pipe.getSrcWidth(), pipe.getSrcHeight());
                    metalSurfaceGen = metalSurface.currentGeneration();
                    metalCaptionPath = true;
                    metalSurface.clearCaption(); // reused surface: no stale caption from the last video
                    // Filename + size + date · WxH · duration in the bar's info slot.
                    metalSurface.setVideoInfo(buildVideoInfo(openFile, pipe.getSrcWidth(),
                            pipe.getSrcHeight(), durationUs));
                    // The bottom bar lives IN the shared surface — its events
                    // must reach the control of the CURRENT anchor.
                    MetalVideoSurface.setControlListener(this::onNativeControl);
                    // Normalize the bottom reserve for the NEW anchor.
                    Platform.runLater(() -> {
                        updateBottomReserve();
                        if (immersive) wakeControls(); // idle timer armed HERE, at visibility
                    });
                    // Keeps the hardware frame so grabs yield a cvPixelBufferPtr for the zero-copy
                    // submit in hwVideoLoop.
                    pipe.setKeepHwFrame(true);
                    log.debug("[metal] shared surface anchored — VT zero-copy path active (gen=" + metalSurfaceGen + ")");
                    // Race guard: if a NEW session snuck in mid-anchor, un-anchor now so
                    // the shared surface doesn't keep painting an orphan.
                    if (session != sessionId || !myRunning.get()) {
                        metalSurface.detachIfAnchoredTo(canvas);
                        MetalVideoSurface.setControlListener(null);
                        metalSurface = null;
                        metalCaptionPath = false;
                        log.debug("[metal] un-anchored: session " + session + " superseded during anchor");
                    }
                } else {
                    // Superseded before anchoring — do NOT anchor an orphan.
                    metalSurface.detachIfAnchoredTo(canvas);
                    metalSurface = null;
                    log.debug("[metal] skipped anchor for superseded session " + session + " (current " + sessionId + ")");
                }
            } catch (Exception e) {
                log.warn("[metal] attach failed: " + e);
                metalSurface = null;
            }
            log.debug("[video-debug] switch setAnchor " + (System.nanoTime() - tSetAnchor) / 1_000_000 + "ms");
        }

        Thread vt = new Thread(() -> hwVideoLoop(myRunning, session), "hw-video-decode");
        vt.setDaemon(true);
        decodeThread = vt;
        Thread at = new Thread(() -> hwAudioLoop(openFile, myRunning), "hw-audio-decode");
        at.setDaemon(true);
        hwAudioThread = at;
        // The fields are assigned before either thread starts, so dispose() always sees and can
        // interrupt both.
        vt.start();
        at.start();
        log.debug("[video-debug] switch total open " + (System.nanoTime() - tOpen) / 1_000_000 + "ms");
        return true;
    }

    /** @return hwaccel option string for ffmpeg, or null if hw decode is disabled/unavailable. */
    private String hwDeviceName() {
        // -Dvideo.hw=false turns hardware decode off whatever the preference says. Any value other
        // than "false" leaves it to the preference and OS check.
        if ("false".equalsIgnoreCase(System.getProperty("video.hw", "true"))) return null;
        // User pref: force software decode.
        if (AppPreferences.isForceSoftwareVideoDecode()) return null;
        String os = System.getProperty("os.name","").toLowerCase();
        if (os.contains("mac")) return "videotoolbox";
        if (os.contains("win")) return "d3d11va";
        if (os.contains("linux")) return "vaapi";
        return null;
    }

    /** Full teardown: dispose() and drop the reference to the shared surface. */
    public void destroy() {
        dispose();
        metalSurface = null;
    }

    /** Stop threads (safe to call repeatedly): clears the running flag, stops the
     *  ticker, interrupts the decode/audio threads, and detaches the shared Metal
     *  surface from this control. */
    public void dispose() {
        // Clears only the current session's flag. Threads of older sessions already have theirs
        // cleared.
        running.set(false);
        if (ticker != null) { ticker.stop(); ticker = null; }
        Thread vt = decodeThread, at = hwAudioThread, aw = audioWriterThread;
        if (vt != null) vt.interrupt();
        if (at != null) at.interrupt();
        if (aw != null) aw.interrupt();
        // The fields are cleared without joining. Threads finish on their own and their finally
        // blocks check the session id before touching shared state.
        decodeThread = null; hwAudioThread = null; audioWriterThread = null;
        if (MetalVideoSurface.isAvailable()) {
            MetalVideoSurface.getShared().detachIfAnchoredTo(canvas);
            MetalVideoSurface.setControlListener(null);
        }
    }

    private void resetBuffers() {
        pixelsArr = null;
        sharedBI = null;
        directPixels = null;
        pixelBuffer = null;
        fxBuffer = null;
        videoView.setImage(null);
        videoView.setRotate(0);
        // Unbound and rebound, because applyRotation may have bound fitWidth to the canvas height.
        videoView.fitWidthProperty().unbind();
        videoView.fitHeightProperty().unbind();
        videoView.fitWidthProperty().bind(canvas.widthProperty());
        videoView.fitHeightProperty().bind(canvas.heightProperty());
    }

    // --------------------------------------------------------------- Decode

    private void decodeLoop(AtomicBoolean myRunning, long mySession) {
        FFmpegFrameGrabber g = null;
        try {
            g = openGrabber();
            grabber = g;
            durationUs = g.getLengthInTime();
            rotationDegrees = ImageService.readRotationDegrees(g);
            // Rotation is applied on the FX thread, because ImageView properties may only change
            // there.
            if (rotationDegrees != 0) Platform.runLater(this::applyRotation);
            openAudioLine();
            startNanos = System.nanoTime();
            needsAnchor = true;
            int errCount = 0;

            while (myRunning.get()) {
                // Clamped to [0, durationUs]. A request past the end lands on the end, where the
                // next grab returns null and sets atEnd again.
                if (seekRequestUs >= 0) {
                    long targetUs = Math.max(0, Math.min(durationUs, seekRequestUs));
                    seekRequestUs = -1;
                    atEnd = false;
                    // Flush queued audio so it doesn't play past the seek.
                    if (audioLine != null) { audioLine.stop(); audioLine.flush(); }
                    g.setTimestamp(targetUs, false);
                    // Re-anchor on first frame after seek.
                    needsAnchor = true;
                    // When PAUSED, also grab one frame at the target so the user sees a preview.
                    if (paused.get()) pausedSeekTargetUs = targetUs;
                    // The line is restarted only when playing. While paused it stays stopped until
                    // togglePlay starts it.
                    if (audioLine != null && !paused.get()) audioLine.start();
                }

                if (paused.get()) {
                    if (needsAnchor) {
                        // after seek while paused: grab frames forward until one whose PTS >= target
                        // (the keyframe before target can be seconds back)
                        long target = pausedSeekTargetUs;
                        Frame preview = null;
                        // Forward grabs are capped at 480 so a target past the last frame, or a
                        // sparse stream, cannot spin here forever. The last video frame found is
                        // shown even if it lies before the target.
                        for (int grabs = 0; grabs < 480; grabs++) {
                            Frame f = g.grab();
                            if (f == null) break;
                            if (f.image == null) continue; // audio, skip
                            preview = f;
                            if (target < 0 || preview.timestamp >= target) break;
                        }
                        if (preview != null) {
                            long pvPtsUs = preview.timestamp;
                            // anchor startNanos so "now" == this frame's PTS; play resumes in sync
                            startNanos = System.nanoTime() - pvPtsUs * 1000L;
                            needsAnchor = false;
                            writeVideoFrame(preview);
                            latestPtsUs = pvPtsUs;
                        }
                        pausedSeekTargetUs = -1;
                    }
                    // Paused loop polls every 20 ms so seeks and resume are picked up quickly
                    // without busy-waiting.
                    Thread.sleep(20);
                    continue;
                }

                try {
                    // Cost breakdown — count grab / copy / wait separately.
                    long tGrab = System.nanoTime();
                    Frame frame = g.grab();
                    long grabNs = System.nanoTime() - tGrab;
                    grabTimeNs += grabNs;
                    if (grabNs > peakGrabNs) peakGrabNs = grabNs;
                    // Diagnostic: first 20 frames log buffer shape.
                    if (framesProbed < 20 && frame != null) {
                        framesProbed++;
                        log.debug("[probe] frame#" + framesProbed
                                + " image=" + (frame.image == null ? "null" : frame.image.length + " planes, w=" + frame.imageWidth)
                                + " samples=" + (frame.samples == null ? "null" : frame.samples.length + " planes")
                                + " pts=" + frame.timestamp);
                    }
                    // The grabber stays open at the end of the stream. A later seek or play (which
                    // seeks to 0 when atEnd is set) continues from the same session without
                    // reopening.
                    if (frame == null) {
                        // End of stream: pause and keep the grabber open; seeking back
                        // clears atEnd and playback continues.
                        atEnd = true;
                        Platform.runLater(() -> { paused.set(true); playPause.setText("▶"); });
                        if (audioLine != null) audioLine.stop();
                        Thread.sleep(50);
                        continue;
                    }

                    // Anchor on the first VIDEO frame after open/seek; frames before it are skipped.
                    if (needsAnchor) {
                        // Frames before the first video frame after an open or seek are discarded,
                        // audio included. Audio therefore starts from the anchored position, not
                        // from the keyframe before it.
                        if (frame.image == null) continue;
                        // Anchor so that wall-clock elapsed time equals this frame's PTS. A frame
                        // at PTS 5,000,000 µs sets startNanos to 5 s before now, so the lag
                        // computed for it is 0 and it shows at once.
                        startNanos = System.nanoTime() - frame.timestamp * 1000L;
                        needsAnchor = false;
                    }
                    long pvPtsUs = frame.timestamp;

                    long frameStart = System.nanoTime();
                    // Audio frames bypass the wall-clock wait. Pacing comes from writeAudio
                    // blocking when the bounded queue (32 chunks) is full, which also stalls this
                    // decoder when the line falls behind.
                    if (frame.samples != null && frame.samples.length > 0 && audioLine != null) {
                        // Audio goes to the writer thread's queue; its blocking line.write()
                        // paces audio playback.
                        writeAudio(frame);
                        errCount = 0;
                        continue;
                    }

                    // Video frame: pace against the wall-clock anchor. A frame more than
                    // 500ms behind re-pins the anchor (e.g. after a forward seek).
                    if (frame.image != null && frame.imageWidth > 0) {
                        // Worked pacing example: a frame at PTS 10.2 s with 10.0 s elapsed gives
                        // lagUs = 200,000, so it waits 200 ms. At PTS 9.95 s the lag is -50,000,
                        // which is inside the 120 ms grace, so it is drawn at once.
                        long elapsedUs = (frameStart - startNanos) / 1000L;
                        long lagUs = pvPtsUs - elapsedUs;
                        // More than 0.5 s behind means the clock, not the decoder, is off.
                        // Re-pinning the anchor to this frame stops the loop from dropping every
                        // frame until playback catches up.
                        if (lagUs < -500_000L) { startNanos = System.nanoTime() - pvPtsUs * 1000L; lagUs = 0; }
                        // A lag of 2 s or more gets no wait at all and is drawn at once. A PTS
                        // jump forward therefore cannot freeze the picture for the length of the
                        // jump.
                        if (lagUs > 0 && lagUs < 2_000_000L) {   // cap at 2s through decode discontinuities
                            // Hybrid park + spin-wait: park for the bulk, spin the last
                            // stretch for precise presentation.
                            long deadline = System.nanoTime() + lagUs * 1000L;
                            long remaining;
                            while ((remaining = deadline - System.nanoTime()) > 0) {
                                if (remaining > 2_000_000L) {
                                    // Wakes 0.5 ms before the deadline so the scheduler's wake-up
                                    // delay cannot overshoot it. Example: 10 ms remaining parks
                                    // for 9.5 ms, and the spin below covers the rest.
                                    java.util.concurrent.locks.LockSupport.parkNanos(remaining - 500_000L);
                                } else {
                                    Thread.onSpinWait();
                                }
                            }
                            // deadline minus lagUs*1000 is the moment the wait began, so this is
                            // the true time spent waiting, overshoot included.
                            long waitedNs = System.nanoTime() - deadline + lagUs * 1000L;
                            waitTimeNs += waitedNs;
                            if (waitedNs > peakWaitNs) peakWaitNs = waitedNs;
                        } else if (lagUs < -120_000L) {
                            // Frame more than 120ms late — skip the pixel copy.
                            droppedFrames++;
                            errCount = 0;
                            continue;
                        }
                        long tCopy = System.nanoTime();
                        writeVideoFrame(frame);
                        long copyNs = System.nanoTime() - tCopy;
                        copyTimeNs += copyNs;
                        if (copyNs > peakCopyNs) peakCopyNs = copyNs;
                        drawnFrames++;
                        latestPtsUs = pvPtsUs;             // UI ticker + seek-forward read this
                    }
                    errCount = 0;
                } catch (InterruptedException ie) {
                    // Rethrown so that an interrupt from dispose() ends the loop instead of
                    // counting as a frame error.
                    throw ie;
                } catch (Exception frameErr) {
                    // Per-frame error: log + skip instead of tearing down the whole video.
                    if (++errCount <= 5) log.warn("[video] per-frame error #" + errCount + ": " + frameErr);
                    // Persistent failure — bail to outer cleanup.
                    if (errCount >= 20) throw frameErr;
                    droppedFrames++;
                }
            }
        } catch (InterruptedException inter) {
            // dispose() interrupted us — normal shutdown
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            log.error("Playback error: " + ex.getMessage());
        } finally {
            cleanup(mySession, g);
        }
    }

    // --------------------------------------------------------- Hw pipeline

    /** Hardware-accelerated decode loop using HwVideoPipeline, with the A/V anchor at
     *  the first frame. On the Metal path, submitCvPixelBuffer takes its own reference,
     *  so the pipeline's reference is released right after (releaseLastFrame) instead
     *  of being held until the next grab. */
    private void hwVideoLoop(AtomicBoolean myRunning, long mySession) {
        // Pipeline, surface, generation and audio grabber are captured once. A later session
        // replacing the fields cannot swap them out under this loop, and the close in the finally
        // block always hits this loop's own pipeline.
        HwVideoPipeline pipe = hwPipe;
        MetalVideoSurface surface = metalSurface;
        final long mySurfaceGen = this.metalSurfaceGen;
        FFmpegFrameGrabber audioGrab = audioOnlyGrabber;
        log.debug("[lifecycle] hwVideoLoop ENTER tid=" + Thread.currentThread().threadId()
                + " hwPipe=" + (pipe == null ? "null" : System.identityHashCode(pipe))
                + " metalSurface=" + (surface == null ? "null" : System.identityHashCode(surface)));
        try {
            // Rotation — query BEFORE loop so every present uses it.
            try {
                if (pipe != null) rotationDegrees = pipe.getRotationDegrees();
                else if (audioGrab != null) rotationDegrees = ImageService.readRotationDegrees(audioGrab);
                if (surface != null) surface.setRotation(rotationDegrees);
                else if (rotationDegrees != 0) Platform.runLater(this::applyRotation);
            } catch (Exception ignore) {}

            startNanos = System.nanoTime();
            needsAnchor = true;
            int errCount = 0;

            while (myRunning.get()) {
                if (seekRequestUs >= 0) {
                    long target = Math.max(0, Math.min(durationUs, seekRequestUs));
                    // A failed seek is only logged. needsAnchor is still set so the clock re-syncs
                    // on whatever frame comes next.
                    try { pipe.setTimestampUs(target); }
                    catch (Exception e) { log.warn("hw seek failed: " + e); }
                    needsAnchor = true;
                    if (paused.get()) pausedSeekTargetUs = target;
                    seekRequestUs = -1;
                }
                if (paused.get()) {
                    if (needsAnchor) {
                        long target = pausedSeekTargetUs;
                        HwVideoPipeline.VideoFrame vf = null;
                        for (int i = 0; i < 480; i++) {
                            // Each forward grab during a paused seek drops the previous frame's
                            // native reference first. Otherwise every skipped frame would stay
                            // retained until the next play grab.
                            if (vf != null && vf.cvPixelBufferPtr != 0) pipe.releaseLastFrame();
                            vf = pipe.grab();
                            if (vf == null) break;
                            if (target < 0 || vf.ptsUs >= target) break;
                        }
                        if (vf != null) {
                            latestPtsUs = vf.ptsUs;
                            if (surface != null && vf.cvPixelBufferPtr != 0) {
                                surface.submitCvPixelBuffer(mySurfaceGen, vf.cvPixelBufferPtr);
                                pipe.releaseLastFrame();
                            } else {
                                writeHwVideoFrame(vf);
                            }
                            needsAnchor = false;
                        }
                        pausedSeekTargetUs = -1;
                    }
                    Thread.sleep(20);
                    continue;
                }

                try {
                    long tGrab = System.nanoTime();
                    HwVideoPipeline.VideoFrame vf = pipe.grab();
                    long grabNs = System.nanoTime() - tGrab;
                    grabTimeNs += grabNs;
                    if (grabNs > peakGrabNs) peakGrabNs = grabNs;
                    if (vf == null) {
                        atEnd = true;
                        Platform.runLater(() -> { paused.set(true); playPause.setText("▶"); });
                        Thread.sleep(50);
                        continue;
                    }

                    long pvPtsUs = vf.ptsUs;
                    // Same anchor rule as the software loop: elapsed time is made to equal this
                    // frame's PTS.
                    if (needsAnchor) {
                        startNanos = System.nanoTime() - pvPtsUs * 1000L;
                        needsAnchor = false;
                    }

                    long elapsedUs = (System.nanoTime() - startNanos) / 1000L;
                    long lagUs = pvPtsUs - elapsedUs;
                    // Same 0.5 s re-pin, 2 s wait cap and 120 ms drop window as the software loop.
                    if (lagUs < -500_000L) { startNanos = System.nanoTime() - pvPtsUs * 1000L; lagUs = 0; }

                    if (lagUs > 0 && lagUs < 2_000_000L) {
                        long deadline = System.nanoTime() + lagUs * 1000L;
                        long remaining;
                        while ((remaining = deadline - System.nanoTime()) > 0) {
                            if (remaining > 2_000_000L) {
                                java.util.concurrent.locks.LockSupport.parkNanos(remaining - 500_000L);
                            } else {
                                Thread.onSpinWait();
                            }
                        }
                        long waitedNs = System.nanoTime() - deadline + lagUs * 1000L;
                        waitTimeNs += waitedNs;
                        if (waitedNs > peakWaitNs) peakWaitNs = waitedNs;
                    } else if (lagUs < -120_000L) {
                        droppedFrames++;
                        errCount = 0;
                        continue;
                    }

                    long tCopy = System.nanoTime();
                    // A non-zero cvPixelBufferPtr together with a surface is the zero-copy Metal
                    // case. Any other frame is copied into directPixels for the JavaFX
                    // PixelBuffer.
                    if (surface != null && vf.cvPixelBufferPtr != 0) {
                        surface.submitCvPixelBuffer(mySurfaceGen, vf.cvPixelBufferPtr); // takes own +1
                        // The surface holds its own reference now; release ours right away.
                        pipe.releaseLastFrame();
                    } else {
                        // Software fallback — copy into directPixels for the PixelBuffer.
                        writeHwVideoFrame(vf);
                    }
                    long copyNs = System.nanoTime() - tCopy;
                    copyTimeNs += copyNs;
                    if (copyNs > peakCopyNs) peakCopyNs = copyNs;

                    drawnFrames++;
                    latestPtsUs = pvPtsUs;
                    errCount = 0;
                } catch (InterruptedException ie) {
                    throw ie;
                } catch (Exception frameErr) {
                    if (++errCount <= 5) log.warn("[video] hw per-frame error #" + errCount + ": " + frameErr);
                    if (errCount >= 20) throw frameErr;
                    droppedFrames++;
                }
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            log.error("Playback error (hw): " + ex.getMessage());
        } finally {
            long tid = Thread.currentThread().threadId();
            log.debug("[lifecycle] hwVideoLoop EXIT tid=" + tid
                    + "  closing hwPipe=" + (pipe == null ? "null" : System.identityHashCode(pipe))
                    + "  metalSurface=" + (surface == null ? "null" : System.identityHashCode(surface)));
            // Video owns the pipeline close.
            try { if (pipe != null) pipe.close(); } catch (Exception ignore) {}
            // ONLY the LIVE session may tear down the shared audioQueue/audioWriterThread (see
            // cleanupSharedAudio). A superseded loop that unwinds late must NOT call this —
            // it would kill the live session's audio writer.
            if (mySession == sessionId) cleanupSharedAudio();
            else log.debug("[lifecycle] hwVideoLoop tid=" + tid + " skipping cleanupSharedAudio (session "
                    + mySession + " != current " + sessionId + ")");
            // metalSurface is intentionally not cleared — it's a shared persistent surface
            // (dispose() already detached it from our canvas).
            log.debug("[lifecycle] hwVideoLoop DONE tid=" + tid);
        }
    }

    /** Stop the audio writer and the audio line. Called ONLY by the LIVE session's
     *  hwVideoLoop (guarded by sessionId): a superseded loop finishing late would
     *  otherwise poison the queue serving the incoming video's writer and stop the
     *  line under it. */
    private void cleanupSharedAudio() {
        // put() blocks while the 32-slot queue is full. The writer keeps draining it, so the
        // poison arrives after the chunks already queued.
        try { audioQueue.put(AUDIO_POISON); } catch (InterruptedException ie) { /* shutting down */ }
        if (audioWriterThread != null) {
            try { audioWriterThread.join(500); } catch (InterruptedException ie) { /* best effort */ }
            audioWriterThread = null;
        }
        try {
            if (audioLine != null) {
                // Hold the shared write-lock so we never stop/flush under a write in progress.
                synchronized (SHARED_AUDIO_WRITE_LOCK) {
                    if (audioLine.isOpen()) {
                        // stop()+flush() discards the queued audio at once; drain() would block
                        // inside the write-lock until the buffered audio had played out.
                        audioLine.stop();
                        audioLine.flush();
                    }
                }
            }
        } catch (Exception ignore) {}
    }

    /** Audio-only grabber loop for hw path — feeds audio samples to audioLine;
     *  video frames come from HwVideoPipeline. If the file has no audio track,
     *  grabber.start() throws; we log and exit so video keeps playing. */
    private void hwAudioLoop(File openFile, AtomicBoolean myRunning) {
        FFmpegFrameGrabber g = null;
        try {
            long tAudioOpen = System.nanoTime();
            try {
                FFmpegFrameGrabber opened = new FFmpegFrameGrabber(openFile);
                // s16 is requested so the ShortBuffer branch of writeAudio normally applies.
                opened.setSampleFormat(1); // AV_SAMPLE_FMT_S16, interleaved s16
                opened.setImageMode(FrameGrabber.ImageMode.RAW);
                opened.setVideoStream(Integer.MAX_VALUE); // sentinel — skip video
                applyProbeCaps(opened);
                opened.start();
                g = opened;
            } catch (Exception e) {
                log.debug("[video] no audio stream — continuing video-only (" + e.getMessage() + ")");
                return;
            }
            log.debug("[video-debug] switch audio open " + (System.nanoTime() - tAudioOpen) / 1_000_000 + "ms");
            audioOnlyGrabber = g;
            openAudioLine();

            while (myRunning.get()) {
                // Paused: the line is stopped, so don't keep feeding it.
                if (audioLine != null && paused.get()) {
                    Thread.sleep(20);
                    continue;
                }
                Frame audio;
                try {
                    audio = g.grab();
                } catch (Exception frameErr) {
                    log.warn("[audio] grab failed: " + frameErr.getMessage());
                    Thread.sleep(20);
                    continue;
                }
                // At end of stream the loop idles in 20 ms steps until the session ends.
                if (audio == null) { Thread.sleep(20); continue; }
                if (audio.samples != null && audio.samples.length > 0 && audioLine != null) {
                    writeAudio(audio);
                }
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.warn("[audio] loop error: " + e.getMessage());
        } finally {
            try { if (g != null) g.close(); } catch (Exception ignore) {}
        }
    }

    private void writeHwVideoFrame(HwVideoPipeline.VideoFrame vf) {
        int w = vf.width, h = vf.height;
        if (w <= 0 || h <= 0) return;
        // Rebuild buffers only when dimensions change
        if (pixelsArr == null || pixelsArr.length != w * h) initVideoBuffers(w, h);
        if (directPixels == null) return;
        int expectedRowBytes = w * 4;
        // Same lock publishFrame holds while marking the buffer updated, so a half-written frame
        // is not handed to the renderer in the middle of an update.
        synchronized (frameLock) {
            directPixels.rewind();
            if (vf.stride == expectedRowBytes) {
                // Packed — single bulk copy via direct IntBuffer buffer.
                vf.bgra.rewind();
                // BGRA bytes read as little-endian ints come out as 0xAARRGGBB, the layout
                // getIntArgbPreInstance expects. Blue at the lowest address ends up in the low
                // byte.
                IntBuffer srcInt = vf.bgra.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
                directPixels.put(srcInt);
            } else {
                // Row-strided: copy row-by-row into our packed buffer.
                java.nio.IntBuffer srcInt = vf.bgra.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
                // stride is in bytes and may include row padding. Example: a stride of 7,680 is
                // 1,920 ints per source row, of which only the first w are copied.
                int srcRowInts = vf.stride / 4;
                int[] rowBuf = new int[w];
                for (int y = 0; y < h; y++) {
                    srcInt.position(y * srcRowInts);
                    srcInt.get(rowBuf, 0, w);
                    directPixels.position(y * w);
                    directPixels.put(rowBuf);
                }
            }
            directPixels.rewind();
        }
        // Set after the lock is released. The next pulse publishes whatever full frame is in
        // directPixels by then.
        frameDirty.set(true);
    }

    /** Apply ImageView rotation; swap fit w/h for 90°/270° portrait rendering.
     *  Must run on FX thread. Called after grabber start when rotationDegrees != 0. */
    private void applyRotation() {
        videoView.setRotate(rotationDegrees);
        // For a quarter turn the fit bounds are swapped, because fitWidth and fitHeight size the
        // image before rotation. A portrait video then fills the canvas height instead of its
        // width.
        if (rotationDegrees == 90 || rotationDegrees == 270) {
            videoView.fitWidthProperty().unbind();
            videoView.fitHeightProperty().unbind();
            videoView.fitWidthProperty().bind(canvas.heightProperty());
            videoView.fitHeightProperty().bind(canvas.widthProperty());
        }
    }

    private void initVideoBuffers(int w, int h) {
        // Pixel layout matches the PixelBuffer format below. Only the Java2D fallback in
        // writeVideoFrame uses this array, as the getRGB target.
        sharedBI = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
        int[] backing = ((java.awt.image.DataBufferInt) sharedBI.getRaster().getDataBuffer()).getData();
        pixelsArr = backing;
        // PixelBuffer needs a direct buffer, so pixels are copied here rather than wrapping the
        // int array.
        directPixels = java.nio.ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        // PixelBuffer and WritableImage are built on the FX thread. Until then publishFrame sees
        // pixelBuffer == null and skips, while the decoder may already be filling directPixels.
        Platform.runLater(() -> {
            try {
                pixelBuffer = new PixelBuffer<>(w, h, directPixels, PixelFormat.getIntArgbPreInstance());
                fxBuffer = new WritableImage(pixelBuffer);
                videoView.setImage(fxBuffer);
            } catch (Exception e) {
                log.error("PixelBuffer init failed: " + e);
            }
        });
    }

    /** Decode-thread side: copy the grab result into directPixels, flag frame dirty.
     *  Actual GPU push happens on pulse. */
    private void writeVideoFrame(Frame f) {
        if (f.image == null || f.image.length == 0) return;
        int w = f.imageWidth, h = f.imageHeight;
        if (w <= 0 || h <= 0) return;
        if (pixelsArr == null || pixelsArr.length != w * h) initVideoBuffers(w, h);

        boolean bgraFastPath = f.image.length == 1
                && f.imageChannels == 4
                && f.image[0] instanceof java.nio.ByteBuffer;
        if (bgraFastPath && directPixels != null) {
            // FAST PATH: the grabber returned interleaved BGRA (configureGrabber asks for it).
            // Direct byte→int copy into directPixels, no Java2D.
            java.nio.ByteBuffer src = (java.nio.ByteBuffer) f.image[0];
            // Same row-by-row copy as writeHwVideoFrame when the source rows carry padding.
            int stride = f.imageStride; // bytes per row in source (usually w*4)
            int expectedRowBytes = w * 4;
            synchronized (frameLock) {
                directPixels.rewind();
                if (stride == expectedRowBytes) {
                    // Packed — single bulk copy
                    src.rewind();
                    java.nio.IntBuffer srcInt = src.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
                    directPixels.put(srcInt);
                } else {
                    // Row-strided: copy row-by-row into our packed buffer
                    java.nio.IntBuffer srcInt = src.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
                    int srcRowInts = stride / 4;
                    for (int y = 0; y < h; y++) {
                        srcInt.position(y * srcRowInts);
                        int[] rowBuf = new int[w];
                        srcInt.get(rowBuf, 0, w);
                        directPixels.position(y * w);
                        directPixels.put(rowBuf);
                    }
                }
                directPixels.rewind();
            }
            frameDirty.set(true);
            return;
        }

        // FALLBACK: other pixel layouts → Java2D conversion.
        BufferedImage bi = converter.getBufferedImage(f);
        if (bi == null) return;
        synchronized (frameLock) {
            // getRGB fills pixelsArr with w*h ints in row order, matching directPixels' packed
            // layout.
            bi.getRGB(0, 0, w, h, pixelsArr, 0, w);
            directPixels.rewind();
            directPixels.put(pixelsArr);
            directPixels.rewind();
        }
        frameDirty.set(true);
    }

    /** FX-thread side, called by AnimationTimer pulse: push frame to GPU via PixelBuffer. */
    private void publishFrame() {
        long tNow = System.nanoTime();
        pulseCount++;
        if (lastPulseNs != 0) {
            long gap = tNow - lastPulseNs;
            if (gap > peakPulseGapNs) peakPulseGapNs = gap;
        }
        lastPulseNs = tNow;
        if (frameDirty.get() && pixelBuffer != null) {
            // Cleared before publishing. A frame finished during the update sets it again and is
            // picked up on the next pulse rather than lost.
            frameDirty.set(false);
            synchronized (frameLock) {
                // A null dirty region tells JavaFX the whole buffer changed.
                pixelBuffer.updateBuffer(p -> null);
            }
            publishCount++;
        }
        long nowForUi = System.nanoTime();
        syncCaption(nowForUi);
        // Slider/time/transport at ~4Hz. Position is derived from PTS here
        // (NOT read back from the slider).
        if (nowForUi - lastUiUpdateNanos > 250_000_000L) {
            lastUiUpdateNanos = nowForUi;
            long pos = latestPtsUs;
            // Slider runs 0..1. Example: 30 s into a 120 s video sets 0.25. It is left alone while
            // the user drags so it does not fight the mouse.
            if (!seekDragging && durationUs > 0) seekSlider.setValue(pos / (double) durationUs);
            timeLabel.setText(fmt(pos / 1000) + " / " + fmt(durationUs / 1000));
            if (isMetalActive())
                metalSurface.setTransport(!paused.get(), latestPtsUs, durationUs,
                        volumeSlider.getValue() / 100.0);
        }
        int q = audioQueue.size();
        if (q > peakQueue) peakQueue = q;
        publishTimeNs += System.nanoTime() - tNow;

        // One-second statistics window. All counters and peaks reset at its end, so the overlay
        // always shows the last window only.
        if (nowForUi - lastFpsUpdateNanos > 1_000_000_000L) {
            long winMs = (nowForUi - lastFpsUpdateNanos) / 1_000_000L;
            lastFpsUpdateNanos = nowForUi;
            double drawnFps  = drawnFrames  * 1000.0 / Math.max(1, winMs);
            double dropFps   = droppedFrames * 1000.0 / Math.max(1, winMs);
            double pulseFps  = pulseCount   * 1000.0 / Math.max(1, winMs);
            double publishFps= publishCount * 1000.0 / Math.max(1, winMs);
            long elapsedUs = (nowForUi - startNanos) / 1000;
            // Positive drift means the last shown frame is ahead of the wall clock. Negative means
            // playback is behind.
            long driftMs = (latestPtsUs - elapsedUs) / 1000;
            // avg per frame, ms
            double grabAvg = drawnFrames > 0 ? (grabTimeNs / 1_000_000.0 / drawnFrames) : 0;
            double copyAvg = drawnFrames > 0 ? (copyTimeNs / 1_000_000.0 / drawnFrames) : 0;
            double waitAvg = drawnFrames > 0 ? (waitTimeNs / 1_000_000.0 / drawnFrames) : 0;
            double pubMs = publishTimeNs / 1_000_000.0;
            String stats = String.format(
                "fps %.1f  drop %.1f  pulse %.1f  pub %.1f  q=%d(max %d)  drift=%dms%n" +
                "avg/frame  grab=%.2fms  copy=%.2fms  wait=%.2fms%n" +
                "peaks      grab=%.1fms  copy=%.1fms  wait=%.1fms  pulseGap=%.1fms  fx/s=%.1fms",
                drawnFps, dropFps, pulseFps, publishFps, q, peakQueue, driftMs,
                grabAvg, copyAvg, waitAvg,
                peakGrabNs / 1_000_000.0, peakCopyNs / 1_000_000.0, peakWaitNs / 1_000_000.0,
                peakPulseGapNs / 1_000_000.0, pubMs);
            if (debugVisible) debugOverlay.setText(stats);
            log.debug("[video-debug] " + stats.replace("\n", " | "));
            pulseCount = 0; publishCount = 0; droppedFrames = 0; drawnFrames = 0;
            publishTimeNs = 0; waitTimeNs = 0; copyTimeNs = 0; grabTimeNs = 0;
            peakPulseGapNs = 0; peakWaitNs = 0; peakCopyNs = 0; peakGrabNs = 0;
            peakQueue = q;
        }
    }


    // ------------------------------------------------- Grabbers and audio

    private FFmpegFrameGrabber openGrabber() throws Exception {
        // HW accel by platform unless disabled; on failure fall back to software decode.
        String hwAccel = null;
        // Force-software pref: skip hw accel for this open.
        // Read per-open, so toggling takes effect on the very next video.
        boolean useHw = !"false".equalsIgnoreCase(System.getProperty("video.hw","true"))
                && !AppPreferences.isForceSoftwareVideoDecode();
        {
            String os = System.getProperty("os.name","").toLowerCase();
            if (useHw) {
                if (os.contains("mac")) hwAccel = "videotoolbox";
                else if (os.contains("win")) hwAccel = "d3d11va";
                else if (os.contains("linux")) hwAccel = "vaapi";
            }
        }

        // Decoder threads: between 4 and 8.
        String threads = String.valueOf(Math.min(8, Math.max(4, Runtime.getRuntime().availableProcessors())));
        if (hwAccel != null) {
            FFmpegFrameGrabber g = new FFmpegFrameGrabber(file);
            configureGrabber(g);
            g.setVideoOption("hwaccel", hwAccel);
            g.setVideoOption("threads", threads);
            try {
                g.start();
                // A source over 1920x1080 is reopened with a scaled output. g is then already
                // closed and must not be used.
                FFmpegFrameGrabber scaled = maybeReopenScaled(g, hwAccel, threads);
                if (scaled != null) {
                    log.debug("[video] opened with hwaccel=" + hwAccel + " + downscale to "
                            + scaled.getImageWidth() + "x" + scaled.getImageHeight());
                    return scaled;
                }
                log.debug("[video] opened with hwaccel=" + hwAccel);
                return g;
            } catch (Exception e) {
                log.warn("[video] hwaccel=" + hwAccel + " failed (" + e.getMessage() + ") — falling back");
                // The failed hardware grabber is closed before trying software, so only one
                // grabber per file is ever open here.
                try { g.close(); } catch (Exception ignore) {}
            }
        }
        try {
            FFmpegFrameGrabber g = new FFmpegFrameGrabber(file);
            configureGrabber(g);
            g.setVideoOption("threads", threads);
            g.start();
            FFmpegFrameGrabber scaled = maybeReopenScaled(g, null, threads);
            if (scaled != null) {
                log.debug("[video] software decode + downscale to "
                        + scaled.getImageWidth() + "x" + scaled.getImageHeight()
                        + " (threads=" + threads + ")");
                return scaled;
            }
            log.debug("[video] opened with software decode (threads=" + threads + ")");
            return g;
        } catch (Exception e) {
            // Any failure of the software open, including the scaled reopen, lands here. This
            // video-only retry does not downscale.
            log.warn("Opening with audio failed (" + e.getMessage() + ") — retrying video-only.");
            FFmpegFrameGrabber g = new FFmpegFrameGrabber(file);
            configureGrabber(g);
            g.setAudioStream(Integer.MAX_VALUE); // sentinel — skip audio
            g.setVideoOption("threads", threads);
            g.start();
            return g;
        }
    }

    /** If source resolution exceeds 1920x1080, close src and open a new grabber
     *  with setImageWidth/Height set — FFmpeg scales during decode.
     *  No-op (returns null, src left open) when src already fits the cap. */
    private FFmpegFrameGrabber maybeReopenScaled(FFmpegFrameGrabber src, String hwAccel, String threads) throws Exception {
        final int CAP_W = 1920, CAP_H = 1080;
        int srcW = src.getImageWidth();
        int srcH = src.getImageHeight();
        // Sources that already fit keep src open and unchanged.
        if (srcW <= CAP_W && srcH <= CAP_H) return null;
        // Preserve aspect ratio
        double scale = Math.min(CAP_W / (double) srcW, CAP_H / (double) srcH);
        // Rounded down to even sizes. Example: 1441 becomes 1440.
        int outW = ((int) Math.round(srcW * scale)) / 2 * 2; // even dims
        int outH = ((int) Math.round(srcH * scale)) / 2 * 2;
        // src is closed before the new grabber opens. The caller must switch to the returned
        // grabber.
        try { src.close(); } catch (Exception ignore) {}
        FFmpegFrameGrabber g = new FFmpegFrameGrabber(file);
        configureGrabber(g);
        if (hwAccel != null) g.setVideoOption("hwaccel", hwAccel);
        g.setVideoOption("threads", threads);
        g.setImageWidth(outW);
        g.setImageHeight(outH);
        g.start();
        return g;
    }

    /** Open the SHARED static audio line (or reuse it if the format matches) and
     *  start the writer thread. Sets this.audioLine to the shared handle. */
    private void openAudioLine() {
        FFmpegFrameGrabber g = (grabber != null) ? grabber : audioOnlyGrabber;
        if (g == null) { log.debug("[audio] no grabber available"); return; }
        try {
            int ch = g.getAudioChannels();
            int sampleRate = g.getSampleRate();
            log.debug("[audio] grabber reports channels=" + ch + " sampleRate=" + sampleRate
                      + " audioBitrate=" + g.getAudioBitrate()
                      + " audioCodec=" + g.getAudioCodecName());
            if (ch <= 0 || sampleRate <= 0) { log.debug("[audio] skipped — no audio stream"); return; }
            javax.sound.sampled.AudioFormat fmt = new javax.sound.sampled.AudioFormat(
                    sampleRate, 16, ch, true, false);
            // The class lock guards the static shared line and control against two controls
            // opening audio at the same time.
            synchronized (VideoPlayerControl.class) {
                if (SHARED_AUDIO_LINE != null && SHARED_AUDIO_LINE.getFormat().matches(fmt)) {
                    // reuse — flush queued samples from previous video, fresh start
                    synchronized (SHARED_AUDIO_WRITE_LOCK) { SHARED_AUDIO_LINE.flush(); SHARED_AUDIO_LINE.start(); }
                    audioLine = SHARED_AUDIO_LINE;
                    volumeCtl = SHARED_VOLUME_CTL;
                    log.debug("[audio] shared line reused (format matches)");
                } else {
                    // format differs — close old + open new
                    if (SHARED_AUDIO_LINE != null) {
                        synchronized (SHARED_AUDIO_WRITE_LOCK) {
                            try { SHARED_AUDIO_LINE.stop(); SHARED_AUDIO_LINE.close(); } catch (Exception ignore) {}
                            SHARED_AUDIO_LINE = null; SHARED_VOLUME_CTL = null;
                        }
                    }
                    javax.sound.sampled.DataLine.Info info = new javax.sound.sampled.DataLine.Info(
                            javax.sound.sampled.SourceDataLine.class, fmt);
                    SHARED_AUDIO_LINE = (javax.sound.sampled.SourceDataLine)
                            javax.sound.sampled.AudioSystem.getLine(info);
                    // Example: 48,000 Hz stereo gives 48,000 × 2 × 2 = 192,000 bytes, which is one
                    // second of audio.
                    SHARED_AUDIO_LINE.open(fmt, sampleRate * ch * 2); // 1s buffer
                    SHARED_AUDIO_LINE.start();
                    audioLine = SHARED_AUDIO_LINE;
                    log.debug("[audio] shared line opened, buffer=" + audioLine.getBufferSize() + " bytes");
                    if (audioLine.isControlSupported(javax.sound.sampled.FloatControl.Type.MASTER_GAIN)) {
                        SHARED_VOLUME_CTL = (javax.sound.sampled.FloatControl)
                                audioLine.getControl(javax.sound.sampled.FloatControl.Type.MASTER_GAIN);
                        volumeCtl = SHARED_VOLUME_CTL;
                    }
                }
            }
            // The line is new or reused, so the slider's current value is applied to its gain
            // control. Lines without MASTER_GAIN leave volumeCtl null and the volume slider has no
            // effect.
            if (volumeCtl != null) applyVolume(volumeSlider.getValue());
            startAudioWriterThread();
        } catch (Exception e) {
            log.warn("[audio] UNAVAILABLE: " + e.getMessage());
            audioLine = null;
        }
    }

    private void startAudioWriterThread() {
        // Chunks left over from an earlier session are dropped so they never play at the start of
        // this one.
        audioQueue.clear();
        final AtomicBoolean myRunning = this.running;
        final javax.sound.sampled.SourceDataLine line = audioLine;
        audioWriterThread = new Thread(() -> {
            // The flag is checked only between takes. A writer blocked in take() leaves on the
            // poison chunk or on interrupt.
            while (myRunning.get()) {
                try {
                    byte[] chunk = audioQueue.take();
                    if (chunk == AUDIO_POISON) break;
                    if (line != null) {
                        // Serialize against the other writers of the shared line.
                        synchronized (SHARED_AUDIO_WRITE_LOCK) {
                            // A full line buffer makes this write block, which backs up the queue
                            // and slows the decoder. That is the audio clock for the whole
                            // pipeline.
                            if (line.isOpen()) line.write(chunk, 0, chunk.length); // blocks on full → pacing
                        }
                    }
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt(); break;
                } catch (Exception e) { /* line may have been stopped mid-write on seek; continue */ }
            }
        }, "audio-writer");
        audioWriterThread.setDaemon(true);
        audioWriterThread.start();
    }

    private void writeAudio(Frame f) {
        // Grabbers request s16 samples, so the ShortBuffer branch is the usual one;
        // the others are fallbacks.
        for (java.nio.Buffer smp : f.samples) {
            if (audioProbed < 5) {
                audioProbed++;
                log.debug("[audio-probe] buffer#" + audioProbed + " type=" + (smp == null ? "null" : smp.getClass().getSimpleName())
                        + " capacity=" + (smp == null ? 0 : smp.capacity()) + " limit=" + (smp == null ? 0 : smp.limit()));
            }
            if (smp == null) continue;
            byte[] out;
            if (smp instanceof java.nio.ShortBuffer sb) {
                sb.rewind();
                int n = sb.limit();
                // n 16-bit samples become 2n bytes, written little-endian to match the line's
                // format.
                out = new byte[n * 2];
                java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
                bb.asShortBuffer().put(sb);
            } else if (smp instanceof java.nio.FloatBuffer fb) {
                fb.rewind();
                int n = fb.limit();
                out = new byte[n * 2];
                java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < n; i++) {
                    // Clamped to [-1, 1] before scaling, so out-of-range floats saturate instead
                    // of wrapping. Example: 0.5 becomes 16383 and 1.2 becomes 32767.
                    float v = Math.max(-1f, Math.min(1f, fb.get(i)));
                    bb.putShort((short)(v * 32767f));
                }
            } else if (smp instanceof java.nio.ByteBuffer bb) {
                bb.rewind();
                out = new byte[bb.remaining()];
                bb.get(out);
            } else continue;
            // Blocks while the writer is 32 chunks behind. An interrupt stops the rest of this
            // frame's buffers.
            try { audioQueue.put(out); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
        }
    }

    private void applyVolume(double percent) {
        if (volumeCtl == null) return; // no master gain control on this line
        float dB;
        if (percent <= 0) {
            // 0% uses the control's floor, because log10(0) would be negative infinity.
            dB = volumeCtl.getMinimum();
        } else {
            // Linear-to-dB: 20*log10(fraction). 0.1% → -60dB
            double fraction = percent / 100.0;
            // Example: 50% gives about -6.0 dB, 10% gives -20 dB, and 100% gives 0 dB. The result
            // is then clamped to the control's range.
            dB = (float)(20.0 * Math.log10(fraction));
            dB = Math.max(volumeCtl.getMinimum(), Math.min(volumeCtl.getMaximum(), dB));
        }
        volumeCtl.setValue(dB);
    }

    // ---------------------------------------------------------- Controls

    private void togglePlay() {
        // compareAndSet makes each click exactly one transition, even when the native bar and the
        // FX button fire close together.
        if (paused.compareAndSet(true, false)) {
            if (atEnd) {
                // reached EOF previously; restart from 0
                atEnd = false;
                // After end of stream, play means restart. The seek to 0 clears atEnd in the loop
                // and re-anchors there.
                seekRequestUs = 0;
            } else {
                // re-anchor so video PTS matches "now" on resume — otherwise every frame
                // would look late (the wall clock kept running while paused)
                startNanos = System.nanoTime() - latestPtsUs * 1000L;
            }
            if (audioLine != null) audioLine.start();
            playPause.setText("⏸");
        } else if (paused.compareAndSet(false, true)) {
            if (audioLine != null) audioLine.stop();
            playPause.setText("▶");
        }
    }

    /** Seek by delta (µs) from the presented position, clamped to [0, duration]. */
    private void seekRelative(long deltaUs) {
        long now = latestPtsUs; // latest presented PTS
        // Clamped to [0, durationUs] here as well as in the decode loop.
        seekRequestUs = Math.max(0, Math.min(durationUs, now + deltaUs));
    }

    /** Current scrub step from preferences, in µs, read fresh on every call so a
     *  Settings change is live. */
    private static long scrubStepUs() {
        // Example: 5 seconds gives 5,000,000 µs.
        return (long) AppPreferences.getScrubStepSeconds() * 1_000_000L;
    }

    /** Metal-surface rendering: on with -Dvideo.metal=true or the user preference. */
    private static boolean metalEnabled() {
        return Boolean.getBoolean("video.metal") || AppPreferences.isVideoMetalEnabled();
    }

    /** Export the currently presented frame as an image next to the source file,
     *  named <base>_HH-MM-SS.<format> from the presented position. Runs off the
     *  FX thread via a separate grabber (reopen + seek). */
    private void takeSnapshot() {
        final File src = file;
        if (src == null) return;
        final long posUs = Math.max(0, latestPtsUs);
        final int rot = rotationDegrees;
        final String format = AppPreferences.getVideoSnapshotFormat(); // read ONCE for the whole export
        // The button stays disabled until the ✓/✗ flash ends, which blocks overlapping snapshot
        // workers.
        snapshot.setDisable(true);
        snapshot.setText("…");
        new Thread(() -> {
            try {
                FFmpegFrameGrabber g = new FFmpegFrameGrabber(src);
                // A separate grabber with its own pixel format. The playback grabber and its
                // position are never touched.
                g.setPixelFormat(3); // AV_PIX_FMT_BGR24
                applyProbeCaps(g);
                g.start();
                try {
                    g.setTimestamp(posUs, false);
                    Frame last = null;
                    // Grabs forward from the keyframe until the grabber's timestamp reaches the
                    // shown position. The cap of 2000 bounds the work, and the last frame found is
                    // kept if the target is never reached.
                    for (int i = 0; i < 2000; i++) {
                        Frame f = g.grabImage();
                        if (f == null) break;
                        last = f;
                        if (g.getTimestamp() >= posUs) break; // see decodeLoop preview seek
                    }
                    if (last == null) throw new IllegalStateException("no frame at " + posUs + "us");
                    BufferedImage img;
                    // try-with-resources: release the converter's native resources promptly.
                    try (Java2DFrameConverter conv = new Java2DFrameConverter()) {
                        img = conv.convert(last);
                    }
                    if (img == null) throw new IllegalStateException("convert returned null");
                    // Display rotation is burned into the pixels, so the saved image looks the way
                    // the player showed it.
                    if (rot != 0) img = rotate(img, rot); // burn display rotation in
                    File out = uniqueSnapshotFile(src, posUs, format);
                    // Only "jpg" picks the JPEG writer. Every other format value is written as
                    // PNG, while the file name keeps the format string as given.
                    javax.imageio.ImageIO.write(img, format.equals("jpg") ? "jpg" : "png", out);
                    log.debug("[snapshot] saved " + out.getAbsolutePath());
                    Platform.runLater(() -> flashSnapshotButton("✓"));
                } finally {
                    try { g.stop(); } catch (Exception ignore) {}
                    try { g.close(); } catch (Exception ignore) {}
                }
            } catch (Exception e) {
                log.error("[snapshot] failed: " + e);
                Platform.runLater(() -> flashSnapshotButton("✗"));
            }
        }, "snapshot-worker").start();
    }

    /** Wired by the viewer — see the field comment at the top. */
    public void setActivityFactory(java.util.function.Function<String, BackgroundActivity> factory) {
        this.activityFactory = factory;
    }

    /** ↺/↻: rotate the ORIGINAL file in place off the FX thread, then reload so
     *  the player shows it. */
    private void rotateVideo(int degrees) {
        // rotateInFlight is set on the FX thread and cleared by the worker, so a second click
        // during a rewrite is refused.
        if (rotateInFlight) { log.warn("[rotate] ignored — another rotation is still running"); return; }
        File src = file;
        if (src == null || !src.exists()) { log.warn("[rotate] no file loaded"); flashRotateButton(degrees, "✗"); return; }
        if (!src.canWrite()) { log.warn("[rotate] file not writable: " + src); flashRotateButton(degrees, "✗"); return; }
        final int deg = degrees;
        log.debug("[rotate] " + (deg > 0 ? "+90" : "-90") + "° on " + src.getName()
                + " (" + src.length() + " bytes)");
        rotateInFlight = true;
        rotLeft.setDisable(true);
        rotRight.setDisable(true);
        // The trigger button shows live progress: the worker reports the processed
        // position, and a 1s timer renders the ETA and speed once the probed
        // duration is known, else the elapsed seconds.
        final Button trigger = deg > 0 ? rotRight : rotLeft;
        wakeControls(); // a long op must not fade the bar mid-way
        BackgroundActivity activity = activityFactory != null
                ? activityFactory.apply(Messages.t("activity.rotating_video", src.getName())) : null;
        if (activity != null) activity.update(0, Messages.t("activity.starting"));
        // A duration of 0 switches the clock to plain elapsed seconds, because no ETA can be
        // computed.
        final long durationUs = probeDurationUs(src);
        final java.util.concurrent.atomic.AtomicLong doneUs =
                new java.util.concurrent.atomic.AtomicLong(0);
        final long t0 = System.nanoTime();
        final javafx.animation.Timeline clock = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(1), ev -> {
                    long elapsed = System.nanoTime() - t0;
                    long secs = elapsed / 1_000_000_000L;
                    long done = doneUs.get();
                    if (durationUs > 0 && done > 0) {
                        // ETA scales the elapsed time by remaining/done. Example: 30 s elapsed
                        // with 60 s of a 180 s video done leaves 120 s, so the ETA is 30 × 120/60
                        // = 60 s.
                        long etaSec = (long) (elapsed * ((double) (durationUs - done) / done))
                                / 1_000_000_000L;
                        etaSec = Math.max(0, etaSec);
                        // done is in µs and elapsed/1000 is also in µs, so the ratio is the
                        // processing speed. Example: 60 s done in 30 s shows 2.0x.
                        trigger.setText(etaSec + "s (" + String.format("%.1fx", done / (elapsed / 1000.0)) + ")");
                        if (activity != null) {
                            // Example: 45 s done of 180 s shows 25%.
                            int pct = (int) Math.round(100.0 * done / durationUs);
                            // minutes for long files
                            String eta = etaSec >= 60 ? (etaSec / 60) + "m " + (etaSec % 60)
                                    + "s" : etaSec + "s";
                            activity.update((double) done / durationUs,
                                    Messages.t("activity.eta_left", pct, eta));
                        }
                    } else {
                        trigger.setText(secs + "s");
                        if (activity != null) activity.update(-1, Messages.t("activity.rotating_elapsed", secs));
                    }
                })
        );
        clock.setCycleCount(javafx.animation.Timeline.INDEFINITE);
        trigger.setText(durationUs > 0 ? "…" : "0s");
        clock.play();
        // File rewrite runs OFF the FX thread.
        new Thread(() -> {
            long t = System.nanoTime();
            try {
                VideoEditService.rotateInPlace(src, deg, doneUs::set);
                long ms = (System.nanoTime() - t) / 1_000_000;
                log.debug("[rotate] done in " + ms + "ms, new size=" + src.length());
                Platform.runLater(() -> {
                    clock.stop();
                    if (activity != null) activity.finish();
                    flashRotateButton(deg, "✓");
                    // The same path is reloaded so the player picks up the rewritten file and its
                    // new rotation metadata.
                    load(src); // same path — rebuild player state
                });
            } catch (Exception e) {
                log.error("[rotate] failed", e);
                Platform.runLater(() -> {
                    clock.stop();
                    if (activity != null) activity.finish();
                    flashRotateButton(deg, "✗");
                    wakeControls();
                });
            } finally {
                // Cleared in finally so a failed rewrite still allows the next rotation and lets
                // the idle timer hide the bar again.
                rotateInFlight = false;
            }
        }, "video-rotate").start();
    }

    /** Container duration in µs for the progress baseline, 0 when unknown
     *  (caller then shows elapsed seconds only). */
    private static long probeDurationUs(File src) {
        try (FFmpegFrameGrabber probe = new FFmpegFrameGrabber(src)) {
            probe.start();
            long d = probe.getLengthInTime();
            probe.stop();
            return d > 0 ? d : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private void flashRotateButton(int degrees, String s) {
        Button b = degrees > 0 ? rotRight : rotLeft;
        final String orig = degrees > 0 ? "↻" : "↺";
        b.setText(s);
        PauseTransition t = new PauseTransition(Duration.seconds(1.2));
        // Both rotate buttons are re-enabled only here, 1.2 s after the result flash.
        t.setOnFinished(e -> { b.setText(orig); rotLeft.setDisable(false); rotRight.setDisable(false); });
        t.play();
    }

    private void flashSnapshotButton(String s) {
        snapshot.setText(s);
        PauseTransition t = new PauseTransition(Duration.seconds(1.2));
        t.setOnFinished(e -> { snapshot.setText("📷"); snapshot.setDisable(false); });
        t.play();
    }

    /** Rotate by 90° multiples — snapshots honor the display matrix so they
     *  come out upright like what was being shown. */
    private static BufferedImage rotate(BufferedImage src, int degrees) {
        // Normalizes to quarter turns, negatives included. Example: -90 gives 270, which is 3
        // steps, and 450 gives 1 step.
        int steps = ((degrees % 360) + 360) % 360 / 90;
        if (steps == 0) return src;
        int w = src.getWidth(), h = src.getHeight();
        // Odd quarter turns swap width and height. Example: 1920x1080 rotated 90° becomes
        // 1080x1920.
        int dw = (steps % 2 == 0) ? w : h;
        int dh = (steps % 2 == 0) ? h : w;
        BufferedImage out = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_RGB);
        java.awt.geom.AffineTransform tx = new java.awt.geom.AffineTransform();
        // Rotates about the centre. The source centre is moved to the origin, rotated, then moved
        // to the output centre so nothing is clipped.
        tx.translate(dw / 2.0, dh / 2.0);
        tx.rotate(Math.toRadians(90 * steps));
        tx.translate(-w / 2.0, -h / 2.0);
        java.awt.Graphics2D g = out.createGraphics();
        g.drawImage(src, tx, null);
        g.dispose();
        return out;
    }

    /** <dir>/<basename>_HH-MM-SS.<format> from the timestamp; disambiguated
     *  with _1/_2/… when that name is already taken. */
    private static File uniqueSnapshotFile(File src, long posUs, String format) {
        long ms = posUs / 1000;
        // Example: 3,725,000,000 µs is 3,725,000 ms, which becomes "01-02-05".
        String ts = String.format("%02d-%02d-%02d",
                ms / 3_600_000, (ms / 60_000) % 60, (ms / 1000) % 60);
        String base = src.getName();
        int dot = base.lastIndexOf('.');
        // Only a dot after the first character counts as an extension, so a name like ".mp4" stays
        // whole.
        if (dot > 0) base = base.substring(0, dot);
        File dir = src.getParentFile() != null ? src.getParentFile() : new File(".");
        File out = new File(dir, base + "_" + ts + "." + format);
        // Appends _1, _2, and so on until a free name is found. Existing snapshots are never
        // overwritten.
        for (int i = 1; out.exists(); i++)
            out = new File(dir, base + "_" + ts + "_" + i + "." + format);
        return out;
    }


    private void cleanup(long mySession, FFmpegFrameGrabber g) {
        // The grabber is closed even for a superseded session, because it belongs only to this
        // loop.
        try { if (g != null) g.close(); } catch (Exception ignore) {}
        // Shared audio, pipeline and surface now belong to the newer session and must be left
        // alone.
        if (mySession != sessionId) return; // another session has started — leave its resources alone
        try { audioQueue.put(AUDIO_POISON); } catch (InterruptedException ie) { /* shutting down */ }
        if (audioWriterThread != null) {
            try { audioWriterThread.join(500); } catch (InterruptedException ie) { /* best effort */ }
            audioWriterThread = null;
        }
        try {
            // drain() lets the buffered audio finish before close, unlike the stop+flush in
            // cleanupSharedAudio.
            if (audioLine != null) { audioLine.drain(); audioLine.close(); }
        } catch (Exception ignore) {}
        try { if (audioOnlyGrabber != null) audioOnlyGrabber.close(); } catch (Exception ignore) {}
        try { if (hwPipe != null) hwPipe.close(); } catch (Exception ignore) {}
        try { if (metalSurface != null) metalSurface.close(); } catch (Exception ignore) {}
        audioLine = null;
        // Cleared only if the field still holds this loop's grabber.
        if (grabber == g) grabber = null; // only if we weren't replaced by a newer session
        audioOnlyGrabber = null;
        hwPipe = null;
        metalSurface = null;
    }

    private static String fmt(long ms) {
        long sec = ms / 1000;
        // Example: 3,725,000 ms gives "1:02:05", and 65,000 ms gives "1:05". Hours appear only
        // when non-zero.
        long m = sec / 60, h = m / 60;
        m %= 60; sec %= 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%d:%02d", m, sec);
    }

    private static String buildVideoInfo(File f, int w, int h, long durUs) {
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(f.lastModified()));
        long sizeKb = f.length() / 1024;
        // At 1024 KB and above the size is shown in MB with one decimal. Example: 1,536 KB becomes
        // "1.5 MB".
        String size = sizeKb >= 1024 ? String.format("%.1f MB", sizeKb / 1024.0) : sizeKb + " KB";
        StringBuilder sb = new StringBuilder(f.getName())
                .append("  |  ").append(size)
                .append("  |  ").append(date);
        // Dimensions and duration are left out when unknown (0 or less).
        if (w > 0 && h > 0) sb.append("  |  ").append(w).append('x').append(h).append(" px");
        if (durUs > 0) sb.append("  |  ").append(fmt(durUs / 1000));
        return sb.toString();
    }
}
