package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

/** A stable identity string for an item: its source and absolute path. */
public final class StableKey {

    private StableKey() {}

    /** Example: "local:/photos/IMG_1.jpg". Null for a null item or one with no local path. */
    public static String of(FileItem item) {
        if (item == null || item.getLocalFile() == null) return null;
        return item.getSource().name().toLowerCase() + ":" + item.getLocalFile().getAbsolutePath();
    }
}
