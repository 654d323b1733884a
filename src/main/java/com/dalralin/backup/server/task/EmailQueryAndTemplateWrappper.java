/*
 * Pairs a template string with a data map for rendering it, and can refresh the map's entity list
 * from a query filter each time the map is read. EmailTask renders each wrapper's template against
 * this map.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.queryfilter.AbstractQueryFilter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmailQueryAndTemplateWrappper implements Serializable {

	public static final String ENTITY_DATA_LIST = "entityDataList";
	private AbstractQueryFilter queryFilter;
	Map<String, Object> velocityContextDataMap = new HashMap<String, Object>();
	String template;
	String entityClassName = "";

	public AbstractQueryFilter getQueryFilter() {
		return queryFilter;
	}

	public void setQueryFilter(final AbstractQueryFilter queryFilter) {
		this.queryFilter = queryFilter;

	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(final String template) {
		this.template = template;
	}

	/**
	 * Each call drops the previous list and reruns the filter, so repeated calls query again. With
	 * no filter the key is simply absent. The live map is returned, so caller edits persist.
	 */
	public Map<String, Object> getVelocityContextDataMap() {
		List<?> entityDataList = null;
		velocityContextDataMap.remove(ENTITY_DATA_LIST);		

		if (queryFilter != null) {
			entityDataList = queryFilter.filter();
			velocityContextDataMap.put(ENTITY_DATA_LIST, entityDataList);
		}

		return velocityContextDataMap;
	}

	/**
	 * Entries added here sit beside the filter's list; a caller key equal to ENTITY_DATA_LIST is
	 * overwritten on the next read when a filter is set.
	 */
	public void addToVelocityContextDataMap(final String key, final Object entityData) {
		if (velocityContextDataMap == null)
			return;

		velocityContextDataMap.put(key, entityData);
	}
}
