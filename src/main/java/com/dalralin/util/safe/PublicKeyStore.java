/*
 * Looks up RSA public keys stored as files in a directory named by a system property and uses them
 * to check certificate signatures. getKeyDirectory resolves the property to an existing directory
 * or null, and containsFile, verifyWithStoredKeys and loadKey build on it. readPublicKey turns one
 * file into a key or null. Certificate checks call verify and map any exception to false. Debug
 * and error messages are built from a table of masked strings.
 */
package com.dalralin.util.safe;

import java.io.File;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class PublicKeyStore {

    private static final Logger logger = Logger.getLogger(PublicKeyStore.class.getName());

    /**
     * Name of the system property whose value is the key directory path.
     */
    public static final String keyDirProperty = unmask("l\030c\020]\177Cj\031M2\011h\016");

    /**
     * Log message fragments, picked by index in the methods below.
     */
    private static final String[] strings = {
            unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
            unmask(""), unmask(""), unmask(""), unmask(""), unmask("")
    };

    // Reverses the XOR masking of the string constants.
    private static String unmask(String masked) {
        // The key for index i is picked by i % 5; for example, index 6 uses key 109.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Compares file with the names directly inside the key directory using exact, case-sensitive
     * equality. Returns false when the property is unset or does not name an existing directory.
     */
    public static boolean containsFile(String file) {
        File keyDir = PublicKeyStore.getKeyDirectory();
        if (keyDir == null) {
            return false;
        }
        String[] files = keyDir.list();
        for (int i = 0; i < files.length; i++) {
            if (files[i].equals(file)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[2] + file + strings[1]);
                }
                return true;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[2] + file + strings[0]);
        }
        return false;
    }


    public static boolean fallbackTrusted;

    /**
     * Tries each key file in listing order. Files that give no key, and keys that reject the
     * signature, are skipped without logging.
     */
    public static boolean verifyWithStoredKeys(Certificate cert) {
        File keyDir = PublicKeyStore.getKeyDirectory();
        if (keyDir == null) {
            return false;
        }
        boolean valid = false;
        File[] files = keyDir.listFiles();
        // The !valid condition stops the loop at the first key that verifies.
        for (int i = 0; i < files.length && !valid; i++) {
            PublicKey key = readPublicKey(files[i]);
            if (key != null) {
                try {
                    cert.verify(key);
                    valid = true;
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[6]);
                    }
                } catch (Exception e) {
                }
            }
        }

        if (logger.isDebugEnabled()) {
            // strings[9] is added to the message only when no key matched.
            logger.debug(strings[7] + (valid ? "" : strings[9]) + strings[8]);
        }
        return valid;
    }

    /**
     * Returns true if cert's signature verifies against key; any exception, whether from a wrong
     * key or an unsupported algorithm, yields false.
     */
    public static boolean verifyCertificate(X509Certificate cert, PublicKey key) {
        try {
            cert.verify(key);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[5]);
            }
            return true;
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[4]);
            }
            return false;
        }
    }

    /**
     * Resolves key as a name inside the key directory. When getKeyDirectory returns null, new
     * File(null, key) treats key as a plain path on its own.
     */
    public static PublicKey loadKey(String key) {
        File f = new File(getKeyDirectory(), key);
        return readPublicKey(f);
    }

    /**
     * Returns null for missing paths and for directories. For a regular file it delegates to
     * RsaKeys.readPublicKeyFile, and if that throws it logs the error and returns null.
     */
    public static PublicKey readPublicKey(File f) {
        if (!f.exists()) {
            return null;
        }
        if (f.isFile()) {
            try {
                PublicKey key = RsaKeys.readPublicKeyFile(f.getAbsolutePath());
                return key;
            } catch (Exception e) {
                logger.error(strings[3], e);
            }
        }
        return null;
    }

    /**
     * Returns null unless the property is set and names an existing directory.
     */
    public static File getKeyDirectory() {
        String path = PublicKeyStore.getKeyDirectoryPath();
        File keyDir = path == null ? null : new File(path);
        if (keyDir != null) {
            if (!keyDir.exists()) {
                keyDir = null;
            } else {
                if (!keyDir.isDirectory()) {
                    keyDir = null;
                }
            }
        }
        return keyDir;
    }

    public static String getKeyDirectoryPath() {
        // The property is read fresh on every call, so changing it takes effect on the next
        // lookup.
        return System.getProperty(keyDirProperty);
    }
}
