/*
 * Returns the MergedRecoveryPoint entities that match every added parameter, which the base class
 * combines with AND.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;

import java.io.Serializable;

@SuppressWarnings("serial")
public class MergedRecoveryPointQueryFilter extends AbstractQueryFilter<MergedRecoveryPoint>  implements Serializable {

	@Override
	protected Class<MergedRecoveryPoint> getListClass() {
		return MergedRecoveryPoint.class;
	}

}
