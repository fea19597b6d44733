/*
 * STAND-IN. The on-device AI model that matches images to the user's badge prompts is not part
 * of this program's files; no image gets a badge.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.util.List;

/** Short phrases the AI model matched to an image. */
public final class SemanticBadges {

    private SemanticBadges() {}

    /** Nothing to compute without the model: calls back at once. */
    public static void computeAsync(List<FileItem> items, Runnable onDone) {
        if (onDone != null) onDone.run();
    }

    /** Never null. */
    public static List<String> badgesFor(FileItem item) {
        return List.of();
    }
}
