package com.velnenor.gahelper;

import com.google.analytics.tracking.android.Tracker;

/**
 * Analytics helpers.
 */
public final class GaHelper {

    private GaHelper() {
    }

    /**
     * Reports every uncaught exception to the tracker with its type, message and the place it was
     * thrown, then hands it on to the handler that was installed before.
     */
    public static void enableDetailedExceptionTracking(final Tracker tracker) {
        final Thread.UncaughtExceptionHandler previousHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                tracker.sendException(getDescription(thread, throwable), true);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * For example "java.lang.IllegalStateException: bad state at com.a.B.run(B.java:12) on main".
     */
    private static String getDescription(Thread thread, Throwable throwable) {
        StringBuilder description = new StringBuilder(throwable.getClass().getName());
        if (throwable.getMessage() != null) {
            description.append(": ").append(throwable.getMessage());
        }
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        if (stackTrace.length > 0) {
            description.append(" at ").append(stackTrace[0]);
        }
        return description.append(" on ").append(thread.getName()).toString();
    }
}
