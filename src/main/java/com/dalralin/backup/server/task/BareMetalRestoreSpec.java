/*
 * Serializable settings for one bare-metal restore: a disk safe pointer, a recovery point ID, an
 * optional alternate destination given as an agent or a host and port, a string-to-string
 * filesystem mapping, and a set of post-restore actions. It only stores values, and nothing here
 * checks or combines them.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.worker.BareMetalPostRestoreWorker;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BareMetalRestoreSpec implements Serializable {

	private static final long serialVersionUID = 1L;

	protected DiskSafePointer diskSafePointer;
	protected long recoveryPointID;
	/**
	 * Boxed, so it starts false but the setter can make it null.
	 */
	protected Boolean useAlternateHost = false;
	protected Agent alternateAgent;
	protected String alternateHostname;
	protected Integer alternatePort;
	/**
	 * Starts as an empty HashMap so entries can be added straight away. The getter returns this
	 * same map, so changes made through it alter the spec.
	 */
	protected Map<String, String> filesystemMapping = new HashMap<String, String>();
	/**
	 * Has no default, so it stays null until setPostRestoreActions is called.
	 */
	protected Set<BareMetalPostRestoreWorker.PostRestoreAction> postRestoreActions;

	public DiskSafePointer getDiskSafePointer() {
		return diskSafePointer;
	}

	public void setDiskSafePointer(DiskSafePointer diskSafePointer) {
		this.diskSafePointer = diskSafePointer;
	}

	public long getRecoveryPointID() {
		return recoveryPointID;
	}

	public void setRecoveryPointID(long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}

	public Boolean getUseAlternateHost() {
		return useAlternateHost;
	}

	public void setUseAlternateHost(Boolean useAlternateHost) {
		this.useAlternateHost = useAlternateHost;
	}

	public Agent getAlternateAgent() {
		return alternateAgent;
	}

	public void setAlternateAgent(Agent alternateAgent) {
		this.alternateAgent = alternateAgent;
	}

	public String getAlternateHostname() {
		return alternateHostname;
	}

	public void setAlternateHostname(String alternateHostname) {
		this.alternateHostname = alternateHostname;
	}

	public Integer getAlternatePort() {
		return alternatePort;
	}

	public void setAlternatePort(Integer alternatePort) {
		this.alternatePort = alternatePort;
	}

	public Map<String, String> getFilesystemMapping() {
		return filesystemMapping;
	}

	public void setFilesystemMapping(Map<String, String> filesystemMapping) {
		this.filesystemMapping = filesystemMapping;
	}

	public Set<BareMetalPostRestoreWorker.PostRestoreAction> getPostRestoreActions() {
		return postRestoreActions;
	}

	public void setPostRestoreActions(Set<BareMetalPostRestoreWorker.PostRestoreAction> postRestoreActions) {
		this.postRestoreActions = postRestoreActions;
	}

}
