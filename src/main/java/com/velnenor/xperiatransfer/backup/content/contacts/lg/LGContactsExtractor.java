/*
 * Queries the contacts provider for raw contacts not marked deleted that belong to either of two
 * fixed account name and type pairs, ordered by ascending row ID.
 */
package com.velnenor.xperiatransfer.backup.content.contacts.lg;

import android.content.Context;
import android.provider.ContactsContract;

import com.velnenor.xperiatransfer.backup.content.contacts.ContactsExtractor;

/**
 * A class that extracts contacts from a LG phone.
 */
public class LGContactsExtractor extends ContactsExtractor {

    public LGContactsExtractor(Context context) {
        super(context);
    }

    @Override
    public void fetchRawContactsCursor() {
        String selection = "( account_name = ? AND account_type =  ? )";
        // Doubling the clause gives two groups of two placeholders, so args must list the first
        // pair and then the second pair, in that order.
        String LGAccounts = selection + " OR " + selection;
        selection = "deleted = 0 AND (" + LGAccounts + ")";

        String[] args = new String[] { "Phone", "com.lge.sync", "LG PC Suite", "com.mobileleader.sync" };

        mRawContactsCursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                RAW_CONTACTS_PROJECTION, selection, args, ContactsContract.RawContacts._ID + " ASC");
    }
}
