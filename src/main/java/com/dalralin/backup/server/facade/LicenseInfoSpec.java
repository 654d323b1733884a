/*
 * Carries license state: validity and trial flags, edition flags, expiry, key, licensed limits and
 * current usage counts. Two derived getters compare usage against the limits, and both counts must
 * be set before those getters are called.
 */
package com.dalralin.backup.server.facade;

import java.util.Date;

public class LicenseInfoSpec {
	
	/**
	 * These are Boolean wrappers, so each flag stays null until set, and a caller that unboxes one
	 * must set it first.
	 */
	protected Boolean trial;
	protected Boolean timeLimitReportEnabled;
	protected Boolean timeLimited;
	protected Boolean valid;
	
	protected Boolean pooledLicense;
	protected Boolean standardEdition;
	protected Boolean enterpriseEdition;
	protected Boolean advancedEdition;
	
	protected Date expireDate;
	protected String licenseKey;
	/**
	 * Licensed limits, which the exceeded getters compare against currentAgentCount and
	 * currentMySqlCount.
	 */
	protected Integer licenseAgentCount;
	protected Integer licenseMySqlBackupCount;
	
	/**
	 * Current usage as supplied through the setters.
	 */
	protected Integer currentAgentCount;
	protected Integer currentMySqlCount;
	
	public Boolean getTrial() {
		return trial;
	}
	public void setTrial(Boolean trial) {
		this.trial = trial;
	}
	public Boolean getTimeLimitReportEnabled() {
		return timeLimitReportEnabled;
	}
	public void setTimeLimitReportEnabled(Boolean timeLimitReportEnabled) {
		this.timeLimitReportEnabled = timeLimitReportEnabled;
	}
	public Boolean getTimeLimited() {
		return timeLimited;
	}
	public void setTimeLimited(Boolean timeLimited) {
		this.timeLimited = timeLimited;
	}
	public Boolean getValid() {
		return valid;
	}
	public void setValid(Boolean valid) {
		this.valid = valid;
	}
	public Boolean getPooledLicense() {
		return pooledLicense;
	}
	public void setPooledLicense(Boolean pooledLicense) {
		this.pooledLicense = pooledLicense;
	}
	public Boolean getStandardEdition() {
		return standardEdition;
	}
	public void setStandardEdition(Boolean standardEdition) {
		this.standardEdition = standardEdition;
	}
	public Boolean getEnterpriseEdition() {
		return enterpriseEdition;
	}
	public void setEnterpriseEdition(Boolean enterpriseEdition) {
		this.enterpriseEdition = enterpriseEdition;
	}
	public Boolean getAdvancedEdition() {
		return advancedEdition;
	}
	public void setAdvancedEdition(Boolean advancedEdition) {
		this.advancedEdition = advancedEdition;
	}
	public Date getExpireDate() {
		return expireDate;
	}
	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}
	public String getLicenseKey() {
		return licenseKey;
	}
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}
	public Integer getLicenseAgentCount() {
		return licenseAgentCount;
	}
	public void setLicenseAgentCount(Integer licenseAgentCount) {
		this.licenseAgentCount = licenseAgentCount;
	}
	
	/**
	 * Unboxes both counts, so a null in either throws NullPointerException. Reaching the limit is
	 * allowed: 5 current with 5 licensed gives false, and 6 gives true.
	 */
	public boolean getHasExceededMaxAgentCount(){
		return this.currentAgentCount > this.licenseAgentCount;
	}
	
	public Integer getLicenseMySqlBackupCount() {
		return licenseMySqlBackupCount;
	}
	public void setLicenseMySqlBackupCount(Integer licenseMySqlBackupCount) {
		this.licenseMySqlBackupCount = licenseMySqlBackupCount;
	}
	public Integer getCurrentAgentCount() {
		return currentAgentCount;
	}
	public void setCurrentAgentCount(Integer currentAgentCount) {
		this.currentAgentCount = currentAgentCount;
	}
	public Integer getCurrentMySqlCount() {
		return currentMySqlCount;
	}
	public void setCurrentMySqlCount(Integer currentMySqlCount) {
		this.currentMySqlCount = currentMySqlCount;
	}
	
	/**
	 * Same rule as the agent check, pairing the current MySQL count with the licensed MySQL backup
	 * count; for example, 3 current against 2 licensed gives true.
	 */
	public boolean getHasExceededMaxMySqlCount(){
		return this.currentMySqlCount > this.licenseMySqlBackupCount;
	}
}
