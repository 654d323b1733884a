/*
 * Declares the queries over one disk safe's metadata: the single DiskSafeMetaData row and its
 * version, recovery points (all, non-deleted, by id, ids only, and count) and devices (all,
 * non-removed, and by unique id). DiskSafeMetaDataEAOFactory builds DiskSafeMetaDataEAOImpl around
 * an EntityManager to supply it.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;

import java.util.List;

public interface DiskSafeMetaDataEAO {
    void createMetaData(DiskSafeMetaData diskSafeMetaData);

    int getMetaDataVersion();

    DiskSafeMetaData openMetaData();

    List<RecoveryPoint> getRecoveryPoints();
    
    List<RecoveryPoint> getNondeletedRecoveryPoints();

    RecoveryPoint createRecoveryPoint();
    
    RecoveryPoint findRecoveryPoint(Long recoveryPointID);
    /**
     * Returns the IDs of the recovery points instead of the recovery points
     * themselves.
     */
    List<Long> getRecoveryPointIDs();
    
    Long getRecoveryPointCount();
    
    Device findDevice(String uniqueID);
    
    List<Device> getAllDevices();
    
    List<Device> getNonremovedDevices();
}
