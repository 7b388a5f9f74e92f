/*
 * Wraps streams in AES/CBC encryption or decryption with PKCS5 padding. The key comes from
 * hex-decoding a credential string, and the same IV is used in both directions, so data written
 * through one stream reads back through the other with the same credential.
 */
package com.velnenor.xperiatransfer.backup.encryption;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class AndroidEncryption {

    private final static String ENCRYPTION_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private final static String ZERO_IV = "00000000000000000000000000000000";
    private final static String ENCRYPTION_ALGORITHM = "AES";

    /**
     * Bytes written go to os encrypted. The final padded block is written only when the returned
     * stream is closed, so callers must close it, not just flush it.
     */
    public CipherOutputStream getEncryptedOutputStream(final OutputStream os, final String credential) throws Exception {
        final Cipher cipher = Cipher.getInstance(ENCRYPTION_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey(ENCRYPTION_ALGORITHM, credential), new IvParameterSpec(Hex.decodeHex(ZERO_IV.toCharArray())));
        return new CipherOutputStream(os, cipher);
    }

    public CipherInputStream getDecryptedInputStream(final InputStream is, final String credential) throws Exception {
        final Cipher cipher = Cipher.getInstance(ENCRYPTION_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey(ENCRYPTION_ALGORITHM, credential), new IvParameterSpec(Hex.decodeHex(ZERO_IV.toCharArray())));
        return new CipherInputStream(is, cipher);
    }

    /**
     * The credential must be hex, two characters per byte. An odd length or a non-hex character
     * makes decodeHex throw, and cipher.init rejects a decoded AES key that is not 16, 24 or 32
     * bytes long.
     */
    private static SecretKeySpec encryptionKey(final String algorithm, final String credential) throws Exception {
        return new SecretKeySpec(Hex.decodeHex(credential.toCharArray()), algorithm);
    }

}
