/*
 * Serializable settings for a file restore. They name the recovery point and the paths to restore,
 * as a condensed tree and as a map from source to destination paths. They also hold flags for
 * overwriting, network encryption, an alternate location, NTFS DACL and SACL restore and size
 * estimation only, plus a target chosen by RestoreToType: an agent, or a host and port. Every
 * field is a plain property with no validation, and the getters return the stored references.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.util.tree.Tree;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class FileRestoreSpec implements Serializable {
	static final long serialVersionUID = 1L;
	/**
	 * Boolean wrappers stay null until set, and unboxing an unset one throws. The primitive fields
	 * below default to 0 or false instead.
	 */
	protected Boolean overWriteExisting;
	protected Boolean encryptNetwork;
	protected Boolean useAlternateLocation;
	protected String alternateLocation;
	protected Tree<String> condensedFilePaths;
	protected long recoveryPointID;
	protected boolean isWindows;
	protected boolean estimateRestoreSize;
	protected List<String> childTokens;
	protected String basePath;
	/**
	 * Keys are lists, so lookup relies on list equals and hashCode; changing a key list after
	 * insertion can make its entry unreachable.
	 */
	protected Map<List<String>, List<String>> sourceToDestPaths;
	public Map<List<String>, List<String>> getSourceToDestPaths() {
		return sourceToDestPaths;
	}

	public void setSourceToDestPaths(
			Map<List<String>, List<String>> sourceToDestPaths) {
		this.sourceToDestPaths = sourceToDestPaths;
	}

	/**
	 * Like the other Boolean flags, these can be null when unset.
	 */
	protected Boolean restoringNTFSDACLs;
	protected Boolean restoringNTFSSACLs;
	/**
	 * The agent and the host/port are separate fields. Nothing here ties them to restoreToType, so
	 * both may be set and the reader must check the type.
	 */
	protected Agent restoreToAgent;
	protected String restoreToHost;
	protected Integer restoreToPort;
	protected RestoreToType restoreToType;
	/**
	 * AGENT targets restoreToAgent; HOST targets restoreToHost and restoreToPort.
	 */
	public enum RestoreToType {
		AGENT,
		HOST,
	}



	public Boolean getOverWriteExisting() {
		return overWriteExisting;
	}

	public void setOverWriteExisting(final Boolean overWriteExisting) {
		this.overWriteExisting = overWriteExisting;
	}

	public Boolean getEncryptNetwork() {
		return encryptNetwork;
	}

	public void setEncryptNetwork(final Boolean encryptNetwork) {
		this.encryptNetwork = encryptNetwork;
	}
	public Boolean getUseAlternateLocation() {
		return useAlternateLocation;
	}

	public void setUseAlternateLocation(final Boolean useAlternateLocation) {
		this.useAlternateLocation = useAlternateLocation;
	}

	public String getAlternateLocation() {
		return alternateLocation;
	}

	public void setAlternateLocation(final String alternateLocation) {
		this.alternateLocation = alternateLocation;
	}

	public Tree<String> getCondensedFilePaths() {
		return condensedFilePaths;
	}

	public void setCondensedFilePaths(final Tree<String> condensedFilePaths) {
		this.condensedFilePaths = condensedFilePaths;
	}

	public long getRecoveryPointID() {
		return recoveryPointID;
	}

	public void setRecoveryPointID(final long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}

	public boolean isWindows() {
		return isWindows;
	}

	public void setWindows(final boolean isWindows) {
		this.isWindows = isWindows;
	}


	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(final String basePath) {
		this.basePath = basePath;
	}

	public List<String> getChildTokens() {
		return childTokens;
	}

	public void setChildTokens(final List<String> childTokens) {
		this.childTokens = childTokens;
	}
	/**
	 * Both this and getEstimateRestoreSize return the same field, giving callers either accessor
	 * style.
	 */
	public boolean isEstimateRestoreSize() {
		return estimateRestoreSize;
	}

	public boolean getEstimateRestoreSize() {
		return estimateRestoreSize;
	}

	public void setEstimateRestoreSize(final boolean estimateRestoreSize) {
		this.estimateRestoreSize = estimateRestoreSize;
	}

	/**
	 * Returns the wrapper, so an unset flag comes back as null rather than false.
	 */
	public Boolean isRestoringNTFSDACLs () {
		return restoringNTFSDACLs;
	}
	public void setRestoringNTFSDACLs (final Boolean restoringNTFSDACLs) {
		this.restoringNTFSDACLs = restoringNTFSDACLs;
	}

	public Boolean isRestoringNTFSSACLs () {
		return restoringNTFSSACLs;
	}
	public void setRestoringNTFSSACLs (final Boolean restoringNTFSSACLs) {
		this.restoringNTFSSACLs = restoringNTFSSACLs;
	}
	public void setRestoreToAgent (final Agent restoreToAgent) {
		this.restoreToAgent = restoreToAgent;
	}
	public Agent getRestoreToAgent () {
		return restoreToAgent;
	}	

	public void setRestoreToHost (final String restoreToHost) {
		this.restoreToHost = restoreToHost;
	}

	public String getRestoreToHost () {
		return restoreToHost;
	}

	public void setRestoreToPort (final Integer restoreToPort) {
		this.restoreToPort = restoreToPort;
	}

	public Integer getRestoreToPort () {
		return this.restoreToPort;
	}

	public void setRestoreToType (final RestoreToType restoreToType) {
		this.restoreToType = restoreToType;
	}

	public RestoreToType getRestoreToType () {
		return this.restoreToType;
	}

	/**
	 * True only for AGENT; HOST and an unset (null) type both give false.
	 */
	public Boolean getAgentRestoreToType () {
		if (this.restoreToType == RestoreToType.AGENT)
			return true;
		return false;		
	}
}
