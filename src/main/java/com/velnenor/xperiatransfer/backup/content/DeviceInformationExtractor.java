package com.velnenor.xperiatransfer.backup.content;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfer.backup.storage.FileInformation;
import com.velnenor.xperiatransfer.util.DeviceManager;
import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * This class extracts the device information when startExtracting() is called
 * with the backup file as a stream. An AsyncTask extracts the device information on another
 * thread than the main thread and therefore this call is non blocking.
 * <p>
 * The result of the extraction is passed to the main thread when it is done or cancelled.
 */
public class DeviceInformationExtractor extends DataExtractor {

    private static final String DOCUMENT_TAG = "information";
    private static final String MODEL_TAG = "model";
    private static final String BRAND_TAG = "brand";
    private static final String DATA_TYPE_START_TAG = "datatype";
    private static final String TYPE_TAG = "type";
    private static final String URL_TAG = "url";
    private static final String SIZE_TAG = "size";
    private static final String AMOUNT_TAG = "amount";
    private static final String FILE_TYPE = "file";
    private static final String CAMERA_TYPE = "camera";
    private static final String MUSIC_TYPE = "music";
    private static final String VIDEO_TYPE = "video";
    private static final String FILE_NAME = "name";

    private static final String APK_VERSION = "apk_version";
    private static final String ANDROID_VERSION = "android_version";
    private static final String XML_VERSION = "1.1";
    /**
     * The base count covers the four fixed tags: model, brand, apk_version and android_version.
     */
    private static int nbrOfObjects = 4;

    /**
     * The list is held by reference and iterated on the background thread.
     */
    private List<FileInformation> mBackupContents;

    private ExtractDeviceInformation mExtractDeviceInformation;

    /**
     * DeviceInformationExtractor constructor.
     *
     * @param context the context
     * @param fileContents the files of the backup
     */
    public DeviceInformationExtractor(Context context, List<FileInformation> fileContents) {
        super(context);

        mBackupContents = fileContents;
    }

    /**
     * This will start the asynctask that will extract the device information to this stream
     * and then serialize the tags to this stream.
     *
     * @param outputStream The stream to the xmlfile.
     */
    @Override
    public void startExtracting(OutputStream outputStream) {
        mExtractDeviceInformation = new ExtractDeviceInformation();
        mExtractDeviceInformation.execute(outputStream);
    }

    /**
     * Stop the asynctask{@link DeviceInformationExtractor#mExtractDeviceInformation} from filling the
     * xml-file with more data.
     */
    @Override
    public void stopExtracting() {
        mExtractDeviceInformation.cancel(true);
    }

    /**
     * Called when the extraction has been cancelled.
     */
    @Override
    public void handleCancellation() {
        //inform that the extraction was cancelled
        extractionDone(DataExtractorResult.EXTRACTION_CANCELED);
    }

    /**
     * This helper class collects the information for a multimedia file, in order to be able to
     * serialize this information. The information it gathers is the path, the number of files
     * in the directory and the size of the folder.
     */
    private class MediaFileInformation {

        private File mFile;

        /**
         * Constructor for storing the File object.
         *
         * @param file the mediafile
         */
        public MediaFileInformation(File file) {
            mFile = file;
        }

        /**
         * @return a string of the path of the file.
         */
        protected String getPath() {
            return mFile.getPath();
        }

        /**
         * @return a string of the size of the files in the media folder.
         */
        protected String getSize() {
            return Long.toString(getFolderSize(mFile));
        }

        /**
         * Recursively adds up the lengths of the files in the given folder and all subfolders.
         *
         * @param folder the folder or file to measure
         * @return the size in bytes
         */
        private long getFolderSize(File folder) {
            long size = 0;
            File[] children = folder.listFiles();
            if (children != null) {
                for (File file : children) {
                    size += getFolderSize(file);
                }
            } else if (folder.isFile()) {
                size = folder.length();
            }
            return size;
        }

        /**
         * @return a string of the number of files in the media folder.
         */
        protected String getNbrOfFiles() {
            return Integer.toString(getFileCount(mFile));
        }

        /**
         * Recursively counts the number of visible files in the given folder and all subfolders.
         *
         * @param folder the folder or file to count
         * @return the number of files
         */
        private int getFileCount(File folder) {
            // Directories are always descended, even hidden ones, but only non-hidden regular
            // files count one each. A null listFiles() result counts as 0.
            int count = 0;
            if (folder.isDirectory()) {
                File[] children = folder.listFiles();
                if (children != null) {
                    for (File file : children) {
                        count += getFileCount(file);
                    }
                }
            } else if (folder.isFile() && !folder.isHidden()) {
                count = 1;
            }
            return count;
        }
    }

    /**
     * This class is an AsyncTask that serializes the device information to the output stream.
     */
    class ExtractDeviceInformation
            extends AsyncTask<OutputStream, Integer, DataExtractorResult> {

        private MediaFileInformation dcimFileInformation;
        private MediaFileInformation musicFileInformation;
        private MediaFileInformation videoFileInformation;
        private SerializerManager mManager;
        private OutputStream mOutputStream;

        /**
         * This function runs in a separate thread allowing long running operations without
         * interrupting the UI. It calls the {@link DeviceManager} in order to gather the
         * information about the multimedia files, android version, APK version and model.
         * In the end the result of the extraction will be passed to the UI Thread.
         *
         * @param params Contains the outputstream in the first position.
         * @return The result of the extraction is returned here and sent to the UI.
         */
        @Override
        protected DataExtractorResult doInBackground(OutputStream... params) {
            DataExtractorResult result = DataExtractorResult.NO_DATA;
            mOutputStream = params[0];
            DeviceManager deviceManager = new DeviceManager();
            // The total is the four fixed tags, plus each backup file, plus each included media
            // folder. For example, 2 files with DCIM and music present give 4 + 2 + 2 = 8.
            int objectCount = nbrOfObjects + mBackupContents.size();

            // Add multimedia file information

            File dcimFolder = deviceManager.getDCIMFolder();
            // A folder is included only when it is non-null and exists. Each inclusion adds one to
            // objectCount before the header is written.
            if (dcimFolder != null) {
                if (dcimFolder.exists()) {
                    dcimFileInformation = new MediaFileInformation(dcimFolder);
                    objectCount++;
                }
            }

            File videoFolder = deviceManager.getVideoFolder();
            if (videoFolder != null) {
                if (videoFolder.exists()) {
                    videoFileInformation = new MediaFileInformation(videoFolder);
                    objectCount++;
                }
            }

            File musicFolder = deviceManager.getMusicFolder();
            if (musicFolder != null) {
                if (musicFolder.exists()) {
                    musicFileInformation = new MediaFileInformation(musicFolder);
                    objectCount++;
                }
            }

            // Unlike the other extractors, this always writes a document. NO_DATA survives only
            // when the task is cancelled before the end.
            try {
                //start with the document
                mManager = new SerializerManager();
                mManager.startSerialization(
                        mOutputStream,
                        DOCUMENT_TAG,
                        objectCount,
                        XML_VERSION);
                mManager.addTagWithValue(MODEL_TAG, deviceManager.getModel());
                mManager.addTagWithValue(BRAND_TAG, deviceManager.getManufacturerAsString());
                mManager.addTagWithValue(APK_VERSION, deviceManager.getAPKVersion(mContext));
                mManager.addTagWithValue(ANDROID_VERSION,
                        Integer.toString(deviceManager.getSDKVersion()));

                // Media sections are written in the fixed order camera, video, music.
                if (!isCancelled() && dcimFileInformation != null) {
                    getFileInformation(CAMERA_TYPE, dcimFileInformation);
                }
                if (!isCancelled() && videoFileInformation != null) {
                    getFileInformation(VIDEO_TYPE, videoFileInformation);
                }
                if (!isCancelled() && musicFileInformation != null) {
                    getFileInformation(MUSIC_TYPE, musicFileInformation);
                }
                for (FileInformation content : mBackupContents) {
                    if (isCancelled()) {
                        break;
                    }
                    mManager.startTag(FILE_TYPE);
                    // The name tag carries getBackupContentType() and the url tag carries
                    // getFileName().
                    mManager.addTagWithValue(FILE_NAME, content.getBackupContentType());
                    mManager.addTagWithValue(URL_TAG, content.getFileName());
                    mManager.addTagWithValue(SIZE_TAG, content.getFileSize());
                    mManager.endTag(FILE_TYPE);
                }
                // On cancellation the root tag is never closed and the result stays NO_DATA. The
                // listener still receives EXTRACTION_CANCELED through onCancelled.
                if (!isCancelled()) {
                    mManager.endSerialization(DOCUMENT_TAG);
                    mManager.flush();
                    result = DataExtractorResult.DATA_EXTRACTED;
                }
            } catch (IOException e) {
                result = DataExtractorResult.MEMORY_ERROR;
            }


            try {
                // The stream is closed on every path, including after an IOException.
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                result = DataExtractorResult.MEMORY_ERROR;
            }
            return result;
        }

        /**
         * This is called by android after the extraction is done and will be used to notify the
         * user that the extraction is successful or if it has failed.
         *
         * @param result The result of the extraction, which either was successful or if it failed.
         */
        @Override
        protected void onPostExecute(DataExtractorResult result) {
            extractionDone(result);
        }

        @Override
        protected void onCancelled() {
            handleCancellation();
        }

        @Override
        protected void onCancelled(DataExtractorResult result) {
            handleCancellation();
        }

        /**
         * This method adds the type of contents to the serializermanager and then adds tags such
         * as the path of the folder, the number of files and the size of the folder.
         *
         * @param contentType is the string that defines the type of content such as
         *                    "camera", "music" or video.
         * @param info        the structure that has the information about the folder.
         * @throws IOException
         */
        private void getFileInformation(String contentType, MediaFileInformation info)
                throws IOException {
            // Each media folder becomes a datatype element whose type attribute is "camera",
            // "video" or "music".
            mManager.startTagWithAttribute(
                    DATA_TYPE_START_TAG,
                    TYPE_TAG,
                    contentType);

            mManager.addTagWithValue(URL_TAG, info.getPath());
            mManager.addTagWithValue(SIZE_TAG, info.getSize());
            // This walks the whole folder tree on the background thread, so a large folder delays
            // the end of the document.
            mManager.addTagWithValue(AMOUNT_TAG, info.getNbrOfFiles());

            mManager.endTag(DATA_TYPE_START_TAG);
        }

    }

}
