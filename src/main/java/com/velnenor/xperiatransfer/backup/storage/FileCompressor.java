package com.velnenor.xperiatransfer.backup.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.velnenor.xperiatransfer.util.FileUtil;
import com.velnenor.xperiatransfer.util.XTConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Class to compress files to a Zip file. AsyncTask is used and there is also a
 * callback defined to let the caller know when the zip is completed.
 */
public class FileCompressor {

    /**
     * Interface that defines callback methods to be used in order to know when
     * the compression is completed.
     */
    public static interface FileCompressorListener {
        public void onCompressionDone(boolean success);
    }

    /**
     * Fixed destination of the copy made once the media scanner has indexed the zip.
     */
    private static final String EXPLICIT_SD_CARD_PATH =
            XTConstants.EXPLICIT_SD_CARD_PATH + "/" + XTConstants.EXTRACTED_DATA_FILE_NAME;
    private static final int BUFFER = 2048;
    private Context mContext;
    private AsyncTask<String, Void, Boolean> mCompressFiles;
    private List<FileInformation> mFileInformation;
    private String mFilePath;
    private FileCompressorListener mListener;

    public static String CIPHER_KEY_3 = "c61e2fa8";

    /**
     * Initiates a compressor with the files to be compressed and set the target
     * file path on the SD card.
     *
     * @param context The parent context.
     * @param fileInformation A list with the files to be compressed.
     * @param filePath The path to where to compress the files.
     */
    public FileCompressor(Context context, List<FileInformation> fileInformation, String filePath) {
        mFileInformation = fileInformation;
        mFilePath = filePath;
        mContext = context;
    }

    /**
     * Adds a listener to the compressor to notify when the compression is
     * completed.
     *
     * @param listener Defined methods listened on.
     */
    public void addFileCompressorListener(FileCompressorListener listener) {
        mListener = listener;
    }

    /**
     * Method to start the compression using the parameters previously set.
     */
    public void zip() {
        // A new task per call, since an AsyncTask instance can be executed only once.
        mCompressFiles = new CompressFiles();
        mCompressFiles.execute();
    }

    /**
     * Zips every listed file on a background thread and deletes each source once written; the
     * result reaches the listener in onPostExecute.
     */
    class CompressFiles extends AsyncTask<String, Void, Boolean> {


        private ZipOutputStream mZipOutputStream;
        private BufferedInputStream mFileInputStream;

        @Override
        protected Boolean doInBackground(String... parameter) {
            boolean retValue = false;
            try {
                // FileOutputStream truncates any existing file at mFilePath.
                mZipOutputStream = new ZipOutputStream(new BufferedOutputStream(
                        new FileOutputStream(mFilePath)));
                final byte data[] = new byte[BUFFER];
                for (FileInformation fileInfo : mFileInformation) {
                    mFileInputStream = new BufferedInputStream(new FileInputStream(
                            fileInfo.getFilePath()), BUFFER);
                    // Entries are named by file name alone; two sources with the same name give a
                    // duplicate entry, and the ZipException thrown ends the task as a failure.
                    ZipEntry fileEntry = new ZipEntry(fileInfo.getFileName());
                    mZipOutputStream.putNextEntry(fileEntry);
                    int count;
                    while ((count = mFileInputStream.read(data, 0, BUFFER)) != -1) {
                        mZipOutputStream.write(data, 0, count);
                    }
                    mFileInputStream.close();
                    // Each source is deleted only after its bytes are in the zip, so a failure
                    // partway through the list leaves earlier sources deleted and later ones in
                    // place.
                    FileUtil.deleteFile(fileInfo.getFilePath());
                }
                // The zip is finished and closed before the scan and the copy read it.
                mZipOutputStream.close();
                // The scan runs asynchronously; the copy to the external card happens from its
                // callback, so the result below does not cover the copy.
                invokeMediaScan(mFilePath);
                retValue = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mFileInputStream != null) {
                        mFileInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // flush and close the zip file
                try {
                    if (mZipOutputStream != null) {
                        mZipOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs on success and failure alike.
            FileUtil.deleteTempDir();
            return retValue;
        }

        /**
         * After compression is done, notify the listener.
         *
         * @param result The success of compression.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread; without a listener the result is dropped.
            if (mListener != null) {
                mListener.onCompressionDone(result);
            }
        }

        /**
         * Lets the FROYO-only scanFile call pass lint; older releases take the MediaScannerHandler
         * branch at run time.
         */
        @TargetApi(Build.VERSION_CODES.FROYO)
        private void invokeMediaScan(final String path) {
            // newer version of android introduce media scanner connection with
            // possibility to retrieve the URI
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

                MediaScannerConnection.scanFile(mContext, new String[] {
                        path
                },
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                mediaScanCompleted(path, uri);
                            }
                        });
            } else {
                // old version of android, use work around
                MediaScannerHandler msh = new MediaScannerHandler(mContext, path);
                msh.setListener(new MediaScannerHandler.MediaScannedListener() {
                    @Override
                    public void onMediaScanCompleted(String path, Uri uri) {
                        mediaScanCompleted(path, uri);
                    }
                });
                msh.connect();
            }
        }

        private void mediaScanCompleted(String path, Uri uri) {
            // only act on the zip file itself
            if (path.equals(mFilePath)) {
                copyZipToSDCard();
            }
        }

        /**
         * Copies the zip file to a fixed location on the external card and makes
         * the copy visible to the media scanner.
         */
        private void copyZipToSDCard() {
            // copy the file
            FileUtil.copyFile(mFilePath, EXPLICIT_SD_CARD_PATH);

            // make the file visible to phone
            invokeMediaScan(EXPLICIT_SD_CARD_PATH);
        }
    }
}
