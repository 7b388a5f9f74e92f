/*
 * Queries the contacts provider for non-deleted raw contacts whose account name and account type
 * both equal one fixed value, sorted by ascending row ID.
 */
package com.velnenor.xperiatransfer.backup.content.contacts.samsung;

import android.content.Context;
import android.provider.ContactsContract;

import com.velnenor.xperiatransfer.backup.content.contacts.ContactsExtractor;

/**
 * A class that extracts contacts from a Samsung phone.
 */
public class SamsungContactsExtractor extends ContactsExtractor {

    public SamsungContactsExtractor(Context context) {
        super(context);
    }

    @Override
    public void fetchRawContactsCursor() {
        String selection = "deleted = 0 AND (" + "account_name = ? AND account_type =  ? )";
        // The same string fills both placeholders, first account_name and then account_type.
        String[] args = new String[] { "vnd.sec.contact.phone", "vnd.sec.contact.phone" };

        mRawContactsCursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                RAW_CONTACTS_PROJECTION, selection, args, ContactsContract.RawContacts._ID + " ASC");

    }
}
