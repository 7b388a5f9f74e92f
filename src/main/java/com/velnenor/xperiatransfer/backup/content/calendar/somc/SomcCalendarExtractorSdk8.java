/*
 * Finds the ids of local calendars for the inherited extractor on releases before CalendarContract
 * existed. It queries the inherited calendarUri with the raw sync account columns, matching one
 * account type and one account name. Each matching row's _id is collected as a string, and the
 * inherited cursor is closed before the list is returned.
 */
package com.velnenor.xperiatransfer.backup.content.calendar.somc;

import android.content.Context;

import com.velnenor.xperiatransfer.backup.content.calendar.CalendarExtractorSdk8;

import java.util.ArrayList;
import java.util.List;

/**
 * Extraction of calendar data from Sony devices using API level 8 or above.
 */
public class SomcCalendarExtractorSdk8 extends CalendarExtractorSdk8 {

    public static final String ACCOUNT_NAME = "SYNCML-ORPHANED";
    /**
     * Unlike the API 14 variant, the type here is a package-style string, and only the hyphenated
     * name is matched.
     */
    public static final String ACCOUNT_TYPE = "com.sonyericsson.localcalendar";

    /**
     * Constructor.
     * @param context The context which will be using this object
     */
    public SomcCalendarExtractorSdk8(final Context context) {
        super(context);
    }

    @Override
    protected List<String> getLocalCalendarId() {
        List<String> localCalendarIds = new ArrayList<>();
        // Type first and then name, in the same order as the two placeholders.
        String[] selection = new String[] {
            ACCOUNT_TYPE,
            ACCOUNT_NAME,
        };

        // A null projection returns every column; only _id is read, found by name.
        mCalendarsCursor = mContext.getContentResolver().query(
                calendarUri,
                null,
                "_sync_account_type = ? AND _sync_account = ?",
                selection,
                null);

        // When the resolver returns null, no rows are read and the list stays empty.
        if (mCalendarsCursor != null) {
            int calendarIdIndex = mCalendarsCursor.getColumnIndex("_id");

            while (mCalendarsCursor.moveToNext()) {
                localCalendarIds.add(mCalendarsCursor.getString(calendarIdIndex));
            }

            mCalendarsCursor.close();
        }

        return localCalendarIds;
    }
}
