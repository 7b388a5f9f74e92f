package com.velnenor.xperiatransfer.backup.content.contacts.vcard;

import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.IOException;
import java.util.Vector;

/**
 * Used to parse an XCard property that contains a single value or field, e.g. tel.
 */
class SingleValueProperty extends XCardProperty {

    private final String VALUE_TAG;
    private final String mPropertyValue;

    /**
     * Constructor.
     *
     * @param propertyTag The tag used to indicate the property, e.g. TEL
     * @param valueTag The tag used to indicate its value, e.g. uri.
     * @param value The value.
     * @param params The property parameters.
     */
    SingleValueProperty(String propertyTag, String valueTag, String value, Vector<String> params) {
        // The parameters are written by the superclass before this value.
        super(propertyTag, params);
        VALUE_TAG = valueTag;
        mPropertyValue = value;
    }

    @Override
    protected void serializeValue(SerializerManager serializerManager) throws IOException {
        // Unlike MultiValueProperty, this writes the value element even when it is empty, so there
        // is always exactly one value element per property.
        serializerManager.addTagWithValue(VALUE_TAG, mPropertyValue);
    }
}
