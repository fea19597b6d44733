package com.sytera.cullstack.ui;

import com.sytera.cullstack.service.SubtitleTrack;
import com.sytera.cullstack.util.Messages;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.LockSupport;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelBuffer;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Video player: JavaCV (FFmpeg) decodes frames + audio on background threads,
 * JavaFX draws both the video surface and the controls.
 *
 * Threads:
 *   - FX thread:      UI, frame display, seeking requests
 *   - "ffmpeg-decode": demux, decode video + audio, write to SourceDataLine
 */
public final class VideoPlayerControl extends javafx.scene.layout.BorderPane {
    private static final Logger log = LoggerFactory.getLogger(VideoPlayerControl.class);

    private final ImageView videoView = new ImageView();

    private final Label timeLabel = new Label("0:00 / 0:00");
    private final Slider seekSlider = new Slider(0, 1, 0);
    private final Slider volumeSlider = new Slider(0, 100, 100);
    private final Button playPause = new Button("⏸");
    private final Button snapshot = new Button("📷");
    private final Button rotLeft = new Button("↺");
    private final Button rotRight = new Button("↻");
    private final javafx.scene.control.MenuButton ccBtn = new javafx.scene.control.MenuButton("CC");
    private final Button fsExitBtn = new Button("⛶");   // exit full screen
    private final Button fsCloseBtn = new Button("✕");  // close viewer
    private final StackPane canvas;
    private HBox controls;

    // Caption over the video. Bottom-centered, word-wrapped.
    private final Label captionLabel = new Label();
    private SubtitleTrack captionTrack;
    private java.util.List<File> subtitleSidecars = java.util.List.of();
    private boolean captionsEnabled =
            com.sytera.cullstack.util.AppPreferences.isSubtitlesEnabled();
    private String lastCaptionText = "";
    // Throttle caption line lookups (≤ ~12/sec).
    private long lastCaptionSyncNanos;

    // Embedded text subtitle streams the file itself carries (e.g. .mkv
    // tracks). Probed in the background; extracted on demand.
    // activeEmbeddedIndex >= 0 when an embedded track is selected.
    private java.util.List<com.sytera.cullstack.service.EmbeddedSubtitles.Track> embeddedTracks = java.util.List.of();
    private int activeEmbeddedIndex = -1;
    private final java.util.Map<Integer, SubtitleTrack> embeddedCache = new java.util.HashMap<>();
    private File currentSubtitleVideo;
    // Set when captions are drawn through the native Metal surface (HW path)
    // instead of the caption Label.
    private volatile boolean metalCaptionPath;
    private boolean immersive;
    // Immersive-mode auto-hide: the control bar and cursor fade out after a
    // few idle seconds, wake on mouse activity, and stay up while the
    // pointer hovers the bar.
    private boolean barHovered;
    private javafx.animation.PauseTransition idleHideTimer;
    private javafx.animation.FadeTransition barFade;
    private javafx.event.EventHandler<javafx.scene.input.MouseEvent> immersiveActivityHandler;
    private Runnable immersiveOnClose;
    private Runnable immersiveOnExitFullScreen;
    private Runnable onPrevMedia;
    private Runnable onNextMedia;

    private File file;
    private Thread decodeThread;
    // hw path two-thread split: video decode/present on decodeThread, audio
    // decode on hwAudioThread. Owns audioOnlyGrabber in hw mode.
    private Thread hwAudioThread;
    private FFmpegFrameGrabber audioOnlyGrabber;   // hw-path audio-only second grabber
    private HwVideoPipeline hwPipe;                // hw path: hardware video decode
    private MetalVideoSurface metalSurface;        // hw path: native direct-present surface
    // generation stamp from metalSurface.currentGeneration() — taken at each
    // anchor; decode threads pass it with every staged frame
    private volatile long metalSurfaceGen;
    // Shared audio output across viewer sessions: reuse the line (and its
    // volume control) as long as the PCM format matches the new file.
    private static SourceDataLine SHARED_AUDIO_LINE;
    private static javax.sound.sampled.FloatControl SHARED_VOLUME_CTL;
    // Serialize SourceDataLine.write() across active and previous viewer
    // sessions. During fast A/B video switches, two writer threads can target
    // the shared line at once.
    private static final Object SHARED_AUDIO_WRITE_LOCK = new Object();
    // Single-thread opener: at most one heavy open in flight at a time.
    private static final java.util.concurrent.ExecutorService OPENER =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "video-open");
                t.setDaemon(true);
                return t;
            });
    private SourceDataLine audioLine;
    private javax.sound.sampled.FloatControl volumeCtl;
    private final Java2DFrameConverter converter = new Java2DFrameConverter();
    private java.util.concurrent.atomic.AtomicBoolean running = new java.util.concurrent.atomic.AtomicBoolean(false);
    private final java.util.concurrent.atomic.AtomicBoolean paused = new java.util.concurrent.atomic.AtomicBoolean(false);
    // Session counter to discard stale work when switching videos
    private volatile long sessionId = 0;

    // Buffers reused per frame to avoid allocation
    private int[] pixelsArr;
    private BufferedImage sharedBI;
    private IntBuffer directPixels;
    private PixelBuffer<IntBuffer> pixelBuffer;
    private WritableImage fxBuffer;
    // Lock shared between the frame writers (bg thread) and the pulse-driven
    // fx push (FX thread). While held, pixel data can't change under the
    // pulse's updateBuffer() call.
    private final Object frameLock = new Object();

    // Decoupled FX sync: the decode thread writes NEW pixels into directPixels
    // (holding frameLock) and sets frameDirty. The pulse handler pushes the
    // dirty pixels to the PixelBuffer on the UI thread, so bursts get
    // coalesced into a single fx-sync per pulse.
    private final java.util.concurrent.atomic.AtomicBoolean frameDirty = new java.util.concurrent.atomic.AtomicBoolean(false);

    // UI update at ~4 Hz from the FX pulse
    private AnimationTimer ticker;
    private long lastUiUpdateNanos;
    private volatile long latestPtsUs;

    // Frame count per load — used to dump a few frames' structure for debug.
    private int framesProbed;

    // Debug overlay (toggled with the F key). Fed a stats line every ~1 s.
    private final Label debugOverlay = new Label();
    private boolean debugVisible;
    // Per-second counters.
    private int drawnFrames;     // frames pushed to screen this second
    private int droppedFrames;   // frames dropped (late against the clock) this second
    private int publishCount;    // fx pushes done this second
    private int pulseCount;      // render pulses seen this second
    // Per-frame timing accumulators (nanos) — reset every second for averages.
    private long grabTimeNs;     // time spent in grabber.grab()
    private long copyTimeNs;     // time spent copying the frame into the pixel buffer
    private long waitTimeNs;     // time spent waiting in the clock sync
    private long publishTimeNs;  // time spent in publishFrame() on FX thread
    // Peak values in the last second (averages hide spikes). Reset every second.
    private long peakGrabNs;
    private long peakCopyNs;
    private long peakWaitNs;
    private long peakPulseGapNs;
    private long lastPulseNs;
    private int peakQueue;
    private long lastFpsUpdateNanos;

    // Seek request from UI: timestamp in µs, or -1 if none
    private volatile long seekRequestUs = -1;
    // Where a paused seek should settle: -1 means "show whatever frame the
    // decoder reaches first". A slider scrub sets an exact timestamp so the
    // decoder discards intermediate frames and the preview shows the frame
    // the cursor is over.
    private volatile long pausedSeekTargetUs = -1;
    // Wall-clock (nanos) corresponding to pts 0.
    private volatile long startNanos;
    // True if we need to re-anchor startNanos to the next decoded frame PTS
    // (i.e. after a seek or a new load).
    private volatile boolean needsAnchor;

    // Audio writer: decode thread produces PCM, writer thread consumes and
    // blocks on SourceDataLine.write(). Decouples decode latency from audio
    // playback. Each queued byte[] is one decoded audio buffer.
    private final java.util.concurrent.BlockingQueue<byte[]> audioQueue =
            new java.util.concurrent.LinkedBlockingQueue<>(32);
    private Thread audioWriterThread;
    /**
     * Compared by identity, never by content. An empty decoded buffer is a different array and
     * does not stop the writer.
     */
    private static final byte[] AUDIO_POISON = new byte[0];

    // Duration and whether we've reached the end
    private volatile boolean atEnd;
    private volatile long durationUs;
    // True while the user drags the seek slider.
    private volatile boolean seekDragging;

    // Current rotation of the stream (0/90/180/270), read from the stream
    // side data every time a file is loaded. Applied to the view (or the
    // native surface) and to snapshots.
    private int rotationDegrees;

    public VideoPlayerControl() {
        videoView.setPreserveRatio(true);
        // Wrap ImageView in a Group so bindings to its fitWidth/fitHeight don't
        // feed back into the parent's size.
        Group videoGroup = new Group(videoView);
        canvas = new StackPane(videoGroup);
        canvas.setStyle("-fx-background-color: black;");
        // Force min=0 so the canvas can shrink below its children's
        // preferred size.
        canvas.setMinSize(0, 0);
        // Bind the image to the canvas size so it scales on window resize.
        videoView.fitWidthProperty().bind(canvas.widthProperty());
        videoView.fitHeightProperty().bind(canvas.heightProperty());
        // Left-click toggles play/pause. Seek bar, volume slider, and other
        // controls are separate nodes so they intercept their own mouse events.
        canvas.setOnMouseClicked(e -> togglePlay());

        // Debug overlay (top-left of canvas, hidden until F is pressed).
        debugOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.75); "
                + "-fx-text-fill: #9fff9f; "
                + "-fx-font-family: monospace; "
                + "-fx-font-size: 0.85em; "
                + "-fx-padding: 6 10 6 10;");
        debugOverlay.setVisible(false);
        StackPane.setAlignment(debugOverlay, Pos.TOP_LEFT);
        StackPane.setMargin(debugOverlay, new Insets(8));
        canvas.getChildren().add(debugOverlay);

        // Subtitle label over the video (bottom-centered). mouseTransparent so
        // clicks pass through to the click-to-play handler. Style + max width
        // are set dynamically in updateCaptionScale() from the Settings prefs
        // (font family / size / text color / banner) and the canvas size.
        captionLabel.setWrapText(true);
        captionLabel.setTextAlignment(TextAlignment.CENTER);
        // The label is as wide as its maximum, so its text is centred in it, not only line by line.
        captionLabel.setAlignment(Pos.CENTER);
        captionLabel.setMouseTransparent(true);
        captionLabel.setVisible(false);
        // Initial style; updateCaptionScale() replaces it once the canvas is sized.
        captionLabel.setStyle(captionStyle(22));
        StackPane.setAlignment(captionLabel, Pos.BOTTOM_CENTER);
        StackPane.setMargin(captionLabel, new Insets(0, 24, 28, 24));
        canvas.getChildren().add(captionLabel);
        // Captions rescale whenever either canvas dimension changes.
        canvas.heightProperty().addListener((o, a, b) -> updateCaptionScale());
        canvas.widthProperty().addListener((o, a, b) -> updateCaptionScale());

        // Controls bar
        seekSlider.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(seekSlider, Priority.ALWAYS);
        // Seek preview: dragging the slider enqueues seek requests, and so
        // does the release. If paused, the decode loop grabs one frame to show.
        seekSlider.setOnMousePressed(ev -> seekDragging = true);
        seekSlider.setOnMouseReleased(ev -> {
            seekDragging = false;
            if (durationUs > 0) {
                // Slider values are fractions: 0.25 of 120_000_000 µs is 30_000_000.
                seekRequestUs = (long) (seekSlider.getValue() * durationUs);
            }
        });
        seekSlider.valueProperty().addListener((obs, o, n) -> {
            if (seekDragging && durationUs > 0) {
                seekRequestUs = (long) (n.doubleValue() * durationUs);
            }
        });

        timeLabel.setStyle("-fx-text-fill: white; -fx-min-width: 100px;");
        playPause.setMinWidth(40);
        playPause.setOnAction(e -> togglePlay());

        volumeSlider.setPrefWidth(100);
        volumeSlider.valueProperty().addListener((obs, o, n) -> applyVolume(n.doubleValue()));

        snapshot.setMinWidth(40);
        snapshot.setTooltip(new javafx.scene.control.Tooltip(Messages.t("viewer.video.snapshot_tooltip")));
        snapshot.setOnAction(e -> takeSnapshot());

        rotLeft.setMinWidth(40);
        rotLeft.setTooltip(new javafx.scene.control.Tooltip(Messages.t("viewer.video.rotate_left_tooltip")));
        rotLeft.setOnAction(e -> rotateVideo(-90));
        rotRight.setMinWidth(40);
        rotRight.setTooltip(new javafx.scene.control.Tooltip(Messages.t("viewer.video.rotate_right_tooltip")));
        rotRight.setOnAction(e -> rotateVideo(+90));

        ccBtn.setTooltip(new javafx.scene.control.Tooltip(Messages.t("viewer.video.subtitles_tooltip")));
        refreshSubtitleMenu();

        // Exit-full-screen / close buttons — only visible in immersive mode.
        fsExitBtn.setMinWidth(40);
        fsExitBtn.setTooltip(new javafx.scene.control.Tooltip(Messages.t("viewer.video.fullscreen_tooltip")));
        fsExitBtn.setOnAction(e -> {
            if (immersiveOnExitFullScreen != null) immersiveOnExitFullScreen.run();
        });
        fsCloseBtn.setMinWidth(40);
        fsCloseBtn.setTooltip(new javafx.scene.control.Tooltip(Messages.t("viewer.video.close_tooltip")));
        fsCloseBtn.setOnAction(e -> {
            if (immersiveOnClose != null) immersiveOnClose.run();
        });

        controls = new HBox(8, playPause, seekSlider, timeLabel, rotLeft, rotRight, snapshot, ccBtn, volumeSlider);
        controls.setAlignment(Pos.CENTER_LEFT);
        controls.setPadding(new Insets(6, 10, 10, 10));
        controls.setStyle("-fx-background-color: #1a1a1a;");

        setCenter(canvas);
        setBottom(controls);
        setStyle("-fx-background-color: black;");
        // Neutralise any intrinsic-size demand from canvas/controls.
        setMinSize(0, 0);

        setFocusTraversable(true);
        // An event filter, as in the image viewer, so the player sees its keys before a focused bar
        // control does; the keys it handles are consumed.
        addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.SPACE) togglePlay();
            else if (e.getCode() == KeyCode.LEFT) seekRelative(-scrubStepUs());
            else if (e.getCode() == KeyCode.RIGHT) seekRelative(scrubStepUs());
            else if (e.getCode() == KeyCode.UP) volumeSlider.setValue(Math.min(100, volumeSlider.getValue() + 10));
            else if (e.getCode() == KeyCode.DOWN) volumeSlider.setValue(Math.max(0, volumeSlider.getValue() - 10));
            else if (e.getCode() == KeyCode.F) {
                debugVisible = !debugVisible;
                debugOverlay.setVisible(debugVisible);
            } else return;
            e.consume();
        });
    }

    /**
     * Switch the control bar into "full-screen" mode: add ✕ and restore-down
     * buttons, float the bar over the video, and use translucent black so the
     * video still reads through.
     */
    public void setImmersiveControls(boolean on) {
        // Repeated calls with the same value return here, so filters and listeners are never added
        // twice.
        if (this.immersive == on) return;
        this.immersive = on;
        if (on) {
            controls.setStyle("-fx-background-color: rgba(0,0,0,0.60);");
            // Auto-hide: any mouse activity on the control revives the bar.
            if (immersiveActivityHandler == null) {
                // One handler instance is kept, so removeEventFilter can find the exact instance
                // that was added.
                immersiveActivityHandler = ev -> wakeControls();
            }
            // Event filters see moves and drags over every child before children consume them.
            addEventFilter(javafx.scene.input.MouseEvent.MOUSE_MOVED, immersiveActivityHandler);
            addEventFilter(javafx.scene.input.MouseEvent.MOUSE_DRAGGED, immersiveActivityHandler);
            // Hovering the bar cancels auto-hide entirely.
            controls.setOnMouseEntered(e -> {
                barHovered = true;
                restoreCursor();
                if (idleHideTimer != null) idleHideTimer.stop();
            });
            controls.setOnMouseExited(e -> {
                barHovered = false;
                armIdleHideTimer();
            });
            // Add the exit / close buttons only when fullscreen.
            if (!controls.getChildren().contains(fsCloseBtn)) {
                controls.getChildren().addAll(fsExitBtn, fsCloseBtn);
            }
            // Float the bar over the video instead of reserving a full black
            // row below it.
            setBottom(null);
            if (!canvas.getChildren().contains(controls)) {
                StackPane.setAlignment(controls,
                        Pos.BOTTOM_CENTER);
                controls.setMaxWidth(Double.MAX_VALUE);
                // The floating bar keeps its preferred height instead of stretching over the whole
                // StackPane.
                controls.setMaxHeight(USE_PREF_SIZE);
                canvas.getChildren().add(controls);
            }
            // Captions ride above the floating bar.
            StackPane.setMargin(captionLabel, new Insets(0, 24, 64, 24));
            controls.heightProperty().addListener(immersiveBarHeightListener);
            updateBottomReserve();
            wakeControls();
        } else {
            // Drop the mouse/hover/idle-timer wiring so a non-immersive viewer
            // stops reacting to mouse activity.
            if (immersiveActivityHandler != null) {
                removeEventFilter(javafx.scene.input.MouseEvent.MOUSE_MOVED, immersiveActivityHandler);
                removeEventFilter(javafx.scene.input.MouseEvent.MOUSE_DRAGGED, immersiveActivityHandler);
            }
            // Restores the windowed bar: no fullscreen buttons, no hover or idle wiring, full
            // opacity, and the bar back in the bottom slot.
            controls.getChildren().removeAll(fsExitBtn, fsCloseBtn);
            controls.setOnMouseEntered(null);
            controls.setOnMouseExited(null);
            controls.heightProperty().removeListener(immersiveBarHeightListener);
            if (idleHideTimer != null) { idleHideTimer.stop(); idleHideTimer = null; }
            if (barFade != null) { barFade.stop(); barFade = null; }
            // Back to an ordinary bottom bar (captions + native region reset).
            canvas.getChildren().remove(controls);
            setBottom(controls);
            StackPane.setMargin(captionLabel, new Insets(0, 24, 28, 24));
            if (metalSurface != null) metalSurface.setBottomReserve(0);
            controls.setStyle("-fx-background-color: #1a1a1a;");
            controls.setOpacity(1.0);
            controls.setVisible(true);
            controls.setManaged(true);
            controls.setMouseTransparent(false);
            restoreCursor();
        }
    }

    // ---- Native Metal controls (immersive full screen) ------------------
    // In full screen the Metal view can't show JavaFX nodes; the bar is
    // drawn natively by MetalVideoSurface. onNativeControl routes its
    // callbacks into the existing actions.

    /** Dispatch a control event from the native bar. */
    private void onNativeControl(int op, double arg) {
        // Op codes come from the native bar: 0 play/pause, 1 seek fraction, 2 close, 3 exit full
        // screen, 5 wake, 6 volume fraction, 7 subtitle menu index, 8/9 rotate, 10 snapshot, 11/12
        // previous/next. Unknown codes are ignored.
        switch (op) {
            case 0 -> togglePlay();
            case 1 -> { // seek arg = position 0..1
                // arg is a 0..1 fraction. 0.25 of 120_000_000 µs requests 30_000_000.
                if (durationUs > 0) seekRequestUs = (long) (arg * durationUs);
            }
            case 2 -> { if (immersiveOnClose != null) immersiveOnClose.run(); }
            case 3 -> { if (immersiveOnExitFullScreen != null) immersiveOnExitFullScreen.run(); }
            case 5 -> wakeControls();
            case 6 -> { volumeSlider.setValue(arg * 100.0); applyVolume(arg * 100.0); }
            case 7 -> {
                // Out-of-range indexes are ignored. The index refers to the list last sent in
                // pushSubtitleMenuToNative.
                int i = (int) Math.round(arg);
                if (i >= 0 && i < subtitleMenuActions.size()) subtitleMenuActions.get(i).run();
            }
            case 8 -> rotateVideo(-90);
            case 9 -> rotateVideo(90);
            case 10 -> takeSnapshot();
            case 11 -> { if (onPrevMedia != null) onPrevMedia.run(); }  // previous
            case 12 -> { if (onNextMedia != null) onNextMedia.run(); }  // next
            default -> { }
        }
    }

    /** Callbacks for the native bar's previous/next media buttons. */
    public void setMediaNavActions(Runnable prev, Runnable next) {
        this.onPrevMedia = prev; this.onNextMedia = next;
    }

    // Subtitle menu actions, index-aligned with the labels pushed to the
    // native subtitles menu so it works in full screen.
    private java.util.List<Runnable> subtitleMenuActions = new java.util.ArrayList<>();

    private void pushSubtitleMenuToNative() {
        if (!isMetalActive()) return;
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.List<Runnable> actions = new java.util.ArrayList<>();
        int checked = 0;
        labels.add(Messages.t("viewer.video.subtitles_off"));
        actions.add(() -> selectSubtitleTrack(null));
        for (File f : subtitleSidecars) {
            labels.add(SubtitleTrack.labelFor(f));
            actions.add(() -> selectSubtitleTrack(f));
            // Index 0 ("Off") stays checked unless a sidecar or embedded track matches.
            if (activeEmbeddedIndex < 0 && captionTrack != null && f.equals(captionTrack.file())) {
                checked = labels.size() - 1;
            }
        }
        for (var t : embeddedTracks) {
            // Image tracks are left out here, not shown disabled, so each label keeps a matching
            // action at the same index.
            if (!t.textBased) continue;
            labels.add(Messages.t("viewer.video.subtitles_embedded", t.displayName()));
            actions.add(() -> selectEmbeddedTrack(t));
            if (activeEmbeddedIndex == t.subIndex) checked = labels.size() - 1;
        }
        labels.add(Messages.t("viewer.video.subtitles_load"));
        actions.add(this::chooseSubtitleFile);
        // The action list is replaced together with the labels, keeping indexes aligned with the
        // native menu.
        subtitleMenuActions = actions;
        metalSurface.setSubtitleTracks(labels.toArray(new String[0]), checked);
    }

    // ---- Full screen ----------------------------------------------------

    /** True when captions and controls go through the native Metal surface. */
    private boolean isMetalActive() {
        return metalCaptionPath && metalSurface != null && MetalVideoSurface.isAvailable();
    }

    /**
     * Call when entering/leaving true full screen: the new window size lands
     * asynchronously, so retry the HW video re-fit after delays.
     */
    public void onFullScreenChanged() {
        // The retries at 0, 300 and 800 ms cover the new window size arriving late.
        scheduleReFit(0);
        scheduleReFit(300);
        scheduleReFit(800);
    }

    private void scheduleReFit(int delayMs) {
        Runnable fit = () -> {
            updateBottomReserve();
            if (metalSurface != null) metalSurface.forceResync();
        };
        if (delayMs <= 0) { fit.run(); return; }
        var pause = new javafx.animation.PauseTransition(javafx.util.Duration.millis(delayMs));
        pause.setOnFinished(e -> fit.run());
        pause.play();
    }

    private final javafx.beans.value.ChangeListener<Number> immersiveBarHeightListener =
            (obs, o, n) -> updateBottomReserve();
    private static java.util.concurrent.ExecutorService SUBTITLE_EXEC;

    /** Reset the native surface's bottom reserve (the bar floats over the video). */
    private void updateBottomReserve() {
        if (metalSurface != null) metalSurface.setBottomReserve(0);
    }

    // ---- Immersive auto-hide --------------------------------------------
    // Mouse activity shows the bar and the cursor and re-arms a 10 s idle
    // timer; when it fires, bar + cursor hide. The bar stays up while the
    // pointer hovers it or a rotation is running. Immersive mode only.

    /** Show immersive controls + cursor now, and re-arm the idle timer. */
    public void wakeControls() {
        if (!immersive) return;
        restoreCursor();
        if (isMetalActive()) metalSurface.setBarVisible(true);
        else {
            controls.setMouseTransparent(false);
            if (controls.getOpacity() < 1) fadeBar(1, null);
        }
        armIdleHideTimer();
    }

    private void armIdleHideTimer() {
        if (!immersive) return;
        if (idleHideTimer == null) {
            idleHideTimer = new javafx.animation.PauseTransition(javafx.util.Duration.seconds(10));
            idleHideTimer.setOnFinished(e -> hideControls());
        }
        idleHideTimer.playFromStart();
    }

    /**
     * Hiding is deferred, never forced. During a rotation or while the pointer is over the bar,
     * the 10 s timer is just re-armed.
     */
    private void hideControls() {
        if (!immersive) return;
        // Mid-rotation, keep everything visible.
        if (rotateInFlight) { armIdleHideTimer(); return; }
        if (barHovered) { armIdleHideTimer(); return; }  // never hide under the pointer
        if (isMetalActive()) metalSurface.setBarVisible(false);
        else fadeBar(0, () -> controls.setMouseTransparent(true));
        hideCursor();
    }

    private void applyMetalBarMode() {
        // The bar rides inside the native Metal view only in immersive
        // (full screen) mode. In windowed/embedded mode it stays with the
        // JavaFX controls at the bottom.
        boolean nativeBar = immersive && isMetalActive();
        // Unmanaged as well as hidden, so the FX bar takes no layout space while the native bar is
        // in use.
        controls.setVisible(!nativeBar);
        controls.setManaged(!nativeBar);
        if (nativeBar) {
            pushSubtitleMenuToNative();
        }
    }

    private void fadeBar(double opacity, Runnable onFinished) {
        // The previous fade is stopped so two fades never fight over the opacity.
        if (barFade != null) barFade.stop();
        barFade = new javafx.animation.FadeTransition(
                javafx.util.Duration.millis(220), controls);
        barFade.setToValue(opacity);
        if (onFinished != null) barFade.setOnFinished(e -> onFinished.run());
        barFade.play();
    }

    private void hideCursor() {
        var scene = getScene();
        if (scene != null) scene.setCursor(javafx.scene.Cursor.NONE);
    }

    private void restoreCursor() {
        var scene = getScene();
        if (scene != null) scene.setCursor(javafx.scene.Cursor.DEFAULT);
    }

    /** Wire the callbacks the ✕ / ⛶ buttons fire. */
    public void setImmersiveActions(Runnable onClose, Runnable onExitFullScreen) {
        this.immersiveOnClose = onClose;
        this.immersiveOnExitFullScreen = onExitFullScreen;
    }

    // ---- Full screen overlays --------------------------------------------

    /** Park the shared Metal overlay off-screen if it is anchored to this viewer. */
    public void orderOutMetalSurface() {
        if (MetalVideoSurface.isAvailable()) {
            MetalVideoSurface.getShared().orderOutIfAnchoredTo(canvas);
        }
    }

    // ---- Subtitles -------------------------------------------------------

    /**
     * Inline caption style from the subtitle prefs at the given font size:
     * a colored banner background, or a drop shadow when the banner is off.
     */
    private static String captionStyle(int fontSize) {
        // Preferences are read on every call, so a style change in Settings shows on the next
        // rescale.
        String fontFamily = com.sytera.cullstack.util.AppPreferences.getSubtitleFontFamily();
        String textColor = com.sytera.cullstack.util.AppPreferences.getSubtitleTextColor();
        boolean bannerEnabled = com.sytera.cullstack.util.AppPreferences.isSubtitleBannerEnabled();
        String style = "-fx-text-fill: " + textColor + ";"
                + "-fx-font-family: '" + fontFamily + "';"
                + "-fx-font-size: " + fontSize + "px;"
                + "-fx-font-weight: bold;"
                + "-fx-background-radius: 6;-fx-padding: 3 10 3 10;";
        if (bannerEnabled) {
            return style + "-fx-background-color: " + rgbaFromHex(
                    com.sytera.cullstack.util.AppPreferences.getSubtitleBannerColor(),
                    com.sytera.cullstack.util.AppPreferences.getSubtitleBannerOpacity()) + ";";
        }
        // No banner: a drop shadow keeps light text readable.
        return style + "-fx-background-color: transparent;"
                + "-fx-effect: dropshadow(gaussian, black, 3, 0.95, 0, 0);";
    }

    /** "#RRGGBB" + 0-100 → CSS rgba(r,g,b,a). */
    private static String rgbaFromHex(String hex, int opacityPercent) {
        // Each part starts at 0. A parse failure leaves the parts parsed so far and 0 for the
        // rest.
        int r = 0, g = 0, b = 0;
        try {
            r = Integer.parseInt(hex.substring(1, 3), 16);
            g = Integer.parseInt(hex.substring(3, 5), 16);
            b = Integer.parseInt(hex.substring(5, 7), 16);
        } catch (Exception e) { /* keep black on a malformed value */ }
        // Opacity is clamped to 0..100: 45 gives "0.45" and 150 gives "1.00". Locale.ROOT keeps a
        // dot as the decimal separator.
        double a = Math.max(0, Math.min(100, opacityPercent)) / 100.0;
        return "rgba(" + r + "," + g + "," + b + "," + String.format(java.util.Locale.ROOT, "%.2f", a) + ")";
    }

    /** Re-apply the caption style with a font size scaled to the canvas
     * height and the font-size pref, and cap the width to the canvas. */
    private void updateCaptionScale() {
        // Before layout both sizes are 0. The font then drops to the 12 px floor and the width cap
        // is skipped.
        double h = canvas.getHeight();
        double w = canvas.getWidth();
        // 4.5% of the canvas height at the default size pref (24), clamped 12-64 px.
        int fontSize = (int) Math.round(Math.max(12, Math.min(64,
                h * 0.045 * (com.sytera.cullstack.util.AppPreferences.getSubtitleFontSize() / 24.0))));
        // At 1080 px height and size pref 24, 1080 × 0.045 = 48.6 gives 49 px. Pref 32 gives 64.8,
        // capped to 64. A 200 px canvas gives 9, raised to 12.
        captionLabel.setStyle(captionStyle(fontSize));
        if (w > 0) {
            // Width is capped at 86% of the canvas, never below 120. 1000 px gives 860 and 100 px
            // gives 120.
            captionLabel.setMaxWidth(Math.max(120, w * 0.86));
        }
    }

    /** Rebuild the CC menu from the selectable tracks: sidecars, embedded
     * text streams, and the load-file action. Embedded image tracks show
     * but disabled. */
    private void refreshSubtitleMenu() {
        ccBtn.getItems().clear();
        javafx.scene.control.ToggleGroup group = new javafx.scene.control.ToggleGroup();
        // "Off"
        javafx.scene.control.RadioMenuItem off = new javafx.scene.control.RadioMenuItem(Messages.t("viewer.video.subtitles_off"));
        off.setToggleGroup(group);
        // "Off" is checked only when neither a sidecar nor an embedded track is active.
        off.setSelected(captionTrack == null && activeEmbeddedIndex < 0);
        off.setOnAction(e -> selectSubtitleTrack(null));
        ccBtn.getItems().add(off);
        for (File f : subtitleSidecars) {
            javafx.scene.control.RadioMenuItem item =
                    new javafx.scene.control.RadioMenuItem(SubtitleTrack.labelFor(f));
            item.setToggleGroup(group);
            item.setSelected(activeEmbeddedIndex < 0 && captionTrack != null
                    && captionTrack.file() != null && captionTrack.file().equals(f));
            item.setOnAction(e -> selectSubtitleTrack(f));
            ccBtn.getItems().add(item);
        }
        for (var t : embeddedTracks) {
            if (t.textBased) {
                javafx.scene.control.RadioMenuItem item = new javafx.scene.control.RadioMenuItem(
                        Messages.t("viewer.video.subtitles_embedded", t.displayName()));
                item.setToggleGroup(group);
                item.setSelected(activeEmbeddedIndex == t.subIndex);
                item.setOnAction(e -> selectEmbeddedTrack(t));
                ccBtn.getItems().add(item);
            } else {
                javafx.scene.control.MenuItem unsupported = new javafx.scene.control.MenuItem(
                        Messages.t("viewer.video.subtitles_image_unsupported",
                                t.displayName() + " [" + t.codec + "]"));
                unsupported.setDisable(true);
                ccBtn.getItems().add(unsupported);
            }
        }
        ccBtn.getItems().add(new javafx.scene.control.SeparatorMenuItem());
        javafx.scene.control.MenuItem load = new javafx.scene.control.MenuItem(Messages.t("viewer.video.subtitles_load"));
        load.setOnAction(e -> chooseSubtitleFile());
        ccBtn.getItems().add(load);
        // Names show as they are: a menu item would take an underscore for a mnemonic.
        ccBtn.getItems().forEach(i -> i.setMnemonicParsing(false));
        // Mark the button when a track is active.
        ccBtn.setText(captionTrack != null ? "CC •" : "CC");
        pushSubtitleMenuToNative();
    }

    /** Switch to a sidecar file, or null = captions off. Turning on parses
     * async on the subtitle executor, then activates the result on the FX
     * thread. */
    private void selectSubtitleTrack(File sub) {
        // The choice is saved as a preference, so the next video adopts its first sidecar
        // automatically.
        captionsEnabled = (sub != null);
        com.sytera.cullstack.util.AppPreferences.setSubtitlesEnabled(captionsEnabled);
        activeEmbeddedIndex = -1;
        if (sub == null) {
            captionTrack = null;
            applyCaptionState();
            return;
        }
        // Parsing runs off the FX thread. A failed parse ends with captionTrack null, which shows
        // as captions off.
        File video = currentSubtitleVideo;
        executorSubtitles().submit(() -> {
            SubtitleTrack t = null;
            try {
                t = SubtitleTrack.parse(sub);
            } catch (Exception e) {
                log.warn("[subtitles] parse failed for " + sub + ": " + e);
            }
            final SubtitleTrack fl = t;
            Platform.runLater(() -> {
                // The result is dropped if the video changed, captions were turned off or an
                // embedded track was chosen while parsing ran. A sidecar chosen later is parsed
                // after this one on the same worker, so its result lands last.
                if (!java.util.Objects.equals(video, currentSubtitleVideo) || !captionsEnabled
                        || activeEmbeddedIndex >= 0) return;
                captionTrack = fl;
                applyCaptionState();
            });
        });
    }

    /** Switch to an embedded text stream. Extraction runs on the subtitle
     * executor; a per-video cache makes the next activation of the same
     * track instant. */
    private void selectEmbeddedTrack(com.sytera.cullstack.service.EmbeddedSubtitles.Track t) {
        captionsEnabled = true;
        com.sytera.cullstack.util.AppPreferences.setSubtitlesEnabled(true);
        activeEmbeddedIndex = t.subIndex;
        // A cached track activates at once with no extraction.
        var cached = embeddedCache.get(t.subIndex);
        if (cached != null) {
            captionTrack = cached;
            applyCaptionState();
            return;
        }
        // Captions stay blank while extraction runs, so the old track's text does not linger.
        captionTrack = null;
        refreshSubtitleMenu();
        File video = currentSubtitleVideo;
        executorSubtitles().submit(() -> {
            SubtitleTrack fresh = null;
            try {
                fresh = com.sytera.cullstack.service.EmbeddedSubtitles.extract(video, t);
            } catch (Exception e) {
                log.warn("[subtitles] embedded extract failed (s:" + t.subIndex + "): " + e);
            }
            final SubtitleTrack fl = fresh;
            Platform.runLater(() -> {
                // The result is dropped if the video changed or another track was chosen while
                // extraction ran.
                if (video == null || !video.equals(currentSubtitleVideo)
                        || activeEmbeddedIndex != t.subIndex) return;
                if (fl != null) {
                    // Only successful extractions are cached. A failed one is tried again on the
                    // next selection.
                    embeddedCache.put(t.subIndex, fl);
                    captionTrack = fl;
                }
                applyCaptionState();
            });
        });
    }

    /**
     * One worker thread: parse, extract and probe jobs run in the order they were submitted.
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

    /** Reflect enabled/track state into the menu mark, the caption
     * visibility, and force the sync loop to re-evaluate the next tick. */
    private void applyCaptionState() {
        refreshSubtitleMenu();
        boolean show = captionsEnabled && captionTrack != null;
        // Clearing the last text makes the next syncCaption treat any line as new and redraw it.
        lastCaptionText = "";
        if (!show) {
            captionLabel.setVisible(false);
            // Clear the Metal path's caption too (otherwise the last line
            // stays on screen after toggling off).
            if (metalCaptionPath && metalSurface != null) metalSurface.clearCaption();
        }
        updateCaptionScale();   // font family/size/bg from the subtitle prefs
    }

    /** Open a FileChooser for an external subtitle file and activate it
     * (also remembered as a sidecar for this player's session). */
    private void chooseSubtitleFile() {
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle(Messages.t("viewer.video.subtitles_load"));
        fc.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter(
                        Messages.t("viewer.video.subtitles_filter"),
                        "*.srt", "*.vtt"));
        if (file != null && file.getParentFile() != null) {
            fc.setInitialDirectory(file.getParentFile());
        }
        File chosen = fc.showOpenDialog(getScene() != null ? getScene().getWindow() : null);
        if (chosen != null) {
            // The chosen file is added once, and only for the current video. The next
            // detectSubtitlesFor replaces the list.
            if (!subtitleSidecars.contains(chosen)) {
                var all = new java.util.ArrayList<>(subtitleSidecars);
                all.add(chosen);
                subtitleSidecars = all;
            }
            selectSubtitleTrack(chosen);
        }
    }

    /** Reset the per-file subtitle state and look for sidecar subtitles next
     * to a newly loaded video: when captions are enabled, adopt the first
     * one. Embedded text streams are probed in the background and appended
     * to the menu once known. */
    private void detectSubtitlesFor(File videoFile) {
        currentSubtitleVideo = videoFile;
        // Every per-file caption field is reset here, before any async subtitle work for the new
        // file starts.
        subtitleSidecars = SubtitleTrack.findSidecars(videoFile);
        captionTrack = null;
        activeEmbeddedIndex = -1;
        embeddedTracks = java.util.List.of();
        // The cache is keyed by stream index, which only means something within one video.
        embeddedCache.clear();
        lastCaptionText = "";
        captionLabel.setVisible(false);
        if (metalSurface != null) metalSurface.clearCaption();

        // A sidecar is adopted only when captions were left on; the first sidecar found wins.
        if (captionsEnabled && !subtitleSidecars.isEmpty()) {
            selectSubtitleTrack(subtitleSidecars.get(0));
        } else {
            refreshSubtitleMenu();
        }

        // Probe embedded subtitle streams in the background.
        executorSubtitles().submit(() -> {
            var probed = com.sytera.cullstack.service.EmbeddedSubtitles.probe(videoFile);
            if (probed.isEmpty()) return;
            Platform.runLater(() -> {
                // Probe results for a file that is no longer current are discarded.
                if (!videoFile.equals(currentSubtitleVideo)) return;
                embeddedTracks = probed;
                refreshSubtitleMenu();
            });
        });
    }

    /** Drive the active caption from the playhead. Called off the FX pulse
     * (UI thread); line lookups are throttled here. */
    private void syncCaption(long nowNanos) {
        if (!captionsEnabled || captionTrack == null) return;
        // 80 ms between lookups gives at most 12.5 lookups per second.
        if (nowNanos - lastCaptionSyncNanos < 80_000_000L) return; // ≤ ~12/s
        lastCaptionSyncNanos = nowNanos;
        String line = captionTrack.textAt(latestPtsUs);
        // An unchanged line costs no restyle or native call.
        if (line.equals(lastCaptionText)) return;
        lastCaptionText = line;
        // On the native path the Label stays hidden even when the line is empty, and the surface
        // gets the empty line.
        if (metalCaptionPath && metalSurface != null) {
            // Draw into the native Metal surface; the label stays hidden.
            pushNativeCaption(line);
            captionLabel.setVisible(false);
            return;
        }
        if (line.isEmpty()) {
            captionLabel.setVisible(false);
        } else {
            updateCaptionScale();   // re-apply styling (prefs may have changed)
            captionLabel.setText(line);
            captionLabel.setVisible(true);
        }
    }

    /** Resolve the current caption settings to pixels and hand them with
     * the line to the native surface. */
    private void pushNativeCaption(String line) {
        if (metalSurface == null) return;
        // Same sizing rule as updateCaptionScale, so both caption paths draw text at the same
        // size.
        int h = (int) Math.round(Math.max(12, Math.min(64,
                canvas.getHeight() * 0.045
                        * (com.sytera.cullstack.util.AppPreferences.getSubtitleFontSize() / 24.0))));
        // Text is forced fully opaque. Only the banner carries a separate alpha.
        int text = 0xFF000000 | rgb(com.sytera.cullstack.util.AppPreferences.getSubtitleTextColor());
        int banner = rgb(com.sytera.cullstack.util.AppPreferences.getSubtitleBannerColor());
        // The 0..100 opacity becomes 0..255: 60 gives 153.
        int alpha = (int) Math.round(com.sytera.cullstack.util.AppPreferences.getSubtitleBannerOpacity() * 2.55);
        boolean on = com.sytera.cullstack.util.AppPreferences.isSubtitleBannerEnabled();
        metalSurface.setCaption(line, com.sytera.cullstack.util.AppPreferences.getSubtitleFontFamily(),
                h, text, banner, alpha, on);
    }

    /** "#RRGGBB" → 0xRRGGBB (white on a malformed value). */
    private static int rgb(String hex) {
        try {
            // "#FF8000" gives 0xFF8000. A value it cannot parse gives white.
            return Integer.parseInt(hex.substring(1), 16) & 0x00FFFFFF;
        } catch (Exception e) { return 0xFFFFFF; }
    }

    /** Current playhead position in microseconds. */
    public long positionUs() {
        return latestPtsUs;
    }

    /** The file currently loaded (null before the first load). */
    public File currentFile() {
        return file;
    }

    /** Load a file and start playback at the given position (if > 0). */
    public void loadAt(File newFile, long startUs) {
        // load() clears seekRequestUs, so the start position must be set after it. The decode loop
        // applies it once it starts.
        load(newFile);
        if (startUs > 0) seekRequestUs = startUs;
    }

    /** Switch to a new file: tear down the current session, then open the
     * new one on the opener thread (hardware path first, software decode
     * as fallback). */
    public void load(File newFile) {
        // Logging is configured before any grabber opens for this load.
        com.sytera.cullstack.service.FfmpegSupport.configureLogging();
        long tDispose = System.nanoTime();
        // Tear down all threads of the current session before starting the
        // next one.
        dispose();
        log.debug("[video-debug] switch dispose " + (System.nanoTime() - tDispose) / 1_000_000 + "ms");
        this.file = newFile;
        // A new load always starts from the beginning: clear end state and
        // pending seeks, then reset the caption state for the new file.
        atEnd = false;
        seekRequestUs = -1;
        pausedSeekTargetUs = -1;
        // Captions go back to the Label until a hardware anchor sets this again.
        metalCaptionPath = false;
        detectSubtitlesFor(newFile);
        // Every async stage below is gated on this session's id and running flag.
        sessionId += 1;
        long mySession = sessionId;
        // Each session gets its own AtomicBoolean. dispose() set the old one to false, and threads
        // of earlier sessions hold that old instance, so they can never see this session's true
        // value and keep running.
        running = new java.util.concurrent.atomic.AtomicBoolean(true);
        var myRunning = running;
        paused.set(false);
        playPause.setText("⏸");
        // Clears buffers and rotation from the previous file before its frames could be shown at
        // the wrong size or angle.
        resetBuffers();

        // Publish frames on every FX pulse.
        ticker = new AnimationTimer() {
            @Override
            public void handle(long now) { publishFrame(); }
        };
        ticker.start();

        // Kick the (slow) open off the FX thread: the opener thread starts
        // the hardware path or spawns decodeLoop.
        File f = newFile;
        long tLoadStart = System.nanoTime();
        OPENER.execute(() -> {
            // OPENER runs opens strictly one after another. An open queued behind a newer load()
            // finds its session superseded and returns without touching the file.
            if (mySession != sessionId || !myRunning.get()) return; // superseded
            boolean hw;
            try {
                hw = tryStartHwPath(f, mySession, myRunning, tLoadStart);
            } catch (Throwable t) {
                log.warn("[video] hw path open failed: " + t);
                hw = false;
            }
            if (hw) {
                // Re-run now that the surface state of this session is known.
                Platform.runLater(this::applyMetalBarMode);
                return;
            }
            // Checked again because the hardware attempt can take a long time; a newer load may
            // have arrived meanwhile.
            if (mySession != sessionId || !myRunning.get()) return;
            Thread ff = new Thread(() -> decodeLoop(myRunning, mySession), "ffmpeg-decode");
            ff.setDaemon(true);
            decodeThread = ff;
            ff.start();
            Platform.runLater(this::applyMetalBarMode);
        });
    }

    /** Try to start the hardware-decode + native-surface fast path. Returns
     *  true if it was started (or abandoned because the session was
     *  superseded); false if the caller should fall back to the FFmpeg
     *  software path. */
    private boolean tryStartHwPath(File f, long mySession,
            java.util.concurrent.atomic.AtomicBoolean myRunning, long tLoadStart) {
        // Null means software decode: the setting, the system property or an unknown OS rules out
        // a hardware device.
        String dev = hwDeviceName();
        if (dev == null) return false;
        // With the Metal surface, give the previous session's threads a
        // bounded chance to exit before opening the new pipeline;
        // dispose() already signalled them via running=false.
        if (metalEnabled() && MetalVideoSurface.isAvailable()) {
            Thread prevVideo = decodeThread;
            Thread prevAudio = hwAudioThread;
            long tJoin = System.nanoTime();
            // Bounded join: at most 250 + 150 ms.
            try {
                if (prevVideo != null && prevVideo != Thread.currentThread())
                    prevVideo.join(250);
                if (prevAudio != null && prevAudio != Thread.currentThread())
                    prevAudio.join(150);
            } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            log.debug("[video-debug] switch join prev threads " + (System.nanoTime() - tJoin) / 1_000_000 + "ms");
        }
        // Decoder threads are clamped to 4..8. A 2-core machine uses 4 and a 16-core machine uses
        // 8.
        int threads = Math.min(8, Math.max(4, Runtime.getRuntime().availableProcessors()));
        long tVideoOpenStart = System.nanoTime();
        HwVideoPipeline pipe = new HwVideoPipeline(f);
        try {
            // The pipeline is opened with a 1920×1080 output bound, the same cap the software path
            // applies in maybeReopenScaled.
            if (!pipe.open(dev, 1920, 1080, threads)) {
                pipe.close();
                return false;
            }
        } catch (Exception e) {
            log.warn("[video] hw pipeline open failed: " + e.getMessage());
            try { pipe.close(); } catch (Exception ignore) {}
            return false;
        }
        log.debug("[video-debug] switch HwVideoPipeline.open " + (System.nanoTime() - tVideoOpenStart) / 1_000_000 + "ms");
        // User may have switched files during the open.
        if (mySession != sessionId || !myRunning.get()) {
            try { pipe.close(); } catch (Exception ignore) {}
            log.debug("[video-debug] switch abandoned stale open (session " + mySession + " != " + sessionId + ")");
            // Returning true here keeps the caller from starting a software decode for a session
            // that no longer exists.
            return true; // handled — the next load's opener will take over
        }
        hwPipe = pipe;
        // hwAudioLoop opens its own audio grabber.
        audioOnlyGrabber = null;
        // Pick up duration up-front so the seek slider is usable before the
        // first frame arrives.
        durationUs = pipe.getDurationUs();
        log.debug("[video] hw path engaged: " + pipe.getSrcWidth() + "x" + pipe.getSrcHeight()
                + " → " + pipe.getOutputWidth() + "x" + pipe.getOutputHeight()
                + " (hwaccel=" + dev + ")");
        // Attach + set videoInfo on the shared surface synchronously so it is
        // ready before the decode loop starts pushing frames.
        if (metalEnabled() && MetalVideoSurface.isAvailable()) {
            long tAnchorStart = System.nanoTime();
            try {
                metalSurface = MetalVideoSurface.getShared();
                // Only anchor if this session is still the current one.
                if (mySession == sessionId && myRunning.get()) {
                    metalSurface.setAnchor(canvas,
                                           pipe.getSrcWidth(),  // source dims for aspect preservation
                                           pipe.getSrcHeight());
                    // The generation is captured after setAnchor. Frames submitted with it belong
                    // to this anchoring.
                    metalSurfaceGen = metalSurface.currentGeneration();
                    // From here captions go into the native surface and the
                    // caption Label stays hidden.
                    metalCaptionPath = true;
                    metalSurface.clearCaption();
                    metalSurface.setVideoInfo(buildVideoInfo(f, pipe.getSrcWidth(),
                                                             pipe.getSrcHeight(),
                                                             durationUs));
                    // Control callback is a global hook; re-bind to THIS
                    // viewer so the shared view dispatches to the active one.
                    MetalVideoSurface.setControlListener(this::onNativeControl);
                    Platform.runLater(() -> {
                        updateBottomReserve();
                        if (immersive) wakeControls();  // native bar needs its state
                    });
                    // Keep the hardware frame so it can be handed to the
                    // surface without a copy.
                    pipe.setKeepHwFrame(true);
                    log.debug("[metal] shared surface anchored — VT zero-copy path active (gen="
                            + metalSurfaceGen + ")");
                    // Re-check: the session may have been superseded while
                    // the anchor was being set up.
                    if (mySession != sessionId || !myRunning.get()) {
                        metalSurface.detachIfAnchoredTo(canvas);
                        MetalVideoSurface.setControlListener(null);
                        metalSurface = null;
                        metalCaptionPath = false;
                        log.debug("[metal] un-anchored: session " + mySession
                                + " superseded during anchor");
                    }
                } else {
                    // Superseded before the anchor; leave the shared surface
                    // to the newer session.
                    metalSurface.detachIfAnchoredTo(canvas);
                    metalSurface = null;
                    log.debug("[metal] skipped anchor for superseded session " + mySession
                                      + " (current " + sessionId + ")");
                }
            } catch (Exception e) {
                log.warn("[metal] attach failed: " + e);
                metalSurface = null;
            }
            log.debug("[video-debug] switch setAnchor " + (System.nanoTime() - tAnchorStart) / 1_000_000 + "ms");
        }
        Thread videoT = new Thread(() -> hwVideoLoop(myRunning, mySession), "hw-video-decode");
        videoT.setDaemon(true);
        decodeThread = videoT;
        Thread audioT = new Thread(() -> hwAudioLoop(f, myRunning), "hw-audio-decode");
        audioT.setDaemon(true);
        hwAudioThread = audioT;
        videoT.start();
        audioT.start();
        log.debug("[video-debug] switch total open " + (System.nanoTime() - tLoadStart) / 1_000_000 + "ms");
        return true;
    }

    private String hwDeviceName() {
        // The same enable rule as openGrabber, and the two must stay in step.
        if ("false".equalsIgnoreCase(System.getProperty("video.hw", "true"))) return null;
        // Settings toggle that forces software decode.
        if (com.sytera.cullstack.util.AppPreferences.isForceSoftwareVideoDecode()) return null;
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("mac")) return "videotoolbox";
        if (os.contains("win")) return "d3d11va";
        if (os.contains("linux")) return "vaapi";
        return null;
    }

    public void destroy() {
        dispose();
        // Dropping the surface reference keeps later calls on this viewer from reaching the shared
        // surface.
        metalSurface = null;
    }

    // ------------------------------------------------------------------
    // Threads + decode
    // ------------------------------------------------------------------

    public void dispose() {
        // Clearing the flag first lets every loop of this session exit at its next check, even the
        // ones the interrupts below do not reach.
        running.set(false);
        if (ticker != null) { ticker.stop(); ticker = null; }
        // Interrupt so that any audio writer waiting on the queue, or decode
        // thread blocked in a sleep, unblocks immediately. Then null out the
        // references so the next load() can install fresh threads.
        Thread dec = decodeThread;
        Thread hwA = hwAudioThread;
        Thread aw = audioWriterThread;
        // Interrupting wakes Thread.sleep and blocking queue put/take at once. A thread inside
        // parkNanos returns from the park but does not throw.
        if (dec != null) dec.interrupt();
        if (hwA != null) hwA.interrupt();
        if (aw != null) aw.interrupt();
        // No join here. The threads finish on their own and run their cleanup later, gated on the
        // session id, so dispose() returns without waiting on a decoder.
        decodeThread = null; hwAudioThread = null; audioWriterThread = null;
        // Release the shared Metal surface if it is anchored to this viewer.
        if (MetalVideoSurface.isAvailable()) {
            MetalVideoSurface.getShared().detachIfAnchoredTo(canvas);
            // Detach the control callback so the native bar stops firing
            // into this viewer.
            MetalVideoSurface.setControlListener(null);
        }
    }

    /**
     * Buffers are nulled so the first frame of the next session rebuilds them at its own size.
     */
    private void resetBuffers() {
        pixelsArr = null;
        sharedBI = null;
        directPixels = null;
        pixelBuffer = null;
        fxBuffer = null;
        videoView.setImage(null);
        // Rotation is reapplied once the new session knows the right orientation.
        videoView.setRotate(0);
        // Restore default bindings in case a prior clip had a quarter-turn
        // and crossed them over.
        videoView.fitWidthProperty().unbind();
        videoView.fitHeightProperty().unbind();
        videoView.fitWidthProperty().bind(canvas.widthProperty());
        videoView.fitHeightProperty().bind(canvas.heightProperty());
    }

    private void decodeLoop(java.util.concurrent.atomic.AtomicBoolean myRunning, long mySession) {
        FFmpegFrameGrabber g = null;
        try {
            g = openGrabber();
            // Duration is known only once the grabber has opened. Until then durationUs stays 0
            // and slider seeks are ignored.
            durationUs = g.getLengthInTime();
            // Seeks go no earlier than the stream's real start. A file whose first timestamp is
            // below zero (an MKV with AAC audio starts at -23 ms) reaches its first frame with
            // setTimestamp(23 ms), while setTimestamp(0) there lands at the end. An unknown start
            // time (Long.MIN_VALUE) gives 0.
            long startUs = Math.max(0, -g.getFormatContext().start_time());

            // Display matrix from the video stream side data; rotate the
            // view to match.
            rotationDegrees = com.sytera.cullstack.service.ImageService.readRotationDegrees(g);
            if (rotationDegrees != 0) {
                Platform.runLater(this::applyRotation);
            }

            openAudioLine(g);
            // Anchor on the first image frame we decode.
            startNanos = System.nanoTime();
            needsAnchor = true;

            int consecutiveErrors = 0;
            while (myRunning.get()) {
                // Seeks are only honoured here, on the decode thread. The UI just stores a µs
                // target, and later requests overwrite earlier unread ones.
                if (seekRequestUs >= 0) {
                    // The clamp keeps a target inside the stream. With durationUs 60_000_000, a
                    // request for 65_000_000 seeks to 60_000_000 and a negative one to startUs.
                    long target = Math.max(startUs, Math.min(durationUs, seekRequestUs));
                    seekRequestUs = -1;
                    atEnd = false;
                    // Stopping and flushing discards audio already queued in the line from the old
                    // position, so it does not play over the new one.
                    if (audioLine != null) { audioLine.stop(); audioLine.flush(); }
                    g.setTimestamp(target, false);
                    needsAnchor = true;
                    if (paused.get()) pausedSeekTargetUs = target;
                    // The line is restarted only when playing. A paused seek leaves it stopped
                    // until togglePlay starts it.
                    if (audioLine != null && !paused.get()) audioLine.start();
                }
                // The paused branch still runs the seek check above on every 20 ms turn. Scrubbing
                // while paused therefore keeps updating the preview.
                if (paused.get()) {
                    if (needsAnchor) {
                        // Paused seek to a timestamp: drain frames until we
                        // reach the target. Frame-step paths set -1 (show the
                        // first decoded frame). The drain count is bounded.
                        long targetUs = pausedSeekTargetUs;
                        Frame lastDecoded = null;
                        // The drain is capped at 480 decoded packets. Past that, the last image
                        // reached is shown even if it is short of the target.
                        for (int i = 0; i < 480; i++) {   // ~8 s worst case @ 60 fps
                            Frame probe = g.grab();
                            if (probe == null) break;
                            if (probe.image == null) continue;
                            lastDecoded = probe;
                            if (targetUs < 0 || probe.timestamp >= targetUs) break;
                        }
                        if (lastDecoded != null) {
                            long ts = lastDecoded.timestamp;
                            // Re-anchoring on the shown frame makes a later resume continue from
                            // that frame's pts.
                            startNanos = System.nanoTime() - ts * 1000L;
                            needsAnchor = false;
                            writeVideoFrame(lastDecoded);
                            latestPtsUs = ts;
                        }
                        pausedSeekTargetUs = -1;
                    }
                    Thread.sleep(20);
                    continue;
                }
                try {
                    // Per-iteration timing, logged every ~1 s.
                    long t0 = System.nanoTime();
                    Frame f = g.grab();
                    long gdNs = System.nanoTime() - t0;
                    grabTimeNs += gdNs;
                    if (gdNs > peakGrabNs) peakGrabNs = gdNs;
                    // Probe: log the structure of the first few frames so we
                    // can see which fields the decoder fills.
                    if (framesProbed < 20 && f != null) {
                        framesProbed++;
                        log.debug("[probe] frame#" + framesProbed
                                + " image=" + (f.image == null ? "null"
                                        : (f.image.length + " planes, w=" + f.imageWidth))
                                + " samples=" + (f.samples == null ? "null"
                                        : (f.samples.length + " planes"))
                                + " pts=" + f.timestamp);
                    }
                    // The pause is set through runLater on the FX thread. Until it lands, the loop
                    // keeps getting null and sleeps 50 ms per try. After that, the paused branch
                    // takes over.
                    if (f == null) {
                        atEnd = true;
                        Platform.runLater(() -> {
                            paused.set(true);
                            playPause.setText("▶");
                        });
                        if (audioLine != null) audioLine.stop();
                        Thread.sleep(50);
                        continue;
                    }
                    // While an anchor is pending, frames without an image are skipped, audio
                    // included. Audio decoded between a seek and the first image frame is
                    // therefore never played.
                    if (needsAnchor) {
                        // Only anchor the wall-clock on a frame with actual
                        // image content; skip other frames until one arrives.
                        if (f.image == null) continue;
                        // Anchoring as now minus pts makes (now - startNanos)/1000 equal this
                        // frame's pts right now. For pts 30_000_000 µs, startNanos is set 30 s in
                        // the past.
                        startNanos = System.nanoTime() - f.timestamp * 1000L;
                        needsAnchor = false;
                    }
                    long ptsUs = f.timestamp;
                    long nowNs = System.nanoTime();

                    // Audio frames bypass the clock sync. Their pacing comes from audioQueue
                    // instead: once its 32 slots are full, writeAudio blocks this thread until the
                    // writer drains one into the line.
                    if (f.samples != null && f.samples.length > 0 && audioLine != null) {
                        // Audio path: queue PCM for the writer thread.
                        writeAudio(f);
                        consecutiveErrors = 0;
                        continue;
                    }

                    // Frames with nothing to show leave the previous pixels
                    // on screen.
                    boolean haveImage = (f.image != null) && (f.imageWidth > 0);
                    if (haveImage) {
                        // ── Clock sync (decode thread) ──────────────────
                        // startNanos is anchored to `nanoTime - firstFrameTs`,
                        // so the wait target is just `ptsUs`. Reset startNanos
                        // only on big jumps.
                        long waitUs = ptsUs - (nowNs - startNanos) / 1000;
                        // Late frames fall into bands. Below -500 ms the clock is re-anchored and
                        // the frame is drawn at once. Between -500 ms and -120 ms the frame is
                        // dropped. From -120 ms to 0 it is drawn without waiting. A wait of 2 s or
                        // more is also drawn at once rather than waited on.
                        if (waitUs < -500_000) {
                            // Decoder fell way behind (> 500 ms). Shift the
                            // clock so we don't burn CPU catching up.
                            startNanos = System.nanoTime() - ptsUs * 1000L;
                            waitUs = 0;
                        }
                        // Wait budget caps at 2 s so a bogus PTS can't freeze
                        // playback indefinitely.
                        if (waitUs > 0 && waitUs < 2_000_000) {
                            long tw0 = System.nanoTime();
                            long deadline = tw0 + waitUs * 1000L;
                            long remaining;
                            // Park for the bulk of the wait, spin for the last ~2 ms.
                            while ((remaining = deadline - System.nanoTime()) > 0) {
                                // parkNanos may return early, so the loop re-checks the deadline
                                // on every pass. Each park stops 0.5 ms short and the last ~2 ms
                                // are spun. With 10 ms remaining: park about 9.5 ms, then spin the
                                // rest. If the thread is interrupted, parkNanos returns at once
                                // without throwing, so the wait spins out to its deadline (under 2
                                // s) before the running flag is read again.
                                if (remaining > 2_000_000L) {
                                    LockSupport.parkNanos(remaining - 500_000L);
                                    continue;
                                }
                                Thread.onSpinWait();
                            }
                            long tw = System.nanoTime() - tw0;
                            waitTimeNs += tw;
                            if (tw > peakWaitNs) peakWaitNs = tw;
                        } else if (waitUs < -120_000) {
                            // A dropped frame does not update latestPtsUs. Captions and the time
                            // label keep the last drawn position.
                            droppedFrames++;
                            consecutiveErrors = 0;
                            continue;
                        }
                        long t1 = System.nanoTime();
                        writeVideoFrame(f);
                        long ctNs = System.nanoTime() - t1;
                        copyTimeNs += ctNs;
                        if (ctNs > peakCopyNs) peakCopyNs = ctNs;
                        drawnFrames++;
                        latestPtsUs = ptsUs;
                    }
                    consecutiveErrors = 0;
                } catch (InterruptedException ie) {
                    // Rethrown so an interrupt ends the loop instead of being counted as a frame
                    // error.
                    throw ie;
                } catch (Exception e) {
                    // Errors count only while consecutive. Any good frame resets the count. The
                    // first 5 are logged, and the 20th ends playback through the outer catch and
                    // cleanup.
                    consecutiveErrors++;
                    if (consecutiveErrors <= 5) {
                        log.warn("[video] per-frame error #" + consecutiveErrors + ": " + e);
                    }
                    if (consecutiveErrors >= 20) throw e;
                    droppedFrames++;
                }
            }
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored so cleanup and anything after it can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("Playback error: " + e.getMessage());
        } finally {
            // cleanup always closes this loop's grabber. The shared fields are only touched if
            // this session is still current.
            cleanup(mySession, g);
        }
    }

    // ------------------------------------------------------------------
    // hw threads (hardware video decode + separate audio decode)
    // ------------------------------------------------------------------

    /**
     * Hardware video thread: pull decoded VideoFrames, pace them against the
     * wall clock, and hand them to the Metal surface (or copy them into the
     * PixelBuffer path when there is no surface).
     */
    private void hwVideoLoop(java.util.concurrent.atomic.AtomicBoolean myRunning, long mySession) {
        // Snapshot the per-session resources: a fast switch may replace the
        // shared fields while this thread runs.
        final HwVideoPipeline pipe = hwPipe;
        final MetalVideoSurface surf = metalSurface;
        final long surfGen = metalSurfaceGen;
        final FFmpegFrameGrabber audioOnly = audioOnlyGrabber;
        log.debug("[lifecycle] hwVideoLoop ENTER tid=" + Thread.currentThread().threadId()
                + " hwPipe=" + (pipe == null ? "null" : String.valueOf(System.identityHashCode(pipe)))
                + " metalSurface=" + (surf == null ? "null" : String.valueOf(System.identityHashCode(surf))));
        try {
            // Read rotation from the pipe or, failing that, the audio grabber.
            try {
                // If reading rotation throws, rotationDegrees keeps whatever value it already
                // held.
                if (pipe != null) rotationDegrees = pipe.getRotationDegrees();
                else if (audioOnly != null) {
                    rotationDegrees = com.sytera.cullstack.service.ImageService.readRotationDegrees(audioOnly);
                }
                // The native surface rotates itself; otherwise rotate the view.
                if (surf != null) {
                    surf.setRotation(rotationDegrees);
                } else if (rotationDegrees != 0) {
                    Platform.runLater(this::applyRotation);
                }
            } catch (Exception ignore) {}

            startNanos = System.nanoTime();
            needsAnchor = true;
            // Same clock rule as the software loop. The anchor is set on the first frame grabbed
            // after a load or seek, so the first frame is always due immediately.
            int consecutiveErrors = 0;
            while (myRunning.get()) {
                if (seekRequestUs >= 0) {
                    long target = Math.max(0, Math.min(durationUs, seekRequestUs));
                    // A failed hardware seek is only logged. The anchor is still reset, so
                    // playback re-syncs to whatever frame comes next.
                    try { pipe.setTimestampUs(target); } catch (Exception e) { log.warn("hw seek failed: " + e); }
                    // The audio-only grabber seeks with the video, its queued sound flushed as on
                    // the software path. Its lock waits out a grab on the audio thread.
                    FFmpegFrameGrabber audioNow = audioOnlyGrabber;
                    if (audioNow != null) {
                        try {
                            synchronized (audioNow) {
                                if (audioLine != null) { audioLine.stop(); audioLine.flush(); }
                                audioNow.setTimestamp(target, false);
                                if (audioLine != null && !paused.get()) audioLine.start();
                            }
                        } catch (Exception e) { log.warn("hw audio seek failed: " + e); }
                    }
                    needsAnchor = true;
                    if (paused.get()) pausedSeekTargetUs = target;
                    seekRequestUs = -1;
                }
                if (paused.get()) {
                    if (needsAnchor) {
                        // Same pattern as SW path: drain forward to target so
                        // the preview frame matches the scrub position.
                        // Release the previous iteration's frame before the
                        // next grab().
                        long targetUs = pausedSeekTargetUs;
                        HwVideoPipeline.VideoFrame lastDecoded = null;
                        for (int i = 0; i < 480; i++) {   // ~8 s worst case @ 60 fps
                            // The pipeline holds one grabbed frame at a time, so the previous one
                            // has to be released before the next grab() during the drain.
                            if (lastDecoded != null && lastDecoded.cvPixelBufferPtr != 0) {
                                pipe.releaseLastFrame();
                            }
                            HwVideoPipeline.VideoFrame probe = pipe.grab();
                            // End of stream during the drain leaves nothing to show, and the last
                            // picture on screen stays.
                            if (probe == null) { lastDecoded = null; break; }
                            lastDecoded = probe;
                            if (targetUs < 0 || probe.ptsUs >= targetUs) break;
                        }
                        if (lastDecoded != null) {
                            latestPtsUs = lastDecoded.ptsUs;
                            // The surface receives the frame stamped with the generation taken at
                            // anchor time, and the frame is released right after handing it over.
                            if (surf != null && lastDecoded.cvPixelBufferPtr != 0) {
                                surf.submitCvPixelBuffer(surfGen, lastDecoded.cvPixelBufferPtr);
                                pipe.releaseLastFrame();
                            } else {
                                writeHwVideoFrame(lastDecoded);
                            }
                            needsAnchor = false;
                        }
                        pausedSeekTargetUs = -1;
                    }
                    Thread.sleep(20);
                    continue;
                }
                try {
                    long t0 = System.nanoTime();
                    HwVideoPipeline.VideoFrame f = pipe.grab();
                    long gdNs = System.nanoTime() - t0;
                    grabTimeNs += gdNs;
                    if (gdNs > peakGrabNs) peakGrabNs = gdNs;
                    if (f == null) {
                        atEnd = true;
                        Platform.runLater(() -> {
                            paused.set(true);
                            playPause.setText("▶");
                        });
                        Thread.sleep(50);
                        continue;
                    }

                    long ptsUs = f.ptsUs;
                    if (needsAnchor) {
                        startNanos = System.nanoTime() - ptsUs * 1000L;
                        needsAnchor = false;
                    }
                    long nowNs = System.nanoTime();
                    long waitUs = ptsUs - (nowNs - startNanos) / 1000;
                    if (waitUs < -500_000) {
                        startNanos = System.nanoTime() - ptsUs * 1000L;
                        waitUs = 0;
                    }
                    if (waitUs > 0 && waitUs < 2_000_000) {
                        long tw0 = System.nanoTime();
                        long deadline = tw0 + waitUs * 1000L;
                        long remaining;
                        // Park for the bulk of the wait, spin for the last ~2 ms.
                        while ((remaining = deadline - System.nanoTime()) > 0) {
                            if (remaining > 2_000_000L) {
                                LockSupport.parkNanos(remaining - 500_000L);
                                continue;
                            }
                            Thread.onSpinWait();
                        }
                        long tw = System.nanoTime() - tw0;
                        waitTimeNs += tw;
                        if (tw > peakWaitNs) peakWaitNs = tw;
                    } else if (waitUs < -120_000) {
                        droppedFrames++;
                        consecutiveErrors = 0;
                        continue;
                    }

                    long t1 = System.nanoTime();
                    // A frame with no hardware pixel buffer, or no surface for this session, goes
                    // through the PixelBuffer copy path instead.
                    if (surf != null && f.cvPixelBufferPtr != 0) {
                        // Hand the hardware frame directly to the surface.
                        surf.submitCvPixelBuffer(surfGen, f.cvPixelBufferPtr);
                        pipe.releaseLastFrame();
                    } else {
                        // Fallback: copy the BGRA bytes into the PixelBuffer path.
                        writeHwVideoFrame(f);
                    }
                    long ctNs = System.nanoTime() - t1;
                    copyTimeNs += ctNs;
                    if (ctNs > peakCopyNs) peakCopyNs = ctNs;
                    drawnFrames++;
                    latestPtsUs = ptsUs;
                    consecutiveErrors = 0;
                } catch (InterruptedException ie) {
                    throw ie;
                } catch (Exception e) {
                    consecutiveErrors++;
                    if (consecutiveErrors <= 5) {
                        log.warn("[video] hw per-frame error #" + consecutiveErrors + ": " + e);
                    }
                    if (consecutiveErrors >= 20) throw e;
                    droppedFrames++;
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("Playback error (hw): " + e.getMessage());
        } finally {
            long tid = Thread.currentThread().threadId();
            log.debug("[lifecycle] hwVideoLoop EXIT tid=" + tid
                    + "  closing hwPipe=" + (pipe == null ? "null" : String.valueOf(System.identityHashCode(pipe)))
                    + "  metalSurface=" + (surf == null ? "null" : String.valueOf(System.identityHashCode(surf))));
            try { if (pipe != null) pipe.close(); } catch (Exception ignore) {}
            // Only touch the shared audio line if we're still the active
            // session; a fast switch may already have installed a new one.
            if (mySession == sessionId) cleanupSharedAudio();
            else log.debug("[lifecycle] hwVideoLoop tid=" + tid + " skipping cleanupSharedAudio (session "
                    + mySession + " != current " + sessionId + ")");
            log.debug("[lifecycle] hwVideoLoop DONE tid=" + tid);
        }
    }

    /**
     * Stop and flush, but no close. The line stays open so the next session with the same format
     * can reuse it.
     */
    private void cleanupSharedAudio() {
        // Poison-pill stops the writer; wait for it with a timeout, then stop
        // and flush the line.
        try { audioQueue.put(AUDIO_POISON); } catch (InterruptedException ignore) {}
        if (audioWriterThread != null) {
            try { audioWriterThread.join(500); } catch (InterruptedException ignore) {}
            audioWriterThread = null;
        }
        try {
            if (audioLine != null) {
                synchronized (SHARED_AUDIO_WRITE_LOCK) {
                    if (audioLine.isOpen()) {
                        audioLine.stop();
                        audioLine.flush();
                    }
                }
            }
        } catch (Exception ignore) {}
    }

    private void hwAudioLoop(File f, java.util.concurrent.atomic.AtomicBoolean myRunning) {
        FFmpegFrameGrabber g = null;
        try {
            long tAudioOpenStart = System.nanoTime();
            try {
                g = new FFmpegFrameGrabber(f);
                // Audio is requested in the same s16 format the shared line is opened with.
                g.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
                // Audio only: RAW skips image decode and the video stream is
                // disabled.
                g.setImageMode(FrameGrabber.ImageMode.RAW);
                // An out-of-range stream index keeps this grabber from selecting the video stream.
                g.setVideoStream(Integer.MAX_VALUE);
                applyProbeCaps(g);
                g.start();
            } catch (Exception e) {
                // No audio stream or container error — play video only.
                log.debug("[video] no audio stream — continuing video-only (" + e.getMessage() + ")");
                // Any open failure is treated as having no audio. The video thread keeps playing
                // on its own.
                return;
            }
            log.debug("[video-debug] switch audio open " + (System.nanoTime() - tAudioOpenStart)/1_000_000 + "ms");
            audioOnlyGrabber = g;
            openAudioLine(g);

            while (myRunning.get()) {
                // Paused only blocks while there is a line. Without one, frames keep being grabbed
                // and discarded.
                if (audioLine != null && paused.get()) {
                    Thread.sleep(20);
                    continue;
                }
                Frame af;
                try { af = g.grab(); } catch (Exception e) {
                    log.warn("[audio] grab failed: " + e.getMessage());
                    Thread.sleep(20);
                    continue;
                }
                // Null means end of audio. The loop polls every 20 ms until the session ends.
                if (af == null) { Thread.sleep(20); continue; }
                if (af.samples != null && af.samples.length > 0 && audioLine != null) {
                    writeAudio(af);
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.warn("[audio] loop error: " + e.getMessage());
        } finally {
            try { if (g != null) g.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Copy a hardware video frame's BGRA bytes into the direct pixel buffer
     * that the FX thread pushes into the PixelBuffer.
     */
    private void writeHwVideoFrame(HwVideoPipeline.VideoFrame f) {
        int w = f.width, h = f.height;
        if (w <= 0 || h <= 0) return;
        // A change in frame size rebuilds all buffers. Otherwise they are reused frame to frame.
        if (pixelsArr == null || pixelsArr.length != w * h) initVideoBuffers(w, h);
        if (directPixels == null) return;

        // Copy in one go when rows are tightly packed, else row by row.
        int rowBytes = w * 4;
        synchronized (frameLock) {
            directPixels.rewind();
            // When rows are packed (stride = width × 4), the whole frame is copied in one bulk
            // put.
            if (f.stride == rowBytes) {
                f.bgra.rewind();
                directPixels.put(f.bgra.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer());
            } else {
                IntBuffer src = f.bgra.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
                // Padded rows are copied one at a time. Width 1918 with stride 7680 gives
                // srcStride 1920 ints, and 1918 ints are copied from each row.
                int srcStride = f.stride / 4;
                int[] row = new int[w];
                for (int y = 0; y < h; y++) {
                    src.position(y * srcStride);
                    src.get(row, 0, w);
                    directPixels.position(y * w);
                    directPixels.put(row);
                }
            }
            directPixels.rewind();
        }
        frameDirty.set(true);
    }

    private void applyRotation() {
        videoView.setRotate(rotationDegrees);
        // Swap bindings when the stream content is 90/270 so the rotated
        // image still fits the view box. Leaves 0/180 untouched.
        if (rotationDegrees == 90 || rotationDegrees == 270) {
            videoView.fitWidthProperty().unbind();
            videoView.fitHeightProperty().unbind();
            videoView.fitWidthProperty().bind(canvas.heightProperty());
            videoView.fitHeightProperty().bind(canvas.widthProperty());
        }
    }

    /**
     * Sizes the pixel buffers to the frame. For 1920×1080 the direct buffer is 1920 × 1080 × 4 =
     * 8,294,400 bytes.
     */
    private void initVideoBuffers(int w, int h) {
        sharedBI = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
        pixelsArr = ((DataBufferInt) sharedBI.getRaster().getDataBuffer()).getData();
        // PixelBuffer expects a direct buffer in native byte order. Frames are read as
        // little-endian ints, so BGRA bytes land as ARGB ints on a little-endian host.
        directPixels = ByteBuffer.allocateDirect(w * h * 4)
                .order(ByteOrder.nativeOrder()).asIntBuffer();
        // PixelBuffer creation + wiring on FX thread
        Platform.runLater(() -> {
            try {
                pixelBuffer = new PixelBuffer<>(w, h, directPixels,
                        PixelFormat.getIntArgbPreInstance());
                fxBuffer = new WritableImage(pixelBuffer);
                videoView.setImage(fxBuffer);
            } catch (Exception e) {
                log.error("PixelBuffer init failed: " + e);
            }
        });
    }

    /** Copy Frame data into pixel buffer on bg thread, flag FX to push. */
    private void writeVideoFrame(Frame f) {
        if (f.image == null || f.image.length == 0) return;
        int w = f.imageWidth, h = f.imageHeight;
        if (w <= 0 || h <= 0) return;

        // The same rule as the hardware path: buffers are rebuilt only when the pixel count
        // changes.
        if (pixelsArr == null || pixelsArr.length != w * h) initVideoBuffers(w, h);

        // Fast path: decoder gave us packed BGRA in a single ByteBuffer --
        // the layout PixelFormat.getIntArgbPreInstance() expects on
        // little-endian (configureGrabber requests BGRA). Skips the
        // BufferedImage RGB round-trip.
        boolean fast = f.image.length == 1
                && f.imageChannels == 4
                && f.image[0] instanceof ByteBuffer
                && directPixels != null;
        if (fast) {
            ByteBuffer raw = (ByteBuffer) f.image[0];
            int stride = f.imageStride;
            int rowBytes = w * 4;
            synchronized (frameLock) {
                directPixels.rewind();
                if (stride == rowBytes) {
                    raw.rewind();
                    IntBuffer src = raw
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .asIntBuffer();
                    directPixels.put(src);
                } else {
                    IntBuffer src = raw
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .asIntBuffer();
                    int srcStride = stride / 4;
                    for (int y = 0; y < h; y++) {
                        src.position(y * srcStride);
                        int[] row = new int[w];
                        src.get(row, 0, w);
                        directPixels.position(y * w);
                        directPixels.put(row);
                    }
                }
                directPixels.rewind();
            }
            frameDirty.set(true);
            return;
        }

        // Slow path: go through BufferedImage (needed for other formats).
        BufferedImage bi = converter.getBufferedImage(f);
        if (bi == null) return;
        // The slow path fills pixelsArr (the BufferedImage's own raster array) and then copies it
        // into the direct buffer under the same lock.
        synchronized (frameLock) {
            bi.getRGB(0, 0, w, h, pixelsArr, 0, w);
            directPixels.rewind();
            directPixels.put(pixelsArr);
            directPixels.rewind();
        }
        frameDirty.set(true);
    }

    /**
     * Pulse handler, called from AnimationTimer (refresh-rate paced).
     *
     * Pushes the latest decoded frame to the PixelBuffer at most once per
     * pulse, so any burst of decoded frames is coalesced into a single
     * upload per display refresh.
     *
     * Also updates the UI labels on a slower cadence (~4 Hz).
     */
    private void publishFrame() {
        long tPulse = System.nanoTime();
        pulseCount++;
        if (lastPulseNs != 0) {
            long gap = tPulse - lastPulseNs;
            if (gap > peakPulseGapNs) peakPulseGapNs = gap;
        }
        lastPulseNs = tPulse;

        // Returning null from the updateBuffer callback marks the whole
        // buffer as dirty.
        if (frameDirty.get() && pixelBuffer != null) {
            // The flag is cleared before taking the lock. A frame written after this point sets it
            // again and is pushed on the next pulse instead of being lost.
            frameDirty.set(false);
            // Holding frameLock keeps a writer from changing pixels while JavaFX reads the buffer.
            synchronized (frameLock) { pixelBuffer.updateBuffer(b -> null); }
            publishCount++;
        }

        long nowNanos = System.nanoTime();
        // Caption sync off the same pulse (self-throttled to ~12/s inside).
        syncCaption(nowNanos);
        if (nowNanos - lastUiUpdateNanos > 250_000_000) { // ~4 Hz
            lastUiUpdateNanos = nowNanos;
            long pos = latestPtsUs;
            if (!seekDragging && durationUs > 0) {
                // The slider's value listener only seeks while dragging, so
                // this programmatic update doesn't issue a seek.
                seekSlider.setValue((double) pos / durationUs);
            }
            timeLabel.setText(fmt(pos / 1000) + " / " + fmt(durationUs / 1000));
            // Mirror transport state to the native full-screen bar.
            if (isMetalActive()) {
                metalSurface.setTransport(!paused.get(), latestPtsUs, durationUs,
                        volumeSlider.getValue() / 100.0);
            }
        }

        int q = audioQueue.size();
        if (q > peakQueue) peakQueue = q;
        publishTimeNs += System.nanoTime() - tPulse;

        // ~1 s FPS log + overlay refresh.
        if (nowNanos - lastFpsUpdateNanos > 1_000_000_000L) {
            long windowMs = (nowNanos - lastFpsUpdateNanos) / 1_000_000;
            lastFpsUpdateNanos = nowNanos;
            double drawnFps = drawnFrames * 1000.0 / Math.max(1, windowMs);
            double droppedFps = droppedFrames * 1000.0 / Math.max(1, windowMs);
            double pulseFps = pulseCount * 1000.0 / Math.max(1, windowMs);
            double publishFps = publishCount * 1000.0 / Math.max(1, windowMs);
            long wallUs = (nowNanos - startNanos) / 1000;
            long driftMs = (latestPtsUs - wallUs) / 1000;
            double avgGrabMs = drawnFrames > 0 ? grabTimeNs / 1e6 / drawnFrames : 0;
            double avgCopyMs = drawnFrames > 0 ? copyTimeNs / 1e6 / drawnFrames : 0;
            double avgWaitMs = drawnFrames > 0 ? waitTimeNs / 1e6 / drawnFrames : 0;
            double fxMsSec = publishTimeNs / 1e6;
            // avg = mean; peak = worst 1-frame spike in the window.
            // Multi-line overlay: headline numbers, averages, then peaks.
            String stats = String.format(
                    "fps %.1f  drop %.1f  pulse %.1f  pub %.1f  q=%d(max %d)  drift=%dms"
                  + "%navg/frame  grab=%.2fms  copy=%.2fms  wait=%.2fms"
                  + "%npeaks      grab=%.1fms  copy=%.1fms  wait=%.1fms  pulseGap=%.1fms  fx/s=%.1fms",
                    drawnFps, droppedFps, pulseFps, publishFps, q, peakQueue, driftMs,
                    avgGrabMs, avgCopyMs, avgWaitMs,
                    peakGrabNs / 1e6, peakCopyNs / 1e6, peakWaitNs / 1e6,
                    peakPulseGapNs / 1e6, fxMsSec);
            if (debugVisible) debugOverlay.setText(stats);
            // Collapse newlines to ` | ` in the file log so the stats fit
            // on one line and stay grep-able.
            log.debug("[video-debug] " + stats.replace("\n", " | "));
            // Reset per-second accumulators
            pulseCount = 0;
            publishCount = 0;
            droppedFrames = 0;
            drawnFrames = 0;
            publishTimeNs = 0;
            waitTimeNs = 0;
            copyTimeNs = 0;
            grabTimeNs = 0;
            peakPulseGapNs = 0;
            peakWaitNs = 0;
            peakCopyNs = 0;
            peakGrabNs = 0;
            peakQueue = q;
        }
    }

    /**
     * Open the grabber with the best hardware-decode path available on the
     * current platform, falling back to software decode and then to
     * video-only.
     *
     * HW accel options map to libavcodec's `hwaccel` AVOption:
     *   - macOS:   videotoolbox
     *   - Windows: d3d11va
     *   - Linux:   vaapi
     *
     * System property {@code video.hw=false} (or the force-software
     * preference) disables hardware decode.
     */
    private FFmpegFrameGrabber openGrabber() throws Exception {
        // Hardware decode is on unless disabled by -Dvideo.hw=false or the
        // Settings toggle.
        boolean wantHw = !"false".equalsIgnoreCase(System.getProperty("video.hw", "true"))
                && !com.sytera.cullstack.util.AppPreferences.isForceSoftwareVideoDecode();
        String os = System.getProperty("os.name", "").toLowerCase();
        String hwAccel = null;
        if (wantHw) {
            if (os.contains("mac")) hwAccel = "videotoolbox";
            else if (os.contains("win")) hwAccel = "d3d11va";
            else if (os.contains("linux")) hwAccel = "vaapi";
        }

        // Cap decoder threads at 4-8.
        String threadCount = String.valueOf(Math.min(8,
                Math.max(4, Runtime.getRuntime().availableProcessors())));

        // Try HW accel first (if configured); sources above 1920×1080 are
        // reopened with a downscale.
        if (hwAccel != null) {
            // Order of attempts: hardware decode, then software decode, then software without
            // audio. Each failure closes its grabber before the next try.
            FFmpegFrameGrabber g = new FFmpegFrameGrabber(file);
            configureGrabber(g);
            g.setVideoOption("hwaccel", hwAccel);
            g.setVideoOption("threads", threadCount);
            try {
                g.start();
                FFmpegFrameGrabber downgraded = maybeReopenScaled(g, hwAccel, threadCount);
                if (downgraded != null) {
                    log.debug("[video] opened with hwaccel=" + hwAccel
                            + " + downscale to " + downgraded.getImageWidth() + "x"
                            + downgraded.getImageHeight());
                    return downgraded;
                }
                log.debug("[video] opened with hwaccel=" + hwAccel);
                return g;
            } catch (Exception e) {
                log.warn("[video] hwaccel=" + hwAccel + " failed ("
                        + e.getMessage() + ") — falling back");
                try { g.close(); } catch (Exception ignore) {}
            }
        }

        // Software path (or HW failed). Sources above 1920×1080 are reopened
        // scaled down to fit 1920×1080.
        try {
            FFmpegFrameGrabber g = new FFmpegFrameGrabber(file);
            configureGrabber(g);
            g.setVideoOption("threads", threadCount);
            startOrClose(g);
            FFmpegFrameGrabber downgraded = maybeReopenScaled(g, null, threadCount);
            if (downgraded != null) {
                log.debug("[video] software decode + downscale to "
                        + downgraded.getImageWidth() + "x" + downgraded.getImageHeight()
                        + " (threads=" + threadCount + ")");
                return downgraded;
            }
            log.debug("[video] opened with software decode (threads=" + threadCount + ")");
            return g;
        } catch (Exception e) {
            // Retry with the audio stream disabled.
            log.warn("Opening with audio failed (" + e.getMessage()
                    + ") — retrying video-only.");
            // Video-only retry: an audio stream that fails to open no longer blocks playback. This
            // last attempt has no downscale.
            FFmpegFrameGrabber g = new FFmpegFrameGrabber(file);
            configureGrabber(g);
            g.setAudioStream(Integer.MAX_VALUE);
            g.setVideoOption("threads", threadCount);
            startOrClose(g);
            return g;
        }
    }

    /** If {@code oldG} is larger than 1920×1080, close it and reopen with
     *  {@code imageWidth/Height} scaled to fit (even dimensions). Returns
     *  null when no downscale is wanted (small source). */
    private FFmpegFrameGrabber maybeReopenScaled(FFmpegFrameGrabber oldG, String hwAccel, String threads) throws Exception {
        int w = oldG.getImageWidth(), h = oldG.getImageHeight();
        // Sources within 1920×1080 are kept as opened.
        if (w <= 1920 && h <= 1080) return null;
        double scale = Math.min(1920.0 / w, 1080.0 / h);
        // Scale fits both bounds, rounded down to even sizes. 3840×2160 becomes 1920×1080, and
        // 4000×3000 (scale 0.36) becomes 1440×1080.
        int targetW = (int) Math.round(w * scale) / 2 * 2;
        int targetH = (int) Math.round(h * scale) / 2 * 2;
        // The first grabber is closed before the scaled one opens on the same file.
        try { oldG.close(); } catch (Exception ignore) {}
        FFmpegFrameGrabber g = new FFmpegFrameGrabber(file);
        configureGrabber(g);
        if (hwAccel != null) g.setVideoOption("hwaccel", hwAccel);
        g.setVideoOption("threads", threads);
        g.setImageWidth(targetW);
        g.setImageHeight(targetH);
        startOrClose(g);
        return g;
    }

    /** Starts the grabber; one whose start throws is closed before the exception goes on. */
    private static void startOrClose(FFmpegFrameGrabber g) throws Exception {
        try {
            g.start();
        } catch (Exception e) {
            try { g.close(); } catch (Exception ignore) {}
            throw e;
        }
    }

    /**
     * Shared grabber setup for the software decode path: interleaved s16
     * audio, BGRA pixels, and bounded probing.
     */
    private static void configureGrabber(FFmpegFrameGrabber g) {
        g.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
        g.setPixelFormat(avutil.AV_PIX_FMT_BGRA); // direct little-endian IntBuffer layout
        // Probe caps apply to every grabber opened here, hardware and software alike.
        applyProbeCaps(g);
    }

    /** Bound the demuxer probe: 3 s analysis duration, 5 MB probe size. */
    static void applyProbeCaps(FFmpegFrameGrabber g) {
        g.setOption("analyzeduration", "3000000");
        g.setOption("probesize", "5000000");
    }

    /**
     * Open (or reuse) the shared audio line + its volume control for the
     * format of the session's own grabber, then start the audio writer thread.
     *
     * If the shared line was created with a different format, it is closed
     * and a matching one is opened.
     */
    private void openAudioLine(FFmpegFrameGrabber src) {
        if (src == null) {
            log.debug("[audio] no grabber available");
            return;
        }
        try {
            int channels = src.getAudioChannels();
            int sampleRate = src.getSampleRate();
            log.debug("[audio] grabber reports channels=" + channels
                    + " sampleRate=" + sampleRate
                    + " audioBitrate=" + src.getAudioBitrate()
                    + " audioCodec=" + src.getAudioCodecName());
            if (channels <= 0 || sampleRate <= 0) {
                log.debug("[audio] skipped — no audio stream");
                return;
            }
            // 16-bit signed little-endian matches the s16 sample format the grabbers request.
            AudioFormat fmt = new AudioFormat(sampleRate, 16, channels, true, false);

            // The class lock guards SHARED_AUDIO_LINE and SHARED_VOLUME_CTL, which every viewer
            // instance reads and replaces.
            synchronized (VideoPlayerControl.class) {
                if (SHARED_AUDIO_LINE != null
                        && SHARED_AUDIO_LINE.getFormat().matches(fmt)) {
                    // Reuse. Flush under the write lock so no old-session
                    // writer is inside write() during the discard.
                    synchronized (SHARED_AUDIO_WRITE_LOCK) {
                        // Flushing discards audio still buffered from the previous session before
                        // this one starts writing.
                        SHARED_AUDIO_LINE.flush();
                        SHARED_AUDIO_LINE.start();
                    }
                    audioLine = SHARED_AUDIO_LINE;
                    volumeCtl = SHARED_VOLUME_CTL;
                    log.debug("[audio] shared line reused (format matches)");
                } else {
                    if (SHARED_AUDIO_LINE != null) {
                        synchronized (SHARED_AUDIO_WRITE_LOCK) {
                            // The old line is stopped and closed under the write lock, so no
                            // writer is inside write() when it goes away.
                            try { SHARED_AUDIO_LINE.stop(); SHARED_AUDIO_LINE.close(); } catch (Exception ignored) {}
                            SHARED_AUDIO_LINE = null;
                            SHARED_VOLUME_CTL = null;
                        }
                    }
                    SHARED_AUDIO_LINE = (SourceDataLine) AudioSystem.getLine(
                            new DataLine.Info(SourceDataLine.class, fmt));
                    // Buffer one second of 16-bit audio.
                    SHARED_AUDIO_LINE.open(fmt, sampleRate * channels * 2);
                    SHARED_AUDIO_LINE.start();
                    audioLine = SHARED_AUDIO_LINE;
                    log.debug("[audio] shared line opened, buffer="
                                      + audioLine.getBufferSize() + " bytes");
                    // Without a MASTER_GAIN control, volumeCtl stays null and the volume slider
                    // has no effect on this line.
                    if (audioLine.isControlSupported(javax.sound.sampled.FloatControl.Type.MASTER_GAIN)) {
                        SHARED_VOLUME_CTL = (javax.sound.sampled.FloatControl) audioLine.getControl(javax.sound.sampled.FloatControl.Type.MASTER_GAIN);
                        volumeCtl = SHARED_VOLUME_CTL;
                    }
                }
            }
            // The current slider value is applied so a newly opened or reused line picks up the
            // user's volume.
            if (volumeCtl != null) applyVolume(volumeSlider.getValue());

            // Spin up the audio writer thread. It blocks in SourceDataLine.write()
            // when the buffer is full. Decode thread produces PCM at its own
            // pace and queues.
            startAudioWriterThread();
        } catch (Exception e) {
            log.warn("[audio] UNAVAILABLE: " + e.getMessage());
            audioLine = null;
        }
    }

    private void startAudioWriterThread() {
        // Clearing drops PCM still queued from the previous session before a new writer starts
        // consuming.
        audioQueue.clear();
        var myRunning = running;
        // The writer captures this session's running flag and line. A later session's
        // openAudioLine cannot redirect it.
        var line = audioLine;
        audioWriterThread = new Thread(() -> {
            while (myRunning.get()) {
                try {
                    byte[] data = audioQueue.take();
                    // Only the exact AUDIO_POISON instance ends the loop; any other array, empty
                    // or not, is written.
                    if (data == AUDIO_POISON) break;
                    if (line != null) {
                        // Writes share SHARED_AUDIO_WRITE_LOCK with the flush, stop and close
                        // calls on the shared line. None of those can run while a write is in
                        // progress.
                        synchronized (SHARED_AUDIO_WRITE_LOCK) {
                            if (line.isOpen()) {
                                line.write(data, 0, data.length);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // write() failure — keep consuming.
                }
            }
        }, "audio-writer");
        audioWriterThread.setDaemon(true);
        audioWriterThread.start();
    }

    private int audioProbed = 0;

    /**
     * In-viewer rotate guard: ignores a second rotate press while the first
     * is still running. Cleared when the rotate worker finishes.
     */
    private volatile boolean rotateInFlight;

    /**
     * Optional activity factory. Called on the FX thread at rotate start
     * (file name in the message) to get a progress widget. Null keeps the
     * plain button countdown.
     */
    private java.util.function.Function<String, BackgroundActivity> activityFactory;

    public void setActivityFactory(java.util.function.Function<String, BackgroundActivity> factory) {
        this.activityFactory = factory;
    }

    /**
     * Buffers flowing here come as {@link java.nio.ShortBuffer},
     * {@link java.nio.FloatBuffer} or {@link ByteBuffer} depending on the
     * codec. Convert the first two to a LE s16 byte array; pass bytes
     * through as-is.
     *
     * Writes go through {@link #audioQueue} to a dedicated writer thread so
     * the decode loop never blocks on {@link SourceDataLine#write}; it only
     * blocks while the queue is full.
     */
    private void writeAudio(Frame f) {
        for (java.nio.Buffer b : f.samples) {
            if (audioProbed < 5) {
                audioProbed++;
                log.debug("[audio-probe] buffer#" + audioProbed
                        + " type=" + (b == null ? "null" : b.getClass().getSimpleName())
                        + " capacity=" + (b == null ? 0 : b.capacity())
                        + " limit=" + (b == null ? 0 : b.limit()));
            }
            if (b == null) continue;
            byte[] bytes;
            // The buffer is rewound first because an earlier read may have left its position at
            // the end.
            if (b instanceof java.nio.ShortBuffer sb) {
                sb.rewind();
                bytes = new byte[sb.limit() * 2];
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().put(sb);
            } else if (b instanceof java.nio.FloatBuffer fb) {
                fb.rewind();
                int n = fb.limit();
                bytes = new byte[n * 2];
                ByteBuffer out = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < n; i++) {
                    // Float samples are clamped to [-1, 1] and scaled by 32767. 0.5 becomes 16383,
                    // and 1.2 becomes 32767.
                    float s = Math.max(-1f, Math.min(1f, fb.get(i)));
                    out.putShort((short) (s * 32767));
                }
            } else if (b instanceof ByteBuffer bb) {
                bb.rewind();
                // Byte buffers go to the line as-is, so they must already be 16-bit signed
                // little-endian PCM.
                bytes = new byte[bb.remaining()];
                bb.get(bytes);
            } else {
                continue;
            }
            try {
                // Blocks while 32 buffers are queued, which paces the calling decode thread to
                // audio playback.
                audioQueue.put(bytes);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Map slider 0-100% → MASTER_GAIN dB. 0 → the control's minimum. */
    private void applyVolume(double pct) {
        if (volumeCtl == null) return;
        float db;
        if (pct <= 0) {
            db = volumeCtl.getMinimum();
        } else {
            // 20*log10 maps percent → dB. 100% = 0 dB (unity).
            db = (float) (20.0 * Math.log10(pct / 100.0));
            db = Math.max(volumeCtl.getMinimum(), Math.min(volumeCtl.getMaximum(), db));
        }
        volumeCtl.setValue(db);
    }

    // ------------------------------------------------------------------
    // UI actions
    // ------------------------------------------------------------------

    private void togglePlay() {
        // compareAndSet makes each press flip the state exactly once.
        if (paused.compareAndSet(true, false)) {
            // resuming
            // After EOF, resume should start at the beginning: issue a
            // seek-to-0 so the loop resumes from the top.
            if (atEnd) {
                atEnd = false;
                // After the end, resume goes through a seek to 0, which also clears atEnd in the
                // decode loop.
                seekRequestUs = 0;
            } else {
                // Re-anchor so the clock continues from current pts
                startNanos = System.nanoTime() - latestPtsUs * 1000L;
            }
            // The anchor above moves wall-clock to the current pts. Time spent paused does not
            // show up as lateness, which could otherwise drop or re-anchor frames.
            if (audioLine != null) audioLine.start();
            playPause.setText("⏸");
        } else if (paused.compareAndSet(false, true)) {
            if (audioLine != null) audioLine.stop();
            playPause.setText("▶");
        }
    }

    private void seekRelative(long deltaUs) {
        // Until the duration is known (durationUs 0), every relative seek clamps to 0.
        seekRequestUs = Math.max(0, Math.min(durationUs, latestPtsUs + deltaUs));
    }

    /** Arrow-key scrub step from the shared preference. */
    private static long scrubStepUs() {
        // A 5 s step preference gives 5_000_000 µs.
        return com.sytera.cullstack.util.AppPreferences.getScrubStepSeconds() * 1_000_000L;
    }

    /** Metal presentation is on via -Dvideo.metal=true or the preference. */
    private static boolean metalEnabled() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        return Boolean.getBoolean("video.metal")
                || com.sytera.cullstack.util.AppPreferences.isVideoMetalEnabled();
    }

    // ------------------------------------------------------------------
    // Snapshot: grab the frame at the playhead, apply the stream rotation,
    // and save it in the preferred format next to the source video. The
    // source file is never modified.
    // ------------------------------------------------------------------

    private void takeSnapshot() {
        File src = file;
        if (src == null) return;
        // Position, rotation and format are captured on the FX thread before the worker starts.
        long pos = Math.max(0, latestPtsUs);
        int rot = rotationDegrees;
        String fmt = com.sytera.cullstack.util.AppPreferences.getVideoSnapshotFormat();
        snapshot.setDisable(true);
        snapshot.setText("…");
        new Thread(() -> {
            try {
                // Fresh grabber so we don't disturb playback state.
                FFmpegFrameGrabber g = new FFmpegFrameGrabber(src);
                // A separate grabber is used, so the decode thread's position and buffers are
                // never disturbed.
                g.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
                applyProbeCaps(g);
                startOrClose(g);
                try {
                    g.setTimestamp(pos, false);
                    Frame frame = null;
                    // Stepping forward stops at the first frame at or past the position, or after
                    // 2000 frames. In that case the last frame reached is saved.
                    for (int i = 0; i < 2000; i++) {
                        Frame f = g.grabImage();
                        if (f == null) break;
                        frame = f;
                        if (g.getTimestamp() >= pos) break;
                    }
                    if (frame == null) throw new IllegalStateException("no frame at " + pos + "us");
                    BufferedImage bi;
                    try (Java2DFrameConverter c = new Java2DFrameConverter()) {
                        bi = c.convert(frame);
                    }
                    if (bi == null) throw new IllegalStateException("convert returned null");
                    if (rot != 0) bi = rotate(bi, rot);
                    File out = uniqueSnapshotFile(src, pos, fmt);
                    javax.imageio.ImageIO.write(bi,
                            fmt.equals("jpg") ? "jpg" : "png", out);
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

    private void rotateVideo(int deltaDegrees) {
        // A second press during a rotation is ignored, not queued.
        if (rotateInFlight) {
            log.warn("[rotate] ignored — another rotation is still running");
            return;
        }
        File f = file;
        if (f == null || !f.exists()) {
            log.warn("[rotate] no file loaded");
            flashRotateButton(deltaDegrees, "✗");
            return;
        }
        // The file is rewritten in place, so it must be writable.
        if (!f.canWrite()) {
            log.warn("[rotate] file not writable: " + f);
            flashRotateButton(deltaDegrees, "✗");
            return;
        }
        log.debug("[rotate] " + (deltaDegrees > 0 ? "+90" : "-90")
                + "° on " + f.getName() + " (" + f.length() + " bytes)");
        // Rotate buttons stay disabled until flashRotateButton re-enables them 1.2 s after the
        // result.
        rotateInFlight = true;
        rotLeft.setDisable(true);
        rotRight.setDisable(true);
        // Progress reported by the rotate worker (µs of stream done).
        java.util.concurrent.atomic.AtomicLong progressUs =
                new java.util.concurrent.atomic.AtomicLong(0);
        // Live countdown with an ETA on the clicked button.
        final Button clicked = (deltaDegrees > 0 ? rotRight : rotLeft);
        // Keep the controls visible while the rotation runs.
        wakeControls();
        // Optional progress widget. Null = plain countdown.
        BackgroundActivity activity = (activityFactory != null)
                ? activityFactory.apply(Messages.t("activity.rotating_video", f.getName()))
                : null;
        if (activity != null) activity.update(0.0, Messages.t("activity.starting"));
        // Probe duration up front so the ETA numbers mean something.
        // 0 = unknown → seconds count-up.
        long totalUs = probeDurationUs(f);
        long tRotateStart = System.nanoTime();
        javafx.animation.Timeline tick = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(1), ev -> {
            long nowNs = System.nanoTime();
            long elapsedSec = (nowNs - tRotateStart) / 1_000_000_000L;
            long doneUs = progressUs.get();
            // ETA is elapsed × remaining / done. After 10 s with 20 of 60 s done: 10 × 40/20 = 20
            // s left.
            if (totalUs > 0 && doneUs > 0) {
                // ETA = elapsed * remaining/done.
                long etaSec = (long) ((double) (nowNs - tRotateStart)
                        * (totalUs - doneUs) / doneUs) / 1_000_000_000L;
                etaSec = Math.max(0, etaSec);
                // Speed is stream µs done per wall µs: 20 s done in 10 s shows "2.0x".
                clicked.setText(etaSec + "s (" + String.format("%.1fx", doneUs / ((nowNs - tRotateStart) / 1e3)) + ")");
                if (activity != null) {
                    int pct = (int) Math.round(
                            100.0 * doneUs / totalUs);
                    activity.update((double) doneUs / totalUs,
                            Messages.t("activity.eta_left", pct,
                                       etaSec >= 60
                                               ? (etaSec / 60) + "m " + (etaSec % 60) + "s"
                                               : etaSec + "s"));
                }
            } else {
                clicked.setText(elapsedSec + "s");
                if (activity != null)
                    activity.update(-1, Messages.t("activity.rotating_elapsed", elapsedSec));
            }
        }));
        tick.setCycleCount(javafx.animation.Animation.INDEFINITE);
        clicked.setText(totalUs > 0 ? "…" : "0s");
        tick.play();
        // rotateInFlight is cleared on the worker thread as soon as it finishes. This can happen
        // before the runLater reload runs.
        new Thread(() -> {
            long t0 = System.nanoTime();
            try {
                // The worker reports progress in µs through progressUs. The timeline reads it once
                // a second on the FX thread.
                com.sytera.cullstack.service.VideoEditService.rotateInPlace(f, deltaDegrees,
                        progressUs::set);
                long ms = (System.nanoTime() - t0) / 1_000_000L;
                log.debug("[rotate] done in "
                        + ms + "ms, new size=" + f.length());
                Platform.runLater(() -> {
                    tick.stop();
                    if (activity != null) activity.finish();
                    flashRotateButton(deltaDegrees, "✓");
                    // Reload so the rewritten file is reopened.
                    load(f);
                });
            } catch (Exception e) {
                log.error("[rotate] failed", e);
                Platform.runLater(() -> {
                    tick.stop();
                    if (activity != null) activity.finish();
                    flashRotateButton(deltaDegrees, "✗");
                    // Wake the bar so the failure mark stays visible.
                    wakeControls();
                });
            } finally { rotateInFlight = false; }
        }, "video-rotate").start();
    }

    /** Container duration read. 0 when it can't be read — caller falls back
     *  to a plain seconds counter. */
    private static long probeDurationUs(File f) {
        try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(f)) {
            g.start();
            long lu = g.getLengthInTime();
            g.stop();
            // Zero or negative lengths both report 0 (unknown).
            return lu > 0 ? lu : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Flash `label` on the rotate button for 1.2s, then restore its
     *  glyph (↺ / ↻) and re-enable both rotate buttons. */
    private void flashRotateButton(int deltaDegrees, String label) {
        // Sign picks the button: a positive delta is rotate right.
        Button btn = (deltaDegrees > 0 ? rotRight : rotLeft);
        String glyph = (deltaDegrees > 0 ? "↻" : "↺");
        btn.setText(label);
        javafx.animation.PauseTransition pt = new javafx.animation.PauseTransition(javafx.util.Duration.seconds(1.2));
        pt.setOnFinished(e -> {
            btn.setText(glyph);
            rotLeft.setDisable(false);
            rotRight.setDisable(false);
        });
        pt.play();
    }

    /** Show `label` on the snapshot button for 1.2 s, then restore 📷. */
    private void flashSnapshotButton(String label) {
        snapshot.setText(label);
        javafx.animation.PauseTransition pt = new javafx.animation.PauseTransition(javafx.util.Duration.seconds(1.2));
        pt.setOnFinished(e -> {
            snapshot.setText("📷");
            snapshot.setDisable(false);
        });
        pt.play();
    }

    /** Rotate {@code src} by {@code deltaDegrees} (normalised to {0,90,180,270}).
     *  Swaps width/height for 90/270 so the image is never cropped. Returns
     *  the same instance for 0°. */
    private static BufferedImage rotate(BufferedImage src, int deltaDegrees) {
        // Any multiple of 90 maps to 0..270: -90 gives 270 (3 quarters) and 450 gives 90.
        int normalised = ((deltaDegrees % 360) + 360) % 360;
        int quarters = normalised / 90;  // 0..3
        if (quarters == 0) return src;
        int w = src.getWidth(), h = src.getHeight();
        // Even quarter turns keep w×h. Odd ones give an h×w image, so nothing is cropped.
        boolean sameSides = (quarters % 2 == 0);
        int outW = sameSides ? w : h;
        int outH = sameSides ? h : w;
        BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB);
        AffineTransform t = new AffineTransform();
        // Rotates about the centre of the output image: move to its centre, turn, then offset by
        // half the source.
        t.translate(outW / 2.0, outH / 2.0);
        t.rotate(Math.toRadians(quarters * 90));
        t.translate(-w / 2.0, -h / 2.0);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, t, null);
        g.dispose();
        return out;
    }

    /** {@code <source>_HH-MM-SS.<ext>} — bumps {@code _1 / _2} suffixes to
     *  avoid clobbering a previous snapshot at the same timestamp. */
    private static File uniqueSnapshotFile(File source, long posUs, String ext) {
        // 3_725_000_000 µs is 3_725_000 ms, giving "01-02-05". For clip.mp4 that yields
        // clip_01-02-05.png, then clip_01-02-05_1.png if it exists.
        long total = posUs / 1000;
        long hh = total / 3600_000;
        long mm = (total / 60_000) % 60;
        long ss = (total / 1000) % 60;
        String ts = String.format("%02d-%02d-%02d", hh, mm, ss);
        String baseName = source.getName();
        int dot = baseName.lastIndexOf('.');
        // A leading dot (dot == 0) keeps the whole name as the base.
        if (dot > 0) baseName = baseName.substring(0, dot);
        File parent = source.getParentFile() != null ? source.getParentFile()
                : new File(".");
        File out = new File(parent, baseName + "_" + ts + "." + ext);
        int i = 1;
        while (out.exists()) {
            out = new File(parent, baseName + "_" + ts + "_" + i + "." + ext);
            i++;
        }
        return out;
    }

    private void cleanup(long mySession, FFmpegFrameGrabber myGrabber) {
        // Close the software decode loop's own grabber.
        try { if (myGrabber != null) myGrabber.close(); } catch (Exception ignored) {}

        // The rest touches viewer-scoped fields; skip it if we're no longer
        // the active session, since dispose() + the new open replaced them.
        if (mySession != sessionId) {
            return;
        }

        // Tell the writer thread to exit after the queued audio, and give it
        // up to 500ms so we don't close the line out from under it.
        try { audioQueue.put(AUDIO_POISON); } catch (InterruptedException ignored) {}
        if (audioWriterThread != null) {
            try { audioWriterThread.join(500); } catch (InterruptedException ignored) {}
            audioWriterThread = null;
        }
        // Drain the line so buffered audio is played before it closes. A closed line can't be
        // reused, so the shared cache lets it go and the next session opens a new one.
        try { if (audioLine != null) { audioLine.drain(); audioLine.close(); } } catch (Exception ignored) {}
        synchronized (VideoPlayerControl.class) {
            if (SHARED_AUDIO_LINE == audioLine) { SHARED_AUDIO_LINE = null; SHARED_VOLUME_CTL = null; }
        }
        try { if (audioOnlyGrabber != null) audioOnlyGrabber.close(); } catch (Exception ignored) {}
        try { if (hwPipe != null) hwPipe.close(); } catch (Exception ignored) {}

        try { if (metalSurface != null) metalSurface.close(); } catch (Exception ignored) {}

        audioLine = null;
        audioOnlyGrabber = null;
        hwPipe = null;
        metalSurface = null;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static String fmt(long ms) {
        // 3_725_000 ms gives "1:02:05"; 65_000 ms gives "1:05".
        int total = (int) (ms / 1000);
        int m = total / 60;
        int h = m / 60;
        int s = total % 60;
        m = m % 60;
        return h > 0
                ? String.format("%d:%02d:%02d", h, m, s)
                : String.format("%d:%02d", m, s);
    }

    /**
     * Build the videoInfo string the Metal surface shows: filename + size +
     * mtime + dimensions + duration, separated by " | ".
     */
    private static String buildVideoInfo(File f, int vw, int vh, long durationUs) {
        // Modified time is formatted in the default time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(f.lastModified()));
        long kb = f.length() / 1024;
        // Sizes from 1024 KB up are shown in MB: 1536 KB gives "1.5 MB".
        String sz = kb >= 1024 ? String.format("%.1f MB", kb / 1024.0) : kb + " KB";
        StringBuilder sb = new StringBuilder(f.getName())
                .append("  |  ").append(sz)
                .append("  |  ").append(date);
        if (vw > 0 && vh > 0) sb.append("  |  ").append(vw).append('x').append(vh).append(" px");
        if (durationUs > 0)   sb.append("  |  ").append(fmt(durationUs / 1000));
        return sb.toString();
    }
}
