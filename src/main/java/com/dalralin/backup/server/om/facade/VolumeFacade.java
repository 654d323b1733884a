/*
 * Converts volumes between the JPA entity and its plain POJO form, and looks up the volumes linked
 * to a group or a user. getInstance hands out one shared instance. Each lookup runs native SQL
 * through a fresh EntityManager from EntityManagerFacade and closes it before returning. Each row
 * found is turned into a POJO with entityToPOJO, so callers get POJOs rather than entities. UUID
 * keys are stored as two BIGINT columns, the least and most significant bits, and every join
 * matches both halves.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.uuid.UUID;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * The generic arguments bind the base facade to the Volume entity and to the POJO of the same
 * name, with UUID as the key type on both sides.
 */
public class VolumeFacade extends BaseOMFacade<Volume, UUID, com.dalralin.backup.server.om.pojo.Volume, UUID> {
    private static VolumeFacade singleton = null;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private VolumeFacade() {
    }

    /**
     * Creates the single instance on the first call; synchronized so that two threads calling at
     * once cannot each build one.
     */
    public static synchronized VolumeFacade getInstance() {
        if (singleton == null) {
            singleton = new VolumeFacade();
        }
        return singleton;
    }

    @Override
    public UUID primaryKeyFromString(String primaryKey) {
        // Leaves all parsing to UUID.fromString and adds no checks of its own.
        return UUID.fromString(primaryKey);
    }

    @Override
    public com.dalralin.backup.server.om.pojo.Volume entityToPOJO(Volume entityObject) {
        // A null entity maps to a null POJO, so a missing lookup result can be converted without
        // checking it first.
        if( entityObject == null ){
            return null;
        }
        // The id is passed through the constructor, and the scalar fields are copied one by one
        // after it.
        com.dalralin.backup.server.om.pojo.Volume vol = 
            new com.dalralin.backup.server.om.pojo.Volume(entityObject.getId());
        vol.setDescription(entityObject.getDescription());
        vol.setHardQuota(entityObject.getHardQuota());
        vol.setName(entityObject.getName());
        vol.setSoftQuota(entityObject.getSoftQuota());
        vol.setVolumePath(entityObject.getVolumePath());
        vol.setVolumeQuotaType(entityObject.getVolumeQuotaType());
        {
            // The POJO gets a new ArrayList filled from the entity's users, not the entity's own
            // collection.
            List<User> u = new ArrayList<User>();
            u.addAll(entityObject.getUsers());
            vol.setUsers(u);
        }
        {
            // Groups are handled the same way as users.
            List<Group> g = new ArrayList<Group>();
            g.addAll(entityObject.getGroups());
            vol.setGroups(g);
        }
        return vol;
    }

    @Override
    public Volume pojoToEntity(com.dalralin.backup.server.om.pojo.Volume pojoObject) {
        // A null POJO maps to a null entity, mirroring entityToPOJO.
        if( pojoObject == null ){
            return null;
        }
        Volume vol = new Volume(pojoObject.getId());
        vol.setDescription(pojoObject.getDescription());
        vol.setHardQuota(pojoObject.getHardQuota());
        vol.setName(pojoObject.getName());
        vol.setSoftQuota(pojoObject.getSoftQuota());
        vol.setVolumePath(pojoObject.getVolumePath());
        vol.setVolumeQuotaType(pojoObject.getVolumeQuotaType());
        // Unlike entityToPOJO, the user and group lists from the POJO go to the setters as they
        // are, with no new list built here.
        vol.setUsers(pojoObject.getUsers());
        vol.setGroups(pojoObject.getGroups());
        return vol;
    }

    @Override
    public Volume pojoObjectToEntity(Object obj) {
        if( obj == null ){
            return null;
        }
        // Only the POJO type is accepted; any other non-null object is rejected with a message
        // that names both its type and the expected one.
        if( obj instanceof com.dalralin.backup.server.om.pojo.Volume ){
            return pojoToEntity( ((com.dalralin.backup.server.om.pojo.Volume)obj));
        }
        throw new IllegalArgumentException("object:" + obj + " of type:" + obj.getClass().getName()
                + "; expected type: " + com.dalralin.backup.server.om.pojo.Volume.class.getName() );
    }

    @Override
    public com.dalralin.backup.server.om.pojo.Volume entityObjectToPOJO(Object obj) {
        if( obj == null ){
            return null;
        }
        // Only the entity type is accepted, with the same kind of rejection for anything else.
        if( obj instanceof Volume ){
            return entityToPOJO( ((Volume)obj) );
        }
        throw new IllegalArgumentException("object:" + obj + " of type:" + obj.getClass().getName()
                + "; expected type: " + Volume.class.getName() );
    }
    
    public List<com.dalralin.backup.server.om.pojo.Volume> getVolumesForGroup( final Group g ){
        // A group with no id cannot match any row, so an empty list is returned without opening an
        // EntityManager.
        if( g == null || g.getId() == null ){
            return new ArrayList<com.dalralin.backup.server.om.pojo.Volume>();
        }
        EntityManager em = EntityManagerFacade.getEntityManager();
        try {
            // Implicit joins: the group row is picked by both id halves, then linked through
            // VOLUMEGROUPS to VOLUME, and both halves must match at each step because every id is
            // split across two columns.
            StringBuilder sql = new StringBuilder();
            sql.append( "SELECT VOLUME.*" );
            sql.append( " FROM VOLUME, VOLUMEGROUPS, R1GROUP" );

            sql.append( " WHERE " );
            sql.append( " R1GROUP.GROUPIDLEAST=?" ); // parameter 1
            sql.append( " AND R1GROUP.GROUPIDMOST=?" ); // parameter 2

            sql.append( " AND R1GROUP.GROUPIDLEAST=VOLUMEGROUPS.GROUPIDLEAST" );
            sql.append( " AND R1GROUP.GROUPIDMOST=VOLUMEGROUPS.GROUPIDMOST" );
            sql.append( " AND VOLUMEGROUPS.VOLUMEIDLEAST=VOLUME.VOLUMEIDLEAST" );
            sql.append( " AND VOLUMEGROUPS.VOLUMEIDMOST=VOLUME.VOLUMEIDMOST" );

            // Passing Volume.class makes the provider map each VOLUME.* row to a Volume entity.
            Query q = em.createNativeQuery( sql.toString(), Volume.class );
            // Binding order matters here: placeholder 1 takes the low 64 bits and placeholder 2
            // the high 64 bits, matching the GROUPIDLEAST and GROUPIDMOST conditions in that
            // order.
            q.setParameter( 1, g.getId().getLeastSignificantBits() );
            q.setParameter( 2, g.getId().getMostSignificantBits() );
            List<Volume>entities = q.getResultList();
            List<com.dalralin.backup.server.om.pojo.Volume> volumes = new ArrayList<com.dalralin.backup.server.om.pojo.Volume>();
            // Entities are converted while the EntityManager is still open, before the finally
            // block closes it.
            for( Volume v : entities ){
                volumes.add(entityToPOJO( v ));
            }
            return volumes;
        } finally {
            if( em != null ){
                em.close();
            }
        }
    }
    public List<com.dalralin.backup.server.om.pojo.Volume> getVolumesForUser( final User u ){
        // A user with no id takes the same early exit as a group with no id.
        if( u == null || u.getId() == null ){
            return new ArrayList<com.dalralin.backup.server.om.pojo.Volume>();
        }
        EntityManager em = EntityManagerFacade.getEntityManager();
        try {
            StringBuilder sql = new StringBuilder();
            sql.append( "SELECT VOLUME.*" );
            // The join has the same shape as in getVolumesForGroup, but R1_USER keys its ids as
            // AGENTID columns while VOLUMEUSERS uses USERID columns.
            sql.append( " FROM VOLUME, VOLUMEUSERS, R1_USER" );

            sql.append( " WHERE " );
            sql.append( " R1_USER.AGENTIDLEAST=?" ); // parameter 1
            sql.append( " AND R1_USER.AGENTIDMOST=?" ); // parameter 2

            sql.append( " AND R1_USER.AGENTIDLEAST=VOLUMEUSERS.USERIDLEAST" );
            sql.append( " AND R1_USER.AGENTIDMOST=VOLUMEUSERS.USERIDMOST" );
            sql.append( " AND VOLUMEUSERS.VOLUMEIDLEAST=VOLUME.VOLUMEIDLEAST" );
            sql.append( " AND VOLUMEUSERS.VOLUMEIDMOST=VOLUME.VOLUMEIDMOST" );

            Query q = em.createNativeQuery( sql.toString(), Volume.class );
            // The low bits again go to placeholder 1 and the high bits to placeholder 2.
            q.setParameter( 1, u.getId().getLeastSignificantBits() );
            q.setParameter( 2, u.getId().getMostSignificantBits() );
            
            List<Volume>entities = q.getResultList();
            List<com.dalralin.backup.server.om.pojo.Volume> volumes = new ArrayList<com.dalralin.backup.server.om.pojo.Volume>();
            for( Volume v : entities ){
                volumes.add(entityToPOJO( v ));
            }
            return volumes;
        } finally {
            if( em != null ){
                em.close();
            }
        }
    }
}
