/*
 * Returns the TaskLogMessage entities that match every added parameter, which the base class
 * combines with AND.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.TaskLogMessage;

import java.io.Serializable;

@SuppressWarnings("serial")
public class TaskLogMessageQueryFilter extends AbstractQueryFilter<TaskLogMessage>  implements Serializable {

	@Override
	protected Class<TaskLogMessage> getListClass() {
		return TaskLogMessage.class;
	}

}
