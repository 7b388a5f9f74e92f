/*
 * Encrypts a backup file in place on a background AsyncTask and reports the result on the main
 * thread to one registered listener. encryptFile stores the file entry in a field that the task
 * reads. The task copies the plain file to its temp path, streams that copy back over the original
 * through AndroidEncryption, then deletes the temp copy. On failure the original path is deleted
 * too, so a listener told false finds no file there. The entry and both streams live in controller
 * fields, so run one encryption at a time per controller.
 */
package com.velnenor.xperiatransfer.backup.encryption;

import android.os.AsyncTask;

import com.velnenor.xperiatransfer.backup.content.ConversationsExtractor;
import com.velnenor.xperiatransfer.backup.controller.BackupController;
import com.velnenor.xperiatransfer.backup.storage.FileCompressor;
import com.velnenor.xperiatransfer.backup.storage.FileInformation;
import com.velnenor.xperiatransfer.util.DeviceManager;
import com.velnenor.xperiatransfer.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class EncryptionController {
    private static final int BUFFER = 4096;
    private FileInformation mFileInformation;
    private EncryptionListener mListener;
    private EncryptFile mEncryptFile;
    private BufferedInputStream mInputStream;
    private BufferedOutputStream mOutputStream;
    private AndroidEncryption mAndroidEncryption = new AndroidEncryption();

    public void addEncryptionListener(EncryptionListener listener) {
        mListener = listener;
    }

    /**
     * Clears whatever listener is set, whichever listener is passed.
     */
    public void removeEncryptionListener(EncryptionListener listener) {
        mListener = null;
    }

    /**
     * The result arrives later through onEncryptionDone. If no listener is set when the task
     * finishes, the result is dropped.
     */
    public void encryptFile(FileInformation fileInformation) {
        mFileInformation = fileInformation;
        mEncryptFile = new EncryptFile();
        mEncryptFile.execute();
    }

    public interface EncryptionListener {
        public void onEncryptionDone(boolean success, FileInformation encryptedFile);
    }

    class EncryptFile extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = encryptContent();
            if (!success) {
                FileUtil.deleteFile(mFileInformation.getFilePath());
            }
            FileUtil.deleteFile(mFileInformation.getTempFilePath());
            return success;
        }

        private boolean encryptContent() {
            boolean success = false;
            try {
                // The plain bytes are copied aside first because opening the FileOutputStream
                // below truncates the original path.
                FileUtil.copyFile(mFileInformation.getFilePath(), mFileInformation.getTempFilePath());
                mInputStream = new BufferedInputStream(new FileInputStream
                        (mFileInformation.getTempFilePath()));
                mOutputStream = new BufferedOutputStream(mAndroidEncryption
                        .getEncryptedOutputStream(new FileOutputStream(mFileInformation.
                                getFilePath()), EncryptionController.getKey()));

                byte data[] = new byte[BUFFER];
                int count;
                while ((count = mInputStream.read(data)) > 0) {
                    mOutputStream.write(data, 0, count);
                }

                // The last cipher block is written by the close in finally. Errors there are only
                // logged and leave success as already set.
                mOutputStream.flush();
                success = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Each stream is closed in its own try, so a failing close does not skip the
                // other. Closing the cipher-wrapped output also closes the file stream beneath it.
                try {
                    if (mInputStream != null) {
                        mInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (mOutputStream != null) {
                        mOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return success;
        }

        /**
         * Works in reverse of encryptContent: decrypts the file at the target path into the temp
         * path and leaves the encrypted file in place. Errors are only logged.
         */
        private void decryptContent() {
            try {
                mInputStream = new BufferedInputStream(mAndroidEncryption.
                        getDecryptedInputStream(new FileInputStream(mFileInformation.
                                getFilePath()), EncryptionController.getKey()));
                mOutputStream = new BufferedOutputStream(new FileOutputStream(mFileInformation.
                        getTempFilePath()));

                byte data[] = new byte[BUFFER];
                int count;
                while ((count = mInputStream.read(data)) > 0) {
                    mOutputStream.write(data, 0, count);
                }
                mOutputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mInputStream != null) {
                        mInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (mOutputStream != null) {
                        mOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (mListener != null) {
                mListener.onEncryptionDone(success, mFileInformation);
            }
        }
    }

    // The key is assembled from parts held in several classes.
    private static String getKey() {
        String key1 = ConversationsExtractor.CIPHER_KEY;
        String key2 = BackupController.CIPHER_KEY_2;
        String key3 = FileCompressor.CIPHER_KEY_3;
        String key4 = DeviceManager.CIPHER_KEY_4;
        // The four parts are joined in this fixed order into one hex string. Encryption and
        // decryption must produce the same string, so changing any part or the order makes earlier
        // backups unreadable.
        return key1 + key2 + key3 + key4;
    }
}
