/*
 * Returns the TaskExecutionContext entities that match every added parameter, which the base class
 * combines with AND, and declares a fixed serialization version.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import java.io.Serializable;

@SuppressWarnings("serial")
public class TaskExecutionContextQueryFilter extends AbstractQueryFilter<TaskExecutionContext> implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	protected Class<TaskExecutionContext> getListClass() {
		return TaskExecutionContext.class;
	}	
}
