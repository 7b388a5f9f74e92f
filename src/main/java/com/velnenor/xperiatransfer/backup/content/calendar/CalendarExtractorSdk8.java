/*
 * Writes the events of one local calendar as an XML document to an output stream, on a background
 * AsyncTask. Subclasses supply the calendar IDs through getLocalCalendarId. The task queries the
 * events of the first ID and writes one event element per row, with its columns as child tags. It
 * nests reminder and attendee elements when the matching flag column is 1. Progress goes out
 * through setNumberOfDataContent and the result through extractionDone. Cursors live in fields so
 * that handleCancellation can close whichever ones are open before it reports cancellation.
 */
package com.velnenor.xperiatransfer.backup.content.calendar;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import com.velnenor.xperiatransfer.backup.content.DataExtractor;
import com.velnenor.xperiatransfer.util.DatabaseHelper;
import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public abstract class CalendarExtractorSdk8 extends DataExtractor {

    private final static String DOCUMENT_TAG = "calendar";

    private final static String START_TAG = "event";

    private final static String ATTENDE_TAG = "attendee";

    private final static String REMINDER_TAG = "reminder";

    private final static String XML_VERSION = "1.0";

    /**
     * URI of the calendars table. It is protected so that subclasses can query it when they look
     * up local calendar IDs; the events themselves come from a separate events URI.
     */
    protected Uri calendarUri = Uri.parse("content://com.android.calendar/calendars");

    private ExtractCalendar mExtractCalendar;

    /**
     * The cursors are fields rather than locals so that handleCancellation can close any that are
     * still open when the task is cancelled.
     */
    private Cursor mEventsCursor;

    private Cursor mAttendeesCursor;

    /**
     * Subclasses assign this inside getLocalCalendarId and close it there; handleCancellation
     * closes it again if it is set.
     */
    protected Cursor mCalendarsCursor;

    private Cursor mRemindersCursor;

    public CalendarExtractorSdk8(Context context) {
        super(context);
    }

    @Override
    public void startExtracting(OutputStream outputStream) {
        mExtractCalendar = new ExtractCalendar();
        mExtractCalendar.execute(outputStream);
    }

    @Override
    public void stopExtracting() {
        mExtractCalendar.cancel(true);
    }

    @Override
    public void handleCancellation() {
        if (mEventsCursor != null) {
            mEventsCursor.close();
        }
        if (mAttendeesCursor != null) {
            mAttendeesCursor.close();
        }
        if (mRemindersCursor != null) {
            mRemindersCursor.close();
        }
        if (mCalendarsCursor != null) {
            mCalendarsCursor.close();
        }

        extractionDone(DataExtractorResult.EXTRACTION_CANCELED);
    }

    /**
     * An empty list means no events query runs and the result is NO_DATA. Only the first ID in the
     * list is used.
     */
    protected abstract List<String> getLocalCalendarId();

    private class ExtractCalendar extends AsyncTask<OutputStream, Integer, DataExtractorResult> {
        private OutputStream mOutputStream;

        /**
         * Column index of _ID in the events cursor. It is set once before the loop and reused by
         * extractEvent for the id attribute and for the reminder and attendee lookups.
         */
        private int mEventIdIndex;

        private int mNumberOfEvents;

        private SerializerManager mManager;

        @Override
        protected DataExtractorResult doInBackground(OutputStream... params) {
            // The result stays NO_DATA when there are no IDs, when the query returns null, or when
            // the query matches zero events.
            DataExtractorResult result = DataExtractor.DataExtractorResult.NO_DATA;
            mOutputStream = params[0];

            List<String> localCalendarIds = getLocalCalendarId();

            Uri uri = Uri.parse("content://com.android.calendar/events");

            if (!localCalendarIds.isEmpty()) {
                mEventsCursor = mContext.getContentResolver().query(uri, null,
                        "calendar_id  = ?", new String[] {
                            localCalendarIds.get(0)
                        }, null);

                if (mEventsCursor != null) {
                    mNumberOfEvents = mEventsCursor.getCount();

                    if (mNumberOfEvents > 0) {
                        try {
                            mManager = new SerializerManager();
                            mManager.startSerialization(mOutputStream, DOCUMENT_TAG,
                                    mNumberOfEvents, XML_VERSION);

                            // Progress is published before each event is extracted and is 1-based.
                            // For 3 events the updates are (3,1), (3,2), (3,3).
                            int progress = 1;
                            mEventIdIndex = mEventsCursor.getColumnIndex(BaseColumns._ID);

                            // If the task is cancelled mid-loop, the document is still closed and
                            // DATA_EXTRACTED is returned. AsyncTask then calls onCancelled instead
                            // of onPostExecute, so that value is never reported.
                            while (!isCancelled() && mEventsCursor.moveToNext()) {
                                publishProgress(mNumberOfEvents, progress++);
                                extractEvent(mEventsCursor);
                            }
                            mManager.endSerialization(DOCUMENT_TAG);
                            mManager.flush();
                            result = DataExtractor.DataExtractorResult.DATA_EXTRACTED;
                        } catch (IOException e) {
                            // A write failure is reported as a memory error.
                            result = DataExtractor.DataExtractorResult.MEMORY_ERROR;
                        }
                    }
                    mEventsCursor.close();
                }
            }
            // The stream is closed even when nothing was written. A close failure turns any
            // earlier result, including DATA_EXTRACTED, into MEMORY_ERROR.
            try {
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                result = DataExtractor.DataExtractorResult.MEMORY_ERROR;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // progress[0] is the total number of events and progress[1] is the 1-based index of
            // the current event.
            setNumberOfDataContent(progress[0], progress[1]);
        }

        @Override
        protected void onPostExecute(DataExtractorResult result) {
            extractionDone(result);
        }

        /**
         * Writes one event element with an id attribute, then one child tag per other non-null
         * column, named after the column and in cursor column order.
         */
        private void extractEvent(Cursor eventCursor) throws IOException {
            String eventId = eventCursor.getString(mEventIdIndex);
            mManager.startTagWithAttribute(START_TAG, "id", eventId);

            int columnIndex, i, count;
            String field;
            count = eventCursor.getColumnCount();
            String[] columnNames = eventCursor.getColumnNames();
            // Get each column in the Cursor's column names and write it to XML
            // file
            for (i = 0; i < count; i++) {
                field = columnNames[i];
                columnIndex = eventCursor.getColumnIndex(field);
                if (columnIndex == mEventIdIndex || eventCursor.isNull(columnIndex)) {
                    // already written Id tag. No need to write it again
                    continue;
                }
                // These four timestamp columns are read as long and formatted by
                // DatabaseHelper.getDate. Every other column is written as the cursor's string
                // value.
                if (field.equals("lastDate")
                        || field.equals("dtend")
                        || field.equals("dtstart")
                        || field.equals("dtstamp")) {
                    mManager.addTagWithValue(field,
                            DatabaseHelper.getDate(eventCursor.getLong(columnIndex)));
                } else if (field.equals("hasAlarm")) {
                    // Reminder elements are nested inside this event, right after the hasAlarm
                    // tag. Where they appear therefore depends on where hasAlarm falls in the
                    // column order.
                    mManager.addTagWithValue(field, eventCursor.getString(columnIndex));
                    if (eventCursor.getInt(columnIndex) == 1) {
                        getReminder(eventCursor.getInt(mEventIdIndex));
                    }
                } else if (field.equals("hasAttendeeData")) {
                    mManager.addTagWithValue(field, eventCursor.getString(columnIndex));
                    if (eventCursor.getInt(columnIndex) == 1) {
                        // Attendee elements are nested the same way, right after the
                        // hasAttendeeData tag.
                        getAttendees(eventCursor.getInt(mEventIdIndex));
                    }
                } else {
                    mManager.addTagWithValue(field, eventCursor.getString(columnIndex));
                }
            }
            mManager.endTag(START_TAG);
            // The output is flushed after every event, so it is written out incrementally rather
            // than only at the end.
            mManager.flush();
        }

        private void getAttendees(int eventId) throws IOException {
            String[] cols = new String[] {
                    BaseColumns._ID,
                    "attendeeName",
                    "attendeeEmail",
                    "attendeeRelationship",
                    "attendeeType",
                    "attendeeStatus"
            };
            Uri uri = Uri.parse("content://com.android.calendar/attendees");
            // The cursor is kept in a field so that cancellation can close it. The finally block
            // also closes it if a write throws.
            mAttendeesCursor = mContext.getContentResolver().query(uri, cols,
                    "event_id  = ?", new String[] {
                        Integer.toString(eventId)
                    }, null);

            if (mAttendeesCursor != null) {
                try {
                    getData(ATTENDE_TAG, mAttendeesCursor,
                            mAttendeesCursor.getColumnIndex(BaseColumns._ID));
                } finally {
                    mAttendeesCursor.close();
                }
            }
        }

        private void getReminder(int eventId) throws IOException {
            String[] cols = new String[] {
                    BaseColumns._ID,
                    "minutes",
                    "method"
            };
            Uri uri = Uri.parse("content://com.android.calendar/reminders");
            // Reminders for this event, limited to id, minutes and method. They are closed in
            // finally like the attendees.
            mRemindersCursor = mContext.getContentResolver().query(uri, cols,
                    "event_id  = ?", new String[] {
                        Integer.toString(eventId)
                    }, null);

            if (mRemindersCursor != null) {
                try {
                    getData(REMINDER_TAG, mRemindersCursor,
                            mRemindersCursor.getColumnIndex(BaseColumns._ID));
                } finally {
                    mRemindersCursor.close();
                }
            }
        }

        /**
         * Writes one element per row, with the attributeIndex column as its id attribute and every
         * other non-null projected column as a child tag. Cancellation stops the loop, and the
         * remaining rows are left unwritten.
         */
        private void getData(String startTag, Cursor attributeCursor, int attributeIndex)
                throws IOException {
            String attributeId;
            if (attributeCursor != null) {
                int count;
                String field;
                int fieldIndex;

                while (!isCancelled() && attributeCursor.moveToNext()) {
                    attributeId = attributeCursor.getString(attributeIndex);
                    mManager.startTagWithAttribute(startTag, "id", attributeId);

                    count = attributeCursor.getColumnCount();
                    String[] columnNames = attributeCursor.getColumnNames();
                    for (int i = 0; i < count; i++) {
                        field = columnNames[i];
                        fieldIndex = attributeCursor.getColumnIndex(field);
                        if (fieldIndex == attributeIndex || attributeCursor.isNull(fieldIndex)) {
                            // already written Id tag. No need to write it again
                            continue;
                        }
                        mManager.addTagWithValue(field,
                                attributeCursor.getString(fieldIndex));
                    }
                    mManager.endTag(startTag);
                }
            }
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
