/*
 * Composite key for RecoveryPointMembership, pairing device and recovery point to match its two
 * @Id fields.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

@Embeddable
public class RecoveryPointFileSystemPK implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@ManyToOne
	public Device device;
	@ManyToOne
	public RecoveryPoint recoveryPoint;
}
