/*
 * Maps each item source to the name shown to users; because the switch expression has no default,
 * adding a Source constant fails compilation until it gets a case here.
 */
package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

/** Display names of the places an item can live. */
public final class RemoteBackends {

    private RemoteBackends() {}

    public static String backendName(FileItem.Source source) {
        return switch (source) {
            case LOCAL -> "this computer";
            case WEBDAV -> "WebDAV";
            case SFTP -> "SFTP";
            case DROPBOX -> "Dropbox";
            case ONEDRIVE -> "OneDrive";
        };
    }
}
