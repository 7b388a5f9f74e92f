/*
 * Extracts browser bookmarks through the browser content provider URI, keeping folder structure
 * when the provider exposes a folder column. getNbrOfBookmarks first counts non-folder rows to
 * size the document and the progress. With folders, each folder row becomes a folder element
 * holding an information child built from its columns, followed by the bookmarks queried from that
 * folder's sub-URI. Without folders, one synthetic folder titled with the app name wraps all
 * bookmark rows. Both cursors are fields of the outer class so handleCancellation can close them
 * after stopExtracting cancels the task.
 */
package com.velnenor.xperiatransfer.backup.content.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.velnenor.xperiatransfer.R;
import com.velnenor.xperiatransfer.backup.content.DataExtractor;
import com.velnenor.xperiatransfer.util.DatabaseHelper;
import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Extract bookmarks, including their folders where available, for Sdk version 14.
 */
public class BookmarkExtractorSdk14 extends DataExtractor {

    private static final String XML_VERSION = "1.0";

    private static final String DOCUMENT_TAG = "bookmarks";

    private static final String START_TAG_TITLE = "title";

    private static final String START_TAG_FOLDER = "folder";

    private static final String START_TAG_BOOKMARK = "bookmark";

    private static final String START_TAG_INFORMATION = "information";

    private ExtractBookmarks mExtractBookmarks;

    /**
     * Opened only in the folder branch; it iterates the folder rows.
     */
    private Cursor mBookmarkFolderCursor;

    /**
     * Reassigned for each folder, and the previous folder's cursor is closed first.
     */
    private Cursor mBookmarkCursor;

    /**
     * Folder contents are addressed by appending /folder/ and the folder id to this URI.
     */
    private static final String BOOKMARK_URI = "content://com.android.browser/bookmarks";

    /**
     * An instance of this class is needed in order to start the extraction of
     * bookmarks.
     *
     * @param context The current context.
     */
    public BookmarkExtractorSdk14(Context context) {
        super(context);
    }

    @Override
    public void startExtracting(OutputStream outStream) {
        mExtractBookmarks = new ExtractBookmarks();
        mExtractBookmarks.execute(outStream);
    }

    @Override
    public void stopExtracting() {
        mExtractBookmarks.cancel(true);
    }

    @Override
    public void handleCancellation() {
        // Either cursor may still be null if cancellation comes before it was opened.
        if (mBookmarkFolderCursor != null) {
            mBookmarkFolderCursor.close();
        }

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

        private OutputStream mOutputStream;

        private SerializerManager mManager;

        private int mNumberOfBookmarks;

        /**
         * Reset each time a bookmark cursor is opened; extractBookmark reads it for the id
         * attribute and to skip that column.
         */
        private int bookmarkIdIndex;

        /**
         * Index of _id in the folder cursor; extractFolderInformation excludes that column from
         * the information tags.
         */
        private int folderIdIndex;

        @Override
        protected DataExtractorResult doInBackground(OutputStream... params) {
            DataExtractorResult result = DataExtractorResult.NO_DATA;
            mOutputStream = params[0];

            // Get total number of bookamrks
            mNumberOfBookmarks = getNbrOfBookmarks();
            // The count covers only rows with folder == 0. If it is zero, no further query runs
            // and NO_DATA is returned after the stream is closed.
            if (mNumberOfBookmarks > 0) {
                try {
                    mManager = new SerializerManager();
                    int numberOfItemsProcessed = 1;
                    mManager.startSerialization(mOutputStream, DOCUMENT_TAG, mNumberOfBookmarks,
                            XML_VERSION);

                    String uri;
                    // A null projection returns every column. The selection "folder" keeps rows
                    // whose folder value is non-zero, meaning folder rows.
                    mBookmarkFolderCursor = mContext.getContentResolver().query(
                            Uri.parse(BOOKMARK_URI), null, "folder", null,
                            null);

                    // The presence of the column in the result chooses the branch, whether or not
                    // any folder rows matched.
                    boolean hasFolderColumn = mBookmarkFolderCursor
                            .getColumnIndex("folder") != -1;
                    if (hasFolderColumn) {
                        folderIdIndex = mBookmarkFolderCursor
                                .getColumnIndex("_id");
                        while (!isCancelled() && mBookmarkFolderCursor.moveToNext()) {
                            String folderId = mBookmarkFolderCursor.getString(folderIdIndex);
                            mManager.startTagWithAttribute(START_TAG_FOLDER, "id", folderId);
                            extractFolderInformation(mBookmarkFolderCursor);

                            uri = BOOKMARK_URI + "/folder/" + folderId;
                            // Only non-folder rows are written inside a folder. Folder rows are
                            // covered by the outer loop, which writes each as its own folder
                            // element.
                            String selection = "folder == 0";
                            if (mBookmarkCursor != null) {
                                mBookmarkCursor.close();
                            }
                            mBookmarkCursor = mContext.getContentResolver().query(Uri.parse(uri),
                                    null, selection, null, null);
                            bookmarkIdIndex = mBookmarkCursor.getColumnIndex("_id");

                            while (!isCancelled() && mBookmarkCursor.moveToNext()) {
                                // The counter is not reset per folder, so progress runs against
                                // the overall total; folders holding 2 and 3 bookmarks report 1
                                // through 5.
                                publishProgress(mNumberOfBookmarks, numberOfItemsProcessed++);
                                extractBookmark(mBookmarkCursor);
                            }
                            // Written even after cancellation inside a folder, so the element
                            // stays closed; the outer loop then stops at its next check.
                            mManager.endTag(START_TAG_FOLDER);
                        }
                    } else {
                        // model does not support folders so just read
                        // the content!
                        uri = BOOKMARK_URI;
                        String selection = "bookmark";
                        mBookmarkCursor = mContext.getContentResolver().query(Uri.parse(uri), null,
                                selection, null, null);

                        // Without folder support, all bookmarks go into one synthetic folder named
                        // after the app.
                        mManager.startTag(START_TAG_FOLDER);
                        mManager.startTag(START_TAG_INFORMATION);
                        mManager.addTagWithValue(START_TAG_TITLE,
                                mContext.getString(R.string.app_name));
                        mManager.endTag(START_TAG_INFORMATION);

                        bookmarkIdIndex = mBookmarkCursor
                                .getColumnIndex("_id");

                        while (!isCancelled() && mBookmarkCursor.moveToNext()) {
                            publishProgress(mNumberOfBookmarks, numberOfItemsProcessed++);
                            extractBookmark(mBookmarkCursor);
                        }
                        mManager.endTag(START_TAG_FOLDER);
                    }

                    mManager.endSerialization(DOCUMENT_TAG);
                    mManager.flush();
                    // Set even when the loops stopped on cancellation; AsyncTask then hands the
                    // result to onCancelled.
                    result = DataExtractorResult.DATA_EXTRACTED;
                } catch (IOException e) {
                    result = DataExtractorResult.MEMORY_ERROR;
                }
            }

            // Cleans up after both success and IOException; in the folder branch this closes the
            // last folder's bookmark cursor.
            if (mBookmarkFolderCursor != null) {
                mBookmarkFolderCursor.close();
            }
            // Also null when getNbrOfBookmarks returned zero, since no cursor was then opened.
            if (mBookmarkCursor != null) {
                mBookmarkCursor.close();
            }

            try {
                // Closed whether or not anything was written, and a failed close overrides the
                // earlier result.
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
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
            // Uses bookmarkIdIndex from the cursor currently being iterated, which doInBackground
            // sets after each query.
            mManager.startTagWithAttribute(START_TAG_BOOKMARK, "id",
                    bookmarkCursor.getString(bookmarkIdIndex));
            String value;
            for (String name : bookmarkCursor.getColumnNames()) {
                int index = bookmarkCursor.getColumnIndex(name);
                if (index != bookmarkIdIndex && !bookmarkCursor.isNull(index)) {
                    // created and modified hold long timestamps that are converted by
                    // DatabaseHelper.getDate.
                    if (name.equals("created")
                            || name.equals("modified")) {
                        value = DatabaseHelper.getDate(bookmarkCursor.getLong(index));
                    } else if (name.equals("favicon")
                            || name.equals("touch_icon")
                            || name.equals("thumbnail")) {
                        // Image columns are read as blobs and written as base64 strings.
                        value = DatabaseHelper.getB64String(bookmarkCursor.getBlob(index));
                    } else {
                        value = bookmarkCursor.getString(index);
                    }
                    mManager.addTagWithValue(name, value);
                }
            }
            mManager.endTag(START_TAG_BOOKMARK);
            mManager.flush();
        }

        /**
         * Writes one information element with every non-null column of the current folder row
         * except _id, converting created and modified through DatabaseHelper.getDate and writing
         * the rest as strings.
         */
        private void extractFolderInformation(Cursor bookmarkCursor)
                throws IOException {
            mManager.startTag(START_TAG_INFORMATION);
            String value;
            for (String name : bookmarkCursor.getColumnNames()) {
                int index = bookmarkCursor.getColumnIndex(name);
                if (index != folderIdIndex && !bookmarkCursor.isNull(index)) {
                    if (name.equals("modified")
                            || name.equals("created")) {
                        value = DatabaseHelper.getDate(bookmarkCursor.getLong(index));
                    } else {
                        value = bookmarkCursor.getString(index);
                    }
                    mManager.addTagWithValue(name, value);
                }
            }
            mManager.endTag(START_TAG_INFORMATION);
            mManager.flush();
        }

        /**
         * A one-column projection is enough because only the row count is used; it returns 0 when
         * the query yields null, which makes doInBackground skip all serialization.
         */
        private int getNbrOfBookmarks() {
            int nbrOfBookmarks = 0;
            Cursor c = mContext.getContentResolver().query(Uri.parse(BOOKMARK_URI),
                    new String[] {
                        "_id"
                    }, "folder == 0", null, null);
            if (c != null) {
                nbrOfBookmarks = c.getCount();
                c.close();
            }
            return nbrOfBookmarks;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the total and values[1] the processed count, as passed to
            // publishProgress.
            setNumberOfDataContent(values[0], values[1]);
        }

        @Override
        protected void onPostExecute(DataExtractorResult result) {
            // Runs only when the task was not cancelled.
            extractionDone(result);
        }

        @Override
        protected void onCancelled() {
            handleCancellation();
        }

        @Override
        protected void onCancelled(DataExtractorResult result) {
            // Not calling super keeps the default forwarding to onCancelled() from running
            // handleCancellation a second time.
            handleCancellation();
        }

    } // class ExtractBookmarks
}
