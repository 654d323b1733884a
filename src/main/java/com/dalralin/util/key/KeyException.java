package com.dalralin.util.key;

import java.io.Serializable;

import com.dalralin.util.safe.ActivationException;

/**
 * Thrown by the licence server's key calls and by the activation code handling their data.
 */
public class KeyException extends ActivationException {

    private static final long serialVersionUID = 1L;

    public KeyException(String message) {
        super(message);
    }

    public KeyException(String messageId, Serializable... params) {
        super(messageId, params);
    }

    public KeyException(Throwable cause, String messageId) {
        super(cause, messageId);
    }
}
