package com.velnenor.xperiatransfer.backup.content;

import android.content.Context;

import java.io.OutputStream;

/**
 * This class is an abstract class for the extractor classes such as
 * {@link CallLogExtractor}, {@link ConversationsExtractor} and
 * {@link DeviceInformationExtractor}
 */
public abstract class DataExtractor {

    /**
     * These are shared by all extractors: the cursor column read as a row id, and the attribute
     * name it is written under.
     */
    protected static final String ID_COLUMN = "_id";
    protected static final String ID_TAG = "id";

    protected Context mContext;
    /**
     * Only one listener is held. Each call to addExtratorListener replaces the previous one.
     */
    private ExtractorListener mListener;

    /**
     * Listener that is notified about the progress and the result of the extraction.
     */
    public interface ExtractorListener {

        /**
         * This method is called when the extraction is done so that the result can be updated in the UI
         *
         * @param resultOfExtraction of the extraction.
         */
        public void extractionDone(DataExtractorResult resultOfExtraction);

        /**
         * This method is called periodically from the current {@link android.os.AsyncTask}
         * in order to update the progress bar.
         *
         * @param totalAmount of contents to be added
         * @param current     number of contents added.
         */
        public void onExtractionInProgress(int totalAmount, int current);
    }

    /**
     * This enum are for setting the result of the extraction
     */
    public enum DataExtractorResult {
        /**
         * NO_DATA is returned when nothing was written, DATA_EXTRACTED after the document is
         * ended, MEMORY_ERROR on an IOException, and EXTRACTION_CANCELED from handleCancellation.
         */
        NO_DATA,
        DATA_EXTRACTED,
        MEMORY_ERROR,
        NO_EXTRACTION_POSSIBLE,
        EXTRACTION_CANCELED
    }

    /**
     * DataExtractor constructor which sets the context and this is used in the extraction by
     * calling on getContentResolver() and so on.
     *
     * @param context
     */
    public DataExtractor(Context context) {
        mContext = context;
    }

    /**
     * This method sets the extractorListener.
     *
     * @param listener is the object that implements the ExtractorListener interface.
     */
    public void addExtratorListener(ExtractorListener listener) {
        // Passing null is allowed. Progress and results are then silently dropped.
        mListener = listener;
    }

    /**
     * This method is called from {@link android.os.AsyncTask#onProgressUpdate(Object[])} in the
     * different classes and is calling on the method onExtractionInProgress of the listener
     * in order to update the UI
     *
     * @param totalAmount of the specific content (sms, call logs, calendars, etc)
     * @param current is the number of specific contents that is added to the xml document.
     */
    protected void setNumberOfDataContent(int totalAmount, int current) {
        // With no listener set, progress updates are ignored and do not fail.
        if (mListener != null) {
            mListener.onExtractionInProgress(totalAmount, current);
        }
    }

    /**
     * This method is called from inside the {@link android.os.AsyncTask#onPostExecute(Object)}
     * in the different classes and passes the result on to the listener
     * in order to tell the user that the extraction are done or not.
     *
     * @param resultOfExtraction is the result that the extraction resulted in.
     */
    public void extractionDone(DataExtractorResult resultOfExtraction) {
        // Both the normal result and cancellation reach the listener through this method.
        if (mListener != null) {
            mListener.extractionDone(resultOfExtraction);
        }
    }

    /**
     * This method should be overridden and it will start the extraction process
     * and serialize to an outputstream.
     *
     * @param outputStream that is used to output the extraction objects.
     */
    public abstract void startExtracting(OutputStream outputStream);

    /**
     * This method is used to stop the parallel task that is running during the
     * extraction.
     */
    public abstract void stopExtracting();

    /**
     * This method runs on the main thread and is called when the extraction has been cancelled.
     * This will close stuff that is not handled by the Garbage Collector.
     */
    public abstract void handleCancellation();
}
