package com.sytera.cullstack.ui;

/** A long edit's progress, shown by whatever the host's activity factory returns. */
public interface BackgroundActivity {

    /** {@code progress} is 0–1, or -1 when there is no fraction to show. */
    void update(double progress, String text);

    /** The work is over, whether it succeeded or not. */
    void finish();
}
