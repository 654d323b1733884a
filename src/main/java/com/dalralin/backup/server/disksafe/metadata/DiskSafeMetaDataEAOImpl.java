/*
 * Runs JPQL queries and persists entities through the EntityManager it is given, without beginning
 * or committing any transaction itself. Lookups by recovery point id or device unique id return
 * null when nothing matches and throw RuntimeException when more than one row matches.
 * openMetaData and getMetaDataVersion expect exactly one DiskSafeMetaData row.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class DiskSafeMetaDataEAOImpl implements DiskSafeMetaDataEAO {
    private EntityManager em;

    protected DiskSafeMetaDataEAOImpl(EntityManager em) {
        this.em = em;
    }

    @Override
    public void createMetaData(DiskSafeMetaData diskSafeMetaData) {
        em.persist(diskSafeMetaData);
    }
    
    /**
     * Never throws: it returns the stored version or a negative code.
     */
    @Override
    public int getMetaDataVersion() {
        try {
            Query metaVerQ = em.createQuery("SELECT d.version FROM DiskSafeMetaData AS d");
            return (Integer)metaVerQ.getSingleResult();
        } catch (Throwable e) {
            // -2 when any cause carries the XSLAN SQL state, else -1
            Throwable c = e;
            // The walk starts with the caught throwable itself, so a top-level SQLException also
            // counts, and it ends when getCause returns null.
            while (true) {
                if (c instanceof SQLException) {
                   SQLException s = (SQLException)c;
                   if (s.getSQLState().equals("ERROR XSLAN") || s.getSQLState().equals("XSLAN"))
                       return -2;
                }
                c = c.getCause();
                if (c == null)
                    break;
            }
        }
        return -1;
    }

    @Override
    public DiskSafeMetaData openMetaData() {
       // Under JPA, getSingleResult throws when the table has no row or more than one, so this
       // call relies on exactly one DiskSafeMetaData.
       return (DiskSafeMetaData) em.createQuery(
               "SELECT d FROM DiskSafeMetaData AS d")
               .getSingleResult();
    }

    @Override
    public RecoveryPoint createRecoveryPoint() {
        // A new point gets the current time and OSType.UNKNOWN before it is persisted.
        RecoveryPoint recoveryPoint = new RecoveryPoint();
        recoveryPoint.setCreatedOnTimestamp(new Date());
        recoveryPoint.setOsType(RecoveryPoint.OSType.UNKNOWN);
        em.persist(recoveryPoint);
        return recoveryPoint;
    }

    @Override
    public Device findDevice(String uniqueID) {
        final String JQL = "SELECT x FROM Device AS x WHERE x.uniqueID = ?";
        Query q = em.createQuery(JQL);
        q.setParameter(1, uniqueID);
        List l = q.getResultList();
        // More than one match throws RuntimeException; an empty list returns null.
        if (l.size() > 1)
            throw new RuntimeException("Found two filesystems with id " + uniqueID);
        if (l.size() == 0)
            return null;
        return (Device) l.get(0);
    }
    
    @Override
    public RecoveryPoint findRecoveryPoint(Long recoveryPointID) {
        final String JQL = "SELECT x FROM RecoveryPoint AS x WHERE x.id = ?";
        Query q = em.createQuery(JQL);
        q.setParameter(1, recoveryPointID);
        List l = q.getResultList();
        if (l.size() > 1)
            throw new RuntimeException("Found two recovery points with id " + recoveryPointID);
        if (l.size() == 0)
            return null;
        return (RecoveryPoint) l.get(0);
    }

    @Override
    public List<RecoveryPoint> getRecoveryPoints() {
        // There is no ORDER BY, so the list comes back in whatever order the database returns.
        Query q = em.createQuery("SELECT x FROM RecoveryPoint AS x");
        return q.getResultList();
    }
    
    @Override
    public List<RecoveryPoint> getNondeletedRecoveryPoints() {
        // Rows in state DELETED are left out, with the enum bound as parameter 1.
        final String JQL = "SELECT rp FROM RecoveryPoint AS rp WHERE rp.state != ?1";
        Query q = em.createQuery(JQL);
        q.setParameter(1, RecoveryPoint.RecoveryPointState.DELETED);
        return q.getResultList();
    }
    
    @Override
    public List<Device> getAllDevices() {
        Query q = em.createQuery("SELECT d FROM Device AS d");
        return q.getResultList();
    }
    
    @Override
    public List<Device> getNonremovedDevices() {
        // Devices in state REMOVED are left out, with the enum bound as parameter 1.
        final String JQL = "SELECT d FROM Device AS d WHERE d.state != ?1";
        Query q = em.createQuery(JQL);
        q.setParameter(1, Device.DeviceState.REMOVED);
        return q.getResultList();
    }

    @Override
    public Long getRecoveryPointCount() {
        // JPA types a COUNT result as Long, hence the cast.
        Query q = em.createQuery("SELECT COUNT(x.id) FROM RecoveryPoint AS x");
        return (Long) q.getSingleResult();
        
    }

    @Override
    public List<Long> getRecoveryPointIDs() {
        // Selects only the id column, so no full RecoveryPoint entities are loaded.
        Query q = em.createQuery("SELECT x.id FROM RecoveryPoint AS x");
        return q.getResultList();
    }
}
