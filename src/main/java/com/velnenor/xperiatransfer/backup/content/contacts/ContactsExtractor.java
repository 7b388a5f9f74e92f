/*
 * Writes every raw contact chosen by a subclass into an XML document of vCards, running on a
 * background AsyncTask. startExtracting creates the task, which calls fetchRawContactsCursor to
 * fill mRawContactsCursor. For each raw row, the task looks up the aggregate contact by
 * CONTACT_ID, reads that contact's vCard text through its lookup key, parses it and writes it as
 * an xCard element under a vCards root. Progress goes to setNumberOfDataContent and the final
 * result goes to extractionDone. On cancellation, the open cursors are closed and
 * EXTRACTION_CANCELED is reported.
 */
package com.velnenor.xperiatransfer.backup.content.contacts;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.velnenor.xperiatransfer.backup.content.DataExtractor;
import com.velnenor.xperiatransfer.backup.content.contacts.vcard.VCard;
import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Extractor of contact information.
 */
public abstract class ContactsExtractor extends DataExtractor {
    /**
     * Protected so that subclass raw contact queries return rows in ascending id order.
     */
    protected static final String RAW_CONTACTS_ORDER = ContactsContract.RawContacts._ID + " ASC";

    private static final String CONTACTS_ORDER = ContactsContract.Contacts._ID + " ASC";

    private static final String DOCUMENT_TAG = "vCards";
    private static final String START_TAG = "vCard";
    private static final String XML_VERSION = "1.0";
    private static final int BUFFER = 4096;

    /**
     * Subclasses query with these columns, but this class reads only CONTACT_ID.
     */
    protected final String[] RAW_CONTACTS_PROJECTION = new String[] {
        ContactsContract.RawContacts._ID,
        ContactsContract.RawContacts.CONTACT_ID,
        ContactsContract.RawContacts.ACCOUNT_NAME,
        ContactsContract.RawContacts.ACCOUNT_TYPE,
    };

    /**
     * Null asks the provider for every column, which includes the LOOKUP_KEY read later.
     */
    private final String[]  CONTACTS_PROJECTION = null;

    /**
     * Must be set by fetchRawContactsCursor; it is closed either by the task or by
     * handleCancellation.
     */
    protected Cursor mRawContactsCursor;
    private Cursor mContactCursor;

    private ExtractContacts mExtractContacts;


    /**
     * Constructor.
     * @param context Context
     */
    public ContactsExtractor(final Context context) {
        super(context);
    }

    /**
     * Fetching the raw contact cursor.
     */
    public abstract void fetchRawContactsCursor();

    @Override
    public void startExtracting(final OutputStream outputStream) {
        // A new task is created on each call because an AsyncTask instance can run only once.
        mExtractContacts = new ExtractContacts();
        mExtractContacts.execute(outputStream);
    }

    @Override
    public void stopExtracting() {
        // After cancel, both read loops stop at their next isCancelled check, and onCancelled runs
        // instead of onPostExecute.
        mExtractContacts.cancel(true);
    }

    @Override
    public void handleCancellation() {
        if (mRawContactsCursor != null) {
            mRawContactsCursor.close();
        }

        if (mContactCursor != null) {
            mContactCursor.close();
        }

        extractionDone(DataExtractorResult.EXTRACTION_CANCELED);
    }

    private class ExtractContacts extends AsyncTask<OutputStream, Integer, DataExtractorResult> {
        private int mNumberOfContacts;
        private OutputStream mOutputStream;
        private SerializerManager mManager;

        private int contactIdIndex;

        @Override
        protected DataExtractorResult doInBackground(final OutputStream... params) {
            // The result stays NO_DATA when the cursor is null or has zero rows.
            DataExtractorResult result = DataExtractorResult.NO_DATA;
            mOutputStream = params[0];

            fetchRawContactsCursor();

            if (mRawContactsCursor != null) {
                // The row count serves both as the total for progress reports and as the size
                // passed to the serializer.
                mNumberOfContacts = mRawContactsCursor.getCount();
                if (mNumberOfContacts > 0) {
                    try {
                        int counter = 1;
                        mManager = new SerializerManager();
                        mManager.startSerialization(mOutputStream, DOCUMENT_TAG,
                                mNumberOfContacts, XML_VERSION);

                        contactIdIndex = mRawContactsCursor.getColumnIndex(
                                ContactsContract.RawContacts.CONTACT_ID);

                        while (!isCancelled() && mRawContactsCursor.moveToNext()) {

                            // Reaches the listener on the main thread. For 3 rows it reports
                            // (3,1), (3,2), (3,3).
                            publishProgress(mNumberOfContacts, counter++);
                            String contactId = mRawContactsCursor.getString(contactIdIndex);

                            // Several raw contacts of the same aggregate contact each write their
                            // own vCard element with the same id.
                            extractContact(contactId);
                        }
                        mManager.endSerialization(DOCUMENT_TAG);
                        mManager.flush();

                        // This is reached even after a cancellation, but in that case onCancelled
                        // receives the result, not onPostExecute.
                        result = DataExtractorResult.DATA_EXTRACTED;
                    } catch (IOException e) {
                        // Any serialization IOException is reported as MEMORY_ERROR.
                        result = DataExtractorResult.MEMORY_ERROR;
                    }
                }

                mRawContactsCursor.close();
            }
            try {
                // The stream is closed on every path, including NO_DATA; a failure to close
                // replaces the result with MEMORY_ERROR.
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                result = DataExtractorResult.MEMORY_ERROR;
            }

            return result;
        }

        private void extractContact(final String contactId) throws IOException {
            String[] selectionArgs = new String[] {
                contactId,
            };

            // The filter is on the contact primary key, so at most one row is returned.
            mContactCursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    CONTACTS_PROJECTION, ContactsContract.Contacts._ID + " = ? ", selectionArgs,
                    CONTACTS_ORDER);

            if (mContactCursor != null) {

                int lookupKeyIndex = mContactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

                try {
                    while (!isCancelled() && mContactCursor.moveToNext()) {

                        // The element's id attribute is the aggregate contact id, not the raw
                        // contact id.
                        mManager.startTagWithAttribute(START_TAG, "id", contactId);

                        String lookUpKey = mContactCursor.getString(lookupKeyIndex);

                        VCard vcard = new VCard(extractVcardInfo(lookUpKey));
                        vcard.parseProperties();

                        vcard.serializeAsXcard(mManager);
                        mManager.endTag(START_TAG);
                    }
                } finally {
                    // The finally block closes the cursor even when parsing or serialization
                    // throws.
                    mContactCursor.close();
                }
            }
            mManager.flush();
        }

        private String extractVcardInfo(final String lookUpKey) {
            // The method returns this empty string when the vCard cannot be opened or read,
            // because those errors are only logged.
            String vcardInfo = "";
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookUpKey);

            try {
                AssetFileDescriptor file = mContext.getContentResolver().
                        openAssetFileDescriptor(uri, "r");
                FileInputStream fileInputStream = file.createInputStream();
                try {
                    // Read to the end: the declared length may be unknown, and a read call may
                    // return fewer bytes than asked for.
                    ByteArrayOutputStream vcard = new ByteArrayOutputStream();
                    byte[] buffer = new byte[BUFFER];
                    int count;
                    while ((count = fileInputStream.read(buffer)) != -1) {
                        vcard.write(buffer, 0, count);
                    }
                    // The bytes are decoded with the platform default charset.
                    vcardInfo = new String(vcard.toByteArray());
                } finally {
                    fileInputStream.close();
                    file.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return vcardInfo;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            // values[0] is the total number of rows and values[1] is the 1-based current row.
            setNumberOfDataContent(values[0], values[1]);
        }

        @Override
        protected void onPostExecute(final DataExtractorResult result) {
            extractionDone(result);
        }

        @Override
        protected void onCancelled() {
            // Both onCancelled overloads route to handleCancellation, whichever one the platform
            // invokes.
            handleCancellation();
        }

        @Override
        protected void onCancelled(final DataExtractorResult result) {
            handleCancellation();
        }
    }
}
