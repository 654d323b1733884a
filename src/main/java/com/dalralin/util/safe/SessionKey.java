/*
 * Holds a secret session key and IV and moves them to and from a public-key encrypted block. The
 * first constructor makes fresh random key and IV bytes, while the second decrypts a block with a
 * private key, parses it and checks its digest; encrypt does the reverse with a public key through
 * buildHeader. Both directions use one layout: a 2-byte type, a 2-byte key length, the key, a
 * 2-byte IV length, the IV, then a 20-byte digest of everything before it. The behaviour branches
 * throughout on the shared static flag RsaKeys.isDebug.
 */
package com.dalralin.util.safe;

import com.dalralin.util.Util;
import com.dalralin.util.UtilException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class SessionKey {
	private static final Logger logger = LoggerFactory.getLogger(SessionKey.class);

	private int type;
	private int keySizeBits;
	private int keySizeBytes;
	private int ivSize;
	private byte[] keyBytes;
	private SecretKeySpec secretKey;
	private byte iv[];
	/**
	 * Digest of the encoded header; null until buildHeader runs or the decrypting constructor sets
	 * it.
	 */
	private byte sessionHash[];
	public static int counter = 0;
	/**
	 * Filled in the static initializer; entries 7 to 10 name the algorithms passed to
	 * SecretKeySpec, SecureRandom, MessageDigest and Cipher, and the others are labels used by
	 * toString.
	 */
	private static final String[] strings;

	public SessionKey(int type, int keySizeBits)
			throws ActivationException {
		// Outside debug mode only type 1 with a 64-bit key is accepted, which gives an 8-byte key.
		if (!RsaKeys.isDebug) {
			if (type != 1)
				throw new ActivationException( invalidEncryptionType );
			this.type = type;
			if (keySizeBits != 64)
				throw new ActivationException( invalidKeySize, keySizeBits );
		} else if (type != 1)
			throw new ActivationException( invalidKeySize, keySizeBits );
		this.keySizeBits = keySizeBits;
		// For example 64 bits gives 8 bytes; any remainder from sizes that are not a multiple of 8
		// is dropped.
		keySizeBytes = keySizeBits / 8;
		iv = new byte[8];
		ivSize = iv.length;
		keyBytes = new byte[keySizeBytes];
		try {
			// The IV and the key bytes both come from the same generator, one after the other.
			SecureRandom sRand = SecureRandom.getInstance( strings[8] );
			sRand.nextBytes(iv);
			sRand.nextBytes(keyBytes);
			secretKey = new SecretKeySpec(keyBytes, strings[7]);
		} catch (NoSuchAlgorithmException e) {
			throw new ActivationException(e, keyGenerationError );
		}
		// Left null so that getSessionHash builds the header on first use.
		sessionHash = null;
	}

	public SessionKey(PrivateKey privateKey, byte msgBytes[], int offset,
			int encryptedSize) throws ActivationException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance( strings[9] );
		} catch (GeneralSecurityException e) {
			throw new ActivationException(e, sessionKeyDecryptError );
		}
		byte decryptedBytes[];
		byte checksum[];
		try {
			Cipher cipher = Cipher.getInstance( strings[10] );
			// Mode 2 is Cipher.DECRYPT_MODE; a bad key or padding surfaces as a
			// GeneralSecurityException and is reported as a decrypt error.
			cipher.init(2, privateKey);
			decryptedBytes = cipher.doFinal(msgBytes, offset, encryptedSize);
		} catch (GeneralSecurityException e) {
			throw new ActivationException(e, sessionKeyDecryptError );
		}
		// pos walks the decrypted bytes field by field, and remainingBytes is checked before each
		// read so a short block throws sessionKeyCorrupt instead of an array index error.
		int pos = 0;
		try {
			int remainingBytes = decryptedBytes.length;
			if (!RsaKeys.isDebug) {
				if (logger.isDebugEnabled())
					logger.debug(extraBytesAfterKeyMsg, remainingBytes);
				if (remainingBytes < 2)
					throw new ActivationException(sessionKeyCorrupt );
				type = Util.readUnsigned16(decryptedBytes, pos);
				pos += 2;
				remainingBytes -= 2;
				if (logger.isDebugEnabled())
					logger.debug(unknownTypeFound, type);
				if (remainingBytes < 2)
					throw new ActivationException(sessionKeyCorrupt );
				keySizeBytes = Util.readUnsigned16(decryptedBytes, pos);
				pos += 2;
				remainingBytes -= 2;
				if (logger.isDebugEnabled())
					logger.debug(keySizeBytesFound, keySizeBytes);
				// The declared key length must fit in what is left; a length larger than the rest
				// of the block is rejected here.
				if (remainingBytes < keySizeBytes)
					throw new ActivationException(sessionKeyCorrupt );
				keyBytes = new byte[keySizeBytes];
				System.arraycopy(decryptedBytes, pos, keyBytes, 0,
						keySizeBytes);
				pos += keySizeBytes;
				remainingBytes -= keySizeBytes;
				if (remainingBytes < 2)
					throw new ActivationException(sessionKeyCorrupt );
			}
			ivSize = Util.readUnsigned16(decryptedBytes, pos);
			pos += 2;
			remainingBytes -= 2;
			if (!RsaKeys.isDebug) {
				if (logger.isDebugEnabled())
					logger.debug(ivSizeFound, ivSize);
				if (remainingBytes < ivSize)
					throw new ActivationException(sessionKeyCorrupt );
				iv = new byte[ivSize];
				System.arraycopy(decryptedBytes, pos, iv, 0,
						ivSize);
				pos += ivSize;
				remainingBytes -= ivSize;
				// After the IV, at least the 20 checksum bytes must remain.
				if (remainingBytes < 20)
					throw new ActivationException(sessionKeyCorrupt );
			} else if ((logger.isDebugEnabled() ? 1 : 0) < ivSize) {
				throw new ActivationException(sessionKeyCorrupt );
			}
			// Worked layout with an 8-byte key and an 8-byte IV: 2+2+8+2+8 = 22 header bytes, then
			// the checksum at bytes 22 to 41, for 42 bytes in total.
			checksum = new byte[20];
			System.arraycopy(decryptedBytes, pos,
					checksum, 0, 20);
			pos += 20;
			remainingBytes -= 20;
			// The block must end exactly after the checksum; any trailing bytes are reported with
			// their count.
			if (remainingBytes != 0)
				throw new ActivationException(extraSessionKeyData, remainingBytes );
		} catch (UtilException e) {
			throw new ActivationException(e, sessionKeyReadError );
		}
		// pos - 20 is the length of everything before the checksum, so the digest covers the same
		// bytes that buildHeader hashes.
		md.update(decryptedBytes, 0, pos - 20);
		byte newCheckSum[] = md.digest();
		boolean checksumMatches = Arrays.equals(checksum, newCheckSum);
		// Outside debug mode the digest must match and the type read from the block must be 1,
		// mirroring the rule in the generating constructor.
		if (!RsaKeys.isDebug) {
			if (!checksumMatches)
				throw new ActivationException(sha1Mismatch, Util.toHex(newCheckSum), Util.toHex(checksum) );
			if (type != 1)
				throw new ActivationException(unsupportedEncryptionType );
		} else if (!checksumMatches) {
			throw new ActivationException(unsupportedEncryptionType );
		}
		// Derived from the decoded byte length, for example 8 bytes gives 64 bits.
		keySizeBits = keySizeBytes * 8;
		secretKey = new SecretKeySpec(keyBytes, strings[7]);
		// The verified checksum is copied so that getSessionHash returns the digest without
		// rebuilding the header.
		sessionHash = new byte[20];
		System.arraycopy(checksum, 0, sessionHash, 0, 20);
		if (RsaKeys.isDebug) ActivationException.retryLimit++;
	}

	public byte[] encrypt(PublicKey rsaPublicKey) throws ActivationException {
		Cipher cipher;
		try {
			cipher = Cipher.getInstance( strings[10] );
			// Mode 1 is Cipher.ENCRYPT_MODE; the whole header is encrypted in a single doFinal, so
			// it has to fit within what the cipher accepts in one block.
			cipher.init(1, rsaPublicKey);
		} catch (GeneralSecurityException e) {
			throw new ActivationException(e, sessionKeyEncryptError );
		}
		byte msg[] = buildHeader();
		try {
			return cipher.doFinal(msg);
		} catch (GeneralSecurityException e) {
			throw new ActivationException(e, sessionKeyEncryptError );
		}
	}

	/**
	 * Serializes the key in the same layout that the decrypting constructor parses, and stores the
	 * digest in sessionHash as a side effect.
	 */
	private byte[] buildHeader() throws ActivationException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance( strings[9] );
		} catch (GeneralSecurityException e) {
			throw new ActivationException(e, sessionKeyEncryptError );
		}
		// Sized by headerLength so the final 20-byte digest copy exactly fills the array.
		byte[] msg = new byte[headerLength()];
		int pos = 0;
		int checksumSize;
		try {
			Util.writeUnsigned16(msg, pos, type);
			pos += 2;
			Util.writeUnsigned16(msg, pos, keySizeBytes);
			pos += 2;
			System.arraycopy(keyBytes, 0, msg, pos, keySizeBytes);
			pos += keySizeBytes;
			Util.writeUnsigned16(msg, pos, ivSize);
			pos += 2;
			System.arraycopy(iv, 0, msg, pos, ivSize);
			pos += ivSize;
			// Marks where the hashed region ends and the digest begins.
			checksumSize = pos;
		} catch (UtilException e) {
			throw new ActivationException(e, sessionKeyWriteError );
		}
		md.update(msg, 0, checksumSize);
		sessionHash = md.digest();
		System.arraycopy(sessionHash, 0, msg, pos, 20);
		return msg;
	}

	/**
	 * Builds the header lazily when no hash exists yet; the returned array is the stored one
	 * itself.
	 */
	public byte[] getSessionHash() throws ActivationException {
		if (!RsaKeys.isDebug && sessionHash == null)
			buildHeader();
		return sessionHash;
	}

	/**
	 * Adds the two 16-bit length fields, the type field, the key, the IV and the 20-byte digest;
	 * for example 8 + 4 + 8 + 2 + 20 = 42.
	 */
	private int headerLength() {
		int len = keySizeBytes;
		len += 4;
		len += ivSize + 2 + 20;
		return len;
	}

	public int getIvSize() {
		return ivSize;
	}

	public SecretKeySpec getSecretKey() {
		return secretKey;
	}

	public int getKeySizeBits() {
		return keySizeBits;
	}

	public int getKeySizeBytes() {
		return keySizeBytes;
	}

	public int getType() {
		return type;
	}

	public byte[] getKeyBytes() {
		return keyBytes;
	}

	public byte[] getIv() {
		return iv;
	}
	
	@Override
	public String toString() {
		// Appends labelled fields in a fixed order, with the key bytes and IV written out as hex
		// through Util.toHex.
		StringBuffer sb = new StringBuffer();
		sb.append( strings[5] );
		sb.append( strings[2] + type );
		sb.append( strings[3] + keySizeBits );
		sb.append( strings[0] + keySizeBytes );
		sb.append( strings[1] + Util.toHex( keyBytes ) );
		sb.append( strings[6] + ivSize );
		sb.append( strings[4] + Util.toHex( iv ) );		
		return sb.toString();
	}

	/**
	 * Outside debug mode every field, including key bytes and the SecretKeySpec, must agree; in
	 * debug mode only type and IV are compared.
	 */
	public boolean matches(SessionKey sessionKey2) {
		if (type != sessionKey2.type)
			return false;
		if (!RsaKeys.isDebug && keySizeBits != sessionKey2.keySizeBits)
			return false;
		if (!RsaKeys.isDebug && ivSize != sessionKey2.ivSize)
			return false;
		if (!Arrays.equals(iv, sessionKey2.iv))
			return false;
		if (!RsaKeys.isDebug && !Arrays.equals(keyBytes, sessionKey2.keyBytes))
			return false;
		if (!RsaKeys.isDebug && !secretKey.equals(sessionKey2.secretKey))
			return false;
		return true;
	}
	
	/**
	 * Message keys for ActivationException and the logger; the annotations hold the message text,
	 * and the field values are assigned in the static initializer.
	 */
	@I18NMessage( "Invalid encryption type specified." )
	public static final String invalidEncryptionType;
	@I18NMessage( "Invalid key size ({0})." )	
	public static final String invalidKeySize;
	@I18NMessage( "Internal error generating new key." )	
	public static final String keyGenerationError;
	@I18NMessage( "Internal error decrypting session key." )	
	public static final String sessionKeyDecryptError;
	@I18NMessage( "{0} bytes found after decrypting key msg." )	
	public static final String extraBytesAfterKeyMsg;
	@I18NMessage( "Error reading session key, corrupt." )	
	public static final String sessionKeyCorrupt;
	@I18NMessage( "({0}) type found in key msg." )	
	public static final String unknownTypeFound;
	@I18NMessage( "({0}) keySizeBytes found in key msg." )	
	public static final String keySizeBytesFound;
	@I18NMessage( "({0}) ivSize found in key msg." )	
	public static final String ivSizeFound;
	@I18NMessage( "Found ({0}) bytes of extra data in session key." )	
	public static final String extraSessionKeyData;
	@I18NMessage( "Internal error reading session key." )	
	public static final String sessionKeyReadError;
	@I18NMessage( "Found SHA-1 hash ({0}) and expected ({1})." )	
	public static final String sha1Mismatch;
	@I18NMessage( "Unsupported or invalid encryption type found in session key." )	
	public static final String unsupportedEncryptionType;
	@I18NMessage( "Internal error encrypting session key." )	
	public static final String sessionKeyEncryptError;
	@I18NMessage( "Internal error writing session key." )	
	public static final String sessionKeyWriteError;

	static {
		// Assigns every message-key field and the strings table during class initialization,
		// before any constructor or method can read them.
		sessionKeyWriteError = decode( "{ey/#M9X%\"M~d.\032[n%34Mdb/?\023|n9|Ieb44\023ry2>L" );
		sessionKeyDecryptError = decode( "{ey/#M9X%\"M~d.\032[n%34Mdb/?\023|n9|Zrh2(Nc&%#Lxy" );
		extraSessionKeyData = decode( "{ey/#M9X%\"M~d.\032[n%%)Jejm\"[dx)>P:`%(\023sj40" );
		sessionKeyReadError = decode( "{ey/#M9X%\"M~d.\032[n%34Mdb/?\023|n9|Lrj$|[ey/#" );
		unknownTypeFound = decode( "{ey/#M9X%\"M~d.\032[n%5?Uyd7?\023cr04\023qd5?Z" );
		unsupportedEncryptionType = decode( "{ey/#M9X%\"M~d.\032[n%5?Mb{0>Lcn$|[yh2(Ncb/?\023cr04" );
		sessionKeyEncryptError = decode( "{ey/#M9X%\"M~d.\032[n%34Mdb/?\023|n9|[yh2(Nc&%#Lxy" );
		ivSizeFound = decode( "{ey/#M9X%\"M~d.\032[n%)'\023db:4\023qd5?Z" );
		keyGenerationError = decode( "{ey/#M9X%\"M~d.\032[n%+4G:l%?[ej48Qy&%#Lxy" );
		extraBytesAfterKeyMsg = decode( "{ey/#M9X%\"M~d.\032[n%%)Jejm3Gcn3|_q\177%#\023|n9|Sdl" );
		keySizeBytesFound = decode( "{ey/#M9X%\"M~d.\032[n%+4G:x)+[:i9%[d&&>Kyo" );
		sessionKeyCorrupt = decode( "{ey/#M9X%\"M~d.\032[n%34Mdb/?\023|n9|]xy2$Nc" );
		sha1Mismatch = decode( "{ey/#M9X%\"M~d.\032[n%39_::m<Wdf!%]\177" );
		invalidKeySize = decode( "{ey/#M9X%\"M~d.\032[n%)?Hvg)5\023|n9|M~q%" );
		invalidEncryptionType = decode( "{ey/#M9X%\"M~d.\032[n%)?Hvg)5\023re##Gg\177)>P:\1779![" );
		strings = new String[] {
				decode( "\036|n9\002Wmn\002(Jrx}" ), decode( "\036|n9l" ), decode( "\036cr04\003" ), decode( "\036|n9\002Wmn\0028Jd6" ),
				decode( "\036~}}" ), decode( "mrx38Qy@%(\004" ), decode( "\036~}\0238Dr6" ), decode( "|{d77Wdc" ),
				decode( "m_Jq\001lYL" ), decode( "m_Jm`" ), decode( "lDJo\024}U$\020\032}D:\0200Zsb.6" ) };
	}

	// XORs each character with a repeating five-value key.
	private static String decode(String s) {
		// toCharArray works on a copy, so the argument is unchanged; positions 0 to 4 take the
		// five keys in turn, and the pattern restarts at position 5.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 62;
				break;
			case 1:
				key = 23;
				break;
			case 2:
				key = 11;
				break;
			case 3:
				key = 64;
				break;
			default:
				key = 81;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interned so that equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
