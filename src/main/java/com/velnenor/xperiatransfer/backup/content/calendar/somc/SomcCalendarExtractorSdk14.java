/*
 * Finds the ids of local calendars for the inherited extractor on API level 14 and above. A
 * calendar counts as local when its account name is either of two spellings and its account type
 * is ACCOUNT_TYPE. The _ID of each matching row is collected as a string, and the inherited cursor
 * is closed before the list is returned.
 */
package com.velnenor.xperiatransfer.backup.content.calendar.somc;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.CalendarContract;

import com.velnenor.xperiatransfer.backup.content.calendar.CalendarExtractorSdk14;

import java.util.ArrayList;
import java.util.List;

/**
 * Extraction of calendar data from Sony devices using API level 14 or above.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SomcCalendarExtractorSdk14 extends CalendarExtractorSdk14 {

    /**
     * The two names differ only in hyphen versus underscore, and a row matching either one is
     * accepted.
     */
    public static final String ACCOUNT_NAME = "SYNCML-ORPHANED";
    public static final String ACCOUNT_NAME_2 = "SYNCML_ORPHANED";

    public static final String ACCOUNT_TYPE = "LOCAL";

    /**
     * Constructor.
     * @param context The context which will be using this object
     */
    public SomcCalendarExtractorSdk14(final Context context) {
        super(context);
    }

    @Override
    protected List<String> getLocalCalendarId() {
        List<String> localCalendarIds = new ArrayList<>();
        // The order must follow the placeholders: both names first, then the type.
        String[] selection = new String[] {
            ACCOUNT_NAME,
            ACCOUNT_NAME_2,
            ACCOUNT_TYPE,
        };

        // The parentheses are needed because AND binds more tightly than OR. Without them the test
        // would read name1 OR (name2 AND type), so a row named with the first spelling would match
        // under any account type.
        mCalendarsCursor = mContext.getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI,
                new String[] { CalendarContract.Calendars._ID, },
                "(" + CalendarContract.Calendars.ACCOUNT_NAME
                + " = ? OR " + CalendarContract.Calendars.ACCOUNT_NAME + " = ? ) AND "
                + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?",
                selection,
                null);

        // When the resolver returns null, the method returns an empty list.
        if (mCalendarsCursor != null) {
            int calendarIdIndex = mCalendarsCursor.getColumnIndex(CalendarContract.Calendars._ID);

            while (mCalendarsCursor.moveToNext()) {
                localCalendarIds.add(mCalendarsCursor.getString(calendarIdIndex));
            }

            mCalendarsCursor.close();
        }

        return localCalendarIds;
    }
}
