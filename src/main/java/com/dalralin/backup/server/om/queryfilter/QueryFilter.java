/*
 * Contract for filters that first collect query parameters and then return the matching entities
 * of type T.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.BaseEntity;
import com.dalralin.backup.server.om.query.QueryParameter;

import java.util.List;

public interface QueryFilter<T extends BaseEntity<?>> {
		
	void addQueryParameter(QueryParameter<?> queryParameter);
	
	List<T> filter();
}
