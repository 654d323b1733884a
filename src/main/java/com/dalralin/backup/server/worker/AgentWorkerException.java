/*
 * Signals a failure in an agent worker, carrying a message-bundle key, optional Serializable
 * format parameters and an optional cause, all passed unchanged to WorkerException.
 */
package com.dalralin.backup.server.worker;

import java.io.Serializable;

public class AgentWorkerException extends WorkerException {
    private static final long serialVersionUID = -4966688481144716907L;

    /**
     * The params fill the keyed message's placeholders, such as {0} and {1}, in order.
     */
    public AgentWorkerException(String i18nMessageKey, Serializable... params) {
        super(i18nMessageKey, params);
    }

    public AgentWorkerException(Throwable cause, String i18nMessageKey) {
        super(cause, i18nMessageKey);
    }

    public AgentWorkerException(Throwable cause, String i18nMessageKey, Serializable... params) {
        super(cause, i18nMessageKey, params);
    }

    public AgentWorkerException(Throwable cause) {
        super(cause);
    }

    public AgentWorkerException(String i18nMessageKey) {
        super(i18nMessageKey);
    }


}
