package com.dalralin.backup.server.om.query;

/**
 * Enumeration of valid Comparison Operators used for performing queries.
 * 
 * @see QueryParameter
 * @see SelectQueryBuilder
 */
public enum QueryComparisonOperator {
	EQUAL("="),
	NOT_EQUAL("<>"),
	GREATER_THAN(">"),
	LESS_THAN_OR_EQUAL("<="),
	IN("IN"),
	NOT_IN("NOT IN"),
	LIKE("LIKE"),
	NOT_LIKE("NOT LIKE");

	private String queryText;

	private QueryComparisonOperator(String queryText) {
		this.queryText = queryText;
	}

	public String getQueryText() {
		return queryText;
	}
}
