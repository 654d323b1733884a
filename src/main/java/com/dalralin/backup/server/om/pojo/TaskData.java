/*
 * Serializable contract whose implementors expose a payload through getData.
 */
package com.dalralin.backup.server.om.pojo;

import java.io.Serializable;

public interface TaskData extends Serializable{
	public Serializable getData();
}
