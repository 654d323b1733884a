/*
 * Provides the single shared facade for GroupAgentPermission entities keyed by UUID, with
 * persistence operations inherited from BaseOMFacade.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.BaseEntity;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.pojo.IPOJO;
import com.dalralin.backup.server.om.uuid.UUID;

public class GroupAgentPermissionFacade
		extends
		BaseOMFacade<GroupAgentPermission, UUID, IPOJO<GroupAgentPermission, UUID, UUID>, UUID> {

	private static GroupAgentPermissionFacade singleton = null;

	private GroupAgentPermissionFacade() {
	}

	/**
	 * Created on the first call; the static synchronized lock prevents two instances from being
	 * built when threads race on that call.
	 */
	public synchronized static GroupAgentPermissionFacade getInstance() {
		if (singleton == null) {
			singleton = new GroupAgentPermissionFacade();
		}
		return singleton;
	}

	@Override
	public UUID primaryKeyFromString(String str) {
		// Parsing uses the project's own UUID type.
		return UUID.fromString(str);
	}

	@Override
	public IPOJO<GroupAgentPermission, UUID, UUID> entityToPOJO(
			GroupAgentPermission entity) {
		return null;
	}

	@Override
	public GroupAgentPermission pojoToEntity(
			IPOJO<GroupAgentPermission, UUID, UUID> pojo) {
		return null;
	}

	@Override
	public BaseEntity<?> pojoObjectToEntity(Object pojo) {
		return null;
	}

	@Override
	public IPOJO<?, ?, ?> entityObjectToPOJO(Object entityObject) {
		return null;
	}

}
