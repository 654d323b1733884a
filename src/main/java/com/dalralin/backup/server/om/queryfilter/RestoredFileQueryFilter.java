/*
 * Returns the RestoredFile entities that match every added parameter, which the base class
 * combines with AND.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.RestoredFile;

import java.io.Serializable;

@SuppressWarnings("serial")
public class RestoredFileQueryFilter extends AbstractQueryFilter<RestoredFile> implements Serializable {

	@Override
	protected Class<RestoredFile> getListClass() {
		return RestoredFile.class;
	}

}
