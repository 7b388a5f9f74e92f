package com.velnenor.xperiatransfer.util;

import android.content.Context;
import android.content.res.Resources;

import com.velnenor.xperiatransfer.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that handles timeout of deleting all files that are created for Xperia Transfer in sdcard directory.
 */
public class DeleteFilesTimer extends Timer {

    /**
     * Starts the timer that after timeout in milliseconds, will delete all files in Xperia Transfer directory.
     *
     * @param context
     *            The application context.
     */
    public void startTimer(Context context) {
        Resources res = context.getResources();
        int timeout = res.getInteger(R.integer.delete_files_timer_wait_milliseconds);

        // The delay is the resource integer in milliseconds. Timer.schedule throws if it is
        // negative, and the task runs on this Timer's own background thread.
        schedule(new DeleteFilesTimerTask(), timeout);
    }

    /**
     * Task for the timer.
     */
    private class DeleteFilesTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread, not the main thread, so file deletion never blocks the UI.
            FileUtil.deleteExtractionFiles();
        }
    }
}
