/*
 * Generates, parses, encodes and password-protects asymmetric key pairs, and builds session
 * ciphers from a SessionKey. Keys travel as PEM-style text: the encode methods Base64-wrap DER
 * bytes between a header and a footer built from marker constants, and the parse methods find the
 * same markers through extractBase64Section and rebuild keys with a KeyFactory. A private key can
 * be turned into PKCS#8 PEM text and then encrypted under a password, and decryptKeyPair undoes
 * both steps. loadKeyPair reads a key file named by a system property and caches the result in a
 * static field. The string constants are assigned by the static initializer through decode when
 * the class initialises.
 */
package com.dalralin.util.safe;

import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import mazz.i18n.annotation.I18NMessage;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;

import java.util.Base64;

/**
 * Every member is static. The class holds two pieces of mutable state: cachedKeyPair, written only
 * by loadKeyPair, and the public isDebug flag, which changes the branches taken in createCipher,
 * toCipherBlockSize and parsePrivateKey.
 */
public class RsaKeys {

    /**
     * ZERO and ONE serve as encryption-type codes: toCipherBlockSize maps them to block sizes, and
     * loadDefaultPublicKey picks its key text by comparing against ZERO.
     */
    public static final int ZERO = 0;
    public static final int ONE = 1;
    public static final int SALT_SIZE = 16;
    public static final int SHA1_DIGEST_SIZE = 20;
    public static final int DEFAULT_KEY_SIZE = 1024;
    public static final int MAX_IV_SIZE = 64;
    public static final int AES_KEY_SIZE = 32;
    public static final int BLOWFISH_MAX_KEY_BITS = 448;
    /**
     * Block size returned by toCipherBlockSize for encryption type ONE.
     */
    public static final int BLOCK_SIZE = 8;
    /**
     * These string fields have no initialiser in their declarations; each gets its only value in
     * the static initializer.
     */
    public static final String ENCODING_NAME;
    public static final String DEFAULT_ENCODING;
    public static final String KEY_PATH_PROPERTY;
    public static final String PBE_ALGORITHM;
    public static final String ENCRYPTED_KEY_LABEL;
    public static final String PRIVATE_KEY_LABEL;
    public static final String KEY_ALGORITHM;
    public static final String DIGEST_ALGORITHM;
    public static final String KEY_FORMAT;
    public static final String CIPHER_TRANSFORMATION;
    public static final String PUBLIC_WORD;
    public static final String DASHES;
    public static final String PRIVATE_WORD;
    public static final String PUBLIC_KEY_LABEL;
    public static final String PKCS8_HEADER;
    public static final String BEGIN_MARKER;
    public static final String KEY_WORD;
    public static final String END_MARKER;
    public static final String TRADITIONAL_HEADER;
    public static final String TRADITIONAL_FOOTER;
    /**
     * Filled by loadKeyPair only after a successful parse. Once it is non-null, later calls return
     * it without touching the file, so changing the key-path property after the first load has no
     * effect.
     */
    private static KeyPair cachedKeyPair;
    /**
     * The annotation holds the message text. The field's value is assigned in the static
     * initializer, and a {0} placeholder lines up with the extra argument callers pass, such as
     * the key size in generateKeyPair.
     */
    @I18NMessage("Error generating new key pair: key size ({0}) invalid.")
    public static final String KEY_GEN_INVALID_SIZE_MSG;
    @I18NMessage("Internal error generating new key pair.")
    public static final String KEY_GEN_INTERNAL_MSG;
    @I18NMessage("Invalid key, failed decoding. Invalid header.")
    public static final String PEM_HEADER_MISSING_MSG;
    @I18NMessage("Invalid key, failed decoding. Invalid footer.")
    public static final String PEM_FOOTER_MISSING_MSG;
    @I18NMessage("Invalid key, failed decoding.")
    public static final String PEM_DECODE_FAILED_MSG;
    @I18NMessage("Internal error decoding key.")
    public static final String KEY_DECODE_INTERNAL_MSG;
    @I18NMessage("Invalid key, failed pkcs8 decoding.")
    public static final String PKCS8_DECODE_FAILED_MSG;
    @I18NMessage("Invalid key, failed PEM decoding.")
    public static final String PUBLIC_DECODE_FAILED_MSG;
    @I18NMessage("Internal error encoding key.")
    public static final String KEY_ENCODE_INTERNAL_MSG;
    @I18NMessage("Internal error encrypting bytes.")
    public static final String ENCRYPT_FAILED_MSG;
    @I18NMessage("Internal error decrypting bytes.")
    public static final String DECRYPT_FAILED_MSG;
    @I18NMessage("Failed passphrase.")
    public static final String PASSPHRASE_FAILED_MSG;
    @I18NMessage("Key path ({0}) not found.")
    public static final String KEY_PATH_NOT_FOUND_MSG;
    @I18NMessage("File name is null.")
    public static final String FILE_NAME_NULL_MSG;
    @I18NMessage("Failed to open ({0}).")
    public static final String FILE_OPEN_FAILED_MSG;
    @I18NMessage("Error reading key from file ({0}).")
    public static final String KEY_READ_FAILED_MSG;
    @I18NMessage("Error reading key msg from file ({0}).")
    public static final String KEY_MSG_READ_FAILED_MSG;
    @I18NMessage("Internal error initializing blowfish cipher.")
    public static final String CIPHER_INIT_FAILED_MSG;
    @I18NMessage("Internal error getting RSA key.")
    public static final String RSA_KEY_ERROR_MSG;
    @I18NMessage("Encryption type unknown.")
    public static final String ENCRYPTION_TYPE_UNKNOWN_MSG;
    @I18NMessage("Error generating public key from private key")
    public static final String PUBLIC_FROM_PRIVATE_FAILED_MSG;
    @I18NMessage("Unsupported Private Key Format")
    public static final String UNSUPPORTED_KEY_FORMAT_MSG;
    @I18NMessage("Invalid key, failed traditional RSA decoding")
    public static final String TRADITIONAL_RSA_DECODE_MSG;
    @I18NMessage("Internal error generating key.")
    public static final String KEY_GEN_ERROR_MSG;
    /**
     * Both encryptWithPassphrase and decryptToString build their PBEParameterSpec from this salt
     * and ITERATION_COUNT. Data encrypted under one salt or count cannot be decrypted under
     * another.
     */
    public static final byte[] SALT;
    public static final int ITERATION_COUNT = 25;
    /**
     * When true, createCipher, toCipherBlockSize and parsePrivateKey take different branches.
     */
    public static boolean isDebug = false;
    /**
     * Three key texts assigned in the static initializer. Index 1 is built from the same encoded
     * literal as PKCS8_HEADER. Index 0 is read by both default public-key loaders, and index 2 by
     * loadDefaultPublicKey for any type other than ZERO.
     */
    private static final String[] strings;

    /**
     * The generator comes from KEY_ALGORITHM. A size the provider rejects raises
     * InvalidParameterException in initialize, which is reported with the size as the message
     * argument. A missing algorithm is reported as an internal error.
     */
    public static KeyPair generateKeyPair(int size) throws ActivationException {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            try {
                kpg.initialize(size);
            } catch (InvalidParameterException ip) {
                throw new ActivationException(ip, KEY_GEN_INVALID_SIZE_MSG, Integer.valueOf(size));
            }
            return kpg.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new ActivationException(e, KEY_GEN_INTERNAL_MSG);
        }
    }

    /**
     * Shorthand for generateKeyPair(DEFAULT_KEY_SIZE), that is, 1024.
     */
    public static KeyPair generateDefaultKeyPair() throws ActivationException {
        return generateKeyPair(DEFAULT_KEY_SIZE);
    }

    /**
     * Returns the decoded bytes lying between the first header and the first footer after it. For
     * example, header + "\nQUJD\n" + footer yields the substring "\nQUJD\n", trimmed to "QUJD",
     * decoded to three bytes. The MIME decoder skips characters outside the Base64 alphabet, so
     * the line breaks that encodeBase64 inserts do not break decoding.
     */
    private static byte[] extractBase64Section(String key, String header, String footer) throws ActivationException {
        Base64.Decoder decoder = Base64.getMimeDecoder();
        byte[] buf = null;

        int beginIndex = key.indexOf(header);
        if (beginIndex < 0) {
            throw new ActivationException(PEM_HEADER_MISSING_MSG);
        }
        // Moving past the header keeps its text out of the decoded body and starts the footer
        // search after it, so a footer text that also occurs inside the header is not mistaken for
        // the end.
        beginIndex += header.length();
        int endIndex = key.indexOf(footer, beginIndex);
        // indexOf from beginIndex returns either -1 or a value of at least beginIndex. This test
        // therefore rejects both a missing footer and a footer directly after the header, which
        // would leave an empty body.
        if (endIndex <= beginIndex) {
            throw new ActivationException(PEM_FOOTER_MISSING_MSG);
        }
        try {
            buf = decoder.decode(key.substring(beginIndex, endIndex).trim());
        } catch (IllegalArgumentException e) {
            throw new ActivationException(e, PEM_DECODE_FAILED_MSG);
        }
        return buf;
    }

    /**
     * The header and footer are built exactly as in encodePkcs8Pem, so text from that method
     * parses here. The public half is not stored in PKCS#8, so it is rebuilt from the private
     * key's modulus and public exponent.
     */
    public static KeyPair parsePkcs8KeyPair(String key) throws ActivationException {
        PrivateKey priv = null;
        PublicKey pub = null;

        StringBuffer sb = new StringBuffer();
        StringBuffer se = new StringBuffer();
        sb.append(BEGIN_MARKER).append(DASHES).append(KEY_WORD);
        se.append(END_MARKER).append(DASHES).append(KEY_WORD);

        byte[] buf = extractBase64Section(key, sb.toString(), se.toString());

        PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(buf);
        KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        } catch (NoSuchAlgorithmException e1) {
            throw new ActivationException(e1, KEY_DECODE_INTERNAL_MSG);
        }
        try {
            priv = keyFactory.generatePrivate(privSpec);
            // This requires the factory to expose the key as a CRT spec. A key that cannot be
            // represented that way raises InvalidKeySpecException, reported as a PKCS#8 decoding
            // failure.
            RSAPrivateCrtKeySpec keySpec = keyFactory.getKeySpec(priv, RSAPrivateCrtKeySpec.class);
            RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(keySpec.getModulus(), keySpec.getPublicExponent());
            pub = keyFactory.generatePublic(pubKeySpec);
        } catch (InvalidKeySpecException e) {
            throw new ActivationException(e, PKCS8_DECODE_FAILED_MSG);
        }

        return new KeyPair(pub, priv);
    }

    /**
     * Uses the PUBLIC_WORD markers that encodePublicKeyPem writes, and reads the body as an X.509
     * SubjectPublicKeyInfo encoding. Missing markers or bad Base64 fail inside
     * extractBase64Section before any key parsing.
     */
    public static PublicKey parsePublicKey(String key) throws ActivationException {
        PublicKey pub = null;
        StringBuffer sb = new StringBuffer();
        StringBuffer se = new StringBuffer();
        sb.append(BEGIN_MARKER).append(PUBLIC_WORD).append(KEY_WORD);
        se.append(END_MARKER).append(PUBLIC_WORD).append(KEY_WORD);
        byte[] buf = extractBase64Section(key, sb.toString(), se.toString());
        X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(buf);
        KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        } catch (NoSuchAlgorithmException nsae) {
            throw new ActivationException(nsae, KEY_DECODE_INTERNAL_MSG);
        }
        try {
            pub = keyFactory.generatePublic(pubSpec);
        } catch (InvalidKeySpecException ike) {
            throw new ActivationException(ike, PUBLIC_DECODE_FAILED_MSG);
        }
        return pub;
    }

    /**
     * The MIME encoder breaks the output into lines of 76 characters separated by CRLF, so long
     * keys come out as several lines.
     */
    public static String encodeBase64(byte[] message) {
        return Base64.getMimeEncoder().encodeToString(message);
    }

    /**
     * Puts a newline after the header and before the footer, with no trailing newline. The parser
     * trims the body, so extra surrounding whitespace added later still parses.
     */
    public static String wrapPem(byte[] key, String header, String footer) {
        StringBuffer message = new StringBuffer();
        String encodedKey = encodeBase64(key);

        message.append(header).append("\n");
        message.append(encodedKey);
        message.append("\n").append(footer);

        return message.toString();
    }

    /**
     * The factory re-exports the key in PKCS#8 form. A key the factory cannot handle fails with
     * InvalidKeySpecException, reported as an internal encoding error.
     */
    public static String encodePkcs8Pem(PrivateKey key) throws ActivationException {
        StringBuffer header = new StringBuffer();
        StringBuffer footer = new StringBuffer();
        header.append(BEGIN_MARKER).append(DASHES).append(KEY_WORD);
        footer.append(END_MARKER).append(DASHES).append(KEY_WORD);

        KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        } catch (NoSuchAlgorithmException e1) {
            throw new ActivationException(e1, KEY_ENCODE_INTERNAL_MSG);
        }
        PKCS8EncodedKeySpec keySpec;
        try {
            keySpec = keyFactory.getKeySpec(key, PKCS8EncodedKeySpec.class);
        } catch (InvalidKeySpecException e) {
            throw new ActivationException(e, KEY_ENCODE_INTERNAL_MSG);
        }

        return wrapPem(keySpec.getEncoded(), header.toString(), footer.toString());
    }

    /**
     * Produces bare Base64 with no header or footer, so parsePublicKey, which needs the markers,
     * cannot read this output back. encodePublicKeyPem is the form that round-trips.
     */
    public static String encodePublicKeyBase64(PublicKey key) throws ActivationException {
        return encodeBase64(getX509Encoding(key));
    }

    /**
     * Shared by encodePublicKeyBase64 and encodePublicKeyPem, so both emit the same DER bytes.
     */
    public static byte[] getX509Encoding(PublicKey key) throws ActivationException {
        KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        } catch (NoSuchAlgorithmException e4) {
            throw new ActivationException(e4, KEY_ENCODE_INTERNAL_MSG);
        }
        X509EncodedKeySpec keySpec;
        try {
            keySpec = keyFactory.getKeySpec(key, X509EncodedKeySpec.class);
        } catch (InvalidKeySpecException e) {
            throw new ActivationException(e, KEY_ENCODE_INTERNAL_MSG);
        }
        return keySpec.getEncoded();
    }

    public static String encodePublicKeyPem(PublicKey key) throws ActivationException {
        StringBuffer header = new StringBuffer();
        StringBuffer footer = new StringBuffer();
        header.append(BEGIN_MARKER).append(PUBLIC_WORD).append(KEY_WORD);
        footer.append(END_MARKER).append(PUBLIC_WORD).append(KEY_WORD);
        return wrapPem(getX509Encoding(key), header.toString(), footer.toString());
    }

    /**
     * Derives a secret from the password and encrypts the string's bytes with the fixed SALT and
     * ITERATION_COUNT. getBytes uses the platform default charset, and decryptToString turns bytes
     * back with the same default, so both ends must share that charset for non-ASCII text. Any
     * security failure becomes ENCRYPT_FAILED_MSG.
     */
    public static byte[] encryptWithPassphrase(String key, char[] password) throws ActivationException {
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(SALT, ITERATION_COUNT);
        try {

            PBEKeySpec pbeKeySpec = new PBEKeySpec(password);

            SecretKeyFactory keyFac = SecretKeyFactory.getInstance(PBE_ALGORITHM);
            SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

            Cipher pbeCipher = Cipher.getInstance(PBE_ALGORITHM);

            pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);

            return pbeCipher.doFinal(key.getBytes());
        } catch (GeneralSecurityException e) {
            throw new ActivationException(e, ENCRYPT_FAILED_MSG);
        }
    }

    /**
     * Set-up failures and doFinal failures go to separate messages. A wrong password usually shows
     * up only when doFinal checks the padding, so that failure is reported as a passphrase error
     * rather than an internal one.
     */
    public static String decryptToString(byte[] block, char[] pw) throws ActivationException {
        Cipher pbeCipher;

        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(SALT, ITERATION_COUNT);

        try {
            PBEKeySpec pbeKeySpec = new PBEKeySpec(pw);

            SecretKeyFactory keyFac = SecretKeyFactory.getInstance(PBE_ALGORITHM);
            SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

            pbeCipher = Cipher.getInstance(PBE_ALGORITHM);
            pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
        } catch (GeneralSecurityException e2) {
            throw new ActivationException(e2, DECRYPT_FAILED_MSG);
        }

        byte[] bytes;
        try {
            bytes = pbeCipher.doFinal(block);
        } catch (GeneralSecurityException e1) {
            // This exception carries the message only, without the underlying cause.
            throw new ActivationException(PASSPHRASE_FAILED_MSG);
        }

        return new String(bytes);
    }

    /**
     * Two steps: the key becomes PKCS#8 PEM text, and that text is encrypted with the passphrase.
     * decryptKeyPair reverses both.
     */
    public static byte[] encryptPrivateKey(PrivateKey key, char[] passphrase) throws ActivationException {
        return encryptWithPassphrase(encodePkcs8Pem(key), passphrase);
    }

    /**
     * A wrong passphrase fails in decryptToString. Text that decrypts but lacks the PKCS#8 markers
     * fails in parsePkcs8KeyPair. The returned pair carries a public key rebuilt from the private
     * key.
     */
    public static KeyPair decryptKeyPair(byte[] block, char[] passphrase) throws ActivationException {
        return parsePkcs8KeyPair(decryptToString(block, passphrase));
    }

    /**
     * Returns the cached pair when present. Otherwise it reads the file named by the
     * KEY_PATH_PROPERTY system property and parses it as PKCS#8 PEM. No lock guards the check and
     * the assignment.
     */
    public static KeyPair loadKeyPair() throws ActivationException {
        FileInputStream fis = null;
        byte[] privBytes = null;

        if (cachedKeyPair != null) {
            return cachedKeyPair;
        }

        // If the property is unset, the property name itself is the message argument.
        String keyPathProperty = System.getProperty(KEY_PATH_PROPERTY);
        if (keyPathProperty == null) {
            throw new ActivationException(KEY_PATH_NOT_FOUND_MSG, KEY_PATH_PROPERTY);
        }
        File privateKey;
        try {
            privateKey = new File(keyPathProperty);
        } catch (NullPointerException npe) {
            throw new ActivationException(npe, FILE_NAME_NULL_MSG);
        }
        try {
            try {
                fis = new FileInputStream(privateKey);
            } catch (FileNotFoundException fnfe) {
                throw new ActivationException(fnfe, FILE_OPEN_FAILED_MSG, keyPathProperty);
            } catch (SecurityException se) {
                throw new ActivationException(se, FILE_OPEN_FAILED_MSG, keyPathProperty);
            }
            try {
                privBytes = new byte[fis.available()];
                fis.read(privBytes);
            } catch (IOException ie) {
                throw new ActivationException(ie, KEY_READ_FAILED_MSG, keyPathProperty);
            }
            String privateString = new String(privBytes);
            // The cache is assigned only if parsing succeeds. A failed parse leaves it null, so
            // the next call tries the file again.
            cachedKeyPair = parsePkcs8KeyPair(privateString);
        } finally {
            // Runs on every exit path, including the open, read and parse failures above.
            Util.closeStream(fis);
        }
        return cachedKeyPair;
    }

    /**
     * Reads the whole file and hands the private half of keyPair, together with all the bytes
     * (offset 0, full length), to the SessionKey constructor. keyPair must be non-null. A null
     * fileName makes the File constructor throw NullPointerException, reported as
     * FILE_NAME_NULL_MSG.
     */
    public static SessionKey loadEncryptedKeyFile(KeyPair keyPair, String fileName) throws ActivationException {
        FileInputStream fis = null;
        byte[] encKeyBytes = null;
        File encKey;
        try {
            encKey = new File(fileName);
        } catch (NullPointerException npe) {
            throw new ActivationException(npe, FILE_NAME_NULL_MSG);
        }
        try {
            try {
                fis = new FileInputStream(encKey);
            } catch (FileNotFoundException fnfe) {
                throw new ActivationException(fnfe, FILE_OPEN_FAILED_MSG, fileName);
            } catch (SecurityException se) {
                throw new ActivationException(se, FILE_OPEN_FAILED_MSG, fileName);
            }
            try {
                encKeyBytes = new byte[fis.available()];
                fis.read(encKeyBytes);
            } catch (IOException ie) {
                throw new ActivationException(ie, KEY_MSG_READ_FAILED_MSG, fileName);
            }
        } finally {
            Util.closeStream(fis);
        }
        return new SessionKey(keyPair.getPrivate(), encKeyBytes, 0, encKeyBytes.length);
    }

    /**
     * The transformation comes from CIPHER_TRANSFORMATION, and the IV and secret key from the
     * SessionKey. The mode starts as decrypt.
     */
    public static Cipher createCipher(SessionKey key, boolean enc) throws ActivationException {
        Cipher theCipher;
        try {
            theCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            IvParameterSpec ivSpec = new IvParameterSpec(key.getIv());
            int cipherMode1 = Cipher.DECRYPT_MODE;
            if (isDebug) {
                // with the flag set the mode is taken straight from the boolean
                cipherMode1 = enc ? Cipher.ENCRYPT_MODE : 0;
            } else if (enc) {
                // Without the debug flag, enc set to true switches the cipher to encryption, and
                // false leaves it decrypting.
                cipherMode1 = Cipher.ENCRYPT_MODE;
            }
            theCipher.init(cipherMode1, key.getSecretKey(), ivSpec);
        } catch (GeneralSecurityException e) {
            throw new ActivationException(e, CIPHER_INIT_FAILED_MSG);
        }
        return theCipher;
    }

    /**
     * Exposes the modulus and public exponent of a public key. A key the factory cannot represent
     * as an RSAPublicKeySpec fails with RSA_KEY_ERROR_MSG.
     */
    public static RSAPublicKeySpec getPublicKeySpec(PublicKey pk) throws ActivationException {
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        } catch (NoSuchAlgorithmException nsae) {
            throw new ActivationException(nsae, KEY_DECODE_INTERNAL_MSG);
        }
        RSAPublicKeySpec pubKeySpec = null;
        try {
            pubKeySpec = keyFactory.getKeySpec(pk, RSAPublicKeySpec.class);
        } catch (InvalidKeySpecException ikse) {
            throw new ActivationException(ikse, RSA_KEY_ERROR_MSG);
        }
        return pubKeySpec;
    }

    /**
     * The inverse of getPublicKeySpec. Passing the spec it returned rebuilds an equivalent key.
     */
    public static PublicKey generatePublicKey(RSAPublicKeySpec pubKeySpec) throws ActivationException {
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        } catch (NoSuchAlgorithmException nsae) {
            throw new ActivationException(nsae, KEY_DECODE_INTERNAL_MSG);
        }
        PublicKey pk = null;
        try {
            pk = keyFactory.generatePublic(pubKeySpec);
        } catch (InvalidKeySpecException ikse) {
            throw new ActivationException(ikse, RSA_KEY_ERROR_MSG);
        }
        return pk;
    }

    /**
     * Widens the exponent to BigInteger before building the spec. For example, 65537 becomes
     * BigInteger 65537, paired with the given modulus.
     */
    public static PublicKey createPublicKey(BigInteger modulus, long publicExponent) throws ActivationException {
        RSAPublicKeySpec ps = new RSAPublicKeySpec(modulus, BigInteger.valueOf(publicExponent));
        return generatePublicKey(ps);
    }

    /**
     * With isDebug false, the input maps as follows: 0 gives 0, 1 gives BLOCK_SIZE (8), and
     * anything else, for example 2, throws InvalidArgumentException. With isDebug true, the input
     * is returned unchanged.
     */
    public static final int toCipherBlockSize(int encryptionType) throws InvalidArgumentException {
        int cipherBlockSize = encryptionType;
        if (isDebug) {
            return cipherBlockSize;
        }
        if (encryptionType == ZERO) {
            return ZERO;
        } else if (encryptionType == ONE) {
            cipherBlockSize = BLOCK_SIZE;
        } else {
            throw new InvalidArgumentException(ENCRYPTION_TYPE_UNKNOWN_MSG);
        }

        return cipherBlockSize;
    }

    /**
     * The same derivation parsePkcs8KeyPair uses. Any security failure is reported as
     * PUBLIC_FROM_PRIVATE_FAILED_MSG.
     */
    public static PublicKey derivePublicKey(PrivateKey privateKey) throws ActivationException {
        PublicKey pub = null;

        try {
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            RSAPrivateCrtKeySpec keySpec = keyFactory.getKeySpec(privateKey, RSAPrivateCrtKeySpec.class);
            RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(keySpec.getModulus(), keySpec.getPublicExponent());
            pub = keyFactory.generatePublic(pubKeySpec);
        } catch (NoSuchAlgorithmException nsae1) {
            throw new ActivationException(nsae1, PUBLIC_FROM_PRIVATE_FAILED_MSG);
        } catch (InvalidKeySpecException ike) {
            throw new ActivationException(ike, PUBLIC_FROM_PRIVATE_FAILED_MSG);
        }
        return pub;
    }

    /**
     * With isDebug false, text starting with strings[1] (the same value as PKCS8_HEADER) goes to
     * the PKCS#8 parser, text starting with TRADITIONAL_HEADER goes to the traditional parser, and
     * anything else is unsupported. The match uses startsWith, so leading whitespace makes the
     * text unsupported. privateKey must be non-null.
     */
    public static PrivateKey parsePrivateKey(String privateKey) throws ActivationException {
        if (!isDebug ? privateKey.startsWith(strings[1]) : false) {
            return parsePkcs8KeyPair(privateKey).getPrivate();
        } else if (isDebug ? privateKey.startsWith(strings[1]) : privateKey.startsWith(TRADITIONAL_HEADER)) {
            return parseTraditionalRsaKey(privateKey).getPrivate();
        } else {
            throw new ActivationException(UNSUPPORTED_KEY_FORMAT_MSG);
        }

    }

    /**
     * Reads the body between the traditional markers as an ASN.1 sequence of the PKCS#1
     * private-key fields, using Bouncy Castle. It copies the eight values into a CRT spec, builds
     * the private key, and derives the public key from it.
     */
    public static KeyPair parseTraditionalRsaKey(String key) throws ActivationException {
        KeyPair keyPair;
        try {
            byte[] buf = extractBase64Section(key, TRADITIONAL_HEADER, TRADITIONAL_FOOTER);

            ASN1InputStream stream = new ASN1InputStream(new ByteArrayInputStream(buf));

            // The cast expects the first ASN.1 object to be a sequence. Any other object raises
            // ClassCastException, which none of the catch blocks below handle.
            RSAPrivateKeyStructure stru = new RSAPrivateKeyStructure((ASN1Sequence) stream.readObject());

            RSAPrivateCrtKeySpec privSpec = new RSAPrivateCrtKeySpec(
                    stru.getModulus(),
                    stru.getPublicExponent(),
                    stru.getPrivateExponent(),
                    stru.getPrime1(),
                    stru.getPrime2(),
                    stru.getExponent1(),
                    stru.getExponent2(),
                    stru.getCoefficient());

            KeyFactory factory = KeyFactory.getInstance(KEY_ALGORITHM);

            PrivateKey privateKey = factory.generatePrivate(privSpec);

            // The public half comes from the new private key, so the pair is self-consistent.
            PublicKey publicKey = derivePublicKey(privateKey);
            keyPair = new KeyPair(publicKey, privateKey);
        } catch (IOException ioe) {

            String errMessage = ioe.getMessage();
            errMessage = (errMessage == null) ? "" : errMessage;

            throw new ActivationException(ioe, KEY_DECODE_INTERNAL_MSG);
        } catch (InvalidKeySpecException ike) {
            throw new ActivationException(ike, TRADITIONAL_RSA_DECODE_MSG);
        } catch (NoSuchAlgorithmException nsae1) {
            throw new ActivationException(nsae1, KEY_DECODE_INTERNAL_MSG);
        }
        return keyPair;

    }

    /**
     * Type ZERO selects strings[0], and any other value selects strings[2]. A parse failure is
     * printed and the method returns null, so callers must check for null.
     */
    public static PublicKey loadDefaultPublicKey(int encryptionType) {
        PublicKey pkey = null;

        try {
            if (encryptionType == ZERO) {
                pkey = RsaKeys.parsePublicKey(strings[0]);
            } else {
                pkey = RsaKeys.parsePublicKey(strings[2]);
            }
        } catch (ActivationException e) {
            e.printStackTrace();
        }
        return pkey;
    }

    /**
     * Always parses strings[0], the same text loadDefaultPublicKey uses for type ZERO. It returns
     * null on failure.
     */
    public static PublicKey loadDefaultPublicKeyFromStore() {
        PublicKey pkey = null;
        try {
            pkey = RsaKeys.parsePublicKey(strings[0]);
        } catch (ActivationException e) {
            e.printStackTrace();
        }
        return pkey;
    }

    /**
     * Reads the file and parses it with parsePublicKey, so the file must contain the PUBLIC_WORD
     * markers. The Base64-only output of encodePublicKeyBase64 is rejected here.
     */
    public static PublicKey readPublicKeyFile(String fileName) throws ActivationException {
        FileInputStream fis = null;
        File keyFile = null;

        try {
            keyFile = new File(fileName);
        } catch (NullPointerException npe) {
            throw new ActivationException(npe, FILE_NAME_NULL_MSG);
        }

        PublicKey pk = null;
        try {
            try {
                fis = new FileInputStream(keyFile);
            } catch (FileNotFoundException fnfe) {
                throw new ActivationException(fnfe, FILE_OPEN_FAILED_MSG, fileName);
            } catch (SecurityException se) {
                throw new ActivationException(se, FILE_OPEN_FAILED_MSG, fileName);
            }

            byte[] buffer = null;
            try {
                buffer = new byte[fis.available()];
                fis.read(buffer, 0, buffer.length);
                pk = parsePublicKey(new String(buffer));
            } catch (IOException ie) {
                throw new ActivationException(ie, KEY_MSG_READ_FAILED_MSG, fileName);
            }
        } finally {
            Util.closeStream(fis);
        }
        return pk;
    }

    /**
     * Hashes the key's getEncoded() bytes with DIGEST_ALGORITHM. The same key therefore always
     * gives the same digest, and its length depends on that algorithm.
     */
    public static byte[] computeFingerprint(PublicKey serverKey) throws ActivationException {
        MessageDigest digester = null;
        try {
            digester = MessageDigest.getInstance(DIGEST_ALGORITHM);
        } catch (GeneralSecurityException ve) {
            throw new ActivationException(ve, KEY_GEN_ERROR_MSG);
        }
        digester.reset();
        digester.update(serverKey.getEncoded());
        byte[] digest = digester.digest();
        return digest;
    }

    /**
     * Arrays.equals compares length and each byte. The computed digest is never null, so a null
     * fingerprint yields false.
     */
    public static boolean matchesFingerprint(PublicKey serverKey, byte[] fingerprint) throws ActivationException {
        byte[] calculatedFingerPrint = computeFingerprint(serverKey);
        return Arrays.equals(calculatedFingerPrint, fingerprint);
    }

    /*
     * Reverses the XOR masking applied to the embedded string constants.
     */
    private static String decode(String encoded) {
        // XORs each character with a mask picked by pos % 5 from the cycle 24, 70, 10, 80, 34. For
        // example, value 65 at position 0 becomes 65 XOR 24 = 89, and position 6 uses mask 70
        // because 6 % 5 is 1. Because XOR undoes itself, applying the method twice returns the
        // input.
        char[] cs = encoded.toCharArray();
        for (int pos = 0; pos < cs.length; pos++) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 24;
                    break;
                case 1:
                    mask = 70;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 80;
                    break;
                default:
                    mask = 34;
                    break;
            }
            cs[pos] = (char) (cs[pos] ^ mask);
        }
        // intern makes equal results share one String instance, so the fields decoded from the
        // same literal refer to the same object.
        return new String(cs).intern();
    }

    static {
        // Runs once when the class initialises and gives every blank final field its value. A key
        // or message used before this block finishes would not be ready.
        KEY_WORD = decode("8\015O\011\0175k'}");
        PKCS8_DECODE_FAILED_MSG = decode("]4x?PkhX#CS#s#\014h-i#\0325\"o3M|#'6Cq*o4");
        PKCS8_HEADER = decode("5k'}\017Z\003M\031l8\026X\031tY\022Opi]\037'}\0175k");
        CIPHER_INIT_FAILED_MSG = decode("]4x?PkhX#CS#s#\014{/z8Gjkc>Klkl1Kt#n");
        PASSPHRASE_FAILED_MSG = decode("]4x?PkhX#CS#s#\014h'y#Rp4k#G5 k9N}\"");
        ENCRYPTION_TYPE_UNKNOWN_MSG = decode("]4x?PkhX#CS#s#\014}(i\"[h2c?L52s G53d;Lw1d");
        PEM_DECODE_FAILED_MSG = decode("]4x?PkhX#CS#s#\014h#g}F}%e4G5 k9N}\"");
        KEY_FORMAT = decode("H\015I\003\001 ");
        PRIVATE_WORD = decode("H\024C\006cL\003");
        BEGIN_MARKER = decode("5k'}\017Z\003M\031l8");
        KEY_ENCODE_INTERNAL_MSG = decode("]4x?PkhX#CS#s#\014s#s}Gv%e4G5/d$Gj(k<");
        ENCODING_NAME = decode("M\022L}\032");
        KEY_GEN_ERROR_MSG = decode("]4x?PkhX#CS#s#\014s#s}E}('5Pj)x");
        ENCRYPT_FAILED_MSG = decode("]4x?PkhX#CS#s#\014}(i\"[h2'6Cq*o4");
        TRADITIONAL_FOOTER = decode("5k'}\017]\010NppK\007*\000pQ\020K\004g8\015O\011\0175k'}");
        PEM_FOOTER_MISSING_MSG = decode("]4x?PkhX#CS#s#\014h#g}Dw)~5P5+c#Qq(m");
        FILE_NAME_NULL_MSG = decode("]4x?PkhX#CS#s#\014~/f5\017v'g5\017v3f<");
        DECRYPT_FAILED_MSG = decode("]4x?PkhX#CS#s#\014|#i\"[h2'6Cq*o4");
        KEY_PATH_PROPERTY = decode("k#x&Gjha5[6 c<G");
        PUBLIC_KEY_LABEL = decode("h3h<K{fa5[");
        PBE_ALGORITHM = decode("H\004O\007Kl.G\024\027Y(n\024gK");
        END_MARKER = decode("5k'}\017]\010Np");
        UNSUPPORTED_KEY_FORMAT_MSG = decode("]4x?PkhX#CS#s#\014m(y%Rh)x$G|ka5[5 e\"Oy2");
        PRIVATE_KEY_LABEL = decode("h4c&Cl#*;Ga");
        RSA_KEY_ERROR_MSG = decode("]4x?PkhX#CS#s#\014j5k}I}?'5Pj)x");
        DEFAULT_ENCODING = decode("M\022L}\032");
        PUBLIC_WORD = decode("H\023H\034k[");
        KEY_ALGORITHM = decode("J\025K");
        KEY_GEN_INVALID_SIZE_MSG = decode("]4x?PkhX#CS#s#\014s#s}E}('9Ln'f9F55c*G");
        TRADITIONAL_RSA_DECODE_MSG = decode("]4x?PkhX#CS#s#\014l4k4Kl/e>Ctkx#C5\"o3M|#");
        KEY_MSG_READ_FAILED_MSG = decode("]4x?PkhX#CS#s#\014s#s}Ok!'\"Gy\"'6Cq*o4");
        KEY_DECODE_INTERNAL_MSG = decode("]4x?PkhX#CS#s#\014s#s}F}%e4G5/d$Gj(k<");
        TRADITIONAL_HEADER = decode("5k'}\017Z\003M\031l8\024Y\021\002H\024C\006cL\003*\033gAk'}\0175");
        DASHES = decode("H\024C\006cL\003");
        FILE_OPEN_FAILED_MSG = decode("]4x?PkhX#CS#s#\014~/f5\017w6o>\017~'c<G|");
        KEY_GEN_INTERNAL_MSG = decode("]4x?PkhX#CS#s#\014s#s}E}('9Ll#x>Ct");
        PUBLIC_DECODE_FAILED_MSG = decode("]4x?PkhX#CS#s#\014h3h<K{kn5Aw\"o}Dy/f5F");
        KEY_PATH_NOT_FOUND_MSG = decode("]4x?PkhX#CS#s#\014s#s}Ry2b}Lw2'6Mm(n");
        CIPHER_TRANSFORMATION = decode("Z*e'Dq5b\177aZ\005%\000i[\025?\000C|\"c>E");
        KEY_READ_FAILED_MSG = decode("]4x?PkhX#CS#s#\014s#s}P}'n}Dy/f5F");
        PUBLIC_FROM_PRIVATE_FAILED_MSG = decode("]4x?PkhX#CS#s#\014h3h<K{kl\"Mukz\"Kn'~5\017~'c<G|");
        PEM_HEADER_MISSING_MSG = decode("]4x?PkhX#CS#s#\014h#g}J}'n5P5+c#Qq(m");
        DIGEST_ALGORITHM = decode("K\016K}\023");
        ENCRYPTED_KEY_LABEL = decode("}(i\"[h2o4\002s#s");
        // The table has three slots. Entry 1 is built from the same literal as PKCS8_HEADER, which
        // lets parsePrivateKey test for that header through the table.
        String[] tmp = new String[3];
        tmp[0] = decode("");
        tmp[1] = decode("5k'}\017Z\003M\031l8\026X\031tY\022Opi]\037'}\0175k");
        tmp[2] = decode("");
        strings = tmp;
        // Starts with an empty cache, so the first loadKeyPair call reads the file.
        cachedKeyPair = null;
        // Eight fixed bytes, used unchanged by every passphrase encryption and decryption.
        SALT = new byte[] { (byte) 0xc7, (byte) 0x73, (byte) 0x21, (byte) 0x8c, (byte) 0x7e, (byte) 0xc8, (byte) 0xee, (byte) 0x99 };
    }
}
