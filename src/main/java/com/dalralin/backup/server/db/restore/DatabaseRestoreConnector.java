/*
 * Holds the local and remote database connections used by a restore and opens them, turning a
 * SQLException from either into a DatabaseInstanceException whose message key says which side
 * failed. Restore classes reach both connections through the getters and send their schema and
 * object operations to the remote one.
 */
package com.dalralin.backup.server.db.restore;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;

import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

public abstract class DatabaseRestoreConnector {
    /**
     * Each key carries its default English text in the annotation; the key, not the text, is what
     * goes into the exception.
     */
    @I18NMessage("Failed to connect to remote instance")
    public static final String FAILED_TO_CONNECT_REMOTE = "Messages.DB.failed-to-connect-to-remote-instance";
    @I18NMessage("Failed to connect to local instance")
    public static final String FAILED_TO_CONNECT_LOCAL = "Messages.DB.failed-to-connect-to-local-instance";
    private DatabaseConnection localConnection = null;
    private DatabaseConnection remoteConnection = null;

    public DatabaseRestoreConnector(final DatabaseConnection localConnection, DatabaseConnection remoteConnection) {
        this.localConnection = localConnection;
        this.remoteConnection = remoteConnection;
    }

    public void connectRemote() throws DatabaseInstanceException {
        try {
            this.remoteConnection.connect();
        } catch (SQLException e) {
            throw new DatabaseInstanceException(e, FAILED_TO_CONNECT_REMOTE);
          }
    }

    public void connectLocal() throws DatabaseInstanceException {
        try {
            this.localConnection.connect();
        } catch (SQLException e) {
            throw new DatabaseInstanceException(e, FAILED_TO_CONNECT_LOCAL);
          }
    }

    /**
     * Opens local first; if that throws, the remote connection is never attempted.
     */
    public void connect() throws DatabaseInstanceException {
        connectLocal();
        connectRemote();
    }

    public DatabaseConnection getLocalConnection() {
        return this.localConnection;
    }

    public DatabaseConnection getRemoteConnection() {
        return this.remoteConnection;
    }

}
