package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;

/** The file on this machine that holds an item's bytes. */
public final class FileResolver {

    private FileResolver() {}

    /** The item's local file when it exists, else null. */
    public static File resolve(FileItem item) {
        File f = item == null ? null : item.getLocalFile();
        return f != null && f.isFile() ? f : null;
    }
}
