/*
 * Returns the Group entities that match every added parameter, which the base class combines with
 * AND.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.Group;

import java.io.Serializable;

@SuppressWarnings("serial")
public class GroupQueryFilter extends AbstractQueryFilter<Group> implements Serializable {

	@Override
	protected Class<Group> getListClass() {
		return Group.class;
	}

}
