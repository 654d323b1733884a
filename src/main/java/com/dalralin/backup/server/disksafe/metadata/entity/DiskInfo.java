/*
 * Embeddable value describing a physical disk by serial number, sector size and sector count.
 * Device and RecoveryPointMembership embed it as their last recorded disk info. All three fields
 * use wrapper types and may be null.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class DiskInfo implements Serializable{

	static final long serialVersionUID = 1L;
	
	/**
	 * No-argument constructor that JPA needs to instantiate the embeddable.
	 */
	public DiskInfo(){}
	
	public DiskInfo(String serialNumber, Integer sectorSize, Long numberOfSectors){
		this.serialNumber = serialNumber;
		this.sectorSize = sectorSize;
		this.numberOfSectors = numberOfSectors;
	}
	private String    serialNumber;
	private Integer   sectorSize;
	private Long      numberOfSectors;
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public Integer getSectorSize() {
		return sectorSize;
	}
	public void setSectorSize(Integer sectorSize) {
		this.sectorSize = sectorSize;
	}
	public Long getNumberOfSectors() {
		return numberOfSectors;
	}
	public void setNumberOfSectors(Long numberOfSectors) {
		this.numberOfSectors = numberOfSectors;
	}
	
}
