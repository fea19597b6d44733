package com.sytera.cullstack.service;

import com.sytera.cullstack.model.FileItem;

import java.io.File;
import java.util.Properties;

/**
 * The user's own verdict on whether an image is AI-generated, read from
 * ~/.cullstack/ai-overrides.properties ("&lt;stable key&gt;=true|false").
 */
public final class AiGenOverride {

    private static final Properties VERDICTS =
            RatingsStore.load(new File(System.getProperty("user.home"), ".cullstack/ai-overrides.properties"));

    private AiGenOverride() {}

    /** TRUE or FALSE as the user said, null when the user said nothing. */
    public static Boolean get(FileItem item) {
        String v = VERDICTS.getProperty(String.valueOf(StableKey.of(item)));
        return v == null ? null : Boolean.valueOf(v);
    }
}
