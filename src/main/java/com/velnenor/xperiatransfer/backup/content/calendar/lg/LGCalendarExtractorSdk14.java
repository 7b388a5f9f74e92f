/*
 * Overrides getLocalCalendarId to return the IDs of rows in the CalendarContract calendars table
 * whose account name and type match the two constants. The result list is empty when the query
 * returns null or matches nothing.
 */
package com.velnenor.xperiatransfer.backup.content.calendar.lg;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.CalendarContract.Calendars;

import com.velnenor.xperiatransfer.backup.content.calendar.CalendarExtractorSdk14;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LGCalendarExtractorSdk14 extends CalendarExtractorSdk14 {

    private static final String ACCOUNT_NAME = "Phone";

    private static final String ACCOUNT_TYPE = "com.lge.sync";

    public LGCalendarExtractorSdk14(Context context) {
        super(context);
    }

    @Override
    protected List<String> getLocalCalendarId() {
        List<String> calendarIds = new ArrayList<String>();
        // Only the _ID column is projected. The selection arguments are bound name first, then
        // type, matching the order of the placeholders. The cursor goes into the inherited
        // mCalendarsCursor field and is closed here after all IDs are read.
        mCalendarsCursor = mContext.getContentResolver().query(Calendars.CONTENT_URI,
                new String[] {
                    Calendars._ID
                }, "account_name = ? AND account_type = ?", new String[] {
                        ACCOUNT_NAME, ACCOUNT_TYPE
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
