/*
 * Assembles the text of a select query over one entity class, always aliased as x. Parameters are
 * collected in insertion order; getQueryText asks each to render its own fragment and joins them
 * with the configured logical operator, while the select list, aggregator and ORDER BY clause come
 * from the builder's own settings. Only text is produced: the named placeholders in the fragments
 * are left for whoever runs the query.
 */
package com.dalralin.backup.server.om.query;

import com.dalralin.backup.server.om.entity.BaseEntity;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 
 * Builds the text of a simple select query from QueryParameters.
 */
public class SelectQueryBuilder {

	/**
	 * Keeps insertion order so WHERE conditions appear in the order they were added; adding the
	 * same instance twice keeps one entry.
	 */
	private LinkedHashSet<QueryParameter<?>> parameters;

	private Class<? extends BaseEntity<?>> queryClass;

	private QueryAggregator aggregator;

	/**
	 * Unset by default; it must be set whenever two or more parameters are added, or joining them
	 * throws NullPointerException.
	 */
	private QueryLogicalOperator logicalOperator;

	private QueryOrderByType orderByType;

	private String orderByProperty;

	private boolean selectIDOnly = false;

    public SelectQueryBuilder(Class<? extends BaseEntity<?>> queryClass) {
		this.parameters = new LinkedHashSet<QueryParameter<?>>();
		this.queryClass = queryClass;
	}

	public QueryAggregator getAggregator() {

		return aggregator;
	}

	public void setAggregator(QueryAggregator aggregator) {

		this.aggregator = aggregator;
	}

	public QueryLogicalOperator getLogicalOperator() {

		return logicalOperator;
	}

	public void setLogicalOperator(QueryLogicalOperator logicalOperator) {

		this.logicalOperator = logicalOperator;
	}

	public Class<? extends BaseEntity<?>> getQueryClass() {

		return queryClass;
	}

	public void setQueryClass(Class<? extends BaseEntity<?>> criteriaClass) {

		this.queryClass = criteriaClass;
	}

	public void addQueryParameter(QueryParameter<?> parameter) {

		this.parameters.add(parameter);
	}

	public Set<QueryParameter<?>> getQueryParameters() {

		// Read-only view of the live set, so later additions show through it.
		return Collections.unmodifiableSet(this.parameters);
	}

	public String getOrderByProperty() {

		return orderByProperty;
	}

	public void setOrderByProperty(String orderByProperty) {

		this.orderByProperty = orderByProperty;
	}

	public QueryOrderByType getOrderByType() {

		return orderByType;
	}

	public void setOrderByType(QueryOrderByType orderByType) {

		this.orderByType = orderByType;
	}

	public boolean isSelectIDOnly() {
		return selectIDOnly;
	}

	public void setSelectIDOnly(boolean selectIDOnly) {
		this.selectIDOnly = selectIDOnly;
	}
	
	public String getQueryText() {
		StringBuffer buf = new StringBuffer("SELECT ");

		if (this.aggregator != null) {
			// COUNT ignores the ID-only setting and counts rows with (*); any other aggregator
			// wraps x or x.id.
			if (this.aggregator == QueryAggregator.COUNT) {
				buf.append(this.aggregator.getQueryText()).append("(*) ");
			} else {
				buf.append(this.aggregator.getQueryText()).append("(").append(getSelectColumns()).append(") ");
			}
		}
		else {
			buf.append(getSelectColumns()).append(" ");
		}
		
		buf.append("FROM ").append(getClassName()).append(" AS x");

		if( parameters.isEmpty() == false ) {
			buf.append(" WHERE ");
			Iterator<QueryParameter<?>> i = parameters.iterator();
			while(i.hasNext()) {
				QueryParameter<?> p = i.next();
				buf.append(p.getQueryText());
				if (i.hasNext()) {
					// Placed only between fragments: parameters A and B joined with AND give WHERE
					// A AND B.
					buf.append(" ").append( this.logicalOperator.getQueryText() ).append(" ");
				}
			}
		}
		if( this.orderByProperty != null ) {
			buf.append(" ORDER BY x.").append(this.orderByProperty);
			// A direction without a property is ignored, since this block only runs when
			// orderByProperty is set.
			if(this.orderByType != null ) {
				buf.append(" ").append( this.orderByType.getQueryText() );
			}
		}
		
		return buf.toString();
	}

	private String getSelectColumns() {
		if( isSelectIDOnly() ) {
			return "x.id";
		}
		else {
			return "x";
		}
	}

	/**
	 * Strips out the package from the name of the query class.
	 * 
	 * @return
	 */	
	public String getClassName() {
		String name = queryClass.getName();
		// lastIndexOf gives -1 when there is no dot, so pos is 0 and the name is kept as is;
		// com.a.Agent becomes Agent.
		int pos = name.lastIndexOf('.') + 1;
		if( pos > 0 ) {
			name = name.substring(pos);
		}
		return name;
	}
}
