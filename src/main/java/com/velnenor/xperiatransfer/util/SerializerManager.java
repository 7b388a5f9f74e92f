package com.velnenor.xperiatransfer.util;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one XML backup document to the caller's stream. The root element carries the number of
 * items and the document version as its amount and version attributes. The caller closes the
 * stream.
 */
public class SerializerManager {

    private static final String ENCODING = "UTF-8";
    private static final String AMOUNT_ATTRIBUTE = "amount";
    private static final String VERSION_ATTRIBUTE = "version";

    private final XmlSerializer mSerializer = Xml.newSerializer();

    public void startSerialization(OutputStream outputStream, String documentTag, int amount,
            String xmlVersion) throws IOException {
        mSerializer.setOutput(outputStream, ENCODING);
        mSerializer.startDocument(ENCODING, true);
        startTagWithAttribute(documentTag, AMOUNT_ATTRIBUTE, Integer.toString(amount));
        mSerializer.attribute(null, VERSION_ATTRIBUTE, xmlVersion);
    }

    public void endSerialization(String documentTag) throws IOException {
        endTag(documentTag);
        mSerializer.endDocument();
    }

    public void startTag(String tag) throws IOException {
        mSerializer.startTag(null, tag);
    }

    public void endTag(String tag) throws IOException {
        mSerializer.endTag(null, tag);
    }

    /**
     * A null value leaves the attribute out.
     */
    public void startTagWithAttribute(String tag, String attribute, String value)
            throws IOException {
        startTag(tag);
        if (value != null) {
            mSerializer.attribute(null, attribute, value);
        }
    }

    /**
     * A null value gives an empty element.
     */
    public void addTagWithValue(String tag, String value) throws IOException {
        addTagWithAttributeAndValue(tag, null, null, value);
    }

    public void addTagWithAttributeAndValue(String tag, String attribute, String attributeValue,
            String value) throws IOException {
        startTagWithAttribute(tag, attribute, attributeValue);
        if (value != null) {
            mSerializer.text(value);
        }
        endTag(tag);
    }

    public void flush() throws IOException {
        mSerializer.flush();
    }
}
