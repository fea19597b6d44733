/*
 * STAND-IN. The on-device AI model behind this cache is not part of this program's files; every
 * image answers "not analysed".
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

/** The AI model's explicit-content score, 0-1, negative when not analysed. */
public final class NSFWCache {

    private NSFWCache() {}

    public static float get(FileItem item) {
        return -1f;
    }
}
