/*
 * Returns the Agent entities that match every added parameter, which the base class combines with
 * AND.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.Agent;

import java.io.Serializable;

@SuppressWarnings("serial")
public class AgentQueryFilter extends AbstractQueryFilter<Agent> implements Serializable {

	@Override
	protected Class<Agent> getListClass() {
		return Agent.class;
	}

}
