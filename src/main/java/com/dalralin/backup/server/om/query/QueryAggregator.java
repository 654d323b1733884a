package com.dalralin.backup.server.om.query;

/**
 * Enumeration of the aggregate functions a select query can apply.
 * 
 * @see SelectQueryBuilder
 */
public enum QueryAggregator {
	COUNT("COUNT");

	private String queryText;

	private QueryAggregator(String queryText) {
		this.queryText = queryText;
	}

	public String getQueryText() {
		return queryText;
	}
}
