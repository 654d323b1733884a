/*
 * Composite key class for DiskSector; its field names and types match that entity's two @Id
 * fields, as @IdClass requires.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

@Embeddable
public class DiskSectorPK  implements Serializable {
	private static final long serialVersionUID = 1L;
	@ManyToOne
    public RecoveryPointMembership recoveryPointMembership;
    @Column
    public long sectorNum;
}
