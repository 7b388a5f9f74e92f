package com.velnenor.xperiatransfer.backup.content.contacts.vcard;

import android.text.TextUtils;

import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.IOException;
import java.util.Vector;

/**
 * Used to parse an XCard property that contains multiple values or fields, e.g. N.
 */
class MultiValueProperty extends XCardProperty {

    private final String[] VALUE_TAGS;
    private final String[] mPropertyValues;

    /**
     * Constructor.
     *
     * @param propertyTag The tag used to indicate the property, e.g. N.
     * @param valueTags The tags used to indicate its values, e.g. surname, prefix.
     * @param values The array of values, one for each value tag.
     * @param params The property parameters.
     */
    MultiValueProperty(String propertyTag, String[] valueTags, String[] values, Vector<String> params) {
        super(propertyTag, params);
        VALUE_TAGS = valueTags;
        mPropertyValues = values;
    }

    @Override
    protected void serializeValue(SerializerManager serializerManager) throws IOException {
        // Tags and values are paired by index, and the loop stops at the shorter array, so surplus
        // values or tags are dropped. Null or empty values write no element, so a missing name
        // part leaves no tag.
        for (int i = 0; (i < VALUE_TAGS.length) && (i < mPropertyValues.length); i++) {
            if (!TextUtils.isEmpty(mPropertyValues[i])) {
                serializerManager.addTagWithValue(VALUE_TAGS[i], mPropertyValues[i]);
            }
        }

    }
}
