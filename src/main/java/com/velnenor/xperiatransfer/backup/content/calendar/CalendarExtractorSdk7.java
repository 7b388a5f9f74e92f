package com.velnenor.xperiatransfer.backup.content.calendar;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.velnenor.xperiatransfer.backup.content.DataExtractor;
import com.velnenor.xperiatransfer.util.DatabaseHelper;
import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Extracts calendar events from Sdk7 devices to an XML document
 */
public abstract class CalendarExtractorSdk7 extends DataExtractor {

    private static final String DOCUMENT_TAG = "calendar";
    private static final String START_TAG = "event";
    private static final String ATTENDE_TAG = "attendee";
    private static final String REMINDER_TAG = "reminder";
    private static final String XML_VERSION = "1.0";

    /**
     * Provider URI of the calendars table, exposed to subclasses; this class never reads it.
     */
    protected Uri calendarUri = Uri.parse("content://calendar/calendars");
    /**
     * Cursors live in fields so handleCancellation can close whichever one is open at the time.
     */
    private Cursor mEventsCursor;
    private Cursor mAttendeesCursor;
    private Cursor mRemindersCursor;
    /**
     * Not assigned here; it is closed on cancellation if a subclass has set it.
     */
    protected Cursor mCalendarsCursor;
    private ExtractCalendar mExtractCalendar;

    public CalendarExtractorSdk7(Context context) {
        super(context);
    }

    @Override
    public void startExtracting(OutputStream outputStream) {
        // A fresh task is created each time, because an AsyncTask can only execute once.
        mExtractCalendar = new ExtractCalendar();
        mExtractCalendar.execute(outputStream);
    }

    @Override
    public void stopExtracting() {
        // Interrupts the worker if possible; the row loops also poll isCancelled and stop between
        // rows.
        mExtractCalendar.cancel(true);
    }

    /**
     * Called on the main thread from the task's onCancelled callbacks, in place of onPostExecute.
     */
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
     * Must not return null; an empty list results in NO_DATA and a stream with nothing written.
     */
    protected abstract List<String> getLocalCalendarId();

    /*
     * Asynchronous implementation
     */
    private class ExtractCalendar extends AsyncTask<OutputStream, Integer, DataExtractorResult> {

        private int mEventIdIndex;
        private OutputStream mOutputStream;
        private SerializerManager mManager;
        private int mNumberOfEvents;

        /**
         * The result stays NO_DATA when the ID list is empty or the query yields null or no rows.
         * It becomes DATA_EXTRACTED after the root tag is closed, even after a cancelled loop. An
         * IOException while writing or closing replaces either with MEMORY_ERROR.
         */
        protected DataExtractorResult doInBackground(OutputStream... outputStream) {
            DataExtractorResult result = DataExtractorResult.NO_DATA;

            // Get events
            mOutputStream = outputStream[0];
            List<String> localCalendarIds = CalendarExtractorSdk7.this.getLocalCalendarId();
            if (!localCalendarIds.isEmpty()) {
                // Only element 0 of the ID list is bound, so IDs ["2", "6"] export the events of
                // calendar 2; the null projection returns every column.
                mEventsCursor = mContext.getContentResolver().query(Uri.parse("content://calendar/events"), null, "calendar_id  = ?", new String[]{
                        localCalendarIds.get(0)
                }, null);
                if (mEventsCursor != null) {
                    mNumberOfEvents = mEventsCursor.getCount();
                    if (mNumberOfEvents > 0) {
                        try {
                            mManager = new SerializerManager();
                            mManager.startSerialization(mOutputStream, DOCUMENT_TAG, mNumberOfEvents, XML_VERSION);

                            int count = 1;
                            // Cached for extractEvent, which skips the ID column and passes the ID
                            // to the child queries.
                            mEventIdIndex = mEventsCursor.getColumnIndex("_id");
                            while (!isCancelled() && mEventsCursor.moveToNext()) {
                                // Posts (total, current) before each event is written; three
                                // events report (3, 1), (3, 2), (3, 3).
                                publishProgress(mNumberOfEvents, count++);
                                extractEvent(mEventsCursor);
                            }
                            mManager.endSerialization(DOCUMENT_TAG);
                            mManager.flush();
                            result = DataExtractorResult.DATA_EXTRACTED;
                        } catch (IOException e) {
                            result = DataExtractorResult.MEMORY_ERROR;
                        }
                    }
                    mEventsCursor.close();
                }
            }
            // Runs whether or not anything was written, and a close failure overrides the result.
            try {
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                result = DataExtractorResult.MEMORY_ERROR;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            setNumberOfDataContent(progress[0], progress[1]);
        }

        @Override
        protected void onPostExecute(DataExtractorResult result) {
            extractionDone(result);
        }

        private void extractEvent(Cursor cursor) throws IOException {
            // The event's ID becomes the id attribute and each other non-null column becomes a
            // child tag. Nested reminders and attendees appear inside the event, right after the
            // flag column that caused them.
            mManager.startTagWithAttribute(START_TAG, "id", cursor.getString(mEventIdIndex));
            String[] columnNames = cursor.getColumnNames();
            int columnIndex = 0;
            for (String key : columnNames) {
                columnIndex = cursor.getColumnIndex(key);
                // Loop goes through all event attributes
                if (columnIndex != mEventIdIndex && !cursor.isNull(columnIndex)) {
                    // Only these three columns are converted from long timestamps through
                    // DatabaseHelper.getDate; all others are written as strings.
                    if (key.equals("lastDate") || key.equals("dtend") || key.equals("dtstart")) {
                        // Convert dates
                        mManager.addTagWithValue(key, DatabaseHelper.getDate(cursor.getLong(columnIndex)));
                    } else if (key.equals("hasAlarm")) {
                        mManager.addTagWithValue(key, cursor.getString(columnIndex));
                        // The value is written raw first, and the nested query runs only when it
                        // equals 1.
                        if (cursor.getInt(columnIndex) == 1) {
                            // Extract reminder
                            getReminder(cursor.getInt(mEventIdIndex));
                        }
                    } else if (key.equals("hasAttendeeData")) {
                        mManager.addTagWithValue(key, cursor.getString(columnIndex));
                        if (cursor.getInt(columnIndex) == 1) {
                            //Extract attendee
                            getAttendees(cursor.getInt(mEventIdIndex));
                        }
                    } else {
                        mManager.addTagWithValue(key, cursor.getString(columnIndex));
                    }
                }
            }
            mManager.endTag(START_TAG);
            // Flushing after every event pushes each finished event element to the stream before
            // the next row is read.
            mManager.flush();
        }

        private void getAttendees(int id) throws IOException {
            String projection[] = {"_id", "attendeeName", "attendeeEmail", "attendeeRelationship", "attendeeType",
                    "attendeeStatus"};
            // Attendee rows are matched by event_id, with the ID bound as a string argument.
            mAttendeesCursor = mContext.getContentResolver().query(Uri.parse("content://calendar/attendees"), projection, "event_id  = ?", new String[]{
                    Integer.toString(id)
            }, null);
            if (mAttendeesCursor != null) {
                try {
                    getData(ATTENDE_TAG, mAttendeesCursor, mAttendeesCursor.getColumnIndex("_id"));
                } finally {
                    mAttendeesCursor.close();
                }
            }
        }

        private void getReminder(int id) throws IOException {
            String projection[] = {"_id", "minutes", "method"};
            // Fetches the event's reminder rows, matched on event_id and limited to the ID,
            // minutes and method columns.
            mRemindersCursor = mContext.getContentResolver().query(Uri.parse("content://calendar/reminders"), projection, "event_id  = ?", new String[]{
                    Integer.toString(id)
            }, null);
            if (mRemindersCursor != null) {
                try {
                    getData(REMINDER_TAG, mRemindersCursor, mRemindersCursor.getColumnIndex("_id"));
                } finally {
                    mRemindersCursor.close();
                }
            }
        }

        /**
         * Writes one newTag element per row, keyed by the id attribute, with each non-null, non-ID
         * column as a child; it checks isCancelled between rows.
         */
        private void getData(String newTag, Cursor cursor, int idIndex) throws IOException {
            if (cursor != null) {
                while (!isCancelled() && cursor.moveToNext()) {
                    mManager.startTagWithAttribute(newTag, "id", cursor.getString(idIndex));
                    String[] columnNames = cursor.getColumnNames();
                    // Loop goes through all event data
                    for (String key : columnNames) {
                        int columnIndex = cursor.getColumnIndex(key);
                        if (columnIndex != idIndex && !cursor.isNull(columnIndex)) {
                            mManager.addTagWithValue(key, cursor.getString(columnIndex));
                        }
                    }
                    mManager.endTag(newTag);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // No-argument form used by older platforms on cancellation.
            handleCancellation();
        }

        @Override
        protected void onCancelled(DataExtractorResult result) {
            // Result-carrying form used by newer platforms; without a super call, the no-argument
            // form is not reached as well.
            handleCancellation();
        }
    }
}
