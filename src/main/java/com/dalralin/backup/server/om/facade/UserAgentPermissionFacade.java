/*
 * Gives access to user agent permission entities through the base facade, keyed by UUID, via one
 * lazily created instance.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.BaseEntity;
import com.dalralin.backup.server.om.entity.UserAgentPermission;
import com.dalralin.backup.server.om.pojo.IPOJO;
import com.dalralin.backup.server.om.uuid.UUID;

public class UserAgentPermissionFacade extends BaseOMFacade<UserAgentPermission, UUID, IPOJO<UserAgentPermission, UUID, UUID>, UUID>
{
	private static UserAgentPermissionFacade singleton = null;
	
	private UserAgentPermissionFacade()
	{
		;
	}

	/**
	 * Synchronized so concurrent first calls cannot create two facades; later calls get the same
	 * one.
	 */
	public static synchronized UserAgentPermissionFacade getInstance()
	{
		if(singleton == null)
		{
			singleton = new UserAgentPermissionFacade();
		}
		
		return singleton;
	}
	
	/**
	 * The key text is parsed with the project's UUID type; malformed input is handled by
	 * UUID.fromString.
	 */
	@Override
	public UUID primaryKeyFromString(String primaryKey)
	{
		return UUID.fromString(primaryKey);
	}	

	@Override
	public IPOJO<UserAgentPermission, UUID, UUID> entityToPOJO(UserAgentPermission entity)
	{
		return null;
	}

	@Override
	public UserAgentPermission pojoToEntity(IPOJO<UserAgentPermission, UUID, UUID> pojo)
	{
		return null;
	}

	@Override
	public BaseEntity<?> pojoObjectToEntity(Object pojoObject)
	{
		return null;
	}

	@Override
	public IPOJO<?, ?, ?> entityObjectToPOJO(Object entityObject)
	{
		return null;
	}
}
