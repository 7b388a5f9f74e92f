package com.velnenor.xperiatransfer.backup.content.contacts.vcard;

import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.IOException;
import java.util.Vector;

/**
 * This is a super-class for serialization implementations of vcard properties.
 */
abstract class XCardProperty {
    private final String PROPERTY_TAG;
    protected final Vector<String> mPropertyParameters;

    private static final String TYPE_TAG = "type";
    private static final String PARAMETERS_TAG = "parameters";
    private static final String TEXT_TAG = "text";


    /**
     * parameters may be null, as UnknownProperty passes; serialize then writes no parameters
     * block.
     */
    XCardProperty(String propertyTag, Vector<String> parameters) {
        PROPERTY_TAG = propertyTag;
        mPropertyParameters = parameters;
    }

    /**
     * Calls the serialization for opening the property, serializes the property parameters and its value, and
     * completes the serialization by closing the tag.
     *
     * @param serializerManager The serialization manager.
     * @throws IOException
     */
    void serialize(SerializerManager serializerManager) throws IOException {
        // Output shape: the property tag, then parameters/type with one text element per
        // parameter, then the value elements. The parameters block appears only for a non-null,
        // non-empty vector.
        serializerManager.startTag(PROPERTY_TAG);

        // Start tag for parameters if there are any.
        if ((null != mPropertyParameters) && !mPropertyParameters.isEmpty()) {
            serializerManager.startTag(PARAMETERS_TAG);
            serializerManager.startTag(TYPE_TAG);

            for (int i = 0; i < mPropertyParameters.size(); i++) {
                serializerManager.addTagWithValue(TEXT_TAG, mPropertyParameters.get(i));
            }
            serializerManager.endTag(TYPE_TAG);
            serializerManager.endTag(PARAMETERS_TAG);
        }
        // Subclasses write only their value elements. The enclosing tag is closed here, so
        // serializeValue has to leave every tag it opens balanced.
        serializeValue(serializerManager);

        serializerManager.endTag(PROPERTY_TAG);
    }

    /**
     * Method used to serialize a property's value. Overriding classes should implement this so that it serializes the expected
     * fields of the property.
     *
     * @param serializerManager The serialization manager.
     * @throws IOException
     */
    protected abstract void serializeValue(SerializerManager serializerManager) throws IOException;
}
