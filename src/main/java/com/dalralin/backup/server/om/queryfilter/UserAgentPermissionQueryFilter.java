/*
 * Returns the UserAgentPermission entities that match every added parameter, which the base class
 * combines with AND.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.UserAgentPermission;

import java.io.Serializable;

@SuppressWarnings("serial")
public class UserAgentPermissionQueryFilter extends AbstractQueryFilter<UserAgentPermission> implements Serializable {

	@Override
	protected Class<UserAgentPermission> getListClass() {
		return UserAgentPermission.class;
	}

}
