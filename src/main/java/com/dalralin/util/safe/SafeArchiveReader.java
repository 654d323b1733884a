/*
 * Parses and verifies an encrypted record held in a byte array. The constructor loads two public
 * keys and then calls parse, which moves a cursor (position, remaining) over the input. An outer
 * header gives a magic number and an algorithm id. decryptBody then swaps the cursor's buffer for
 * the decrypted body, and the remaining fields are read from that plaintext, each behind its own
 * 32-bit marker checked by checkMagic. After the entries and features sections, a 20-byte digest
 * must end the body exactly and must match a digest computed over all bytes before it; failures
 * raise LicenseException or ActivationException, while unknown feature ids only add warnings.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;
import com.dalralin.util.Util;
import com.dalralin.util.UtilException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Reads an encrypted archive record from a byte array and verifies its checksum.
 */
public final class SafeArchiveReader implements Activatable {

    /**
     * Shared logger that logWarning writes to at warn level.
     */
    static Logger log = Logger.getLogger(SafeArchiveReader.class.getName());

    /**
     * Public key resource, tried first when decrypting the body.
     */
    public static final String primaryKeyResource = decode("");

    /**
     * Public key resource, used when decryption with the primary key fails.
     */
    public static final String backupKeyResource = decode("");

    /**
     * Message prefix for unknown archive types.
     */
    public static final String unknownIdMessage = decode("T,+F\010v,`I\025b*)^\002!69X\002!j");

    /**
     * Both keys are loaded in the constructor before parse runs, because decryptBody needs them.
     * Each decryption tries primaryKey first and uses backupKey only after a
     * GeneralSecurityException.
     */
    private PublicKey primaryKey;
    private PublicKey backupKey;

    /**
     * Filled by parse in wire order. toString and the getters only hold meaningful values after
     * the constructor has returned normally.
     */
    private UUID uuid;
    private long creationTime;
    private long type;
    private long flags;
    private List<CDP3Feature> features;
    private List<StatusMessage> entries;

    /**
     * Cursor state: position is the index of the next byte to read and remaining counts the unread
     * bytes. Each read checks remaining first and then moves both together. Before decryption they
     * index the caller's array; afterwards data holds the plaintext and the cursor restarts at 0.
     */
    private int position;
    private int remaining;
    private byte[] data;

    /**
     * Collects the messages passed to addWarning; callers read it through getWarnings.
     */
    private List<String> warnings = new Vector<String>();

    /**
     * position and remaining mark the record's bounds inside data. Because every failure in parse
     * propagates out of the constructor, an instance that exists has passed every check.
     */
    public SafeArchiveReader(byte[] data, int position, int remaining)
            throws LicenseException, ActivationException {
        loadPrimaryKey();
        loadBackupKey();
        parse(data, position, remaining);
    }

    /**
     * Needs 4 unread bytes. It advances the cursor before comparing, so on a mismatch the
     * exception reports the value actually read.
     */
    private void checkMagic(long magic) throws LicenseException, UtilException {
        long value;
        if (remaining < 4) {
            throw new LicenseException(strings[16]);
        }
        value = Util.readUnsigned32(data, position);
        position += 4;
        remaining -= 4;
        if (value != magic) {
            throw new LicenseException(strings[17] + value + strings[2]);
        }
    }

    /**
     * Rejects a negative creation time; the value is kept exactly as read, with no unit
     * conversion.
     */
    private void checkTimestamp() throws LicenseException {
        if (creationTime < 0) {
            throw new LicenseException(strings[34]);
        }
    }

    private void checkFlags() throws LicenseException {
        if (flags < 0) {
            throw new LicenseException(strings[18]);
        }
    }

    /**
     * Linear scan of the TYPES table; the rejected type appears in the exception message.
     */
    private void checkType() throws LicenseException {
        boolean check = false;
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type) {
                check = true;
                break;
            }
        }
        if (!check) {
            throw new LicenseException(unknownIdMessage + type + strings[2]);
        }
    }

    /**
     * Applied to entry ids in readEntries. The outer algorithm id is checked separately in parse
     * against two constants.
     */
    private void checkAlgorithm(long algorithm) throws LicenseException {
        boolean check = false;
        for (int i = 0; i < ALGORITHMS.length; i++) {
            if (ALGORITHMS[i] == algorithm) {
                check = true;
                break;
            }
        }
        if (!check) {
            throw new LicenseException(strings[33] + algorithm + strings[2]);
        }
    }

    // an unknown feature id only produces a warning
    private void checkFeatureId(long id) throws LicenseException {
        boolean check = false;
        for (int i = 0; i < FEATURE_IDS.length; i++) {
            if (FEATURE_IDS[i] == id) {
                check = true;
                break;
            }
        }
        if (!check) {
            // The id is shown in uppercase hex between strings[41] and strings[2]; for example, id
            // 255 appears as FF.
            addWarning(strings[41] + Long.toHexString(id).toUpperCase() + strings[2]);
        }
    }

    /**
     * Layout: marker 3974882815, a 16-bit count, then per entry a 32-bit id, a 16-bit name length
     * and that many name bytes. For example, one entry with a 3-byte name consumes 4+2+4+2+3 = 15
     * bytes.
     */
    private void readEntries() throws LicenseException, UtilException {
        byte[] b;
        long id;
        int count;
        int len;
        String name;
        StatusMessage m;
        checkMagic(3974882815L);
        if (remaining < 2) {
            throw new LicenseException(strings[0]);
        }
        count = Util.readUnsigned16(data, position);
        position += 2;
        remaining -= 2;
        entries = new Vector<StatusMessage>(count);
        for (int i = 0; i < count; i++) {
            if (remaining < 4) {
                throw new LicenseException(strings[0]);
            }
            id = Util.readUnsigned32(data, position);
            position += 4;
            remaining -= 4;
            checkAlgorithm(id);
            if (remaining < 2) {
                throw new LicenseException(strings[0]);
            }
            len = Util.readUnsigned16(data, position);
            position += 2;
            remaining -= 2;
            // Name length is capped at 1024 bytes before any copy is made.
            if (len < 0 || len > 1024) {
                throw new LicenseException(strings[4] + len + strings[2]);
            }
            if (remaining < len) {
                throw new LicenseException(strings[0]);
            }
            b = new byte[len];
            System.arraycopy(data, position, b, 0, len);
            position += len;
            remaining -= len;
            // Name bytes are decoded with the charset named by strings[3]; an unsupported charset
            // becomes a LicenseException.
            try {
                name = new String(b, strings[3]);
            } catch (UnsupportedEncodingException e) {
                throw new LicenseException(strings[1], e);
            }
            m = new StatusMessage(id, name);
            entries.add(m);
        }
    }

    /**
     * Layout: marker 3974882817, a 16-bit count, then count pairs of a 32-bit id and a 32-bit
     * value, 8 bytes each. For example, count 2 consumes 4+2+16 = 22 bytes.
     */
    private void readFeatures() throws LicenseException, UtilException {
        long id;
        long value;
        int count;
        CDP3Feature f;
        checkMagic(3974882817L);

        if (remaining < 2) {
            throw new LicenseException(strings[0]);
        }

        count = Util.readUnsigned16(data, position);
        position += 2;
        remaining -= 2;
        if (count < 0) {
            throw new LicenseException(strings[19]);
        }
        features = new Vector<CDP3Feature>(count);
        for (int i = 0; i < count; i++) {
            if (remaining < 4) {
                throw new LicenseException(strings[0]);
            }
            id = Util.readUnsigned32(data, position);
            position += 4;
            remaining -= 4;
            checkFeatureId(id);
            if (remaining < 4) {
                throw new LicenseException(strings[0]);
            }
            value = Util.readUnsigned32(data, position);
            position += 4;
            remaining -= 4;
            f = new CDP3Feature(id, value);
            features.add(f);
        }
    }

    // reads at the current position of the body; the arguments are not used
    protected long readLongField(byte[] data, int position)
            throws UtilException {
        // The cursor is not advanced, so two calls in a row return the same value.
        return Util.readUnsigned32(this.data, this.position);
    }

    /**
     * The outer header is read from the caller's array; everything after decryptBody is read from
     * the plaintext.
     */
    private void parse(byte[] data, int position, int remaining)
            throws LicenseException, ActivationException {
        byte[] checkDigest = null;
        byte[] computedDigest = null;
        long magic;
        long algorithm = 0;
        // The cursor starts at the caller's bounds so that decryptRsa and decryptHybrid find their
        // ciphertext just after the 8 header bytes.
        this.position = position;
        this.remaining = remaining;

        // parse
        try {
            // magic
            if (this.remaining < 4) {
                throw new LicenseException(strings[15]);
            }
            magic = Util.readUnsigned32(data, this.position);
            this.position += 4;
            this.remaining -= 4;
            if (magic != 3974882809L) {
                throw new LicenseException(strings[10] + magic + strings[2]);
            }

            // algorithm id
            if (this.remaining < 4) {
                throw new LicenseException(strings[15]);
            }
            algorithm = Util.readUnsigned32(data, this.position);
            this.position += 4;
            this.remaining -= 4;
            // Only 65792 and 65793 pass. decryptBody sends 65792 to the RSA path and 65793 to the
            // hybrid path.
            if ((algorithm != 65792L) && (algorithm != 65793L)) {
                throw new LicenseException(strings[7] + algorithm + strings[2]);
            }

            // encrypted body - decrypted into its own byte buffer
            this.data = decryptBody(algorithm, data);
            // From here the cursor covers only the plaintext, so any bytes in the caller's range
            // after the ciphertext are never examined by parse.
            this.remaining = this.data.length;
            this.position = 0;

            // magic
            checkMagic(3974882810L);

            if (this.remaining < 8) {
                throw new LicenseException(strings[5]);
            }
            // The low half of the UUID comes first and the high half second, each behind its own
            // marker; the UUID constructor takes them in high, low order.
            long uuidLo = Util.readUnsigned64(this.data, this.position);
            this.position += 8;
            this.remaining -= 8;

            // magic
            checkMagic(3974882811L);

            if (this.remaining < 8) {
                throw new LicenseException(strings[5]);
            }
            long uuidHi = Util.readUnsigned64(this.data, this.position);
            this.position += 8;
            this.remaining -= 8;
            this.uuid = new UUID(uuidHi, uuidLo);

            // magic
            checkMagic(3974882812L);

            if (this.remaining < 4) {
                throw new LicenseException(strings[5]);
            }
            this.creationTime = Util.readUnsigned32(this.data, this.position);
            this.position += 4;
            this.remaining -= 4;
            checkTimestamp();

            // magic
            checkMagic(3974882813L);

            if (this.remaining < 4) {
                throw new LicenseException(strings[5]);
            }
            type = Util.readUnsigned32(this.data, this.position);
            this.position += 4;
            this.remaining -= 4;
            checkType();

            // magic
            checkMagic(3974882814L);

            if (this.remaining < 4) {
                throw new LicenseException(strings[5]);
            }
            this.flags = Util.readUnsigned32(this.data, this.position);
            this.position += 4;
            this.remaining -= 4;
            checkFlags();

            readEntries();

            readFeatures();
        } catch (UtilException e) {
            throw new LicenseException(strings[9], e);
        }

        // checksum of everything preceding
        if (this.remaining < 20) {
            throw new LicenseException(strings[13]);
        }
        checkDigest = new byte[20];
        System.arraycopy(this.data, this.position, checkDigest, 0, 20);
        this.position += 20;
        this.remaining -= 20;

        // is everything consumed?
        if (this.remaining != 0) {
            throw new LicenseException(
                    strings[6]
                    + this.remaining
                    + strings[14]);
        }

        // checksum
        MessageDigest md;
        try {
            // The digest algorithm is named by strings[12]. Failure to obtain it raises
            // ActivationException rather than LicenseException.
            md = MessageDigest.getInstance(strings[12]);
        } catch (GeneralSecurityException e) {
            throw new ActivationException(strings[9], e);
        }
        byte[] bodydata = this.data;
        // Hashes everything before the stored digest. For example, with a 120-byte body the
        // position is 120 here, so bytes 0 to 99 are hashed.
        md.update(bodydata, 0, this.position - 20);
        computedDigest = md.digest();

        if (!Arrays.equals(checkDigest, computedDigest)) {
            // The message shows the computed digest first, then the stored one, both in hex.
            throw new ActivationException(strings[11] + Util.toHex(computedDigest)
                + strings[8] + Util.toHex(checkDigest) + strings[2]);
        }
    }

    /**
     * Relies on parse having already limited algorithm to 65792 or 65793, so only 65793 reaches
     * decryptHybrid.
     */
    protected byte[] decryptBody(long algorithm, byte[] data)
            throws ActivationException, UtilException {
        if (algorithm <= 65792L) {
            return decryptRsa(data);
        } else {
            return decryptHybrid(data);
        }
    }

    /**
     * Reads a 16-bit length and decrypts that many following bytes in one doFinal call. The cursor
     * is not moved past the ciphertext, since parse resets it to the plaintext afterwards.
     */
    protected byte[] decryptRsa(byte[] data)
            throws ActivationException, UtilException {
        int len;
        byte[] plaintextBody = null;

        // ciphertext of the RSA encrypted body
        if (remaining < 2) {
            throw new LicenseException(strings[15]);
        }
        len = Util.readUnsigned16(data, position);
        position += 2;
        remaining -= 2;

        if (remaining < len) {
            throw new LicenseException(strings[22]);
        }
        try {
            Cipher c = Cipher.getInstance(strings[21]);
            c.init(Cipher.DECRYPT_MODE, primaryKey);
            plaintextBody = c.doFinal(data, position, len);

        } catch (GeneralSecurityException e) {
            // if it failed with the primary key, try the backup key
            try {
                Cipher c = Cipher.getInstance(strings[21]);
                c.init(Cipher.DECRYPT_MODE, backupKey);
                plaintextBody = c.doFinal(data, position, len);

            } catch (GeneralSecurityException e2) {
                // everything failed, rethrow
                throw new ActivationException(
                        strings[9], e2);
            }
        }
        return plaintextBody;
    }

    /**
     * Layout: a 16-bit length that must equal 264, then a 256-byte encrypted session key, an
     * 8-byte IV, a second 16-bit length and the body ciphertext.
     */
    protected byte[] decryptHybrid(byte[] data)
            throws ActivationException, UtilException {
        byte[] plaintextBody = null;

        // length of the encrypted session key plus IV
        int len = Util.readUnsigned16(data, position);
        position += 2;
        remaining -= 2;

        // For example, len 264 with at least 264 bytes remaining passes; any other len is
        // rejected.
        if ((remaining < len) || (len != 256 + 8)) {
            System.out.println(remaining + " " + len);
            throw new LicenseException(strings[22]);
        }

        // Copied byte by byte, with each byte checked against remaining.
        byte[] secretKey = new byte[256];
        for (int i = 0; i < 256; i++) {
            if (remaining > 0) {
                secretKey[i] = data[position];
                position++;
                remaining--;
            } else {
                throw new LicenseException(strings[22]);
            }
        }

        byte[] iv = new byte[8];
        for (int i = 0; i < 8; i++) {
            if (remaining > 0) {
                iv[i] = data[position];
                position++;
                remaining--;
            } else {
                throw new LicenseException(strings[22]);
            }
        }

        Cipher c = null;
        // A failure here, while getting or initialising the cipher with the primary key, is not
        // retried with the backup key; only the doFinal below falls back.
        try {
            c = Cipher.getInstance(strings[21]);
            c.init(Cipher.DECRYPT_MODE, primaryKey);
        } catch (GeneralSecurityException e) {
            throw new ActivationException(
                    strings[9], e);
        }
        try {
            // The session key is decrypted with the primary key, falling back to the backup key in
            // the same way as decryptRsa.
            secretKey = c.doFinal(secretKey);
        } catch (GeneralSecurityException e) {
            // if it failed with the primary key, try the backup key
            try {
                Cipher c2 = Cipher.getInstance(strings[21]);
                c2.init(Cipher.DECRYPT_MODE, backupKey);
                secretKey = c2.doFinal(secretKey);
            } catch (GeneralSecurityException e2) {
                // everything failed, rethrow
                throw new ActivationException(
                        strings[9], e2);
            }
        }

        // The decrypted bytes become a key for the algorithm named by strings[23], used with the
        // transformation strings[20] and the 8-byte IV.
        SecretKeySpec keySpec = new SecretKeySpec(secretKey, strings[23]);
        secretKey = null;
        try {
            c = Cipher.getInstance(strings[20]);
            c.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
        } catch (GeneralSecurityException e) {
            throw new ActivationException(
                    strings[9], e);
        }

        // The second length bounds the body ciphertext; bytes after it are ignored.
        len = Util.readUnsigned16(data, position);
        position += 2;
        remaining -= 2;

        if (remaining < len) {
            throw new LicenseException(strings[22]);
        }

        try {
            plaintextBody = c.doFinal(data, position, len);
        } catch (GeneralSecurityException e) {
            throw new ActivationException(
                    strings[9], e);
        }
        return plaintextBody;
    }

    private void loadPrimaryKey() throws ActivationException {
        String line = primaryKeyResource;
        // Parses the resource text into a key; an ActivationException here aborts the constructor
        // before parse runs.
        primaryKey = RsaKeys.parsePublicKey(line);
    }

    private void loadBackupKey() throws ActivationException {
        String line = backupKeyResource;
        backupKey = RsaKeys.parsePublicKey(line);
    }

    private void addWarning(String warning) {
        // Records a warning with no attached throwable.
        logWarning(warning, null);
    }

    private void logWarning(String warning, Throwable t) {
        // Each warning is both logged and kept, so getWarnings returns everything logged for this
        // instance.
        log.warn(warning, t);
        warnings.add(warning);
    }

    public static int counter;

    /**
     * Holds 42 slots, filled in the static block from the encoded texts in index order; each index
     * is referred to by number throughout the class.
     */
    private static final String[] strings = new String[42];

    static {
        String[] encoded = {
            "@0#@\016w'`\\\025t,#I\023d&",
            "T,3]\027q-2\\\002eb%F\004n&)F\000",
            "(",
            "T\026\006\005_",
            "H,6I\013h&`M\011u09\010\013d,'\\\017!j",
            "@0#@\016w'`J\010e;`\\\025t,#I\023d&",
            "D:4Z\006!&!\\\006!#&\\\002sb4@\002!#2K\017h4%\010O",
            "T,+F\010v,`I\013f-2A\023i/`\000",
            "-b%P\027d!4M\003!",
            "D02G\025!&%K\010e+.OGu*%\010\006s!(A\021d",
            "C#$\010\006s!(A\021db-I\000h!`\000",
            "B*%K\014r7-\010\012h1-I\023b*`\000\004n/0]\023d&`",
            "R\012\001\005V",
            "@0#@\016w'`K\017d!+[\022lb-A\024r+.O",
            "! 9\\\002rk",
            "@0#@\016w'`@\002`&%ZGu05F\004`6%L",
            "@0#@\016w'`N\016d.$\010\023s7.K\006u'$",
            "C#$\010\001h',LGl#'A\004!j",
            "H,6I\013h&`N\013`%3",
            "H,6I\013h&`N\002`65Z\002!!/]\011u",
            "C./_\001h1(\007$C\001ox,B\021ux\006e&)F\000",
            "S\021\001\007\"B\000ox,B\021qx\006e&)F\000",
            "D,#Z\036q6%LGc-$QGu05F\004`6%L",
            "C./_\001h1(",
            "B\006\020\0104d06M\025!\003$^\006o!%L",
            "D,4M\025q0)[\002!\007$A\023h-.",
            "@&6I\011b'$\010\"e+4A\010o",
            "B\006\020\0104d06M\025!\006!\\\006!\001%F\023d0`x\010n.%L",
            "B\006\020\0104d06M\025!\006!\\\006!\001%F\023d0",
            "B\006\020\0104d06M\025!\0214I\011e#2L",
            "R6!F\003`0$\010\"e+4A\010o",
            "B\006\020\0104d06M\025!\007.\\\002s22A\024db\020G\010m'$",
            "B\006\020\0104d06M\025!\007.\\\002s22A\024d",
            "T,+F\010v,`Z\002b-2LGh&`\000",
            "H,6I\013h&`K\025d#4A\010ob4A\012d",
            "G'!\\\022s'3\022m",
            "T\027\011l]!",
            "G.!O\024;b",
            "B0%I\023d&z\010",
            "S'#G\025e1z\"",
            "U;0M]!",
            "T,+F\010v,`N\002`65Z\002!+$\010O1:"
        };
        for (int i = 0; i < encoded.length; i++) {
            // Each encoded entry is decoded into the slot with the same index.
            strings[i] = decode(encoded[i]);
        }
    }

    // XORs each character with a key that repeats every five characters
    private static String decode(String text) {
        char[] result = text.toCharArray();
        for (int i = 0; i < result.length; i++) {
            int key;
            // The key is chosen by i % 5 from the cycle 1, 'B', '@', '(', 'g', so characters 0 and
            // 5 share key 1. Because XOR undoes itself, applying decode twice gives back the
            // input.
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 'B';
                    break;
                case 2:
                    key = '@';
                    break;
                case 3:
                    key = '(';
                    break;
                default:
                    key = 'g';
                    break;
            }
            result[i] = (char) (result[i] ^ key);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(result).intern();
    }

    /**
     * Maps the nine names in the strings table to their ids, and is the exact inverse of nameOf
     * for those pairs. An unknown name gives -1, and a null s throws NullPointerException.
     */
    static public long idForName(String s) {
        if (s.equals(strings[29])) {
            return 3974885627L;
        } else if (s.equals(strings[24])) {
            return 3974885629L;
        } else if (s.equals(strings[32])) {
            return 15873123L;
        } else if (s.equals(strings[31])) {
            return 15873124L;
        } else if (s.equals(strings[28])) {
            return 15873120L;
        } else if (s.equals(strings[27])) {
            return 15873113L;
        } else if (s.equals(strings[30])) {
            return 13L;
        } else if (s.equals(strings[26])) {
            return 131L;
        } else if (s.equals(strings[25])) {
            return 132L;
        } else {
            return -1;
        }
    }

    /**
     * Gets the name of a given id.
     * @param id The id.
     * @return The name, or the id in decimal if it is not known.
     */
    static public String nameOf(long id) {
        // An id outside the nine known values comes back as its decimal text; for example, 42
        // gives "42".
        if (id == 3974885627L) {
            return strings[29];
        } else if (id == 3974885629L) {
            return strings[24];
        } else if (id == 15873123L) {
            return strings[32];
        } else if (id == 15873124L) {
            return strings[31];
        } else if (id == 15873113L) {
            return strings[27];
        } else  if (id == 15873120L) {
            return strings[28];
        } else if (id == 13L) {
            return strings[30];
        } else if (id == 131L) {
            return strings[26];
        } else if (id == 132L) {
            return strings[25];
        } else {
            return new String (new Long(id).toString());
        }
    }

    /**
     * Lowercase hex with no prefix, so 255 gives "ff", unlike the uppercase form used in
     * checkFeatureId warnings.
     */
    static public String toHexId(long id) {
        return Long.toHexString(id);
    }


    @Override
    public String toString() {
        // Dereferences uuid, entries and features, so it is only usable after successful
        // construction. The type goes through nameOf and the flags through toHexId.
        StringBuffer b = new StringBuffer();
        b.append(strings[36]).append(uuid.toString()).append("\n");
        b.append(strings[38]).append(creationTime).append("\n");
        b.append(strings[40]).append(nameOf(type)).append("\n");
        b.append(strings[37]).append(toHexId(flags)).append("\n");
        b.append(strings[39]);

        for (StatusMessage m : entries) {
            b.append("\t").append(m).append("\n");
        }
        b.append(strings[35]);
        for (CDP3Feature f : features) {
            b.append("\t").append(f).append("\n");
        }
        return b.toString();
    }

    /**
     * Returns the internal list itself, so changes made by a caller also show up in toString.
     */
    public List<StatusMessage> getEntries() {
        return entries;
    }

    public List<CDP3Feature> getFeatures() {
        return features;
    }

    public UUID getUuid() {
        return uuid;
    }

    public long getFlags() {
        return flags;
    }

    public long getType() {
        return type;
    }

    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Returns the internal Vector itself, not a snapshot.
     */
    public List<String> getWarnings() {
        return warnings;
    }

}
