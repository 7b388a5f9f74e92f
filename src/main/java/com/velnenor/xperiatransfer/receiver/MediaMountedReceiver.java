package com.velnenor.xperiatransfer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class for notifying the UI when the SD card availability is changed (mounted and unmounted)
 */
public class MediaMountedReceiver extends BroadcastReceiver{

    /**
     * Listener for media status changes.
     */
    public static interface MediaMountedListener {
        /** Function invoked when media status changed. */
        public void onMediaStatusChanged();
    }

    private Context mContext;
    /**
     * Registration with the context exists only while this list is non-empty.
     */
    private List<MediaMountedListener> listeners = new ArrayList<MediaMountedListener>();
    private IntentFilter mediaStatus = new IntentFilter();
    private Intent mLatestIntent;


    /**
     * Function for notifying receiver.
     * @param context - Caller context.
     * @param intent - Caller intent.
     * */
    @Override
    public void onReceive(Context context, Intent intent) {
        mLatestIntent = intent;
        if (!listeners.isEmpty()) {
            notifyListeners(intent);
        }
    }

    /**
     * Function for adding listener to this receiver.
     * @param context - Caller context.
     * @param listener - start listen on this context/listener.
     * */
    public void addListener(Context context, MediaMountedListener listener) {
        // The first listener registers the receiver; later ones only join the list.
        if (listeners.isEmpty()) {
            mContext = context;

            // Create an IntentFilter.
            mediaStatus = new IntentFilter();

            // Listen for the media being removed or unmounted.
            mediaStatus.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            mediaStatus.addAction(Intent.ACTION_MEDIA_UNMOUNTED);

            // Media broadcasts carry a file: data URI, and a filter without a data scheme does not
            // match intents that have data.
            mediaStatus.addDataScheme("file");

            // Listen for the media being mounted and register this receiver.
            mediaStatus.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // registerReceiver returns the last matching sticky broadcast or null; when it is
            // non-null, each new listener is told at once so it can check the current state.
            mLatestIntent = mContext.registerReceiver(this, mediaStatus);
        }

        listeners.add(listener);
        if (mLatestIntent != null) {
            listener.onMediaStatusChanged();
        }
    }

    /**
     * Remove the listener and clean up the receiver if no listen is living.
     * @param listener - the listener to remove
     * */
    public void removeListener(MediaMountedListener listener) {
        for (Iterator<MediaMountedListener> iter = listeners.iterator(); iter.hasNext(); ) {
            MediaMountedListener curListener = iter.next();
            // Compared by identity; every occurrence is removed.
            if (curListener == listener) {
                iter.remove();
            }
        }
        // Unregisters once the last listener leaves; the next addListener registers again.
        if (listeners.isEmpty()) {
            mContext.unregisterReceiver(this);
        }
    }

    private void notifyListeners(Intent intent) {
        for (MediaMountedListener listener : listeners) {
            listener.onMediaStatusChanged();
        }
    }

}
