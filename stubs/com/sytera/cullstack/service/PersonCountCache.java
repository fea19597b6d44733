/*
 * STAND-IN. The on-device AI model behind this cache is not part of this program's files; every
 * image answers "not analysed".
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

/** How many people the AI model found in an image (0 when not analysed). */
public final class PersonCountCache {

    private PersonCountCache() {}

    public static int get(FileItem item) {
        return 0;
    }
}
