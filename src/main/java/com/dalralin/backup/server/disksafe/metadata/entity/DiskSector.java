/*
 * Entity holding the raw bytes of one disk sector captured for a recovery point membership,
 * exposed through IDiskSector. Its key combines the membership and the sector number via
 * DiskSectorPK, so a membership stores each sector number at most once.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import com.dalralin.util.partitiontable.IDiskSector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

@Entity
@IdClass(DiskSectorPK.class)
public class DiskSector implements IDiskSector {
	
    @Id
    @ManyToOne
    private RecoveryPointMembership recoveryPointMembership;

    @Id
    private long sectorNum;

    /**
     * Sector contents stored as a large object; the column definition forbids null.
     */
    @Lob
    @Column(columnDefinition = "BLOB(2147483647) NOT NULL")
    private byte[] data;


    public RecoveryPointMembership getRecoveryPointMembership() {
        return recoveryPointMembership;
    }

    public void setRecoveryPointMembership(RecoveryPointMembership recoveryPointMembership) {
        this.recoveryPointMembership = recoveryPointMembership;
    }

    @Override
    public long getSectorNum() {
        return sectorNum;
    }

    public void setSectorNum(long sectorNum) {
        this.sectorNum = sectorNum;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
