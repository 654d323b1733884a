/*
 * Persistent record that holds one string value per numeric object type and is keyed by a random
 * UUID. objectType is unique at both column and table level, so the named query
 * serviceRecord.getByObjectType returns at most one row.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = "objectType"))
@NamedQuery(name = "serviceRecord.getByObjectType", query = "SELECT x FROM ServiceRecord AS x WHERE x.objectType = :objectTypeParm")
public class ServiceRecord implements BaseEntity<UUID>, Serializable {
    static final long serialVersionUID = 1L;
    /**
     * The UUID's two long halves are stored in separate columns, named by these overrides.
     */
    @EmbeddedId
    @AttributeOverrides({
            @AttributeOverride(name = "leastSignificantBits", column = @Column(name = "runrecordIDLeast")),
            @AttributeOverride(name = "mostSignificantBits", column = @Column(name = "runrecordIDMost"))})
    private UUID id;

    @Column
    private String object;

    @Column(unique = true)
    private Long objectType;

    /**
     * Passes a null id so that a fresh random UUID is assigned.
     */
    public ServiceRecord() {
        this((UUID) null);
    }

    public ServiceRecord(UUID id) {
        // A null id is replaced by a random one, so a new record always has an id.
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

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public Long getObjectType() {
        return objectType;
    }

    public void setObjectType(Long objectType) {
        this.objectType = objectType;
    }

    /**
     * Records are equal when their ids match. Both constructors set the id, but setId can later
     * clear it.
     */
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o instanceof ServiceRecord) {
            return this.id.equals(((ServiceRecord) o).getId());
        }
        return false;
    }
}
