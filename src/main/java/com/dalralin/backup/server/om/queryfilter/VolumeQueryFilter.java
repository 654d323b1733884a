/*
 * Returns the Volume entities that match every added parameter, combined with AND, and declares a
 * fixed serialization version.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.Volume;

import java.io.Serializable;

@SuppressWarnings("serial")
public class VolumeQueryFilter extends AbstractQueryFilter<Volume> implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	protected Class<Volume> getListClass() {
		return Volume.class;
	}

}
