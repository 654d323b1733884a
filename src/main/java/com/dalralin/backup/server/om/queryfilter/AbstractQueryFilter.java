/*
 * Base for per-entity filters: parameters are gathered in a list, and filter() passes the
 * subclass's entity class, AND and that list to EntityManagerFacade.findByQueryParameters,
 * returning its result.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.BaseEntity;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractQueryFilter<T extends BaseEntity<?>> implements QueryFilter<T>, Serializable {
	
	List<QueryParameter<?>> queryParameterList ;
	
	public AbstractQueryFilter() {
		this.queryParameterList  = new ArrayList<QueryParameter<?>>();
	}
	
	@Override
	public void addQueryParameter(QueryParameter<?> queryParameter) {
		// Null parameters are dropped here, so a caller can pass an optional condition without
		// checking it first.
		if (queryParameter != null)
			this.queryParameterList.add(queryParameter);
	}

	protected abstract Class<T> getListClass();
	
	@Override
	public List<T> filter() {
		return EntityManagerFacade.findByQueryParameters(getListClass(), QueryLogicalOperator.AND, this.queryParameterList);
	}

}
