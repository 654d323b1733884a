/*
 * Returns the TaskInstance entities that match every added parameter, which the base class
 * combines with AND.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.TaskInstance;

import java.io.Serializable;

@SuppressWarnings("serial")
public class TaskInstanceQueryFilter extends AbstractQueryFilter<TaskInstance> implements Serializable {

	@Override
	protected Class<TaskInstance> getListClass() {
		return TaskInstance.class;
	}

}
