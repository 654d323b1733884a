/*
 * Describes one table or view: its schema, constraints, indexes, triggers and statistics, plus a
 * type code. discover calls the subclass steps in a fixed order (constraints, schema, indexes,
 * triggers, then statistics) and marks the object discovered only if all five return. Unlike
 * database and instance discovery, it does not clear its lists first. A second discover therefore
 * adds to the entries from the first unless they are cleared through the returned lists.
 */
package com.dalralin.backup.server.db.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.info.TableConstraint;
import com.dalralin.backup.server.db.info.TableIndex;
import com.dalralin.backup.server.db.info.TableSchema;
import com.dalralin.backup.server.db.info.TableStats;
import com.dalralin.backup.server.db.info.TableTrigger;

import java.util.ArrayList;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

public abstract class TableDiscovery extends Discovery {

	/**
	 * Message key for table discovery errors, with its default English text.
	 */
	@I18NMessage("Table discovery error")
    public static final String TABLE_DISCOVERY_ERROR = "Errors.DB.table-discovery-error";

    /**
     * Type codes kept in tableType; NONE stays in place until a subclass calls setTableType.
     */
    public static final int TABLE_TYPE_NONE = 0;
    public static final int TABLE_TYPE_TABLE = 1;
    public static final int TABLE_TYPE_VIEW = 2;
    
    private TableSchema tableSchema = null;
    private ArrayList<TableConstraint> tableConstraints = new ArrayList<TableConstraint>();
    private ArrayList<TableIndex> tableIndexes = new ArrayList<TableIndex>();
    private ArrayList<TableTrigger> triggers = new ArrayList<TableTrigger>();
    private TableStats tableStats = null;
    private int tableType = TABLE_TYPE_NONE;
    
    public TableDiscovery(String name, DatabaseConnection conn) {
        super(conn);
        setName(name);
        
    }
    
    public int getTableType(){
        return tableType;
    }
    
    public void setTableType(int table_type){
        this.tableType = table_type;
    }
    
    public void addTrigger(TableTrigger trigger){
        triggers.add(trigger);
    }
    
    /**
     * The list getters return the live lists, so callers and subclasses share them with this
     * object.
     */
    public List<TableTrigger> getTriggers(){
        return triggers;
    }
    
    public List<TableConstraint> getTableConstraints(){
        return tableConstraints;
    }

    public List<TableIndex> getTableIndexes(){
        return tableIndexes;
    }   
    
    public TableSchema getTableSchema(){
        return tableSchema;
    }
    
    public TableStats getTableStats(){
        return tableStats;
    }
    
    public void addConstraint(TableConstraint constraint){
        tableConstraints.add(constraint);
    }

    public void addTableIndex(TableIndex tableIndex){
        tableIndexes.add(tableIndex);
    }

    public void setTableSchema(TableSchema tableSchema){
        this.tableSchema = tableSchema;
    }
    
    public void setTableStats(TableStats tableStats){
        this.tableStats = tableStats;
    }
    
    public abstract boolean exists() throws DatabaseInstanceException;
    public abstract void discoverConstraints() throws DatabaseInstanceException ;
    public abstract void discoverSchema() throws DatabaseInstanceException ;
    public abstract void discoverTriggers() throws DatabaseInstanceException ;
    public abstract void discoverIndexes() throws DatabaseInstanceException;
    public abstract void discoverStats() throws DatabaseInstanceException;
    
    /**
     * If any step throws, the later steps do not run and the discovered flag stays false; e.g. a
     * failure in discoverIndexes leaves constraints and schema filled, but triggers and stats are
     * not discovered.
     */
    @Override
    public final void discover() throws DatabaseInstanceException{
    		discoverConstraints();
    		discoverSchema();
    		discoverIndexes();
    		discoverTriggers();
    		discoverStats();
    		
    		setDiscovered(true);
    }
    
}
