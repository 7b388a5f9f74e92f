package com.velnenor.xperiatransfer.backup.content.contacts.vcard;

import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.IOException;
import java.util.Locale;

/**
 * Used to parse an unsupported or unknown property.
 */
class UnknownProperty extends XCardProperty {

    /**
     * Tag used to indicate unknown or currently unhandled vCard properties.
     */
    private static final String UNKNOWN_PROPERTY_TAG = "unknown_or_unhandled";
    private String left;
    private String value;

    /**
     * Constructor.
     *
     * @param propertyString The property with parameters.
     * @param valueString The value.
     */
    UnknownProperty(String propertyString, String valueString) {
        // Null parameters make the superclass skip its parameters block. The parameters are
        // written inside the root tag as text elements instead.
        super(UNKNOWN_PROPERTY_TAG, null);
        left = propertyString;
        value = valueString;
    }

    @Override
    protected void serializeValue(SerializerManager serializerManager) throws IOException {
        // Example: left "X-FOO;A;B" gives x-foo, a and b, so the output is x-foo holding the text
        // elements a and b, then the value. Only the property part is lowercased, not the value.
        String[] components = left.toLowerCase(Locale.US).split(";");
        serializerManager.startTag(components[0]);
        // Skip the first item, which is used as the root tag.
        for (int i = 1; i < components.length; i++) {
            serializerManager.addTagWithValue("text", components[i]);
        }
        serializerManager.addTagWithValue("value", value);
        serializerManager.endTag(components[0]);
    }
}
