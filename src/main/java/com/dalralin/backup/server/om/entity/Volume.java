/*
 * Describes a storage volume: a path, a name, a description, soft and hard quotas, and a quota
 * type that defaults to ON_DISK_SIZE. Users and groups are linked to the volume many-to-many
 * through the join tables VOLUMEUSERS and VOLUMEGROUPS. Each side of those tables uses a
 * two-column UUID key. A volume gets a random UUID when none is supplied. Equality and hashing
 * rest only on that id, so two instances with the same id are the same volume whatever their other
 * fields hold.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import java.util.Collection;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

/**
 * Storage volume
 */
@Entity
public class Volume implements BaseEntity<UUID> {
    static final long serialVersionUID = 1L;
    /**
     * The UUID is stored as volumeIDLeast and volumeIDMost, one column for each 64-bit half.
     */
    @EmbeddedId
    @AttributeOverrides({
            @AttributeOverride(name = "leastSignificantBits", column = @Column(name = "volumeIDLeast")),
            @AttributeOverride(name = "mostSignificantBits", column = @Column(name = "volumeIDMost"))
    })
    protected UUID id;

    @Column
    protected java.lang.String volumePath;

    /**
     * Both quotas are nullable Doubles with no default, so a new volume has no quota values until
     * they are set.
     */
    @Column
    protected java.lang.Double softQuota;

    @Column
    protected java.lang.Double hardQuota;

    public enum VolumeQuotaType {
        ON_DISK_SIZE,
        DELTA_SIZE
    }

    @Column
    protected VolumeQuotaType volumeQuotaType = VolumeQuotaType.ON_DISK_SIZE;

    @Column
    protected String description;

    @Column
    protected String name;

    /**
     * Each VOLUMEUSERS row pairs the volume's two key columns with the user's key columns, named
     * agentIDLeast/agentIDMost. The collection stays null on a new instance until it is set.
     */
    @ManyToMany
    @JoinTable(name = "VOLUMEUSERS",
            joinColumns = {
                    @JoinColumn(name = "volumeIDLeast", referencedColumnName = "volumeIDLeast"),
                    @JoinColumn(name = "volumeIDMost", referencedColumnName = "volumeIDMost")
            },
            inverseJoinColumns = {
                    @JoinColumn(name = "userIDLeast", referencedColumnName = "agentIDLeast"),
                    @JoinColumn(name = "userIDMost", referencedColumnName = "agentIDMost")
            }
    )
    protected Collection<User> users;


    /**
     * VOLUMEGROUPS works the same way for groups, keyed by groupIDLeast/groupIDMost.
     */
    @ManyToMany
    @JoinTable(name = "VOLUMEGROUPS",
            joinColumns = {
                    @JoinColumn(name = "volumeIDLeast", referencedColumnName = "volumeIDLeast"),
                    @JoinColumn(name = "volumeIDMost", referencedColumnName = "volumeIDMost")
            },
            inverseJoinColumns = {
                    @JoinColumn(name = "groupIDLeast", referencedColumnName = "groupIDLeast"),
                    @JoinColumn(name = "groupIDMost", referencedColumnName = "groupIDMost")
            }
    )
    protected Collection<Group> groups;

    public Volume() {
        this(null);
    }


    public Volume(UUID id) {
        // A null id is replaced by a random UUID, which keeps equals and hashCode usable from
        // construction onward.
        if (id == null) {
            id = UUID.randomUUID();
        }
        this.id = id;
    }


    /**
     * Get the Id for this instance.
     *
     * @return the Id
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * Set the Id for this instance.
     *
     * @param id
     */
    public void setId(UUID id) {
        this.id = id;
    }

    public java.lang.String getVolumePath() {
        return volumePath;
    }

    public void setVolumePath(java.lang.String volumePath) {
        this.volumePath = volumePath;
    }


    public java.lang.Double getSoftQuota() {
        return softQuota;
    }

    public void setSoftQuota(java.lang.Double softQuota) {
        this.softQuota = softQuota;
    }

    public java.lang.Double getHardQuota() {
        return hardQuota;
    }

    public void setHardQuota(java.lang.Double hardQuota) {
        this.hardQuota = hardQuota;
    }

    public VolumeQuotaType getVolumeQuotaType() {
        return volumeQuotaType;
    }

    public void setVolumeQuotaType(VolumeQuotaType volumeQuotaType) {
        this.volumeQuotaType = volumeQuotaType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Collection<User> getUsers() {
        return users;
    }

    public void setUsers(Collection<User> users) {
        this.users = users;
    }

    public Collection<Group> getGroups() {
        return groups;
    }

    public void setGroups(Collection<Group> groups) {
        this.groups = groups;
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (!(o instanceof Volume)) {
            return false;
        }
        // Only ids are compared; a volume with id X equals any other Volume with id X, even if the
        // paths or quotas differ.
        return this.getId().equals(((Volume) o).getId());
    }

    public int hashCode() {
        // Uses the same id as equals, so equal volumes always share a hash.
        return id.hashCode();
    }

}
