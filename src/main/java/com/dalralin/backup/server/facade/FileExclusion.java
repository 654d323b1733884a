/*
 * Holds one exclusion rule, a pattern plus recursive and advanced flags, as a serializable value
 * whose equality and hash cover all three fields.
 */
package com.dalralin.backup.server.facade;

import java.io.Serializable;

public class FileExclusion implements Serializable {

	/**
	 * Kept fixed so serialized instances stay readable while the field layout stays compatible.
	 */
	static final long serialVersionUID = 1L;

	protected String exclusionPattern;
	
	protected Boolean isRecursive;
	
	protected Boolean isAdvanced;
	
	public FileExclusion(String exclusionPattern, Boolean isRecursive, Boolean isAdvanced) {
		this.exclusionPattern = exclusionPattern;
		this.isRecursive = isRecursive;
		this.isAdvanced = isAdvanced;
	}

	public String getExclusionPattern() {
		return exclusionPattern;
	}

	public void setExclusionPattern(String exclusionPattern) {
		this.exclusionPattern = exclusionPattern;
	}

	public Boolean getIsRecursive() {
		return isRecursive;
	}

	public void setIsRecursive(Boolean isRecursive) {
		this.isRecursive = isRecursive;
	}

	public Boolean getIsAdvanced() {
		return isAdvanced;
	}

	public void setIsAdvanced(Boolean isAdvanced) {
		this.isAdvanced = isAdvanced;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((exclusionPattern == null) ? 0 : exclusionPattern.hashCode());
		result = prime * result
				+ ((isAdvanced == null) ? 0 : isAdvanced.hashCode());
		result = prime * result
				+ ((isRecursive == null) ? 0 : isRecursive.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FileExclusion other = (FileExclusion) obj;
		if (exclusionPattern == null || other.exclusionPattern == null) {
			return false;
		} else if (!exclusionPattern.equals(other.exclusionPattern))
			return false;
		if (isAdvanced == null || other.isAdvanced == null) {
			return false;
		} else if (!isAdvanced.equals(other.isAdvanced))
			return false;
		if (isRecursive == null || other.isRecursive == null) {
			return false;
		} else if (!isRecursive.equals(other.isRecursive))
			return false;
		return true;
	}

}
