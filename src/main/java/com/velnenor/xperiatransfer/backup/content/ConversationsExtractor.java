package com.velnenor.xperiatransfer.backup.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.velnenor.xperiatransfer.backup.content.mms.AttachmentHandler;
import com.velnenor.xperiatransfer.util.DatabaseHelper;
import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class extracts the conversations from the device memory when startExtracting() is called
 * with the backup file as a stream. An AsyncTask extracts the conversations on another thread
 * than the main thread and therefore this call is non blocking.
 * <p>
 * The progress is reported for every extracted conversation and the result of the extraction
 * is passed to the main thread when it is done or cancelled.
 */
public class ConversationsExtractor extends DataExtractor {

    private static final String START_TAG_SMS = "sms";
    private static final String START_TAG_MMS = "mms";
    private static final String CONVERSATION_TAG = "conversation";
    private static final String DOCUMENT_TAG = "conversations";
    private static final String ADDRESS_ID = "address";
    private static final String TYPE_ID = "type";
    private static final String COLUMN_THREAD_ID = "thread_id";
    public static String CIPHER_KEY = "3f8a61c2";

    /**
     * This version string goes into the document header and differs from the call log document's
     * "1.0".
     */
    private static final String XML_VERSION = "1.1";

    private String content_uri = "content://mms-sms/conversations";
    /**
     * The trailing "/" form is the primary query. The "?simple=true" form is used only when that
     * query throws NullPointerException.
     */
    private final Uri conversation_uri = Uri.parse(content_uri + "/");
    private final Uri alternative_conversation_uri = Uri.parse(content_uri + "?simple=true");
    private final Uri mms_uri = Uri.parse("content://mms");
    private final Uri sms_uri = Uri.parse("content://sms");
    /**
     * The fallback asks for every column because it reads _id, not thread_id, from the result.
     */
    private final String[] ALTERNATE_PROJECTION = {"*"};
    /**
     * All cursors are fields so handleCancellation can close whichever one is open when the task
     * is cancelled.
     */
    private Cursor mQuery;
    private Cursor mSmsCursor;
    private Cursor mMmsCursor;
    private Cursor mAttachmentsCursor;

    private ExtractConversations mExtractConversations;

    /**
     * ConversationsExtraction constructor.
     *
     * @param context the context
     */
    public ConversationsExtractor(Context context) {
        super(context);
    }

    /**
     * This will start the AsyncTask that will extract the conversations to this stream
     * and then serialize the tags to this stream.
     *
     * @param outputStream The stream to the xml-file.
     */
    @Override
    public void startExtracting(OutputStream outputStream) {
        mExtractConversations = new ExtractConversations();
        mExtractConversations.execute(outputStream);
    }

    /**
     * Stop the AsyncTask {@link ConversationsExtractor#mExtractConversations} from filling the
     * xml-file with more data.
     */
    @Override
    public void stopExtracting() {
        mExtractConversations.cancel(true);
    }

    /**
     * Called when the extraction has been cancelled.
     * This will close stuff that is not handled by the Garbage Collector.
     */
    @Override
    public void handleCancellation() {
        //Release resources
        if (mQuery != null) {
            mQuery.close();
        }
        if (mSmsCursor != null) {
            mSmsCursor.close();
        }
        if (mMmsCursor != null) {
            mMmsCursor.close();
        }
        if (mAttachmentsCursor != null) {
            mAttachmentsCursor.close();
        }
        //inform that the extraction was cancelled
        extractionDone(DataExtractorResult.EXTRACTION_CANCELED);
    }

    /**
     * This class is an AsyncTask that serializes the conversations to the output stream.
     * The progress of the extraction is collected in here and reported to the listener.
     * <p>
     * This will perform the following in this order:
     * First get the conversations, and then for each of those conversations, get the thread_ids
     * then for each of the thread_ids get the messages belonging to them (sms or mms) and then
     * extract that data.
     */
    class ExtractConversations extends AsyncTask<OutputStream, Integer, DataExtractorResult> {

        private OutputStream mOutputStream;
        private ContentResolver mContentResolver;
        private SerializerManager mManager;

        /**
         * This function runs in a separate thread allowing long running operations
         * without interrupting the UI. It makes a query to the contentProvider for the
         * conversation thread_id's and then serializes every conversation in the method
         * {@link #extractConversation(String)}. In the end the result of the extraction
         * will be passed to the UI Thread.
         *
         * @param params Contains the outputstream in the first position.
         * @return The result of the extraction is returned here and sent to the UI.
         */
        @Override
        protected DataExtractorResult doInBackground(OutputStream... params) {
            DataExtractorResult result = DataExtractorResult.NO_DATA;
            mOutputStream = params[0];
            mContentResolver = mContext.getContentResolver();

            // This also assigns mQuery. It returns -1 when the cursor is null or the id column is
            // absent.
            int id_column = getConversationsQuery();

            if (mQuery != null) {
                int numberOfConversations = mQuery.getCount();
                if (numberOfConversations > 0) {
                    try {
                        //start with the document
                        mManager = new SerializerManager();
                        mManager.startSerialization(
                                mOutputStream,
                                DOCUMENT_TAG,
                                numberOfConversations,
                                XML_VERSION);

                        // Progress counts conversations, not messages. For example, 4 threads
                        // report (4,1) through (4,4).
                        int counter = 1;
                        while (!isCancelled() && mQuery.moveToNext()) {
                            publishProgress(numberOfConversations, counter++);
                            // The value in id_column is used as the thread id for both the sms and
                            // mms queries.
                            extractConversation(mQuery.getString(id_column));
                        }
                        mManager.endSerialization(DOCUMENT_TAG);
                        mManager.flush();
                        //The extraction went fine so return the value to the UI.
                        result = DataExtractorResult.DATA_EXTRACTED;
                    } catch (IOException e) {
                        // An IOException from any message, address or attachment write ends the
                        // whole document with MEMORY_ERROR.
                        result = DataExtractorResult.MEMORY_ERROR;
                    }
                }

                // This is outside the try, so the conversation cursor is closed after both success
                // and an IOException.
                mQuery.close();

            }

            try {
                // The stream is closed on every path, including when no conversations are found.
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                result = DataExtractorResult.MEMORY_ERROR;
            }
            return result;
        }

        /**
         * This method extracts the messages belonging to this thread_id to the xml-file. The
         * messages are either of type sms or mms. The column names is used as tag names in the
         * xml-file and also the data as tag values. The messages are stored in conversation
         * tags, so for every thread_id this method is called, a new conversation tag is created
         * to store its messages.
         *
         * @param thread_id to extract
         * @throws IOException
         */
        private void extractConversation(String thread_id) throws IOException {
            //get the sms cursor with thread ids for the sms list
            mSmsCursor = mContentResolver.query(
                    sms_uri,
                    null, COLUMN_THREAD_ID + " = ? ",
                    new String[]{thread_id},
                    null);

            //get the mms cursors with thread ids for the mms list
            mMmsCursor = mContentResolver.query(
                    mms_uri,
                    null, COLUMN_THREAD_ID + " = ? " ,
                    new String[]{thread_id},
                    null);

            // The count attribute is the sum of both providers' rows for this thread. For example,
            // 3 sms and 2 mms give count="5".
            int numberOfMessages = 0;
            int numberOfSms = 0;
            int numberOfMms = 0;

            if (mSmsCursor != null) {
                numberOfSms = mSmsCursor.getCount();
            }
            if (mMmsCursor != null) {
                numberOfMms = mMmsCursor.getCount();
            }
            numberOfMessages = numberOfSms + numberOfMms;

            String totalAmount = Integer.toString(numberOfMessages);

            // The conversation tag is opened even when both counts are zero, which yields an empty
            // element with count="0".
            mManager.startTagWithAttribute(CONVERSATION_TAG, "count", totalAmount);

            try {
                // All sms are written before all mms. The two kinds are not merged by date.
                if (numberOfSms > 0) {
                    extractMessagesInConversation(mSmsCursor, false);
                }

                if (numberOfMms > 0) {
                    extractMessagesInConversation(mMmsCursor, true);
                }
            } finally {
                // Closed also when empty or when a write fails.
                if (mSmsCursor != null) {
                    mSmsCursor.close();
                }
                if (mMmsCursor != null) {
                    mMmsCursor.close();
                }
            }

            mManager.endTag(CONVERSATION_TAG);
            mManager.flush();
        }

        /**
         * This is an intermediate method that extract the messages using the Serializermanager.
         * In some messages there is no data for a column and therefore those are skipped among with
         * the id column.
         *
         * @param cursor the messages to extract
         * @param mms true if the cursor holds mms messages, false for sms
         * @throws IOException
         */
        private void extractMessagesInConversation(
                Cursor cursor, boolean mms) throws IOException {

            String startTag = mms ? START_TAG_MMS : START_TAG_SMS;

            // ID_COLUMN is "_id". It is written as the id attribute and excluded from the child
            // tags.
            int idColumn = cursor.getColumnIndex(ID_COLUMN);
            while (!isCancelled() && cursor.moveToNext()) {
                //get all the columns
                String id = cursor.getString(idColumn);
                mManager.startTagWithAttribute(startTag, ID_TAG, id);
                for (String column : cursor.getColumnNames()) {
                    int c = cursor.getColumnIndex(column);
                    //Do not serialize the id column of the message or if there is no data...
                    if (c != idColumn && !cursor.isNull(c)) {
                        String data;
                        //parse the date from the database and add it as a readable date instead
                        // of milliseconds
                        if (column.equals("date") ||
                                column.equals("sequence_time")) {
                            long date = cursor.getLong(c);
                            // mms's date is not in ms, so need to convert it
                            date = mms ? date * 1000 : date;
                            data = DatabaseHelper.getDate(date);
                        } else {
                            data = cursor.getString(c);
                        }

                        // add a tag to the conversations tag with the column name and data
                        mManager.addTagWithValue(column, data);
                    }
                }
                // Address and attachment tags are nested inside the current mms element, so they
                // must be written before its end tag.
                if (mms) {
                    extractAddress(id);
                    extractMmsAttachments(id);
                }

                mManager.endTag(startTag);
            }
        }

        /**
         * This method extracts the mms address tags and their information and serialize those to
         * the xml-file.
         *
         * @param mid message id of the mms
         * @throws IOException
         */
        private void extractAddress(String mid) throws IOException {
            // only the sender (137) and recipient (151) addresses of the mms are extracted
            Uri.Builder specifiedUri = mms_uri.buildUpon();
            specifiedUri.appendPath(String.valueOf(mid)).appendPath("addr");
            Cursor cursor = mContentResolver.query(
                    specifiedUri.build(),
                    new String[]{
                            ADDRESS_ID,
                            TYPE_ID
                    },
                    TYPE_ID+"= ? OR "+TYPE_ID+" = ?",
                    new String[]{
                            "137",
                            "151"
                    },
                    null);

            if (cursor != null) {
                try {
                    while (!isCancelled() && cursor.moveToNext()) {
                        // Each row becomes an address tag whose attribute is the type code and
                        // whose value is the address.
                        mManager.addTagWithAttributeAndValue(
                                ADDRESS_ID,
                                TYPE_ID,
                                cursor.getString(cursor.getColumnIndex(TYPE_ID)),
                                cursor.getString(cursor.getColumnIndex(ADDRESS_ID)));
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * This method extracts the mms attachments and its information and the attachment itself
         * to a file and serialize these parameters using the serializerManager.
         *
         * @param _id Message id of the mms, which is a foreign key in the mms_attachments table
         * @throws IOException is thrown if writing object to {@link SerializerManager} fails
         */
        private void extractMmsAttachments(String _id) throws IOException {

            // Get all parts (mms attachments) for current mms in variable cursor:
            mAttachmentsCursor = mContentResolver.query(Uri.parse("content://mms/part/"),
                    null,
                    "mid = ? ",
                    new String[]{_id},
                    null);

            if (mAttachmentsCursor != null) {
                // The handler writes through the same SerializerManager, so its output lands
                // inside the current mms element.
                AttachmentHandler attachmentHandler = new AttachmentHandler(mContentResolver,
                        mManager);

                try {
                    while (!isCancelled() && mAttachmentsCursor.moveToNext()) {
                        attachmentHandler.extract(mAttachmentsCursor);
                    }
                } finally {
                    mAttachmentsCursor.close();
                }
            }
        }

        /**
         * Queries the conversations from the default content://mms-sms/ provider.
         * If the default query throws a NullPointerException then the alternative
         * provider uri is queried with a simple projection.
         *
         * @return the id_column from the cursor.
         */
        private int getConversationsQuery() {
            //initialize the id_column
            int id_column = -1;
            // get the conversations with the thread_ids.
            // This is the conversations list which contains and describe the
            // conversations that have the same thread ids.
            // These contents are dependent on the content://mms-sms/ provider.
            try {
                // Only NullPointerException triggers the fallback. Any other exception from this
                // query propagates out of doInBackground.
                mQuery = mContentResolver.query(conversation_uri,
                        null,
                        null,
                        null,
                        null);
                if (mQuery != null) {
                    id_column = mQuery.getColumnIndex(COLUMN_THREAD_ID);
                }
            } catch (NullPointerException exception) {
                //this query should not be complex. It is just for using its contents.
                mQuery = mContentResolver.query(alternative_conversation_uri,
                        ALTERNATE_PROJECTION, null, null, null);
                if (mQuery != null) {
                    // In the fallback, _id is read as the thread key instead of thread_id.
                    id_column = mQuery.getColumnIndex(ID_COLUMN);
                }
            }
            return id_column;
        }

        /**
         * This is called during the extraction and is used to report the progress.
         *
         * @param values the total amount and the current number
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            setNumberOfDataContent(values[0], values[1]);
        }

        /**
         * This is called by android after the extraction is done and will be used
         * to notify the user that the extraction is successful for example or if we have failed.
         *
         * @param result something with the result of the extraction.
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
    }
}
