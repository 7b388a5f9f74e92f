/*
 * Queries the contacts provider for raw contacts not marked deleted that belong to a single fixed
 * local account, in ascending row ID order.
 */
package com.velnenor.xperiatransfer.backup.content.contacts.somc;

import android.content.Context;
import android.provider.ContactsContract;

import com.velnenor.xperiatransfer.backup.content.contacts.ContactsExtractor;

/**
 * A class that extracts contacts from a SOMC phone.
 */
public class SomcContactsExtractor extends ContactsExtractor {

    public SomcContactsExtractor(Context context) {
        super(context);
    }

    @Override
    public void fetchRawContactsCursor() {
        String selection = "deleted = 0 AND (" + "account_name = ? AND account_type =  ? )";
        // Binds in order: the first value goes to account_name and the second to account_type.
        String[] args = new String[] { "Phone contacts", "com.sonyericsson.localcontacts" };
        mRawContactsCursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                RAW_CONTACTS_PROJECTION, selection, args, ContactsContract.RawContacts._ID + " ASC");

    }
}
