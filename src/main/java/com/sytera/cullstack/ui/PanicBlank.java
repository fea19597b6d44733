package com.sytera.cullstack.ui;

import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/**
 * The panic key: F12 blanks a window to plain black at once, and F12 again brings it back.
 * While blank, every other key is swallowed so nothing changes unseen.
 */
public final class PanicBlank {

    public static final KeyCode KEY = KeyCode.F12;

    private PanicBlank() {}

    /** {@code onToggle}, when not null, runs after each blank and unblank. */
    public static void install(Scene scene, Runnable onToggle) {
        Paint[] savedFill = new Paint[1];
        scene.addEventFilter(KeyEvent.KEY_PRESSED, ev -> {
            boolean blank = !scene.getRoot().isVisible();
            if (ev.getCode() != KEY) {
                if (blank) ev.consume();
                return;
            }
            if (blank) {
                scene.setFill(savedFill[0]);
            } else {
                savedFill[0] = scene.getFill();
                scene.setFill(Color.BLACK);
            }
            scene.getRoot().setVisible(blank);
            if (onToggle != null) onToggle.run();
            ev.consume();
        });
    }
}
