/*
 * The checked error of block store operations; each constructor takes a plain message or a message
 * template with serializable parameters, optionally with a cause, and passes them straight to
 * LocalizedException.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class BlockStoreException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public BlockStoreException(String msg) {
        super(msg);
    }

    public BlockStoreException(Throwable r, String msg) {
        super(r, msg);
    }

    public BlockStoreException(String msgTemplate, Serializable ... params) {
        super(msgTemplate, params);
    }

    public BlockStoreException(Throwable r, String msgTemplate, Serializable ... params) {
        super(r, msgTemplate, params);
    }
}
