/*
 * Writes one MMS part, read from the current row of a caller-supplied cursor, as an attachment
 * element into the XML document that the shared SerializerManager is producing. extract() reads
 * the part id, optional file name and content type, then maps the content type to a category with
 * getAttachmentType. That category decides where the payload comes from. Text and SMIL parts are
 * taken from the row's text column. Image, video and audio parts are read from the part's content
 * URI and base64-encoded. serializeContent then writes the children in a fixed order, leaving out
 * anything that is empty.
 */
package com.velnenor.xperiatransfer.backup.content.mms;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.xperiatransfer.util.DatabaseHelper;
import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class handles extraction of MMS attachments from the MMS database to an xml backup file. An
 * MMS message can have several attachments.
 */
public class AttachmentHandler {

    /**
     * Used only to open the binary stream of image, video and audio parts, addressed by their part
     * id.
     */
    private ContentResolver mContentResolver;

    /**
     * extract() appends to whatever document this writer is producing at the moment; this class
     * never starts or ends the document itself.
     */
    private SerializerManager mManager;

    private static final String START_TAG_ATTACHMENT = "attachment";

    private static final String ID_TAG = "id";

    private static final String TAG_TYPE = "type";

    private static final String TAG_TEXT = "text";

    private static final String TAG_NAME = "name";

    private static final String TAG_ENCODING = "encoding";

    private static final String ATTACHMENT_TEXT_PLAIN = "text/plain";

    private static final String ATTACHMENT_IMAGE_JPEG = "image/jpeg";

    private static final String ATTACHMENT_IMAGE_JPG = "image/jpg";

    private static final String ATTACHMENT_IMAGE_GIF = "image/gif";

    private static final String ATTACHMENT_IMAGE_BMP = "image/bmp";

    private static final String ATTACHMENT_VIDEO_3GPP = "video/3gpp";

    private static final String ATTACHMENT_VIDEO_MP4 = "video/mp4";

    private static final String ATTACHMENT_AUDIO_AMR = "audio/amr";

    private static final String ATTACHMENT_SMIL = "application/smil";

    /**
     * Written in the encoding element so a reader knows how the text element is stored: plain
     * text, SMIL markup, or base64 data.
     */
    private static final String ENCODING_TEXT = "text";

    private static final String ENCODING_B64 = "b64";

    private static final String ENCODING_SMIL = "smil";

    /**
     * Column read for the attachment file name; it may be absent from the cursor, see
     * getAttachmentFileName.
     */
    private static final String ATTACHMENT_FILENAME_COLUMN = "cl";

    public AttachmentHandler(ContentResolver contentResolver, SerializerManager manager) {
        mContentResolver = contentResolver;
        mManager = manager;
    }

    /**
     * Groups content types by where the payload is read from: TEXT and SMIL from the text column,
     * IMAGE, VIDEO and AUDIO from the part stream.
     */
    private enum AttachmentType {
        SMIL, TEXT, IMAGE, VIDEO, AUDIO, UNKNOWN
    }

    /**
     * Extracts a certain attachment to the output xml stream.
     * 
     * @param cursor Points to the current attachment.
     * @throws IOException if writing to the output fails
     */
    public void extract(Cursor cursor) throws IOException {
        AttachmentType type;
        // The part id serves both as the element's id attribute and as the key for the binary
        // stream in getB64String.
        String partId = cursor.getString(cursor.getColumnIndex("_id"));
        String name = getAttachmentFileName(cursor);
        String contentType = cursor.getString(cursor.getColumnIndex("ct"));

        // The element is opened before the type is known, so every part yields an attachment
        // element carrying its id, even an UNKNOWN one.
        mManager.startTagWithAttribute(START_TAG_ATTACHMENT, ID_TAG, partId);
        type = getAttachmentType(contentType);
        switch (type) {
            case TEXT:
                serializeContent(contentType, name,
                        ENCODING_TEXT, cursor
                        .getString(cursor.getColumnIndex("text")));
                break;
            case SMIL:
                serializeContent(contentType, name,
                        ENCODING_SMIL, cursor
                        .getString(cursor.getColumnIndex("text")));
                break;
            // Media payloads are not stored in a column, so they are read from the part URI and
            // written base64-encoded.
            case IMAGE:
            case VIDEO:
            case AUDIO:
                serializeContent(contentType, name, ENCODING_B64, getB64String(partId));
                break;
            // Unknown types produce an attachment element that holds only the id, with no type,
            // name or content.
            case UNKNOWN:
                break;
            default:
                break;
        }

        mManager.endTag(START_TAG_ATTACHMENT);
    }

    /**
     * Matching uses equals, so it is exact and case-sensitive; for example image/png, IMAGE/JPEG
     * or a null type all stay UNKNOWN.
     */
    private AttachmentType getAttachmentType(String mime) {
        AttachmentType type = AttachmentType.UNKNOWN;
        if (ATTACHMENT_IMAGE_JPEG.equals(mime) || ATTACHMENT_IMAGE_JPG.equals(mime)
                || ATTACHMENT_IMAGE_GIF.equals(mime) || ATTACHMENT_IMAGE_BMP.equals(mime)) {
            type = AttachmentType.IMAGE;
        } else if (ATTACHMENT_TEXT_PLAIN.equals(mime)) {
            type = AttachmentType.TEXT;
        } else if (ATTACHMENT_SMIL.equals(mime)) {
            type = AttachmentType.SMIL;
        } else if (ATTACHMENT_VIDEO_3GPP.equals(mime) || ATTACHMENT_VIDEO_MP4.equals(mime)) {
            type = AttachmentType.VIDEO;
        } else if (ATTACHMENT_AUDIO_AMR.equals(mime)) {
            type = AttachmentType.AUDIO;
        }

        return type;
    }

    /**
     * Writes children in the order type, name, encoding, text. The name is skipped when it is null
     * or empty. Encoding and text are skipped together when the text is null or empty, so a media
     * part whose stream could not be opened still records its type and name.
     */
    private void serializeContent(String contentType, String name, String encoding, String text)
            throws IOException {
        // attachment type
        mManager.addTagWithValue(TAG_TYPE, contentType);

        // attachment name, if any
        if (!TextUtils.isEmpty(name)) {
            mManager.addTagWithValue(TAG_NAME, name);
        }

        if (!TextUtils.isEmpty(text)) {
            // attachment encoding
            mManager.addTagWithValue(TAG_ENCODING, encoding);
            // attachment text
            mManager.addTagWithValue(TAG_TEXT, text);
        }
    }

    /**
     * Returns an empty string when the part stream cannot be opened, which makes serializeContent
     * leave out the encoding and text elements.
     */
    private String getB64String(String partId) {
        String imageDataString = "";
        try {
            Uri uri = Uri
                    .parse("content://mms/part/" + partId);
            imageDataString = DatabaseHelper.getB64String(mContentResolver.openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return imageDataString;
    }

    /**
     * Retrieve the attachment filename.
     * 
     * @param cursor that points to the current attachment.
     * @return The attachment filename from database; otherwise null.
     */
    private String getAttachmentFileName(Cursor cursor) {
        String name = null;

        // getColumnIndex gives -1 when the cursor has no cl column; the name then stays null and
        // no name element is written.
        int columnIndex = cursor.getColumnIndex(ATTACHMENT_FILENAME_COLUMN);
        if (columnIndex != -1) {
            name = cursor.getString(columnIndex);
        }

        return name;
    }
}
