/*
 * Queries the contacts provider for non-deleted raw contacts that either have no account at all or
 * carry one fixed account type, ordered by ascending row ID.
 */
package com.velnenor.xperiatransfer.backup.content.contacts.motorola;

import android.content.Context;
import android.provider.ContactsContract;

import com.velnenor.xperiatransfer.backup.content.contacts.ContactsExtractor;

/**
 * A class that extracts contacts from a Motorola phone.
 */
public class MotorolaContactsExtractor extends ContactsExtractor {

    /**
     * Only account_type has a placeholder; the null test on account name and type needs no
     * argument, so args holds exactly one value.
     */
    private String selection = "deleted = 0 AND ((" +
            "account_name IS NULL AND account_type IS NULL ) " +
            "OR  (account_type =  ?))";


    public MotorolaContactsExtractor(Context context) {
        super(context);
    }

    @Override
    public void fetchRawContactsCursor() {

        String[] args = new String[] { "com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE" };
        mRawContactsCursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                RAW_CONTACTS_PROJECTION, selection, args, ContactsContract.RawContacts._ID + " ASC");
    }
}
