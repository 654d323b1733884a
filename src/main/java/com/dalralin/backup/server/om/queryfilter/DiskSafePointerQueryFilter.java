/*
 * Supplies DiskSafePointer as the entity class, so filter() returns the pointers that match all
 * the added query parameters.
 */
package com.dalralin.backup.server.om.queryfilter;

import com.dalralin.backup.server.om.entity.DiskSafePointer;

import java.io.Serializable;

/**
 * Filter pointers to disk safes.
 * 
 */
@SuppressWarnings("serial")
public class DiskSafePointerQueryFilter extends AbstractQueryFilter<DiskSafePointer> implements Serializable {

	@Override
	protected Class<DiskSafePointer> getListClass() {
		return DiskSafePointer.class;
	}

}
