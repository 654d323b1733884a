/*
 * Composite key of a table index made of the owning table, the index name and a column name, so
 * one index name may recur once per column.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

@Embeddable
public class DatabaseTableIndexPK  implements Serializable
{
	public static final long serialVersionUID = 1L;
	
	@ManyToOne
	public DatabaseTable table;
	
	@Column
	public String name;
	
	@Column(name="INDEXCOLUMNNAME")
	public String columnName;
}
