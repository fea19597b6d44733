package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.util.Properties;

/**
 * Closed-eye verdicts per image. The detector is not part of this program, so the only verdicts
 * are the user's corrections, kept in ~/.cullstack/eye-overrides.properties; any other image is
 * {@link Result#UNKNOWN}.
 */
public final class EyeStateCache {

    public enum Result { UNKNOWN, ALL_OPEN, ANY_CLOSED, BOTH_CLOSED }

    private static final File FILE = new File(System.getProperty("user.home"), ".cullstack/eye-overrides.properties");
    private static final Properties OVERRIDES = RatingsStore.load(FILE);

    private EyeStateCache() {}

    public static synchronized Result get(FileItem item) {
        String v = OVERRIDES.getProperty(String.valueOf(StableKey.of(item)));
        return v != null ? Result.valueOf(v) : Result.UNKNOWN;
    }

    public static synchronized boolean isOverridden(FileItem item) {
        return OVERRIDES.containsKey(String.valueOf(StableKey.of(item)));
    }

    /** Records the user's verdict; null clears it. */
    public static synchronized void override(FileItem item, Result result) {
        String key = String.valueOf(StableKey.of(item));
        if (result == null) OVERRIDES.remove(key); else OVERRIDES.setProperty(key, result.name());
        RatingsStore.save(OVERRIDES, FILE);
    }
}
