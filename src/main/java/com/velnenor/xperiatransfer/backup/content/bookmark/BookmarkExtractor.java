/*
 * Reads browser bookmarks from the platform bookmark provider in a background AsyncTask and writes
 * them as one XML document through SerializerManager. startExtracting creates the task and passes
 * it the output stream. doInBackground queries the provider and writes a single folder element
 * with an information/title header, followed by one bookmark element per row, publishing progress
 * as it goes. The cursor lives on the outer class so handleCancellation can close it when
 * stopExtracting cancels the task. Either the task's result or EXTRACTION_CANCELED reaches the
 * base class through extractionDone.
 */
package com.velnenor.xperiatransfer.backup.content.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Browser;

import com.velnenor.xperiatransfer.R;
import com.velnenor.xperiatransfer.backup.content.DataExtractor;
import com.velnenor.xperiatransfer.util.DatabaseHelper;
import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class handles extracting of the bookmarks by running the extraction as a
 * background task.
 */
public class BookmarkExtractor extends DataExtractor {

    private static final String XML_VERSION = "1.0";

    private static final String DOCUMENT_TAG = "bookmarks";

    private static final String START_TAG_TITLE = "title";

    private static final String START_TAG_FOLDER = "folder";

    private static final String START_TAG_BOOKMARK = "bookmark";

    private static final String START_TAG_INFORMATION = "information";

    /**
     * The task last started; stopExtracting cancels this instance, and each startExtracting call
     * replaces it.
     */
    private ExtractBookmarks mExtractBookmarks;

    /**
     * Kept on the outer class rather than in the task so handleCancellation can close it from the
     * cancellation callbacks.
     */
    private Cursor mBookmarkCursor;

    /**
     * An instance of this class is needed in order to start the extraction of
     * bookmarks.
     *
     * @param context The current context.
     */
    public BookmarkExtractor(Context context) {
        super(context);
    }

    @Override
    public void startExtracting(OutputStream outStream) {
        mExtractBookmarks = new ExtractBookmarks();
        // The stream arrives in doInBackground as params[0], and the task closes it there when it
        // finishes.
        mExtractBookmarks.execute(outStream);
    }

    @Override
    public void stopExtracting() {
        // cancel(true) may interrupt the worker thread. The row loop also checks isCancelled, and
        // the cancellation callbacks then call handleCancellation instead of onPostExecute.
        mExtractBookmarks.cancel(true);
    }

    @Override
    public void handleCancellation() {
        // The cursor is null if cancellation comes before the query ran or if the query returned
        // null.
        if (mBookmarkCursor != null) {
            mBookmarkCursor.close();
        }
        extractionDone(DataExtractorResult.EXTRACTION_CANCELED);
    }

    /**
     * This class is responsible for running the extraction in a background
     * task.
     */
    private class ExtractBookmarks extends AsyncTask<OutputStream, Integer, DataExtractorResult> {

        private SerializerManager mManager;

        private OutputStream mOutputStream;

        private int idIndex;

        private int mNumberOfBookmarks;

        @Override
        protected DataExtractorResult doInBackground(OutputStream... params) {
            // Stays NO_DATA when the query returns null or no rows; the stream is still closed
            // below.
            DataExtractorResult result = DataExtractorResult.NO_DATA;
            mOutputStream = params[0];
            // The bare column name used as the WHERE expression matches rows whose bookmark value
            // is non-zero, so rows with bookmark 0 or null are left out.
            String selection = "bookmark";
            mBookmarkCursor = mContext.getContentResolver().query(Browser.BOOKMARKS_URI,
                    new String[] {
                            "_id", "bookmark", "created", "date", "favicon", "title", "url",
                            "visits"
                    }, selection, null, null);
            if (mBookmarkCursor != null) {
                // Serves both as the item count given to startSerialization and as the progress
                // total.
                mNumberOfBookmarks = mBookmarkCursor.getCount();
                if (mNumberOfBookmarks > 0) {
                    try {
                        mManager = new SerializerManager();
                        // Starts at 1 so the first update already counts the row being written;
                        // with 3 rows the updates are (3,1), (3,2), (3,3).
                        int numberOfItemsProcessed = 1;
                        mManager.startSerialization(mOutputStream, DOCUMENT_TAG,
                                mNumberOfBookmarks, XML_VERSION);
                        mManager.startTag(START_TAG_FOLDER);
                        mManager.startTag(START_TAG_INFORMATION);
                        mManager.addTagWithValue(START_TAG_TITLE,
                                mContext.getString(R.string.app_name));
                        mManager.endTag(START_TAG_INFORMATION);
                        // Looked up once; extractBookmark uses it to write the id as an attribute
                        // and to skip that column among the child tags.
                        idIndex = mBookmarkCursor.getColumnIndex(Browser.BookmarkColumns._ID);
                        // Cancellation is checked only between rows. The closing tags are still
                        // written and the result is still set, but AsyncTask then delivers it to
                        // onCancelled instead.
                        while (!isCancelled() && mBookmarkCursor.moveToNext()) {
                            publishProgress(mNumberOfBookmarks, numberOfItemsProcessed++);
                            extractBookmark(mBookmarkCursor);
                        }
                        mManager.endTag(START_TAG_FOLDER);
                        mManager.endSerialization(DOCUMENT_TAG);
                        mManager.flush();
                        result = DataExtractorResult.DATA_EXTRACTED;
                    } catch (IOException e) {
                        // Any write failure maps to MEMORY_ERROR and leaves the document
                        // unfinished.
                        result = DataExtractorResult.MEMORY_ERROR;
                    }
                }
                // Runs after both success and IOException whenever a cursor was returned.
                mBookmarkCursor.close();
            }
            try {
                // Closed whether or not anything was written.
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed close overrides any earlier result, including DATA_EXTRACTED.
                result = DataExtractorResult.MEMORY_ERROR;
            }
            return result;
        }

        /**
         * Extract the bookmark data found in the bookmark cursor, using the
         * serializer manager.
         *
         * @param bookmarkCursor The cursor to extract the data from.
         * @throws IOException If writing to the serializer fails.
         */
        private void extractBookmark(Cursor bookmarkCursor) throws IOException {
            // Writes the row's id as an attribute, then each other non-null column as a child tag
            // named after the column; date columns go through DatabaseHelper.getDate and the
            // favicon blob through getB64String.
            mManager.startTagWithAttribute(START_TAG_BOOKMARK, ID_TAG,
                    bookmarkCursor.getString(idIndex));
            for (String key : bookmarkCursor.getColumnNames()) {
                int index = bookmarkCursor.getColumnIndex(key);
                // Null columns are omitted rather than written as empty tags.
                if (index != idIndex && !bookmarkCursor.isNull(index)) {
                    String value;
                    if (key.equals(Browser.BookmarkColumns.DATE)
                            || key.equals(Browser.BookmarkColumns.CREATED)) {
                        value = DatabaseHelper.getDate(bookmarkCursor.getLong(index));
                    } else if (key.equals(Browser.BookmarkColumns.FAVICON)) {
                        value = DatabaseHelper.getB64String(bookmarkCursor.getBlob(index));
                    } else {
                        value = bookmarkCursor.getString(index);
                    }
                    mManager.addTagWithValue(key, value);
                }
            }
            mManager.endTag(START_TAG_BOOKMARK);
            mManager.flush();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the total and values[1] the processed count, in the order passed to
            // publishProgress.
            setNumberOfDataContent(values[0], values[1]);
        }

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
            // Because this does not call super, the default forwarding to onCancelled() is
            // skipped, so handleCancellation runs only once.
            handleCancellation();
        }

    } // class ExtractBookmarks
}
