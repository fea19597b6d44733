package com.sytera.cullstack.model;

import com.sytera.cullstack.service.ImageService;

import java.io.File;

/**
 * One entry the views show: a file and the source it lives on. Size and time are read from the
 * file on each call, so an edited file reports its new values. This program makes local items
 * only; the other sources are named so the views' network checks have something to ask.
 */
public final class FileItem {

    public enum Source { LOCAL, WEBDAV, SFTP, DROPBOX, ONEDRIVE }

    private final File file;
    private final Source source;

    private FileItem(File file, Source source) {
        this.file = file;
        this.source = source;
    }

    public static FileItem ofLocal(File file) {
        return new FileItem(file.getAbsoluteFile(), Source.LOCAL);
    }

    public String getName()        { return file.getName(); }
    public long getSize()          { return file.length(); }
    public long getLastModified()  { return file.lastModified(); }
    public boolean isDirectory()   { return file.isDirectory(); }
    public boolean isImage()       { return ImageService.isImageFile(file); }
    public boolean isVideo()       { return ImageService.isVideoFile(file); }
    public Source getSource()      { return source; }
    public boolean isLocal()       { return source == Source.LOCAL; }
    public boolean isRemote()      { return !isLocal(); }
    public boolean isWebDAV()      { return source == Source.WEBDAV; }
    public boolean isSFTP()        { return source == Source.SFTP; }
    public boolean isDropbox()     { return source == Source.DROPBOX; }
    public boolean isOneDrive()    { return source == Source.ONEDRIVE; }

    /** The file on this machine, or null for an item that lives elsewhere. */
    public File getLocalFile()     { return isLocal() ? file : null; }

    /** Items are equal when they name the same path on the same source. */
    @Override
    public boolean equals(Object o) {
        return o instanceof FileItem other && other.source == source && other.file.equals(file);
    }

    @Override
    public int hashCode() { return 31 * source.hashCode() + file.hashCode(); }

    @Override
    public String toString() { return source + ":" + file.getPath(); }
}
