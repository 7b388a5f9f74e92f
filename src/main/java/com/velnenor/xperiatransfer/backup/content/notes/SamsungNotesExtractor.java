/*
 * Exports memos and post-it notes from two content providers into one XML document named notes.
 * startExtracting launches an AsyncTask whose doInBackground queries each provider only when this
 * app holds its read permission. It writes every memo row and then every post-it row, and reports
 * progress back to the main thread. The task always closes the output stream, then hands its
 * result to the base class through extractionDone. On cancellation, handleCancellation closes the
 * cursors and reports EXTRACTION_CANCELED. The two cursor fields are shared between the task and
 * handleCancellation.
 */
package com.velnenor.xperiatransfer.backup.content.notes;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.velnenor.xperiatransfer.backup.content.DataExtractor;
import com.velnenor.xperiatransfer.util.DatabaseHelper;
import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class extracts the notes data from a Samsung device.
 */
public class SamsungNotesExtractor extends DataExtractor {

    /**
     * Provider for memos; it is queried only when MEMO_PERMISSION is granted.
     */
    private final String SAMSUNG_MEMO_URI = "content://com.samsung.sec.android/memo/all";

    /**
     * Provider for post-its; it is queried only when POSTIT_PERMISSION is granted.
     */
    private final String SAMSUNG_POSTIT_URI = "content://com.sec.android.widgetapp.postit/postit";

    private static final String START_TAG_MEMO = "memo";

    private static final String START_TAG_POSTIT = "postit";

    private static final String DOCUMENT_TAG = "notes";

    private static final String XML_VERSION = "1.0";

    /**
     * Checked against this app's package before the query. Without it the matching cursor stays
     * null and that source counts as zero rows.
     */
    private static final String MEMO_PERMISSION = "com.sec.android.permission.READ_MEMO";

    private static final String POSTIT_PERMISSION = "com.sec.android.widgetapp.postit.permission.READ";

    /**
     * Kept as fields rather than locals so that handleCancellation can close them as well as the
     * background task.
     */
    private Cursor mMemosCursor;

    private Cursor mPostitsCursor;

    private ExtractNotes mExtractNotes;

    /**
     * Runs the queries and the XML writing off the main thread. The stream passed to execute is
     * written and then closed here, whatever the outcome.
     */
    class ExtractNotes extends AsyncTask<OutputStream, Integer, DataExtractorResult> {

        private SerializerManager mManager;

        private OutputStream mOutputStream;

        private int mNumberOfNotes;

        @Override
        protected DataExtractorResult doInBackground(OutputStream... params) {
            // Stays NO_DATA when neither source is readable or both are empty; the stream is still
            // closed below.
            DataExtractorResult result = DataExtractorResult.NO_DATA;
            mOutputStream = params[0];

            int numberOfMemos = 0;
            int numberOfPostits = 0;

            if(isPermissionGranted(MEMO_PERMISSION)) {
                mMemosCursor = mContext.getContentResolver().query(
                        Uri.parse(SAMSUNG_MEMO_URI), null, null, null, null);
            }
            if(isPermissionGranted(POSTIT_PERMISSION)) {
                mPostitsCursor = mContext.getContentResolver().query(
                        Uri.parse(SAMSUNG_POSTIT_URI), null, null, null, null);
            }

            // Find number of memos
            if(mMemosCursor != null) {
                numberOfMemos = mMemosCursor.getCount();
            }

            // Find number of post-its
            if(mPostitsCursor != null) {
                numberOfPostits = mPostitsCursor.getCount();
            }

            // This is the first total passed to startSerialization; for 3 memos and 2 post-its it
            // is 5.
            mNumberOfNotes = numberOfMemos + numberOfPostits;

            // Extract found data
            if(mNumberOfNotes > 0) {
                try {
                    mManager = new SerializerManager();
                    mManager.startSerialization(mOutputStream, DOCUMENT_TAG, mNumberOfNotes, XML_VERSION);

                    // A cursor is closed after its rows have been written, or below when it is
                    // empty or a write fails. Cancellation closes it through handleCancellation.
                    if (numberOfMemos > 0) {
                        // Memos are written before post-its, one memo element per row.
                        extractAllColumns(mMemosCursor, START_TAG_MEMO);
                        mMemosCursor.close();
                    }

                    if (numberOfPostits > 0) {
                        extractAllColumns(mPostitsCursor, START_TAG_POSTIT);
                        mPostitsCursor.close();
                    }

                    mManager.endSerialization(DOCUMENT_TAG);
                    mManager.flush();
                    // Also set when the row loop stopped early because of cancellation; a
                    // cancelled AsyncTask hands its result to onCancelled instead of
                    // onPostExecute.
                    result = DataExtractorResult.DATA_EXTRACTED;
                } catch (IOException e) {
                    // Any write failure from the serializer is reported as MEMORY_ERROR.
                    result = DataExtractorResult.MEMORY_ERROR;
                }
            }
            if (mMemosCursor != null) {
                mMemosCursor.close();
            }
            if (mPostitsCursor != null) {
                mPostitsCursor.close();
            }

            // The stream is closed on every path. A failure to close replaces any earlier result,
            // DATA_EXTRACTED included, with MEMORY_ERROR.
            try {
                mOutputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
                result = DataExtractorResult.MEMORY_ERROR;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread with the two values given to publishProgress: the running
            // total and the 1-based row counter of the current cursor.
            setNumberOfDataContent(values[0], values[1]);
        }

        @Override
        protected void onCancelled(DataExtractorResult result) {
            // Both cancellation callbacks lead to handleCancellation, which closes the cursors and
            // reports EXTRACTION_CANCELED.
            handleCancellation();
        }

        @Override
        protected void onCancelled() {
            handleCancellation();
        }

        @Override
        protected void onPostExecute(DataExtractorResult result) {
            // Reached only when the task was not cancelled; passes the result on to the base
            // class.
            extractionDone(result);
        }

        /**
         * Writes one startTag element per row with the _id value as its id attribute, plus one
         * child per other non-null column, named after that column. The cursor's count is added to
         * mNumberOfNotes first. With 3 memos and 2 post-its, memo progress therefore reads total 8
         * with counter 1 to 3, and post-it progress reads total 10 with counter 1 to 2.
         */
        private void extractAllColumns(Cursor cursor, String startTag) throws IOException {
            int cursorCount = cursor.getCount();
            int counter = 1;

            if(cursorCount > 0) {
                mNumberOfNotes = mNumberOfNotes + cursorCount;
                int idIndex = cursor.getColumnIndex("_id");

                // isCancelled is checked before each row, so cancellation stops at a row boundary
                // and the element for the current row is always closed.
                while(!isCancelled() && cursor.moveToNext()) {
                    publishProgress(mNumberOfNotes, counter++);

                    // Start tag for note with data
                    mManager.startTagWithAttribute(startTag, "id", cursor.getString(idIndex));

                    for (String columnName : cursor.getColumnNames()) {
                        int columnIndex = cursor.getColumnIndex(columnName);
                        // Avoid adding id column which is already shown as attribute
                        // Skip data that is null
                        if(columnIndex != idIndex && !cursor.isNull(columnIndex)) {
                            String data;

                            // create_t and modify_t are read as longs and formatted with
                            // DatabaseHelper.getDate; every other column is written as its string
                            // value.
                            if (columnName.equals("create_t")
                                || columnName.equals("modify_t")) {
                                long date = cursor.getLong(columnIndex);
                                data = DatabaseHelper.getDate(date);
                            } else {
                                data = cursor.getString(columnIndex);
                            }

                            mManager.addTagWithValue(columnName, data);
                        }
                    }
                    mManager.endTag(startTag);
                }
            }
        }

        private boolean isPermissionGranted(String permission) {
            PackageManager packageManager = mContext.getPackageManager();
            return PackageManager.PERMISSION_GRANTED == packageManager.checkPermission(permission, mContext.getPackageName());
        }
    }

    public SamsungNotesExtractor(Context context) {
        super(context);
    }

    @Override
    public void startExtracting(OutputStream outputStream) {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        mExtractNotes = new ExtractNotes();
        mExtractNotes.execute(outputStream);
    }

    @Override
    public void stopExtracting() {
        // cancel(true) may interrupt the background thread; the row loop also ends through
        // isCancelled.
        mExtractNotes.cancel(true);
    }

    @Override
    public void handleCancellation() {
        if (mMemosCursor != null) {
            mMemosCursor.close();
        }

        if (mPostitsCursor != null) {
            mPostitsCursor.close();
        }

        // Reports EXTRACTION_CANCELED through the base class.
        extractionDone(DataExtractorResult.EXTRACTION_CANCELED);
    }
}
