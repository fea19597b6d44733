/*
 * STAND-IN. The licence check is not part of this program's files; this stand-in keeps it in
 * force: it grants no feature, and no key, setting or date opens it.
 */
package com.sytera.cullstack.license;

/** Which licensed features are unlocked. */
public final class FeatureGate {

    private FeatureGate() {}

    /** Quick tags: always refused. */
    public static boolean tags() {
        return false;
    }
}
