/*
 * Converts one vCard text into xCard elements written through a SerializerManager. Callers
 * construct it with the raw text, call parseProperties, then serializeAsXcard; properties stays
 * null until parsing, so serializing first fails. Parsing unfolds and joins continuation lines,
 * drops structural lines, and turns each remaining line into a single-value, multi-value or
 * unknown property chosen by its name prefix, which serialization then writes in the order the
 * lines appeared.
 */
package com.velnenor.xperiatransfer.backup.content.contacts.vcard;

import android.util.Log;

import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.IOException;
import java.util.Vector;

public class VCard {
    private static final String LOG_TAG = "VCard";
    private String vCardString;
    private String[] vCardLines;
    /**
     * Field names for the N value in order; the semicolon-separated parts of the value are paired
     * with these by position.
     */
    private static String[] nameValueTags = new String[] { "surname", "given", "additional", "prefix", "suffix" };
    private static String[] addressValueTags = new String[] { "pobox", "ext", "street", "locality",
            "region", "code", "country" };
    private Vector<XCardProperty> properties = null;

    public VCard(String vCard) {
        vCardString = vCard;
    }

    /**
     * Identify the parts of the vcard so that they can be output in xCard format.
     */
    public void parseProperties() {
        properties = new Vector<XCardProperty>();
        // Unfolding must run before splitting: removing CRLF plus one space joins a folded line to
        // its predecessor, so "ab\r\n cd" becomes "abcd".
        unfold();
        splitIntoLines();

        for (String line : vCardLines) {
            // Only the 2.1 version line is skipped; any other VERSION line reaches processLine and
            // becomes an unknown property. Empty lines include those blanked by splitIntoLines.
            if ("BEGIN:VCARD".equals(line) || "VERSION:2.1".equals(line) || "END:VCARD".equals(line)
                    || "".equals(line)) {
                continue;
            }
            processLine(line);
        }
    }

    public void serializeAsXcard(SerializerManager serializerManager) throws IOException {
        for (XCardProperty prop : properties) {
            prop.serialize(serializerManager);
        }
    }

    /**
     * Join folded lines.
     */
    private void unfold()
    {
        vCardString = vCardString.replace("\r\n ", "");
    }

    private void splitIntoLines() {
        // String.split drops trailing empty strings, and a bare LF does not separate lines.
        vCardLines = vCardString.split("\r\n");

        // Walking backwards lets chains collapse into the first line: for "NOTE:a", "=b", ";c",
        // index 2 joins into index 1, then the combined "=b\r\n;c" joins into index 0, keeping the
        // CRLFs inside the value.
        for (int i = vCardLines.length - 1; i > 0; i--) {
            // Join lines that starts with "=" or ";" with the previous line.
            if (vCardLines[i].startsWith("=") || vCardLines[i].startsWith(";")) {
                vCardLines[i - 1] = vCardLines[i - 1].concat("\r\n");
                vCardLines[i - 1] = vCardLines[i - 1].concat(vCardLines[i]);
                // Blanking rather than removing keeps indexes stable; parseProperties skips the
                // blank.
                vCardLines[i] = "";
            }
            // Join lines that starts with a space with the line on the preceding line.
            else if ((i > 1) && vCardLines[i].startsWith(" ")) {
                vCardLines[i - 1] = vCardLines[i - 1].concat("\r\n");
                vCardLines[i - 1] = vCardLines[i - 1].concat(vCardLines[i]);
                vCardLines[i] = "";
            }
        }
    }

    private void processLine(String line)
    {
        String left;
        String value;

        int colonIndex = line.indexOf(':');
        if ((colonIndex < 0) || (colonIndex > line.length())) {
            Log.e(LOG_TAG, "There is no colon in the string, value not found:\n" + line);
            return;
        }

        left = line.substring(0, colonIndex);
        value = line.substring(colonIndex + 1, line.length());

        // Requiring ':' or ';' right after the name stops "NOTE:" or "NICKNAME:" from matching as
        // N.
        if (line.startsWith("N:") || line.startsWith("N;")) {
            // String.split drops trailing empty fields, so "Doe;John;;;" yields two values and
            // only surname and given are paired.
            addMultiValueProperty("n", nameValueTags, left, value.split(";"));
        } else if (line.startsWith("FN:") || line.startsWith("FN;")) {
            addSingleValueProperty("fn", "text", left, value);
        } else if (line.startsWith("TEL:") || line.startsWith("TEL;")) {
            addSingleValueProperty("tel", "uri", left, value);
        } else if (line.startsWith("ADR:") || line.startsWith("ADR;")) {
            addMultiValueProperty("adr", addressValueTags, left, value.split(";"));
        } else if (line.startsWith("EMAIL:") || line.startsWith("EMAIL;")) {
            addSingleValueProperty("email", "text", left, value);
        } else if (line.startsWith("ORG:") || line.startsWith("ORG;")) {
            addSingleValueProperty("org", "text", left, value);
        } else if (line.startsWith("PHOTO:") || line.startsWith("PHOTO;")) {
            addSingleValueProperty("photo", "text", left, value);
        } else if (line.startsWith("TITLE:") || line.startsWith("TITLE;")) {
            addSingleValueProperty("title", "text", left, value);
        } else if (line.startsWith("URL:") || line.startsWith("URL;")) {
            addSingleValueProperty("url", "uri", left, value);
        } else if (line.startsWith("NOTE:") || line.startsWith("NOTE;")) {
            addSingleValueProperty("note", "text", left, value);
        } else if (line.startsWith("BDAY:") || line.startsWith("BDAY;")) {
            addSingleValueProperty("bday", "text", left, value);
        } else if (line.startsWith("X-NICKNAME:") || line.startsWith("X-NICKNAME;") || line.startsWith("NICKNAME:") || line.startsWith("NICKNAME;")) {
            addSingleValueProperty("x-nickname", "text", left, value);
        } else {
            // Unknown properties keep the whole name-and-parameters text unparsed.
            addUnknownProperty(left, value);
        }

    }

    private void addSingleValueProperty(String propertyTag, String valueTag, String propertyString, String valueString) {
        properties.add(new SingleValueProperty(propertyTag, valueTag, valueString,
                parsePropertyParameters(propertyString)));
    }

    private void addMultiValueProperty(String propertyTag, String[] valueTags, String propertyString, String[] values) {
        if (values != null) {
            properties.add(new MultiValueProperty(propertyTag, valueTags, values,
                    parsePropertyParameters(propertyString)));
        }
    }

    private void addUnknownProperty(String propertyString, String valueString) {
        properties.add(new UnknownProperty(propertyString, valueString));
    }

    /**
     * Parameters are everything after the first semicolon, split on semicolons and kept verbatim:
     * "TEL;CELL;PREF" gives CELL and PREF, while "FN" gives an empty list, so no parameters
     * element is written.
     */
    private Vector<String> parsePropertyParameters(String propertyString) {
        Vector<String> params = new Vector<String>();

        String[] propertyParameters = null;
        int indexOfSemi = propertyString.indexOf(";");
        if (indexOfSemi > -1) {
            propertyParameters = propertyString.substring(indexOfSemi + 1).split(";");
        }
        if (propertyParameters != null) {
            for (int i = 0; i < propertyParameters.length; i++) {
                params.add(propertyParameters[i]);
            }
        }
        return params;
    }
}
