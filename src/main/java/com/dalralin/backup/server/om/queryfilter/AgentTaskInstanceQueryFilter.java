/*
 * Returns the AgentTaskInstance entities that match every added parameter, which the base class
 * combines with AND.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.AgentTaskInstance;

import java.io.Serializable;

@SuppressWarnings("serial")
public class AgentTaskInstanceQueryFilter extends AbstractQueryFilter<AgentTaskInstance> implements Serializable {

	@Override
	protected Class<AgentTaskInstance> getListClass() {
		return AgentTaskInstance.class;
	}

}
