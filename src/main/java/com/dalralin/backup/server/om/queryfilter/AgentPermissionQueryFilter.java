/*
 * Works on Authority entities, returning those that match all added parameters through the shared
 * AbstractQueryFilter logic.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.Authority;

import java.io.Serializable;

@SuppressWarnings("serial")
public class AgentPermissionQueryFilter extends AbstractQueryFilter<Authority> implements Serializable {

	@Override
	protected Class<Authority> getListClass() {
		return Authority.class;
	}

}
