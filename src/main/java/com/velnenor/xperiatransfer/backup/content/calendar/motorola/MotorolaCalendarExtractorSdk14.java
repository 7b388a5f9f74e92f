/*
 * Overrides getLocalCalendarId to return the IDs of CalendarContract calendars whose account type
 * and name equal the two constants. The cursor goes into the inherited mCalendarsCursor field and
 * is closed once every row is read.
 */
package com.velnenor.xperiatransfer.backup.content.calendar.motorola;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.CalendarContract.Calendars;

import com.velnenor.xperiatransfer.backup.content.calendar.CalendarExtractorSdk14;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MotorolaCalendarExtractorSdk14 extends CalendarExtractorSdk14 {

    private static final String ACCOUNT_NAME = "local@phone";

    private static final String ACCOUNT_TYPE = "LOCAL";

    public MotorolaCalendarExtractorSdk14(Context context) {
        super(context);
    }

    @Override
    protected List<String> getLocalCalendarId() {
        List<String> calendarIds = new ArrayList<String>();
        // Only _ID is projected. The arguments are bound type first, then name, matching the
        // placeholders. A null cursor or no matching row yields an empty list.
        mCalendarsCursor = mContext.getContentResolver().query(Calendars.CONTENT_URI,
                new String[] {
                    Calendars._ID
                }, "account_type = ? AND account_name = ? ", new String[] {
                        ACCOUNT_TYPE, ACCOUNT_NAME
                }, null);

        if (mCalendarsCursor != null) {
            int index = mCalendarsCursor.getColumnIndex(Calendars._ID);
            while (mCalendarsCursor.moveToNext()) {
                calendarIds.add(mCalendarsCursor.getString(index));
            }
            mCalendarsCursor.close();
        }
        return calendarIds;
    }

}
