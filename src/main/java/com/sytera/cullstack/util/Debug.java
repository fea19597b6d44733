package com.sytera.cullstack.util;

import java.util.Arrays;

/**
 * Debug flags for one run, switched on with {@code -Dcullstack.debug=crop,preview.timing}
 * (or {@code all}).
 */
public final class Debug {

    private static final java.util.List<String> FLAGS =
            Arrays.asList(System.getProperty("cullstack.debug", "").split("\\s*,\\s*"));

    private Debug() {}

    public static boolean on(String flag) {
        return FLAGS.contains(flag) || FLAGS.contains("all");
    }
}
