package com.sytera.cullstack.service;

import com.sytera.cullstack.util.AppPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the thumbnail disk cache (~/.cullstack/thumbs) under the cap in
 * {@link AppPreferences#getCacheMaxGB()}, deleting the oldest files first.
 */
public final class CacheEvictor {

    private static final Logger log = LoggerFactory.getLogger(CacheEvictor.class);

    private static final File DIR = new File(System.getProperty("user.home"), ".cullstack/thumbs");

    /** True while a trim is queued and not yet started; further calls fold into it. */
    private static final AtomicBoolean PENDING = new AtomicBoolean();

    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cache-evictor");
        t.setDaemon(true);
        return t;
    });

    private CacheEvictor() {}

    /** Returns at once; the trim runs on the evictor's own thread. */
    public static void enforceCapAsync() {
        if (PENDING.compareAndSet(false, true)) {
            EXEC.execute(() -> {
                PENDING.set(false);
                trim();
            });
        }
    }

    private static void trim() {
        File[] files = DIR.listFiles(File::isFile);
        if (files == null) return;
        long cap = AppPreferences.getCacheMaxGB() * 1024L * 1024 * 1024;
        long total = 0;
        for (File f : files) total += f.length();
        if (total <= cap) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        int deleted = 0;
        for (File f : files) {
            if (total <= cap) break;
            long len = f.length();
            if (f.delete()) { total -= len; deleted++; }
        }
        log.debug("Thumbnail cache trimmed: {} files deleted", deleted);
    }
}
