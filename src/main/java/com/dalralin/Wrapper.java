/*
 * Lifecycle contract for a named service that can be started, shut down and asked whether it is
 * running.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

public interface Wrapper {

    public void start() throws StartupException;

    public void shutdown() throws ShutdownException;

    public Boolean isStarted();
    
    public String getName();
    
}
