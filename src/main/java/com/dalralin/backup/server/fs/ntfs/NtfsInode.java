package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.io.RandomAccessBPInputStream;

import java.io.IOException;
import java.util.Calendar;

import mazz.i18n.annotation.I18NMessage;

/**
 * NTFS Inode class.
 * Wraps an NTFS MFT Record and adds additional non-record methods.	 
 */
public class NtfsInode implements Inode {

	/**
	 * Inode with no Standard Information Attribute exception message.
	 */
	@I18NMessage("NTFS Inode with no Standard Information attribute")
	public final static String NTFS_INODE_WITH_NO_SI_ATTRIBUTE = "Errors.Blockstore.ntfs-inode-with-no-standard-information-attr";
	
	/**
	 * Exception message for cannot get NTFS ACL for invalid ID.
	 */
	@I18NMessage("Could not get NTFS ACL; security ID is invalid")
	public static final String COULD_NOT_GET_ACL_INVALID_ID = "Errors.fs.ntfs-could-not-get-acl-invalid-id";
	
	/**
	 * Exception message for cannot get NTFS ACL since $Secure is not loaded.
	 */
	@I18NMessage("Could not get NTFS ACL; no $Secure file is loaded")
	public static final String COULD_NOT_GET_ACL_NO_SECURE_LOADED = "Errors.fs.ntfs-could-not-get-acl-no-secure-loaded";
	
	/**
	 * MFT Record for this Inode.
	 */
	protected NtfsMFTRecord mftRecord;
	
	/**
	 * Standard Information for this Inode.
	 */
	protected NtfsStandardInformation stdInfo;
	
	/**
	 * Handle to the $Secure file containing Access Control List information
	 */
	protected NtfsSecureFile secureFile;
	
	/**
	 * Creates a new Inode from the specified MFT Record.
	 * 
	 * @param mftRecord MFT Record representing this Inode
	 * @param secureFile $Secure file containing ACL information
	 * @throws FsException Thrown if a filesystem error occurs
	 */
	public NtfsInode(NtfsMFTRecord mftRecord, NtfsSecureFile secureFile) throws FsException, IOException {
		
		// secureFile may be null. getAcl() then returns an empty ACL instead of querying $Secure.
		this.mftRecord = mftRecord;
		this.secureFile = secureFile;
		
		// Standard Information attribute (type 0x10)
		NtfsAttribute siAttr = this.mftRecord.getAttribute(NtfsAttribute.STANDARD_INFORMATION, "");

		// stdInfo is always created, so the getters below never see null, even when the record has
		// no Standard Information attribute.
		stdInfo = new NtfsStandardInformation();
		stdInfo.setFsUtils(mftRecord.getFsUtils());
		
		// With no Standard Information attribute, values are synthesized: the type comes from the
		// MFT header directory flag, all four timestamps are set to the current time, and the
		// security ID is -1.
		if(siAttr == null) {
			
			// Directory (0x10) or normal file (0x80) attribute flags
			int mode = ((((NtfsMFTRecordHeader) mftRecord.getHeader()).getFlags()&NtfsMFTRecordHeader.MFT_RECORD_IS_DIRECTORY) != 0)?NtfsStandardInformation.FILE_ATTR_DIRECTORY:NtfsStandardInformation.FILE_ATTR_NORMAL;

			// Generate an NT timestamp to set for all four values. 
			// NT time: (seconds since 1970 + 11644473600) * (10^7)
			
			// secs
			long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
			
			// secs -> 10^7
			currentTime += 11644473600L;
			// NT time counts 100-nanosecond intervals since 1601. 11644473600 is the number of
			// seconds from 1601 to 1970. For example, Unix second 0 becomes 116444736000000000.
			// Sub-second precision is lost because the milliseconds were divided by 1000 first.
			currentTime = currentTime * 10000000L;
			
			stdInfo.setCreationTimeNT(currentTime);
			stdInfo.setModifyTimeNT(currentTime);
			stdInfo.setChangedTimeNT(currentTime);
			stdInfo.setAccessTimeNT(currentTime);
			stdInfo.setFileAttrFlags(mode);
			// -1 marks a security ID that was not read from disk.
			stdInfo.setSecurityID((long) -1);
			
		} else {
			
			stdInfo.loadFromStream(siAttr.getData());
			
		}
		
	}

	/**
	 * Gets the MFT record for this Inode.
	 * 
	 * @return MFT record for this Inode
	 */
	public NtfsMFTRecord getMftRecord() {
		return mftRecord;
	}
	
	/**
	 * Gets the Standard Information for this Inode.
	 * 
	 * @return Standard Information for this inode.
	 */
	public NtfsStandardInformation getStdInfo() {
		return stdInfo;
	}

	/**
	 * Gets the mode encoded from the Standard Information file attribute flags.
	 */
	@Override
	public int getMode() {
		
		int mode = 0;
		// Only the low attribute bits are tested below, so the narrowing cast loses nothing they
		// use.
		int flags = (int) stdInfo.getFileAttrFlags();
		
		// Directory versus file comes from the MFT record header flag, not from the Standard
		// Information attribute flags.
		if((((NtfsMFTRecordHeader) mftRecord.getHeader()).getFlags()&NtfsMFTRecordHeader.MFT_RECORD_IS_DIRECTORY) != 0) {
			mode |= DIRECTORY_MODE;	// Directory
		} else {
			mode |= FILE_MODE;	// Regular file
		}
		
		if((flags&NtfsStandardInformation.FILE_ATTR_READONLY) == 0) {
			// 0x92 is octal 0222. With none of the four flags set, the permission bits add up to
			// 0x1B6 (octal 0666).
			mode |= 0x92;		// Not read-only: write access for owner, group and others
		}

		if((flags&NtfsStandardInformation.FILE_ATTR_HIDDEN) == 0) {
			mode |= 0x100;			// Not hidden: owner has read access
		}
			
		if((flags&NtfsStandardInformation.FILE_ATTR_SYSTEM) == 0) {
			mode |= 0x20;			// Not system: group has execute access
		}
	
		if((flags&NtfsStandardInformation.FILE_ATTR_ARCHIVE) == 0) {
			mode |= 4;			// Archive flag not set: others have read access
		}
		
		return mode;
		
	}

	/**
	 * Not supported. Throws an UnsupportedOperationException.
	 * 
	 * @param mode New mode setting for the inode
	 */
	@Override
	public void setMode(int mode) {
		throw new UnsupportedOperationException("Not supported.");
	}

	/**
	 * Gets the number of links for this Inode.
	 * 
	 * @return Number of links for this Inode
	 */
	@Override
	public long getNumLinks() {
		NtfsMFTRecordHeader header = (NtfsMFTRecordHeader) mftRecord.getHeader();
		// A record not flagged as in use reports 0 links, whatever count its header stores.
		if((header.getFlags()&NtfsMFTRecordHeader.MFT_RECORD_IN_USE) == 0) {
			return 0;
		} else {
			return header.getNumLinks();
		}
	}

	/**
	 * Not supported. Throws an UnsupportedOperationException.
	 * 
	 * @param links New number of links for the Inode
	 */
	@Override
	public void setNumLinks(long links) {
		throw new UnsupportedOperationException("Not supported.");
	}

	/**
	 * Gets the User ID for this Inode.
	 * 
	 * User ID is not supported per-Inode for NTFS/Windows. <code>0</code> is
	 * always returned.
	 * 
	 * @return User ID for this Inode
	 */
	@Override
	public long getUserId() {
		return 0;
	}

	/**
	 * Not supported. Throws an UnsupportedOperationException.
	 * 
	 * @param UserId New User ID of the Inode.
	 */
	@Override
	public void setUserId(long UserId) {
		throw new UnsupportedOperationException("Not supported.");
	}

	/**
	 * Gets the Group ID for this Inode.
	 * 
	 * Group ID is not supported per-Inode for NTFS/Windows. <code>0</code> is
	 * always returned.
	 * 
	 * @return Group ID for this Inode
	 */
	@Override
	public long getGroupId() {
		return 0;
	}

	/**
	 * Not supported. Throws an UnsupportedOperationException.
	 * 
	 * @param GroupId New Group ID of the Inode.
	 */
	@Override
	public void setGroupId(long GroupId) {
		throw new UnsupportedOperationException("Not supported.");
	}

	/**
	 * Gets the size of this Inode in bytes.
	 * 
	 * The size is the data size, and does not include slack space, etc.
	 * 
	 * @return Size of this Inode in bytes.
	 */
	@Override
	public long getSize() {
		// Data attribute (type 0x80)
		NtfsAttribute attr = mftRecord.getAttribute(NtfsAttribute.DATA, "");
		// Only the unnamed data stream is counted. Records without one, such as directories,
		// report 0, and named streams are ignored.
		if(attr == null) {
			return 0;
		} else {
			// For non-resident attributes this is the real data size, not the allocated size.
			return attr.getHeader().getValueLength();
		}
	}

	/**
	 * Not supported. Throws an UnsupportedOperationException.
	 * 
	 * @param size New size of the Inode.
	 */
	@Override
	public void setSize(long size) {
		throw new UnsupportedOperationException("Not supported.");
	}

	/**
	 * Gets the access time of this inode.
	 * 
	 * Time is in milliseconds since January 1, 1970.
	 * 
	 * @return Access time as milliseconds since January 1, 1970.
	 */
	@Override
	public long getAccessTime() {
		return stdInfo.getAccessTime();
	}

	/**
	 * Not supported. Throws an UnsupportedOperationException.
	 * 
	 * @param accessTime New access time of the inode.
	 */
	@Override
	public void setAccessTime(long accessTime) {
		throw new UnsupportedOperationException("Not supported.");
	}

	/**
	 * Gets the modify time of this inode.
	 * 
	 * Time is in milliseconds since January 1, 1970.
	 * 
	 * @return Modify time as milliseconds since January 1, 1970.
	 */
	@Override
	public long getModifyTime() {
		return stdInfo.getModifyTime();
	}

	/**
	 * Not supported. Throws an UnsupportedOperationException.
	 * 
	 * @param modifyTime New modify time of the inode.
	 */
	@Override
	public void setModifyTime(long modifyTime) {
		throw new UnsupportedOperationException("Not supported.");
	}

	/**
	 * Gets the change time of this inode.
	 * 
	 * Time is in milliseconds since January 1, 1970.
	 * 
	 * @return Change time as milliseconds since January 1, 1970.
	 */
	@Override
	public long getChangedTime() {
		return stdInfo.getChangedTime();
	}

	/**
	 * Not supported. Throws an UnsupportedOperationException.
	 * 
	 * @param changeTime New change time of the inode.
	 */
	@Override
	public void setChangedTime(long changeTime) {
		throw new UnsupportedOperationException("Not supported.");
	}

	/**
	 * Gets the security ID from the $Secure file.
	 * 
	 * @return Security ID
	 */
	public long getSecurityID() {
		return stdInfo.getSecurityID();
	}

	/**
	 * Set the security ID from the $Secure file.
	 * 
	 * Not supported; an exception is raised.
	 * 
	 * @param value Security ID 
	 */
	public void setSecurityID(long value) {
		throw new UnsupportedOperationException("Not supported.");
	}	

	/**
	 * Gets the Access Control List for this inode.
	 * 
	 * @return Acl from the $Secure file, or an empty Acl if no $Secure file is loaded.
	 * @throws FsException ACL could not be loaded
	 */
	public NtfsAcl getAcl() throws FsException {
		NtfsAcl acl;
		long securityId = stdInfo.getSecurityID();

		// The security ID is not consulted when no $Secure file is loaded.
		if(!isSecureLoaded()) {
			acl = new NtfsAcl(null);
		} else {
			acl = secureFile.getSecurityDescriptor(securityId);	
		}
		
		return acl;
	}

	/**
	 * Indicates whether the $Secure file has been loaded and ACLs can be queried.
	 * 
	 * @return Returns <code>true</code> if an $Secure file has been loaded, otherwise <code>false</code>
	 */
	public boolean isSecureLoaded() {
		return (secureFile != null);
	}

	/**
	 * Gets the reparse point buffer.
	 * @return Buffer of reparse data, or null if no reparse buffer exists.
	 * @throws FsException 
	 * @throws IOException
	 */
	public byte[] getReparseBuffer() throws FsException, IOException {
		byte[] reparseBuffer;
		// Reparse point attribute (type 0xC0)
		NtfsAttribute reparseAttr = getMftRecord().getAttribute(NtfsAttribute.REPARSE_POINT, "");
		if(reparseAttr == null) {
			return null;
		} else {
			RandomAccessBPInputStream stream = reparseAttr.getData();
			// The buffer is sized from the stream length, cast to int.
			reparseBuffer = new byte[(int) stream.getSize()];
			stream.read(reparseBuffer, 0, (int) stream.getSize());
		}
		return reparseBuffer;
	}	
	
}
