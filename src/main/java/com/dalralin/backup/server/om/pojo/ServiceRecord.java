/*
 * Keeps a string value with a numeric object type under a UUID that is generated when none is
 * given. Equality compares the id alone.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.uuid.UUID;

/**
 * A value the core services keep under an object type.
 */
public class ServiceRecord implements IPOJO<com.dalralin.backup.server.om.entity.ServiceRecord, UUID, UUID> {
    static final long serialVersionUID = 1L;

    private UUID id;
    private String object;
    private Long objectType;

    public ServiceRecord() {
        // The cast makes the call resolve to the UUID constructor.
        this((UUID) null);
    }

    public ServiceRecord(UUID id) {
        // A null id is replaced with a random one, so every record has an id.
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
     * Records with the same id are equal whatever their object or objectType.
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
