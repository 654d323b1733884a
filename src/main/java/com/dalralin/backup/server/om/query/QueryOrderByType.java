/*
 * Maps the two sort directions to the ASC and DESC keywords that SelectQueryBuilder appends after
 * its ORDER BY property.
 */
package com.dalralin.backup.server.om.query;

public enum QueryOrderByType {
	ASCENDING("ASC"),
	DESCENDING("DESC");

	private String queryText;

	private QueryOrderByType(String queryText) {
		this.queryText = queryText;
	}

	public String getQueryText() {
		return queryText;
	}

}
