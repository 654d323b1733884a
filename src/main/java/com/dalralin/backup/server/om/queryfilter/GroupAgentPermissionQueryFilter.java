/*
 * Returns the GroupAgentPermission entities that match every added parameter, which the base class
 * combines with AND.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.GroupAgentPermission;

import java.io.Serializable;

@SuppressWarnings("serial")
public class GroupAgentPermissionQueryFilter extends AbstractQueryFilter<GroupAgentPermission> implements Serializable {

	@Override
	protected Class<GroupAgentPermission> getListClass() {
		return GroupAgentPermission.class;
	}

}
