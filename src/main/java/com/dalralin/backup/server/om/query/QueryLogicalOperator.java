package com.dalralin.backup.server.om.query;

/**
 * Enumeration of valid Criteria Logical Operators used for performing queries.
 * 
 * @see QueryComparisonOperator
 * @see SelectQueryBuilder
 * @see QueryParameter
 */
public enum QueryLogicalOperator {

	/**
	 * SQL AND Logical Operator
	 */
	AND("AND"),

	/**
	 * SQL OR Logical Operator
	 */
	OR("OR");

	private String queryText;

	private QueryLogicalOperator(String queryText) {
		this.queryText = queryText;
	}

	/**
	 * Returns the keyword placed between WHERE conditions when more than one is added.
	 */
	public String getQueryText() {

		return queryText;
	}

}
