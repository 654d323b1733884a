/*
 * An agent worker exception that also carries the master protocol message given as its reason,
 * which getReason returns as stored.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.worker.AgentWorkerException;

public class InvalidProtocolException extends AgentWorkerException {

    private static final long serialVersionUID = 7981739945813744269L;
    /**
     * Stored exactly as passed to the constructor.
     */
    private MasterProto.MasterMessage reason;

    public InvalidProtocolException(MasterProto.MasterMessage reason, String message) {
        super(message);
        this.reason = reason;
    }

    public MasterProto.MasterMessage getReason() {
        return reason;
    }

}
