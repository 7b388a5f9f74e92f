package com.velnenor.xperiatransfer.backup.storage;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Simple Media Scanner connection handling to help with the media scanning.
 */
final class MediaScannerHandler implements MediaScannerConnection.MediaScannerConnectionClient {
    private String mFilePath;
    private MediaScannerConnection mMediaScannerConnection;
    private MediaScannedListener mListener;

    /**
     * Interface to get media scanning events.
     */
    public interface MediaScannedListener {
        /** Method for the scanner to call once the scanning is completed. */
        void onMediaScanCompleted(String path, Uri uri);
    }

    /**
     * Creates a new instance with the given context and target path.
     *
     * @param ctx The application context.
     * @param filePath The target file path.
     */
    public MediaScannerHandler(Context ctx, String filePath) {
        mFilePath = filePath;
        // Scanning is possible only after connect() completes, so the scan itself starts from
        // onMediaScannerConnected.
        mMediaScannerConnection = new MediaScannerConnection(ctx, this);
    }

    /**
     * Method to connect the MediaScannerConnection and entering the handler.
     */
    public void connect() {
        mMediaScannerConnection.connect();
    }

    /**
     * Sets the listener that will catch scanned media events.
     *
     * @param listener Media listened on.
     */
    public void setListener(MediaScannedListener listener) {
        // Set this before connect(), or a scan that finishes first is not reported.
        mListener = listener;
    }

    /**
     * Starts scanning the target file once the connection is established.
     */
    @Override
    public void onMediaScannerConnected() {
        mMediaScannerConnection.scanFile(mFilePath, null);
    }

    /**
     * Disconnects and notifies the listener when the scanning is completed.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnects after the single scan, so each handler serves one file.
        mMediaScannerConnection.disconnect();
        if (mListener != null) {
            mListener.onMediaScanCompleted(path, uri);
        }
    }

}
