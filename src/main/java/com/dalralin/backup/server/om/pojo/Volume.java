/*
 * Holds a storage volume in memory: its path, its soft and hard quotas, how the quota is measured,
 * a name and description, and the users and groups linked to it. A random UUID is made when none
 * is given, and equality compares that id. Disk safe pointers resolve their relative path against
 * this volume's path.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume.VolumeQuotaType;
import com.dalralin.backup.server.om.uuid.UUID;

import java.util.ArrayList;
import java.util.List;

/**
 * Storage volume
 */
public class Volume implements IPOJO<com.dalralin.backup.server.om.entity.Volume, UUID, UUID> {
    static final long serialVersionUID = 1L;

    protected UUID id;
    protected String volumePath;
    /**
     * Both quotas are boxed and start null until set.
     */
    protected Double softQuota;
    protected Double hardQuota;
    /**
     * Quotas are measured as on-disk size unless another type is set.
     */
    protected VolumeQuotaType volumeQuotaType = VolumeQuotaType.ON_DISK_SIZE;
    protected String description;
    protected String name;
    /**
     * Both lists start empty; the setters store the caller's list itself in place of the current
     * one.
     */
    protected List<User> users = new ArrayList<User>();
    protected List<Group> groups = new ArrayList<Group>();

    public Volume() {
        this(null);
    }

    public Volume(UUID id) {
        // A null id is replaced with a random UUID, so each volume has an id from construction on.
        if (id == null) {
            id = UUID.randomUUID();
        }
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getVolumePath() {
        return volumePath;
    }

    public void setVolumePath(String volumePath) {
        this.volumePath = volumePath;
    }

    public Double getSoftQuota() {
        return softQuota;
    }

    public void setSoftQuota(Double softQuota) {
        this.softQuota = softQuota;
    }

    public Double getHardQuota() {
        return hardQuota;
    }

    public void setHardQuota(Double hardQuota) {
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

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    /**
     * Two volumes with the same id are equal even if their paths, quotas or members differ.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Volume)) {
            return false;
        }
        return id.equals(((Volume) o).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
