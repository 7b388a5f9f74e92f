package com.velnenor.xperiatransfer.util;

import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the backup files: the temporary folder on external storage that holds them while the
 * extraction runs, and the zip files made from them.
 */
public final class FileUtil {

    private static final String LOG_TAG = "FileUtil";
    private static final int BUFFER = 4096;

    private FileUtil() {
    }

    /**
     * The file of that name in the temporary folder, which is made when missing.
     */
    public static File getFile(String name) {
        File tempDir = getTempDir();
        tempDir.mkdirs();
        return new File(tempDir, name);
    }

    /**
     * A missing file is no error.
     */
    public static void deleteFile(File file) {
        file.delete();
    }

    public static void deleteFile(String path) {
        deleteFile(new File(path));
    }

    public static void deleteTempDir() {
        File tempDir = getTempDir();
        File[] files = tempDir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFile(file);
            }
        }
        deleteFile(tempDir);
    }

    /**
     * Copies over any file at the destination. A failure is logged, not thrown.
     */
    public static void copyFile(String from, String to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[BUFFER];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not copy " + from + " to " + to, e);
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Deletes the zip on external storage and its copy on the external card.
     */
    public static void deleteExtractionFiles() {
        deleteFile(new File(Environment.getExternalStorageDirectory(),
                XTConstants.EXTRACTED_DATA_FILE_NAME));
        deleteFile(new File(XTConstants.EXPLICIT_SD_CARD_PATH,
                XTConstants.EXTRACTED_DATA_FILE_NAME));
    }

    private static File getTempDir() {
        return new File(Environment.getExternalStorageDirectory(), XTConstants.TEMP_DIR_NAME);
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
