package com.velnenor.xperiatransfer.backup.storage;

import com.velnenor.xperiatransfer.backup.controller.BackupController;

import java.io.File;

/**
 * Container for file information.
 */
public class FileInformation {

    private BackupController.BackupContent backupContent;
    private String filePath;
    private long fileSize;

    /**
     * Constructor, uses the content type and File to create file info to.
     *
     * @param backupContent The backup content type.
     * @param file The file.
     */
    public FileInformation(BackupController.BackupContent backupContent, File file) {
        this.backupContent = backupContent;
        // Path and size are captured now; later changes to the file are not reflected.
        this.filePath = file.getAbsolutePath();
        fileSize = file.length();
    }

    /**
     * Gets the absolute path for the File.
     *
     * @return A string with the absolute path to the File.
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Gets the file name of the File, without its directory.
     *
     * @return A string with the file name.
     */
    public String getFileName() {
        // Text after the last '/': "/a/b/c.txt" gives "c.txt". A path without '/' is returned
        // whole, since lastIndexOf yields -1.
        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    /**
     * Gets the path of a temporary file in the same directory as the File,
     * with the file name prefixed by "temp_".
     *
     * @return A string with the temporary file path.
     */
    public String getTempFilePath() {
        // Directory part including the trailing '/': "/a/b/c.txt" gives "/a/b/temp_c.txt".
        String relativePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
        return relativePath + "temp_" + getFileName();
    }

    /**
     * Gets the size of the File.
     *
     * @return A string with the file size.
     */
    public String getFileSize() {
        return Long.toString(fileSize);
    }

    /**
     * Gets the BackupContent type of the File.
     *
     * @return A string with the BackupContent name.
     */
    public String getBackupContentType() {
        return backupContent.name();
    }
}
