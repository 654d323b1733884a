/*
 * Describes one condition on an entity attribute and renders it as a query fragment against an
 * aliased entity. The value itself never enters the text: only a named placeholder, a colon plus
 * parameterName, does, with the operator text taken from QueryComparisonOperator. getQueryText
 * checks the combination of value type, operator and case sensitivity before building, and throws
 * PersistenceException for combinations it rejects. SelectQueryBuilder joins these fragments under
 * its fixed alias x.
 */
package com.dalralin.backup.server.om.query;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.PersistenceException;

/**
 * 
 * This class works specifically with the SelectQueryBuilder Class and provides a consistent
 * way to construct simple Query Parameters.
 * 
 * @see SelectQueryBuilder
 */
public class QueryParameter<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private String attributeName;

	private String parameterName;

	private T value;

	private QueryComparisonOperator comparisonOperator;

	/**
	 * Defaults to true, and the four-argument constructor leaves it there; it must not be null,
	 * since getQueryText unboxes it.
	 */
	private Boolean caseSensitive = true;

	/**
	 * Construct a QueryParameter with the given case sensitivity
	 * 
	 * @param attributeName
	 * @param parameterName
	 * @param value
	 * @param comparisonOperator
	 *            : {@link QueryComparisonOperator}
	 * @param caseSensitive
	 */
	public QueryParameter(String attributeName, String parameterName, T value, QueryComparisonOperator comparisonOperator, Boolean caseSensitive) {
		this(attributeName, parameterName, value, comparisonOperator);
		this.caseSensitive = caseSensitive;
	}

	/**
	 * Construct a QueryParameter
	 * 
	 * @param attributeName
	 * @param parameterName
	 * @param value
	 * @param comparisonOperator
	 *            : {@link QueryComparisonOperator}
	 */
	public QueryParameter(String attributeName, String parameterName, T value, QueryComparisonOperator comparisonOperator) {
		this.attributeName = attributeName;
		this.parameterName = parameterName;
		this.value = value;
		this.comparisonOperator = comparisonOperator;
	}

	public T getValue() {

		return value;
	}

	public void setValue(T value) {

		this.value = value;
	}

	public QueryComparisonOperator getComparisonOperator() {

		return comparisonOperator;
	}

	public void setComparisonOperator(QueryComparisonOperator comparisonOperator) {

		this.comparisonOperator = comparisonOperator;
	}

	public String getParameterName() {

		return parameterName;
	}

	public void setParameterName(String parameterName) {

		this.parameterName = parameterName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getQueryText() {
		// Uses x, the same alias SelectQueryBuilder declares with AS x.
		return getQueryText("x");
	}

	/**
	 * Generates a Query String.
	 * 
	 * @return
	 */
	public String getQueryText(String alias) {

		StringBuilder sb = new StringBuilder();
		// Runs before the null check, so a null value with case sensitivity off throws here,
		// because null is not an instance of String; IS NULL and IS NOT NULL are only reachable
		// for case-sensitive parameters.
		if (!this.caseSensitive && !(this.value instanceof String)) {
			throw new PersistenceException("Case sensitivity is only valid for Strings.");
		}
		if (!this.caseSensitive) {
			sb.append("lower(");
		}
		sb.append(alias).append(".").append(this.attributeName);
		if (!this.caseSensitive) {
			sb.append(")");
		}
		sb.append(" ");
		// A null value cannot be compared with a placeholder, so EQUAL and NOT_EQUAL become IS
		// NULL and IS NOT NULL, e.g. x.owner IS NULL, and no parameter name is written.
		if (value == null) {
			if (this.comparisonOperator == QueryComparisonOperator.EQUAL) {
				sb.append("IS NULL");
			} else if (this.comparisonOperator == QueryComparisonOperator.NOT_EQUAL) {
				sb.append("IS NOT NULL");
			} else {
				throw new PersistenceException("EQUAL or NOT_EQUAL comparison operators must be used with null values");
			}
			// OK we have a non null value.
		} else {
			if ((comparisonOperator == QueryComparisonOperator.IN) || (comparisonOperator == QueryComparisonOperator.NOT_IN)) {
				// Because the case-insensitive check above demands a String, IN and NOT_IN with
				// case sensitivity off always throw, either there or here.
				if (! (value instanceof Collection)) {
					throw new PersistenceException("IN and NOT_IN comparison operators are only valid for Collections.");					
				}
				sb.append(this.comparisonOperator.getQueryText()).append(" (");
				sb.append(":").append(this.parameterName);
				sb.append(")");
			}
			else {
				if ( this.comparisonOperator == QueryComparisonOperator.LIKE ||
						this.comparisonOperator == QueryComparisonOperator.NOT_LIKE) {
					if ( this.value instanceof String == false) {
						throw new PersistenceException("LIKE AND NOT_LIKE comparison operators are only valid for Strings.");
					}
				}
				// Example with attributeName name, parameterName n, value "bob" and case
				// sensitivity off: lower(x.name), a space, the operator text, a space, then
				// lower(:n).
				sb.append(this.comparisonOperator.getQueryText()).append(" ");
				
				if (!this.caseSensitive) {
					sb.append("lower(");
				}
				sb.append(":").append(this.parameterName);
				if (!this.caseSensitive) {
					sb.append(")");
				}
			}
		}
		return sb.toString();
	}
}
