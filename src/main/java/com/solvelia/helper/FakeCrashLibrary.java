package com.solvelia.helper;

/**
 * Fake 3rd-party logging/crash-reporting library; all methods do nothing.
 */
public final class FakeCrashLibrary {
    private FakeCrashLibrary() {
        throw new AssertionError("No instances.");
    }

    public static void log(int priority, String tag, String message) {
    }

    public static void logWarning(Throwable t) {
    }

    public static void logError(Throwable t) {
    }
}
