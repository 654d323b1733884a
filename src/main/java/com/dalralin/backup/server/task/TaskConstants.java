/*
 * Message keys for localized task errors. Each @I18NMessage gives the default text, where {0}
 * takes the agent and {1} the port.
 */
package com.dalralin.backup.server.task;

import mazz.i18n.annotation.I18NMessage;

public interface TaskConstants {

    @I18NMessage("Connecting to agent {0} at port {1} failed")
    public static final String CONNECT_AGENT_FAILED = "Errors.Main.connecting-to-agent-at-port-failed";
    
    @I18NMessage("Authenticating with agent {0} failed")
    public static final String AUTHENTICATE_AGENT_FAILED = "Errors.Main.authenticating-with-agent-failed";
}
