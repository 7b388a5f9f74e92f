package com.velnenor.xperiatransfer.util;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns database values into the text written to the backup files.
 */
public final class DatabaseHelper {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final int BUFFER = 4096;

    private DatabaseHelper() {
    }

    /**
     * The date and time in the device's time zone, for example "2014-03-01 13:05:09".
     */
    public static String getDate(long milliseconds) {
        // SimpleDateFormat is not thread safe and the extractors call this from their own
        // background threads, so each call has its own.
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date(milliseconds));
    }

    public static String getB64String(byte[] data) {
        return new String(Base64.encodeBase64(data));
    }

    /**
     * Reads the stream whole and closes it; a stream that can't be read gives "".
     */
    public static String getB64String(InputStream inputStream) {
        String result = "";
        if (inputStream == null) {
            return result;
        }
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                data.write(buffer, 0, count);
            }
            result = getB64String(data.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
