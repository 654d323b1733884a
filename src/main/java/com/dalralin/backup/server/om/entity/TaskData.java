package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

/**
 * TaskData is a simple wrapper around a serializable value.
 *
 * @see TaskDataMap
 */
public interface TaskData extends Serializable {
    /**
     * @return the wrapped value
     */
    Serializable getData();
}
