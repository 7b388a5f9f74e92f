/*
 * Picks the raw contacts to export on HTC devices for the shared contacts extractor. It keeps rows
 * that are not deleted and that belong to one fixed account name and account type pair, ordered by
 * raw contact id.
 */
package com.velnenor.xperiatransfer.backup.content.contacts.htc;

import android.content.Context;
import android.provider.ContactsContract;

import com.velnenor.xperiatransfer.backup.content.contacts.ContactsExtractor;

/**
 * Extraction of contact information from HTC devices.
 */
public class HTCContactsExtractor extends ContactsExtractor {

    /**
     * Constructor.
     * @param context Context
     */
    public HTCContactsExtractor(final Context context) {
        super(context);
    }

    @Override
    public void fetchRawContactsCursor() {
        // These fill the placeholders in order: the account name first, then the account type.
        String[] selectionArgs = new String[] {
            "pcsc",
            "com.htc.android.pcsc",
        };

        // DELETED = 0 drops raw contacts that are marked for deletion but still present in the
        // table.
        mRawContactsCursor = mContext.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION,
                ContactsContract.RawContacts.DELETED + " = 0 AND "
                        + "(" + ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND "
                        + ContactsContract.RawContacts.ACCOUNT_TYPE
                        + " =  ? )",
                selectionArgs, RAW_CONTACTS_ORDER);
    }

}
