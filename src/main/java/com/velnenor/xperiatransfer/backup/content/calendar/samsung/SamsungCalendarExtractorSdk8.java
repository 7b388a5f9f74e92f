/*
 * Finds the ids of local calendars for the inherited extractor on releases before CalendarContract
 * existed. It queries the inherited calendarUri using the raw columns _sync_account_type and
 * _sync_account and collects each matching row's _id as a string. The inherited cursor is closed
 * before the list is returned.
 */
package com.velnenor.xperiatransfer.backup.content.calendar.samsung;

import android.content.Context;

import com.velnenor.xperiatransfer.backup.content.calendar.CalendarExtractorSdk8;

import java.util.ArrayList;
import java.util.List;

/**
 * Extraction of calendar data from Samsung devices using API level 8 or above.
 */
public class SamsungCalendarExtractorSdk8 extends CalendarExtractorSdk8 {

    /**
     * The two constants fill the placeholders in order: the type first, then the account name.
     */
    private static final String ACCOUNT_TYPE = "local";
    private static final String ACCOUNT_NAME = "local";

    /**
     * Constructor.
     * @param context The context which will be using this object
     */
    public SamsungCalendarExtractorSdk8(final Context context) {
        super(context);
    }

    @Override
    protected List<String> getLocalCalendarId() {
        List<String> localCalendarIds = new ArrayList<>();
        String[] selection = new String[] {
            ACCOUNT_TYPE,
            ACCOUNT_NAME,
        };

        // A null projection returns every column; only _id is read, and its index is looked up by
        // name below.
        mCalendarsCursor = mContext.getContentResolver().query(
                calendarUri,
                null,
                "_sync_account_type = ? AND _sync_account = ?",
                selection,
                null);

        // A null cursor skips the loop and yields an empty list.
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
