/*
 * Finds the ids of local calendars for the inherited calendar extractor on API level 14 and above.
 * It queries the platform calendars provider for rows whose account type equals ACCOUNT_TYPE and
 * returns their _ID values as strings. The query result is held in the inherited mCalendarsCursor
 * and closed before the list is returned, so callers only ever see the list.
 */
package com.velnenor.xperiatransfer.backup.content.calendar.samsung;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.CalendarContract;

import com.velnenor.xperiatransfer.backup.content.calendar.CalendarExtractorSdk14;

import java.util.ArrayList;
import java.util.List;

/**
 * Extraction of calendar data from Samsung devices using API level 14 or above.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SamsungCalendarExtractorSdk14 extends CalendarExtractorSdk14 {

    /**
     * Bound to the single '?' in the account type test below, so it is matched as a value and
     * never becomes part of the SQL text.
     */
    private static final String ACCOUNT_TYPE = "LOCAL";

    /**
     * Constructor.
     * @param context The context which will be using this object
     */
    public SamsungCalendarExtractorSdk14(final Context context) {
        super(context);
    }

    @Override
    protected List<String> getLocalCalendarId() {
        List<String> localCalendarIds = new ArrayList<>();
        String[] selection = new String[] {
            ACCOUNT_TYPE,
        };

        // Only _ID is projected because the loop reads no other column.
        mCalendarsCursor = mContext.getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI,
                new String[] { CalendarContract.Calendars._ID, },
                CalendarContract.Calendars.ACCOUNT_TYPE + " = ?",
                selection,
                null);

        // The resolver returns null when the provider cannot be reached; the method then returns
        // an empty list instead of failing.
        if (mCalendarsCursor != null) {
            int calendarIdIndex = mCalendarsCursor.getColumnIndex(CalendarContract.Calendars._ID);

            while (mCalendarsCursor.moveToNext()) {
                localCalendarIds.add(mCalendarsCursor.getString(calendarIdIndex));
            }

            mCalendarsCursor.close();
        }

        // Empty when no calendar has this account type; otherwise one id per matching row.
        return localCalendarIds;
    }
}
