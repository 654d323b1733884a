/*
 * Returns the TaskAlert entities that match every added parameter, which AbstractQueryFilter
 * combines with AND.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.TaskAlert;

import java.io.Serializable;

@SuppressWarnings("serial")
public class TaskAlertQueryFilter extends AbstractQueryFilter<TaskAlert> implements Serializable {

	@Override
	protected Class<TaskAlert> getListClass() {
		return TaskAlert.class;
	}

}
