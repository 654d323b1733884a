/*
 * Gives access to user entities through the base facade, keyed by UUID, via one lazily created
 * instance.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.BaseEntity;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.pojo.IPOJO;
import com.dalralin.backup.server.om.uuid.UUID;

public class UserFacade extends BaseOMFacade<User, UUID, com.dalralin.backup.server.om.pojo.IPOJO<User, UUID, UUID>, UUID> 
{
	private static UserFacade singleton = null;
	
	private UserFacade()
	{
		;
	}

	/**
	 * Synchronized so concurrent first calls cannot create two facades.
	 */
	public static synchronized UserFacade getInstance()
	{
		if(singleton == null)
		{
			singleton = new UserFacade();
		}
		
		return singleton;
	}
	
	/**
	 * Text keys are parsed with the project's UUID type; malformed input is handled by
	 * UUID.fromString.
	 */
	@Override
	public UUID primaryKeyFromString(String primaryKey)
	{
		return UUID.fromString(primaryKey);
	}	
	

	@Override
	public IPOJO<User, UUID, UUID> entityToPOJO(User entity)
	{
		return null;
	}

	@Override
	public User pojoToEntity(IPOJO<User, UUID, UUID> pojo)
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
