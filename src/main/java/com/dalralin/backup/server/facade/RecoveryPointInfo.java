/*
 * Wraps one recovery point together with the disk safe pointer and metadata it belongs to, plus
 * selected and newest flags. The member-count getters tally the recovery point's memberships by
 * state. Identity for equals and hashCode comes only from the disk safe pointer id and the
 * recovery point id.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;

import java.io.Serializable;
import java.util.Objects;

public class RecoveryPointInfo implements Serializable {

	static final long serialVersionUID = 1L;
	
	/**
	 * Starts false, changes only through the setter, and is ignored by equals and hashCode.
	 */
	private Boolean selected = false;

	private DiskSafePointer diskSafePointer;

	private RecoveryPoint recoveryPoint;
	
	private DiskSafeMetaData diskSafeMetaData;

	/**
	 * Also starts false and takes no part in equality.
	 */
	private Boolean newest = false;
	
	public RecoveryPointInfo(
			DiskSafePointer diskSafePointer,
			DiskSafeMetaData diskSafeMetaData,
			RecoveryPoint recoveryPoint) {
		this.diskSafePointer = diskSafePointer;
		this.diskSafeMetaData = diskSafeMetaData;
		this.recoveryPoint = recoveryPoint;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public DiskSafePointer getDiskSafePointer() {
		return diskSafePointer;
	}

	public void setDiskSafePointer(DiskSafePointer diskSafePointer) {
		this.diskSafePointer = diskSafePointer;
	}

	public RecoveryPoint getRecoveryPoint() {
		return recoveryPoint;
	}

	public void setRecoveryPoint(RecoveryPoint recoveryPoint) {
		this.recoveryPoint = recoveryPoint;
	}

	public DiskSafeMetaData getDiskSafeMetaData() {
		return diskSafeMetaData;
	}

	public void setDiskSafeMetaData(DiskSafeMetaData diskSafeMetaData) {
		this.diskSafeMetaData = diskSafeMetaData;
	}

	public Boolean getNewest() {
		return newest;
	}

	public void setNewest(Boolean newest) {
		this.newest = newest;
	}
	
	public Integer getErrorMemberCount(){
		return getMemberStateCount(RecoveryPointMembership.MemberState.ERROR);
	}
	
	public Integer getCompleteMemberCount(){
		return getMemberStateCount(RecoveryPointMembership.MemberState.COMPLETE);
	}

	public Integer getIncompleteMemberCount(){
		return getMemberStateCount(RecoveryPointMembership.MemberState.INCOMPLETE);
	}

	public Integer getDeletedMemberCount(){
		return getMemberStateCount(RecoveryPointMembership.MemberState.DELETED);
	}

	public Integer getDeletingMemberCount(){
		return getMemberStateCount(RecoveryPointMembership.MemberState.DELETING);
	}
	
	/**
	 * Scans every membership and counts those whose state is the given enum constant. An empty
	 * list yields 0, and a null recovery point throws NullPointerException. Each public count
	 * getter reruns the full scan.
	 */
	protected Integer getMemberStateCount(RecoveryPointMembership.MemberState state){
		int count = 0;
		for(RecoveryPointMembership member:recoveryPoint.getRecoveryPointMemberships()){
			if(member.getState() == state){
				count++;
			}
		}
		return count;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof RecoveryPointInfo)){
			return false;
		}
		RecoveryPointInfo other = (RecoveryPointInfo) obj;
		return 
				diskSafePointer.getId().equals(other.getDiskSafePointer().getId())
				&& 
				recoveryPoint.getId().equals(other.getRecoveryPoint().getId());
	}

	@Override
	public int hashCode() {
		return Objects.hash(diskSafePointer.getId(), recoveryPoint.getId());
	}
	
}
