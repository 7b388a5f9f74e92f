package com.velnenor.xperiatransfer.backup.content;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;

import com.velnenor.xperiatransfer.util.DatabaseHelper;
import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class extracts the call logs from the device memory when startExtracting() is called
 * with the backup file as a stream. An AsyncTask extracts the call logs on another
 * thread than the main thread and therefore this call is non blocking.
 * <p>
 * The progress is reported for every extracted call log and the result of the extraction
 * is passed to the main thread when it is done or cancelled.
 */
public class CallLogExtractor extends DataExtractor {

    /**
     * Each call row is written as one START_TAG element inside a single DOCUMENT_TAG root.
     */
    private static final String START_TAG = "call";
    private static final String DOCUMENT_TAG = "calls";

    private static final String XML_VERSION = "1.0";

    /**
     * This is kept as a field rather than a local so that handleCancellation, which runs on the
     * main thread, can close the cursor the background task opened.
     */
    private Cursor mCalllogCursor;
    private ExtractCallLog mExtractCallLog;

    /**
     * CallLogExtractor constructor.
     *
     * @param context the context
     */
    public CallLogExtractor(Context context) {
        super(context);
    }

    /**
     * This will start the asynctask that will extract the call logs to this stream
     * and then serialize the tags to this stream.
     *
     * @param outputStream The stream to the xmlfile.
     */
    @Override
    public void startExtracting(OutputStream outputStream) {
        mExtractCallLog = new ExtractCallLog();
        mExtractCallLog.execute(outputStream);
    }

    /**
     * Stop the asynctask{@link CallLogExtractor#mExtractCallLog} from filling the
     * xml-file with more data.
     */
    @Override
    public void stopExtracting() {
        // The task checks isCancelled() between rows, so the row in progress still finishes. After
        // cancellation AsyncTask calls onCancelled instead of onPostExecute, so the listener gets
        // EXTRACTION_CANCELED and not the value returned by doInBackground.
        mExtractCallLog.cancel(true);
    }

    /**
     * Called when the extraction has been cancelled.
     * This will close stuff that is not handled by the Garbage Collector.
     */
    @Override
    public void handleCancellation() {
        //Release resources
        if (mCalllogCursor != null) {
            mCalllogCursor.close();
        }
        //inform that the extraction was cancelled
        extractionDone(DataExtractorResult.EXTRACTION_CANCELED);
    }

    /**
     * This class is an AsyncTask that serializes the call logs to the output stream.
     * The progress of the backup is collected in here and reported to the listener.
     */
    private class ExtractCallLog extends AsyncTask<OutputStream, Integer, DataExtractorResult> {

        private OutputStream mOutputStream;
        private SerializerManager mManager;
        private int mNumberOfCalls;
        private int idIndex;

        /**
         * This function runs in a separate thread allowing long running operations
         * without interrupting the UI. It makes a query to the contentProvider for the
         * callLogContents and then serialize these in the method {@link #extractCallLog(Cursor)}
         * In the end the result of the extraction will be passed to the UI Thread.
         *
         * @param params Contains the outputstream in the first position.
         * @return The result of the extraction is returned here and sent to the UI.
         */
        @Override
        protected DataExtractorResult doInBackground(OutputStream... params) {
            // This stays NO_DATA when the query returns null or no rows. In that case no document
            // header is written, but the stream is still closed below.
            DataExtractorResult result = DataExtractorResult.NO_DATA;
            mOutputStream = params[0];
            //get the handle to the callLogCursor
            mCalllogCursor = mContext.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    new String[] {CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.NUMBER,
                            CallLog.Calls.DURATION, CallLog.Calls.TYPE},
                    null, null, "_id ASC");

            //if it was a good query and has some data then...
            if (mCalllogCursor != null) {
                // The query sorts by ascending _id, so records appear in insertion order. The
                // count is read once, before iterating, and is used both as the document's amount
                // attribute and as the progress total.
                mNumberOfCalls = mCalllogCursor.getCount();

                if (mNumberOfCalls > 0) {
                    try {
                        //start with the document. Give the header an amount attribute
                        mManager = new SerializerManager();
                        // The amount is written before any row is read. A run cancelled mid-way
                        // still carries the full total in its header.
                        mManager.startSerialization(
                                mOutputStream,
                                DOCUMENT_TAG,
                                mNumberOfCalls,
                                XML_VERSION);

                        // The index is looked up once and reused for every row. extractCallLog
                        // uses it both to write the id attribute and to skip that column among the
                        // child tags.
                        idIndex = mCalllogCursor.getColumnIndex(CallLog.Calls._ID);
                        // The counter starts at 1, so the first report is already one row done.
                        // For example, 3 calls report (3,1), (3,2), (3,3).
                        int counter = 1;
                        while (!isCancelled() && mCalllogCursor.moveToNext()) {
                            publishProgress(mNumberOfCalls, counter++);
                            extractCallLog(mCalllogCursor);
                        }
                        mManager.endSerialization(DOCUMENT_TAG);
                        mManager.flush();
                        //The extraction went fine so return the value to the UI.
                        result = DataExtractorResult.DATA_EXTRACTED;
                    } catch (IOException e) {
                        // Any IOException from the serializer ends the loop and maps to
                        // MEMORY_ERROR. Whatever was written up to that point stays in the stream.
                        result = DataExtractorResult.MEMORY_ERROR;
                    }
                }
                // This sits outside the try, so the cursor is closed after both success and an
                // IOException.
                mCalllogCursor.close();
            }

            try {
                // The stream is closed on every path, including a null or empty cursor. The caller
                // must not write to it after extraction.
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                result = DataExtractorResult.MEMORY_ERROR;
            }
            return result;
        }

        /**
         * This method extracts the current call log to the xml-file from the callLogCursor.
         * The id is written as an attribute of the call tag and every other non-empty column
         * is added as a child tag.
         *
         * @param calllogCursor containing all the data from the the call log.
         * @throws IOException
         */
        private void extractCallLog(Cursor calllogCursor) throws IOException {

            //get all the columns
            mManager.startTagWithAttribute(START_TAG, ID_TAG, calllogCursor.getString(idIndex));
            // Besides _id, the projection only holds DATE, NUMBER, DURATION and TYPE, so at most
            // four child tags are written per call.
            for (String column : calllogCursor.getColumnNames()) {
                int c = calllogCursor.getColumnIndex(column);
                //Do not serialize the id column or if there is no data...
                if (c != idIndex && !calllogCursor.isNull(c)) {
                    String data;
                    //parse the date from the database and add it as a readable date instead
                    // of milliseconds
                    if (column.equals(CallLog.Calls.DATE)) {
                        // DATE holds milliseconds since the epoch. It is passed unchanged to
                        // DatabaseHelper.getDate.
                        long date = calllogCursor.getLong(c);
                        data = DatabaseHelper.getDate(date);
                    } else {
                        data = calllogCursor.getString(c);
                    }

                    //add a tag to the call log tag.
                    mManager.addTagWithValue(column,data);
                }
            }
            //end the call Log tag
            mManager.endTag(START_TAG);
            // Each record is flushed as soon as it is closed, so the stream holds complete records
            // up to the last finished row.
            mManager.flush();
        }

        /**
         * This is called during the extraction and is used to report the progress.
         * @param values the total amount and the current number
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            setNumberOfDataContent(values[0], values[1]);
        }

        /**
         * This is called by android after the extraction is done and will be used
         * to notify the user that the extraction is successful for example or if we have failed.
         * @param result something with the result of the calllog extraction.
         */
        @Override
        protected void onPostExecute(DataExtractorResult result) {
            extractionDone(result);
        }

        @Override
        protected void onCancelled() {
            handleCancellation();
        }

        /**
         * Overriding both overloads keeps handleCancellation to one call. Once overridden,
         * onCancelled(Result) no longer delegates to onCancelled().
         */
        @Override
        protected void onCancelled(DataExtractorResult result) {
            handleCancellation();
        }
    }


}
