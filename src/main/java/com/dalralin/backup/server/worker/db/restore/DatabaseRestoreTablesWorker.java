package com.dalralin.backup.server.worker.db.restore;

import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.pojo.RestoredTable;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.AgentChannel;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.BasicAgentWorker;
import com.dalralin.backup.server.worker.IAgentWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * Restores a set of tables to the database
 */
public class DatabaseRestoreTablesWorker extends BasicAgentWorker {

    /** Tables that have been restored */
    protected List<RestoredTable> restoredTables = new ArrayList<RestoredTable>();

    /** Did all the tables restore successfully */
    protected Boolean allTablesSuccessful = true;

    /**
     * Instantiates a new database restore tables worker.
     */
    protected DatabaseRestoreTablesWorker(TaskExecutionContext taskExecutionContext, AgentChannel agentConn) {
        // Both arguments are handed straight to BasicAgentWorker. This class keeps no other
        // constructor state.
        super(taskExecutionContext, agentConn);
    }

    @Override
    public void fire() throws AgentWorkerException, InterruptedException {
    }

    @Override
    public void acceptMessage(MasterProto.MasterMessage message) throws AgentWorkerException, InterruptedException {

    }

    @Override
    public boolean requiresAuthentication() {
        // Returning false means this worker does not ask for authentication before it is used.
        return false;
    }

    @Override
    public IAgentWorker.WorkerState getWorkerState() {
        return null;
    }

    /**
     * Gets the restored tables.
     *
     * @return the restored tables
     */
    public List<RestoredTable> getRestoredTables() {
        // Returns the live list, not a copy. Adding to it changes this worker's own record of
        // restored tables.
        return restoredTables;
    }

    public Boolean getAllTablesSuccessful() {
        // Starts as true, and no code in this class sets it to false.
        return allTablesSuccessful;
    }

}
