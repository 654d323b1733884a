/*
 * Returns the TaskSchedule entities that match every added parameter, combined with AND, and
 * declares a fixed serialization version.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.TaskSchedule;

import java.io.Serializable;

@SuppressWarnings("serial")
public class TaskScheduleQueryFilter extends AbstractQueryFilter<TaskSchedule> implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	protected Class<TaskSchedule> getListClass() {
		return TaskSchedule.class;
	}

}
