package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.metadata.entity.DiskSector;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;

/**
 * Stores the sectors of a disk's partition table in the disk safe metadata,
 * as DiskSector rows of its recovery point membership, within a transaction.
 */
public class SectorWriter {
    private RecoveryPointMembership rpm;
    private DBContext dbContext;

    public SectorWriter(RecoveryPointMembership rpm, DBContext dbContext) {
        this.rpm = rpm;
        this.dbContext = dbContext;
    }

    public void startTransaction() {
        dbContext.begin();
    }

    public void addSector(long sectorNum, byte[] data) {
        DiskSector sector = new DiskSector();
        sector.setRecoveryPointMembership(rpm);
        sector.setSectorNum(sectorNum);
        sector.setData(data);
        dbContext.getEm().persist(sector);
    }

    /**
     * Commits the sectors added, or rolls them back.
     */
    public void close(boolean commit) {
        if (commit) {
            dbContext.commit();
        } else {
            dbContext.rollback();
        }
    }
}
