/*
 * Converts user data records between entity and plain object form, keyed by a long id, through one
 * lazily created facade instance. The data, map key and user are copied in both directions, and
 * the user is passed straight across rather than through another facade.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.UserData;

public class UserDataFacade extends BaseOMFacade<UserData, Long, com.dalralin.backup.server.om.pojo.UserData, Long>
{
	private static UserDataFacade singleton = null;
	
	private UserDataFacade()
	{
		;
	}

	/**
	 * Synchronized so concurrent first calls cannot create two facades.
	 */
	public static synchronized UserDataFacade getInstance()
	{
		if(singleton == null)
		{
			singleton = new UserDataFacade();
		}
		
		return singleton;
	}
	
	/**
	 * Long.parseLong rejects null, non-numeric text and values beyond the long range with
	 * NumberFormatException; "7" gives 7.
	 */
	@Override
	public Long primaryKeyFromString(String primaryKey)
	{
		return Long.parseLong(primaryKey);
	}

	@Override
	public com.dalralin.backup.server.om.pojo.UserData entityToPOJO(UserData entity)
	{
		if(entity==null)
		{
			return null;
		}
		
		// The pojo is built around the entity's id before the three fields are copied.
		final com.dalralin.backup.server.om.pojo.UserData pojo = new com.dalralin.backup.server.om.pojo.UserData(entity.getId());
		pojo.setData(entity.getData());
		pojo.setMapKey(entity.getMapKey());
		pojo.setUser(entity.getUser());
		return pojo;
	}

	@Override
	public UserData pojoToEntity(com.dalralin.backup.server.om.pojo.UserData pojo)
	{
		if(pojo == null)
		{
			return null;
		}
		
		final UserData entity = new UserData(pojo.getId());
		entity.setData(pojo.getData());
		entity.setMapKey(pojo.getMapKey());
		entity.setUser(pojo.getUser());
		return entity;
	}	

	/**
	 * Null returns null, any type other than the pojo UserData raises IllegalArgumentException
	 * naming both classes, and a match goes to pojoToEntity.
	 */
	@Override
	public UserData pojoObjectToEntity(Object pojoObject)
	{
		if(pojoObject == null)
		{
			return null;
		}
		
		if(!(pojoObject instanceof com.dalralin.backup.server.om.pojo.UserData))
		{
			throw new IllegalArgumentException("object:" + pojoObject + " of type:" + pojoObject.getClass().getName() + "; expected type: " + com.dalralin.backup.server.om.pojo.UserData.class.getName());
		}
		
		return pojoToEntity((com.dalralin.backup.server.om.pojo.UserData)pojoObject);
	}

	/**
	 * Same checks in the other direction, against the UserData entity type.
	 */
	@Override
	public com.dalralin.backup.server.om.pojo.UserData entityObjectToPOJO(Object entityObject)
	{
		if(entityObject == null)
		{
			return null;
		}
		
		if(!(entityObject instanceof UserData))
		{
			throw new IllegalArgumentException("object:" + entityObject + " of type:" + entityObject.getClass().getName() + "; expected type: " + UserData.class.getName());
		}
		return entityToPOJO((UserData)entityObject);
	}
}
