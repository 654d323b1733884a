/*
 * Holds a UUID, sequence number, flags, data length, status records and feature pairs, and
 * serializes them into a tagged binary layout that ends in a 20-byte message digest. computeSize
 * predicts the byte count, buildHeader fills a buffer of exactly that size and checks that the two
 * agree, and subclasses supply writeTo, which writeToFile wraps with stream opening, error mapping
 * and closing. Records and features are gathered through the add methods before building, and the
 * key pair is loaded separately through loadKeyPair. The static initializer fills the key name,
 * the alias and the message table that these methods index.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;
import com.dalralin.util.Util;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class SafeHeader
  implements Activatable
{
  public static final String keyAlias;
  public static final String keyName;
  protected KeyPair keyPair;
  protected UUID uuid;
  protected long sequenceNumber;
  protected long flags;
  protected long dataLength;
  /**
   * Holds CDP3Feature entries, each written as two 32-bit values.
   */
  protected List features;
  /**
   * Holds StatusMessage entries, written in insertion order.
   */
  protected List records;
  public static boolean enabled;
  static Logger log = Logger.getLogger(SafeHeader.class.getName());

  /**
   * Filled by the static initializer; buildHeader and writeToFile index it for the digest
   * algorithm, the message charset and error text.
   */
  private static final String[] strings = new String[10];

  /**
   * Starts with empty record and feature lists; the key pair is not loaded here, so loadKeyPair
   * has to be called separately.
   */
  public SafeHeader(UUID uuid, long sequenceNumber, long flags, long dataLength)
  {
    this.uuid = uuid;
    this.sequenceNumber = sequenceNumber;
    this.flags = flags;
    this.dataLength = dataLength; this.features = new Vector(); this.records = new Vector();
  }
  protected void loadKeyPair() throws ActivationException {
    // Replaces any earlier key pair with one parsed from the decoded key name.
    this.keyPair = RsaKeys.parsePkcs8KeyPair(keyName);
  }
  public void addFeature(CDP3Feature feature) {
    this.features.add(feature);
  }
  public void addRecord(StatusMessage record) {
    this.records.add(record);
  }

  /**
   * In computeSize this value fills the one slot that buildHeader writes through writeUint32, so
   * the totals match only while it equals the byte count writeUint32 returns; an override needs
   * both changed together.
   */
  protected short getMagicSize()
  {
    return 4;
  }

  // Must match the layout written by buildHeader().
  protected int computeSize()
    throws LicenseException
  {
    boolean debug = RsaKeys.isDebug;
    StatusMessage record = null;
    int i = 0;

    // The fixed part is tag plus value for each UUID half and the sequence number, then tag plus
    // value for the flags, the data length and the 16-bit record count: 54 bytes with a 4-byte
    // magic size.
    i += 4;
    i += 8;
    i += 4;
    i += 8;
    i += getMagicSize();
    i += 4;
    i += 4;
    i += 4;
    i += 4;
    i += 4;
    i += 4;
    i += 2;
    // Each record costs a 4-byte status code, a 2-byte length and its message bytes, and then a
    // 4-byte tag and the 2-byte feature count follow; with no records or features the total is 54
    // + 6 + 20 = 80, and a record with a 5-byte message adds 11.
    sizeRecords: {
      for (Iterator recordIterator = this.records.iterator(); recordIterator.hasNext(); ) {
        record = (StatusMessage)recordIterator.next();
        byte[] messageBytes = record.getMessage().getBytes();
        i += 4;
        i += 2;
        i += messageBytes.length;
        if (debug) break sizeRecords;
      }

      i += 4;
      i += 2;
    }
    for (Iterator featureIterator = this.features.iterator(); featureIterator.hasNext(); ) {
      featureIterator.next();
      // Each feature adds its 32-bit id and its 32-bit value.
      i += 4;
      i += 4;
      if (debug) return i;
    }

    // Room for the digest that buildHeader appends.
    i += 20;
    return i;
  }

  /**
   * Returns the bytes written, which callers add to their running offset; buildHeader uses it only
   * for the sequence number.
   */
  protected int writeUint32(byte[] buffer, int offset, long value)
    throws UtilException
  {
    return Util.writeUnsigned32(buffer, offset, value);
  }

  // Writes the tagged fields, records and features, followed by a 20-byte digest of everything before it.
  protected byte[] buildHeader() throws LicenseException {
    boolean debug = RsaKeys.isDebug;
    int i = 0;
    CDP3Feature feature = null;
    StatusMessage record = null;
    MessageDigest digest = null;
    byte[] hash = null;
    byte[] result = null;
    byte[] messageBytes = null;
    // Sizing first lets the buffer be allocated once, and the length check at the end catches any
    // drift between this method and computeSize.
    int size = computeSize();

    byte[] header = new byte[size];
    try
    {
      // The algorithm name comes from the decoded table; if the runtime lacks it, the failure is
      // rethrown as a LicenseException.
      digest = MessageDigest.getInstance(strings[6]);
    }
    catch (GeneralSecurityException e)
    {
      throw new LicenseException(strings[5], e);
    }
    digestInput: {
      try {
        // Each field is preceded by its own 32-bit tag, consecutive numbers from 3974882810
        // through 3974882815 and then 3974882817; every write returns its width, so i always
        // points at the next free byte.
        i += Util.writeUnsigned32(header, i, 3974882810L);
        i += Util.writeUnsigned64(header, i, this.uuid.getLeastSignificantBits());
        i += Util.writeUnsigned32(header, i, 3974882811L);
        i += Util.writeUnsigned64(header, i, this.uuid.getMostSignificantBits());
        i += Util.writeUnsigned32(header, i, 3974882812L);
        i += writeUint32(header, i, this.sequenceNumber);
        i += Util.writeUnsigned32(header, i, 3974882813L);
        i += Util.writeUnsigned32(header, i, this.flags);
        i += Util.writeUnsigned32(header, i, 3974882814L);
        i += Util.writeUnsigned32(header, i, this.dataLength);
        i += Util.writeUnsigned32(header, i, 3974882815L);
        // The record count goes out as 16 bits, ahead of the records themselves.
        i += Util.writeUnsigned16(header, i, this.records.size());
        writeRecords: {
          for (Iterator recordIterator = this.records.iterator(); recordIterator.hasNext(); ) {
            record = (StatusMessage)recordIterator.next();
            try {
              // An encoding the runtime does not support becomes a LicenseException.
              messageBytes = record.getMessage().getBytes(strings[1]);
            }
            catch (UnsupportedEncodingException e)
            {
              throw new LicenseException(e);
            }
            if (debug) break writeRecords;
            i += Util.writeUnsigned32(header, i, record.getStatusCode());
            // The length prefix comes before the raw bytes, so a 5-byte message takes 4 + 2 + 5 =
            // 11 bytes.
            i += Util.writeUnsigned16(header, i, messageBytes.length);
            System.arraycopy(messageBytes, 0, header, i, messageBytes.length);
            i += messageBytes.length;
          }

          i += Util.writeUnsigned32(header, i, 3974882817L);
          i += Util.writeUnsigned16(header, i, this.features.size());
        }
        for (Iterator featureIterator = this.features.iterator(); featureIterator.hasNext(); ) {
          feature = (CDP3Feature)featureIterator.next();
          i += Util.writeUnsigned32(header, i, feature.getFeature());
          i += Util.writeUnsigned32(header, i, feature.getValue());
          if (debug) break digestInput;
        }
      } catch (UtilException e) {
        throw new LicenseException(strings[3], e);
      }

      // The digest covers every byte written so far, which is the whole header except the trailing
      // hash.
      digest.update(header, 0, i);
    }
    hash = digest.digest();
    if (!debug) {
      // Appends 20 bytes of the hash; if i then differs from size, the two layouts disagree and a
      // LicenseException reports both numbers.
      System.arraycopy(hash, 0, header, i, 20);
      i += 20;
      if (i != size) {
        throw new LicenseException(strings[4] + size + strings[2] + i + strings[0]);
      }

      result = header;
    }
    else {
      result = hash;
    }

    if (ActivationException.retryLimit != 0) {
      RsaKeys.isDebug = !debug;
    }

    return result;
  }

  public void writeToFile(File file)
    throws LicenseException, ActivationException
  {
    // out is passed to Util.closeStream in finally even when opening failed and it is still null.
    FileOutputStream out = null;
    try {
      try {
        out = new FileOutputStream(file);
      } catch (FileNotFoundException e) {
        // A missing file and a denied write both become a LicenseException naming the absolute
        // path.
        throw new LicenseException(strings[8] + file.getAbsolutePath() + strings[7], e);
      }
      catch (SecurityException e)
      {
        throw new LicenseException(strings[8] + file.getAbsolutePath() + strings[7], e);
      }

      writeTo(out);
    }
    catch (IOException e) {
      // Only IOException is wrapped here; LicenseException and ActivationException from writeTo
      // pass through unchanged.
      throw new LicenseException(strings[9] + file.getAbsolutePath() + strings[7], e);
    }
    finally {
      Util.closeStream(out);
    }
  }

  /**
   * Implemented by subclasses; writeToFile hands in an already opened stream and closes it
   * afterwards.
   */
  public abstract void writeTo(OutputStream out)
    throws IOException, LicenseException, ActivationException;

  public List getRecords()
  {
    // Returns the live list rather than a copy, so changes made by callers alter what buildHeader
    // writes.
    return this.records;
  }
  public List getFeatures() {
    return this.features;
  }
  public UUID getUuid() {
    return this.uuid;
  }
  public long getDataLength() {
    return this.dataLength;
  }
  public long getFlags() {
    return this.flags;
  }
  public long getSequenceNumber() {
    return this.sequenceNumber;
  }

  // XOR-decodes the key name, the key alias and then the message table, in that order.
  static
  {
    String[] encoded = { "", "\033qI", "Q", "-A\177EL", "Xw@\034\021\0139\031\037\006\027a\\H", "=gK\007\006XpW\013\033\034|W\017T\0315K\015\027\027g]", "0pX\014\021\0125J\001\016\0355T\001\007\025tM\013\034B5\\\020\004\035vM\015\020X", "=gK\007\006XvK\015\025\014|W\017T\014}\\H\020\021r\\\033\000", "+]xEE", "Q", "=gK\007\006XbK\001\000\021{^H\034\035t]\015\006XsP\004\021X=", "=gK\007\006XvU\007\007\021{^H\034\035t]\015\006XsP\004\021X=" };
    String[] decoded = new String[encoded.length];
    // Twelve entries are decoded: the first two go to the key fields and the remaining ten fill
    // strings exactly.
    for (int n = 0; n < encoded.length; n++)
    {
      char[] chars = encoded[n].toCharArray();
      for (int j = 0; j < chars.length; j++)
      {
        int k;
        // The XOR key cycles through five constants by character position modulo 5; XOR undoes
        // itself, so the same routine would also encode.
        switch (j % 5) {
        case 0:
          k = 120;
          break;
        case 1:
          k = 21;
          break;
        case 2:
          k = 57;
          break;
        case 3:
          k = 104;
          break;
        case 4:
        default:
          k = 116;
        }
        chars[j] = (char)(chars[j] ^ k);
      }
      // Interning lets equal decoded strings share one instance.
      decoded[n] = new String(chars).intern();
    }
    keyName = decoded[0];
    keyAlias = decoded[1];
    System.arraycopy(decoded, 2, strings, 0, strings.length);
  }
}
