/*
 * Overrides getLocalCalendarId to collect the IDs of calendars whose legacy sync account type and
 * name both match the constants. It uses the inherited calendarUri and mCalendarsCursor.
 */
package com.velnenor.xperiatransfer.backup.content.calendar.motorola;

import android.content.Context;
import android.provider.BaseColumns;

import com.velnenor.xperiatransfer.backup.content.calendar.CalendarExtractorSdk7;

import java.util.ArrayList;
import java.util.List;

public class MotorolaCalendarExtractorSdk7 extends CalendarExtractorSdk7 {

    private static final String ACCOUNT_NAME = "Local";

    private static final String ACCOUNT_TYPE = "Local";

    public MotorolaCalendarExtractorSdk7(Context context) {
        super(context);
    }

    @Override
    protected List<String> getLocalCalendarId() {
        List<String> calendarIds = new ArrayList<String>();
        // Every column is returned because the projection is null, and _ID is found by name. The
        // type is bound before the name. The cursor is closed after the loop, and a null cursor
        // gives an empty list.
        mCalendarsCursor = mContext.getContentResolver().query(calendarUri, null,
                "_sync_account_type = ? AND _sync_account = ?", new String[] {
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
