/*
 * Overrides getLocalCalendarId to collect the IDs of calendars whose _sync_account_type and
 * _sync_account columns match the constants. It queries the inherited calendarUri and stores the
 * cursor in mCalendarsCursor.
 */
package com.velnenor.xperiatransfer.backup.content.calendar.lg;

import android.content.Context;
import android.provider.BaseColumns;

import com.velnenor.xperiatransfer.backup.content.calendar.CalendarExtractorSdk8;

import java.util.ArrayList;
import java.util.List;

public class LGCalendarExtractorSdk8 extends CalendarExtractorSdk8 {

    private static final String ACCOUNT_NAME = "Phone";

    private static final String ACCOUNT_TYPE = "com.lge.sync";

    public LGCalendarExtractorSdk8(Context context) {
        super(context);
    }

    @Override
    protected List<String> getLocalCalendarId() {
        List<String> calendarIds = new ArrayList<String>();
        // A null projection returns every column, and _ID is then looked up by name. The arguments
        // are bound type first, then name. With no match the list is empty, and the base task
        // writes nothing and returns NO_DATA.
        mCalendarsCursor = mContext.getContentResolver().query(calendarUri,
                null, "_sync_account_type = ? AND _sync_account = ?", new String[] {
                        ACCOUNT_TYPE, ACCOUNT_NAME
                }, null);

        if (mCalendarsCursor != null) {
            int index = mCalendarsCursor.getColumnIndex(BaseColumns._ID);
            while (mCalendarsCursor.moveToNext()) {
                calendarIds.add(mCalendarsCursor.getString(index));
            }
            mCalendarsCursor.close();
        }
        return calendarIds;
    }

}
