package com.dalralin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class Util {
	private static Logger logger = Logger.getLogger(Util.class.getName());
	
	public static final int MAX_CHAR = 0xFF;
	public static final int MAX_16_BIT_INTEGER = 0xFFFF;
	/**
	 * The l suffix makes this 4294967295. Without it the literal would be the int -1.
	 */
	public static final long MAX_32_BIT_INTEGER = 0xFFFFFFFFl;
	/**
	 * Same value as Long.MAX_VALUE.
	 */
	public static final long MAX_64_BIT_INTEGER = 0x7FFFFFFFFFFFFFFFl;
	
	public static final int BYTES_PER_LONG = 64 / 8;
	public static final int BYTES_PER_INT = 32 / 8;

	public static final String HEX = "0123456789ABCDEF";
	/**
	 * Return a hex formatted array of bytes.
	 */
	public static final String hexDump(byte[] array)
	{
		StringBuffer ret = new StringBuffer();
		// The first line's offset label is written here; later labels are written at each 16-byte
		// boundary.
		ret.append("00000000 ");
		for (int i = 0; i < array.length; i += 1) {
			// Starts a new line every 16 bytes with an 8-digit offset, and puts a space between
			// 2-byte groups. 18 bytes make two lines, the second starting "00000010 ".
			if (((i & 0x0F) == 0x00) && (i != 0)) {
				ret.append("\n");
				ret.append(HEX.charAt(((i >> 28) & 0x0F)))
					.append(HEX.charAt(((i >> 24) & 0x0F)))
					.append(HEX.charAt(((i >> 20) & 0x0F)))
					.append(HEX.charAt(((i >> 16) & 0x0F)))
					.append(HEX.charAt(((i >> 12) & 0x0F)))
					.append(HEX.charAt(((i >> 8) & 0x0F)))
					.append(HEX.charAt(((i >> 4) & 0x0F)))
					.append(HEX.charAt((i & 0x0F)));
				ret.append(' ');
			} else if (((i & 0x01) == 0x00) && (i != 0)) {
				ret.append(' ');
			}
			// The 0x0F mask drops the sign extension of negative bytes: (byte)0xAB prints "AB".
			ret.append(HEX.charAt(((array[i] >> 4) & 0x0F)))
				.append(HEX.charAt((array[i] & 0x0F)));
		}
		return(ret.toString());
	}
	/**
	 * Writes the passed magicNumber to the FileChannel. 
	 * 
	 * @param fileChannel: The channel to write the magicNumber to.  
	 * @param magicNumber: The unsigned 32 bit check number.
	 * @throws UtilException
	 */
	public static void writeMagicNumber(FileChannel fileChannel, long magicNumber) throws UtilException {
		// Written big-endian; only the low 32 bits of magicNumber are kept.
		byte[] magicNumberArray = new byte[4];
		
		ByteBuffer magicBuf = ByteBuffer.wrap(magicNumberArray);
		
		try {
			Util.writeUnsigned32(magicNumberArray, 0, magicNumber);
			magicBuf.rewind();
			fileChannel.write(magicBuf);
		} catch (IOException ioe) {
			throw new UtilException("IO error writing magic number.");
		}		
	}
	
	/**
	 * Read the magic number.
	 * 
	 * @param fileChannel The channel to read from.	
	 * @return The magic number as a long.  
	 */
	public static long readMagicNumber(FileChannel fileChannel) throws UtilException {
		byte[] magicNumberArray	= new byte[4];
		ByteBuffer magicBuf		= ByteBuffer.wrap(magicNumberArray);
		long retVal				= 0;
		
		try {
			magicBuf.rewind();
			fileChannel.read(magicBuf);
			retVal = Util.readUnsigned32(magicNumberArray, 0);
		} catch (IOException ioe) {
			throw new UtilException("IO reading writing magic number.");
		} catch (UtilException ue) {
			// This cannot happen for a 4-byte array, so it is reported as internal.
			throw new UtilException("Internal error reading magic number.");
		}
		
		return retVal;
	}
	
	/**
	 * Open a RandomAccessFile.
	 * 
	 * @param f The path to open.
	 * 
	 * @param mode The access mode to open the file with.
	 * @return A RandomAccessFile for f with the proper parameters and permissions.
	 */
	public static RandomAccessFile openFile(File f, String mode) throws UtilException {
		RandomAccessFile fi = null;
		
		try {
			// The mode must be "r", "rw", "rws" or "rwd"; anything else ends up as the
			// invalid-mode error.
			fi = new RandomAccessFile(f, mode);
		} catch (FileNotFoundException fnfe) {
			throw new UtilException("File (" + f.getAbsolutePath() + ") not found.", fnfe);
		} catch (SecurityException se) {
			throw new UtilException("Error opening file (" + f.getAbsolutePath() + ") access denied.", se);
		} catch (IllegalArgumentException iae) {
			throw new UtilException("Internal error opening (" + f.getAbsolutePath() + ") invalid mode.", iae);
		}
		
		return fi;
	}
	
	public static void copyFile(File source, File dest) throws IOException {
		// A missing source returns silently without creating dest.
		if (source.exists() == false) {
			return;
		}
		if (dest.exists() == false) {
			dest.createNewFile();
		}
		
		// Opened before the try, so a failure opening dest still closes fi in finally.
		FileInputStream	fi	= new FileInputStream(source);
		FileOutputStream fo = null;
		
		try {
			fo = new FileOutputStream(dest);
			
			fo.getChannel().truncate(0);
			
			int nRead = 0;
			byte[] buffer = new byte[32 * 1024]; // copy 32 K at a time
			
			while ((nRead = fi.read(buffer)) != -1) {
				fo.write(buffer, 0, nRead);
			}
		} finally {
			// Close failures are only logged; read and write errors still propagate.
			closeStream(fo);
			closeStream(fi);
		}
	}
	
	/**
	 * Close a file channel.
	 * 
	 * @param fc	A channel to close.
	 */
	public static void closeFileChannel(FileChannel fc) {
		if (fc != null) {
			try {
				fc.close();
			} catch (IOException ex) {
				logger.error("Error closing file channel", ex);
			}
			fc = null;
		} else {
			// A null channel is logged, not thrown.
			logger.info("File channel was null");
		}		
	}
	
	/**
	 * Close a random access file.
	 *  
	 * @param fi	A file to close.
	 */
	public static void closeFile(RandomAccessFile fi) {
		if (fi != null) {
			try {
				fi.close();
			} catch (IOException ex) {
				logger.error("Error closing file", ex);
			}
			fi = null;
		} else {
			logger.info("Random access file was null");
		}		
	}
	
	/**
	 * Close a stream.
	 * 
	 * @param os	An output stream to close.
	 */
	public static void closeStream(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException ex) {
				logger.error("Error closing output stream", ex);
			}
			os = null;
		}
	}

	/**
	 * Close a stream.
	 * 
	 * @param is	An input stream to close.
	 */
	public static void closeStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException ex) {
				logger.error("Error closing input stream", ex);
			}
			is = null;
		}
	}
	
	/**
	 * Write a boolean to the buffer
	 * 
	 * @param target	Where to store the byte.
	 * @param toffset	The offset in the @target
	 * @param val		The value to set int. 
	 */
	public static void writeBoolean(byte[] target, int toffset, boolean val)
	{
		if (val) {
			// readBoolean accepts only these two values and throws on any other byte.
			target[toffset] = 1;
		} else {
			target[toffset] = 0;
		}
	}
	
	/**
	 * Read a boolean from the buffer
	 * 
	 * @param src	Source byte array.
	 * @param offset	The offset in the source.
	 * @return		True if byte was 1, false if it was 0  
	 * @throws UtilException	Throws if the value in the byte is not 0, nor 1
	 */
	public static boolean readBoolean(byte[] src, int offset) throws UtilException
	{
		// If true.
		if (src[offset] == 1) {
			return true;
		} else if (src[offset] == 0) {
			return false;
		} else {
			throw new UtilException(
					"Error reading boolean from byte expected 0 or 1 found (" + src[offset] + ").");
		}
	}

	public static int writeUnsigned8(byte[] target, int offset, int val) throws UtilException
	{
		if (target.length < (offset + 1)) {
			throw new UtilException("Error writing unsigned integer: array has no bytes left");
		}
		// Only the low 8 bits are stored, so 0x1FF becomes 0xFF.
		target[offset] = (byte) (val & 0xFF);
		return 1;
	}

	public static int readUnsigned8(byte[] source, int offset) throws UtilException
	{
		if (source.length < (offset + 1)) {
			throw new UtilException("Error reading unsigned integer: array has no bytes left");
		}

		// The mask undoes sign extension, so byte -1 reads as 255.
		return(((int) source[offset]) & 0x00FF);
	}

	/**
	 * Stores an unsigned short value in Big Endian order into a buffer.
	 * 
	 * @param target	The array to hold the value.
	 * @param offset	The offset in the target.
	 * @param val		The value to store.
	 * 
	 * @return The number of bytes stored
	 * @throws UtilException Throws if the target array is too small.
	 */
	public static int writeUnsigned16(byte[] target, int offset, int val) throws UtilException
	{
		if (target.length < (offset + 2)) {
			throw new UtilException("Error writing unsigned integer: array has less than 2 bytes left");
		}

		// Big-endian: 0x1234 is stored as {0x12, 0x34}.
		target[offset] = (byte) ((val >> 8) & 0xFF);
		target[(offset + 1)] = (byte) (val & 0xFF);

		return 2;
	}

	public static int readUnsigned16(byte[] source, int offset) throws UtilException {
		if (source.length < (offset + 2)) {
			throw new UtilException("Error reading unsigned integer: array has less than 2 bytes left");
		}

		int val;

		val = ((int) source[offset]  & 0x00FF);			// (b0)
		val = val << 8;									// (b0 0)
		val = val | (int) source[(offset + 1)] & 0x00FF;// (b0 b1)
		return(val & 0xFFFF);
	}
	
	public static long readUnsigned32(byte[] source, int offset) throws UtilException {
		if (source.length < (offset + 4)) {
			throw new UtilException("Error reading unsigned integer: array has less than 4 bytes left");
		}

		long val;

		// Each byte is masked before shifting so that a negative byte cannot set the upper bits.
		// The result lies in 0..0xFFFFFFFF.
		val = ((long) source[offset]  & 0x000000FF) << 0x18;				// (b0 = b0 0 0 0)
		val = val | (((long) source[(offset + 1)] & 0x000000FF) << 0x10);	// (b0 b1 0 0)
		val = val | (((long) source[(offset + 2)] & 0x000000FF) << 0x8); 	// (b0 b1 b2 0)
		val = val | ((long) source[(offset + 3)] & 0x000000FF);				// (b0 b1 b2 b3)
				
		return val & 0x00000000FFFFFFFFL;
	}
	
	public static int writeUnsigned32(byte[] target, int offset, long val) throws UtilException {
		if (target.length < (offset + 4)) {
			throw new UtilException("Error writing unsigned integer: array has less than 4 bytes left");
		}

		// Bits above the low 32 are dropped.
		target[offset] 			= (byte) ((val >> 24) & 0xFF);  
		target[(offset + 1)] 	= (byte) ((val >> 16) & 0xFF);
		target[(offset + 2)] 	= (byte) ((val >> 8) & 0xFF);
		target[(offset + 3)] 	= (byte) (val & 0xFF);
		
		return 4;
	}

	public static long readUnsigned64(byte[] source, int offset) throws UtilException {
		if (source.length < (offset + 8)) {
			throw new UtilException("Error reading unsigned integer: array has less than 8 bytes left.");
		}

		long val;

		val = (((long) source[offset]  & 0x00000000000000FFL) << 56);			// (b0 = b0 0 0 0 0 0 0 0)
		val = val | (((long) source[(offset + 1)] & 0x00000000000000FFL) << 48);// (b0 b1 0 0 0 0 0 0)
		val = val | (((long) source[(offset + 2)] & 0x00000000000000FFL) << 40);// (b0 b1 b2 0 0 0 0 0)
		val = val | (((long) source[(offset + 3)] & 0x00000000000000FFL) << 32);// (b0 b1 b2 b3 0 0 0 0)
		val = val | (((long) source[(offset + 4)] & 0x00000000000000FFL) << 24);// (b0 b1 b2 b3 b4 0 0 0)
		val = val | (((long) source[(offset + 5)] & 0x00000000000000FFL) << 16);// (b0 b1 b2 b3 b4 b5 0 0)
		val = val | (((long) source[(offset + 6)] & 0x00000000000000FFL) << 8); // (b0 b1 b2 b3 b4 b5 b6 0)
		val = val | (((long) source[(offset + 7)] & 0x00000000000000FFL));		// (b0 b1 b2 b3 b4 b5 b6 b7)

		// The guard skips building the hex string unless trace is enabled.
		if (logger.isTraceEnabled()) {
			logger.trace("readUnsigned64: (" + Util.toHex(source, offset, 8) + ") = (" + val + ").");
		}
		
		// All 64 bits are kept, so stored values of 2^63 or more come back as negative longs.
		return (val & 0xFFFFFFFFFFFFFFFFL);
	}

	public static int writeUnsigned64(byte[] target, int offset, long val) throws UtilException {
		if (target.length < (offset + 8)) {
			throw new UtilException("Error writing unsigned integer: array has less than 8 bytes left");
		}

		target[offset] 			= (byte) ((val >> 56) & 0xFF);  
		target[(offset + 1)] 	= (byte) ((val >> 48) & 0xFF);
		target[(offset + 2)] 	= (byte) ((val >> 40) & 0xFF);
		target[(offset + 3)] 	= (byte) ((val >> 32) & 0xFF);
		target[(offset + 4)] 	= (byte) ((val >> 24) & 0xFF);		
		target[(offset + 5)] 	= (byte) ((val >> 16) & 0xFF);
		target[(offset + 6)] 	= (byte) ((val >> 8) & 0xFF);
		target[(offset + 7)] 	= (byte) (val & 0xFF);
		
		if (logger.isTraceEnabled()) {
			logger.trace("writeUnsigned64: (" + val + ") = (" + Util.toHex(target, offset, 8) + ").");
		}
		
		return 8;
	}

	public static void processOptions(CommandLine cmdLine, Options opts, String[] boolOptions, String[] valueOptions, String cmdname) throws Exception 
	{
		boolean help		= false;
		boolean processed	= false;
		Option options[]	= null;

		// Options are matched by long name only. Boolean options set a property to "TRUE", and
		// value options set it to their value.
		options = cmdLine.getOptions();
		try {
			for (int b3 = 0, n = options.length; b3 < n; b3++) {
				processed 	= false;
				String str = options[b3].getLongOpt();

				if (str != null) {
					// help prints usage and returns at once, ignoring any remaining options.
					if (str.equals("help")) {
						HelpFormatter formatter = new HelpFormatter();
						formatter.printHelp(cmdname, opts);
						System.setProperty("help", "TRUE");
						help 	 = true;
						return;
					}

					if (processed == false) {
						for (int b2 = 0, q = boolOptions.length; b2 < q; b2++) {
							if (str.equals(boolOptions[b2])) {
								processed = true;
								System.setProperty(boolOptions[b2], "TRUE");
								break;
							}
						}
					}

					if (processed == false) {
						for (int b1 = 0, q = valueOptions.length; b1 < q; b1++) {
							if (str.equals(valueOptions[b1])) {
								processed = true;
								String value = options[b3].getValue();
								// System.setProperty rejects a null value. That exception falls to
								// the generic catch below and is only printed.
								System.setProperty(valueOptions[b1], value);
								break;
							}
						}
					}
				}
			}
		} catch (SecurityException se) {
			System.err.println("Setting system property failed.  Reason: " + se.getMessage());
			// Only a SecurityException reaches the caller; other exceptions are swallowed.
			throw se;
		} catch (Exception e) {
			System.err.println("Internal error: " + e.getMessage());
		}
	}
	
	// Converts an array of bytes to hex
	public final static String toHex(final byte array[], final int offset, final int length)
	{
		// Two characters per byte plus one space per 4-byte group: 8 bytes give 17. For length 0,
		// (0-1)/4 is 0.
		StringBuffer res 	= new StringBuffer(length * 2 + ((length - 1) / 4));
		
		for (int i = 0; i < length; i += 1) {
			// Puts a space before each new 4-byte group: "00010203 04050607".
			if (((i & 0x03) == 0x00) && (i != 0)) {
				res.append(' ');
			}
			res.append(HEX.charAt(((array[offset + i] >> 4) & 0x0F)))
				.append(HEX.charAt((array[offset + i] & 0x0F)));
		}
		
		return res.toString();
	}

	// Converts an array of bytes to hex
	public final static String toHex(final byte array[])
	{
		return toHex(array, 0, array.length);
	}
}
