/*
 * Checks the Application that the manifest names. After start-up, the tracker is expected to hold
 * the device model, the build id and the sample rate as custom dimensions 1, 2 and 3. An uncaught
 * exception on any thread must be sent to the tracker with its details, and the handler that was
 * default before must still receive it.
 */
package com.velnenor.xperiatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The host creates the Application that the manifest names; it sets up analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theApplicationGivesTheTrackerTheModelBuildAndSampleRate() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof XperiaTransferApplication);

        Tracker tracker = EasyTracker.getTracker();
        assertEquals(Build.MODEL, tracker.getCustomDimension(1));
        assertEquals(Build.ID, tracker.getCustomDimension(2));
        // The sample rate is expected as the text 100.0, not as a number.
        assertEquals("100.0", tracker.getCustomDimension(3));
    }

    @Test
    public void anUncaughtExceptionReachesTheTrackerWithItsDetailAndThenTheEarlierHandler()
            throws Exception {
        // The runner's own handler is kept here so that finally can restore it for later tests.
        Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> earlier = new ArrayList<>();
        // A recording handler becomes the default first, so that onCreate, called again below,
        // installs its tracking handler on top of this one.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> earlier.add(throwable));
        try {
            Application application = RuntimeEnvironment.getApplication();
            application.onCreate();

            // The lambda throws on a thread named worker, so the top stack frame is in a class
            // whose name starts with AppStartTest's, and the description ends with on worker.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("broken");
            }, "worker");
            worker.start();
            // join returns once the thread has died. The uncaught handler runs on that thread
            // before it ends, so both records exist by the time join returns.
            worker.join();

            assertEquals(1, earlier.size());
            List<String> exceptions = EasyTracker.getTracker().getExceptions();
            assertEquals(1, exceptions.size());
            // The expected text is the prefix fatal:, then the class name, message and first frame
            // in the form GaHelper's description builds.
            assertTrue(exceptions.get(0), exceptions.get(0).startsWith(
                    "fatal: java.lang.IllegalStateException: broken at "
                    + AppStartTest.class.getName()));
            assertTrue(exceptions.get(0), exceptions.get(0).endsWith(" on worker"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(hostHandler);
        }
    }
}
