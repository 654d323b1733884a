/*
 * Serializable settings for a data protection policy. They cover count-based recovery point
 * rotation, the disk safe password, who last edited the policy and when, file and advanced
 * exclusions, several Boolean options and database instances. Some getters replace a null field
 * with its default and store it, so reading can change state.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.db.DatabaseInstanceSpec;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.filebrowser.selection.FileBrowserSelectionModel;
import com.dalralin.backup.server.om.entity.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataProtectionPolicySpec implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * COUNT_BASED is the only rotation type and also the field default.
	 */
	public static enum RecoveryPointRotationType { COUNT_BASED };
	/**
	 * Has no default, so it is null until set.
	 */
	private Integer recoveryPointLimit;
	private RecoveryPointRotationType recoveryPointRotationType = RecoveryPointRotationType.COUNT_BASED;
	private String diskSafePassword = null;
	private Date lastEdited = null;
	private User lastEditedBy = null;
	
	private FileBrowserSelectionModel fileAndFolderExcludes;
	private List<FileExclusion> advancedExcludes;
	private Boolean forceMD5 = false;
	private Boolean skipAllVSSWriters = false;
	private Boolean excludeKnownDiskSafes = true;
	private Boolean backupUnmountedDevices = true;
	
	private List<DatabaseInstanceSpec> databaseInstances = new ArrayList<DatabaseInstanceSpec>();
	
	public DataProtectionPolicySpec(){}

	
	public Integer getRecoveryPointLimit() {
		return recoveryPointLimit;
	}
	public void setRecoveryPointLimit(Integer recoveryPointLimit) {
		this.recoveryPointLimit = recoveryPointLimit;
	}
	public RecoveryPointRotationType getRecoveryPointRotationType() {
		return recoveryPointRotationType;
	}
	public void setRecoveryPointRotationType(RecoveryPointRotationType recoveryPointRotationType) {
		this.recoveryPointRotationType = recoveryPointRotationType;
	}
	public String getDiskSafePassword() {
		return diskSafePassword;
	}
	public void setDiskSafePassword(String diskSafePassword) {
		this.diskSafePassword = diskSafePassword;
	}
	public Date getLastEdited() {
		return lastEdited;
	}
	public void setLastEdited(Date lastEdited) {
		this.lastEdited = lastEdited;
	}
	public User getLastEditedBy() {
		return lastEditedBy;
	}
	public void setLastEditedBy(User lastEditedBy) {
		this.lastEditedBy = lastEditedBy;
	}


	public FileBrowserSelectionModel getFileAndFolderExcludes() {
		return fileAndFolderExcludes;
	}


	public void setFileAndFolderExcludes(FileBrowserSelectionModel fileAndFolderExcludes) {
		this.fileAndFolderExcludes = fileAndFolderExcludes;
	}


	public List<FileExclusion> getAdvancedExcludes() {
		return advancedExcludes;
	}


	public void setAdvancedExcludes(List<FileExclusion> advancedExcludes) {
		this.advancedExcludes = advancedExcludes;
	}


	/**
	 * A null set through the setter reads back as false and is stored as false from then on.
	 */
	public Boolean getSkipAllVSSWriters() {
		if(skipAllVSSWriters==null){
			skipAllVSSWriters = false;
		}
		return skipAllVSSWriters;
	}


	public void setSkipAllVSSWriters(Boolean skipAllVSSWriters) {
		this.skipAllVSSWriters = skipAllVSSWriters;
	}


	public Boolean getForceMD5() {
		if(forceMD5==null){
			forceMD5 = false;
		}
		return forceMD5;
	}


	public void setForceMD5(Boolean forceMD5) {
		this.forceMD5 = forceMD5;
	}


	/**
	 * Unlike the other two options, a null here becomes true.
	 */
	public Boolean getExcludeKnownDiskSafes() {
		if(excludeKnownDiskSafes==null){
			excludeKnownDiskSafes = true;
		}
		return excludeKnownDiskSafes;
	}


	public void setExcludeKnownDiskSafes(Boolean excludeKnownDiskSafes) {
		this.excludeKnownDiskSafes = excludeKnownDiskSafes;
	}
	
	/**
	 * Reads the fields directly and treats null as false. This differs from
	 * getExcludeKnownDiskSafes, which turns null into true. With the defaults (false, false, true)
	 * it returns true. backupUnmountedDevices plays no part.
	 */
	public Boolean getHasAnyAdvancedOptions() {
		if ((forceMD5 != null && forceMD5)
		 || (skipAllVSSWriters != null && skipAllVSSWriters)
		 || (excludeKnownDiskSafes != null && excludeKnownDiskSafes)
		 ){
		 return true; 
		}
		 return false;
		 
	}

	/**
	 * A null list is replaced by a new empty one and kept, so callers can always add to the
	 * returned list.
	 */
	public List<DatabaseInstanceSpec> getDatabaseInstances() {
		if(databaseInstances==null)databaseInstances = new ArrayList<DatabaseInstanceSpec>();
		return databaseInstances;
	}


	public void setDatabaseInstances(List<DatabaseInstanceSpec> databaseInstances) {
		this.databaseInstances = databaseInstances;
	}

}
