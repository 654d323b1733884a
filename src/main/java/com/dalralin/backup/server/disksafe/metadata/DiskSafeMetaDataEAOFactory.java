/*
 * Builds a DiskSafeMetaDataEAOImpl around the given EntityManager; that class's constructor is
 * protected, so this same-package factory can reach it.
 */
package com.dalralin.backup.server.disksafe.metadata;

import javax.persistence.EntityManager;

public class DiskSafeMetaDataEAOFactory {
    public static DiskSafeMetaDataEAO create(EntityManager em) {
        return new DiskSafeMetaDataEAOImpl(em);
    }
}
