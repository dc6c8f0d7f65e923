package org.welrano.common.utils;

/** DO NOT USE THESE SETTINGS (unless you know/want what you're doing)
 */
public class GlobalSettings {
    /**
     * These are constants, so every class that reads them must be rebuilt after a change.
     */
    public static final boolean PREVENT_GC = false;
    public static final boolean LOG_ALLOCATIONS = false;
}
